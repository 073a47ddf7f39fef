/*
 * Abstract fragment base requiring a title and a settable teacher id.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.support.v4.app.Fragment;

public abstract class FragmentDelegate extends Fragment {

	public abstract String getTitle();

	public abstract void setTeacherId(String teacherId);
}
