/*
 * UI tests for the asking flow: posting a question to all teachers or to one teacher, the per-type
 * checks on the asking form, voice notes, and the question record with its replies. Tests read
 * what the app sent through lastCall(), and they reach straight into the fake backend's database.
 * They use it both to confirm stored uploads and to plant a teacher's reply. The helper
 * askedAndAnswered must run after sign-up from the main screen, and it leaves the app back on
 * home().
 */
package com.quavedor.haoxue_gaokao.asking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.quavedor.haoxue_gaokao.AppTest;
import com.quavedor.haoxue_gaokao.activity.AskingActivity;
import com.quavedor.haoxue_gaokao.activity.InvitationRecordActivity;
import com.quavedor.haoxue_gaokao.activity.LaunchingGameActivity;
import com.quavedor.haoxue_gaokao.activity.MainActivity;
import com.quavedor.haoxue_gaokao.activity.TeacherHomeActivity;
import com.quavedor.haoxue_gaokao.host.Host;

import org.junit.Test;

public class AskingTest extends AppTest {

    /**
     * A question of the signed-in student, open or to teacher t1, answered by t1 as the backend
     * would record it.
     */
    private String askedAndAnswered(boolean toTeacher) {
        // Both branches fill in the same description and submit it; they differ only in how the
        // asking screen is reached.
        if (toTeacher) {
            host.tap("find_teacher").tap("王明老师").tap("asking_button");
        } else {
            host.tap("发现").tap("broadcast_invitation").tap("asking_category").tap("数学");
        }
        host.type("asking_description", "这道题怎么做").tap("submit_button");
        // Gson's JsonObject keeps insertion order, so the last key left after the loop is the
        // question just submitted.
        JsonObject askings = Host.backend().api.db.getAsJsonObject("askings");
        String last = null;
        for (String key : askings.keySet()) last = key;
        JsonObject reply = new JsonObject();
        // The reply id is the question id with 1 appended, so question 7 would get reply 71.
        reply.addProperty("id", last + "1");
        reply.addProperty("text", "先求导再看单调性");
        reply.addProperty("picture", "");
        reply.addProperty("create_time", "2026-12-17 10:00:00");
        reply.addProperty("is_adopted", 0);
        JsonObject audio = new JsonObject();
        audio.addProperty("url", "http://127.0.0.1/uploads/reply.amr");
        audio.addProperty("duration", "3\"");
        reply.add("audio", audio);
        JsonObject replier = new JsonObject();
        replier.addProperty("user_id", "t1");
        replier.addProperty("nickname", "王明老师");
        replier.addProperty("type", 2);
        reply.add("user", replier);
        // The reply is written into the backend database directly, so the app sees it the next
        // time it loads the question.
        askings.getAsJsonObject(last).getAsJsonArray("replies").add(reply);
        home();
        return last;
    }

    @Test
    public void aQuestionToAllTeachersIsPostedAndLaunched() throws Exception {
        signedUp("13877770001");
        host.tap("发现").tap("broadcast_invitation");
        assertScreen(AskingActivity.class);
        host.tap("asking_category").tap("数学");
        // The picture comes from the gallery option, filled by photo().
        host.tap("question_capture_button").tap("从相册选择").pick(photo());
        // A long press records a voice note.
        host.longPress("audio_button");
        host.type("asking_description", "这道题怎么做").tap("submit_button");
        JsonObject invite = lastCall("do_invite");
        // An open question is sent with an empty teacher and category 1 for the subject picked
        // above.
        assertEquals("", invite.get("teacher").getAsString());
        assertEquals("1", invite.get("category").getAsString());
        JsonObject uploads = Host.backend().api.db.getAsJsonObject("uploads");
        // Both file names in the invite must match entries the upload endpoint stored.
        assertTrue(uploads.has(invite.get("picture").getAsString()) && uploads.has(invite.get("audio").getAsString()));
        assertScreen(LaunchingGameActivity.class);
        host.waitFor(3000).tap("launch_button").waitFor(3000);
        // The mileage must be a positive whole number with no leading zero, so 12 passes and 0
        // fails. The (?s) flag lets .* run across line breaks, and the text itself serves as the
        // failure message.
        assertTrue(host.text("mileage"), host.text("mileage").matches("(?s)约讲号本次飞行 [1-9]\\d* 公里.*"));
        host.tap("retry_button");
        assertTrue(host.has("launch_button"));
        host.tap("launch_button").waitFor(3000).tap("end_game");
        assertScreen(MainActivity.class);
    }

