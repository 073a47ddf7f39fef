/*
 * Checks the current user on startup and routes them to the right next screen. onCreate asks the
 * server to verify the user. On success it builds UserInfo and calls redirectToMain; on failure it
 * adds StartFragment. redirectToMain uploads the user info, then sends identified users to the
 * splash request and everyone else to IdentityFragment. The splash request, whether it succeeds or
 * fails, starts the Easemob chat login and opens MainActivity. Other screens can rerun
 * redirectToMain through notifyLoginReady, and they mark an SNS sign-in in progress on this
 * activity's own intent so that onResume can react to it.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.quavedor.haoxue_gaokao.BaseFragmentActivity;
import com.quavedor.haoxue_gaokao.MicroLessonApplication;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.chat.controller.HXSDKHelper;
import com.quavedor.haoxue_gaokao.fragment.IdentityFragment;
import com.quavedor.haoxue_gaokao.fragment.StartFragment;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Easymob;
import com.quavedor.haoxue_gaokao.http.bean.Splash;
import com.quavedor.haoxue_gaokao.http.bean.UserInfo;
import com.quavedor.haoxue_gaokao.umeng.SnsUtil;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.util.ToastUtil;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * 引导界面
 */
public class AuthenticationActivity extends BaseFragmentActivity {

    // 环信 SDK 帮助类
    private HXSDKHelper hxSDKHelper = MicroLessonApplication.hxSDKHelper;

    /**
     * 以新任务重新打开引导界面,并关闭当前界面
     */
    public static void show(Context context) {
        Intent mainIntent = new Intent(context, AuthenticationActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK needs NEW_TASK. Together they replace the whole task, so this
        // screen becomes its only activity. An Activity context is finished right after.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(mainIntent);
        // Only an Activity context can be finished; any other context just starts the new task and
        // stays as it is.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * The ready flag is read in onNewIntent and the SNS flag in onResume; both default to false
     * when absent.
     */
    private static final String PARAM_KEY_READY_TO_LOGIN = "ready_to_login";
    private static final String PARAM_KEY_IN_SNS_AUTH = "in_sns_auth";

    /**
     * 通知: GUI 已就绪,可以开始将用户的登录信息持久化
     *
     * @param context
     */
    public static void notifyLoginReady(Activity context) {
        // No flags are set, so whether this lands in onNewIntent of an existing instance or
        // creates a new instance depends on the activity's launch mode.
        Intent readyIntent = new Intent(context, AuthenticationActivity.class);
        readyIntent.putExtra(PARAM_KEY_READY_TO_LOGIN, true);
        context.startActivity(readyIntent);
    }

    /**
     * 通知: 当前正处于第三方登录流程中
     *
     * @param activity
     */
    public static void notifyInSnsAuth(Activity activity) {
        // Nothing is started here: the flag is written into the given activity's current intent in
        // place, so it waits there until that activity's onResume reads it.
        Intent intent = activity.getIntent();
        if (intent != null) {
            intent.putExtra(PARAM_KEY_IN_SNS_AUTH, true);
        }
    }

    /**
     * Clearing the flag makes the onResume progress dialog appear once per SNS flow rather than on
     * every resume.
     */
    public static void notifySnsAuthFinished(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent != null) {
            intent.putExtra(PARAM_KEY_IN_SNS_AUTH, false);
        }
    }

    /**
     * 跳转到 MainActivity
     */
    private void redirectToMain() {

        // 在这里保证GUI已就绪,可以存储用户登陆信息
        final UserInfo info = UserInfo.getInstance();
        // Read before the upload, which sets the group it sends.
        boolean identified = info.identified();
        // 持久化用户信息
        NetApi.uploadUserInfo(null);

        if (identified) {
            // 获取闪屏信息
            getSplashInfo();
        } else {
            // 进入身份选择界面
            goIdentification();
        }
    }

    /**
     * 登录环信账号
     */
    private void redirectToEasymob() {
        // 向服务器拉取当前用户的环信 ID 与 PWD, 两者均不会向用户显示
        NetApi.verifyEasymobAccount(new HttpClient.HttpCallback() {

            @Override
            public void onSuccess(CommonProtocol result) {
                // 获取环信 ID 、 密码一组信息,以此登录
                final Easymob easymob = JsonUtil.json2Bean(result.info, Easymob.class);

                loginEasemob(easymob.easymob_username, easymob.easymob_password);
            }

            // A failed account lookup is ignored: no chat login happens and the user is not told,
            // while MainActivity is opened separately anyway.
            @Override
            public void onFailure(CommonProtocol result) {

            }
        });
    }

    private void loginEasemob(final String username, String password) {
        // A missing username or password skips the login silently, before any progress dialog is
        // shown.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            return;
        }

        ProgressUtil.show(this, null);
        // The toast and the logout are posted with runOnUiThread, so they run on the UI thread
        // whichever thread the SDK callback uses.
        EMChatManager.getInstance().login(username, password, new EMCallBack() {

            @Override
            public void onSuccess() {
                ProgressUtil.dismiss();

                // ** 第一次登录或者之前logout后再登录，加载所有本地群和回话
                // ** manually load all local groups and
                // conversations in case we are auto login
                try {
                    EMChatManager.getInstance().loadAllConversations();
                } catch (Exception e) {
                    // If loading local conversations fails, the chat account is logged out with no
                    // callback, so nothing is notified.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            logout(null);
                        }
                    });
                }
            }

