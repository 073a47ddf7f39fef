/*
 * Lists courses in a pull-to-refresh RecyclerView, either for one knowledge point (subject id) or
 * for one course type. The four showCourseList launchers each set a different mix of extras.
 * onCreate reads those extras and picks the header from a Subject, else from a CategoryInfo, else
 * from the plain title. A jump_to extra with no subject id starts an extra request for the
 * subject's details. Paging runs through courseFetcher: pull-down calls fetch, pull-up calls
 * fetchMore, and fetchData picks the endpoint from subjectId first, then courseType. Results
 * replace the list when loading from the head and append to it otherwise.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Course;
import com.quavedor.haoxue_gaokao.http.bean.Subject;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.widget.CourseItemViewHolder;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;
import com.quavedor.haoxue_gaokao.widget.view.TitleBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 显示知识点课程列表
 */
public class CourseListActivity extends BaseActivity {

    /**
     * These keys must match between the showCourseList launchers and the reads in onCreate.
     */
    private static final String KEY_CATEGORY_INFO = "category_info";
    private static final String KEY_TITLE = "title";
    private static final String KEY_COURSE_TYPE = "course_type";
    private static final String KEY_SUBJECT_ID = "subject_id";
    private static final String KEY_SUBJECT = "subject";

    private TitleBar titleBar;
    private TextView subjectLabel;

    /**
     * 按知识点 ID 显示课程列表
     */
    public static void showCourseList(Activity activity, String subjectId, CategoryInfo categoryInfo) {
        // No course type is set, so onCreate reads -1 and fetchData uses the subject id alone.
        Intent intent = new Intent();
        intent.setClass(activity, CourseListActivity.class);
        intent.putExtra(KEY_SUBJECT_ID, subjectId);
        intent.putExtra(KEY_CATEGORY_INFO, categoryInfo);
        activity.startActivity(intent);
    }

    /**
     * 按课程类型显示课程列表
     */
    public static void showCourseList(Activity activity, int courseType, CategoryInfo categoryInfo) {
        Intent intent = new Intent();
        intent.setClass(activity, CourseListActivity.class);
        intent.putExtra(KEY_COURSE_TYPE, courseType);
        intent.putExtra(KEY_CATEGORY_INFO, categoryInfo);
        activity.startActivity(intent);
    }

