/*
 * Maps an integer jump type to a screen by the constant's position in declaration order, then
 * starts that activity with the given extras. The ordinal is the contract: COURSE is 0, TEACHER 1,
 * SPECIAL 2, KNOWLEDGE 3, SPECIAL_LIST 4 and WEB 5. Reordering or inserting constants changes
 * which screen each number opens. The String overloads put the id under "jump_to", plus "title"
 * when given, before delegating.
 */
package com.quavedor.haoxue_gaokao.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quavedor.haoxue_gaokao.activity.CourseDetailActivity;
import com.quavedor.haoxue_gaokao.activity.CourseListActivity;
import com.quavedor.haoxue_gaokao.activity.SpecialActivityNew;
import com.quavedor.haoxue_gaokao.activity.SpecialListActivity;
import com.quavedor.haoxue_gaokao.activity.TeacherHomeActivity;
import com.quavedor.haoxue_gaokao.activity.WebViewActivity;

public enum JumpTo {
	COURSE {
		public Class targetClass() {
			return CourseDetailActivity.class;
		}
	},
	TEACHER {
		public Class targetClass() {
			return TeacherHomeActivity.class;
		}
	},
	SPECIAL {
		public Class targetClass() {
			return SpecialActivityNew.class;
		}
	},
	KNOWLEDGE {
		public Class targetClass() {
			return CourseListActivity.class;
		}
	},
	SPECIAL_LIST {
		public Class targetClass() {
			return SpecialListActivity.class;
		}
	},
	WEB {
		public Class targetClass() {
			return WebViewActivity.class;
		}
	};
	public abstract Class targetClass();

	public static void jumpTo(Context context, int type, Bundle bundle) {
		try {
			// A type outside 0 to 5, for example 6 or -1, throws ArrayIndexOutOfBoundsException;
			// the catch below swallows it and no screen opens.
			JumpTo target = JumpTo.values()[type];
			Intent intent = new Intent(context, target.targetClass());
			intent.putExtras(bundle);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void jumpTo(Context context, int type, String jumpId) {
		Bundle bundle = new Bundle();
		bundle.putString("jump_to", jumpId);
		jumpTo(context, type, bundle);
	}

	public static void jumpTo(Context context, int type, String jumpId,
			String title) {
		Bundle bundle = new Bundle();
		bundle.putString("jump_to", jumpId);
		bundle.putString("title", title);
		jumpTo(context, type, bundle);
	}

}
