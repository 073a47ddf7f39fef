/*
 * Covers teacher screens: the teacher page with following and chat, jumps to a teacher, the
 * followed list with swipe-to-unfollow, the teacher finder's filters, timeline posts and the
 * course and introduction tabs. Tests change the fake backend's db and the user's record through
 * me() before driving the host, and check what was sent through lastCall. Incoming chat messages
 * are broadcast as "com.easemob.chat.stub.RECEIVE" intents carrying a sender and either text or a
 * file link. Fragments are put on screen with host.attach and a teacher id.
 */
package com.quavedor.haoxue_gaokao.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.quavedor.haoxue_gaokao.AppTest;
import com.quavedor.haoxue_gaokao.activity.CourseDetailActivity;
import com.quavedor.haoxue_gaokao.activity.HotTeacherListActivity;
import com.quavedor.haoxue_gaokao.activity.TeacherHomeActivity;
import com.quavedor.haoxue_gaokao.chat.activity.ChatActivity;
import com.quavedor.haoxue_gaokao.control.JumpTo;
import com.quavedor.haoxue_gaokao.timeline.PictureGalleryActivity;
import com.quavedor.haoxue_gaokao.timeline.TimelineDetailActivity;

import org.junit.Test;

public class TeachersTest extends AppTest {

    /**
     * Replaces the signed-up user's followed teacher ids with the given ones, overwriting any
     * earlier list.
     */
    private JsonArray follows(String... teacherIds) {
        JsonArray follows = new JsonArray();
        for (String id : teacherIds) follows.add(id);
        me().add("follows", follows);
        return follows;
    }

    @Test
    public void aTeacherPageFollowsAndChats() {
        signedUp("13866660001");
        host.tap("find_teacher").tap("王明老师");
        assertScreen(TeacherHomeActivity.class);
        // Following adds one to the shown fan count, and the request is sent with type 1.
        int fans = Integer.parseInt(host.text("fans_count"));
        host.tap("follow_button");
        assertEquals(String.valueOf(fans + 1), host.text("fans_count"));
        assertEquals("已关注", host.text("follow_button"));
        assertEquals(1, lastCall("do_attention").get("type").getAsInt());
        host.tap("chat_button");
        assertScreen(ChatActivity.class);
        // Opening the chat first binds the user to teacher t1 on the chat service.
        assertEquals("t1", lastCall("bind_easymob_friend").get("teacher_id").getAsString());
        host.type("message_input", "王老师好").tap("send_button");
        assertTrue(host.has("王老师好"));
        // Fakes a text message arriving from the chat account "hx_t1", which must then appear in
        // the chat.
        host.broadcast(new Intent("com.easemob.chat.stub.RECEIVE").putExtra("from", "hx_t1").putExtra("text", "你好"));
        assertTrue(host.has("你好"));
    }

    @Test
    public void aJumpOpensTheTeacherItNames() {
        signedUp("13866660002");
        // Jumps by the TEACHER ordinal with the id "t2", which must open 李华老师's page.
        JumpTo.jumpTo(host.top(), JumpTo.TEACHER.ordinal(), "t2");
        host.settle();
        assertScreen(TeacherHomeActivity.class);
        assertEquals("李华老师", host.text("teacher_name"));
    }

    @Test
    public void followedTeachersAreUnfollowedBySwipingLeft() {
        signedUp("13866660003");
        host.tap("我").tap("attentive_teacher");
        assertTrue(host.find("empty_view").isShown());
        host.tap("find_hot_teachers");
        assertScreen(HotTeacherListActivity.class);
        // The follows are set only after the empty list was seen, so coming back must reload the
        // list with both teachers.
        follows("t1", "t2");
        host.back().back().tap("attentive_teacher");
        assertEquals(2, rows("teacher_list"));
        host.swipe("王明老师", "left").tap("un_follow_button");
        // Unfollowing sends type 2 and removes the row and the stored follow.
        assertEquals(2, lastCall("do_attention").get("type").getAsInt());
        assertEquals(1, rows("teacher_list"));
        assertEquals(1, me().getAsJsonArray("follows").size());
        host.tap("李华老师");
        assertScreen(TeacherHomeActivity.class);
    }

    @Test
    public void findingTeachersFiltersBySubjectSortsAndRemembersTheSubject() {
        signedUp("13866660004");
        host.tap("find_teacher").tap("teacher_sort").tap("物理");
        // Picking 物理 sends subject_id "2", and opening the finder again must send the same
        // subject.
        assertEquals("2", lastCall("get_teacher_list_in_sort").get("subject_id").getAsString());
        assertEquals(1, rows("list"));
        host.tap("teacher_order").tap("按教龄长短");
        // Sorting by teaching years sends order_by 4.
        assertEquals(4, lastCall("get_teacher_list_in_sort").get("order_by").getAsInt());
        host.back().tap("find_teacher");
        assertEquals("2", lastCall("get_teacher_list_in_sort").get("subject_id").getAsString());
        host.tap("李华老师");
        assertScreen(TeacherHomeActivity.class);
    }

