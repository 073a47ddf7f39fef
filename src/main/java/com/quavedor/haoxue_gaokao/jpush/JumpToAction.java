/*
 * Turns a numeric jump code from a push payload into an Activity to open, using each constant's
 * position in this enum as its code. jumpTo looks up the constant by ordinal and builds an Intent
 * for its targetClass. It sets task flags depending on the context type and on whether the target
 * is DEFAULT, and passes on the code, the jump data string and an optional title as extras. Lookup
 * depends on declaration order, so moving or inserting a constant changes which page an existing
 * code opens.
 */
package com.quavedor.haoxue_gaokao.jpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quavedor.haoxue_gaokao.activity.AuthenticationActivity;
import com.quavedor.haoxue_gaokao.activity.CourseDetailActivity;
import com.quavedor.haoxue_gaokao.activity.CourseListActivity;
import com.quavedor.haoxue_gaokao.activity.InvitationRecordActivity;
import com.quavedor.haoxue_gaokao.activity.MainActivity;
import com.quavedor.haoxue_gaokao.activity.SpecialActivityNew;
import com.quavedor.haoxue_gaokao.activity.TeacherHomeActivity;
import com.quavedor.haoxue_gaokao.activity.WebViewActivity;

/**
 * Target action for jump to
 */
public enum JumpToAction {

    /** Default target, used when not specified */
    DEFAULT {
        @Override
        public Class targetClass() {
            // Ordinal 0, so a payload whose jump_type is missing also lands here, because the
            // receiver's optInt reads an absent field as 0.
            return AuthenticationActivity.class;
        }
    },
    /** Target: Course list page */
    YOU_KNOW {
        @Override
        public Class targetClass() {
            return CourseListActivity.class;
        }
    },
    /** Target: Course detail page */
    GUESS_TO_LEARN {
        @Override
        public Class targetClass() {
            return CourseDetailActivity.class;
        }
    },
    /** Target: Course detail page */
    NOT_COMPLETE_COURSE {
        @Override
        public Class targetClass() {
            return CourseDetailActivity.class;
        }
    },
    /** Target: Course detail page */
    COLLECTED_COURSE {
        @Override
        public Class targetClass() {
            return CourseDetailActivity.class;
        }
    },
    /** Target: Teacher's home page */
    TEACHER_HOME {
        @Override
        public Class targetClass() {
            return TeacherHomeActivity.class;
        }
    },
    /** Target: Main activity */
    APP_UPDATE {
        @Override
        public Class targetClass() {
            return MainActivity.class;
        }
    },
    /** Target: Web page */
    WEB {
        @Override
        public Class targetClass() {
            return WebViewActivity.class;
        }
    },
    /** Target: Special page */
    SPECIAL {
        @Override
        public Class targetClass() {
            return SpecialActivityNew.class;
        }
    },

    /**
     * Ordinal 9. Four constants share CourseDetailActivity, and only the jump_type extra set below
     * tells them apart.
     */
    FREE_TO_LEARN {
        @Override
        public Class targetClass() {
            return CourseDetailActivity.class;
        }
    },

    /**
     * Ordinal 10. It opens the same page as DEFAULT, but without the clear-task flags, because
     * that check compares against DEFAULT only.
     */
    ACTION_10 {
        @Override
        public Class targetClass() {
            return AuthenticationActivity.class;
        }
    },

    /**
     * Ordinals 11 to 13 all open InvitationRecordActivity and differ only in the jump_type extra.
     */
    ASKING_SUBMIT {
        @Override
        public Class targetClass() {
            return InvitationRecordActivity.class;
        }
    },
    ASKING_REPLY {
        @Override
        public Class targetClass() {
            return InvitationRecordActivity.class;
        }
    },
    ASKING_ADOPTED {
        @Override
        public Class targetClass() {
            return InvitationRecordActivity.class;
        }
    };

    public abstract Class targetClass();

    /**
     * Jump to target page
     *
     * @param context Context
     * @param action  Target ID
     */
    public static void jumpTo(Context context, int action, String jumpTo, String title) {
        JumpToAction jumpToAction;
        try {
            // A negative or too-large code throws here, is logged, and starts nothing. For
            // example, code 14 fails because the fourteen constants cover 0 to 13.
            jumpToAction = JumpToAction.values()[action];
        } catch (ArrayIndexOutOfBoundsException exception) {
            // Target not found
            exception.printStackTrace();
            return;
        }
        Intent intent = new Intent(context, jumpToAction.targetClass());
        // A receiver's context is not an Activity, and starting an Activity from such a context
        // needs NEW_TASK. The jpush extra marks launches made this way.
        if (!(context instanceof Activity)) {
            // If context is not activity
            // Intent flag set with NEW_TASK
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(MyPushReceiver.JPUSH, MyPushReceiver.JPUSH);
        }
        // Clear activity stack
        if (DEFAULT.equals(jumpToAction)) {
            // setFlags replaces earlier flags rather than adding to them, so any NEW_TASK set
            // above becomes NEW_TASK plus CLEAR_TASK, and the page starts on an emptied task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        // The ordinal equals the incoming code, because the lookup above succeeded.
        intent.putExtra("jump_type", jumpToAction.ordinal());
        intent.putExtra("jump_to", jumpTo);
        if (!TextUtils.isEmpty(title)) {
            // If the title is not empty, pass it to target page
            intent.putExtra("title", title);
        }
        context.startActivity(intent);
    }
}