    @Test
    public void aQuestionToOneTeacherTakesNoSubject() throws Exception {
        signedUp("13877770002");
        host.tap("find_teacher").tap("王明老师").tap("asking_button");
        // A question to one teacher hides the subject picker.
        assertFalse(host.has("asking_category"));
        host.tap("type_selector_direction").tap("record_picture").tap("拍照").pick(photo());
        host.type("asking_description", "想请老师给个复习计划").tap("submit_button");
        JsonObject invite = lastCall("do_invite");
        assertEquals("t1", invite.get("teacher").getAsString());
        // The direction type is sent as 3, and the camera picture is sent under a .jpg name.
        assertEquals(3, invite.get("type").getAsInt());
        assertTrue(invite.get("picture").getAsString().endsWith(".jpg"));
        assertToast("提交成功");
        assertScreen(TeacherHomeActivity.class);
    }

    @Test
    public void eachTypeAsksForItsPartsAndSwitchingDropsThem() throws Exception {
        signedUp("13877770003");
        // Submitting with nothing filled in stops at the subject toast, so the subject is checked
        // before the content.
        host.tap("发现").tap("broadcast_invitation").tap("submit_button");
        assertToast("请选择学科！");
        host.tap("asking_category").tap("物理");
        assertEquals("物理", host.text("asking_category"));
        host.tap("submit_button");
        // With only a subject chosen, submit is still refused with the content toast.
        assertToast("什么都不说，肿么约？");
        host.tap("question_capture_button").tap("从相册选择").pick(photo());
        assertTrue(host.find("question_picture").isShown());
        // Tapping the attached picture reopens the picture source chooser.
        host.tap("question_picture");
        assertTrue(host.has("拍照"));
        host.back();
        // Switching to direction and then to answer drops the attached picture, so submit is
        // refused again.
        host.tap("type_selector_direction").tap("type_selector_answer");
        assertFalse(host.has("question_picture") || host.has("delete_question_picture"));
        host.tap("submit_button");
        assertToast("什么都不说，肿么约？");
    }

    @Test
    public void aVoiceNotePlaysAgainAfterTheScreenWasLeft() {
        signedUp("13877770004");
        host.tap("发现").tap("broadcast_invitation");
        host.longPress("audio_button");
        assertTrue(host.find("delete_audio").isShown());
        // Plays the note, then leaves through the subject picker and comes back before tapping it
        // again.
        host.tap("audio_button").tap("asking_category").back();
        host.tap("audio_button").tap("audio_button");
        assertScreen(AskingActivity.class);
        host.tap("delete_audio");
        assertFalse(host.has("delete_audio"));
    }

    @Test
    public void myQuestionShowsItsRepliesAndTakesAnAdoptionAndAReply() {
        signedUp("13877770005");
        String asking = askedAndAnswered(false);
        host.tap("我").tap("invitation_history");
        assertScreen(InvitationRecordActivity.class);
        // Recreating the record screen checks that it restores its title.
        host.recreate();
        assertEquals("约讲记录", host.text("title_bar_title"));
        host.tap("description");
        assertEquals("约讲详情", host.text("title_bar_title"));
        assertTrue(host.has("王明老师"));
        // Adopting sends the question id and relabels the button as adopted.
        host.tap("adopt_button");
        assertEquals(asking, lastCall("do_adopt_asking").get("asking_id").getAsString());
        assertEquals("已采纳", host.text("adopt_button"));
        host.tap("user_avatar");
        assertScreen(TeacherHomeActivity.class);
        // The student's reply goes to answer_asking with the question id, and the detail list then
        // shows three rows.
        host.back().tap("reply_button").type("asking_description", "谢谢老师").tap("submit_button");
        assertEquals(asking, lastCall("answer_asking").get("id").getAsString());
        assertEquals(3, rows("recycler_view"));
    }

    @Test
    public void aReplyToAQuestionForOneTeacherCannotBeAdopted() {
        signedUp("13877770006");
        // A question to one teacher shows two rows in its detail and no adopt button.
        askedAndAnswered(true);
        host.tap("我").tap("invitation_history").tap("description");
        assertEquals(2, rows("recycler_view"));
        assertFalse(host.has("adopt_button"));
    }
}
