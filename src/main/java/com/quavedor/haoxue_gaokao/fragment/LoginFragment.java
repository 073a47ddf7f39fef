/*
 * Builds the login screen and sends the entered credentials to the server. Taps on the login
 * button, the register link and the forgot-password link all go through one onClick switch. Login
 * starts either from that button or from the keyboard's Done action on the password field, and
 * both paths call login(). login() checks both fields before calling NetApi.normalLogin. On
 * success it builds UserInfo from the response and tells the hosting authentication activity; on
 * failure it toasts the server's message. One shared text watcher marks each field as selected
 * while it holds text.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.AuthenticationActivity;
import com.quavedor.haoxue_gaokao.activity.WebViewActivity;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.UserInfo;
import com.quavedor.haoxue_gaokao.util.ToastUtil;

public class LoginFragment extends Fragment implements View.OnClickListener {
    private static final String FORGET_PASSWORD_URL = "http://www.studyportal.example/user/findPwd.html";

    private View loginButton;
    private View registerLink;
    private View forgetPasswordLink;
    private EditText accountInput;
    private EditText passwordInput;
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied here; the
        // fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_login, null);
        accountInput = (EditText) rootView.findViewById(R.id.account_input);
        passwordInput = (EditText) rootView.findViewById(R.id.password_input);
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // The same watcher goes on both fields because it rechecks both of them on any change, so
        // it never needs to know which field fired.
        accountInput.addTextChangedListener(inputTextWatcher);
        passwordInput.addTextChangedListener(inputTextWatcher);

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean action;
                // Only the Done action starts a login and returning true consumes it; any other
                // action returns false so the keyboard's default handling still runs.
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    login();
                    action = true;
                } else {
                    action = false;
                }
                return action;
            }
        });

        loginButton = rootView.findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);
        registerLink = rootView.findViewById(R.id.register);
        registerLink.setOnClickListener(this);
        forgetPasswordLink = rootView.findViewById(R.id.forget_password);
        forgetPasswordLink.setOnClickListener(this);

        return rootView;
    }

    private void detectSoftKeyboardVisibility() {
        final View activityRootView = getActivity().findViewById(R.id.activity_root_view);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                    loginButton.setVisibility(View.GONE);
                    registerLink.setVisibility(View.GONE);
                    forgetPasswordLink.setVisibility(View.GONE);
                } else {
                    loginButton.setVisibility(View.VISIBLE);
                    registerLink.setVisibility(View.VISIBLE);
                    forgetPasswordLink.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Assigned as a field initializer, so it exists before onCreateView registers it on the
     * fields.
     */
    private TextWatcher inputTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The selected state follows the raw, untrimmed text, so a field holding only spaces
            // counts as selected even though login() would reject it as empty.
            accountInput.setSelected(!accountInput.getText().toString().isEmpty());
            passwordInput.setSelected(!passwordInput.getText().toString().isEmpty());
        }
    };

    /**
     * Swaps a new LoginFragment into fragment_container and pushes the change on the back stack
     * under "start-login", so Back returns to the previous fragment; commitAllowingStateLoss lets
     * the commit run after state is saved, accepting that it may be dropped if the activity is
     * later restored.
     */
    static void show(FragmentActivity activity) {
        Fragment fragment = new LoginFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).
                addToBackStack("start-login").commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        // View ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.forget_password:
                WebViewActivity.showWebView(getActivity(), "忘记密码", FORGET_PASSWORD_URL, null, null);
                break;
            case R.id.register:
                RegisterFragment.show(getActivity());
                break;
            case R.id.login_button:
                login();
                break;
        }
    }

    /**
     * Checks run in order: an empty account toasts and stops before the password is read. Both
     * values are trimmed, so whitespace-only input counts as empty, and the trimmed password is
     * what gets sent. For example, " pw " goes to the server as "pw".
     */
    private void login() {

        String accountName = accountInput.getText().toString().trim();
        if (TextUtils.isEmpty(accountName)) {
            ToastUtil.show(getString(R.string.prompt_account_is_empty));
        } else {
            String password = passwordInput.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                ToastUtil.show(getString(R.string.prompt_password_is_empty));
            } else {
                NetApi.normalLogin(accountName, password, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(CommonProtocol result) {
                        // The return value of build is not used here; only its side effects on
                        // UserInfo matter before the activity is notified.
                        UserInfo.build(result.info);
                        AuthenticationActivity.notifyLoginReady(getActivity());
                    }

                    @Override
                    public void onFailure(CommonProtocol result) {
                        ToastUtil.show(result.message);
                    }
                });
            }
        }
    }

}
