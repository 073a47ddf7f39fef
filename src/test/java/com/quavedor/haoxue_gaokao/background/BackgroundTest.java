/*
 * Robolectric tests for the app's background parts: the two daemon services and the alarm that
 * restarts them, JPush registration and opened notifications, the message badge flags, and the
 * analytics events logged under the MobclickAgent tag. Most checks read Robolectric shadows of the
 * alarm manager, activity manager and application, or broadcast intents through the host, rather
 * than tapping the UI. The small helpers build the system objects these checks need from the
 * shared test application.
 */
package com.quavedor.haoxue_gaokao.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quavedor.haoxue_gaokao.AppTest;
import com.quavedor.haoxue_gaokao.activity.AuthenticationActivity;
import com.quavedor.haoxue_gaokao.activity.TeacherHomeActivity;
import com.quavedor.haoxue_gaokao.alarmservice.DaemonService1;
import com.quavedor.haoxue_gaokao.alarmservice.DaemonService2;
import com.quavedor.haoxue_gaokao.jpush.JumpToAction;
import com.quavedor.haoxue_gaokao.notification.MessageManager;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;

import cn.jpush.android.api.JPushInterface;

public class BackgroundTest extends AppTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Shadow of the app's AlarmManager, used to read the next scheduled alarm.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Counts the services of one class among those the host reports as started.
     */
    private long startedServices(Class<?> type) {
        return host.services().stream().filter(type::isInstance).count();
    }

    /**
     * Builds the broadcast JPush sends when a notification is opened, with the jump code and
     * target in its extra JSON. For example, (3, "t1") gives {"jump_type":3,"jump_to":"t1"}.
     */
    private static Intent notificationOpened(int jumpType, String jumpTo) {
        return new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app().getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"jump_type\":" + jumpType + ",\"jump_to\":\"" + jumpTo + "\"}");
    }

    @Test
    public void theAlarmRestartsTheDaemonServicesAndSystemEventsReArmIt() {
        host.launch();
        // Launching starts exactly one instance of each daemon.
        assertEquals(1, startedServices(DaemonService1.class));
        assertEquals(1, startedServices(DaemonService2.class));
        // Idling 15 minutes lets the repeating alarm fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        host.events();
        host.waitFor(100);
        // The first read is discarded, and this later list must hold exactly one start command per
        // daemon; the list itself is the failure message.
        java.util.List<String> events = host.events();
        assertEquals(events.toString(), 1, Collections.frequency(events, "service start command: DaemonService1"));
        assertEquals(1, Collections.frequency(events, "service start command: DaemonService2"));
        // After 20 minutes the original schedule would next fire 10 minutes from now, below the
        // lower bound checked next, so only an alarm re-armed by the broadcast passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        long before = android.os.SystemClock.elapsedRealtime();
        host.broadcast(new Intent(Intent.ACTION_USER_PRESENT).setPackage(app().getPackageName()));
        // The trigger must fall between before + 900000 ms and the current clock + 900000 ms, that
        // is 15 minutes after the broadcast.
        long trigger = alarms().peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(trigger >= before + AlarmManager.INTERVAL_FIFTEEN_MINUTES
                && trigger <= android.os.SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES);
    }

    @Test
    public void theSecondDaemonStartsTheFirstOnlyWhenTheProcessIsGone() {
        host.launch();
        ActivityManager activityManager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // Drains the queue of started-service intents, so only starts caused below are seen.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }
        // While the app's process is still listed, creating the second daemon starts nothing.
        Robolectric.buildService(DaemonService2.class).create();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // With an empty process list, creating the second daemon starts the first one.
        shadowOf(activityManager).setProcesses(Collections.emptyList());
        Robolectric.buildService(DaemonService2.class).create();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DaemonService1.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aPushIdIsSavedAndAnOpenedPushAsksToSignInFirst() {
        host.launch();
        // The registration broadcast saves JPush's id under jpush_register_id.
        host.broadcast(new Intent(JPushInterface.ACTION_REGISTRATION_ID).setPackage(app().getPackageName()));
        assertEquals(JPushInterface.getRegistrationID(app()), SharedPreferencesUtil.getString("jpush_register_id", ""));
        // Opening a push while signed out lands on the authentication screen instead of the
        // teacher page.
        host.broadcast(notificationOpened(JumpToAction.TEACHER_HOME.ordinal(), "t1"));
        assertScreen(AuthenticationActivity.class);
    }

    @Test
    public void anOpenedPushShowsItsScreen() {
        signedUp("13800009901");
        host.broadcast(notificationOpened(JumpToAction.TEACHER_HOME.ordinal(), "t1"));
        assertScreen(TeacherHomeActivity.class);
        assertEquals("王明老师", host.text("teacher_name"));
    }

    @Test
    public void aCodeOutsideTheActionsOpensNothing() {
        signedUp("13800009902");
        android.app.Activity before = host.top();
        // values().length is one past the last ordinal, so the code matches no action and the top
        // activity does not change.
        JumpToAction.jumpTo(app(), JumpToAction.values().length, "t1", "");
        host.settle();
        assertEquals(before, host.top());
    }

    @Test
    public void theBadgesFollowTheMessageCounts() {
        // A count of 2 under the ASKING_REPLY code raises both flags.
        MessageManager.parseMessageInfo("{\"" + JumpToAction.ASKING_REPLY.ordinal() + "\":\"2\"}");
        assertTrue(MessageManager.isNewMessageComing() && MessageManager.isInvitationComing());
        // A nonzero count under 1 and a zero under ASKING_SUBMIT leave only the new-message flag
        // raised.
        MessageManager.parseMessageInfo("{\"1\":\"3\",\"" + JumpToAction.ASKING_SUBMIT.ordinal() + "\":\"0\"}");
        assertTrue(MessageManager.isNewMessageComing());
        assertFalse(MessageManager.isInvitationComing());
        // A payload that is not a JSON object clears both flags.
        MessageManager.parseMessageInfo("0");
        assertFalse(MessageManager.isNewMessageComing() || MessageManager.isInvitationComing());
        signedUp("13800009903");
        // Posting and launching a real question then makes the me tab show both badges.
        host.tap("发现").tap("broadcast_invitation").tap("asking_category").tap("数学")
                .type("asking_description", "求助").tap("submit_button").waitFor(2000).tap("launch_button").waitFor(3000).tap("end_game");
        host.tap("我");
        assertTrue(host.find("message_indicator").isShown() && host.find("invitation_message_indicator").isShown());
    }

    @Test
    public void eventsCarryTheAppVersionAndChannelAndThePushIdIsRegistered() {
        signedUp("13800009904");
        // The new_device event carries the app version and the media channel saved in preferences.
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream()
                .anyMatch(log -> log.msg.startsWith("event new_device") && log.msg.contains("app_version=1.0")
                        && log.msg.contains("media_channel=" + SharedPreferencesUtil.getString("media_id", ""))));
        host.tap("我").tap("ad_item");
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream()
                .anyMatch(log -> log.msg.startsWith("event ad_app_view") && log.msg.contains("app_channel=")));
        // Registering JPush with the backend sends the device's registration id and the single tag
        // STUDENT.
        assertEquals(JPushInterface.getRegistrationID(app()), lastCall("register_jpush_user_info").get("reg_id").getAsString());
        assertEquals("[\"STUDENT\"]", lastCall("register_jpush_user_info").get("tags").toString());
    }
}
