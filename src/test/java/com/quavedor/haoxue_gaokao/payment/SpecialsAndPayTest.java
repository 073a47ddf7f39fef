/*
 * Walks through special (bundled course) pages, paying with coins or Alipay, recharges, trade
 * records, lesson cards and order formatting against the fake backend. Most tests sign up a fresh
 * user, then change the user's record through me(), for example its balance or purchased lists,
 * before driving the screens. Purchases and comments are checked both on screen and through
 * lastCall, which returns the params of the latest backend call for an action. Alipay always ends
 * as cancelled by the user here, so only coin payments change what the user owns.
 */
package com.quavedor.haoxue_gaokao.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.quavedor.haoxue_gaokao.AppTest;
import com.quavedor.haoxue_gaokao.activity.CourseDetailActivity;
import com.quavedor.haoxue_gaokao.activity.FeedbackActivity;
import com.quavedor.haoxue_gaokao.activity.SpecialActivity;
import com.quavedor.haoxue_gaokao.activity.SpecialActivityNew;
import com.quavedor.haoxue_gaokao.activity.SpecialListActivity;
import com.quavedor.haoxue_gaokao.activity.TeacherHomeActivity;
import com.quavedor.haoxue_gaokao.activity.TradeRecordActivity;
import com.quavedor.haoxue_gaokao.http.bean.Order;
import com.quavedor.haoxue_gaokao.util.DesUtil;

import org.junit.Test;

public class SpecialsAndPayTest extends AppTest {

    /**
     * Opens the special "函数从入门到压轴" from the featured-this-week list on the home screen.
     */
    private void openSpecial() {
        host.tap("featured_week").tap("函数从入门到压轴");
    }

    @Test
    public void aSpecialPageShowsItsTabsTakesFavouritesAndIsBoughtWithCoins() {
        signedUp("13855550001");
        openSpecial();
        assertScreen(SpecialActivityNew.class);
        assertEquals("4 课时", host.text("course_count"));
        assertTrue(host.has("第一章 函数性质") && host.has("等比数列通项"));
        host.tap("tab_description");
        assertEquals("系统讲解函数的性质与数列。", host.text("special_detail_text"));
        host.tap("tab_teacher").tap("王明老师");
        assertScreen(TeacherHomeActivity.class);
        host.back().tap("icon_favorite");
        assertTrue(host.find("icon_favorite").isSelected());
        host.tap("icon_favorite");
        assertFalse(host.find("icon_favorite").isSelected());
        // A balance of 100 coins covers the 29.90 price, so the coin payment succeeds.
        me().addProperty("balance", 100);
        host.tap("purchase_button");
        assertScreen(PayActivity.class);
        assertEquals("29.90 元", host.text("course_price"));
        host.tap("haoxue_coin_pay_button").tap("dialog_enter");
        assertScreen(SpecialActivityNew.class);
        // After buying, reopening the special shows "评价" on the purchase button, and tapping it
        // opens the feedback screen.
        host.back().tap("函数从入门到压轴");
        assertEquals("评价", host.text("purchase_button"));
        host.tap("purchase_button");
        assertScreen(FeedbackActivity.class);
        host.type("feedback_input", "专题很系统").tap("submit_button").tap("tab_comment");
        assertTrue(host.has("专题很系统"));
        host.tap("tab_catalogue").tap("函数的奇偶性");
        assertScreen(CourseDetailActivity.class);
        assertEquals("开始学习", host.text("test_play_button"));
    }

    @Test
    public void commentsKeepEveryPageWhenTheTabIsReselected() {
        signedUp("13855550002");
        for (int i = 0; i < 25; i++) {
            com.google.gson.JsonObject comment = new com.google.gson.JsonObject();
            comment.addProperty("content", "第" + i + "条");
            // Each comment gets its own second, 00 to 24, so the 25 rows have distinct times.
            comment.addProperty("create_time", String.format("2026-11-01 10:00:%02d", i));
            comment.addProperty("nickname", "同学");
            // Appends to special "202"'s comment list, creating the list when the key is missing,
            // and writes it back each time.
            JsonArray comments = com.quavedor.haoxue_gaokao.host.Host.backend().api.db.getAsJsonObject("special_comments")
                    .has("202") ? com.quavedor.haoxue_gaokao.host.Host.backend().api.db.getAsJsonObject("special_comments").getAsJsonArray("202") : new JsonArray();
            comments.add(comment);
            com.quavedor.haoxue_gaokao.host.Host.backend().api.db.getAsJsonObject("special_comments").add("202", comments);
        }
        host.tap("featured_week").tap("力学一网打尽").tap("tab_comment");
        // The first page shows 20 rows; the swipes load the last 5, and reselecting the tab must
        // keep all 25.
        assertEquals(20, rows("content_list"));
        host.swipe("content_list", "up").swipe("content_list", "up").swipe("content_list", "up");
        assertEquals(25, rows("content_list"));
        host.tap("tab_teacher").tap("tab_comment");
        assertEquals(25, rows("content_list"));
    }

