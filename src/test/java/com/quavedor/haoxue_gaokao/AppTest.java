package com.quavedor.haoxue_gaokao;

import com.quavedor.haoxue_gaokao.host.Host;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test on the app as its start command does: the backend stand-in and the host.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Host host = new Host();

    @BeforeClass
    public static void startBackend() {
        Host.backend();
    }

    /**
     * Each test is a new run of the app: the signed-in user, a process-wide singleton, starts
     * empty.
     */
    @Before
    public void newProcess() {
        org.robolectric.util.ReflectionHelpers.setStaticField(com.quavedor.haoxue_gaokao.http.bean.UserInfo.class, "sInstance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(MicroLessonApplication.class, "hxSDKHelper",
                new com.quavedor.haoxue_gaokao.chat.DemoHXSDKHelper());
    }

    /**
     * A photo as the gallery or the camera would give it.
     */
    protected static java.io.File photo() throws java.io.IOException {
        java.io.File file = java.io.File.createTempFile("photo", ".jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(60, 40, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * The SMS code the backend stand-in last sent to the mobile.
     */
    protected static String smsCode(String mobile) {
        return Host.backend().api.db.getAsJsonObject("sms").getAsJsonObject(mobile).get("code").getAsString();
    }

    /**
     * From the first launch, past the guide, to the welcome screen.
     */
    protected Host welcome() {
        host.launch().swipe("guide_pager", "left").swipe("guide_pager", "left").tap("guide_enter");
        return host;
    }

    /**
     * A new account registered by mobile, through its identity, on the main screen.
     */
    protected Host signedUp(String mobile) {
        welcome().tap("register").type("account_input", mobile).tap("send_sms")
                .type("verify_input", smsCode(mobile)).type("password_input", "secret99").tap("register_button")
                .type("nick_name", "同学" + mobile.substring(7)).tap("start");
        while (host.has("dialog_cancel")) host.tap("dialog_cancel");
        while (host.has("dialog_enter")) host.tap("dialog_enter");
        return host;
    }

    /**
     * The backend stand-in's account with this user id.
     */
    protected static com.google.gson.JsonObject user(String userId) {
        return Host.backend().api.db.getAsJsonObject("users").getAsJsonObject(userId);
    }

    /**
     * The params of the app's last call of this action to the backend stand-in.
     */
    protected static com.google.gson.JsonObject lastCall(String action) {
        return call(action).getAsJsonObject("params");
    }

    /**
     * The app's last call of this action: its HTTP method and params.
     */
    protected static com.google.gson.JsonObject call(String action) {
        com.google.gson.JsonArray calls = Host.backend().api.db.getAsJsonArray("calls");
        for (int i = calls.size() - 1; i >= 0; i--) {
            com.google.gson.JsonObject call = calls.get(i).getAsJsonObject();
            if (action.equals(call.get("action").getAsString())) return call;
        }
        throw new AssertionError("no call of " + action);
    }

    /**
     * The rows a list shows: its adapter's count.
     */
    protected int rows(String listId) {
        android.view.View view = host.find(listId);
        if (view instanceof com.quavedor.pulltorefreshlibrary.PullToRefreshBase) {
            view = ((com.quavedor.pulltorefreshlibrary.PullToRefreshBase<?>) view).getRefreshableView();
        }
        return view instanceof android.widget.AdapterView ? ((android.widget.AdapterView<?>) view).getAdapter().getCount()
                : ((android.support.v7.widget.RecyclerView) view).getAdapter().getItemCount();
    }

    /**
     * The signed-in user's account at the backend stand-in.
     */
    protected static com.google.gson.JsonObject me() {
        return user(com.quavedor.haoxue_gaokao.http.bean.UserInfo.getInstance().user_id);
    }

    /**
     * From the home tab to a course's page: through its subject's knowledge tab.
     */
    protected Host course(String subject, String knowledge, String course) {
        host.tap("首页").tap(subject).tap("category_right").tap(knowledge).tap(course);
        return host;
    }

    /**
     * Back to the main screen.
     */
    protected Host home() {
        while (!(host.top() instanceof com.quavedor.haoxue_gaokao.activity.MainActivity)) host.back();
        return host;
    }

    protected void assertScreen(Class<?> activity) {
        org.junit.Assert.assertEquals(activity, host.top().getClass());
    }

    protected void assertToast(String text) {
        java.util.List<String> events = host.events();
        org.junit.Assert.assertTrue("no toast " + text + " in " + events, events.contains("toast: " + text));
    }
}
