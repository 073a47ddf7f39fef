/*
 * Shows a pull-to-refresh list of hot teachers, loaded page by page from NetApi.getHotTeachers. A
 * Fetcher drives the paging: onCreate and pull-down call fetch, and pull-up calls fetchMore. The
 * fetcher's callbacks stop the refresh animation and hand parsed Teacher arrays to TeacherAdapter,
 * which either replaces or extends its array. Each row's TeacherViewHolder keeps its bound Teacher
 * so its click handler can follow that teacher or open their home page.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Teacher;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;

import java.util.Arrays;

public class HotTeacherListActivity extends BaseActivity {

    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView hotTeacherListView;
    private TeacherAdapter teacherAdapter;

    /**
     * Fetcher subclass whose fetchData supplies the request, while the anonymous callback turns
     * each response into adapter updates; the views it touches are assigned in onCreate before the
     * first fetch call.
     */
    private Fetcher hotTeacherFetcher = new Fetcher(new Fetcher.OnFetchCallback() {

        @Override
        public int onSuccess(int current, CommonProtocol result) {
            // Runs first so the pull animation stops whether or not the page had items.
            refreshRecyclerView.onRefreshComplete();
            Teacher[] teachers = JsonUtil.json2Bean(result.info, Teacher[].class);
            int fetchedItemsCount = 0;
            if (teachers != null && teachers.length > 0) {
                teacherAdapter.update(teachers, current == 0);
                fetchedItemsCount = teachers.length;
            }

            return fetchedItemsCount;
        }

        @Override
        public int onFailure(int current, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();

            return 0;
        }
    }) {
        @Override
        protected void fetchData(int start, int offset, HttpClient.HttpCallback httpCallback) {
            NetApi.getHotTeachers(start, offset, httpCallback);
        }
    };

    public static void show(Activity activity) {
        Intent i = new Intent(activity, HotTeacherListActivity.class);
        activity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_teacher_list);

        refreshRecyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.hot_teacher_list);
        hotTeacherListView = refreshRecyclerView.getRefreshableView();
        hotTeacherListView.setLayoutManager(new LinearLayoutManager(this));
        teacherAdapter = new TeacherAdapter();
        hotTeacherListView.setAdapter(teacherAdapter);

        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                hotTeacherFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                hotTeacherFetcher.fetchMore();
            }
        });

        // Loads the first page at once; the refresh callback above handles later pulls.
        hotTeacherFetcher.fetch();
    }


    /**
     * One row holder, reused across rows, so teacher refers to the model from the latest bindItem
     * call, which onClick relies on.
     */
    static class TeacherViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Teacher teacher;

        View rootView;
        SimpleDraweeView teacherAvatar;
        TextView teacherLabel;
        TextView courseLabel;
        TextView followButton;

        public TeacherViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;
            teacherAvatar = (SimpleDraweeView) itemView.findViewById(R.id.teacher_avatar);
            teacherLabel = (TextView) itemView.findViewById(R.id.teacher_name);
            courseLabel = (TextView) itemView.findViewById(R.id.courses);
            followButton = (TextView) itemView.findViewById(R.id.follow_button);
            // The follow button and the whole row share this listener, and onClick tells them
            // apart by view id.
            followButton.setOnClickListener(this);
            rootView.setOnClickListener(this);
        }

        void bindItem(Teacher model) {
            this.teacher = model;

            ImageLoader.loadImageAsync(teacherAvatar, model.avatar);
            teacherLabel.setText(model.nickname);
            courseLabel.setText(model.teach_item);
            // Sets only the right-hand drawable: icon_followed for followed teachers, icon_follow
            // otherwise.
            followButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, teacher.isFollowed() ? R.drawable.icon_followed : R.drawable.icon_follow, 0);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.follow_button: {
                    // Tapping the button of an already followed teacher does nothing. On success
                    // the model is marked followed and the icon is switched in place without a
                    // rebind. On either outcome the progress dialog is dismissed.
                    if (!teacher.isFollowed()) {
                        ProgressUtil.show(v.getContext(), "");
                        NetApi.followUser(teacher.user_id, new HttpClient.HttpCallback() {
                            @Override
                            public void onSuccess(CommonProtocol result) {
                                teacher.followed = 1;
                                followButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_followed, 0);
                                ProgressUtil.dismiss();
                            }

                            @Override
                            public void onFailure(CommonProtocol result) {
                                ProgressUtil.dismiss();
                            }
                        });
                    }
                }
                break;
                default: {
                    // Any click other than the follow button opens the teacher page; the cast to
                    // Activity holds because rows are inflated from this activity's context.
                    TeacherHomeActivity.showTeacherPage((Activity)rootView.getContext(), teacher.user_id);
                }
                break;
            }
        }
    }

    class TeacherAdapter extends RecyclerView.Adapter<TeacherViewHolder> {

        Teacher[] teachers;

        /**
         * When fromHead is true or nothing is loaded yet, the new array replaces the old one;
         * otherwise it is appended. Example: 10 shown plus 5 fetched gives a copyOf of length 15
         * with slots 10 to 14 null, which arraycopy then fills with the new teachers.
         */
        void update(Teacher[] teachers, boolean fromHead) {
            if (!fromHead && this.teachers != null) {
                Teacher[] all = Arrays.copyOf(this.teachers, this.teachers.length + teachers.length);
                System.arraycopy(teachers, 0, all, this.teachers.length, teachers.length);
                teachers = all;
            }
            this.teachers = teachers;
            // Redraws every row, since both replacing and appending swap the backing array.
            notifyDataSetChanged();
        }

        @Override
        public TeacherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TeacherViewHolder(LayoutInflater.from(HotTeacherListActivity.this).inflate(R.layout.hot_teacher_list_item_with_following_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(TeacherViewHolder holder, int position) {
            holder.bindItem(teachers[position]);
        }

        @Override
        public int getItemCount() {
            // Before the first non-empty page the array is null and the list shows nothing.
            return teachers != null ? teachers.length : 0;
        }
    }
}
