/*
 * Shows one course's detail screen, with a purchase footer and a pull-up list of a course header
 * row followed by paged comments. onCreate reads the course id from the launching Intent, then
 * loadCourseInfo fetches the course into courseInfo. That success path fills the footer and header
 * and only then starts the first comment fetch, because comment pages rebuild the header from
 * courseInfo. Clicks from the header row and the footer all go to onClick, which plays, downloads,
 * likes, favourites, pays or opens the comment editor. Payment, comment and playback results come
 * back through onActivityResult, which updates courseInfo and the footer or shows a purchase or
 * redirect dialog.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.Comment;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Course;
import com.quavedor.haoxue_gaokao.http.bean.Teacher;
import com.quavedor.haoxue_gaokao.http.bean.Video;
import com.quavedor.haoxue_gaokao.log.Constants;
import com.quavedor.haoxue_gaokao.log.LogReporter;
import com.quavedor.haoxue_gaokao.payment.PayActivity;
import com.quavedor.haoxue_gaokao.umeng.SnsUtil;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.MLog;
import com.quavedor.haoxue_gaokao.util.NetworkUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.util.ToastUtil;
import com.quavedor.haoxue_gaokao.video.DownloadManager;
import com.quavedor.haoxue_gaokao.video.DownloadingMonitor;
import com.quavedor.haoxue_gaokao.video.hls.VideoDownloadTask;
import com.quavedor.haoxue_gaokao.video.player.VideoPlayerActivity;
import com.quavedor.haoxue_gaokao.widget.view.CustomDialog;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourseDetailActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = CourseDetailActivity.class.getSimpleName();
    /**
     * Values read from the "play_result_code" extra of the player's result; only
     * PLAY_RESULT_CODE_CANNOT_PLAY is tested by name, and any other value falls to the plain
     * purchase dialog.
     */
    public static final int PLAY_RESULT_CODE_TEST_OVER = 1;
    public static final int PLAY_RESULT_CODE_CANNOT_PLAY = 2;

    private static final String PARAM_KEY_COURSE_TITLE = "title";
    private static final String PARAM_KEY_COURSE_ID = "course_id";
    /**
     * The three request codes must stay distinct, since onActivityResult switches on them and
     * sends every other code to the SSO handler.
     */
    private static final int REQUEST_CODE_PAYMENT = 8;
    private static final int REQUEST_CODE_COMMENT = 2;
    private static final int REQUEST_CODE_PLAY_VIDEO = 1;

    /**
     * Null until loadCourseInfo succeeds; the click handlers, the footer update and the payment
     * result all dereference it, so they depend on that load having finished.
     */
    Course courseInfo;

    /**
     * Row view types for CourseDetailAdapter: at most one course-info row, kept at position 0,
     * followed by comment rows in arrival order.
     */
    static final int ITEM_TYPE_COURSE_INFO = 1;
    static final int ITEM_TYPE_COMMENT_ITEM = 2;

    private View purchasePanel;
    private Button purchasedLabel;
    private Button purchaseButton;
    private Button freeStudyButton;
    private TextView priceLabel;
    private Button testPlayButton;
    private String courseId;
    private String courseName;
    private CourseDetailAdapter adapter;
    private RecyclerView courseListView;
    private TextView title;
    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private View animatingLikeView;
    /**
     * Holds the latest dialog built by showPurchaseDialog or showPurchasedDownloadDialog; each
     * call replaces it, so the click handlers always dismiss the dialog shown most recently.
     */
    private CustomDialog purchaseDialog;

    /**
     * Starts the screen with a title, which is shown at once and later replaced by the loaded
     * course name.
     */
    public static void show(Activity activity, String courseId, String title) {
        Intent intent = new Intent();
        intent.setClass(activity, CourseDetailActivity.class);
        intent.putExtra(PARAM_KEY_COURSE_ID, courseId);
        intent.putExtra(PARAM_KEY_COURSE_TITLE, title);
        activity.startActivity(intent);
    }

    /**
     * Starts the screen for a result and passes no title; the title stays empty until the course
     * loads. When the course is paid for here, onActivityResult sets RESULT_OK for this caller.
     */
    public static void show(Activity activity, String courseId, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(activity, CourseDetailActivity.class);
        intent.putExtra(PARAM_KEY_COURSE_ID, courseId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_detail);

        title = (TextView) findViewById(R.id.course_detail_title);
        purchasePanel = findViewById(R.id.course_detail_footer);
        priceLabel = (TextView) findViewById(R.id.course_price);
        testPlayButton = (Button) findViewById(R.id.test_play_button);
        purchaseButton = (Button) findViewById(R.id.purchase_button);
        freeStudyButton = (Button) findViewById(R.id.free_study_button);
        purchasedLabel = (Button) findViewById(R.id.purchased_label);

        refreshRecyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.course_list);
        // The pull-to-refresh widget wraps the real RecyclerView, and the layout manager and
        // adapter are set on that inner view.
        courseListView = refreshRecyclerView.getRefreshableView();
        courseListView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CourseDetailAdapter();
        courseListView.setAdapter(adapter);

        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.share_button).setOnClickListener(this);
        testPlayButton.setOnClickListener(this);
        purchaseButton.setOnClickListener(this);
        freeStudyButton.setOnClickListener(this);
        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {

            }

            @Override
            public void onPullUpToLoadMore() {
                commentFetcher.fetchMore();
            }
        });
        Intent intent = getIntent();
        if (intent != null) {
            courseId = intent.getStringExtra(PARAM_KEY_COURSE_ID);
            // When no "course_id" extra is present, the id is taken from a "jump_to" extra
            // instead, so the screen can be opened from either kind of launch Intent.
            if (TextUtils.isEmpty(courseId)) {
                courseId = intent.getStringExtra("jump_to");
            }
            courseName = intent.getStringExtra(PARAM_KEY_COURSE_TITLE);
            if (!TextUtils.isEmpty(courseName)) {
                title.setText(courseName);
            }
        }

        loadCourseInfo();
    }

    /**
     * Shows a progress indicator and requests the course detail. On success, the JSON in
     * result.info becomes courseInfo, and the title, footer and header row are refreshed from it.
     * The first comment page is requested after that, and a view event is logged. On failure the
     * indicator is only dismissed, and courseInfo stays as it was.
     */
    private void loadCourseInfo() {
        ProgressUtil.show(this, null);
        NetApi.getCourseDetail(courseId, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                ProgressUtil.dismiss();
                courseInfo = JsonUtil.json2Bean(result.info, Course.class);
                title.setText(courseInfo.name);
                updatePurchaseFooter();
                adapter.update(courseInfo);
                // Comments are requested only after courseInfo is set, because a first-page
                // comment update clears the list and re-adds the header from courseInfo.
                commentFetcher.fetch();

                // The event id is derived from the course id as an int, so courseId has to be a
                // decimal number string at this point.
                int numericCourseId = Integer.parseInt(courseId);
                Map<String, String> params = new HashMap<String, String>();
                params.put("course_name", courseInfo.name);
                params.put("course_id", courseInfo.course_id);
                LogReporter.send(Constants.generateViewCourseDetailEventId(numericCourseId), params);
            }

            @Override
            public void onFailure(CommonProtocol result) {
                ProgressUtil.dismiss();
            }
        });
    }

    /**
     * A course counts as learnt when it is free or is_pay is 1. A learnt course hides the purchase
     * and free-study buttons, and its test-play button is labelled as start-to-learn. A free
     * course shows the free label in white at size 22; any other course shows its price string.
     */
    private void updatePurchaseFooter() {
        boolean isLearnt = courseInfo.isFree() || 1 == courseInfo.is_pay;
        if (courseInfo.isFree()) {
            priceLabel.setTextColor(getResources().getColor(R.color.pure_white));
            priceLabel.setTextSize(22);
            priceLabel.setText(R.string.free);
        } else {
            priceLabel.setText(courseInfo.getPriceString());
        }

        testPlayButton.setText(isLearnt ? getString(R.string.start_to_learn) : getString(R.string.test_play));
        switchVisibility(purchaseButton, !isLearnt);
        switchVisibility(freeStudyButton, !isLearnt);
    }

    /**
     * GONE rather than INVISIBLE, so hidden footer buttons give up their space to the remaining
     * ones.
     */
    private void switchVisibility(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Binds the single course-info row: cover, duration, price state, teacher card, learnt count,
     * the download, favourite and like states, and the description. Every clickable child reports
     * to the listener it is given, which is the activity.
     */
    static class CourseDetailAsHeaderViewHolder implements DataBindingViewHolder {
        TextView likeButton;
        TextView favoriteButton;
        TextView downloadButton;
        TextView learntCount;

        View rootView;
        SimpleDraweeView videoCaptureView;
        ImageView playButton;
        TextView duration;
        TextView purchaseButton;
        View teacherPanel;
        SimpleDraweeView teacherAvatar;
        TextView teacherName;
        TextView teacherBrief;
        TextView courseIntroduction;

        CourseDetailAsHeaderViewHolder(View itemView, View.OnClickListener listener) {
            rootView = itemView;
            videoCaptureView = (SimpleDraweeView) itemView.findViewById(R.id.course_video_capture);
            playButton = (ImageView) itemView.findViewById(R.id.play_button);
            duration = (TextView) itemView.findViewById(R.id.course_duration);
            purchaseButton = (TextView) itemView.findViewById(R.id.purchase_button);
            teacherPanel = itemView.findViewById(R.id.teacher_panel);
            teacherAvatar = (SimpleDraweeView) itemView.findViewById(R.id.teacher_avatar);
            teacherName = (TextView) itemView.findViewById(R.id.teacher_name);
            teacherBrief = (TextView) itemView.findViewById(R.id.teacher_brief);
            learntCount = (TextView) itemView.findViewById(R.id.learnt_count);

            downloadButton = (TextView) itemView.findViewById(R.id.download_button);
            favoriteButton = (TextView) itemView.findViewById(R.id.favorite_button);
            likeButton = (TextView) itemView.findViewById(R.id.like_button);
            courseIntroduction = (TextView) itemView.findViewById(R.id.course_introduction);

            playButton.setOnClickListener(listener);
            purchaseButton.setOnClickListener(listener);
            teacherPanel.setOnClickListener(listener);
            downloadButton.setOnClickListener(listener);
            favoriteButton.setOnClickListener(listener);
            likeButton.setOnClickListener(listener);
            itemView.findViewById(R.id.discuss_button).setOnClickListener(listener);

            // Hidden from the start but still takes up layout space; bindData keeps its text and
            // enabled state up to date anyway.
            purchaseButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void bindData(Object data) {
            Course course = (Course) data;
            ImageLoader.loadImageAsync(videoCaptureView, course.cover);
            duration.setText(course.duration);

            Resources resources = rootView.getResources();
            // Re-enabled first, so a rebind after the course changes state starts from enabled
            // before a branch disables it.
            purchaseButton.setEnabled(true);
            if(course.isFree()){
                purchaseButton.setEnabled(false);
                purchaseButton.setText(resources.getString(R.string.sale_for_free));
            } else if (1 == course.is_pay) {
                purchaseButton.setEnabled(false);
                purchaseButton.setText(course.getPriceString() + resources.getString(R.string.purchased_with_price));
            } else {
                purchaseButton.setText(course.getPriceString() + resources.getString(R.string.purchase_on_price));
            }

            Teacher teacher = course.teacher;
            // Without a teacher, the avatar and texts keep whatever they showed before.
            if (teacher != null) {
                ImageLoader.loadImageAsync(teacherAvatar, teacher.avatar);
                teacherName.setText(teacher.nickname);
                teacherBrief.setText(teacher.teach_item);
            }
            // Concatenating with an empty string turns study_num into a string before it is
            // displayed.
            learntCount.setText(course.study_num + "");

            // Each toggle's selected state mirrors the course's flags: downloaded per
            // DownloadManager, and is_collect or is_praise equal to 1.
            downloadButton.setSelected(DownloadManager.hadBeenDownloaded(course));
            favoriteButton.setSelected(1 == course.is_collect);
            likeButton.setSelected(1 == course.is_praise);

            favoriteButton.setTag(course);
            likeButton.setTag(course);

            courseIntroduction.setText(course.description);
        }
    }

    /**
     * Binds one comment row: avatar, nickname, formatted time and text.
     */
    static class CommentItemViewHolder implements DataBindingViewHolder {
        SimpleDraweeView userAvatar;
        TextView nickname;
        TextView commentTime;
        TextView commentContent;

        CommentItemViewHolder(View itemView) {
            userAvatar = (SimpleDraweeView) itemView.findViewById(R.id.user_avatar);
            nickname = (TextView) itemView.findViewById(R.id.user_name);
            commentTime = (TextView) itemView.findViewById(R.id.comment_time);
            commentContent = (TextView) itemView.findViewById(R.id.comment_content);
        }

        @Override
        public void bindData(Object data) {
            Comment comment = (Comment) data;
            ImageLoader.loadImageAsync(userAvatar, comment.avatar);
            nickname.setText(comment.nickname);
            commentTime.setText(comment.getTimeString());
            commentContent.setText(comment.content);
        }
    }

    /**
     * Lets DetailViewHolder hand each row's data object to the binder chosen for its view type;
     * each implementation casts the object to the type it expects.
     */
    interface DataBindingViewHolder {
        void bindData(Object data);
    }

    /**
     * One list entry pairing a row type with its data, a Course for the header or a Comment for a
     * comment row.
     */
    static class DetailItem {
        Object data;
        int itemType;
    }

    /**
     * Holds the header and comment rows in one list and maps each position's itemType to a layout
     * and binder.
     */
    class CourseDetailAdapter extends RecyclerView.Adapter<DetailViewHolder> {
        List<DetailItem> detailItemList = new ArrayList<DetailItem>();

        @Override
        public DetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = null;

            LayoutInflater inflater = LayoutInflater.from(CourseDetailActivity.this);
            switch (viewType) {
                case ITEM_TYPE_COURSE_INFO:
                    itemView = inflater.inflate(R.layout.course_detail_header, parent, false);
                    break;
                case ITEM_TYPE_COMMENT_ITEM:
                    itemView = inflater.inflate(R.layout.comment_item_layout, parent, false);
                    break;
            }
            return new DetailViewHolder(itemView, viewType, CourseDetailActivity.this);
        }

        @Override
        public void onBindViewHolder(DetailViewHolder holder, int position) {
            holder.bindData(detailItemList.get(position));
        }

        @Override
        public int getItemCount() {
            return detailItemList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return detailItemList.get(position).itemType;
        }

        /**
         * Puts the course row at position 0, removing an existing course row first so that
         * repeated calls never stack headers. For example, with [course, c1, c2] a call gives
         * [newCourse, c1, c2]. A null course changes nothing.
         */
        void update(Course course) {
            if (course != null) {
                if (!detailItemList.isEmpty()) {
                    DetailItem existed = detailItemList.get(0);
                    if (ITEM_TYPE_COURSE_INFO == existed.itemType) {
                        detailItemList.remove(existed);
                    }
                }

                DetailItem item = new DetailItem();
                item.itemType = ITEM_TYPE_COURSE_INFO;
                item.data = course;
                detailItemList.add(0, item);
                notifyDataSetChanged();
            }
        }

        /**
         * A first page clears everything and re-adds the header from courseInfo before appending;
         * later pages only append. For example, with [course, c1..c10], page 0 with 3 comments
         * gives [course, d1, d2, d3], while a later page with 3 comments gives 14 rows.
         */
        void update(Comment[] comments, boolean isFirstPage) {
            if (isFirstPage) {
                detailItemList.clear();
                update(courseInfo);
            }
            for (Comment comment : comments) {
                DetailItem item = new DetailItem();
                item.itemType = ITEM_TYPE_COMMENT_ITEM;
                item.data = comment;
                detailItemList.add(item);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Wraps a type-specific binder; the binder is chosen once, when the holder is created, and is
     * reused on every rebind.
     */
    static class DetailViewHolder extends RecyclerView.ViewHolder {
        private DataBindingViewHolder dataBindingViewHolder;
        public DetailViewHolder(View itemView, int viewType, View.OnClickListener listener) {
            super(itemView);
            switch (viewType) {
                case ITEM_TYPE_COURSE_INFO:
                    dataBindingViewHolder = new CourseDetailAsHeaderViewHolder(itemView, listener);
                    break;
                case ITEM_TYPE_COMMENT_ITEM:
                    dataBindingViewHolder = new CommentItemViewHolder(itemView);
                    break;
            }
        }

        void bindData(DetailItem detailItem) {
            dataBindingViewHolder.bindData(detailItem.data);
        }
    }

    /**
     * Finds the overlay view through the root of the clicked view once, caches it, shows it and
     * plays the like animation. The overlay is hidden again 1000 ms later, however long the
     * animation resource runs.
     */
    private void animateToLike(View like) {
        if (null == animatingLikeView) {
            animatingLikeView = like.getRootView().findViewById(R.id.animating_like_view);
        }
        animatingLikeView.setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.like_animation);
        animatingLikeView.startAnimation(animation);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animatingLikeView.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Grows the favourite button from nothing to 1.4 times its size around its centre over 1000
     * ms; no fill-after is set, so the view returns to its normal size when the animation ends.
     */
    private void animateToFavorite(View favorite) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.4f, 0.0f, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(1000);
        favorite.startAnimation(scaleAnimation);
    }

    /**
     * Drives the comment editor opened from the discuss button: it supplies the title and leaves
     * the hint and footer empty.
     */
    FeedbackActivity.FeedbackDelegate discussDelegate = new FeedbackActivity.FeedbackDelegate() {
        @Override
        public String title() {
            return getString(R.string.comments_label);
        }

        @Override
        public String hint() {
            return null;
        }

        @Override
        public Spanned foot() {
            return null;
        }

        @Override
        public void onSubmit(final Activity activity, String comment) {
            if (TextUtils.isEmpty(comment) || TextUtils.isEmpty(comment.trim())) {
                ToastUtil.show(getString(R.string.invalid_submit_content));
                return;
            }

            NetApi.postComment(courseId, comment, new HttpClient.HttpCallback() {
                @Override
                public void onSuccess(CommonProtocol result) {
                    activity.finish();
                }

                @Override
                public void onFailure(CommonProtocol result) {
                }
            });
        }
    };

    @Override
    public void onClick(final View v) {
        final Course course = courseInfo;
        switch (v.getId()) {
            case R.id.test_play_button:
            case R.id.play_button:
                // A downloaded course plays from its local file without any network request; the
                // return skips the online path.
                if (DownloadManager.hadBeenDownloaded(courseInfo)) {
                    ToastUtil.show(getString(R.string.download_watch_tip));
                    courseInfo.addVideoUrl(courseInfo.getLocalVideoUrl());
                    VideoPlayerActivity.show(this, courseInfo, REQUEST_CODE_PLAY_VIDEO);

                    return;
                }
                // The online path runs only when NetworkUtil allows watching on the current
                // network under the "enable_mobile_watching" setting. The player opens only when a
                // non-empty play_url comes back; the progress indicator is dismissed either way.
                if (NetworkUtil.allowMobileDownloading(this, "enable_mobile_watching")) {
                    ProgressUtil.show(this, "视频加载中...");
                    NetApi.getVideoPlayInfo(this, courseId, new HttpClient.HttpCallback() {
                        @Override
                        public void onSuccess(CommonProtocol result) {
                            Video video = JsonUtil.json2Bean(result.info, Video.class);
                            if (video != null && !TextUtils.isEmpty(video.play_url)) {
                                courseInfo.video_url = video.play_url;
                                VideoPlayerActivity.show(CourseDetailActivity.this, courseInfo, REQUEST_CODE_PLAY_VIDEO);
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
            case R.id.purchase_button:
                PayActivity.show(this, courseId, null, REQUEST_CODE_PAYMENT, PayActivity.PayType.COURSE);
                break;
            case R.id.free_study_button:
                InviteActivity.show(this, courseInfo);
                break;
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.share_button:
                SnsUtil.postShare(this, SnsUtil.ShareScene.COURSE_DETAIL, null, courseId);
                break;
            case R.id.download_button:
                // Download needs a free or paid course, where any non-zero is_pay counts as paid;
                // otherwise the buy-to-download dialog is shown.
                if (course.isFree() || 0 != course.is_pay) {
                    // Only when both the downloadable check and the mobile-network check pass does
                    // the request start and the break skip the log line. Failing either check
                    // falls through to the "should not be downloaded" log.
                    if (DownloadManager.downloadable(courseInfo)) {
                        if(NetworkUtil.allowMobileDownloading(this, "enable_mobile_downloading")) {
                            ProgressUtil.show(this, "");
                            NetApi.getVideoDownloadInfo(this, courseId, new HttpClient.HttpCallback() {
                                @Override
                                public void onSuccess(CommonProtocol result) {
                                    Video video = JsonUtil.json2Bean(result.info, Video.class);
                                    if (video != null) {
                                        ToastUtil.show("下载开始...");
                                        VideoDownloadTask.newTask(video, courseInfo).download(new DownloadingMonitor.VideoDownloadProgressCallback() {
                                            @Override
                                            public void onProgressUpdate(int progress, Course currentVideo) {
                                                MLog.d(TAG, "Course " + currentVideo.course_id + " | had been downloaded " + progress);
                                                // A download reports progress as a percentage; the
                                                // download button is marked selected only at 100.
                                                if (100 == progress) {
                                                    v.setSelected(true);
                                                }
                                            }
                                        });
                                    }
                                    ProgressUtil.dismiss();
                                }

                                @Override
                                public void onFailure(CommonProtocol result) {
                                    ProgressUtil.dismiss();
                                }
                            });
                            break;
                        }
                    }
                } else {
                    showPurchasedDownloadDialog();
                    return;
                }
                MLog.d(TAG,"Course " + courseId + " should not be downloaded...");
                break;
            case R.id.teacher_panel:
                if (courseInfo.teacher != null) {
                    TeacherHomeActivity.showTeacherPage(this, courseInfo.teacher.user_id);
                }
                break;
            case R.id.like_button:
                // Sends the current is_praise value and flips it locally only on success. For
                // example, with 0 it becomes 1, the button is selected and the like animation
                // plays; with 1 it becomes 0 and the button is deselected. A failure leaves the
                // state unchanged.
                NetApi.like(courseId, course.is_praise, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(CommonProtocol result) {
                        if (0 == course.is_praise){
                            course.is_praise = 1;
                            v.setSelected(true);
                            animateToLike(v);
                        } else {
                            course.is_praise = 0;
                            v.setSelected(false);
                        }
                    }
                    @Override
                    public void onFailure(CommonProtocol result) {

                    }
                });
                break;
            case R.id.favorite_button:
                // Same toggle as like, applied to is_collect, with the scale animation played only
                // when the course becomes a favourite.
                NetApi.favorite(courseId, course.is_collect, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(CommonProtocol result) {
                        if (0 == course.is_collect) {
                            course.is_collect = 1;
                            v.setSelected(true);
                            animateToFavorite(v);
                        } else {
                            course.is_collect = 0;
                            v.setSelected(false);
                        }
                    }
                    @Override
                    public void onFailure(CommonProtocol result) {

                    }
                });
                break;
            case R.id.discuss_button:
                FeedbackActivity.show(this, discussDelegate, REQUEST_CODE_COMMENT);
                break;
        }
    }

    /**
     * Pages course comments through Fetcher, which calls fetchData with the page and count and
     * hands each response to these callbacks. Both callbacks end the pull-to-refresh spinner.
     */
    private Fetcher commentFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int currentPage, CommonProtocol result) {
            // Returns how many comments arrived, 0 for an empty or unparsable page, and gives that
            // count back to the Fetcher.
            refreshRecyclerView.onRefreshComplete();
            comments = JsonUtil.json2Bean(result.info, Comment[].class);
            int total = 0;
            if (comments != null && comments.length > 0){
                total = comments.length;
                // only the first page replaces the list; later pages are appended
                adapter.update(comments, currentPage <= 0);
            }
            return total;
        }

        @Override
        public int onFailure(int currentPage, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int page, int count, HttpClient.HttpCallback callback) {
            NetApi.getCourseCommentList(courseId, page, count, callback);
        }
    };
    private Comment[] comments;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_COMMENT:
                commentFetcher.fetch();
                break;
            case REQUEST_CODE_PAYMENT:{
                if (Activity.RESULT_OK == resultCode) {
                    courseInfo.is_pay = 1;
                    updatePurchaseFooter();
                    setResult(Activity.RESULT_OK);
                }
                break;
            }
            case REQUEST_CODE_PLAY_VIDEO:
                if (Activity.RESULT_OK == resultCode) {
                    // The redirect dialog is shown only when the player reports it cannot play and
                    // supplies a URL; every other successful result, including a finished test
                    // play, shows the purchase dialog.
                    if ((data != null) && (PLAY_RESULT_CODE_CANNOT_PLAY == data.getIntExtra("play_result_code", 0))) {
                        String redirectUrl = data.getStringExtra("redirect_url");
                        showPurchaseDialog("此视频暂不支持应用内播放, 点击『跳转』在网页中播放。",
                                "跳转", redirectUrl, clickToRedirectToH5Course);
                    } else {
                        showPurchaseDialog(null, null, null, clickToPurchase);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                UMSsoHandler ssoHandler = SnsUtil.getAuthController().getConfig().getSsoHandler(requestCode);
                if(ssoHandler != null){
                    ssoHandler.authorizeCallBack(requestCode, resultCode, data);
                }
                break;
        }
    }

    /**
     * Builds and shows a fresh dialog. An empty tip falls back to the test-play-over text, and an
     * empty confirm label falls back to the purchase text. confirmTag is handed to the dialog as
     * is; the redirect listener reads it back as the URL.
     */
    private void showPurchaseDialog(String tip, String confirmTip, String confirmTag, View.OnClickListener clickListener){
        purchaseDialog = new CustomDialog(this);
        purchaseDialog.setOnClickListener(clickListener);
        String tipsTxt;
        if (TextUtils.isEmpty(tip)) {
            tipsTxt = getResources().getString(R.string.test_play_over_tip);
        } else {
            tipsTxt = tip;
        }
        purchaseDialog.setDialogBody(tipsTxt);
        purchaseDialog.setCancelText(getResources().getString(R.string.cancel));
        String confirmTxt;
        if (TextUtils.isEmpty(confirmTip)) {
            confirmTxt = getResources().getString(R.string.purchase);
        } else {
            confirmTxt = confirmTip;
        }
        purchaseDialog.setEnterText(confirmTxt);
        purchaseDialog.setConfirmTag(confirmTag);
        purchaseDialog.show();
    }

    /**
     * Opens payment from the purchase dialog; the payment result comes back as
     * REQUEST_CODE_PAYMENT.
     */
    private View.OnClickListener clickToPurchase = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PayActivity.show(CourseDetailActivity.this, courseId, null, REQUEST_CODE_PAYMENT, PayActivity.PayType.COURSE);
            purchaseDialog.dismiss();
        }
    };

    private View.OnClickListener clickToRedirectToH5Course = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The URL comes from the clicked view's tag, and an empty tag opens nothing. This
            // listener never dismisses the dialog itself.
            String redirectUrl = (String) v.getTag();
            if (!TextUtils.isEmpty(redirectUrl)) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(redirectUrl)));
            }
        }
    };

    /**
     * Shown when an unpaid course's download button is tapped; its confirm button starts the same
     * payment flow as clickToPurchase.
     */
    private void showPurchasedDownloadDialog(){
        purchaseDialog = new CustomDialog(this);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayActivity.show(CourseDetailActivity.this, courseId, null, REQUEST_CODE_PAYMENT, PayActivity.PayType.COURSE);
                purchaseDialog.dismiss();
            }
        };

        purchaseDialog.setOnClickListener(listener);
        String tipsTxt = getResources().getString(R.string.purchased_download_tip);
        purchaseDialog.setDialogBody(tipsTxt);
        purchaseDialog.setCancelText(getResources().getString(R.string.cancel));
        String confirmTxt = getResources().getString(R.string.purchase);
        purchaseDialog.setEnterText(confirmTxt);
        purchaseDialog.show();
    }
}
