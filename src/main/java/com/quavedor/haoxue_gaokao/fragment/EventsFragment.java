/*
 * Shows a pull-to-refresh list of courses posted by followed teachers, grouped under date headers.
 * A Fetcher pages through NetApi.getAttentionList, and its success callback parses the course
 * array and hands it to EventAdapter. The list is replaced when the page index is 0 and extended
 * otherwise. Pull-down and onStart reload from the head, and pull-up loads the next page. Each row
 * is an EventViewHolder that shows a date header only when its date differs from the row before,
 * plus the teacher's avatar, name and subject, and opens the teacher's page when that header is
 * tapped.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.app.Activity;
import android.net.Uri;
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
import com.quavedor.haoxue_gaokao.activity.HotTeacherListActivity;
import com.quavedor.haoxue_gaokao.activity.TeacherHomeActivity;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Course;
import com.quavedor.haoxue_gaokao.http.bean.Teacher;
import com.quavedor.haoxue_gaokao.search.SearchActivity;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.widget.CourseItemViewHolder;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventsFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView courseListView;
    EventAdapter adapter;
    /**
     * Empty-state view, made visible only when the first page comes back with zero courses.
     */
    private View emptyView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_events, null);

        ((TextView) rootView.findViewById(R.id.title_label)).setText("关注教师的动态");

        emptyView = rootView.findViewById(R.id.empty_view);

        // The hot-teacher link and the add button both open the same hot teacher list; see
        // onClick.
        rootView.findViewById(R.id.find_hot_teachers).setOnClickListener(this);
        rootView.findViewById(R.id.search_item).setOnClickListener(this);
        rootView.findViewById(R.id.add_item).setOnClickListener(this);

        refreshRecyclerView = (CustomPullToRefreshRecyclerView) rootView.findViewById(R.id.event_list);
        courseListView = refreshRecyclerView.getRefreshableView();
        courseListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new EventAdapter();
        courseListView.setAdapter(adapter);

        // Pull-down calls fetch and pull-up calls fetchMore; whether the list is replaced or
        // extended is decided in onSuccess from the current index.
        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                eventFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                eventFetcher.fetchMore();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, the first display included, so coming back to this screen reloads
        // the list from the head.
        eventFetcher.fetch();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_hot_teachers:
            case R.id.add_item:
                HotTeacherListActivity.show(getActivity());
                break;
            case R.id.search_item:
                // Opens search with an empty query, already on the teacher tab.
                SearchActivity.show(getActivity(), "", SearchActivity.TAB_INDEX_TEACHER);
                break;
        }
    }

    /**
     * Course row with an optional date header and a teacher header above the course body that the
     * base CourseItemViewHolder binds.
     */
    static class EventViewHolder extends CourseItemViewHolder {

        TextView date, teacherName, teacherBrief, updateTime;
        View divider;
        SimpleDraweeView teacherAvatarInHeader;

        public EventViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void initViews(View rootView) {
            // The base setup runs first, and the inherited courseLabel and teacherAvatar are
            // adjusted after it. The label is kept to one line and sized to its text, and the
            // in-body avatar is hidden because the teacher already appears in the header.
            super.initViews(rootView);
            date = (TextView) itemView.findViewById(R.id.date_header);
            teacherName = (TextView) itemView.findViewById(R.id.teacher_name);
            teacherBrief = (TextView) itemView.findViewById(R.id.teacher_brief);
            updateTime = (TextView) itemView.findViewById(R.id.update_time);
            divider = itemView.findViewById(R.id.course_divider);
            teacherAvatarInHeader = (SimpleDraweeView) itemView.findViewById(R.id.teacher_avatar_in_header);

            courseLabel.setSingleLine(true);
            courseLabel.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            teacherAvatar.setVisibility(View.GONE);
            // Taps on the teacher header come back to this holder's onClick.
            rootView.findViewById(R.id.teacher_header).setOnClickListener(this);
        }

        /**
         * showHeader comes from EventAdapter.isFirstInSection, and the divider is shown and hidden
         * together with the date.
         */
        void bindData(boolean showHeader, Course model) {
            if (showHeader) {
                date.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                date.setText(model.getDateString(true));
            } else {
                date.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }

            Teacher teacher = model.teacher;
            if (teacher != null) {
                ImageLoader.loadImageAsync(teacherAvatarInHeader, teacher.avatar);
                teacherName.setText(teacher.nickname);
                teacherBrief.setText(teacher.teach_item);
            } else {
                // Clears the header when a course has no teacher, so a recycled row does not keep
                // the previous teacher's avatar and name.
                teacherAvatarInHeader.setImageURI((Uri) null);
                teacherName.setText("");
                teacherBrief.setText("");
            }
            updateTime.setText(model.getTimeString());

            // The course body itself is bound by the base class.
            bindData(model);

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.teacher_header:
                    // Opens the teacher page only when the bound course carries a teacher; any
                    // other click goes to the base handler.
                    if (course.teacher != null) {
                        TeacherHomeActivity.showTeacherPage((Activity) v.getContext(), course.teacher.user_id);
                    }
                    break;
                default:
                    super.onClick(v);
            }
        }
    }

    /**
     * Holds the loaded courses in server order, the first page followed by later pages.
     */
    class EventAdapter extends RecyclerView.Adapter<EventViewHolder> {

        private List<Course> courseList = new ArrayList<>();

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new EventViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.course_item_with_header, parent, false));
        }

        @Override
        public void onBindViewHolder(EventViewHolder holder, int position) {
            holder.bindData(isFirstInSection(position), courseList.get(position));
        }

        @Override
        public int getItemCount() {
            return courseList.size();
        }

        /**
         * A row starts a section when it is the first row or when its date string differs from the
         * row before. Example: dates A, A, B at positions 0, 1, 2 give true, false, true, so
         * headers appear above rows 0 and 2.
         */
        private boolean isFirstInSection(int position) {
            boolean firstInSection = true;
            if (position > 0) {
                Course current = courseList.get(position);
                Course last = courseList.get(position - 1);
                if (current.getDateString(false).equals(last.getDateString(false))) {
                    firstInSection = false;
                }
            }
            return firstInSection;
        }

        /**
         * fromHead clears the list before appending, so a reload replaces it while a later page
         * extends it. A full notifyDataSetChanged rebinds every row, which also refreshes headers
         * that depend on the neighbouring row.
         */
        void update(Course[] courses, boolean fromHead) {
            if (fromHead) {
                this.courseList.clear();
            }

            this.courseList.addAll(Arrays.asList(courses));
            notifyDataSetChanged();
        }
    }

    /**
     * Created with the fragment, before onCreateView and onStart, so it exists when they call it.
     * Its callbacks touch views set in onCreateView, and fetching starts only from onStart and the
     * refresh callbacks, both of which run after the views are set.
     */
    private Fetcher eventFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int current, CommonProtocol result) {
            // Ends the pull indicator first, on every response, including one whose info does not
            // parse.
            refreshRecyclerView.onRefreshComplete();
            Course[] courses = JsonUtil.json2Bean(result.info, Course[].class);

            int count = 0;
            if (courses != null) {
                // The empty view appears only for an empty first page (index 0); any non-empty
                // page, or an empty later page, hides it.
                if (current == 0 && courses.length <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                adapter.update(courses, current == 0);
                // The number of parsed courses is returned to the fetcher. It is 0 when the info
                // could not be parsed, and the list is then left untouched.
                count = courses.length;
            }

            return count;
        }

        @Override
        public int onFailure(int current, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();
            // A failure adds nothing and reports zero courses.
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int start, int offset, HttpClient.HttpCallback httpCallback) {
            // start and offset are passed unchanged to the attention-list request.
            NetApi.getAttentionList(start, offset, httpCallback);
        }
    };
}
