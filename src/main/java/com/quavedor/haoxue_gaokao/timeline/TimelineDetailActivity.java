/*
 * Shows one timeline post with its comments, and lets the user like the post, comment on it or
 * reply to a comment. onCreate starts two separate requests. loadTimelineDetail puts the post in
 * as a header row, and commentFetcher loads comments that the adapter adds after the header. Both
 * kinds of row share one CommentItem list and are told apart by viewType, and only the header item
 * carries the Timeline. Comments and replies are written in FeedbackActivity through delegates
 * whose onSubmit posts to the server, and coming back with REQUEST_CODE_COMMENT reloads the
 * comments.
 */
package com.quavedor.haoxue_gaokao.timeline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.CourseDetailActivity;
import com.quavedor.haoxue_gaokao.activity.FeedbackActivity;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Course;
import com.quavedor.haoxue_gaokao.http.bean.Timeline;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.util.ToastUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class TimelineDetailActivity extends BaseActivity implements View.OnClickListener {
    private static final String PARAM_TIMELINE_ID = "timeline_id";
    /**
     * These view-type values are stored in CommentItem.viewType and returned as is by
     * getItemViewType, so they also pick the layout in onCreateViewHolder.
     */
    private static final int VIEW_TYPE_TIMELINE_DETAIL_HEADER = 0;
    private static final int VIEW_TYPE_COMMENT_CONTENT = 1;
    /**
     * Number of columns in the header's picture grid; it is also the divisor in the row count that
     * sets the grid's height.
     */
    private static final int PICTURE_SPAN_COUNT = 3;
    /**
     * Passed to FeedbackActivity for both comments and replies, and matched in onActivityResult to
     * reload the comments.
     */
    private static final int REQUEST_CODE_COMMENT = 1;
    private TextView likeView;
    private String timelineId;
    private TimelineDetailAdapter adapter;
    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView recyclerView;
    private ImageView likeIcon;
    private Timeline timeline;
    /**
     * 1 means the post is liked and 0 means it is not. The current value is sent with the like
     * request and flipped only when that request succeeds.
     */
    private int likeStatus;
    /**
     * Looked up from the root view on the first like animation and cached for later ones.
     */
    private View animatingLikeView;

    /**
     * Parses result.info into an array of CommentItem and returns how many came back. It returns 0
     * when parsing gives null or the request fails.
     */
    Fetcher commentFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int current, CommonProtocol result) {
            // Stops the pull-to-refresh indicator first, so it stops whether or not the payload
            // parses.
            refreshRecyclerView.onRefreshComplete();
            CommentItem[] commentItems = JsonUtil.json2Bean(result.info, CommentItem[].class);
            if (commentItems != null) {
                // When current is 0 the adapter clears its list and puts the header back before
                // adding the comments. Otherwise the comments are added after the rows already
                // there.
                adapter.update(commentItems, current == 0);
                return commentItems.length;
            }
            return 0;
        }

        @Override
        public int onFailure(int current, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int pageIndex, int pageSize, HttpClient.HttpCallback httpCallback) {
            NetApi.getTimelineComments(timelineId, httpCallback);
        }
    };

    public static void show(Activity activity, String timelineId) {
        Intent intent = new Intent(activity, TimelineDetailActivity.class);
        intent.putExtra(PARAM_TIMELINE_ID, timelineId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline_detail);
        // timelineId must be set before loadTimelineDetail and commentFetcher.fetch below, since
        // both send it.
        timelineId = getIntent().getStringExtra(PARAM_TIMELINE_ID);
        likeView = (TextView) findViewById(R.id.timeline_like_text);
        likeIcon = (ImageView) findViewById(R.id.icon_like);
        findViewById(R.id.like_panel).setOnClickListener(this);
        findViewById(R.id.timeline_comment).setOnClickListener(this);
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.timeline_comment_list);
        recyclerView = refreshRecyclerView.getRefreshableView();
        recyclerView.setHasFixedSize(true);
        // Items are stacked vertically. The header's picture grid gets its own GridLayoutManager
        // in the view holder.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TimelineDetailAdapter();
        recyclerView.setAdapter(adapter);
        // Pulling down reloads the comments; pulling up to load more does nothing.
        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                commentFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {

            }
        });
        // The two requests are independent and can finish in either order. If the comments arrive
        // first, update calls insertHeader with a null timeline and adds no header. The later
        // detail response then inserts the header at index 0.
        loadTimelineDetail();
        commentFetcher.fetch();
    }

    /**
     * Shows the overlay view, plays like_animation on it, and hides it again through a Handler.
     */
    private void animateToLike(View likeButton) {

        if (animatingLikeView == null) {
            animatingLikeView = likeButton.getRootView().findViewById(R.id.animating_like_view);
        }
        animatingLikeView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.like_animation);
        animatingLikeView.startAnimation(animation);
        // The overlay is hidden after a fixed 1000 ms, whatever length the animation resource has.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animatingLikeView.setVisibility(View.GONE);
            }
        }, 1000L);
    }

    /**
     * Shows a progress dialog, fetches the post, and applies its like state to the bottom bar
     * before adding the header row. The dialog is dismissed on both success and failure.
     */
    private void loadTimelineDetail() {
        ProgressUtil.show(this, null);
        NetApi.timelineDetail(timelineId, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                ProgressUtil.dismiss();
                timeline = JsonUtil.json2Bean(result.info, Timeline.class);
                likeStatus = timeline.like_status;
                // Only the liked state is styled here; for 0 the text and icon keep their layout
                // defaults.
                if (likeStatus == 1) {
                    likeView.setTextColor(getResources().getColor(R.color.light_red));
                    likeIcon.setSelected(true);
                }
                // insertHeader first removes any header already at index 0, so loading again
                // replaces the row instead of adding a second one.
                adapter.insertHeader(timeline);
            }

            @Override
            public void onFailure(CommonProtocol result) {
                ProgressUtil.dismiss();
            }
        });
    }

    /**
     * Handles three kinds of click: the comment button, the like panel, and the course block in
     * the header row, whose listener the view holder sets to this activity.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.timeline_comment:
                FeedbackActivity.show(this, commentDelegate, REQUEST_CODE_COMMENT);
                break;
            case R.id.like_panel:
                // Sends the current likeStatus and flips it only on success; a failed request
                // changes nothing. For example, with likeStatus 0 a successful call sets it to 1,
                // turns the text light red, selects the icon and plays the animation.
                NetApi.timelineLike(timelineId, likeStatus, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(CommonProtocol result) {
                        if (likeStatus == 0) {
                            likeStatus = 1;
                            likeView.setTextColor(getResources().getColor(R.color.light_red));
                            likeIcon.setSelected(true);
                            animateToLike(v);
                        } else {
                            likeView.setTextColor(getResources().getColor(R.color.font_color_gray));
                            likeStatus = 0;
                            likeIcon.setSelected(false);
                        }
                    }

                    @Override
                    public void onFailure(CommonProtocol result) {

                    }
                });
                break;
            case R.id.course_layout:
                // The course id comes from the tag that bindData puts on course_layout when the
                // post has a course.
                String courseId = (String) v.getTag();
                CourseDetailActivity.show(this, courseId, null);
                break;
        }
    }

    /**
     * Delegate for writing a top-level comment on the post. It supplies the screen title and hint,
     * and no footer.
     */
    FeedbackActivity.FeedbackDelegate commentDelegate = new FeedbackActivity.FeedbackDelegate() {

        @Override
        public String title() {
            return "写评论...";
        }

        @Override
        public String hint() {
            return "回复评论";
        }

        @Override
        public Spanned foot() {
            return null;
        }

        @Override
        public void onSubmit(final Activity activity, String content) {
            // Rejects null, empty or whitespace-only text with a toast. For example, "   " trims
            // to "" and is refused without any request.
            if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(content.trim())) {
                ProgressUtil.show(TimelineDetailActivity.this, null);
                NetApi.postTimelineComment(timelineId, content, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(CommonProtocol result) {
                        ProgressUtil.dismiss();
                        // Closes the editing activity that called onSubmit only after the post
                        // succeeds; on failure that screen stays open.
                        activity.finish();
                    }

                    @Override
                    public void onFailure(CommonProtocol result) {
                        ProgressUtil.dismiss();
                    }
                });
            } else {
                ToastUtil.show(getString(R.string.invalid_submit_content));
            }
        }
    };

    /**
     * For REQUEST_CODE_COMMENT the comments are fetched again; resultCode and data are not read.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_COMMENT:
                commentFetcher.fetch();
                break;
        }
    }

    /**
     * One holder class serves both row kinds. The constructor looks up only the views of its
     * viewType and leaves the rest null, so bindData must get an item of the same type the holder
     * was created with.
     */
    class TimelineDetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CommentItem commentItem;
        TextView createTime;
        View itemView;
        SimpleDraweeView senderAvatar;
        TextView senderName;
        TextView content;
        View courseLayout;
        TextView courseDuration;
        TextView courseTitle;
        TextView teacherName;
        SimpleDraweeView teacherAvatarInHeader;
        TextView comments;
        TextView likes;
        TextView timelineText;
        TextView coursePrice;
        RecyclerView recyclerView;

        public TimelineDetailViewHolder(View itemView, int viewType) {
            super(itemView);
            this.itemView = itemView;
            // create_time is looked up for both types, since both layouts show a time.
            createTime = (TextView) itemView.findViewById(R.id.create_time);
            switch (viewType) {
                case VIEW_TYPE_TIMELINE_DETAIL_HEADER:
                    courseLayout = itemView.findViewById(R.id.course_layout);
                    // Course clicks go to the activity's onClick, which switches on the
                    // course_layout id.
                    courseLayout.setOnClickListener(TimelineDetailActivity.this);
                    teacherName = (TextView) itemView.findViewById(R.id.teacher_name);
                    teacherAvatarInHeader = (SimpleDraweeView) itemView.findViewById(R.id.teacher_avatar);
                    comments = (TextView) itemView.findViewById(R.id.timeline_comment_num);
                    likes = (TextView) itemView.findViewById(R.id.timeline_like_num);
                    timelineText = (TextView) itemView.findViewById(R.id.timeline_text);
                    courseDuration = (TextView) itemView.findViewById(R.id.course_duration);
                    courseTitle = (TextView) itemView.findViewById(R.id.course_name);
                    coursePrice = (TextView) itemView.findViewById(R.id.course_price);
                    recyclerView = (RecyclerView) itemView.findViewById(R.id.timeline_picture_list);
                    recyclerView.setLayoutManager(new GridLayoutManager(TimelineDetailActivity.this, PICTURE_SPAN_COUNT));
                    break;
                case VIEW_TYPE_COMMENT_CONTENT:
                    senderAvatar = (SimpleDraweeView) itemView.findViewById(R.id.sender_avatar);
                    senderName = (TextView) itemView.findViewById(R.id.sender_name);
                    content = (TextView) itemView.findViewById(R.id.content);
                    // Only comment rows are clickable; the click opens a reply to that comment.
                    itemView.setOnClickListener(this);
                    break;
            }
        }

        public void bindData(CommentItem commentItem) {
            this.commentItem = commentItem;
            switch (commentItem.viewType) {
                case VIEW_TYPE_TIMELINE_DETAIL_HEADER:
                    // The course block and the text are hidden first, because holders are reused.
                    // Each is shown again below only if this post has that content.
                    courseLayout.setVisibility(View.GONE);
                    timelineText.setVisibility(View.GONE);
                    Timeline timeline = commentItem.timeline;
                    ImageLoader.loadImageAsync(teacherAvatarInHeader, timeline.teacher.avatar);
                    teacherName.setText(timeline.teacher.nickname);
                    createTime.setText(timeline.create_time);
                    comments.setText("评论 " + timeline.comment_num);
                    likes.setText("赞 " + timeline.like_num);
                    if (!TextUtils.isEmpty(timeline.tweet_text)) {
                        timelineText.setVisibility(View.VISIBLE);
                        timelineText.setText(timeline.tweet_text);
                    }

                    if (timeline.course != null) {
                        courseLayout.setVisibility(View.VISIBLE);
                        courseLayout.setTag(timeline.course.course_id);

                        Course course = timeline.course;
                        courseDuration.setText(course.duration);
                        courseTitle.setText(course.name);
                        // Free courses show a badge drawable. Paid ones clear the background and
                        // show the price string from Course.
                        if (course.isFree()) {
                            coursePrice.setBackgroundResource(R.drawable.icon_cost_free);
                        } else {
                            coursePrice.setBackgroundResource(0);
                            coursePrice.setText(course.getPriceString());
                        }
                    }

                    // When the post has pictures, they are shown in a grid inside the header row.
                    if (timeline.tweet_pictures != null) {
                        String[] pictures = timeline.tweet_pictures;
                        // Rounds up to whole rows. For 7 pictures, 7 / 3 = 2 and 7 % 3 = 1, so 3
                        // rows; for 6 pictures, 2 rows.
                        int rows = pictures.length / PICTURE_SPAN_COUNT + (pictures.length % PICTURE_SPAN_COUNT == 0 ? 0 : 1);
                        // A new picture adapter is created on every bind of the header.
                        TimelinePictureAdapter adapter = new TimelinePictureAdapter(TimelineDetailActivity.this);

                        recyclerView.setAdapter(adapter);
                        adapter.update(pictures);
                        // Sets the grid's height to rows times the item height the adapter
                        // reports, so the nested list is sized to all its rows inside the header.
                        recyclerView.getLayoutParams().height = adapter.getItemHeight() * rows;
                    }

                    break;
                case VIEW_TYPE_COMMENT_CONTENT:
                    // Tags the row with its item so onClick can tell which comment was tapped.
                    itemView.setTag(commentItem);
                    ImageLoader.loadImageAsync(senderAvatar, commentItem.sender_avatar);
                    createTime.setText(commentItem.create_time);
                    senderName.setText(commentItem.sender_nickname);
                    // A reply is rendered as sender, the word for reply, receiver, then the
                    // content. receiver_nickname is known to be non-empty here, so only the sender
                    // name and the content go through String.valueOf before htmlEncode.
                    if (!TextUtils.isEmpty(commentItem.receiver_nickname)) {
                        // user-supplied values are escaped so they render as plain text inside the markup
                        String info = "<font color=#2BCAD9>" + TextUtils.htmlEncode(String.valueOf(commentItem.sender_nickname))
                                + "</font> <font color=#666666>回复</font> <font color=#2BCAD9>"
                                + TextUtils.htmlEncode(commentItem.receiver_nickname) + "</font>: "
                                + TextUtils.htmlEncode(String.valueOf(commentItem.content));
                        // Html.fromHtml turns the font tags into colored spans.
                        content.setText(Html.fromHtml(info));
                    } else {
                        // A plain comment is set as text directly, with no markup parsing.
                        content.setText(commentItem.content);
                    }

                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // Reads back the CommentItem that bindData stored as the row's tag.
            CommentItem commentItem = (CommentItem) v.getTag();
            FeedbackActivity.show(TimelineDetailActivity.this, getReplyCommentDelegate(commentItem), REQUEST_CODE_COMMENT);
        }

        /**
         * Builds a delegate bound to the tapped comment, so its title, hint and submit all refer
         * to that comment's sender.
         */
        FeedbackActivity.FeedbackDelegate getReplyCommentDelegate(final CommentItem commentItem) {
            return new FeedbackActivity.FeedbackDelegate() {
                @Override
                public String title() {
                    return "回复" + commentItem.sender_nickname;
                }

                @Override
                public String hint() {
                    return "回复" + commentItem.sender_nickname + " :";
                }

                @Override
                public Spanned foot() {
                    return null;
                }

                @Override
                public void onSubmit(final Activity activity, String content) {
                    // Same empty and whitespace check as for top-level comments.
                    if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(content.trim())) {
                        ProgressUtil.show(TimelineDetailActivity.this, null);
                        // The reply carries the tapped comment's sender_id and receiver_id along
                        // with timelineId.
                        NetApi.postTimelineReplyComment(commentItem.sender_id, commentItem.receiver_id, timelineId, content, new HttpClient.HttpCallback() {
                            @Override
                            public void onSuccess(CommonProtocol result) {
                                ProgressUtil.dismiss();
                                activity.finish();
                            }

                            @Override
                            public void onFailure(CommonProtocol result) {
                                ProgressUtil.dismiss();
                            }
                        });
                    } else {
                        ToastUtil.show(getString(R.string.invalid_submit_content));
                    }
                }
            };
        }
    }

    /**
     * Holds one list: an optional header at index 0, followed by comment rows.
     */
    class TimelineDetailAdapter extends RecyclerView.Adapter<TimelineDetailViewHolder> {

        List<CommentItem> commentItemList = new ArrayList<CommentItem>();

        @Override
        public TimelineDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every item in the list has one of the two types, because headers are created with
            // theirs and update overwrites it on parsed comments.
            View view = null;
            switch (viewType) {
                case VIEW_TYPE_TIMELINE_DETAIL_HEADER:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_detial_header_layout, parent, false);
                    break;
                case VIEW_TYPE_COMMENT_CONTENT:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_detail_comment_item_layout, parent, false);
                    break;
            }
            return new TimelineDetailViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(TimelineDetailViewHolder holder, int position) {
            holder.bindData(commentItemList.get(position));
        }

        @Override
        public int getItemCount() {
            return commentItemList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return commentItemList.get(position).viewType;
        }

        // replaces the header at the top of the list
        void insertHeader(Timeline timeline) {
            // Removes an existing header at index 0 before adding the new one, so there is at most
            // one header.
            if (!commentItemList.isEmpty() && commentItemList.get(0).viewType == VIEW_TYPE_TIMELINE_DETAIL_HEADER) {
                CommentItem commentItem = commentItemList.get(0);
                commentItemList.remove(commentItem);
            }
            CommentItem commentItem = new CommentItem(VIEW_TYPE_TIMELINE_DETAIL_HEADER);
            // With a null timeline no header is added. This happens when update runs before the
            // detail response has set the activity's timeline.
            if (timeline != null) {
                commentItem.timeline = timeline;
                commentItemList.add(0, commentItem);
                notifyDataSetChanged();
            }
        }

        /**
         * fromHeader set to true means a first page: the list is rebuilt from scratch. Otherwise
         * the comments are added after the existing rows.
         */
        void update(CommentItem[] commentItems, boolean fromHeader) {
            if (fromHeader) {
                // Clearing also drops the header, so it is put back from the activity's timeline
                // field before the comments are added.
                commentItemList.clear();
                insertHeader(timeline);
            }
            for (CommentItem commentItem : commentItems) {
                // Parsed comments get the comment view type here, which getItemViewType and
                // bindData rely on.
                commentItem.viewType = VIEW_TYPE_COMMENT_CONTENT;
                commentItemList.add(commentItem);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * One list row: the comment fields parsed from JSON, plus viewType and, for the header only,
     * the post.
     */
    public class CommentItem {
        public String create_time;
        public String content;
        public String sender_id;
        public String sender_avatar;
        public String sender_nickname;
        public String receiver_id;
        public String receiver_nickname;
        public String comment;
        public String id;
        public int viewType;
        /**
         * Set only on the header item that insertHeader creates; comment rows leave it null.
         */
        Timeline timeline;

        public CommentItem(int type) {
            this.viewType = type;
        }

    }
}
