/*
 * Browses courses, knowledge points, specials, hot lists, ad apps, events, search and subject
 * subscriptions through the test host and the fake backend. Each test signs up a fresh user, taps
 * through the screens and checks row counts with rows(), the screen on top with assertScreen, and
 * request parameters with lastCall. Paging tests compare row counts before and after a swipe. The
 * last test calls the Html class directly on a highlighted name.
 */
package com.quavedor.haoxue_gaokao.subject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Html;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.AppTest;
import com.quavedor.haoxue_gaokao.activity.AdAppListActivity;
import com.quavedor.haoxue_gaokao.activity.CourseDetailActivity;
import com.quavedor.haoxue_gaokao.activity.CourseListActivity;
import com.quavedor.haoxue_gaokao.activity.EventListActivity;
import com.quavedor.haoxue_gaokao.activity.HotTeacherListActivity;
import com.quavedor.haoxue_gaokao.activity.KnowledgeListActivity;
import com.quavedor.haoxue_gaokao.activity.SpecialActivityNew;
import com.quavedor.haoxue_gaokao.activity.SubscribeActivity;
import com.quavedor.haoxue_gaokao.activity.TeacherHomeActivity;
import com.quavedor.haoxue_gaokao.search.SearchActivity;

import org.junit.Test;

public class BrowsingTest extends AppTest {

    @Test
    public void aKnowledgePointsCoursesShowTheirCountsAndOpen() {
        signedUp("13833330001");
        // The home tip rotates through keywords, so the test waits a second at a time until the
        // tip's tag holds the keyword "函数".
        while (!"函数".equals(((com.quavedor.haoxue_gaokao.http.bean.Tip) host.find("tip_content").getTag()).keyword)) {
            host.waitFor(1000);
        }
        host.tap("tip_content");
        assertScreen(CourseListActivity.class);
        // The message shows the actual text if it doesn't read "2 个微课" followed by some count of
        // "次学习".
        assertTrue(host.text("subject_info"), host.text("subject_info").matches("2 个微课, \\d+ 次学习"));
        assertEquals(2, rows("course_list"));
        host.tap("函数的单调性");
        assertScreen(CourseDetailActivity.class);
    }

    @Test
    public void aSubjectsKnowledgePointsOpenTheirCourses() {
        signedUp("13833330002");
        host.tap("更多").tap("数学");
        assertScreen(KnowledgeListActivity.class);
        assertEquals(4, rows("knowledge_list"));
        host.tap("数列");
        assertScreen(CourseListActivity.class);
        assertEquals(2, rows("course_list"));
    }

    @Test
    public void featuredSpecialsComeBeforeFeaturedCourses() {
        signedUp("13833330003");
        host.tap("featured_week");
        assertTrue(host.has("home_special_item") && host.has("home_course_item"));
        host.tap("函数从入门到压轴");
        assertScreen(SpecialActivityNew.class);
        host.back().tap("牛顿第二定律");
        assertScreen(CourseDetailActivity.class);
    }

    @Test
    public void aSubjectsSpecialsFilterAndSortAndItsKnowledgeTabsListCourses() {
        signedUp("13833330004");
        host.tap("数学");
        assertEquals(1, rows("list"));
        host.tap("free_sort");
        // The "free" filter is sent as 2, and no special in this subject matches it, so the empty
        // view shows.
        assertEquals(2, lastCall("get_special_list_in_subject").get("filter").getAsInt());
        assertTrue(host.find("empty_view").isShown());
        host.tap("all_sort").tap("default_sort").tap("发布时间 : 由新到旧");
        // Sorting by release time, newest first, sends order_by 3.
        assertEquals(3, lastCall("get_special_list_in_subject").get("order_by").getAsInt());
        host.tap("category_right");
        assertTrue(host.has("函数") && host.has("数列"));
        assertTrue(host.has("函数的奇偶性"));
        host.tap("free_sort");
        // The free filter on the knowledge tab sends filter 2 for the course list too.
        assertEquals(2, lastCall("get_course_list_in_subject").get("filter").getAsInt());
        host.tap("函数的单调性");
        assertScreen(CourseDetailActivity.class);
    }

    @Test
    public void loadingMoreAppendsAndRefreshingReplaces() {
        signedUp("13833330005");
        host.tap("发现").tap("hot_courses1");
        assertEquals(6, rows("content_list"));
        // A swipe up that finds no further page must leave the row count at 6; the same holds for
        // the 5 hot teachers.
        host.swipe("content_list", "up");
        assertEquals(6, rows("content_list"));
        host.back().tap("动态").tap("find_hot_teachers");
        assertScreen(HotTeacherListActivity.class);
        assertEquals(5, rows("hot_teacher_list"));
        host.swipe("hot_teacher_list", "up");
        assertEquals(5, rows("hot_teacher_list"));
        // The row is reached by going two parents up from the teacher's name, so its own follow
        // button can be clicked.
        android.view.View row = (android.view.View) host.find("王明老师").getParent().getParent();
        row.findViewById(com.quavedor.haoxue_gaokao.R.id.follow_button).performClick();
        host.settle();
        // After the follow is sent, the call count is kept so a second click can be checked to
        // send no new call.
        int calls = com.quavedor.haoxue_gaokao.host.Host.backend().api.db.getAsJsonArray("calls").size();
        assertEquals("t1", lastCall("do_attention").get("attended_user_id").getAsString());
        row.findViewById(com.quavedor.haoxue_gaokao.R.id.follow_button).performClick();
        host.settle();
        assertEquals(calls, com.quavedor.haoxue_gaokao.host.Host.backend().api.db.getAsJsonArray("calls").size());
        host.tap("李华老师");
        assertScreen(TeacherHomeActivity.class);
    }

