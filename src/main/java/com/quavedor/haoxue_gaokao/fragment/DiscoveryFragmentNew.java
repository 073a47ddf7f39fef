/*
 * Builds a discovery screen with a horizontal strip of hot teachers, three labels for hot
 * categories fetched from the server, a dot that marks new messages, and buttons that open search,
 * the message list, FindTeacherActivity and AskingActivity. refreshData sends the teacher request
 * and the category request. It runs when the view is created and in onStart when the shared
 * identity flag is set, while the message check runs on every onResume. Each category label stores
 * its HotCategory as a view tag, and onClick reads that tag to decide which list screen to open
 * and with what data.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.AskingActivity;
import com.quavedor.haoxue_gaokao.delegate.MessageListActivity;
import com.quavedor.haoxue_gaokao.activity.TeacherHomeActivity;
import com.quavedor.haoxue_gaokao.delegate.HotSpecialOrCourseListActivity;
import com.quavedor.haoxue_gaokao.delegate.HotTeacherListActivity;
import com.quavedor.haoxue_gaokao.delegate.base.NetworkRefreshableListActivity;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.HotCategory;
import com.quavedor.haoxue_gaokao.http.bean.Teacher;
import com.quavedor.haoxue_gaokao.notification.MessageManager;
import com.quavedor.haoxue_gaokao.search.SearchActivity;
import com.quavedor.haoxue_gaokao.teacher.FindTeacherActivity;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;

public class DiscoveryFragmentNew extends Fragment implements View.OnClickListener {


    private View rootView;
    private RecyclerView teacherList;
    TeacherAdapter teacherAdapter;
    private TextView hotTeachers, hotCourses1, hotCourses2;
    /**
     * Holds the last category tapped; onClick copies it from the label tag before opening a list.
     */
    private HotCategory category;
    private View messageIndicator;
    /**
     * Ids of the category labels in fill order. The first server category goes to hot_teachers,
     * which onClick routes to the teacher list, and the next two go to course lists.
     */
    private int[] categoryViews = {R.id.hot_teachers, R.id.hot_courses1, R.id.hot_courses2};

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_discovery_new, null);
        rootView.findViewById(R.id.search_button).setOnClickListener(this);
        rootView.findViewById(R.id.message_button).setOnClickListener(this);
        teacherList = (RecyclerView) rootView.findViewById(R.id.teacher_list);
        teacherList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Declares that the strip's size does not depend on the adapter's content.
        teacherList.setHasFixedSize(true);
        teacherAdapter = new TeacherAdapter();
        teacherList.setAdapter(teacherAdapter);

        messageIndicator = rootView.findViewById(R.id.message_indicator);
        rootView.findViewById(R.id.find_teacher).setOnClickListener(this);
        rootView.findViewById(R.id.broadcast_invitation).setOnClickListener(this);
        hotTeachers = (TextView) rootView.findViewById(R.id.hot_teachers);
        hotTeachers.setOnClickListener(this);
        hotCourses1 = (TextView) rootView.findViewById(R.id.hot_courses1);
        hotCourses1.setOnClickListener(this);
        hotCourses2 = (TextView) rootView.findViewById(R.id.hot_courses2);
        hotCourses2.setOnClickListener(this);

        // Starts both requests once the views exist, because their callbacks write into
        // teacherAdapter and the labels found above.
        refreshData();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the indicator reflects messages that arrived while another
        // screen was in front.
        NetApi.getNewMessages(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                // An info value of "0" is not parsed, but visibility is still set from
                // MessageManager's current state.
                if (!"0".equals(result.info)) {
                    MessageManager.parseMessageInfo(result.info);
                }
                messageIndicator.setVisibility(MessageManager.isNewMessageComing() ? View.VISIBLE : View.GONE);
            }

            // On failure the indicator keeps its previous visibility.
            @Override
            public void onFailure(CommonProtocol result) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        String key = "identity_changeddiscovery";
        // Uses the same key as DiscoveryFragment.onStart and clears it once the reload has
        // started, so one set flag causes one reload, in whichever fragment starts first.
        if (SharedPreferencesUtil.getBoolean(key, false)) {
            refreshData();
            SharedPreferencesUtil.saveBoolean(key, false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_button:
                SearchActivity.show(getActivity(), "");
                break;
            case R.id.message_button:
                startActivity(new Intent(getActivity(), MessageListActivity.class));
                break;
            case R.id.hot_teachers:
                // The tag stays null until loadHotCategories fills this label, so a tap before the
                // reply arrives, or on a label that received no category, does nothing.
                category = (HotCategory) v.getTag();
                if (category != null) {
                    HotTeacherListActivity.show(getActivity(), HotTeacherListActivity.class, NetworkRefreshableListActivity.Settings.build().setTitle(category.title), category);
                }
                break;
            case R.id.hot_courses1:
            // Both course labels open the same list screen and differ only in the HotCategory they
            // carry.
            case R.id.hot_courses2:
                category = (HotCategory) v.getTag();
                if (category != null) {
                    HotSpecialOrCourseListActivity.show(getActivity(), HotSpecialOrCourseListActivity.class, NetworkRefreshableListActivity.Settings.build().setTitle(category.title), category);
                }
                break;
            case R.id.find_teacher:
                FindTeacherActivity.show(getActivity());
                break;
            case R.id.broadcast_invitation:
                AskingActivity.show(getActivity(), true, null);
                break;
        }
    }

    /**
     * The two requests are independent, so either one can update the screen while the other fails.
     */
    private void refreshData() {
        loadTeachers();
        loadHotCategories();
    }

    /**
     * A failed request or a reply that does not parse leaves the labels with their layout text and
     * no tags.
     */
    private void loadHotCategories() {


        NetApi.getDiscoveryCategoryList(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                HotCategory[] hotCategories = JsonUtil.json2Bean(result.info, HotCategory[].class);
                if (hotCategories == null) {
                    return;
                }
                // fill the category labels in order, as many as there are views
                int i = 0, limit = categoryViews.length;
                for (HotCategory category : hotCategories) {

                    // Example: five categories fill the three labels, and the loop returns at the
                    // fourth. Two categories fill hot_teachers and hot_courses1 and leave
                    // hot_courses2 untouched.
                    if (i >= limit) {
                        return;
                    }
                    TextView label = (TextView) rootView.findViewById(categoryViews[i++]);
                    label.setTag(category);
                    label.setText(category.title);

                }
            }

            @Override
            public void onFailure(CommonProtocol result) {

            }
        });
    }

    private void loadTeachers() {
        // Requests hot teachers with the arguments 0 and 20. An empty or unparsable reply keeps
        // the current strip, and a failure is ignored.
        NetApi.getHotTeachers(0, 20, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                Teacher[] teachers = JsonUtil.json2Bean(result.info, Teacher[].class);
                if (teachers != null && teachers.length > 0) {
                    teacherAdapter.update(teachers);
                }
            }

            @Override
            public void onFailure(CommonProtocol result) {

            }
        });

    }

    /**
     * Inflates discovery_teacher_item for every row; TeacherViewHolder below looks up its avatar,
     * name and tag views.
     */
    class TeacherAdapter extends RecyclerView.Adapter<TeacherViewHolder> {

        Teacher[] teachers;

        void update(Teacher[] teachers) {
            this.teachers = teachers;
            notifyDataSetChanged();
        }

        @Override
        public TeacherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TeacherViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.discovery_teacher_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TeacherViewHolder holder, int position) {
            holder.bindItem(teachers[position]);
        }

        @Override
        public int getItemCount() {
            // Zero until the first non-empty reply reaches update.
            return teachers != null ? teachers.length : 0;
        }
    }

    /**
     * Binds the avatar, nickname and teach_item, and the whole row is clickable.
     */
    static class TeacherViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private SimpleDraweeView avatar;
        private TextView name, tag;
        Teacher teacher;

        public TeacherViewHolder(View itemView) {
            super(itemView);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.teacher_avatar);
            name = (TextView) itemView.findViewById(R.id.teacher_name);
            tag = (TextView) itemView.findViewById(R.id.teacher_tag);
            itemView.setOnClickListener(this);
        }

        void bindItem(Teacher teacher) {
            this.teacher = teacher;
            ImageLoader.loadImageAsync(avatar, teacher.avatar);
            name.setText(teacher.nickname);
            tag.setText(teacher.teach_item);
        }

        @Override
        public void onClick(View v) {
            // Casts the clicked view's context to Activity and opens the page for the bound
            // teacher's user_id.
            TeacherHomeActivity.showTeacherPage((Activity) v.getContext(), teacher.user_id);
        }
    }
}
