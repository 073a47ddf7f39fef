/*
 * Lets the user bind a mobile number by requesting an SMS code and submitting the number with that
 * code. sendSms checks the number locally and checks the network. sendVerifyCode then disables the
 * send button and starts a 60 s countdown before calling the server; a failed request resets the
 * button at once. verify sends the number and code, and on success saves the number in UserInfo
 * and tells AuthenticationActivity that login is ready.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.AuthenticationActivity;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.UserInfo;
import com.quavedor.haoxue_gaokao.util.NetworkUtil;
import com.quavedor.haoxue_gaokao.util.ToastUtil;

public class BindingFragment extends Fragment implements View.OnClickListener {

    private EditText mobileInput;
    private EditText verifyInput;
    private TextView sendVerifyButton;
    private View rootView;

    public BindingFragment() {
    }

    /**
     * Replaces whatever is in fragment_container and records the change on the back stack under
     * "mobile-binding", so Back returns to the previous screen. commitAllowingStateLoss lets the
     * commit go through even after the activity's state is saved.
     */
    static void show(FragmentActivity context) {
        BindingFragment bindingFragment = new BindingFragment();
        context.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, bindingFragment)
                .addToBackStack("mobile-binding")
                .commitAllowingStateLoss();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mobile_binding, null);
        mobileInput = (EditText) rootView.findViewById(R.id.mobile_input);
        verifyInput = (EditText) rootView.findViewById(R.id.verify_input);
        sendVerifyButton = (TextView) rootView.findViewById(R.id.send_verify_button);
        sendVerifyButton.setOnClickListener(this);
        rootView.findViewById(R.id.verify_button).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.verify_button:
                verify();
                break;
            case R.id.send_verify_button:
                sendSms();
                break;
        }
    }

    private void verify() {
        // Both fields only need to be non-empty. Beyond that the values are sent as typed, and the
        // server's reply message is shown either way.
        final String mobile = mobileInput.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            ToastUtil.show(getString(R.string.prompt_mobile_is_empty));
            return;
        }

        final String verifyCode = verifyInput.getText().toString();
        if (TextUtils.isEmpty(verifyCode)) {
            ToastUtil.show(getString(R.string.prompt_verify_is_empty));
            return;
        }

        NetApi.bindMobile(mobile, verifyCode, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                // The number is stored in the UserInfo singleton and persisted before the activity
                // is notified, so the saved profile already holds it when login goes on.
                UserInfo.getInstance().mobile = mobile;
                UserInfo.save();
                ToastUtil.show(result.message);
                AuthenticationActivity.notifyLoginReady(getActivity());
            }

            @Override
            public void onFailure(CommonProtocol result) {
                ToastUtil.show(result.message);
            }
        });
    }

    private void sendSms() {
        String registerPhone = mobileInput.getText().toString();

        // A valid number goes on only when a network connection exists. An invalid one gets a
        // message saying whether it was empty or the wrong length, and focus returns to the input.
        if (checkMobileLocally(registerPhone)) {
            if (NetworkUtil.isNetworkConnected(getActivity())) {
                sendVerifyCode(registerPhone);
            } else {
                ToastUtil.show(getString(R.string.network_error));
            }
        } else {
            if (TextUtils.isEmpty(registerPhone)) {
                ToastUtil.show(getString(R.string.prompt_mobile_is_empty));
                mobileInput.requestFocus();
            } else {
                ToastUtil.show(getString(R.string.prompt_mobile_invalid_length));
                mobileInput.requestFocus();
            }
        }
    }

    private boolean checkMobileLocally(String mobileNumber) {
        // Only the length is checked: any 11 characters pass, non-digits included, while "123"
        // fails.
        return !TextUtils.isEmpty(mobileNumber) && mobileNumber.length() == 11;
    }

    private void sendVerifyCode(final String registerPhone) {
        // The countdown starts before the request, so the button locks at once and a second tap
        // can't send another SMS while the first is pending.
        startSendingVerifyCodeCD();
        NetApi.verifyMobile(registerPhone, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                ToastUtil.show(result.message);
            }

            @Override
            public void onFailure(CommonProtocol result) {
                // A failed request ends the wait early, so the user can retry without sitting out
                // the minute.
                resetCD();
            }
        });
    }

    private void startSendingVerifyCodeCD() {
        // Cancel first so a countdown already running is stopped before it restarts from the full
        // minute.
        sendVerifyCodeCountDown.cancel();
        sendVerifyCodeCountDown.start();
        sendVerifyButton.setEnabled(false);
    }

    private void resetCD() {
        sendVerifyCodeCountDown.cancel();
        sendVerifyButton.setEnabled(true);
        // The view's own resources: the answer may come after the fragment has left.
        sendVerifyButton.setText(R.string.resend_verify_sms);
    }


    /**
     * Runs 60 s with a tick each second. onTick shows whole seconds left: 45999 ms is cast to int
     * first, then divided by 1000 to give 45.
     */
    private CountDownTimer sendVerifyCodeCountDown = new CountDownTimer(1 * 60 * 1000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            sendVerifyButton.setText(getString(R.string.send_sms_in_seconds, (int) millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            sendVerifyButton.setEnabled(true);
            sendVerifyButton.setText(getString(R.string.resend_verify_sms));
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops ticks that would otherwise call getString and set text after the view is gone.
        sendVerifyCodeCountDown.cancel();
    }
}
