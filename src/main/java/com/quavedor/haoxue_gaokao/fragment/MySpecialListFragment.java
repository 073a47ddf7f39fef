/*
 * Shows the user's own specials (course bundles) for one course type as a pull-to-refresh list
 * that pages from the server, where each row can expand to show the special's remaining courses.
 * The Fetcher subclass asks NetApi for a page, and its callback parses the reply and hands the
 * specials to SpecialListAdapter. Each SpecialViewHolder owns a nested SpecialItemListAdapter that
 * lists every course after the first. The first course always sits in the row itself, and tapping
 * it toggles the nested list with rotate, slide and fade animations. Tapping a row opens
 * SpecialActivity, and tapping a nested course opens SpecialActivityNew, each with the special's
 * id.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.MyCourseActivity;
import com.quavedor.haoxue_gaokao.activity.SpecialActivity;
import com.quavedor.haoxue_gaokao.activity.SpecialActivityNew;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Course;
import com.quavedor.haoxue_gaokao.http.bean.Special;
import com.quavedor.haoxue_gaokao.util.DensityUtil;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;
import com.quavedor.haoxue_gaokao.widget.view.TitleBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 我的专辑列表
 */
public class MySpecialListFragment extends Fragment {

    /**
     * Holds only the most recently parsed page; the full accumulated list lives in
     * SpecialListAdapter.specialsList.
     */
    private Special[] specials;

    /**
     * Rebuilt in onCreate from the enum ordinal stored by show(), and passed to NetApi on every
     * fetch.
     */
    private MyCourseActivity.CourseType type;

    private TitleBar titleBar;

    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView specialList;
    private SpecialListAdapter specialListAdapter;

