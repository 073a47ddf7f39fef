/*
 * Registration form that signs a user up either by mobile number plus SMS code or by email
 * address. switchTab stores the chosen RegisterType in currentType and rebuilds the three inputs'
 * hints, input types, visibility and keyboard action chain for it. sendSms checks the number's
 * length and the network, starts a 60-second countdown that disables the send button, and requests
 * a code; a failed request cancels the countdown. register validates the fields in order, then
 * calls NetApi.register with currentType; on success it builds UserInfo and tells
 * AuthenticationActivity the login is ready. onDestroyView cancels the countdown.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.AuthenticationActivity;
import com.quavedor.haoxue_gaokao.activity.WebViewActivity;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.UserInfo;
import com.quavedor.haoxue_gaokao.util.NetworkUtil;
import com.quavedor.haoxue_gaokao.util.ToastUtil;
import com.quavedor.haoxue_gaokao.widget.view.GeneralInputBox;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterFragment extends Fragment implements View.OnClickListener
{
    private View rootView;

    /**
     * The password length bounds are inclusive, so 6 and 18 characters pass while 5 or 19 are
     * rejected.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final int MAX_PASSWORD_LENGTH = 18;
    private static final String REGISTER_PROTOCOL = "http://www.learning-portal.example/about/agreement.html";

    private GeneralInputBox accountInput;
    private GeneralInputBox passwordInput;
    private GeneralInputBox smsInput;
    private Button sendSmsButton;
    private View tabMobile;
    private View tabEmail;

    /**
     * Set by switchTab; register reads it to decide whether an SMS code is required and sends it
     * to the server.
     */
    private RegisterType currentType;

    public enum RegisterType
    {
        MOBILE,
        EMAIL;
    }

    /**
     * Attached to the last visible field of the active tab, so pressing Done on the keyboard
     * submits just like the register button.
     */
    private TextView.OnEditorActionListener registerEditorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            if (EditorInfo.IME_ACTION_DONE == actionId)
            {
                register();
                return true;
            }
            return false;
        }
    };

    public RegisterFragment()
    {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_register, null);
        tabMobile = rootView.findViewById(R.id.tab_mobile);
        tabEmail = rootView.findViewById(R.id.tab_email);
        tabMobile.setOnClickListener(this);
        tabEmail.setOnClickListener(this);

        accountInput = (GeneralInputBox) rootView.findViewById(R.id.account_input);
        passwordInput = (GeneralInputBox) rootView.findViewById(R.id.password_input);
        smsInput = (GeneralInputBox) rootView.findViewById(R.id.verify_input);
        sendSmsButton = (Button) rootView.findViewById(R.id.send_sms);
        rootView.findViewById(R.id.send_sms).setOnClickListener(this);

        rootView.findViewById(R.id.register_button).setOnClickListener(this);
        rootView.findViewById(R.id.register_statement).setOnClickListener(this);

        switchTab(RegisterType.MOBILE);
        return rootView;
    }

    /**
     * Adds the transaction to the back stack under a name, so Back returns to the screen that
     * opened registration.
     */
    static void show(FragmentActivity activity)
    {
        Fragment fragment = new RegisterFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack("start-register").commitAllowingStateLoss();
    }

    private void switchTab(RegisterType tab)
    {
        currentType = tab;
        // All three fields are cleared before reconfiguring, so switching tabs discards anything
        // already typed.
        accountInput.reset();
        passwordInput.reset();
        smsInput.reset();
        smsInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        accountInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Next on the account field moves focus to the password field in both tabs; the switch
        // below extends the chain per tab.
        accountInput.setNextFocusDownId(passwordInput.getId());

        switch (tab)
        {
            case MOBILE:
                tabMobile.setSelected(true);
                tabEmail.setSelected(false);
                smsInput.setVisibility(View.VISIBLE);
                sendSmsButton.setVisibility(View.VISIBLE);
                accountInput.setHint(R.string.mobile_input_hint);
                accountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                passwordInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                // In mobile mode the chain continues account, password, SMS code, and Done on the
                // code field submits.
                passwordInput.setNextFocusDownId(smsInput.getId());
                smsInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                smsInput.setOnEditorActionListener(registerEditorActionListener);
                break;
            case EMAIL:
                tabEmail.setSelected(true);
                tabMobile.setSelected(false);
                // INVISIBLE rather than GONE keeps the space these views occupy, so the other
                // fields do not shift when switching tabs.
                smsInput.setVisibility(View.INVISIBLE);
                sendSmsButton.setVisibility(View.INVISIBLE);
                accountInput.setHint(R.string.email_input_hint);
                accountInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // In email mode the password is the last field, so Done is placed there instead.
                passwordInput.setOnEditorActionListener(registerEditorActionListener);
                break;
            default:
                break;

        }
    }

    public boolean isEmail(String email)
    {
        String emailPattern = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern pattern = Pattern.compile(emailPattern);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Runs 60 s with a tick each second; onTick shows the remaining whole seconds, e.g. 45300 ms
     * left gives 45.
     */
    private CountDownTimer sendVerifyCodeCountDown = new CountDownTimer(60 * 1000, 1000)
    {
        public void onTick(long millisUntilFinished)
        {
            sendSmsButton.setText(getString(R.string.send_sms_in_seconds, (int) millisUntilFinished / 1000));
        }

        // When the countdown ends, the button is enabled again and shows the resend label.
        public void onFinish()
        {
            sendSmsButton.setEnabled(true);
            sendSmsButton.setText(getString(R.string.resend_verify_sms));
        }
    };

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.register_statement:
                WebViewActivity.showWebView(getActivity(), "好学一课－注册协议", REGISTER_PROTOCOL, null, null);
                break;
            case R.id.register_button:
                register();
                break;
            case R.id.send_sms:
                sendSms();
                break;
            case R.id.tab_mobile:
                switchTab(RegisterType.MOBILE);
                break;
            case R.id.tab_email:
                switchTab(RegisterType.EMAIL);
                break;
        }
    }

    private void sendSms()
    {
        // The number comes from the account field; the send button is hidden on the email tab.
        String mobile = accountInput.getInputText();
        if (checkMobileLocally(mobile))
        {
            if (NetworkUtil.isNetworkConnected(getActivity()))
            {
                sendVerifyCode(mobile);
            } else
            {
                ToastUtil.show(getString(R.string.network_error));
            }
        } else if (TextUtils.isEmpty(mobile))
        {
            ToastUtil.show(getString(R.string.prompt_mobile_is_empty));
            accountInput.requestFocus();
        } else
        {
            ToastUtil.show(getString(R.string.prompt_mobile_invalid_length));
            accountInput.requestFocus();
        }
    }

    private boolean checkMobileLocally(String mobileNumber)
    {
        // Only emptiness and an exact length of 11 are checked; "1380000" has 7 characters and
        // fails.
        return !TextUtils.isEmpty(mobileNumber) && mobileNumber.length() == 11;
    }

    private void sendVerifyCode(String registerPhone)
    {
        // The countdown starts before the request so the button is disabled at once; onFailure
        // undoes this through resetCD.
        startSendingVerifyCodeCD();
        NetApi.verifyMobile(registerPhone, new HttpClient.HttpCallback()
        {
            @Override
            public void onSuccess(CommonProtocol result)
            {
                ToastUtil.show(result.message);
            }

            @Override
            public void onFailure(CommonProtocol result)
            {
                resetCD();
            }
        });
    }

    private void startSendingVerifyCodeCD()
    {
        // Cancelling first makes a repeated start begin again from the full 60 s.
        sendVerifyCodeCountDown.cancel();
        sendVerifyCodeCountDown.start();
        sendSmsButton.setEnabled(false);
    }

    private void resetCD()
    {
        sendVerifyCodeCountDown.cancel();
        sendSmsButton.setEnabled(true);
        sendSmsButton.setText(getString(R.string.resend_verify_sms));
    }

    private void register()
    {
        String accountName = accountInput.getInputText();
        // Checks run in order: empty account, empty password, too short, too long, then a missing
        // code in mobile mode only; the first failure shows its toast and stops.
        if (TextUtils.isEmpty(accountName))
        {
            ToastUtil.show(getString(R.string.prompt_account_is_empty));
            return;
        }
        String password = passwordInput.getInputText();
        if (TextUtils.isEmpty(password))
        {
            ToastUtil.show(getString(R.string.prompt_password_is_empty));
            return;
        } else if (password.length() < MIN_PASSWORD_LENGTH)
        {
            ToastUtil.show(getString(R.string.less_than_min_pass_word));
            return;
        } else if (password.length() > MAX_PASSWORD_LENGTH)
        {
            ToastUtil.show(getString(R.string.more_than_min_pass_word));
            return;
        }
        String verifyCode = smsInput.getInputText();
        if (RegisterType.MOBILE == currentType && TextUtils.isEmpty(verifyCode))
        {
            ToastUtil.show(getString(R.string.prompt_verify_is_empty));
            return;
        }
        // verifyCode is passed in email mode too, holding whatever the hidden code field contains.
        NetApi.register(accountName, password, currentType, verifyCode, new HttpClient.HttpCallback()
        {
            @Override
            public void onSuccess(CommonProtocol result)
            {
                // The user info is built before AuthenticationActivity is notified that login is
                // ready.
                UserInfo.build(result.info);
                ToastUtil.show(result.message);
                AuthenticationActivity.notifyLoginReady(getActivity());
            }

            @Override
            public void onFailure(CommonProtocol result)
            {
                ToastUtil.show(result.message);
            }
        });
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Cancelling stops further ticks from updating the send button after this view is
        // destroyed.
        sendVerifyCodeCountDown.cancel();
    }
}