    @Test
    public void theOlderSpecialPageStartsAtTheFirstUnwatchedCourse() {
        signedUp("13855550003");
        // The user owns special 201 and has already watched course 1001, so "to_learn" opens 1002,
        // the first course not yet watched.
        JsonArray owned = new JsonArray();
        owned.add("201");
        me().add("special_purchased", owned);
        JsonArray learned = new JsonArray();
        learned.add("1001");
        me().add("learned", learned);
        host.tap("我").tap("my_learned").tap("right_tab").tap("函数从入门到压轴");
        assertScreen(SpecialActivity.class);
        // Opens special 202 on top, then goes back, so the favourite tap must act on 201's page.
        SpecialActivity.show(host.top(), "202");
        host.settle().back().tap("special_favourite");
        assertEquals("201", lastCall("do_special_action").get("special_id").getAsString());
        host.tap("to_learn");
        assertScreen(CourseDetailActivity.class);
        assertEquals("1002", lastCall("get_course_info").get("course_id").getAsString());
    }

    @Test
    public void aGroupsSpecialsListTheirCourses() {
        signedUp("13855550004");
        host.tap("home_banner_item_view");
        // The banner may show another item first, so the test goes back, waits 3 seconds and taps
        // again until the special list opens.
        while (!(host.top() instanceof SpecialListActivity)) {
            host.back().waitFor(3000).tap("home_banner_item_view");
        }
        assertEquals(2, rows("special_list"));
        host.tap("first_special_course_layout");
        assertTrue(host.find("special_course_list").isShown());
        host.tap("函数从入门到压轴");
        assertScreen(SpecialActivityNew.class);
    }

    @Test
    public void alipayLeavesTheItemUnboughtAndTooFewCoinsOfferARecharge() {
        signedUp("13855550005");
        openSpecial();
        host.tap("purchase_button").tap("alipay_button");
        assertToast("支付未完成: 用户中途取消");
        assertScreen(PayActivity.class);
        // The cancelled Alipay payment must leave the purchased list missing or empty.
        assertEquals(0, me().getAsJsonArray("special_purchased") == null ? 0 : me().getAsJsonArray("special_purchased").size());
        host.tap("haoxue_coin_pay_button");
        assertEquals("好学币不足，请充值后购买 ！", host.text("dialog_body_text"));
        host.tap("去充值");
        assertTrue(host.has("price_list"));
        // Picking the 50.00 recharge amount shows it as the price before paying.
        host.tap("50.00");
        assertEquals("50.00", host.text("price"));
        host.tap("alipay_button");
        assertToast("支付未完成: 用户中途取消");
        // The cancelled recharge leaves the balance at 0.
        assertEquals(0.0, me().get("balance").getAsDouble(), 0);
        host.back().tap("close");
        assertScreen(SpecialActivityNew.class);
    }

    @Test
    public void tradeRecordsShowTheBalanceAndSignedAmounts() {
        signedUp("13855550006");
        me().addProperty("balance", 100);
        openSpecial();
        host.tap("purchase_button").tap("haoxue_coin_pay_button").tap("dialog_enter");
        home().tap("我").tap("recharge_record");
        assertScreen(TradeRecordActivity.class);
        // 100 coins minus the 29.90 special leaves 70.10, and the trade row shows the cost with a
        // minus sign.
        assertEquals("70.10", host.text("haoxue_coin_num"));
        assertEquals("专题购买", host.text("trade_action"));
        assertEquals("- 29.90", host.text("trade_price"));
        host.tap("recharge");
        assertScreen(PayActivity.class);
        assertTrue(host.has("price_list"));
    }

    @Test
    public void aLessonCardUnlocksItsCourse() {
        signedUp("13855550007");
        // Maps the card code "CARD-2026" to course 1005 in the backend, so redeeming it adds 1005
        // to the user's purchased courses.
        com.quavedor.haoxue_gaokao.host.Host.backend().api.db.getAsJsonObject("cards").addProperty("CARD-2026", "1005");
        host.tap("我").tap("exchange_course").type("dialog_edit_input", "CARD-2026").tap("dialog_enter");
        assertToast("兑换成功：空间向量法");
        assertTrue(me().getAsJsonArray("purchased").contains(new com.google.gson.JsonPrimitive("1005")));
    }

    @Test
    public void theApiKeyDecryptsAndTheOrderPriceIsFormatted() throws Exception {
        host.launch();
        // Calls the backend's private static desEncrypt through reflection, so the app's DesUtil
        // must decrypt what the backend sends.
        String encrypted = org.robolectric.util.ReflectionHelpers.callStaticMethod(backend.Api.class, "desEncrypt",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "key-123"));
        assertEquals("key-123", DesUtil.decryptDES(encrypted));
        // Text that was never encrypted decrypts to null.
        assertNull(DesUtil.decryptDES("not encrypted"));
        Order order = new com.google.gson.Gson().fromJson("{\"balance_cost\":1234.5,\"rest_cost\":\"0.50\"}", Order.class);
        // balance_cost 1234.5 plus rest_cost "0.50" gives 1235, shown with a thousands separator
        // and two decimals as "1,235.00".
        assertEquals("1,235.00", order.getPriceString());
    }
}
