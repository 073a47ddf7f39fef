/*
 * Shows a pull-to-refresh, paged list of specials, optionally narrowed to one group, where each
 * card can expand to show its courses. A Fetcher subclass asks NetApi for a page, and its callback
 * parses the JSON reply into Special objects and hands them to SpecialListAdapter, which replaces
 * its rows for page 0 and appends them otherwise. Each card is bound by SpecialViewHolder, which
 * shows the first course in a fixed row and the rest in a nested RecyclerView fed by
 * SpecialItemListAdapter. specialSubject is set in onCreate before the first fetch, because
 * fetchData reads it.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.app.Activity;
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
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Course;
import com.quavedor.haoxue_gaokao.http.bean.Special;
import com.quavedor.haoxue_gaokao.util.DensityUtil;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;
import com.quavedor.haoxue_gaokao.widget.view.TitleBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpecialListActivity extends Activity {

    /**
     * Intent extra key under which showSpecialList passes the Special that filters the list.
     */
    private final static String KEY_SPECIAL = "special";

    private RecyclerView specialList;
    private SpecialListAdapter specialListAdapter;
    private TitleBar titleBar;
    private CustomPullToRefreshRecyclerView refreshRecyclerView;

    /**
     * Holds only the most recently fetched page, not the whole list; the adapter keeps the
     * accumulated rows.
     */
    private Special[] specials;
    /**
     * Both callbacks stop the refresh indicator first, so a failed or empty reply does not leave
     * it spinning. onSuccess returns the number of items parsed, 0 when the reply is empty or
     * unparsable, and onFailure always returns 0.
     */
    private Fetcher specialsFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int current, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();
            specials = JsonUtil.json2Bean(result.info, Special[].class);
            int dataNum = 0;
            if (null != specials && specials.length > 0) {
                // A current of 0 is treated as the first page, so the adapter drops the old rows;
                // any later page is appended.
                specialListAdapter.update(specials, current == 0);
                dataNum = specials.length;
            }
            return dataNum;
        }

        @Override
        public int onFailure(int current, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();
            return 0;
        }
    }) {

        @Override
        protected void fetchData(int current, int pageSize, HttpClient.HttpCallback httpCallback) {
            // With no subject the group id sent is the empty string; onCreate sets specialSubject
            // before it triggers any fetch.
            if (null != specialSubject) {
                NetApi.getSpecialList(specialSubject.group_id, current, pageSize, httpCallback);
            } else {
                NetApi.getSpecialList("", current, pageSize, httpCallback);
            }
        }
    };
    /**
     * The group being listed: its group_id filters requests, and its name and special_num form the
     * title.
     */
    private Special specialSubject;

    /**
     * Launches the list for the given group; onCreate reads it back from the KEY_SPECIAL extra.
     */
    public static void showSpecialList(Context context, Special special) {
        Intent intent = new Intent();
        intent.setClass(context, SpecialListActivity.class);
        intent.putExtra(KEY_SPECIAL, special);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_list);
        titleBar = (TitleBar) findViewById(R.id.special_list_title);
        Intent intent = getIntent();
        if (null != intent) {
            specialSubject = intent.getParcelableExtra(KEY_SPECIAL);
            // When no Special extra is present, a placeholder is built from the plain "jump_to"
            // and "title" string extras instead.
            if (null == specialSubject) {
                specialSubject = new Special();
                specialSubject.group_id = intent.getStringExtra("jump_to");
                specialSubject.name = intent.getStringExtra("title");
            }
        }
        // The title is the name plus the count when it is positive: name "Math" with special_num
        // 12 gives "Math ( 12 )", and with 0 it stays "Math". An empty name leaves the title bar
        // unchanged.
        if (null != specialSubject && !TextUtils.isEmpty(specialSubject.name)) {
            StringBuilder title = new StringBuilder(specialSubject.name);
            if (specialSubject.special_num > 0) {
                title.append(" ( ").append(specialSubject.special_num).append(" )");
            }
            titleBar.setTitle(title.toString());
        }
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.special_list);
        specialList = refreshRecyclerView.getRefreshableView();
        specialList.setLayoutManager(new LinearLayoutManager(this));
        specialList.setHasFixedSize(true);
        specialListAdapter = new SpecialListAdapter();
        specialList.setAdapter(specialListAdapter);

        // Pulling down reloads from the first page; pulling up asks the fetcher for the next page.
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

        loadData();
    }

    private void loadData() {
        specialsFetcher.fetch();
    }

    class SpecialListAdapter extends RecyclerView.Adapter<SpecialViewHolder> {

        private List<Special> specialsList = new ArrayList<>();

        /**
         * fromHead clears the accumulated rows before adding, so a refresh replaces the list while
         * load-more extends it; the whole list is redrawn each time.
         */
        void update(Special[] specials, boolean fromHead) {
            if (fromHead) {
                specialsList.clear();
            }
            specialsList.addAll(Arrays.asList(specials));
            notifyDataSetChanged();
        }

        @Override
        public SpecialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(SpecialListActivity.this).inflate(R.layout.special_list_item_layout, parent, false);
            return new SpecialViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(SpecialViewHolder holder, int position) {
            holder.bindData(specialsList.get(position));
        }

        /**
         * Collapses an expanded course list when its card scrolls off screen, so the recycled
         * holder comes back closed.
         */
        @Override
        public void onViewDetachedFromWindow(SpecialViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            holder.hideList();
        }

        @Override
        public int getItemCount() {
            return specialsList.size();
        }
    }

    /**
     * Binds one special card: price badge, poster, slogan, lesson count, the first course in a
     * fixed row and the remaining courses in a collapsible nested list. The expandable field is
     * true while the list is closed, meaning the next tap on the first-course row opens it.
     */
    class SpecialViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Course[] courses;
        private SpecialItemListAdapter specialItemListAdapter;
        private RecyclerView courseListView;
        private TextView courseNum;
        private TextView firstCourseItem;
        private ImageView expandIcon;
        private boolean expandable = true;
        private SimpleDraweeView specialPoster;
        private TextView specialListItemTitle;
        private TextView fullPrice;
        private TextView discountPrice;
        private Special special;

        public SpecialViewHolder(View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View rootView) {
            courseListView = (RecyclerView) rootView.findViewById(R.id.special_course_list);
            courseListView.setLayoutManager(new LinearLayoutManager(SpecialListActivity.this));
            specialList.setHasFixedSize(true);
            specialItemListAdapter = new SpecialItemListAdapter();
            courseListView.setAdapter(specialItemListAdapter);
            courseNum = (TextView) rootView.findViewById(R.id.course_num);

            firstCourseItem = (TextView) rootView.findViewById(R.id.first_special_course);
            expandIcon = (ImageView) rootView.findViewById(R.id.special_list_expand_icon);

            specialPoster = (SimpleDraweeView) rootView.findViewById(R.id.special_course_poster);
            specialListItemTitle = (TextView) rootView.findViewById(R.id.special_list_item_title);

            fullPrice = (TextView) rootView.findViewById(R.id.full_price);
            discountPrice = (TextView) rootView.findViewById(R.id.discount_price);

            rootView.findViewById(R.id.first_special_course_layout).setOnClickListener(this);
            rootView.setOnClickListener(this);
        }

        void bindData(Special special) {
            this.special = special;
            // The lesson count is rendered from HTML so that only the number is colored.
            String num = "<font color=#FF6765>" + special.course_num + "</font> 课时";
            courseNum.setText(Html.fromHtml(num));
            courses = special.courses;
            // The nested adapter receives every course but shows only from the second one on,
            // since the first is shown in firstCourseItem.
            specialItemListAdapter.update(courses, special.id);
            // A recycled holder starts collapsed.
            expandable = true;
            // Clears the rotated arrow left over from a previous binding; fillAfter would
            // otherwise keep it at -45 degrees.
            expandIcon.clearAnimation();
            courseListView.setVisibility(View.GONE);
            firstCourseItem.setText("  1. " + special.courses[0].s_name);

            // Removes any free badge a recycled holder may still carry before one of the three
            // price layouts is chosen.
            discountPrice.setBackgroundResource(0);
            if (special.isFree()) {
                fullPrice.setVisibility(View.GONE);
                discountPrice.setText("");
                discountPrice.setBackgroundResource(R.drawable.icon_cost_free);
            } else if (special.isDiscount()) {
                fullPrice.setVisibility(View.VISIBLE);
                fullPrice.setText("¥ " + special.full_price);
                // OR keeps the paint's existing flags and adds strike-through on top.
                fullPrice.getPaint().setFlags(fullPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                discountPrice.setText("¥ " + special.discounted_price);
            } else {
                fullPrice.setVisibility(View.GONE);
                discountPrice.setText("¥ " + special.discounted_price);
            }

            ImageLoader.loadImageAsync(specialPoster, special.poster);
            specialListItemTitle.setText(special.slogan);
        }

        public void hideList() {
            expandList(false);
        }

        /**
         * A tap on the first-course row toggles the nested list; any other registered click, which
         * is the card itself, opens the special's detail screen.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.first_special_course_layout:
                    expandList(expandable);
                    break;
                default:
                    SpecialActivityNew.show(SpecialListActivity.this, special.id);
                    break;
            }
        }

        /**
         * The parameter, not the field, decides the direction; the field is then flipped so the
         * next toggle does the opposite. hideList passes false, so it always collapses.
         */
        private void expandList(boolean expandable) {
            if (expandable) {
                this.expandable = false;
                startRotation(expandIcon, 0f, -45f);
                // The height is 32dp for each remaining course: 5 courses leave 4 rows, so 4 ×
                // 32dp converted to pixels; the nested list is sized explicitly rather than
                // wrapping its content.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(SpecialListActivity.this, 32) * (courses.length - 1));
                courseListView.setLayoutParams(lp);
                courseListView.setVisibility(View.VISIBLE);
                // Replays the entry animation each time the list opens.
                courseListView.setLayoutAnimation(getListAnim());
            } else {
                this.expandable = true;
                startRotation(expandIcon, -45f, 0f);
                courseListView.setVisibility(View.GONE);
            }
        }

        /**
         * Each row fades in while sliding down from one own height above, over 100ms; a delay of
         * 0.5 staggers rows by half that duration, 50ms apart, from top to bottom.
         */
        private LayoutAnimationController getListAnim() {
            AnimationSet set = new AnimationSet(true);
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(100);
            set.addAnimation(animation);

            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(100);
            set.addAnimation(animation);

            LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
            controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
            return controller;
        }

        /**
         * Rotates about the view's center over 200ms; fillAfter keeps the end angle, so the arrow
         * stays turned until the next rotation or clearAnimation.
         */
        private void startRotation(View view, float fromDegree, float toDegree) {
            RotateAnimation rotateAnimation = new RotateAnimation(fromDegree, toDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(200);
            rotateAnimation.setFillAfter(true);
            view.startAnimation(rotateAnimation);
        }

    }

    /**
     * 课程适配器
     */
    class SpecialItemListAdapter extends RecyclerView.Adapter<SpecialViewItemHolder> implements View.OnClickListener {

        /**
         * Holds courses from index 1 on; index 0 is shown by the parent holder.
         */
        private List<Course> courseList = new ArrayList<>();
        /**
         * Every row click opens the same special, so the id is kept once per adapter rather than
         * once per row.
         */
        private String specialId;

        void update(Course[] courses, String specialId) {
            this.specialId = specialId;
            if (null != courses) {
                courseList.clear();
            }
            for (int i = 1; i < courses.length; i++) {
                courseList.add(courses[i]);
            }
            notifyDataSetChanged();
        }

        @Override
        public SpecialViewItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SpecialListActivity.this).inflate(R.layout.special_course_list_item_mini, parent, false);
            // One listener serves all rows; it opens the special's detail screen without checking
            // which row was tapped.
            view.setOnClickListener(this);
            return new SpecialViewItemHolder(view);
        }

        @Override
        public void onBindViewHolder(SpecialViewItemHolder holder, int position) {
            // Position 0 here is the special's second course, hence num is position + 2.
            holder.bindData(courseList.get(position), position + 2);
        }

        @Override
        public int getItemCount() {
            return courseList.size();
        }

        @Override
        public void onClick(View v) {
            SpecialActivityNew.show(SpecialListActivity.this, specialId);
        }
    }

    /**
     * View holder
     */
    class SpecialViewItemHolder extends RecyclerView.ViewHolder {

        private TextView courseName;
        private Course course;

        public SpecialViewItemHolder(View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View rootView) {
            courseName = (TextView) rootView.findViewById(R.id.course_name);
        }

        void bindData(Course course, int num) {
            this.course = course;
            // One-digit numbers get two leading spaces so they line up with two-digit ones,
            // matching the "  1. " prefix of the first-course row.
            if (num <= 9) {
                courseName.setText("  " + num + ". " + course.s_name);
            } else {
                courseName.setText(num + ". " + course.s_name);
            }
        }
    }
}
