/*
 * Robolectric UI tests for the course detail screen, driven through the host and fake backend
 * inherited from AppTest. Each test signs up with its own mobile number and opens a course through
 * course() with three labels. It then taps views by id or visible text and checks the screen on
 * top, toasts, and the backend records read through me() and lastCall(). The assertions show the
 * fixture ids: the course opened with the third label 函数的单调性 has id 1001, and the one opened with
 * 函数的奇偶性 has id 1002. Timed waits stand in for playback and download progress.
 */
package com.quavedor.haoxue_gaokao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.quavedor.haoxue_gaokao.AppTest;
import com.quavedor.haoxue_gaokao.video.DownloadManager;
import com.quavedor.haoxue_gaokao.video.DownloadingMonitor;
import com.quavedor.haoxue_gaokao.host.Host;
import com.quavedor.haoxue_gaokao.payment.PayActivity;
import com.quavedor.haoxue_gaokao.video.player.VideoPlayerActivity;

import org.junit.Test;

import java.io.File;

public class CourseTest extends AppTest {

    @Test
    public void aCoursePageShowsTheCourseAndTakesLikesFavouritesAndComments() {
        // Each test in this class uses a different number, so the accounts its tests create never
        // share a backend record.
        signedUp("13844440001");
        course("数学", "函数", "函数的奇偶性");
        assertScreen(CourseDetailActivity.class);
        assertEquals("800", host.text("learnt_count"));
        host.tap("like_button").tap("favorite_button");
        assertTrue(host.find("like_button").isSelected() && host.find("favorite_button").isSelected());
        // Favouriting writes the course id into the user's collected array on the backend, and
        // 1002 is the id of the course opened above.
        assertTrue(me().getAsJsonArray("collected").contains(new com.google.gson.JsonPrimitive("1002")));
        host.tap("favorite_button");
        assertFalse(host.find("favorite_button").isSelected());
        // Once the favourite is removed again, the most recent do_estimate request carries reset
        // 1.
        assertEquals(1, lastCall("do_estimate").get("reset").getAsInt());
        host.tap("discuss_button");
        assertScreen(FeedbackActivity.class);
        // Submitting with the input still empty stops at a toast and stays on the feedback screen.
        host.tap("submit_button");
        assertToast("请输入内容！");
        host.type("feedback_input", "讲得真清楚").tap("submit_button");
        // A successful submit returns to the course page, which then lists the new comment text.
        assertScreen(CourseDetailActivity.class);
        assertTrue(host.has("讲得真清楚"));
        host.tap("share_button");
        assertToast("分享成功.");
        host.tap("teacher_panel");
        assertScreen(TeacherHomeActivity.class);
    }

    @Test
    public void theFooterFollowsFreeUnpaidAndPaid() {
        signedUp("13844440002");
        course("数学", "函数", "函数的单调性");
        assertEquals("免费", host.text("course_price"));
        assertEquals("开始学习", host.text("test_play_button"));
        // The check passes when the purchase button is absent, or when it sits outside the footer.
        assertFalse(host.has("purchase_button") && host.find("purchase_button").getParent() == host.find("course_detail_footer"));
        // Going back and opening the paid course switches the footer to trial play plus the
        // free-study entry.
        host.back();
        host.tap("函数的奇偶性");
        assertEquals("试看", host.text("test_play_button"));
        assertTrue(host.has("免费学"));
        // The user is seeded with 50 coins, and the 40.1 checked below means the course cost 9.9
        // (50 - 9.9 = 40.1).
        me().addProperty("balance", 50);
        host.tap("购买");
        assertScreen(PayActivity.class);
        // Coin payment completes only after the confirmation dialog is accepted.
        host.tap("haoxue_coin_pay_button").tap("dialog_enter");
        assertScreen(CourseDetailActivity.class);
        // After payment the same course shows the paid footer: start learning, and no free-study
        // entry.
        assertEquals("开始学习", host.text("test_play_button"));
        assertFalse(host.has("免费学"));
        // The balance is read as a double, so it is compared with a 0.001 tolerance.
        assertEquals(40.1, me().get("balance").getAsDouble(), 0.001);
    }

    @Test
    public void freeStudyInvitesAFriend() {
        signedUp("13844440003");
        course("数学", "函数", "函数的奇偶性");
        host.tap("free_study_button");
        assertScreen(InviteActivity.class);
        // The invite screen shows the course title wrapped in corner brackets.
        assertEquals("『函数的奇偶性』", host.text("course_label"));
        host.tap("show_rule_button");
        assertTrue(host.find("activity_description").isShown());
        host.type("name_input", "小明").tap("invite_button");
        // The name typed into the invite form is sent as the username of do_partner_invitation.
        assertEquals("小明", lastCall("do_partner_invitation").get("username").getAsString());
    }

    @Test
    public void aFreeCoursePlaysToItsResultPanelAndLogsThePlay() {
        signedUp("13844440004");
        course("数学", "函数", "函数的单调性");
        host.tap("test_play_button");
        assertScreen(VideoPlayerActivity.class);
        assertFalse(host.has("replay_button"));
        // Starting another activity on top puts the player in the background, and the back press
        // below brings it forward again.
        host.top().startActivity(new android.content.Intent(host.top(), com.quavedor.haoxue_gaokao.activity.AboutActivity.class));
        // The assertion below relies on 16 seconds being enough for playback to reach its end and
        // show the result panel.
        host.settle().back().waitFor(16000);
        assertTrue(host.find("play_result_view").isShown());
        // The replay is left after 5 seconds, which returns to the course page.
        host.tap("replay_button").waitFor(5000).back();
        assertScreen(CourseDetailActivity.class);
        // Playing logs course id 1001 with the backend and adds it to the user's learned list.
        assertEquals("1001", lastCall("do_video_play_log").get("course_id").getAsString());
        assertTrue(me().getAsJsonArray("learned").contains(new com.google.gson.JsonPrimitive("1001")));
    }