    @Test
    public void aTimelinePostIsLikedCommentedAndRepliedTo() throws Exception {
        signedUp("13866660005");
        host.tap("find_teacher").tap("王明老师");
        host.attach("TimelineListFragment", "t1");
        assertEquals(2, rows("timeline_list_view"));
        host.tap("今天讲了函数的单调性，大家记得做练习。");
        assertScreen(TimelineDetailActivity.class);
        host.tap("like_panel");
        assertTrue(host.find("icon_like").isSelected());
        // A like adds one entry to the user's tweet_likes, and a second tap removes it again.
        assertTrue(me().getAsJsonArray("tweet_likes").size() == 1);
        host.tap("like_panel");
        assertFalse(host.find("icon_like").isSelected());
        assertEquals(0, me().getAsJsonArray("tweet_likes").size());
        host.tap("timeline_comment").type("feedback_input", "老师讲得好").tap("submit_button");
        assertTrue(host.has("老师讲得好"));
        String me = me().get("user_id").getAsString();
        host.tap("老师讲得好").type("feedback_input", "再问一下").tap("submit_button");
        // The reply goes to the user's own comment, so the receiver is the user and both names in
        // the reply line are the same.
        assertEquals(me, lastCall("do_comment_reply").get("receiver_id").getAsString());
        assertTrue(host.has("同学0005 回复 同学0005: 再问一下"));
        host.tap("timeline_picture");
        assertScreen(PictureGalleryActivity.class);
        host.back().tap("course_layout");
        assertScreen(CourseDetailActivity.class);
    }

    @Test
    public void aPostWithoutPicturesShowsNoGridInARecycledRow() throws Exception {
        signedUp("13866660006");
        JsonArray tweets = com.quavedor.haoxue_gaokao.host.Host.backend().api.db.getAsJsonArray("tweets");
        // Adds a copy of the first tweet with id 90 and new text, and strips the pictures from the
        // second stored tweet.
        com.google.gson.JsonObject newest = tweets.get(0).getAsJsonObject().deepCopy();
        newest.addProperty("tweet_id", "90");
        newest.addProperty("tweet_text", "新的图片动态");
        newest.addProperty("create_time", "2026-12-15 08:00:00");
        tweets.add(newest);
        tweets.get(1).getAsJsonObject().remove("tweet_pictures");
        host.tap("find_teacher").tap("王明老师").attach("TimelineListFragment", "t1");
        assertTrue(host.has("新的图片动态"));
        // The copy is removed and the list refreshed, so rows drawn with a picture grid are reused
        // for tweets that may have none.
        tweets.remove(newest);
        host.swipe("timeline_list_view", "down");
        android.view.View row = (android.view.View) host.find("周末答疑时间：周六晚八点。").getParent();
        android.view.View grid = row.findViewById(com.quavedor.haoxue_gaokao.R.id.timeline_picture_list);
        // The failure message shows the screen, the grid's visibility and its height; the grid
        // must be hidden or zero high.
        assertTrue(host.screen() + grid.getVisibility() + " " + grid.getHeight(), !grid.isShown() || grid.getHeight() == 0);
    }

    @Test
    public void theCourseAndIntroductionTabsShowTheTeacher() throws Exception {
        signedUp("13866660007");
        host.tap("find_teacher").tap("王明老师").attach("CourseFragment", "t1");
        // The course tab lists the teacher's courses with prices such as "¥ 9.9".
        assertTrue(host.has("空间向量法") && host.has("¥ 9.9"));
        host.tap("函数的奇偶性");
        assertScreen(CourseDetailActivity.class);
        host.back().attach("TeacherIntroduceFragment", "t1");
        assertEquals("教龄：12 年", host.text("teach_year"));
        assertEquals("北京四中数学教师，擅长函数与导数。", host.text("introduction"));
    }

    @Test
    public void aChatFileDownloadsAndOpensOrSaysWhyNot() {
        signedUp("13866660008");
        host.tap("find_teacher").tap("王明老师").tap("chat_button");
        // The base URL of the local test server; "/files/notes.pdf" downloads, while
        // "/nothing/here.pdf" fails and must show the download-failed message.
        String base = com.quavedor.haoxue_gaokao.host.Host.backend().baseUrl();
        host.broadcast(new Intent("com.easemob.chat.stub.RECEIVE").putExtra("from", "hx_t1")
                .putExtra("file_url", base + "/files/notes.pdf").putExtra("file_name", "notes.pdf"));
        host.tap("[文件] notes.pdf");
        assertTrue(host.events().toString().contains("notes.pdf"));
        host.broadcast(new Intent("com.easemob.chat.stub.RECEIVE").putExtra("from", "hx_t1")
                .putExtra("file_url", base + "/nothing/here.pdf").putExtra("file_name", "here.pdf"));
        host.tap("[文件] here.pdf");
        assertTrue(host.events().toString().contains("文件下载失败"));
    }
}