    /**
     * Both callbacks dismiss the progress dialog and end the pull indicator, so either a success
     * or a failure closes out the UI state that fetchData opened.
     */
    private Fetcher specialsFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int start, CommonProtocol commonProtocol) {
            ProgressUtil.dismiss();
            refreshRecyclerView.onRefreshComplete();
            specials = JsonUtil.json2Bean(commonProtocol.info, Special[].class);
            int count = 0;
            if (specials != null) {
                // A page starting at 0 replaces the list, and any later page is appended. For
                // example, a refresh with start 0 clears the old rows, while a load-more at start
                // 10 adds to them.
                specialListAdapter.update(specials, start == 0);
                count = specials.length;
            }
            return count;
        }

        @Override
        public int onFailure(int start, CommonProtocol commonProtocol) {
            ProgressUtil.dismiss();
            refreshRecyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int start, int offset, HttpClient.HttpCallback httpCallback) {
            ProgressUtil.show(getActivity(), "");
            NetApi.getSpecialList(type, start, offset, httpCallback);
        }
    };

    private static final String ARGS_KEY_TYPE = "type";

    /**
     * Stores the type as its ordinal, so onCreate must read it back with the same enum order.
     */
    public static void show(FragmentActivity activity, MyCourseActivity.CourseType type) {
        Fragment fragment = new MySpecialListFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_KEY_TYPE, type.ordinal());
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A missing key falls back to ordinal 0, the first CourseType constant.
            type = MyCourseActivity.CourseType.values()[args.getInt(ARGS_KEY_TYPE, 0)];
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_special_list, null);
        titleBar = (TitleBar) rootView.findViewById(R.id.special_list_title);
        titleBar.setVisibility(View.GONE);
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) rootView.findViewById(R.id.special_list);
        // The pull-to-refresh wrapper owns the inner RecyclerView, and the adapter and layout
        // manager go on that inner view.
        specialList = refreshRecyclerView.getRefreshableView();
        specialList.setLayoutManager(new LinearLayoutManager(getActivity()));
        specialList.setHasFixedSize(true);
        specialListAdapter = new SpecialListAdapter();
        specialList.setAdapter(specialListAdapter);
        // Pulling down restarts with fetch(), and pulling up appends the next page through
        // fetchMore().
        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                specialsFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                specialsFetcher.fetchMore();
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadData();
    }

    private void loadData() {
        specialsFetcher.fetch();
    }

    /**
     * Each holder keeps its own nested adapter plus an expandable flag. A value of true means
     * collapsed, so the next tap on the first-course row expands the list.
     */
    class SpecialViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private SimpleDraweeView specialPoster;
        private TextView specialListItemTitle;
        private RecyclerView courseListView;
        private TextView courseNum;
        private TextView firstCourseItem;
        private Course[] courses;
        private Special special;
        private ImageView expandIcon;
        private TextView fullPrice;
        private TextView discountPrice;
        private SpecialItemListAdapter specialItemListAdapter;
        private boolean expandable = true;

        public SpecialViewHolder(View itemView) {
            super(itemView);
            initView(itemView);
        }

        /**
         * The nested adapter is created once per holder and refilled in bindData, so a recycled
         * holder reuses it for whichever special it shows next.
         */
        private void initView(View view) {
            courseListView = (RecyclerView) view.findViewById(R.id.special_course_list);
            courseListView.setLayoutManager(new LinearLayoutManager(getActivity()));
            specialList.setHasFixedSize(true);
            specialItemListAdapter = new SpecialItemListAdapter();
            courseListView.setAdapter(specialItemListAdapter);
            courseNum = (TextView) view.findViewById(R.id.course_num);
            firstCourseItem = (TextView) view.findViewById(R.id.first_special_course);
            expandIcon = (ImageView) view.findViewById(R.id.special_list_expand_icon);
            specialPoster = (SimpleDraweeView) view.findViewById(R.id.special_course_poster);
            specialListItemTitle = (TextView) view.findViewById(R.id.special_list_item_title);
            fullPrice = (TextView) view.findViewById(R.id.full_price);
            discountPrice = (TextView) view.findViewById(R.id.discount_price);
            // The first-course row and the whole item share this listener, and onClick tells them
            // apart by view id.
            view.findViewById(R.id.first_special_course_layout).setOnClickListener(this);
            view.setOnClickListener(this);
        }

        /**
         * Binding must reset everything a previous special may have left, including visibility,
         * icon rotation, background and price layout, because holders are recycled.
         */
        void bindData(Special special) {
            this.special = special;
            // The count is wrapped in a font tag so only the number is coloured. For example,
            // course_num 12 renders as "12 课时" with 12 in red.
            String num = "<font color=#FF6765>" + special.course_num + "</font> 课时";
            courseNum.setText(Html.fromHtml(num));
            courses = special.courses;
            specialItemListAdapter.update(courses, special.id);
            // A recycled holder starts collapsed.
            expandable = true;
            // Clearing the animation discards the fill-after rotation, so the icon goes back to 0
            // degrees to match the collapsed state.
            expandIcon.clearAnimation();
            courseListView.setVisibility(View.GONE);
            firstCourseItem.setText("1. " + special.courses[0].s_name);
            ImageLoader.loadImageAsync(specialPoster, special.poster);
            // The free icon background is removed first, so a recycled holder never keeps it on a
            // paid special.
            discountPrice.setBackgroundResource(0);
            if (special.isFree()) {
                fullPrice.setVisibility(View.GONE);
                discountPrice.setText("");
                discountPrice.setBackgroundResource(R.drawable.icon_cost_free);
            } else if (special.isDiscount()) {
                fullPrice.setVisibility(View.VISIBLE);
                fullPrice.setText("¥ " + special.full_price);
                //添加删除线
                fullPrice.getPaint().setFlags(fullPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                discountPrice.setText("¥ " + special.discounted_price);
            } else {
                fullPrice.setVisibility(View.GONE);
                discountPrice.setText("¥ " + special.discounted_price);
            }
            specialListItemTitle.setText(special.slogan);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.first_special_course_layout:
                    // Expanding sizes the nested list explicitly, at one 32dp row for each course
                    // after the first. For example, a special with 5 courses gets 4 × 32dp, which
                    // is 128dp converted to pixels.
                    if (expandable) {
                        expandable = false;
                        startRotation(expandIcon, 0, -45);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(getActivity(),32) * (courses.length - 1));
                        courseListView.setLayoutParams(lp);
                        courseListView.setVisibility(View.VISIBLE);
                        // Setting a layout animation here makes the rows fade and slide in when
                        // the list is laid out after becoming visible.
                        courseListView.setLayoutAnimation(getListAnim());
                    } else {
                        expandable = true;
                        startRotation(expandIcon, -45, 0);
                        //set animation
                        TranslateAnimation mHiddenAction = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0,
                                Animation.RELATIVE_TO_SELF, -1,
                                Animation.RELATIVE_TO_SELF, 0,
                                Animation.RELATIVE_TO_SELF, 0);
                        mHiddenAction.setDuration(700);
                        courseListView.startAnimation(mHiddenAction);
                        // Hiding is delayed by the same 700 ms, so the slide finishes before the
                        // view becomes GONE. The flag has already flipped, so a tap during the
                        // slide expands again at once.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                courseListView.setVisibility(View.GONE);
                            }
                        }, 700);
                    }
                    break;
                default: {
                    // One of the user's own specials opens the special page that starts learning
                    // at its first unwatched course.
                    SpecialActivity.show(getActivity(), special.id);
                }
            }
        }

        /**
         * Each child fades from 0 to 1 and drops in from one height above, over 100 ms. A delay of
         * 0.5 starts each row half a duration, 50 ms, after the previous one, in order from first
         * to last.
         */
        private LayoutAnimationController getListAnim() {
            AnimationSet set = new AnimationSet(true);
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(100);
            set.addAnimation(animation);
            animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f
            );
            animation.setDuration(100);
            set.addAnimation(animation);
            LayoutAnimationController controller =
                    new LayoutAnimationController(set, 0.5f);
            controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
            return controller;
        }

        private void startRotation(View imageView, float fromDegrees, float toDegrees) {
            RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(200);
            rotateAnimation.setFillAfter(true);
            imageView.startAnimation(rotateAnimation);
        }
    }

    class SpecialListAdapter extends RecyclerView.Adapter<SpecialViewHolder> {

        private List<Special> specialsList = new ArrayList<>();

        /**
         * Passing fromHead as true clears before appending, and false appends only. The whole list
         * is then rebound with notifyDataSetChanged.
         */
        void update(Special[] newSpecials, boolean fromHead) {
            if (fromHead) {
                specialsList.clear();
            }
            specialsList.addAll(Arrays.asList(newSpecials));
            this.notifyDataSetChanged();
        }

        @Override
        public SpecialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.special_list_item_layout, parent, false);
            return new SpecialViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(SpecialViewHolder holder, int position) {
            holder.bindData(specialsList.get(position));
        }

        @Override
        public int getItemCount() {
            return specialsList.size();
        }
    }

    class SpecialItemListAdapter extends RecyclerView.Adapter<SpecialViewItemHolder> implements View.OnClickListener {

        private List<Course> courseList = new ArrayList<>();
        private String specialId;

        /**
         * Keeps the special id for the click handler and copies every course from index 1 on.
         * Index 0 is shown in the parent row.
         */
        void update(Course[] newCourses, String specialId) {
            this.specialId = specialId;
            if (newCourses != null) {
                courseList.clear();
            }
            for (int i = 1; i < newCourses.length; i++) {
                courseList.add(newCourses[i]);
            }
            notifyDataSetChanged();
        }

        @Override
        public SpecialViewItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.special_course_list_item_mini, parent, false);
            // The adapter itself handles every row's click, so all rows in one nested list open
            // the same special, the one given to the latest update call.
            rootView.setOnClickListener(this);
            return new SpecialViewItemHolder(rootView);
        }

        @Override
        public void onBindViewHolder(SpecialViewItemHolder holder, int position) {
            // Display numbers start at 2 because position 0 holds courses[1]. For example,
            // position 2 is labelled "4.".
            holder.bindData(courseList.get(position), position + 2);
        }

        @Override
        public int getItemCount() {
            return courseList ==null?0:courseList.size();
        }

        @Override
        public void onClick(View v) {
            SpecialActivityNew.show(getActivity(),specialId);
        }
    }

    class SpecialViewItemHolder extends RecyclerView.ViewHolder {

        private Course course;
        private TextView courseName;

        public SpecialViewItemHolder(View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View view) {
            courseName = (TextView) view.findViewById(R.id.course_name);
        }

        void bindData(Course course, int index) {
            this.course = course;
            courseName.setText(index + ". " + course.s_name);
        }
    }

}
