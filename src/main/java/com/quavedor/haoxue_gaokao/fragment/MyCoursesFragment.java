/*
 * Shows one category of the user's courses (the ordinal of a MyCourseActivity.CourseType passed in
 * the arguments) as a pull-to-refresh list. onStart and the pull gestures drive courseFetcher. Its
 * fetchData either pages through NetApi or, for downloaded courses, builds a single local page.
 * Both paths end in the same onSuccess, which parses Course[] and fills CourseAdapter. Each
 * MyCourseViewHolder renders a course and its download state, listens to DownloadingMonitor while
 * a download runs, and handles clicks to download, cancel, delete, unfavorite or open the teacher
 * or course page. The type field and the adapter's list are shared by the fetcher and the holders.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.CourseDetailActivity;
import com.quavedor.haoxue_gaokao.activity.MyCourseActivity;
import com.quavedor.haoxue_gaokao.activity.TeacherHomeActivity;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Course;
import com.quavedor.haoxue_gaokao.http.bean.Teacher;
import com.quavedor.haoxue_gaokao.http.bean.Video;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.NetworkUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.util.ToastUtil;
import com.quavedor.haoxue_gaokao.video.DownloadManager;
import com.quavedor.haoxue_gaokao.video.DownloadingMonitor;
import com.quavedor.haoxue_gaokao.video.hls.VideoDownloadTask;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MyCoursesFragment extends Fragment {
    /**
     * Passed as the second argument to NetApi.favorite when a favorite row's cancel button is
     * tapped.
     */
    private static final int CANCEL_FAVORITE = 1;
    public static final String KEY_TYPE = "course_type";
    /**
     * Stays NONE when the fragment has no arguments; it picks the data source in fetchData and
     * which widgets each row shows.
     */
    private MyCourseActivity.CourseType type = MyCourseActivity.CourseType.NONE;

    private RecyclerView courseListView;
    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private View rootView;
    CourseAdapter adapter;

    /**
     * Replaces whatever fragment is in R.id.container with a new list of the given type.
     * commitAllowingStateLoss lets the replacement go ahead even after the activity has saved its
     * state.
     */
    public static void show(FragmentActivity activity, MyCourseActivity.CourseType type){
        Fragment fragment = new MyCoursesFragment();
        Bundle bundle = new Bundle();
        // Only the ordinal is stored, and onCreate maps it back through values(), so both sides
        // depend on the enum's declaration order.
        bundle.putInt(KEY_TYPE, type.ordinal());
        fragment.setArguments(bundle);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null){
            // A missing key reads as 0, which selects the first declared CourseType.
            type = MyCourseActivity.CourseType.values()[bundle.getInt(KEY_TYPE,0)];
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.recycler_view, null);
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) rootView.findViewById(R.id.recycler_view);
        // The wrapper view hosts the actual RecyclerView, so the layout manager and adapter go on
        // the inner view it returns.
        courseListView = refreshRecyclerView.getRefreshableView();
        courseListView.setHasFixedSize(true);
        courseListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new CourseAdapter();
        courseListView.setAdapter(adapter);

        // Pulling down restarts the fetch from the beginning through fetch, while pulling up asks
        // the Fetcher for the next page through fetchMore.
        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                courseFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                courseFetcher.fetchMore();
            }
        });

        return rootView;
    }

    /**
     * Built when the fragment is constructed, but its callbacks use refreshRecyclerView and
     * adapter, which exist only after onCreateView. Fetching is therefore started from onStart and
     * the refresh callback, never earlier.
     */
    private Fetcher courseFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int current, CommonProtocol result) {
            // Both outcomes hide the progress dialog shown in fetchData and stop the refresh
            // animation.
            ProgressUtil.dismiss();
            refreshRecyclerView.onRefreshComplete();
            // If parsing yields null, the list is left untouched and 0 is returned to the Fetcher.
            Course[] courses = JsonUtil.json2Bean(result.info, Course[].class);
            if (courses != null) {
                // current 0 replaces the list. For example, ten courses on a fresh pull leave
                // exactly ten rows, while a later nonzero current appends the new courses after
                // the existing rows.
                adapter.update(courses, current == 0);
                return courses.length;
            }
            return 0;
        }

        @Override
        public int onFailure(int current, CommonProtocol result) {
            ProgressUtil.dismiss();
            refreshRecyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int start, int offset, final HttpClient.HttpCallback httpCallback) {
            // Shown on every fetch, including pull-to-refresh and load-more, and dismissed by
            // onSuccess or onFailure.
            ProgressUtil.show(getActivity(), "");
            if(MyCourseActivity.CourseType.DOWNLOADED == type){
                // Downloaded courses are local and come as a single page
                if(start > 0){
                    // Any start above 0 is answered as a failure with a null result instead of a
                    // second page, so load-more adds no rows.
                    httpCallback.onFailure(null);
                }
                else{
                    DownloadManager.getDownloadedCourses(new DownloadManager.OnDownloadCourseFetched() {
                        @Override
                        public void onFetched(Map<String, DownloadManager.DownloadInfo> downloadInfoList) {
                            List<Course> courseList = new ArrayList<>();
                            // Courses still downloading are listed first, followed by the finished
                            // downloads in the map's iteration order.
                            courseList.addAll(DownloadingMonitor.getDownloadingCourses());
                            for(DownloadManager.DownloadInfo downloadInfo : downloadInfoList.values()){
                                courseList.add(downloadInfo.course);
                            }
                            // The local list is serialised to JSON and placed in
                            // CommonProtocol.info, so onSuccess can parse it back into Course[]
                            // exactly as it does a server response.
                            String coursesAsJsonString = new Gson().toJson(courseList.toArray());

                            CommonProtocol commonProtocol = new CommonProtocol();
                            commonProtocol.info = coursesAsJsonString;
                            httpCallback.onSuccess(commonProtocol);
                        }
                    });
                }
            }
            else{
                // Every other type is paged by the server using the start and offset the Fetcher
                // supplies.
                NetApi.getMyCourses(type, start, offset, httpCallback);
            }
        }
    };

    private void getDownloadCourses(HttpClient.HttpCallback httpCallback) {}

    /**
     * Holds the rows in courseList. The holders also mutate this list directly when a downloaded
     * course is deleted.
     */
    class CourseAdapter extends RecyclerView.Adapter<MyCourseViewHolder> {
        private List<Course> courseList = new ArrayList<>();

        @Override
        public MyCourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyCourseViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.course_mine_card_item_view, parent, false));
        }

        @Override
        public void onBindViewHolder(MyCourseViewHolder holder, int position) {
            holder.bindData(courseList.get(position));
        }

        @Override
        public int getItemCount() {
            return courseList.size();
        }

        void update(Course[] courses, boolean fromHead) {
            if (fromHead) {
                courseList.clear();
            }
            // The array is wrapped by Arrays.asList and its elements are copied into courseList,
            // which stays the adapter's own list.
            courseList.addAll(Arrays.asList(courses));
            notifyDataSetChanged();
        }

        /**
         * Removes the first element equal to model. The holders pass the same object they were
         * bound with, so that row is the one found.
         */
        void remove(Course model) {
            courseList.remove(model);
            notifyDataSetChanged();
        }
    }

    class MyCourseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView courseLabel;
        TextView playTime;
        TextView courseCostLabel;
        TextView learnCount;
        ProgressWheel progressWheel;
        TextView downloadButton;
        TextView cancelFavorite;
        SimpleDraweeView teacherAvatar;
        View rootView;
        private Course course;
        /**
         * Refreshed on every bind and on every progress update.
         */
        private DownloadManager.DownloadInfo downloadInfo;
        View learnCountLabel;
        View orderSnLabel;
        TextView orderSn;

        public MyCourseViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            courseLabel = (TextView) itemView.findViewById(R.id.course_label);
            playTime = (TextView) itemView.findViewById(R.id.play_time);
            courseCostLabel = (TextView) itemView.findViewById(R.id.course_cost);
            learnCount = (TextView) itemView.findViewById(R.id.learnt_count);
            progressWheel = (ProgressWheel) itemView.findViewById(R.id.progress_wheel);
            downloadButton = (TextView) itemView.findViewById(R.id.download_button);
            cancelFavorite = (TextView) itemView.findViewById(R.id.cancel_favorite);
            teacherAvatar = (SimpleDraweeView) itemView.findViewById(R.id.teacher_avatar);
            learnCountLabel = itemView.findViewById(R.id.learn_count_label);
            orderSnLabel = itemView.findViewById(R.id.order_sn_label);
            orderSn = (TextView) itemView.findViewById(R.id.order_sn);

            // Visibility is decided once per holder from the fragment's type. Purchased rows hide
            // the learn count with INVISIBLE, which keeps its space, and show the order number;
            // other types drop the order number with GONE.
            if(MyCourseActivity.CourseType.PURCHASED == type){
                learnCountLabel.setVisibility(View.INVISIBLE);
                learnCount.setVisibility(View.INVISIBLE);

                orderSnLabel.setVisibility(View.VISIBLE);
                orderSn.setVisibility(View.VISIBLE);
            }
            else{
                learnCountLabel.setVisibility(View.VISIBLE);
                learnCount.setVisibility(View.VISIBLE);

                orderSnLabel.setVisibility(View.GONE);
                orderSn.setVisibility(View.GONE);
            }

            // Only favorites get the cancel button, and every other type gets the download button
            // instead.
            cancelFavorite.setVisibility(MyCourseActivity.CourseType.FAVORITE == type ? View.VISIBLE : View.GONE);
            downloadButton.setVisibility(MyCourseActivity.CourseType.FAVORITE != type ? View.VISIBLE : View.GONE);

            teacherAvatar.setOnClickListener(this);
            cancelFavorite.setOnClickListener(this);
            downloadButton.setOnClickListener(this);
            // One listener serves all four views; onClick tells them apart by view id, and the row
            // itself falls to the default branch.
            itemView.setOnClickListener(this);
        }

        public void bindData(Course model) {
            course = model;
            courseLabel.setText(model.name);
            playTime.setText(model.duration);
            // The count is turned into a String first because setText with an int would be read as
            // a string resource id.
            learnCount.setText(model.study_num + "");

            // Free courses show only the free icon with empty text; paid courses clear any icon
            // left from a recycled row and show the price string.
            if (model.isFree()) {
                courseCostLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_cost_free, 0, 0, 0);
                courseCostLabel.setText("");
            } else {
                courseCostLabel.setCompoundDrawables(null, null, null, null);
                courseCostLabel.setText(model.getPriceString());
            }
            cancelFavorite.setTag(model);

            Teacher teacher = model.teacher;
            if(teacher != null) {
                ImageLoader.loadImageAsync(teacherAvatar, model.teacher.avatar);
            }
            bindDownloadStatus();

            // Set for every type, although the field is visible only on purchased rows.
            orderSn.setText(course.order_sn);
        }

        /**
         * Registers the progress callback only while this course is downloading and unregisters it
         * otherwise. updateDownloadUI then draws the stored progress immediately, without waiting
         * for the next update.
         */
        private void bindDownloadStatus() {
            downloadInfo = DownloadManager.getDownloadInfo(course);

            switch (downloadInfo.downloadStatus){
                case DOWNLOADING:
                    DownloadingMonitor.registerDownloadProgressCallback(course, videoDownloadProgressCallback);
                    break;
                default:
                    DownloadingMonitor.unregisterDownloadProgressCallback(course, videoDownloadProgressCallback);
                    break;
            }

            updateDownloadUI(downloadInfo.downloadStatus, downloadInfo.progress);
        }

        DownloadingMonitor.VideoDownloadProgressCallback videoDownloadProgressCallback = new DownloadingMonitor.VideoDownloadProgressCallback() {
            @Override
            public void onProgressUpdate(int progress, Course course) {
                // A callback can still receive updates for a course the holder no longer shows,
                // for example after the holder was rebound, so only matching course ids update the
                // row.
                if(MyCourseViewHolder.this.course.course_id.equals(course.course_id)) {
                    downloadInfo = DownloadManager.getDownloadInfo(course);
                    // updateDownloadUI calls the fragment's getResources, which throws once the
                    // fragment is detached. That is why updates arriving after detachment are
                    // dropped.
                    if(getActivity() != null){
                        updateDownloadUI(downloadInfo.downloadStatus, progress);
                    }
                }
            }
        };

        /**
         * Every call first restores the idle look (white background, black text, hidden wheel),
         * because a recycled holder may still show a previous downloading state. The switch then
         * applies the current state.
         */
        private void updateDownloadUI(DownloadManager.DownloadStatus downloadStatus, int progress){
            rootView.setBackgroundColor(getResources().getColor(R.color.pure_white));
            progressWheel.setVisibility(View.GONE);
            Resources resources = getResources();
            courseLabel.setTextColor(resources.getColor(R.color.font_color_black));
            downloadButton.setTextColor(resources.getColor(R.color.font_color_black));

            switch (downloadStatus){
                case DOWNLOADING:
                    // A semi-transparent black background with white text marks a row that is
                    // downloading.
                    rootView.setBackgroundColor(Color.parseColor("#AA000000"));
                    downloadButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    courseLabel.setTextColor(resources.getColor(R.color.font_color_white));
                    downloadButton.setTextColor(resources.getColor(R.color.font_color_white));
                    downloadButton.setText(R.string.cancel_download);
                    progressWheel.setVisibility(View.VISIBLE);
                    // Progress arrives on a 0–100 scale and the wheel takes 0–1. For example, 45
                    // becomes 0.45.
                    progressWheel.setProgress(progress / 100.0f);
                    break;
                case FINISHED:
                    downloadButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    downloadButton.setText(R.string.delete_downloaded2);
                    break;
                default:
                    downloadButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_download_inactive, 0, 0, 0);
                    downloadButton.setText(R.string.download);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.download_button:
                    // The action is chosen from the label that updateDownloadUI last wrote: the
                    // delete label deletes, the cancel label cancels, and any other label starts a
                    // download. The labels must stay distinct strings for this to work.
                    String downloadText = ((TextView)v).getText().toString();
                    if(getString(R.string.delete_downloaded2).equals(downloadText)) {
                        DownloadManager.deleteDownloaded(course);
                        // On the downloaded list the row disappears. On other lists it stays, and
                        // the refresh rebinds it so that bindDownloadStatus reads the new state.
                        if(MyCourseActivity.CourseType.DOWNLOADED == type) {
                            adapter.courseList.remove(course);
                        }

                        adapter.notifyDataSetChanged();
                    }
                    else if(getString(R.string.cancel_download).equals(downloadText)){
                        VideoDownloadTask.cancel(course.course_id);
                    }
                    else if(NetworkUtil.allowMobileDownloading(getActivity(), "enable_mobile_downloading")) {
                        NetApi.getVideoDownloadInfo(getActivity(), course.course_id, new HttpClient.HttpCallback() {
                            @Override
                            public void onSuccess(CommonProtocol result) {
                                Video video = JsonUtil.json2Bean(result.info, Video.class);
                                if(video != null) {
                                    ToastUtil.show("下载开始...");
                                    VideoDownloadTask videoDownloadTask = VideoDownloadTask.newTask(video, MyCourseViewHolder.this.course);

                                    // The holder's own callback is handed to the task, so the
                                    // row's wheel follows this download as it runs.
                                    videoDownloadTask.download(videoDownloadProgressCallback);
                                }
                                ProgressUtil.dismiss();
                            }

                            @Override
                            public void onFailure(CommonProtocol result) {
                                ProgressUtil.dismiss();
                            }
                        });
                    }
                    break;
                case R.id.teacher_avatar:
                    if (course.teacher != null) {
                        // The click's context is cast to Activity to open the teacher's page.
                        // Nothing is opened when the course has no teacher.
                        TeacherHomeActivity.showTeacherPage((Activity) v.getContext(), course.teacher.user_id);
                    }
                    break;
                case R.id.cancel_favorite:
                    // Asks the server to drop the favorite. The row is removed only on success,
                    // and a failure leaves the list unchanged.
                    NetApi.favorite(course.course_id, CANCEL_FAVORITE, new HttpClient.HttpCallback() {
                        @Override
                        public void onSuccess(CommonProtocol result) {
                            adapter.remove(course);
                        }

                        @Override
                        public void onFailure(CommonProtocol result) {

                        }
                    });
                    break;
                default:
                    // This branch handles taps on the row itself and opens the course detail page.
                    if(course != null) {
                        CourseDetailActivity.show(getActivity(), course.course_id, course.name);
                    }
                    break;
            }
        }
    }

    /**
     * The fetch runs every time the fragment starts, after onCreateView has created the views.
     * Returning from another screen therefore reloads the first page.
     */
    @Override
    public void onStart() {
        super.onStart();
        courseFetcher.fetch();
    }
}
