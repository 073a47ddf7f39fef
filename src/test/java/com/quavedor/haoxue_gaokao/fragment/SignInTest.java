/*
 * UI tests for registration, login, third-party sign-in, binding a mobile number, saved sessions,
 * and a push that arrives while signed out. Each test starts from welcome() or a launched host,
 * types into the forms and checks toasts and the activity on top. It also checks the accounts
 * stored in the fake backend's users table, found by username through account(). SMS codes come
 * from smsCode() for the number just entered.
 */
package com.quavedor.haoxue_gaokao.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.quavedor.haoxue_gaokao.AppTest;
import com.quavedor.haoxue_gaokao.activity.AuthenticationActivity;
import com.quavedor.haoxue_gaokao.activity.BindingActivity;
import com.quavedor.haoxue_gaokao.activity.MainActivity;
import com.quavedor.haoxue_gaokao.activity.WebViewActivity;
import com.quavedor.haoxue_gaokao.host.Host;
import com.quavedor.haoxue_gaokao.http.bean.UserInfo;
import com.quavedor.haoxue_gaokao.util.Md5Util;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;

import org.junit.Test;

import java.math.BigInteger;
import java.security.MessageDigest;

public class SignInTest extends AppTest {

    /**
     * Searches the backend's users one by one for a matching username; a missing account fails the
     * test with an AssertionError.
     */
    private static JsonObject account(String name) {
        for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : Host.backend().api.db.getAsJsonObject("users").entrySet()) {
            if (name.equals(e.getValue().getAsJsonObject().get("username").getAsString())) return e.getValue().getAsJsonObject();
        }
        throw new AssertionError("no account " + name);
    }

    @Test
    public void registeringByMobileChecksTheFormThenCreatesTheAccountAndAsksForTheIdentity() throws Exception {
        welcome().tap("register").tap("send_sms");
        assertToast("请输入手机号！");
        // A number shorter than eleven digits gets its own toast.
        host.type("account_input", "1380000").tap("send_sms");
        assertToast("请输入11位手机号！");
        host.type("account_input", "13811110001").tap("send_sms");
        // After a valid number, the send button counts down and is disabled.
        assertTrue(host.text("send_sms").endsWith("秒后重发") && !host.find("send_sms").isEnabled());
        // Waiting 61 seconds outlasts the countdown, so the label resets.
        host.waitFor(61000);
        assertEquals("重新发送", host.text("send_sms"));
        host.type("password_input", "secret99").tap("register_button");
        assertToast("请输入验证码！");
        // The wrong code is paired with a three-character password, and the password-length toast
        // appears first.
        host.type("verify_input", "000000").type("password_input", "123").tap("register_button");
        assertToast("密码不能少于6位！");
        // With a valid password, the wrong code is refused by the backend.
        host.type("password_input", "secret99").tap("register_button");
        assertToast("验证码错误或已过期");

        host.type("verify_input", smsCode("13811110001")).tap("register_button");
        assertTrue(host.has("nick_name"));
        // The stored password is the MD5 of the SHA-1 hex digest plus a fixed suffix. %040x pads
        // the hex to 40 digits, because BigInteger drops leading zeros. Without the padding, a
        // digest starting with 0x0a would give 39 characters and a different MD5.
        String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest("secret99".getBytes("UTF-8"))));
        assertEquals(Md5Util.md5(sha1 + "%^%!@####111"), account("13811110001").get("password").getAsString());

        // Choosing the girl option is stored as sex 2, and the nickname is saved on the account.
        host.tap("selected_girl").type("nick_name", "小红").tap("start");
        assertEquals(MainActivity.class, host.top().getClass());
        assertEquals("小红", account("13811110001").get("nickname").getAsString());
        assertEquals(2, account("13811110001").get("sex").getAsInt());
    }

    @Test
    public void registeringByEmailLeadsToBindingAMobileFromTheMainScreen() {
        welcome().tap("register").tap("tab_email").type("account_input", "e1@example.com")
                .type("password_input", "secret99").tap("register_button").type("nick_name", "邮箱").tap("start");
        assertEquals(BindingActivity.class, host.top().getClass());
        // After recreation the binding screen must hold exactly one fragment, not a second copy
        // added on restore.
        host.recreate();
        assertEquals(1, ((android.support.v4.app.FragmentActivity) host.top()).getSupportFragmentManager().getFragments().size());
        host.type("mobile_input", "13811110002").tap("send_verify_button")
                .type("verify_input", smsCode("13811110002")).tap("verify_button");
        assertEquals(MainActivity.class, host.top().getClass());
        // The verified number is written to the email account's mobile field.
        assertEquals("13811110002", account("e1@example.com").get("mobile").getAsString());
    }

    @Test
    public void loggingInChecksTheFieldsAndThePassword() {
        welcome().tap("login").tap("login_button");
        assertToast("请输入账号！");
        host.type("account_input", "13900000002").tap("login_button");
        assertToast("请输入密码！");
        host.type("password_input", "wrong").tap("login_button");
        assertToast("用户名或密码错误");
        // This account logs in as user t2 through a POST to login.
        host.type("password_input", "teacher123").tap("login_button");
        assertEquals(MainActivity.class, host.top().getClass());
        assertEquals("t2", UserInfo.getInstance().user_id);
        assertEquals("POST", call("login").get("method").getAsString());
    }

    @Test
    public void forgottenPasswordAndTheAgreementOpenTheirPages() {
        welcome().tap("login").tap("forget_password");
        assertEquals(WebViewActivity.class, host.top().getClass());
        assertEquals("忘记密码", host.text("title_bar_title"));
        assertEquals("http://www.studyportal.example/user/findPwd.html", host.top().getIntent().getStringExtra("jump_to"));
        host.back().tap("register").tap("register_statement");
        assertEquals("好学一课－注册协议", host.text("title_bar_title"));
    }

    @Test
    public void aQqAccountWithoutMobileIsBoundBeforeItGoesOn() {
        // The weibo button signs in an account that has no mobile, so binding comes first, and the
        // bound number is saved on the sns account record.
        welcome().tap("weibo_login");
        assertTrue(host.has("verify_button"));
        host.type("mobile_input", "13811110003").tap("send_verify_button")
                .type("verify_input", smsCode("13811110003")).tap("verify_button");
        assertTrue(host.has("nick_name"));
        assertEquals("13811110003", account("sns_2_sina_account").get("mobile").getAsString());
    }

    @Test
    public void aSavedSessionGoesStraightToTheMainScreenUntilTheServerRefusesIt() {
        signedUp("13811110004");
        host.back();
        // A fresh Host reuses the saved session and opens the main screen.
        assertEquals(MainActivity.class, new Host().launch().top().getClass());

        // Changing the token on the backend makes the saved one stale, so the next launch is
        // refused and shows the sign-in choices.
        account("13811110004").addProperty("token", "issued-elsewhere");
        Host refused = new Host().launch();
        assertEquals(AuthenticationActivity.class, refused.top().getClass());
        assertTrue(refused.has("login"));
    }

    @Test
    public void aPushOpenedWhileSignedOutLeadsToSignIn() {
        host.launch();
        // The broadcast is built by hand, using JPush's action and extra key strings.
        host.broadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").setPackage(host.app().getPackageName())
                .putExtra("cn.jpush.android.EXTRA", "{\"jump_type\":2,\"jump_to\":\"1001\"}"));
        assertEquals(AuthenticationActivity.class, host.top().getClass());
        // Opening the push saves no user id.
        assertEquals("", SharedPreferencesUtil.getString("uid", ""));
    }
}
