/*
 * Shows one teacher's home page: a header with name, subject and follow state, and a
 * pull-to-refresh list whose first row is the teacher's profile and whose other rows are that
 * teacher's courses. The teacher id is read from the launching Intent, and a paged Fetcher loads
 * the data through NetApi.getTeacherInfo. Each result goes through updateTeacherInfo into
 * TeacherInfoAdapter. The inner view holder shares the activity's fansCount and picture views, so
 * the follow callback and the avatar zoom both act on views set up from the adapter rows. Follow,
 * share, ask and chat buttons call network or navigation helpers with the same teacherId.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.chat.activity.ChatActivity;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Course;
import com.quavedor.haoxue_gaokao.http.bean.Teacher;
import com.quavedor.haoxue_gaokao.http.bean.TeacherInfo;
import com.quavedor.haoxue_gaokao.umeng.SnsUtil;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.widget.CourseItemViewHolder;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.List;

public class TeacherHomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra key read back by getTeacherInfo. A launch with an empty value here falls back to the
     * "jump_to" extra.
     */
    private static final String KEY_TEACHER_ID = "teacher_id";
    /**
     * Length in milliseconds of both picture animations, and the delay before zoomOut hides the
     * picture zone.
     */
    private static final int ANIMATION_DURATION = 300;
    /**
     * These two values are returned by getItemViewType and switched on in onCreateViewHolder, so
     * each row's layout follows its itemType.
     */
    static final int ITEM_TYPE_TEACHER_INFO = 1;
    static final int ITEM_TYPE_COURSE = 2;


    /**
     * Starts this screen for one teacher. The id is the only extra set, and it is under
     * KEY_TEACHER_ID.
     */
    public static void showTeacherPage(Activity activity, String teacherId) {
        Intent intent = new Intent();
        intent.setClass(activity, TeacherHomeActivity.class);
        intent.putExtra(KEY_TEACHER_ID, teacherId);
        activity.startActivity(intent);
    }

    private String teacherId;
    private TeacherInfo teacherInfo;
    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView courseList;
    private TeacherInfoAdapter adapter;
    private TextView fansCount;
    private TextView teacherName;
    private TextView teacherBrief;
    /**
     * Full-size picture view filled when the header avatar is tapped. It sits inside
     * teacherPictureZone, which is the view actually scaled and hidden.
     */
    SimpleDraweeView teacherPicture;
    private View teacherPictureZone;
    private TextView share;

    private TextView followButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_home);
        share = (TextView) findViewById(R.id.share);
        teacherName = (TextView) findViewById(R.id.teacher_name);
        teacherBrief = (TextView) findViewById(R.id.teacher_brief);
        findViewById(R.id.back_button).setOnClickListener(this);
        teacherPicture = (SimpleDraweeView) findViewById(R.id.teacher_picture);
        teacherPictureZone = findViewById(R.id.teacher_picture_zone);
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.teacher_info_list);
        courseList = refreshRecyclerView.getRefreshableView();
        courseList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TeacherInfoAdapter();
        courseList.setAdapter(adapter);
        // Pull down restarts paging from the head, which ends with current == 0 in the callback.
        // Pull up asks the same fetcher for the next page of courses.
        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                teacherInfoFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                teacherInfoFetcher.fetchMore();
            }
        });
        // Starts the first load. The fetch finishes in a callback, which is why the header views
        // are only filled in later by updateTeacherInfo.
        getTeacherInfo();
        share.setOnClickListener(this);
        followButton = (TextView) findViewById(R.id.follow_button);
        followButton.setOnClickListener(this);
        findViewById(R.id.asking_button).setOnClickListener(this);
        findViewById(R.id.chat_button).setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The Intent is replaced before reloading so that getTeacherInfo reads the new teacher id
        // rather than the one from the first launch.
        setIntent(intent);
        getTeacherInfo();
    }

    /**
     * The paging fetcher is shared by the first load, pull-to-refresh and load-more. Both
     * callbacks clear the progress dialog and the pull indicator.
     */
    private Fetcher teacherInfoFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int current, CommonProtocol result) {
            ProgressUtil.dismiss();
            refreshRecyclerView.onRefreshComplete();
            // A current of 0 is treated as a load from the head, which rebuilds the header and
            // list. The course count is returned to the Fetcher, and onFailure returns 0 instead.
            return updateTeacherInfo(JsonUtil.json2Bean(result.info, TeacherInfo.class), current == 0);
        }

        @Override
        public int onFailure(int current, CommonProtocol result) {
            ProgressUtil.dismiss();
            refreshRecyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int start, int offset, HttpClient.HttpCallback httpCallback) {
            // Each page request is for the teacherId held at that moment, so a new Intent
            // redirects later pages as well.
            NetApi.getTeacherInfo(teacherId, start, offset, httpCallback);
        }
    };



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to the social SSO handler registered for this request code, if any, so
        // login flows started from sharing can finish.
        UMSsoHandler sso = SnsUtil.getAuthController().getConfig().getSsoHandler(requestCode);
        if (sso != null)
            sso.authorizeCallBack(requestCode, resultCode, data);
    }

    private void getTeacherInfo() {
        // The progress dialog is dismissed by the fetcher's onSuccess or onFailure.
        ProgressUtil.show(this, null);
        Intent intent = getIntent();
        if (intent != null) {
            teacherId = intent.getStringExtra(KEY_TEACHER_ID);
            if (TextUtils.isEmpty(teacherId)) {
                teacherId = intent.getStringExtra("jump_to");
            }
            teacherInfoFetcher.fetch();
        }
    }

    /**
     * Returns how many courses this page added, for example 10 for a page of 10 courses, and 0
     * when the parsed info is null. Only a head load stores the info and redraws the header and
     * follow button. The attention flag decides the button: 1 shows the followed text in gray, and
     * any other value shows the follow prompt in white.
     */
    private int updateTeacherInfo(TeacherInfo teacherInfo, boolean fromHead) {
        int length = 0;
        if (teacherInfo != null) {
            if (fromHead) {
                this.teacherInfo = teacherInfo;
                teacherName.setText(teacherInfo.nickname);
                teacherBrief.setText(teacherInfo.teach_item);
                boolean followed = teacherInfo.attention == 1;
                followButton.setText(followed ? "已关注" : "+ 关注");
                int textColor = getResources().getColor(followed ? R.color.font_color_gray : R.color.font_color_white);
                followButton.setTextColor(textColor);
            }
            adapter.updateData(teacherInfo, fromHead);
            length = teacherInfo.courses == null ? 0 : teacherInfo.courses.length;
        }
        return length;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.share:
                SnsUtil.postShare(this, SnsUtil.ShareScene.TEACHER, null, teacherId);
                break;
            case R.id.follow_button:
                // Follows only once info has loaded and the teacher isn't already followed. The
                // button shows no progress, so repeated taps can send several requests.
                if (teacherInfo != null && teacherInfo.attention != 1) {
                    NetApi.followUser(teacherId, new HttpClient.HttpCallback() {
                        @Override
                        public void onSuccess(CommonProtocol result) {
                            // A second tap's answer changes nothing.
                            if (teacherInfo.attention == 1) {
                                return;
                            }
                            // Updates the local state and the shown count together, so 41 fans
                            // becomes 42 without a reload. fansCount is the header view captured
                            // by the view holder.
                            teacherInfo.attention = 1;
                            followButton.setTextColor(getResources().getColor(R.color.font_color_gray));
                            followButton.setText("已关注");
                            fansCount.setText("" + (++teacherInfo.fans_num));
                        }

                        @Override
                        public void onFailure(CommonProtocol result) {

                        }
                    });
                }
                break;
            case R.id.asking_button:
                AskingActivity.show(this, false, teacherId);
                break;
            case R.id.chat_button:
                chat();
                break;
            default:
                break;
        }
    }

    private void chat() {
        ProgressUtil.show(this, null);
        // Binds the teacher as a chat contact first. The chat screen is opened with the username
        // from the reply, and nothing is opened on failure.
        NetApi.bindEasymobFriend(teacherId, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                ProgressUtil.dismiss();
                Teacher teacher = JsonUtil.json2Bean(result.info, Teacher.class);
                Intent intent = new Intent(TeacherHomeActivity.this, ChatActivity.class);
                intent.putExtra("easymob_teacher_id", teacher.easymob_username);
                startActivity(intent);
            }

            @Override
            public void onFailure(CommonProtocol result) {
                ProgressUtil.dismiss();
            }
        });
    }

    /**
     * One list row. Both row types carry the teacher, but only course rows have a course.
     */
    static class TeacherInfoItem {
        int  itemType;
        Course course;
        TeacherInfo teacher;
        TeacherInfoItem(int type) {
            itemType = type;
        }
    }

    /**
     * One holder class serves both layouts. Views missing from the course layout come back as null
     * from findViewById and are only used for the header row.
     */
    class TeacherInfoViewHolder extends CourseItemViewHolder {
        SimpleDraweeView teacherAvatarInHeader;
        TextView introduce;
        TextView courseCount;
        int  fans;
        TeacherInfo teacher;
        public TeacherInfoViewHolder(View itemView) {
            super(itemView);
            initViews(itemView);
        }

        @Override
        protected void initViews(View rootView) {
            super.initViews(rootView);
            teacherAvatarInHeader = (SimpleDraweeView)itemView.findViewById(R.id.teacher_avatar_in_header);
            courseCount = (TextView) itemView.findViewById(R.id.course_count);
            // The first holder whose layout has a fans count view sets the activity field, which
            // the follow callback later updates. Later holders leave it unchanged.
            if (fansCount == null) {
                fansCount = (TextView)itemView.findViewById(R.id.fans_count);
            }
            introduce = (TextView)itemView.findViewById(R.id.teacher_introduce);
            showCourseLabelInSingleLine();
            hideTeacherAvatar();
        }

        /**
         * Header rows fill the profile counts and avatar and make the avatar and picture zone
         * clickable. Course rows pass their course to the base class.
         */
        void bindItem(TeacherInfoItem teacherInfoItem) {
            if (ITEM_TYPE_TEACHER_INFO == teacherInfoItem.itemType) {
                teacher = teacherInfoItem.teacher;
                // Kept as a copy of the count at bind time. The follow callback changes
                // teacher.fans_num and the text view, not this field.
                fans = teacher.fans_num;
                courseCount.setText("" + teacher.course_num);
                fansCount.setText("" +teacher.fans_num);
                introduce.setText(teacher.introduce);
                teacherAvatarInHeader.setOnClickListener(this);
                teacherPictureZone.setOnClickListener(this);
                ImageLoader.loadImageAsync(teacherAvatarInHeader, teacherInfoItem.teacher.avatar);
            } else {
                bindData(teacherInfoItem.course);
            }
        }

        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.teacher_picture_zone:
                    zoomOut();
                    break;
                // Shows the zone before animating, so the scale-up is visible, then loads the full
                // picture from the same avatar URL.
                case R.id.teacher_avatar_in_header:
                    teacherPictureZone.setVisibility(View.VISIBLE);
                    zoomIn();
                    ImageLoader.loadImageAsync(teacherPicture, teacher.avatar);
                    break;
                default:
                    super.onClick(v);
                    break;
            }
        }

        private void zoomIn() {
            // Scales from nothing to full size around a point at the horizontal center and 15%
            // down from the top. fillAfter keeps the final full-size state after the animation.
            ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f,0f, 1f,
                 ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.15f);
            scaleAnimation.setDuration(ANIMATION_DURATION);
            scaleAnimation.setFillAfter(true);
            teacherPictureZone.startAnimation(scaleAnimation);
        }

        private void zoomOut() {
            ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0f,1f, 0f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.15f);
            scaleAnimation.setDuration(ANIMATION_DURATION);
            teacherPictureZone.startAnimation(scaleAnimation);
            // This animation doesn't keep its end state, so the zone is set to GONE after the same
            // 300 ms delay to stay hidden once the shrink ends.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    teacherPictureZone.setVisibility(View.GONE);
                }
            }, ANIMATION_DURATION);
        }
    }

    class TeacherInfoAdapter extends  RecyclerView.Adapter<TeacherInfoViewHolder> {
        List<TeacherInfoItem> teacherInfoItemList = new ArrayList<>();
        LayoutInflater layoutInflater = LayoutInflater.from(TeacherHomeActivity.this);

        @Override
        public TeacherInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view stays null for any type other than the two constants, but getItemViewType
            // only returns itemType values set by updateData.
            View view = null;
            switch (viewType) {
                case ITEM_TYPE_TEACHER_INFO:
                    view = layoutInflater.inflate(R.layout.teacher_info_panel, parent, false);
                    break;
                case ITEM_TYPE_COURSE:
                    view = layoutInflater.inflate(R.layout.teacher_course_item, parent, false);
                    break;
            }
            return new TeacherInfoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TeacherInfoViewHolder holder, int position) {
            holder.bindItem(teacherInfoItemList.get(position));
        }

        @Override
        public int getItemCount() {
            return teacherInfoItemList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return teacherInfoItemList.get(position).itemType;
        }

        /**
         * A head load clears the list and puts the profile row first, then appends this page's
         * courses. So a first page of 10 courses gives 11 rows, and a second page of 10 gives 21.
         */
        void updateData(TeacherInfo teacherInfo, boolean fromHead) {
            if (fromHead) {
                teacherInfoItemList.clear();
                TeacherInfoItem teacherInfoItem = new TeacherInfoItem(ITEM_TYPE_TEACHER_INFO);
                teacherInfoItem.teacher = teacherInfo;
                teacherInfoItemList.add(teacherInfoItem);
            }
            if (teacherInfo.courses != null) {
                for (Course course : teacherInfo.courses) {
                    TeacherInfoItem teacherInfoItem = new TeacherInfoItem(ITEM_TYPE_COURSE);
                    teacherInfoItem.teacher = teacherInfo;
                    teacherInfoItem.course = course;
                    teacherInfoItemList.add(teacherInfoItem);
                }
            }
            // The whole list is redrawn after each update, for both refresh and load-more.
            notifyDataSetChanged();
        }
    }
}