    /**
     * 按课程类型显示课程列表,并指定标题
     */
    public static void showCourseList(Activity activity, int courseType, String title) {
        // With neither a subject nor a category, this title is the only header text, and no count
        // line is filled in.
        Intent intent = new Intent();
        intent.setClass(activity, CourseListActivity.class);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_COURSE_TYPE, courseType);
        activity.startActivity(intent);
    }

    /**
     * 显示特定知识点的课程列表
     */
    public static void showCourseList(Activity activity, Subject subject) {
        // The Parcelable Subject supplies the title and counts, and onCreate copies its id into
        // subjectId for fetching.
        Intent intent = new Intent();
        intent.setClass(activity, CourseListActivity.class);
        intent.putExtra(KEY_SUBJECT, subject);
        activity.startActivity(intent);
    }

    // 分类信息
    private CategoryInfo categoryInfo;

    /**
     * -1 when the extra is missing; fetchData uses the type only when it is greater than 0.
     */
    private int courseType;
    private String subjectId;
    private Subject subject;
    private String title;

    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView courseList;

    /**
     * Parcel order is label, courseCount, learntCount in both writeToParcel and the Parcel
     * constructor; changing the order in one requires the same change in the other.
     */
    public static class CategoryInfo implements Parcelable {

        // 分类名称
        public String label;

        // 课程数量
        public int courseCount;

        // 学习次数
        public int learntCount;

        @Override
        public int describeContents() {
            // Holds no file descriptors, so 0.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(label);
            dest.writeInt(courseCount);
            dest.writeInt(learntCount);
        }

        public static final Creator<CategoryInfo> CREATOR = new Creator<CategoryInfo>() {
            @Override
            public CategoryInfo createFromParcel(Parcel in) {
                return new CategoryInfo(in);
            }

            @Override
            public CategoryInfo[] newArray(int size) {
                return new CategoryInfo[size];
            }
        };

        public CategoryInfo() {

        }

        private CategoryInfo(Parcel in) {
            label = in.readString();
            courseCount = in.readInt();
            learntCount = in.readInt();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_list);

        titleBar = (TitleBar) findViewById(R.id.subject_title);
        Intent intent = getIntent();
        if (intent != null) {
            subjectId = intent.getStringExtra(KEY_SUBJECT_ID);

            // jump_to is used only when no subject id extra is present. subjectId is set at once,
            // so the first fetch below already uses it while the details request is still pending.
            if (TextUtils.isEmpty(subjectId) && intent.hasExtra("jump_to")) {
                // 通过 jump_to 参数跳转时,从服务器获取知识点详情
                subjectId = intent.getStringExtra("jump_to");
                NetApi.getKnowledgeDetail(subjectId, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(CommonProtocol result) {
                        Subject subject = JsonUtil.json2Bean(result.info, Subject.class);
                        titleBar.setTitle(subject.name);
                        subjectLabel.setVisibility(View.VISIBLE);
                        // Example: course_num 12 and study_num 340 render as "12 个微课, 340 次学习",
                        // with the numbers in #2BCAD9 and the words in #666666.
                        String html = "<font color=#2BCAD9>" + subject.course_num + "</font> <font color=#666666>个微课,</font> <font color=#2BCAD9>" + subject.study_num + "</font> <font color=#666666>次学习</font>";
                        subjectLabel.setText(Html.fromHtml(html));

                    }

                    @Override
                    public void onFailure(CommonProtocol result) {

                    }
                });
            }
            // These are read after the jump_to handling, so a Subject extra can still override
            // subjectId further down.
            courseType = intent.getIntExtra(KEY_COURSE_TYPE, -1);
            title = intent.getStringExtra(KEY_TITLE);
            categoryInfo = intent.getParcelableExtra(KEY_CATEGORY_INFO);
            subject = intent.getParcelableExtra(KEY_SUBJECT);
        }

        subjectLabel = (TextView) findViewById(R.id.subject_info);
        // The plain title is set first and then overwritten, by the subject name if there is one,
        // else by the category label.
        titleBar.setTitle(title);
        if (subject != null) {
            subjectLabel.setVisibility(View.VISIBLE);
            // When a Subject is present, its id replaces any subject id or jump_to value read
            // earlier.
            subjectId = subject.id;
            titleBar.setTitle(subject.name);
            String html = "<font color=#2BCAD9>" + subject.course_num + "</font> <font color=#666666>个微课,</font> <font color=#2BCAD9>" + subject.study_num + "</font> <font color=#666666>次学习</font>";
            subjectLabel.setText(Html.fromHtml(html));
        } else if (categoryInfo != null) {
            titleBar.setTitle(categoryInfo.label);
            String html = "<font color=#2BCAD9>" + categoryInfo.courseCount + "</font> <font color=#666666>个微课,</font> <font color=#2BCAD9>" + categoryInfo.learntCount + "</font> <font color=#666666>次学习</font>";
            subjectLabel.setText(Html.fromHtml(html));
        }
        refreshRecyclerView
                = (CustomPullToRefreshRecyclerView) findViewById(R.id.course_list);
        // The list, layout manager and adapter are attached to the inner view the pull-to-refresh
        // wrapper exposes.
        courseList = refreshRecyclerView.getRefreshableView();

        // 优化, 当固定条目时,保持固定(提高性能)
        courseList.setHasFixedSize(true);
        courseList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CourseAdapter();
        courseList.setAdapter(adapter);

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
        // The first load runs only after the adapter exists, because onSuccess writes into it.
        courseFetcher.fetch();
    }

    /**
     * The field is initialised when the activity is constructed, before onCreate, but its
     * callbacks run only after onCreate calls fetch. Each callback returns the number of courses
     * received: 0 on failure or when parsing gives null.
     */
    private Fetcher courseFetcher = new Fetcher(  // 课程列表获取驱动
            new Fetcher.OnFetchCallback() {

                @Override
                public int onSuccess(int current, CommonProtocol result) {
                    refreshRecyclerView.onRefreshComplete();
                    Course[] courses = JsonUtil.json2Bean(result.info, Course[].class);
                    int newCount = 0;
                    if (courses != null) {
                        // current == 0 is treated as a load from the head, so the list is
                        // replaced; any other value appends. For example, 10 courses at 0 replace
                        // the list, and 10 more at 10 bring it to 20.
                        adapter.update(courses, current == 0);
                        newCount = courses.length;
                    }
                    return newCount;
                }

                @Override
                public int onFailure(int current, CommonProtocol result) {

                    // The refresh indicator is stopped in both outcomes, and a failure leaves the
                    // current items in place.
                    refreshRecyclerView.onRefreshComplete();
                    return 0;
                }
            }) {

        @Override
        protected void fetchData(int position, int num, HttpClient.HttpCallback callback) {
            // 调用课程列表
            if (!TextUtils.isEmpty(subjectId)) {
                // The subject id takes priority over the course type. If the id is empty and the
                // type is not positive, no request is made and the callback is not invoked.
                NetApi.getCourseList(subjectId, position, num, callback);
            } else if (courseType > 0) {
                // 更多推荐
                NetApi.getMoreFeaturedCourses(courseType, position, num, callback);
            }
        }
    };
    CourseAdapter adapter;

    class CourseAdapter extends RecyclerView.Adapter<CourseItemViewHolderWithSingleLineLabel> {

        /**
         * This list shadows the activity's RecyclerView field of the same name, so inside the
         * adapter courseList always means the data.
         */
        List<Course> courseList = new ArrayList<>();

        void update(Course[] courses, boolean fromHead) {
            // fromHead clears the old items first. Otherwise courses are appended in order.
            if (fromHead) {
                courseList.clear();
            }
            // addAll copies the array's elements into the list, which owns them from then on.
            courseList.addAll(Arrays.asList(courses));
            // The whole list is redrawn on every update, whether items were replaced or appended.
            notifyDataSetChanged();
        }

        @Override
        public CourseItemViewHolderWithSingleLineLabel onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent for layout params but not attached, as RecyclerView
            // requires.
            return new CourseItemViewHolderWithSingleLineLabel(LayoutInflater.from(CourseListActivity.this).inflate(R.layout.course_list_item_view, parent, false));
        }

        @Override
        public void onBindViewHolder(CourseItemViewHolderWithSingleLineLabel holder, int position) {
            holder.bindData(courseList.get(position));
        }

        @Override
        public int getItemCount() {
            return courseList.size();
        }
    }

    /**
     * Reuses the shared course item holder but keeps the inherited courseLabel on one line, sized
     * to its text.
     */
    static class CourseItemViewHolderWithSingleLineLabel extends CourseItemViewHolder {

        public CourseItemViewHolderWithSingleLineLabel(View itemView) {
            super(itemView);
        }

        @Override
        protected void initViews(View itemView) {
            super.initViews(itemView);
            courseLabel.setSingleLine(true);
            courseLabel.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

}
