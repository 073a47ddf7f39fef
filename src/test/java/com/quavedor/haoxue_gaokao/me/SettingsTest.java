/*
 * Drives the settings screens and the app-update check through the test host. The host taps views
 * by id or text, and the tests read the fake backend's db, which records every API call under
 * "calls". Covered here: the mobile-network switch, logout, feedback, the about page, the
 * once-a-day update check, the teacher application, and the profile form with both avatar sources.
 * Some tests change the backend's "upgrade" entry and set it back before returning.
 */
package com.quavedor.haoxue_gaokao.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quavedor.haoxue_gaokao.AppTest;
import com.quavedor.haoxue_gaokao.activity.AuthenticationActivity;
import com.quavedor.haoxue_gaokao.activity.SettingsActivity;
import com.quavedor.haoxue_gaokao.host.Host;
import com.quavedor.haoxue_gaokao.http.bean.UserInfo;
import com.quavedor.haoxue_gaokao.update.ApkUpdater;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;
import com.quavedor.haoxue_gaokao.video.player.VideoPlayerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class SettingsTest extends AppTest {

    /**
     * Signs up a fresh user with the given mobile and opens the settings screen through the "我"
     * tab.
     */
    private Host settings(String mobile) {
        signedUp(mobile);
        return host.tap("我").tap("settings");
    }

    /**
     * Counts the recorded backend calls whose action matches, so a test can compare counts before
     * and after a step.
     */
    private static int calls(String action) {
        int count = 0;
        for (com.google.gson.JsonElement call : Host.backend().api.db.getAsJsonArray("calls")) {
            if (action.equals(call.getAsJsonObject().get("action").getAsString())) count++;
        }
        return count;
    }

    @Test
    public void theMobileDataSwitchLetsTheCoursePlay() {
        signedUp("13899990001");
        ConnectivityManager connectivity = (ConnectivityManager) host.top().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected mobile one, so playing a course first asks the user
        // to allow mobile watching.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        course("数学", "函数", "函数的单调性").tap("test_play_button");
        assertTrue(host.has("当前为移动网络，请在设置中允许使用移动网络观看或下载"));
        host.tap("dialog_enter");
        assertScreen(SettingsActivity.class);
        host.tap("mobile_watching_switch");
        // The switch turns on only watching; downloading over mobile stays off.
        assertTrue(SharedPreferencesUtil.getBoolean("enable_mobile_watching", false));
        assertFalse(SharedPreferencesUtil.getBoolean("enable_mobile_downloading", false));
        host.back().tap("test_play_button");
        assertScreen(VideoPlayerActivity.class);
    }

    @Test
    public void loggingOutGoesBackToSignIn() {
        // Waits 1500 ms so the logout request and the switch to the sign-in screen can finish.
        settings("13899990002").tap("logout_button").waitFor(1500);
        assertScreen(AuthenticationActivity.class);
        assertTrue(host.has("login"));
        assertTrue(UserInfo.getInstance().user_id == null || UserInfo.getInstance().user_id.isEmpty());
        // A planned logout must not show the session-expired toast.
        assertFalse(host.events().contains("toast: 登录已失效，请重新登录"));
    }

    @Test
    public void feedbackIsPostedAndAnEmptyOneRefused() {
        // The screen is recreated before the first submit, and the empty input must still be
        // refused after that.
        settings("13899990003").tap("feedback_item").recreate().tap("submit_button");
        assertToast("请输入内容！");
        host.type("feedback_input", "希望增加错题本").tap("submit_button");
        assertEquals("希望增加错题本", lastCall("do_advise").get("content").getAsString());
    }

    @Test
    public void aboutFindsANewerVersionAndDownloadsIt() {
        settings("13899990004").tap("about_item");
        assertEquals("V 1.0", host.text("version"));
        host.tap("check_update");
        assertEquals("好学一课 2.0", host.text("title"));
        // Confirming the dialog starts the download; the wait lets the view intent for the saved
        // apk come through.
        host.tap("dialog_enter").waitFor(2000);
        assertTrue(host.events().stream().anyMatch(e -> e.startsWith("intent: android.intent.action.VIEW")
                && e.trim().endsWith("/好学一课 2_0_2_0.apk")));
        // Drops the server's version_code to 1, so the next check reports that the app is already
        // current.
        Host.backend().api.db.getAsJsonObject("upgrade").addProperty("version_code", "1");
        host.tap("check_update");
        assertEquals("当前已是最新版本", host.text("dialog_body_text"));
        host.tap("dialog_enter");
        // Eleven taps on the icon bring up a dialog whose body starts with "Wohahaha".
        for (int i = 0; i < 11; i++) host.tap("about_icon");
        assertTrue(host.text("dialog_body_text").startsWith("Wohahaha"));
        // Sets version_code back to 2, because the upgrade entry lives in the backend reached
        // through a static accessor.
        Host.backend().api.db.getAsJsonObject("upgrade").addProperty("version_code", "2");
    }

    @Test
    public void theUpdateCheckAsksOnceADayUnlessForcedAndOnlyShowsANewerVersion() {
        signedUp("13899990005");
        int asked = calls("get_upgrade_info_gaokao");
        // An unforced check right after sign-up must not call the server again; passing true
        // forces one more call.
        new ApkUpdater().checkToUpdate(host.top(), false);
        host.settle();
        assertEquals(asked, calls("get_upgrade_info_gaokao"));
        new ApkUpdater().checkToUpdate(host.top(), true);
        host.settle();
        assertEquals(asked + 1, calls("get_upgrade_info_gaokao"));
        host.tap("dialog_cancel");
        Host.backend().api.db.getAsJsonObject("upgrade").addProperty("version_code", "1");
        // Clearing the saved check time to "0" lets an unforced check ask again; with version_code
        // 1 no update dialog appears.
        SharedPreferencesUtil.saveString("last_check_update_timestamp", "0");
        new ApkUpdater().checkToUpdate(host.top(), false);
        host.settle();
        assertEquals(asked + 2, calls("get_upgrade_info_gaokao"));
        assertFalse(host.has("dialog_enter"));
        Host.backend().api.db.getAsJsonObject("upgrade").addProperty("version_code", "2");
    }

    @Test
    public void applyingToTeachNeedsItsFields() {
        settings("13899990006").tap("apply_teacher").tap("submit_button");
        assertToast("请输入内容！");
        host.type("teacher_name", "李老师").type("teacher_job", "高中化学").type("teacher_contact", "13811112222")
                .tap("submit_button");
        JsonObject call = lastCall("do_change_identity");
        assertEquals("李老师", call.get("truename").getAsString());
        assertEquals("13811112222", call.get("contact").getAsString());
    }

    @Test
    public void theProfileSavesItsFieldsAndBothAvatarPaths() throws Exception {
        java.io.File photo = photo();
        settings("13899990007").tap("profile_panel");
        assertFalse(host.find("mobile_input").isEnabled());
        // Sets a nickname, picks the preset tag "+ 高三" and adds a custom tag "化学竞赛" through the
        // input dialog.
        host.type("nickname_input", "新名字").tap("+ 高三").tap("add_tag_button_id").type("input_box", "化学竞赛").tap("确认");
        host.tap("location_item").tap("北京").tap("海淀区");
        // The album path picks a photo and crops it, which must upload the avatar at least once.
        host.tap("user_avatar").tap("从相册选择").pick(photo).tap("btn_done");
        int uploads = calls("modify_user_avatar");
        assertTrue(uploads > 0);
        // The camera path takes two picks and must add exactly one more upload.
        host.tap("user_avatar").tap("拍照").pick(photo).pick(photo);
        assertEquals(uploads + 1, calls("modify_user_avatar"));
        host.tap("title_bar_action_button");
        JsonObject call = lastCall("do_user_setting");
        assertEquals("新名字", call.get("nickname").getAsString());
        // Province and district are sent as one string joined by "###", and the tags go in the
        // order they were added.
        assertEquals("北京###海淀区", call.get("location").getAsString());
        JsonArray tags = call.getAsJsonArray("tags");
        assertEquals("[\"高三\",\"化学竞赛\"]", tags.toString());
        assertScreen(SettingsActivity.class);
    }
}
