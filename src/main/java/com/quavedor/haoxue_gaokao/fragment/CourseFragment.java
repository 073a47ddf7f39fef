/*
 * Shows one teacher's courses in a pull-to-refresh list that loads page by page. A Fetcher asks
 * NetApi for a page; its success callback parses the JSON info into Course objects and passes them
 * to the adapter. The adapter replaces the list when current is 0 and appends otherwise. Pulling
 * down or starting the fragment calls fetch(), and pulling up calls fetchMore(). Tapping a row
 * opens CourseDetailActivity for that course.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.CourseDetailActivity;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Course;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CourseFragment extends FragmentDelegate {

    private CustomPullToRefreshRecyclerView recyclerView;
    private RecyclerView courseListView;
    private CourseAdapter courseAdapter;
    private String teacherId;

    /**
     * Each callback returns how many courses arrived to the Fetcher, 0 on failure. Both callbacks
     * stop the refresh indicator first, so it doesn't keep spinning.
     */
    private Fetcher courseFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int current, CommonProtocol result) {
            recyclerView.onRefreshComplete();
            int loadCount = 0;
            Course[] courses = JsonUtil.json2Bean(result.info, Course[].class);
            // If parsing yields null, the list is left as it is and 0 is reported.
            if (courses != null) {
                // current == 0 marks the first page: a refresh clears the old rows before adding
                // new ones, while later pages append.
                courseAdapter.update(courses, current == 0);
                loadCount = courses.length;
            }
            return loadCount;
        }

        @Override
        public int onFailure(int current, CommonProtocol result) {
            recyclerView.onRefreshComplete();
            return 0;
        }
    }) {

        @Override
        protected void fetchData(int current, int pageSize, HttpClient.HttpCallback httpCallback) {
            // teacherId is read when each request is made, so setTeacherId must run before onStart
            // triggers the first fetch; otherwise the request carries null.
            NetApi.getTeacherCourseList(teacherId, current, pageSize, httpCallback);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_course_list, null);
        // The layout's root view must itself be the CustomPullToRefreshRecyclerView, or this cast
        // fails.
        recyclerView = (CustomPullToRefreshRecyclerView) rootView;
        courseListView = recyclerView.getRefreshableView();
        // Adapter changes don't alter the RecyclerView's own size, so it can skip a full relayout
        // when items change.
        courseListView.setHasFixedSize(true);

        courseListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        courseAdapter = new CourseAdapter();
        courseListView.setAdapter(courseAdapter);

        recyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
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

    @Override
    public String getTitle() {
        return "课程";
    }

    @Override
    public void setTeacherId(String teacherId) {
        this.teacherId = teacherId;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the fragment reloads its courses.
        courseFetcher.fetch();
    }

    class CourseAdapter extends RecyclerView.Adapter<CourseViewHolder> {
        List<Course> courseList = new ArrayList<>();

        void update(Course[] courses, boolean fromHead) {
            if (fromHead) {
                courseList.clear();
            }
            // addAll copies the entries into the adapter's own list. notifyDataSetChanged then
            // redraws every row because no positions are tracked.
            courseList.addAll(Arrays.asList(courses));
            notifyDataSetChanged();
        }

        @Override
        public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_course_item_layout, parent, false);
            return new CourseViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CourseViewHolder holder, int position) {
            holder.bindData(courseList.get(position));
        }

        @Override
        public int getItemCount() {
            return courseList.size();
        }
    }


    class CourseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView playDuration;
        private TextView studyNum;
        private TextView courseName;
        private TextView coursePrice;

        private Course course;

        public CourseViewHolder(View itemView) {
            super(itemView);
            playDuration = (TextView) itemView.findViewById(R.id.play_duration);
            studyNum = (TextView) itemView.findViewById(R.id.learn_count);
            courseName = (TextView) itemView.findViewById(R.id.course_name);
            coursePrice = (TextView) itemView.findViewById(R.id.course_price);
            itemView.setOnClickListener(this);
        }

        public void bindData(Course course) {
            this.course = course;
            courseName.setText(course.name);
            // HTML font tags colour the count and the label separately: study_num 120 shows as
            // "120 人学过", with the number in the first colour.
            String study = "<font color=#2BCAD9>" + course.study_num + "</font> <font color=#666666>人学过</font> <font color=#2BCAD9>";
            studyNum.setText(Html.fromHtml(study));
            playDuration.setText(course.duration);
            // Both branches set the text and the background because holders are recycled. A paid
            // row reused for a free course must lose its price. A free row reused for a paid
            // course must lose its icon, which background resource 0 removes.
            if (course.isFree()) {
                coursePrice.setText("");
                coursePrice.setBackgroundResource(R.drawable.icon_cost_free);
            } else {
                coursePrice.setBackgroundResource(0);
                coursePrice.setText(course.getPriceString());
            }
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                // There is only a default branch, so any click on the row opens the detail screen
                // for the course last bound to this holder.
                default:
                    CourseDetailActivity.show(getActivity(), course.course_id, course.name);
                    break;
            }
        }
    }

}
