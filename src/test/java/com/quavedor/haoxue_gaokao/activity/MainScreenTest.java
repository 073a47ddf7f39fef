/*
 * UI tests for the main screen: its four tabs, the home banner, the entry points on each tab, the
 * followed-teacher feed, the message badge flags and the JumpTo target table. Most tests sign up
 * first and then tap by id or label, checking which activity ends up on top. The banner-timing,
 * badge and jump-type tests call BannerLayout, MessageManager and JumpTo directly. Banner and feed
 * checks depend on the main looper being advanced, either by host waits or by idling Robolectric's
 * main looper shadow.
 */
package com.quavedor.haoxue_gaokao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.gson.JsonArray;
import com.quavedor.haoxue_gaokao.AppTest;
import com.quavedor.haoxue_gaokao.control.JumpTo;
import com.quavedor.haoxue_gaokao.delegate.HotSpecialOrCourseListActivity;
import com.quavedor.haoxue_gaokao.delegate.HotTeacherListActivity;
import com.quavedor.haoxue_gaokao.delegate.MessageListActivity;
import com.quavedor.haoxue_gaokao.notification.MessageManager;
import com.quavedor.haoxue_gaokao.search.SearchActivity;
import com.quavedor.haoxue_gaokao.subject.SubjectListActivity;
import com.quavedor.haoxue_gaokao.teacher.FindTeacherActivity;

import org.junit.Test;

public class MainScreenTest extends AppTest {

    @Test
    public void fourTabsSwitchedByTheTabBarAndTheSplashTapOpensItsTarget() {
        signedUp("13822220001");
        // Right after sign-up the splash poster is showing, and tapping it opens the special
        // screen with jump_to 201 in its intent.
        assertTrue(host.find("splash_poster").isShown());
        host.tap("splash_poster");
        assertScreen(SpecialActivityNew.class);
        assertEquals("201", host.top().getIntent().getStringExtra("jump_to"));
        host.back().tap("发现");
        assertTrue(host.has("hot_teachers") && host.find("tab_indicator").isShown());
        host.tap("动态");
        assertTrue(host.has("event_list"));
        host.tap("我");
        assertTrue(host.has("exchange_course"));
        host.tap("首页");
        assertTrue(host.has("featured_week"));
    }

    @Test
    public void theBannerScrollsByItselfAndATapOpensItsTarget() {
        signedUp("13822220002");
        // The banner's ViewPager starts on page 0 and scrolls by itself, so three seconds of
        // waiting moves it past the first page.
        ViewPager banner = (ViewPager) host.find("banner_pager_view_id");
        assertEquals(0, banner.getCurrentItem());
        host.waitFor(3000);
        assertTrue(banner.getCurrentItem() > 0);
        // Each banner item view carries its BannerItem as its tag, and the item's type indexes
        // JumpTo to pick the screen that opens.
        com.quavedor.haoxue_gaokao.http.bean.BannerItem item =
                (com.quavedor.haoxue_gaokao.http.bean.BannerItem) host.find("home_banner_item_view").getTag();
        host.tap("home_banner_item_view");
        assertEquals(JumpTo.values()[item.type].targetClass(), host.top().getClass());
    }