            @Override
            public void onProgress(int progress, String status) {
                // The dialog is also dismissed on the first progress report, so it can close
                // before the login has finished.
                ProgressUtil.dismiss();
            }

            @Override
            public void onError(int code, final String message) {
                ProgressUtil.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(message);
                    }
                });
            }
        });
    }

    public void logout(final EMCallBack emCallBack) {
        // Delegates to the helper held by the application; a null callback means the caller gets
        // no completion notice.
        hxSDKHelper.logout(emCallBack);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SnsUtil.init(this);

        setContentView(R.layout.activity_container);
        // The dialog stays up while the verify request runs and is dismissed in both outcomes.
        ProgressUtil.show(this, "");
        NetApi.verifyUser(new HttpClient.HttpCallback() {

            @Override
            public void onSuccess(CommonProtocol result) {
                // UserInfo must be built before redirectToMain, because that method reads
                // UserInfo.getInstance() to decide the route.
                UserInfo.build(result.info);
                ProgressUtil.dismiss();
                redirectToMain();
            }

            @Override
            public void onFailure(CommonProtocol result) {
                ProgressUtil.dismiss();
                StartFragment fragment = new StartFragment();
                // commitAllowingStateLoss lets the fragment be added even if the response arrives
                // after the activity saved its state, where a plain commit would throw.
                AuthenticationActivity.this.getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, fragment, "login_start")
                        .commitAllowingStateLoss();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // onResume also runs after onNewIntent, so it sees the intent that setIntent stored there.
        if (intent != null && intent.getBooleanExtra(PARAM_KEY_IN_SNS_AUTH, false)) {
            // 当前正处于第三方登录流程中
            // 则,禁止GUI登录
            ProgressUtil.show(this, "登录验证中...");
            // Only the flag is cleared here; the "登录验证中..." dialog stays up until something else
            // dismisses it.
            notifySnsAuthFinished(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent stores the new intent so later getIntent calls, including those in onResume
        // and notifyInSnsAuth, see it rather than the launch intent.
        setIntent(intent);
        if (intent != null && intent.getBooleanExtra(PARAM_KEY_READY_TO_LOGIN, false)) {
            // 登录信息准备就绪
            redirectToMain();
        }
    }

    /**
     * 获取闪屏信息
     */
    private void getSplashInfo() {
        ProgressUtil.show(this, "");
        NetApi.getSplashInfo(1, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                Splash data = JsonUtil.json2Bean(result.info, Splash.class);
                if (data != null) {
                    // MainActivity gets splash data only when an update is needed; otherwise it
                    // gets null, just as it does when the request fails.
                    if (!data.needUpdate()) data = null;
                }
                ProgressUtil.dismiss();
                // The chat login is started first, and the main screen is opened without waiting
                // for its result.
                redirectToEasymob();
                MainActivity.show(AuthenticationActivity.this, data);
            }

            @Override
            public void onFailure(CommonProtocol result) {
                ProgressUtil.dismiss();
                redirectToEasymob();
                MainActivity.show(AuthenticationActivity.this, null);
            }
        });
    }

    /**
     * 进入身份选择界面
     */
    private void goIdentification() {
        IdentityFragment.show(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are passed to the SSO handler registered for that request code, which
        // completes third-party authorization; codes with no handler are ignored.
        UMSsoHandler ssoHandler = SnsUtil.getAuthController().getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Takes a View so it matches the click-handler signature; it just performs the normal back
     * action.
     */
    public void back(View view) {
        onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, and every event is still passed on to super, so touches
        // keep working whether or not the keyboard is hidden.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (shouldHideInput(v, ev)) {
                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // 判断是否隐藏输入法
    private boolean shouldHideInput(View v, MotionEvent event) {
        // Example: an EditText at window position (100, 200) sized 300×50 spans x 100–400 and y
        // 200–250. A tap at (150, 220) keeps the keyboard, and a tap at (150, 300) hides it. The
        // bounds are strict, so a tap exactly on an edge counts as outside. No focus, or focus on
        // a view that is not an EditText, gives false.
        if (v != null && (v instanceof EditText)) {
            int[] location = {0, 0};
            v.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    private void hideSoftInput(IBinder token) {
        // A null token does nothing. HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with
        // SHOW_FORCED.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