    @Test
    public void anUnpaidTestPlayEndsInThePurchaseDialog() {
        signedUp("13844440005");
        course("数学", "函数", "函数的奇偶性");
        // Once the trial time runs out the player closes, and the course page shows the purchase
        // dialog.
        host.tap("test_play_button").waitFor(16000);
        assertScreen(CourseDetailActivity.class);
        assertEquals("试看结束，购买后可观看完整课程", host.text("dialog_body_text"));
    }

    @Test
    public void aStreamThatFailsFallsBackToTheCoursePage() {
        signedUp("13844440006");
        course("数学", "函数", "函数的单调性");
        // Takes the course object the detail screen loaded and adds a stream path that the test
        // expects to fail.
        com.quavedor.haoxue_gaokao.http.bean.Course course = ((CourseDetailActivity) host.top()).courseInfo;
        course.addVideoUrl(Host.backend().baseUrl() + "/media/no-such-course.m3u8");
        // Opens the player directly with that course instead of tapping play.
        VideoPlayerActivity.show(host.top(), course, 1);
        host.settle().waitFor(1000);
        assertEquals("此视频暂不支持应用内播放, 点击『跳转』在网页中播放。", host.text("dialog_body_text"));
        // The list returned here is discarded, and the check below reads the list taken after the
        // tap.
        host.events();
        host.tap("跳转");
        // The jump button sends the user out to the course's web page path, /course/1001.html.
        assertTrue(host.events().toString().contains("/course/1001.html"));
    }

    @Test
    public void aDownloadedCourseIsListedAndPlaysOfflineUntilDeleted() {
        signedUp("13844440007");
        course("数学", "函数", "函数的单调性");
        // After a 3-second wait the download has finished, and the download button is selected.
        host.tap("download_button").waitFor(3000);
        assertTrue(host.find("download_button").isSelected());
        // Downloads are stored per course id under the app's external storage directory.
        File folder = new File(com.quavedor.haoxue_gaokao.util.StorageManager.getInstance(host.app()).getExternalStorageDirectory(),
                "haoxue/video/1001");
        // The fixture download leaves exactly four entries in the course folder.
        assertEquals(4, folder.list().length);
        assertTrue(DownloadManager.hadBeenDownloaded(((CourseDetailActivity) host.top()).courseInfo));
        // The downloaded course plays through to its result panel.
        host.tap("test_play_button");
        assertScreen(VideoPlayerActivity.class);
        host.waitFor(16000);
        assertTrue(host.find("play_result_view").isShown());
        home().tap("我").tap("my_download");
        assertScreen(MyCourseActivity.class);
        assertTrue(host.has("函数的单调性"));
        // Deleting from the download list removes both the folder on disk and the row.
        host.tap("删除");
        assertFalse(folder.exists());
        assertFalse(host.has("函数的单调性"));
    }

    @Test
    public void myCoursesListLearnedFavouriteAndBought() {
        signedUp("13844440008");
        // Seeds the backend user directly with one learned course, one collected course and 100
        // coins, so each list below has a known entry.
        JsonArray learned = new JsonArray();
        learned.add("1003");
        me().add("learned", learned);
        JsonArray collected = new JsonArray();
        collected.add("1006");
        me().add("collected", collected);
        me().addProperty("balance", 100);
        course("数学", "函数", "函数的奇偶性");
        // Buys course 1002 with coins, so the purchased list has an entry.
        host.tap("购买").tap("haoxue_coin_pay_button").tap("dialog_enter");
        home().tap("我").tap("my_learned");
        assertTrue(host.has("等差数列求和"));
        host.back().tap("my_collect");
        assertTrue(host.has("牛顿第二定律"));
        // Cancelling a favourite from the list drops its row right away.
        host.tap("cancel_favorite");
        assertFalse(host.has("牛顿第二定律"));
        host.back().tap("my_purchased");
        assertTrue(host.has("函数的奇偶性"));
        // The purchase row shows an order number of more than ten characters.
        assertTrue(host.text("order_sn").length() > 10);
        host.tap("right_tab");
        assertTrue(host.has("special_list"));
    }

    @Test
    public void downloadProgressIsKeptForMyCourses() {
        // No sign-up is needed, because only the static DownloadingMonitor calls are exercised.
        host.launch();
        // A course parsed from a two-field JSON object is enough here, and its id 42 is the one
        // the abort below uses.
        com.quavedor.haoxue_gaokao.http.bean.Course course = new com.google.gson.Gson().fromJson(
                "{\"course_id\":\"42\",\"name\":\"x\"}", com.quavedor.haoxue_gaokao.http.bean.Course.class);
        DownloadingMonitor.startDownloadingCourse(course, null);
        DownloadingMonitor.updateProgress(course, 40);
        // getDownloadingCourse is reached through Robolectric's ReflectionHelpers, passing the
        // course with its declared parameter type.
        DownloadManager.DownloadInfo info = org.robolectric.util.ReflectionHelpers.callStaticMethod(DownloadingMonitor.class,
                "getDownloadingCourse", org.robolectric.util.ReflectionHelpers.ClassParameter.from(
                        com.quavedor.haoxue_gaokao.http.bean.Course.class, course));
        assertEquals(40, info.progress);
        // Aborts the download started above, using the same id.
        DownloadingMonitor.abortDownloading("42");
    }
}