    @Test
    public void theBannerMovesOnePageEachDelay() {
        host.launch();
        // Builds a bare BannerLayout on the launched activity, so the timing is checked without
        // any backend data.
        com.quavedor.haoxue_gaokao.widget.view.BannerLayout banner = new com.quavedor.haoxue_gaokao.widget.view.BannerLayout(host.top());
        host.top().setContentView(banner);
        banner.setAdapter(new Pages());
        ViewPager pager = (ViewPager) banner.findViewById(com.quavedor.haoxue_gaokao.R.id.banner_pager_view_id);
        // Each pass idles the main looper by exactly one DELAY_TIME, so the pager must read 0
        // before any idle, then 1, 2 and 3. Page 3 is reachable although getRealCount returns 3,
        // because getCount reports 100 positions. The position reached after the fourth idle is
        // not checked.
        for (int page = 0; page < 4; page++) {
            assertEquals(page, pager.getCurrentItem());
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(
                    com.quavedor.haoxue_gaokao.widget.view.BannerLayout.DELAY_TIME));
        }
    }

    /**
     * A minimal infinite adapter that reports three real pages over 100 positions, with a fresh
     * empty View for each position.
     */
    static class Pages extends android.support.v4.view.PagerAdapter implements com.quavedor.haoxue_gaokao.widget.InfinitePagerAdapter {
        public int getRealCount() {
            return 3;
        }

        public int getCount() {
            return 100;
        }

        /**
         * Each page is its own key, so a View matches only the object that is identical to it.
         */
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public Object instantiateItem(android.view.ViewGroup container, int position) {
            View page = new View(container.getContext());
            // The View is added to the container and returned as its own key, and isViewFromObject
            // compares that key by identity.
            container.addView(page);
            return page;
        }

        public void destroyItem(android.view.ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added for this position.
            container.removeView((View) object);
        }
    }

    @Test
    public void homeOpensSubjectsTipsPicksTeachersAndSearch() {
        signedUp("13822220003");
        host.tap("数学");
        assertScreen(SubjectListActivity.class);
        host.back().tap("更多");
        assertScreen(LegacyDiscoveryActivity.class);
        host.tap("search_panel");
        assertScreen(SearchActivity.class);
        host.back().back();
        // The tip's tag type picks the target screen: 0 opens the course list, and any other value
        // opens the special list.
        com.quavedor.haoxue_gaokao.http.bean.Tip tip = (com.quavedor.haoxue_gaokao.http.bean.Tip) host.find("tip_content").getTag();
        host.tap("tip_content");
        assertScreen(tip.type == 0 ? CourseListActivity.class : SpecialListActivity.class);
        host.back().tap("featured_week");
        assertScreen(FeaturedListActivity.class);
        host.back().tap("find_teacher");
        assertScreen(FindTeacherActivity.class);
    }

    @Test
    public void discoverOpensTeachersHotListsMessagesAndAsking() {
        signedUp("13822220004");
        host.tap("发现").tap("王明老师");
        assertScreen(TeacherHomeActivity.class);
        host.back().tap("热门教师");
        assertScreen(HotTeacherListActivity.class);
        host.back().tap("热门专题");
        assertScreen(HotSpecialOrCourseListActivity.class);
        assertTrue(host.has("函数专题从入门到压轴") || host.has("函数从入门到压轴"));
        host.back().tap("broadcast_invitation");
        assertScreen(AskingActivity.class);
        host.back().tap("message_button");
        assertScreen(MessageListActivity.class);
        // Tapping a message item opens the teacher page that the message points to.
        host.tap("王明老师有新课");
        assertScreen(TeacherHomeActivity.class);
    }

    @Test
    public void theNewsOfFollowedTeachersComesOncePerPageUnderDateHeaders() {
        signedUp("13822220005");
        JsonArray follows = new JsonArray();
        follows.add("t1");
        // Adds teacher t1 to the signed-in user's follows on the backend, so the feed has items to
        // load.
        user(com.quavedor.haoxue_gaokao.http.bean.UserInfo.getInstance().user_id).add("follows", follows);
        // Waits, opens the feed tab and pulls the list down to refresh it.
        host.waitFor(3000).tap("动态").swipe("event_list", "down");
        // The custom pull-to-refresh view wraps the RecyclerView that holds the rows.
        android.support.v7.widget.RecyclerView list = ((com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView)
                host.find("event_list")).getRefreshableView();
        assertEquals(5, list.getAdapter().getItemCount());
        // The loop visits only the children currently laid out, so a count of 5 means five rows
        // are on screen and each shows its date header.
        int headers = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(com.quavedor.haoxue_gaokao.R.id.date_header).getVisibility() == View.VISIBLE) headers++;
        }
        assertEquals(5, headers);
    }

    @Test
    public void meShowsTheCountsAndTheBadgesAndOpensItsScreens() {
        signedUp("13822220006");
        String userId = com.quavedor.haoxue_gaokao.http.bean.UserInfo.getInstance().user_id;
        JsonArray collected = new JsonArray();
        collected.add("1001");
        collected.add("1002");
        // Two collected ids are seeded on the backend, so the me tab should show a count of 2.
        user(userId).add("collected", collected);
        host.tap("发现").tap("broadcast_invitation").tap("type_selector_answer");
        host.back().tap("我").tap("settings").back();
        assertEquals("2", host.text("my_collect_count"));
        // An unknown exchange code is refused with the invalid-code toast, and the dialog stays
        // open for the cancel tap that follows.
        host.tap("exchange_course").type("dialog_edit_input", "NO-SUCH-CARD").tap("dialog_enter");
        assertToast("兑换码无效或已使用");
        host.tap("dialog_cancel").tap("recharge_record");
        assertScreen(TradeRecordActivity.class);
        host.back().tap("activity_item");
        assertScreen(EventListActivity.class);
        host.back().tap("my_collect");
        assertScreen(MyCourseActivity.class);
    }

    @Test
    public void theMessageBadgesFollowTheCounts() {
        // The payload is a JSON object mapping codes to count strings. A count of 1 under key 2
        // raises the new-message flag but not the invitation flag.
        MessageManager.parseMessageInfo("{\"2\":\"1\"}");
        assertTrue(MessageManager.isNewMessageComing());
        assertFalse(MessageManager.isInvitationComing());
        // A count of 2 under key 12 raises the invitation flag.
        MessageManager.parseMessageInfo("{\"12\":\"2\",\"5\":\"0\"}");
        assertTrue(MessageManager.isInvitationComing());
        // A message holding only a zero count clears the new-message flag set earlier.
        MessageManager.parseMessageInfo("{\"5\":\"0\"}");
        assertFalse(MessageManager.isNewMessageComing());
    }

    @Test
    public void jumpToTypesOpenTheirScreens() {
        host.launch();
        // Index i of this array is the screen that JumpTo's i-th constant must open, so the order
        // must follow the enum's declaration order.
        Class<?>[] screens = {CourseDetailActivity.class, TeacherHomeActivity.class, SpecialActivityNew.class,
                CourseListActivity.class, SpecialListActivity.class, WebViewActivity.class};
        for (int type = 0; type < screens.length; type++) {
            assertEquals(screens[type], JumpTo.values()[type].targetClass());
        }
    }
}
