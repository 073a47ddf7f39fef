/*
 * Shows the detail screen for one special, a bundle of courses, identified by an id taken from the
 * launching intent. loadData fetches the details through NetApi, stores them in the shared
 * `special` and `isCollected` fields, fills the price bar, and builds a RecyclerView whose rows
 * are a poster header, a teachers row with its own horizontal list, then one row per course. The
 * buttons and the course rows read `special`, so they depend on a load having succeeded first. A
 * successful activity result for request code 1 or 2 reloads the data. Any other successful result
 * is handed to the social-login SSO handler.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Course;
import com.quavedor.haoxue_gaokao.http.bean.Special;
import com.quavedor.haoxue_gaokao.http.bean.Teacher;
import com.quavedor.haoxue_gaokao.payment.PayActivity;
import com.quavedor.haoxue_gaokao.umeng.SnsUtil;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.widget.view.TitleBar;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.List;

public class SpecialActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Extra key written by show and read by onCreate; onCreate falls back to the "jump_to" extra
	 * when this one is missing or empty.
	 */
	private static final String SPECIAL_ID = "special_id";
	
	private static final int REQUEST_CODE_COURSE_DETAIL = 2;
	private static final int REQUEST_CODE_PLAY_VIDEO = 1;
	/**
	 * Shares the value 1 with REQUEST_CODE_PLAY_VIDEO, so a successful payment result lands in the
	 * reload case of onActivityResult.
	 */
	private static final int REQUEST_CODE_PAYMENT = 1;

	/**
	 * The id read by onCreate, which loading, paying, favouriting and sharing all use.
	 */
	private String specialId;

    private TitleBar titleBar;
	private RecyclerView recyclerView;
	private Button toLearn;
    private TextView freeSpecialIcon;
    private TextView discountPrice;
    private TextView fullPrice;
    private TextView favourite;
    private TextView share;
    private ImageView purchase;

	/**
	 * Starts this screen for the given special id, stored under SPECIAL_ID.
	 */
	public static void show(Context context, String specialId) {
		Intent intent = new Intent(context, SpecialActivity.class);
		intent.putExtra(SPECIAL_ID, specialId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The id is resolved before anything else; if neither extra is present, specialId stays
        // null and is still passed to every network and payment call.
        Intent intent = getIntent();
		specialId = intent.getStringExtra(SPECIAL_ID);
		if (TextUtils.isEmpty(specialId)) {
			specialId = intent.getStringExtra("jump_to");
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_special);

		titleBar = (TitleBar) findViewById(R.id.special_detail_title);
		recyclerView = (RecyclerView) findViewById(R.id.special_detail_list);
		
		toLearn = (Button) findViewById(R.id.to_learn);
		toLearn.setOnClickListener(this);

		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		specialAdapter = new SpecialAdapter();
		recyclerView.setAdapter(specialAdapter);
        // The title bar is transparent only while row 0 is laid out with its top at 0, that is,
        // while the list sits at its very top. Scrolling down by 1px makes that top -1, and the
        // bar turns blue; if row 0 is recycled off screen, findViewByPosition returns null and the
        // bar stays blue.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                View first = recyclerView.getLayoutManager().findViewByPosition(0);
                if (first != null && first.getTop() == 0) {
                    titleBar.setBackgroundResource(0);
                } else {
                    titleBar.setBackgroundResource(R.color.base_color_blue);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        freeSpecialIcon = (TextView) findViewById(R.id.free_course_icon);
        discountPrice = (TextView) findViewById(R.id.discount_price);
        fullPrice = (TextView) findViewById(R.id.full_price);
        favourite = (TextView) findViewById(R.id.special_favourite);
        share = (TextView) findViewById(R.id.special_share);
        purchase = (ImageView) findViewById(R.id.special_purchase);
        favourite.setOnClickListener(this);
        share.setOnClickListener(this);
        purchase.setOnClickListener(this);
		
		// Called last because the load callback writes to the views and the adapter looked up
		// above.
		loadData();
	}
	
	/**
	 * Each row fades from 0 to 1 opacity while sliding down from one own height above into place,
	 * over 100 ms. The 0.5 delay is a fraction of that duration, so each following row starts 50
	 * ms after the one before it.
	 */
	private LayoutAnimationController getListAnim() {
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);
		
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
		return controller;
	}
	
	/**
	 * Shows a progress dialog and fetches the special. On success it rebuilds the list and the
	 * price bar; on failure it only dismisses the dialog, leaving `special` as it was, which is
	 * null on a first load.
	 */
	private void loadData() {
		ProgressUtil.show(this, null);
		NetApi.getSpecialDetail(specialId, new HttpClient.HttpCallback() {
			@Override
			public void onSuccess(CommonProtocol result) {
				ProgressUtil.dismiss();
				special = JsonUtil.json2Bean(result.info, Special.class);
                // 1 marks the special as favourited; this value drives the favourite button's
                // selected state and is sent back when it is toggled.
                isCollected = special.is_collect;
				titleBar.setTitle(special.slogan);
                favourite.setSelected(isCollected == 1);
                showPrice(special);
				// The order matters: insertTeachers adds at index 1, which throws on an empty
				// list, so the header must go in first; update then appends the course rows after
				// these two.
				specialAdapter.insertHeader(special);
				specialAdapter.insertTeachers(special);
				specialAdapter.update(special);
				recyclerView.setLayoutAnimation(getListAnim());
			}
			
			@Override
			public void onFailure(CommonProtocol result) {
				ProgressUtil.dismiss();
			}
		});
	}

    /**
     * A free special shows the free icon, hides both prices and the purchase button, and shows the
     * learn button. A paid special keeps its purchase button enabled only until it is bought and
     * always shows the discounted price.
     */
    private void showPrice(Special special) {
        if (special.isFree()) {
            freeSpecialIcon.setVisibility(View.VISIBLE);
            fullPrice.setVisibility(View.GONE);
            discountPrice.setVisibility(View.GONE);
            purchase.setVisibility(View.INVISIBLE);
            toLearn.setVisibility(View.VISIBLE);
            return;
        }

        purchase.setEnabled(!special.hadBeenPurchased());
        discountPrice.setText(special.getPriceString(special.discounted_price));
        // The full price stays visible only for a discounted special, struck through so it reads
        // as the old price next to the discounted one.
        if (!special.isDiscount()) {
            fullPrice.setVisibility(View.GONE);
        } else {
            fullPrice.setText(special.getPriceString(special.full_price));
            fullPrice.getPaint().setFlags(fullPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); //中划线
        }
    }

	/**
	 * Set only by a successful load; onClick and bindSpecialCourse read it without a null check.
	 */
	private Special special;

    private int isCollected;

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.to_learn:
                // Picks the first course whose is_watched is 0, falling back to the first course
                // when all are watched. For flags [1, 1, 0, 1] the third course is chosen. An
                // empty courses array makes courses[0] throw.
                Course courseToLearn = special.courses[0];
                for (Course course : special.courses) {
                    if (course.is_watched == 0) {
                        courseToLearn = course;
                        break;
                    }
                }

                CourseDetailActivity.show(this, courseToLearn.course_id, null);
                break;

            case R.id.special_purchase:
                if (!TextUtils.isEmpty(specialId)) {
                    PayActivity.show(this, null, specialId, REQUEST_CODE_PAYMENT, PayActivity.PayType.SPECIAL);
                }
                break;

            case R.id.special_favourite:
                // Sends the current state and flips it locally only when the server reports
                // success; on failure the button and isCollected stay unchanged. The pop animation
                // plays only when the special becomes favourited.
                NetApi.specialFavorite(specialId, isCollected, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(CommonProtocol result) {
                        if (isCollected == 0) {
                            isCollected = 1;
                            v.setSelected(true);
                            animateToFavorite(v);
                        } else {
                            isCollected = 0;
                            v.setSelected(false);
                        }
                    }

                    @Override
                    public void onFailure(CommonProtocol result) {

                    }
                });
                break;

            case R.id.special_share:
                SnsUtil.postShare(this, SnsUtil.ShareScene.SPECIAL, null, specialId);
                break;
        }
    }

    /**
     * Grows the view from zero to 1.4 times its size around its centre over one second. fillAfter
     * is not set, so the view shows at its normal size once the animation ends.
     */
    private void animateToFavorite(View view) {
        ScaleAnimation animation = new ScaleAnimation(0, 1.4f, 0, 1.4f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1 * 1000);
        view.startAnimation(animation);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are dropped here, including those meant for the SSO handler
		// below.
		if (RESULT_OK != resultCode) {
			return;
		}
		
		switch (requestCode) {
		// Codes 1 and 2 both reload the special so watch and purchase state on the course rows is
		// current again.
		case REQUEST_CODE_PLAY_VIDEO:
		case REQUEST_CODE_COURSE_DETAIL:
			loadData();
			break;

        default:
            // Any other code is passed to the social-login SSO handler registered for it, if there
            // is one.
            UMSsoHandler ssoHandler = SnsUtil.getAuthController().getConfig().getSsoHandler(requestCode);
            if (ssoHandler != null) {
                ssoHandler.authorizeCallBack(requestCode, resultCode , data);
            }
            break;
		}
	}

	
	SpecialAdapter specialAdapter;
	/**
	 * Created by createTeachersView and replaced each time a teachers row view is inflated; null
	 * until then, and used by the teachers row binding.
	 */
	SpecialTeachersAdapter specialTeachersAdapter;
	
	/**
	 * These view types also match list positions: the poster is row 0, the teachers row is row 1,
	 * and course rows start at row 2.
	 */
	static final int VIEW_TYPE_POSTER = 0;
	static final int VIEW_TYPE_TEACHERS = 1;
	static final int VIEW_TYPE_COURSES = 2;
	/**
	 * Count label inside the teachers row, assigned by createTeachersView and written by
	 * SpecialTeachersAdapter.update.
	 */
	private TextView courseNum;
	
	/**
	 * Keeps all rows in one flat list of SpecialItem, and each item's itemType decides which
	 * layout onCreateViewHolder inflates.
	 */
	class SpecialAdapter extends RecyclerView.Adapter<SpecialViewHolder> {
		List<SpecialItem> specialItemList = new ArrayList<SpecialItem>();

		@Override
		public SpecialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = null;
			switch (viewType) {
			case VIEW_TYPE_POSTER:
				view = createPosterView(parent);
				break;
				
			case VIEW_TYPE_TEACHERS:
				view = createTeachersView(parent);
				break;
				
			case VIEW_TYPE_COURSES:
				view = LayoutInflater.from(SpecialActivity.this).inflate(R.layout.special_course_list_item, parent, false);
				break;

			}
			return new SpecialViewHolder(view);
		}

		@Override
		public void onBindViewHolder(SpecialViewHolder holder, int position) {
			// Passes a 1-based position; bindData subtracts 2 for course rows, so the course at
			// list index 2 is shown as course 1.
			holder.bindData(specialItemList.get(position), position + 1);
		}

		@Override
		public int getItemCount() {
			return specialItemList.size();
		}

		@Override
		public int getItemViewType(int position) {
			return specialItemList.get(position).itemType;
		}
		
		/**
		 * Replaces whatever sits at index 0, which is assumed to be the previous header, so
		 * reloads do not stack headers.
		 */
		void insertHeader(Special special) {
			if (!specialItemList.isEmpty()) {
				SpecialItem item = specialItemList.get(0);
				specialItemList.remove(item);
			}
			
			SpecialItem header = new SpecialItem(VIEW_TYPE_POSTER);
			header.poster = special.poster;
			header.description = special.description;
			specialItemList.add(0, header);
			notifyDataSetChanged();
		}
		
		/**
		 * Replaces index 1 when it exists; this needs at least the header in the list, or add(1,
		 * …) throws.
		 */
		void insertTeachers(Special special) {
			if (specialItemList.size() >= 2) {
				SpecialItem teachersItem = specialItemList.get(1);
				specialItemList.remove(teachersItem);
			}
			
			SpecialItem teacherItem = new SpecialItem(VIEW_TYPE_TEACHERS);
			teacherItem.teachers = special.teachers;
			teacherItem.courseNum = special.course_num;
			specialItemList.add(1, teacherItem);
			notifyDataSetChanged();
		}
		
		/**
		 * On a reload the list still holds the old course rows, so it holds 3 or more items and is
		 * cleared and rebuilt before new courses are added. For example, 2 + 4 old rows becomes 2
		 * rows, then 2 + n. On a first load the size is 2 and this step is skipped. This method
		 * itself does not call notifyDataSetChanged.
		 */
		void update(Special special) {
			if (specialItemList.size() >= 3) {
				specialItemList.clear();
				insertHeader(special);
				insertTeachers(special);
			}

            for (Course course : special.courses) {
                SpecialItem courseItem = new SpecialItem(VIEW_TYPE_COURSES);
                courseItem.course = course;
                courseItem.courseId = course.course_id;
                courseItem.courseName = course.s_name;
                specialItemList.add(courseItem);
            }
		}
	}
	
	/**
	 * One holder class serves all three row types; initView looks up every id, and ids missing
	 * from the inflated layout stay null and are only touched by the binding for their own type.
	 */
	class SpecialViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private SpecialItem specialItem;
		
		private View rootView;
		private SimpleDraweeView headerImage;
		private TextView headerDescription;
		private TextView courseName;
		private TextView courseDuration;
		private ImageView freeStateIcon;
		private ImageView playButton;
		private ImageView courseBoughtIcon;
		private TextView courseIndex;

		public SpecialViewHolder(View itemView) {
			super(itemView);

			initView(itemView);
		}

		private void initView(View rootView) {
			this.rootView = rootView;
			headerImage = (SimpleDraweeView) rootView.findViewById(R.id.special_poster);
			headerDescription = (TextView) rootView.findViewById(R.id.special_introduce);
			courseName = (TextView) rootView.findViewById(R.id.course_name);
			courseDuration = (TextView) rootView.findViewById(R.id.course_duration);
			freeStateIcon = (ImageView) rootView.findViewById(R.id.free_state_icon);
			playButton = (ImageView) rootView.findViewById(R.id.play_button);
			courseBoughtIcon = (ImageView) rootView.findViewById(R.id.course_bought_state);
			courseIndex = (TextView) rootView.findViewById(R.id.course_index);
		}
		
		private void bindData(SpecialItem specialItem, int position) {
			switch (specialItem.itemType) {
			case VIEW_TYPE_POSTER:
				bindHeader(specialItem);
				break;
				
			case VIEW_TYPE_TEACHERS:
				// Fills the nested teacher list through the activity-wide specialTeachersAdapter
				// field, which holds the adapter created with the most recent teachers row.
				specialTeachersAdapter.update(specialItem);
				break;
				
			case VIEW_TYPE_COURSES:
				// Only course rows get a click listener; the holder's onClick opens the course
				// stored by bindSpecialCourse.
				rootView.setOnClickListener(this);
				bindSpecialCourse(specialItem, position - 2);
				break;
			}
		}

		private void bindHeader(SpecialItem specialItem) {
			this.specialItem = specialItem;
			ImageLoader.loadImageAsync(headerImage, specialItem.poster);
			headerDescription.setText(specialItem.description);
		}
		
		/**
		 * Resets the icons and colours first because holders are recycled and may still show
		 * another course's state.
		 */
		private void bindSpecialCourse(SpecialItem specialItem, int courseIndexNum) {
			this.specialItem = specialItem;
			Course course = specialItem.course;
			courseIndex.setText("" + courseIndexNum);
			courseName.setText(specialItem.courseName);
			courseDuration.setText(course.s_duration);
			freeStateIcon.setVisibility(View.GONE);
			courseBoughtIcon.setVisibility(View.GONE);
			playButton.setBackgroundResource(R.drawable.course_duration);
			courseName.setTextColor(getResources().getColor(R.color.font_color_black));
			courseIndex.setTextColor(getResources().getColor(R.color.font_color_black));

            // A bought special shows the bought badge on every course, and a free special shows no
            // badge. A paid, unbought special shows the free badge on courses for which
            // isSpecialFree is true, otherwise the bought badge when is_pay is 1.
            if (special.hadBeenPurchased()) {
                courseBoughtIcon.setVisibility(View.VISIBLE);
            } else {
                if (!special.isFree()) {
                    if (course.isSpecialFree()) {
                        freeStateIcon.setVisibility(View.VISIBLE);
                    } else if (1 == course.is_pay) {
                        courseBoughtIcon.setVisibility(View.VISIBLE);
                    }
                }
            }

			// Watched courses are drawn in dark grey instead of black.
			if (1 == course.is_watched) {
				courseName.setTextColor(getResources().getColor(R.color.font_color_darkgray));
				courseIndex.setTextColor(getResources().getColor(R.color.font_color_darkgray));
			}
		}

		@Override
		public void onClick(View v) {
			//点击课程项，跳转到课程详情页面
			CourseDetailActivity.show(SpecialActivity.this, specialItem.courseId, REQUEST_CODE_COURSE_DETAIL);
		}
	}
	
	
	/**
	 * Feeds the horizontal teacher list; update also writes the lesson count as HTML, so a
	 * courseNum of "12" shows "共 12 课时" with 12 in colour #FF6765.
	 */
	class SpecialTeachersAdapter extends RecyclerView.Adapter<SpecialTeachersViewHolder> {
		Teacher[] teachers;
		void update(SpecialItem specialItem) {
			teachers = specialItem.teachers;
			String courseNumText = "共 <font color=#FF6765>" + specialItem.courseNum + "</font> 课时";
			courseNum.setText(Html.fromHtml(courseNumText));
			notifyDataSetChanged();
		}

		@Override
		public SpecialTeachersViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			return new SpecialTeachersViewHolder(LayoutInflater.from(SpecialActivity.this).inflate(R.layout.special_teacher_item, parent, false));
		}

		@Override
		public void onBindViewHolder(SpecialTeachersViewHolder holder,
				int position) {
			holder.bindData(teachers[position]);
		}

		@Override
		public int getItemCount() {
			// A special without a teachers array yields an empty list instead of a null
			// dereference.
			return null != teachers ? teachers.length : 0;
		}
		
	}
	
	/**
	 * Opens the teacher's home page for the bound teacher's user_id when the avatar row is tapped.
	 */
	class SpecialTeachersViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private View rootView;
		private SimpleDraweeView teacherAvatar;
		private TextView teacherName;
		private Teacher teacher;

		public SpecialTeachersViewHolder(View itemView) {
			super(itemView);
			initView(itemView);
		}

		private void initView(View rootView) {
			this.rootView = rootView;
			teacherAvatar = (SimpleDraweeView) rootView.findViewById(R.id.teacher_avatar);
			teacherName = (TextView) rootView.findViewById(R.id.teacher_name);
			rootView.setOnClickListener(this);
		}
		
		private void bindData(Teacher teacher) {
			this.teacher = teacher;
			ImageLoader.loadImageAsync(teacherAvatar, teacher.avatar);
			teacherName.setText(teacher.nickname);
		}

		@Override
		public void onClick(View v) {
			TeacherHomeActivity.showTeacherPage(SpecialActivity.this, teacher.user_id);
		}
	}
	
	private View createPosterView(ViewGroup parent) {
		View view = LayoutInflater.from(this).inflate(R.layout.special_item_poster_layout, parent, false);
		return view;
	}
	
	/**
	 * Builds the teachers row with a horizontal list and, as a side effect, replaces the
	 * activity's specialTeachersAdapter and courseNum fields with this row's adapter and label.
	 */
	private View createTeachersView(ViewGroup parent) {
		View view = LayoutInflater.from(this).inflate(R.layout.special_item_teachers_layout, parent, false);
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.special_teachers_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		recyclerView.setHasFixedSize(true);
		specialTeachersAdapter = new SpecialTeachersAdapter();
		recyclerView.setAdapter(specialTeachersAdapter);
		courseNum = (TextView) view.findViewById(R.id.course_num);
		return view;
	}
	
	/**
	 * Holds the data for any one row: only the fields for its itemType are filled, meaning poster
	 * and description for the header, teachers and courseNum for the teachers row, and course,
	 * courseId and courseName for a course row.
	 */
	static class SpecialItem {
        SpecialItem(int itemType) {
            this.itemType = itemType;
        }

        int itemType;

        private String poster;
        private String description;

        // teachers for special
        Teacher[] teachers;
        private String courseNum;

        // each course item
        Course course;
        private String courseId;
        private String courseName;

        Course[] courses;
    }
}
