/*
 * Shows a teacher's posts as a pull-to-refresh vertical list, where each row may carry text, a
 * linked course and a square picture grid. onCreate works out the grid cell size from the display
 * width, and onCreateView builds the list and starts the first fetch. Pulling down or up then
 * calls the timelineFetcher to reload or page on. Each fetched page is parsed into Timeline
 * objects and handed to the adapter, which replaces its list for a result at position 0 and
 * appends otherwise. teacherId should be set before onCreateView, as the first request reads it
 * there.
 */
package com.quavedor.haoxue_gaokao.timeline;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.fragment.FragmentDelegate;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Course;
import com.quavedor.haoxue_gaokao.http.bean.Timeline;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TimelineListFragment extends FragmentDelegate {

    private String teacherId;
    private TimelineAdapter adapter;
    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView recyclerView;

    /**
     * Column count of each post's picture grid, also the divisor of the cell width.
     */
    public static final int PICTURE_SPAN_COUNT = 3;

    private int screenWidth;
    private int screenHeight;
    private int pictureCellWidth;
    private int pictureCellHeight;

    @Override public String getTitle() {
        return "动态";
    }

    @Override
    public void setTeacherId(String teacherId) {
        this.teacherId = teacherId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        screenWidth = outSize.x;
        // 通过DisplayMetrics来获取屏幕的大小
        final DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;

        Resources resources = getResources();
        // Width of one picture cell is the screen width minus a border on each side, split into
        // PICTURE_SPAN_COUNT columns with integer division. For example, 1080 px wide with a 15 px
        // border gives (1080 - 30) / 3 = 350 px. Cells are square, so the height is also 350.
        pictureCellWidth = (screenWidth - resources.getDimensionPixelSize(R.dimen.timeline_border_width) * 2) / PICTURE_SPAN_COUNT;
        pictureCellHeight = pictureCellWidth;
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_timeline, null);
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) rootView.findViewById(R.id.timeline_list_view);
        // The list lives inside the pull-to-refresh wrapper, so the layout manager and adapter go
        // on the inner view it returns.
        recyclerView = refreshRecyclerView.getRefreshableView();
        recyclerView.setHasFixedSize(true);//如果RecyclerView已知会提高性能的固定大小的尺寸集合改变其包含的适配器内容
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new TimelineAdapter();
        recyclerView.setAdapter(adapter);

        // Pull down calls fetch and pull up calls fetchMore. Either way the result arrives in the
        // OnFetchCallback below, which ends the refresh animation.
        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override public void onPullDownToRefresh() {
                timelineFetcher.fetch();

            }

            @Override public void onPullUpToLoadMore() {
                timelineFetcher.fetchMore();

            }
        });
        // The first load runs here, after adapter and refreshRecyclerView are assigned, because
        // the fetch callbacks use both.
        timelineFetcher.fetch();
        return rootView;
    }

    /**
     * Created with the fragment, but first fetched from onCreateView. fetchData turns each request
     * into a timeline call for teacherId with the given start and page size. The callbacks return
     * the number of posts added to the Fetcher: 0 on failure or when the body cannot be parsed.
     */
    Fetcher timelineFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override public int onSuccess(int current, CommonProtocol result) {
            int addedCount = 0;
            refreshRecyclerView.onRefreshComplete();
            final Timeline[] timelines = JsonUtil.json2Bean(result.info, Timeline[].class);
            if (timelines != null) {
                // current == 0 marks a first-page result, so the adapter drops the old posts
                // before adding; any other value appends. A null parse result leaves the list
                // unchanged and counts as 0 added.
                adapter.updateData(timelines, current == 0);
                addedCount = timelines.length;
            }
            return addedCount;
        }

        @Override public int onFailure(int current, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();

            return 0;
        }
    }) {
        @Override
        protected void fetchData(int start, int pageSize, HttpClient.HttpCallback httpCallback) {
            NetApi.getTimelineList(teacherId, start, pageSize, httpCallback);
        }
    };

    /**
     * Binds one post row and opens its detail screen on tap. The picture grid uses
     * PICTURE_SPAN_COUNT columns, matching the cell size computed in onCreate.
     */
    class TimelineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Timeline timeline;
        TextView timelineText;
        TextView comments;
        TextView likes;
        TextView createTime;
        RecyclerView recyclerView;

        private View courseLayout;
        TextView courseTitle;
        TextView courseDuration;
        TextView coursePrice;
        View itemView;

        public TimelineViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            courseLayout = itemView.findViewById(R.id.course_layout);
            createTime = (TextView) itemView.findViewById(R.id.create_time);
            comments = (TextView) itemView.findViewById(R.id.timeline_comment_num);
            likes = (TextView) itemView.findViewById(R.id.timeline_like_num);

            timelineText = (TextView) itemView.findViewById(R.id.timeline_text);
            courseDuration = (TextView) itemView.findViewById(R.id.course_duration);
            courseTitle = (TextView) itemView.findViewById(R.id.course_name);
            coursePrice = (TextView) itemView.findViewById(R.id.course_price);

            recyclerView = (RecyclerView) itemView.findViewById(R.id.timeline_picture_list);
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), PICTURE_SPAN_COUNT));
        }

        public void bindData(Timeline timeline) {
            this.timeline = timeline;
            // Holders are recycled, so every optional part is hidden first and shown again only if
            // this post has it. Otherwise a previous post's text, course or pictures would stay
            // visible.
            courseLayout.setVisibility(View.GONE);
            timelineText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            createTime.setText(timeline.create_time);
            comments.setText(timeline.comment_num);
            likes.setText(timeline.like_num);
            if (!TextUtils.isEmpty(timeline.tweet_text)) {
                timelineText.setVisibility(View.VISIBLE);
                timelineText.setText(timeline.tweet_text);
            }
            if (timeline.course != null) {
                courseLayout.setVisibility(View.VISIBLE);
                Course course = timeline.course;
                courseDuration.setText(course.duration);
                courseTitle.setText(course.name);

                // Free courses show the free icon with no text. Paid ones clear the background
                // with resource 0 and show the price string, undoing whichever state a recycled
                // holder had.
                if (course.isFree()) {
                    coursePrice.setBackgroundResource(R.drawable.icon_cost_free);
                    coursePrice.setText("");
                } else {
                    coursePrice.setBackgroundResource(0);
                    coursePrice.setText(course.getPriceString());
                }
            }

            if (timeline.tweet_pictures != null) {
                recyclerView.setVisibility(View.VISIBLE);
                String[] pictureUrls = timeline.tweet_pictures;
                // Rows needed for the pictures, rounding up. For example, 7 pictures give 7 / 3 =
                // 2 plus 1 for the remainder, so 3 rows; 6 give exactly 2; an empty array gives 0.
                int rowNumber = pictureUrls.length / PICTURE_SPAN_COUNT + (pictureUrls.length % PICTURE_SPAN_COUNT != 0 ? 1 : 0);
                // A fresh picture adapter is attached on every bind, so the grid never shows the
                // previous post's URLs.
                TimelinePictureAdapter timelinePictureAdapter = new TimelinePictureAdapter(getActivity());
                recyclerView.setAdapter(timelinePictureAdapter);
                timelinePictureAdapter.update(pictureUrls);
                ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
                // The grid's height is set to rows times the square cell size, e.g. 3 rows of 350
                // px give 1050 px.
                layoutParams.height = rowNumber * pictureCellHeight;
            }
            itemView.setOnClickListener(this);
        }

        /**
         * Uses the post stored by the latest bindData, so a tap opens the post this row currently
         * shows.
         */
        @Override public void onClick(View v) {
            TimelineDetailActivity.show(getActivity(), timeline.tweet_id);
        }
    }

    class TimelineAdapter extends RecyclerView.Adapter<TimelineViewHolder> {
        LayoutInflater layoutInflater;
        List<Timeline> timelineItemList;

        public TimelineAdapter() {
            layoutInflater = LayoutInflater.from(getActivity());
            timelineItemList = new ArrayList<>();
        }

        @Override public TimelineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View view = layoutInflater.inflate(R.layout.teacher_timeline_item, parent, false);
            return new TimelineViewHolder(view);
        }

        @Override public void onBindViewHolder(TimelineViewHolder holder, int position) {

            holder.bindData(timelineItemList.get(position));
        }

        @Override public int getItemCount() {
            return timelineItemList.size();
        }

        /**
         * fromHead true replaces the list and false appends; either way the whole list is redrawn.
         * timelines must be non-null, which onSuccess checks before calling.
         */
        void updateData(Timeline[] timelines, boolean fromHead) {
            if (fromHead) {
                timelineItemList.clear();
            }
            timelineItemList.addAll(Arrays.asList(timelines));
            notifyDataSetChanged();
        }
    }

}
