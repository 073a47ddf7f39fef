/*
 * Shows a user's course list for one CourseType, which callers pass as the enum's ordinal in an
 * intent extra. onCreate turns that ordinal back into the type, sets the title from it and wires
 * two tabs: left shows MyCoursesFragment, right shows MySpecialListFragment, both given the same
 * type. For DOWNLOADED the tab bar is hidden.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.BaseFragmentActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.fragment.MyCoursesFragment;
import com.quavedor.haoxue_gaokao.fragment.MySpecialListFragment;
import com.quavedor.haoxue_gaokao.widget.view.TitleBar;

public class MyCourseActivity extends BaseFragmentActivity implements View.OnClickListener{
	private static final String PARAM_KEY_TYPE = "type";
	
	private TitleBar titleBar;
	private TextView leftButton;
	private TextView rightButton;
	private CourseType type;
	
	/**
	 * Builds the intent for the DOWNLOADED list but, unlike show, leaves starting it to the
	 * caller.
	 */
	public static Intent redirectPage(Context context){
		Intent intent = new Intent(context, MyCourseActivity.class);
		intent.putExtra(PARAM_KEY_TYPE, CourseType.DOWNLOADED.ordinal());
		return intent;
	}
	
	public  static void show(Context context, CourseType type){
		Intent intent = new Intent(context, MyCourseActivity.class);
		intent.putExtra(PARAM_KEY_TYPE, type.ordinal());
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_course);
		Intent intent = getIntent();
		// The ordinal indexes values(), so DOWNLOADED's 3 maps back to values()[3]; a missing
		// extra gives 0, which is NONE, and an out-of-range number throws
		// ArrayIndexOutOfBoundsException.
		type = CourseType.values()[intent.getIntExtra(PARAM_KEY_TYPE, 0)];
		
		titleBar = (TitleBar) findViewById(R.id.title);
		switch (type) {
		case PURCHASED:
			titleBar.setTitle(getString(R.string.courses_purchased));
			break;
		case LEARNED:
			titleBar.setTitle(getString(R.string.courses_learned));
			break;
		case FAVORITE:
			titleBar.setTitle(getString(R.string.courses_favorites));
			break;
		case DOWNLOADED:
			titleBar.setTitle(getString(R.string.courses_downloaded));
			findViewById(R.id.tab).setVisibility(View.GONE);
			MyCoursesFragment.show(this, CourseType.DOWNLOADED);
			break;
		// NONE keeps whatever title the layout supplies.
		default:
			break;
		}
		
		
				
		leftButton = (TextView) findViewById(R.id.left_tab);
		rightButton = (TextView) findViewById(R.id.right_tab);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		// The screen always opens on the left tab with the regular course list.
		selectTab(true, false);
		showCourseFragment();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_tab:
			selectTab(true, false);
			showCourseFragment();
			break;
		case R.id.right_tab:
			selectTab(false, true);
			showSpecialCourseFragment();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Callers pass opposite flags so only one tab appears selected.
	 */
	private void selectTab(boolean course, boolean special){
		leftButton.setSelected(course);
		rightButton.setSelected(special);
	}
	
	private void showCourseFragment(){
		MyCoursesFragment.show(this, type);
	}
	
	private void showSpecialCourseFragment(){
		MySpecialListFragment.show(this, type);
	}
	
	/**
	 * Constants travel as ordinals, so reordering them changes what existing extras and the 0
	 * default mean.
	 */
	public static enum CourseType{
		NONE,LEARNED, FAVORITE,DOWNLOADED, PURCHASED
	}

}