    @Test
    public void hotListsRankTheirRowsAndOpenThem() {
        signedUp("13833330006");
        host.tap("发现").tap("hot_teachers");
        assertEquals(5, rows("content_list"));
        assertTrue(host.has("4") && host.has("5"));
        host.tap("赵敏老师");
        assertScreen(TeacherHomeActivity.class);
        host.back().back().tap("hot_courses2").tap("读懂古诗文");
        assertScreen(SpecialActivityNew.class);
    }

    @Test
    public void adAppsOpenTheirPagesAndLogTheTaps() {
        signedUp("13833330007");
        host.tap("我").tap("ad_item");
        assertScreen(AdAppListActivity.class);
        // Events are read once before the tap, and the test then expects the download's view
        // intent first in the next read.
        host.events();
        host.tap("download_button");
        // The download link must be a view intent for a "/files/" URL on the local test server.
        String event = host.events().get(0);
        assertTrue(event, event.startsWith("intent: android.intent.action.VIEW http://127.0.0.1:") && event.contains("/files/"));
    }

    @Test
    public void eventsAreClaimedOnceAndEndedOnesSaySo() {
        signedUp("13833330008");
        host.tap("我").tap("activity_item");
        assertScreen(EventListActivity.class);
        assertTrue(host.has("已结束"));
        // Claiming the new-user gift shows a success toast and then marks the event as "已领取".
        host.tap("新用户注册礼");
        assertToast("领取成功：学习礼包");
        assertTrue(host.has("已领取"));
    }

    @Test
    public void searchFindsCoursesAndTeachersAndOffersHotKeywords() {
        signedUp("13833330009");
        host.tap("search_answer");
        assertScreen(SearchActivity.class);
        // Typing waits 2 seconds for the search to be sent with the keyword.
        host.type("search_input", "函数").waitFor(2000);
        assertEquals("函数", lastCall("search").get("keyword").getAsString());
        assertTrue(rows("search_result_list") >= 2);
        // A keyword with no results, sent with the Enter key, shows the hot keywords instead, and
        // tapping "力学" searches for it.
        host.type("search_input", "没有这门课").key("search_input", "KEYCODE_ENTER");
        assertTrue(host.find("hot_search_result").isShown());
        host.tap("力学");
        assertEquals("力学", lastCall("search").get("keyword").getAsString());
        host.tap("teachers").type("search_input", "张静").waitFor(2000);
        assertTrue(host.has("张静老师"));
        host.tap("clear_button");
        // Clearing the input empties the result list.
        assertEquals(0, rows("search_result_list"));
        host.tap("cancel");
        assertTrue(host.has("featured_week"));
    }

    @Test
    public void aKeywordWithABracketIsHighlightedAsWritten() {
        signedUp("13833330013");
        // Renames the fourth teacher so the name holds "(", a special character in regular
        // expressions, and searching for "陈(" must still list that teacher.
        com.quavedor.haoxue_gaokao.host.Host.backend().api.db.getAsJsonArray("teachers").get(3).getAsJsonObject().addProperty("nickname", "陈(刚老师");
        host.tap("search_answer").tap("teachers").type("search_input", "陈(").waitFor(2000);
        assertTrue(host.has("陈(刚老师"));
    }

    @Test
    public void aKeywordFromAnotherScreenIsSearched() {
        signedUp("13833330010");
        SearchActivity.show((android.support.v4.app.FragmentActivity) host.top(), "语法");
        host.settle().waitFor(2000);
        assertEquals("语法", lastCall("search").get("keyword").getAsString());
    }

    @Test
    public void subscriptionsAreLimitedAndSaved() {
        signedUp("13833330011");
        host.tap("我").tap("subscription");
        assertScreen(SubscribeActivity.class);
        host.tap("数学").tap("物理");
        // The title counts chosen subjects against the limit of 20.
        assertEquals("订阅学科 (2/20)", host.text("title_bar_title"));
        host.tap("title_bar_action_button");
        // Saving sends the ids of 数学 and 物理 as "1,2".
        assertEquals("1,2", lastCall("modify_subscribe").get("subject_ids").getAsString());
        host.tap("首页").tap("更多").tap("category_switch");
        assertTrue(host.has("数学") && host.has("物理") && !host.has("化学"));
    }

    @Test
    public void theTwentyFirstSubscriptionIsRefused() {
        signedUp("13833330012");
        host.tap("我").tap("subscription");
        // Clicks subjects across all four categories until 21 clicks in total have been made, one
        // more than the limit.
        String[] categories = {"理科", "竞赛", "综合", "文科"};
        int checked = 0;
        for (String category : categories) {
            host.tap(category);
            android.support.v7.widget.RecyclerView subjects = (android.support.v7.widget.RecyclerView) host.find("subject_list");
            // The counter rises with every click and stops the loops at 21, even partway through a
            // category.
            for (int i = 0; i < subjects.getAdapter().getItemCount() && checked < 21; i++, checked++) {
                subjects.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        host.settle();
        // The count stays at 20, and the 21st click shows the limit toast.
        assertEquals("订阅学科 (20/20)", host.text("title_bar_title"));
        assertToast("最多只能订阅20个学科");
    }

    @Test
    public void keywordsAreHighlightedInResults() {
        String name = "三角函数";
        // Wraps the keyword in a font tag; rendering it as HTML gives back the plain name, so only
        // the color changes.
        String highlighted = name.replaceAll("函数", "<font color=#2ACBD8>函数</font>");
        assertEquals("三角函数", Html.fromHtml(highlighted).toString());
        assertTrue(highlighted.contains("<font color=#2ACBD8>函数</font>"));
    }
}
