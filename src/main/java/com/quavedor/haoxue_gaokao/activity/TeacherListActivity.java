/*
 * Shows the teachers the user follows in a pull-to-refresh list, paging them from
 * NetApi.getAttentionTeacherList through a Fetcher whose callback fills TeacherAdapter and toggles
 * an empty view. Pull down calls fetch, pull up calls fetchMore, and onStart calls fetch each time
 * the screen becomes visible. Each row gets a TeacherViewHolder driven by an OnSwipeTouchListener:
 * a left swipe slides in an unfollow button, a right swipe hides it, and a tap opens the teacher's
 * page. Tapping unfollow sends the request, and on success the adapter removes that teacher,
 * showing the empty view once the list is empty.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.FollowedTeachers;
import com.quavedor.haoxue_gaokao.http.bean.Teacher;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.MLog;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshListView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TeacherListActivity extends BaseActivity implements View.OnClickListener {

    private TeacherAdapter adapter;
    private TextView title;
    private CustomPullToRefreshListView refreshListView;
    private ListView teacherList;
    private View emptyView;

    public static void show(Activity activity) {
        activity.startActivity(new Intent(activity, TeacherListActivity.class));
    }

    /**
     * Each callback receives the offset of the requested page, and offset 0 is handled as the
     * first page, so the adapter's list is replaced rather than appended. The int returned is the
     * number of teachers received. A failed parse or a null teacher array returns 0 and leaves the
     * list as it was.
     */
    private Fetcher teacherFetcher = new Fetcher(new Fetcher.OnFetchCallback() {

        @Override
        public int onSuccess(int offset, CommonProtocol result) {
            // Stops the pull indicator before parsing, so it ends even when the response holds no
            // usable data.
            refreshListView.onRefreshComplete();
            FollowedTeachers followedTeachers = JsonUtil.json2Bean(result.info, FollowedTeachers.class);
            if (followedTeachers != null) {
                Teacher[] data = followedTeachers.teachers;
                if (data != null) {
                    // The empty view appears only for an empty first page. Any non-empty page, and
                    // any later page even if empty, hides it.
                    if (offset == 0 && data.length <= 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    adapter.update(data, offset == 0);
                    return data.length;
                }
            }
            return 0;
        }

        @Override
        public int onFailure(int offset, CommonProtocol result) {
            // A failure only ends the refresh indicator; the list keeps what it already showed.
            refreshListView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int offset, int size, HttpClient.HttpCallback httpCallback) {
            NetApi.getAttentionTeacherList(offset, size, httpCallback);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_list);

        title = (TextView) findViewById(R.id.title_label);
        title.setText("关注的教师");

        findViewById(R.id.search_item).setVisibility(View.GONE);
        // The add button and the find-hot-teachers button both go to onClick, which treats them
        // the same.
        findViewById(R.id.add_item).setOnClickListener(this);
        findViewById(R.id.find_hot_teachers).setOnClickListener(this);
        emptyView = findViewById(R.id.empty_view);

        refreshListView = (CustomPullToRefreshListView) findViewById(R.id.teacher_list);
        // Items go into the inner ListView, not the pull-to-refresh wrapper.
        teacherList = refreshListView.getRefreshableView();
        adapter = new TeacherAdapter();
        teacherList.setAdapter(adapter);

        refreshListView.setRefreshCallback(new CustomPullToRefreshListView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                teacherFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                teacherFetcher.fetchMore();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Fetches again each time the activity becomes visible, including when the user returns
        // from a screen it opened.
        teacherFetcher.fetch();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_hot_teachers:
            case R.id.add_item:
                HotTeacherListActivity.show(TeacherListActivity.this);
                break;
        }
    }

    // 每项Item中的View
    class TeacherViewHolder implements View.OnClickListener, HttpClient.HttpCallback {
        /**
         * Position this row was last bound to.
         */
        int index;
        /**
         * Teacher currently bound. It changes whenever the recycled row is rebound to another
         * position.
         */
        Teacher teacher;
        /**
         * The teacher whose unfollow was sent last; a successful unfollow removes its row.
         */
        Teacher unfollowed;
        View rootView;
        View contentView;
        View unFollowButton;
        SimpleDraweeView teacherAvatar;
        TextView teacherLabel;
        TextView teacherBrief;
        /**
         * Pixel width by which the content slides left and from which the unfollow button slides
         * in.
         */
        private int operationPanelWidth;

        /**
         * Turns gestures on the whole row into panel actions. A tap uses whichever teacher is
         * bound at that moment.
         */
        private OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener() {
            @Override
            public void onSwipeLeft() {
                showOperationPanel();
            }

            @Override
            public void onSwipeRight() {
                dismissOperationPanel();
            }

            @Override
            public void onSingleTap() {
                TeacherHomeActivity.showTeacherPage(TeacherListActivity.this, teacher.user_id);
            }
        };

        /**
         * Built once per inflated row by TeacherAdapter.getView and kept in the row's tag, so
         * listeners are attached once per row view.
         */
        public TeacherViewHolder(View itemView) {
            rootView = itemView;
            itemView.setOnTouchListener(onSwipeTouchListener);
            operationPanelWidth = getResources().getDimensionPixelSize(R.dimen.teacher_item_operation_panel_width);

            contentView = itemView.findViewById(R.id.teacher_content_view);
            teacherAvatar = (SimpleDraweeView) itemView.findViewById(R.id.teacher_avatar);
            teacherLabel = (TextView) itemView.findViewById(R.id.teacher_name);
            teacherBrief = (TextView) itemView.findViewById(R.id.teacher_brief);
            unFollowButton = itemView.findViewById(R.id.un_follow_button);
            unFollowButton.setOnClickListener(this);
        }

        void bindItem(int index) {
            // Rows are recycled, so a panel left open for the previous teacher is closed before
            // the new data is shown.
            resetNormalView();
            this.index = index;
            teacher = adapter.teacherList.get(index);
            ImageLoader.loadImageAsync(teacherAvatar, teacher.avatar);
            teacherLabel.setText(teacher.nickname);
            teacherBrief.setText(teacher.teach_item);
        }

        private void resetNormalView() {
            unFollowButton.setVisibility(View.GONE);
            // Animates the content back to offset 0. The button's own translation is left alone
            // here, because showOperationPanel sets its start value each time.
            ObjectAnimator.ofFloat(contentView, "translationX", 0).start();
        }

        private void showOperationPanel() {
            unFollowButton.setVisibility(View.VISIBLE);
            // The button starts one panel width to the right and moves to 0 while the content
            // moves left by the same width. For example, with a 120px panel the content ends at
            // -120 and the button at 0.
            ValueAnimator rightSlideInAnimator = ObjectAnimator.ofFloat(unFollowButton, "translationX", operationPanelWidth, 0);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(rightSlideInAnimator, ObjectAnimator.ofFloat(contentView, "translationX", -operationPanelWidth));
            animatorSet.start();
        }

        private void dismissOperationPanel() {
            ValueAnimator rightSlideOutAnimator = ObjectAnimator.ofFloat(unFollowButton, "translationX", 0, operationPanelWidth);
            // The button is hidden only when the slide-out ends, so it stays visible while it
            // moves out.
            rightSlideOutAnimator.addListener(slideOutAnimatorListener);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(rightSlideOutAnimator, ObjectAnimator.ofFloat(contentView, "translationX", 0));
            animatorSet.start();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.un_follow_button:
                    // Remembers which teacher the request is for, because the row can be rebound
                    // to another teacher before the response arrives. onSuccess must remove the
                    // teacher that was actually unfollowed.
                    unfollowed = teacher;
                    NetApi.unFollowUser(teacher.user_id, this);
                    break;
            }
        }

        private Animator.AnimatorListener slideOutAnimatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                unFollowButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };

        @Override
        public void onSuccess(CommonProtocol result) {
            // Goes through the adapter so the list and the empty view update together. A failed
            // request leaves the row in place.
            adapter.remove(unfollowed);
        }

        @Override
        public void onFailure(CommonProtocol result) {

        }
    }

    class TeacherAdapter extends BaseAdapter {
        /**
         * Backing list shared with TeacherViewHolder.bindItem, which reads it by position.
         */
        List<Teacher> teacherList = new ArrayList<>();

        @Override
        public int getCount() {
            return teacherList.size();
        }

        @Override
        public Teacher getItem(int position) {
            return teacherList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, so ids shift after updates and removals.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(TeacherListActivity.this).inflate(R.layout.teacher_list_item, parent, false);
                TeacherViewHolder viewHolder = new TeacherViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            // Recycled rows reuse the holder from their tag and are rebound to the new position.
            TeacherViewHolder viewHolder = (TeacherViewHolder) convertView.getTag();
            viewHolder.bindItem(position);
            return convertView;
        }

        /**
         * When fromHead is true the list is cleared first, so a head page replaces it; otherwise
         * the page is appended. Example: 10 items plus a later page of 5 gives 15, while a head
         * page of 5 gives 5.
         */
        void update(Teacher[] data, boolean fromHead) {
            if (fromHead) {
                teacherList.clear();
            }
            // 追加数据
            teacherList.addAll(Arrays.asList(data));
            notifyDataSetChanged();
        }

        void remove(Teacher teacher) {
            // Removes the first element equal to the given teacher. notifyDataSetChanged then
            // rebinds the visible rows.
            teacherList.remove(teacher);
            notifyDataSetChanged();
            if (teacherList.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 触屏事件监听器,用于在View侧滑时获取滑动方向
     */
    static class OnSwipeTouchListener implements View.OnTouchListener {
        /**
         * Threshold in raw pixels, since it is compared with MotionEvent coordinates. It is
         * static, so every instance shares it.
         */
        private static int min_distance = 100;   // 最小识别滑动距离
        private float downX, downY, upX, upY;   // 用于记录按下和移动时的坐标
        /**
         * Keeps each gesture to at most one swipe callback, and suppresses the tap on release once
         * a swipe has fired.
         */
        private boolean swiped; // 用于标示是否已经滑动

        public void onSwipeRight() {
        }

        public void onSwipeLeft() {
        }

        public void onSwipeTop() {
        }

        public void onSwipeBottom() {
        }

        public void onSingleTap() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = MotionEventCompat.getActionMasked(event);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    swiped = false;
                    // The listener must consume DOWN for the view to keep receiving the MOVE and
                    // UP events of this gesture.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    upX = event.getX();
                    upY = event.getY();
                    // Deltas are measured from the down point, not from the previous move, so
                    // distance accumulates over the whole drag. A positive deltaX means the finger
                    // moved left.
                    float deltaX = downX - upX;
                    float deltaY = downY - upY;

                    // 水平滑动距离大于垂直滑动距离
                    if (Math.abs(deltaX) > Math.abs(deltaY)) {
                        // Example: down at x=300 and a move to x=150 with little vertical change
                        // gives deltaX=150, which is over 100, so onSwipeLeft fires once. Further
                        // moves do nothing until the next DOWN.
                        if (!swiped && Math.abs(deltaX) > min_distance) {
                            if (deltaX < 0) {
                                onSwipeRight();
                            } else {
                                onSwipeLeft();
                            }
                            swiped = true;
                        }
                    } else {
                        if (!swiped && Math.abs(deltaY) > min_distance) {
                            if (deltaY < 0) {
                                onSwipeBottom();
                            } else {
                                onSwipeTop();
                            }
                            swiped = true;
                        }
                    }
                    // Returns false until a swipe fires, leaving moves below the threshold
                    // unconsumed.
                    return swiped;
                case MotionEvent.ACTION_UP:
                    // A release with no recognised swipe counts as a tap, even after a drag
                    // shorter than min_distance.
                    if (!swiped) {
                        onSingleTap();
                        return true;
                    }
                    break;
                default:
                    // Other actions, such as cancel, are only logged and not consumed.
                    MLog.d("Event Action:", action + " | " + event.toString());
                    break;
            }

            return false;
        }
    }
}
