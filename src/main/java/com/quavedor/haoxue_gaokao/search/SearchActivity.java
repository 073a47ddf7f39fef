/*
 * Search screen with a text box and two tabs, course and teacher, each backed by a SearchFragment
 * with its own result delegate. Typed text is copied into the static keyWord. After a 2 second
 * pause with no further edits, it is sent to the visible tab's fragment through refreshToSearch.
 * The editor action, the Enter key and the clear button search at once. Switching tabs hides one
 * fragment, shows the other and refreshes it with the same keyword.
 */
package com.quavedor.haoxue_gaokao.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.search.delegate.CourseResultDelegate;
import com.quavedor.haoxue_gaokao.search.delegate.TeacherResultDelegate;

public class SearchActivity extends FragmentActivity implements View.OnClickListener {

	private static final String PARAM_KEY_SEARCH_KEY_WORD = "search_keyword";
	private static final String PARAM_KEY_SEARCH_INDEX = "search_index";

	public static final int TAB_INDEX_COURSE = 0;
	public static final int TAB_INDEX_TEACHER = 1;

	/**
	 * The delayed search message; it is removed before each reschedule so only the latest edit
	 * fires.
	 */
	private static final int MESSAGE_WHAT_GO_SEARCHING = 1;

	private View coursesTab;
	private View teachersTab;
	private View clearButton;
	private View cancel;
	private EditText searchInput;

	private Handler mHandler;

	private SearchFragment courseFragment;
	private SearchFragment teacherFragment;
	private SearchFragment currentFragment;

	/**
	 * Static, so it is shared by every instance; each onCreate resets it to empty.
	 */
	public static String keyWord;

	public static void show(FragmentActivity caller, String keyWord) {
		show(caller, keyWord, TAB_INDEX_COURSE);
	}

	public static void show(FragmentActivity caller, String keyWord, int tabIndex) {
		Intent intent = new Intent(caller, SearchActivity.class);
		intent.putExtra(PARAM_KEY_SEARCH_KEY_WORD, keyWord);
		intent.putExtra(PARAM_KEY_SEARCH_INDEX, tabIndex);
		caller.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);

		// Initialize keyword.
		keyWord = "";
		
		// Bound to the main looper because refreshToSearch works on fragments.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_WHAT_GO_SEARCHING:
					refreshToSearch();
					break;
				}
			}
		};

		// initView must come first, because it creates the fragments and selectTab sets
		// currentFragment before refreshing. setListener must come before setText so that the text
		// watcher sees the passed keyword.
		initView();
		setListener();
		// A keyword passed in goes into the box, which searches it as typed text.
		searchInput.setText(getIntent().getStringExtra(PARAM_KEY_SEARCH_KEY_WORD));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		
		// Try to fetch the keyword from intent and refresh & search.
		String newKeyWord = intent.getStringExtra(PARAM_KEY_SEARCH_KEY_WORD);
		// An empty keyword leaves the current keyword, input and results untouched.
		if (!TextUtils.isEmpty(newKeyWord)) {
			keyWord = newKeyWord;
			searchInput.setText(keyWord);
			refreshToSearch();
		}
	}

	private void setListener() {
		coursesTab.setOnClickListener(this);
		teachersTab.setOnClickListener(this);
		cancel.setOnClickListener(this);
		// The keyboard's action key searches at once.
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Cancels any pending delayed search so the same text is not searched again two
				// seconds later.
				mHandler.removeMessages(MESSAGE_WHAT_GO_SEARCHING);
				refreshToSearch();
				return true;
			}
		});
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				keyWord = s.toString();

				mHandler.removeMessages(MESSAGE_WHAT_GO_SEARCHING);
				// Each edit restarts a 2000 ms wait: three characters typed 500 ms apart give a
				// single search, 2 s after the last one.
				mHandler.sendEmptyMessageDelayed(MESSAGE_WHAT_GO_SEARCHING, 2000);

				if (TextUtils.isEmpty(keyWord)) {
					// INVISIBLE keeps the clear button's space, so the box does not shift as it
					// appears and disappears.
					clearButton.setVisibility(View.INVISIBLE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void initView() {
		coursesTab = findViewById(R.id.courses);
		teachersTab = findViewById(R.id.teachers);
		clearButton = findViewById(R.id.clear_button);
		cancel = findViewById(R.id.cancel);
		searchInput = (EditText) findViewById(R.id.search_input);

		// Both fragments are added to the same container here, and selectTab then hides one of
		// them.
		courseFragment = SearchFragment.initFragment(this, "course_search", new CourseResultDelegate());
		teacherFragment = SearchFragment.initFragment(this, "teacher_search", new TeacherResultDelegate());

		int selectedIndex = TAB_INDEX_COURSE;
		Intent intent = getIntent();
		if (intent != null) {
			selectedIndex = intent.getIntExtra(PARAM_KEY_SEARCH_INDEX, TAB_INDEX_COURSE);
		}
		// Any index above TAB_INDEX_COURSE selects the teacher tab. An index of 1 gives (false,
		// true). A negative index gives (false, false), which still shows teachers because the
		// else branch in selectTab runs.
		selectTab(selectedIndex == TAB_INDEX_COURSE, selectedIndex > TAB_INDEX_COURSE);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.cancel:
			finish();
			break;
		case R.id.courses:
			selectTab(true, false);
			break;
		case R.id.teachers:
			selectTab(false, true);
			break;
		default:
			break;
		}
	}

	private void selectTab(boolean course, boolean teacher) {
		coursesTab.setSelected(course);
		teachersTab.setSelected(teacher);

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		if (course) {
			fragmentTransaction.hide(teacherFragment);
			fragmentTransaction.show(courseFragment);
			currentFragment = courseFragment;
		} else {
			fragmentTransaction.hide(courseFragment);
			fragmentTransaction.show(teacherFragment);
			currentFragment = teacherFragment;
		}

		// Runs before the commit. The fragment fetches here only if it is already visible and the
		// keyword changed; a newly shown fragment fetches from its own onHiddenChanged.
		refreshToSearch();
		// Allowing state loss lets a tab switch commit even after the activity state has been
		// saved.
		fragmentTransaction.commitAllowingStateLoss();
	}
	
	public void clickClearSearch(View view) {
		// Setting empty text also schedules a delayed search through the watcher, and the
		// immediate refresh passes the now empty keyWord.
		searchInput.setText("");
		refreshToSearch();
	}

	private void refreshToSearch() {
		currentFragment.refresh(keyWord);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    // Enter is consumed on both key down and key up, so one press calls refreshToSearch twice;
	    // the fragment ignores the second call because the keyword is unchanged.
	    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
	        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        if (imm.isActive()) {
	            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	        }
	        refreshToSearch();
	        return true;
	    }
	    return super.dispatchKeyEvent(event);
	}
	
}
