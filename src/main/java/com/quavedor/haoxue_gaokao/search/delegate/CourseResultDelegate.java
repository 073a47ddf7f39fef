/*
 * Supplies the course side of the search screen: it requests course results for a keyword, parses
 * the response into courses plus the server's matched keywords, and binds each course into a list
 * row. transformData stores those keywords in the shared keywords field, and each
 * CourseItemDelegate reads that field in bindItemView to highlight matches. Results must therefore
 * be transformed before any row is bound. Before a search, showHotSearchResult fills a panel with
 * hot-course keywords fetched asynchronously, and tapping one starts a new search for that
 * keyword.
 */
package com.quavedor.haoxue_gaokao.search.delegate;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.CourseDetailActivity;
import com.quavedor.haoxue_gaokao.activity.TeacherHomeActivity;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Course;
import com.quavedor.haoxue_gaokao.http.bean.HotCourse;
import com.quavedor.haoxue_gaokao.http.bean.SearchCourse;
import com.quavedor.haoxue_gaokao.search.SearchActivity;
import com.quavedor.haoxue_gaokao.search.SearchFragment;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;

import java.util.Arrays;
import java.util.List;

/**
 * 视频搜索结果委派类
 */
public class CourseResultDelegate implements SearchFragment.SearchDelegate<Course> {
    /**
     * Matched keywords from the latest parsed response, null until transformData first succeeds.
     * bindItemView loops over it, so it must be set before rows are bound.
     */
    private String[] keywords;
    /**
     * Shared by every hot-search tag. Each tag carries its keyword as its view tag, which is read
     * back here; the tag's context must be a FragmentActivity for the cast to succeed.
     */
    private View.OnClickListener onTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SearchActivity.show((FragmentActivity) v.getContext(), (String) v.getTag());
        }
    };

    @Override
    public void fetchData(String keyword, int start, int offset, HttpClient.HttpCallback httpCallback) {
        // Uses the common search endpoint, with the course search type passed alongside the paging
        // arguments.
        NetApi.search(start, offset, keyword, NetApi.SEARCH_TYPE_COURSE, httpCallback);
    }

    @Override
    public List<Course> transformData(String result) {
        // A response that does not parse returns null and leaves the previous keywords in place.
        // Otherwise the list is a fixed-size view over the parsed array, so callers can't add to
        // it or remove from it.
        SearchCourse searchCourse = JsonUtil.json2Bean(result, SearchCourse.class);
        List<Course> courseList = null;
        if (searchCourse != null) {
            keywords = searchCourse.keywords;
            courseList = Arrays.asList(searchCourse.courses);
        }
        return courseList;
    }

    @Override
    public View inflateItemView(ViewGroup parent) {
        // attachToRoot is false, so the parent only supplies layout params and the caller adds the
        // view itself.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.course_list_item_view, parent, false);
    }

    @Override
    public SearchFragment.SearchItemDelegate<Course> getItemDelegate() {
        return new CourseItemDelegate();
    }

    @Override
    public boolean showHotSearchResult(final TextView label, final ViewGroup hotSearchPanel) {
        // The request runs asynchronously and true is returned at once; the label and panel are
        // shown or hidden later, in the callback.
        NetApi.getHotCourses(new HttpClient.HttpCallback() {
            @Override
            public void onFailure(CommonProtocol result) {
                label.setVisibility(View.GONE);
                hotSearchPanel.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(CommonProtocol result) {
                HotCourse[] hotCourses = JsonUtil.json2Bean(result.info, HotCourse[].class);
                // A null or empty array hides both views, the same as a request failure.
                if (hotCourses != null && hotCourses.length > 0) {
                    for (HotCourse hotCourse : hotCourses) {
                        // Each keyword gets its own inflated tag appended to the panel. The
                        // keyword is also stored as the view tag so the shared listener can read
                        // it.
                        TextView tagView = (TextView) LayoutInflater.from(hotSearchPanel.getContext())
                                .inflate(R.layout.course_candidate_tag_view, hotSearchPanel, false);
                        hotSearchPanel.addView(tagView);
                        String tag = hotCourse.keyword;
                        tagView.setText(tag);
                        tagView.setTag(tag);
                        tagView.setOnClickListener(onTagClickListener);
                    }
                    label.setVisibility(View.VISIBLE);
                    hotSearchPanel.setVisibility(View.VISIBLE);
                } else {
                    label.setVisibility(View.GONE);
                    hotSearchPanel.setVisibility(View.GONE);
                }
            }
        });
        return true;
    }

    /**
     * Holds the views of one row and the course last bound into it. It also acts as the click
     * listener for both the row and the teacher avatar.
     */
    class CourseItemDelegate implements SearchFragment.SearchItemDelegate<Course>, View.OnClickListener {
        protected Course course;
        protected TextView courseLabel;
        private TextView duration;
        private TextView likedCount;
        private TextView favoriteCount;
        private TextView commentCount;
        private TextView viewCount;
        private SimpleDraweeView teacherAvatar;
        private TextView costView;

        @Override
        public void onItemViewCreated(View itemView) {
            // Views are looked up once per row here, so bindItemView only has to set content on a
            // recycled row.
            courseLabel = (TextView) itemView.findViewById(R.id.course_label);
            duration = (TextView) itemView.findViewById(R.id.play_time);
            costView = (TextView) itemView.findViewById(R.id.course_cost);
            likedCount = (TextView) itemView.findViewById(R.id.liked_button);
            favoriteCount = (TextView) itemView.findViewById(R.id.favorite_button);
            commentCount = (TextView) itemView.findViewById(R.id.comment_button);
            viewCount = (TextView) itemView.findViewById(R.id.view_count);
            teacherAvatar = (SimpleDraweeView) itemView.findViewById(R.id.teacher_avatar);

            teacherAvatar.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void bindItemView(Course course) {
            this.course = course;
            String courseName = course.name;
            for (String key : keywords) {
                // The key is matched literally. Example: the key 函数 in 三角函数 gives
                // 三角<font color=#2ACBD8>函数</font>.
                courseName = courseName.replace(key, "<font color=#2ACBD8>" + key + "</font>");
            }
            courseLabel.setText(Html.fromHtml(courseName));

            duration.setText(course.duration);
            // Counts are turned into strings first, since TextView.setText(int) would treat an int
            // as a string resource id.
            commentCount.setText(course.comment_num + "");
            favoriteCount.setText(course.collect_num + "");
            likedCount.setText(course.praise_num + "");
            viewCount.setText(course.study_num + "");

            // Each branch undoes the other's state, because a recycled row may still carry the
            // free icon or a price from its previous course.
            if (course.isFree()) {
                costView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_cost_free, 0, 0, 0);
                costView.setText("");
            } else {
                costView.setCompoundDrawables(null, null, null, null);
                // 设置文字
                costView.setText(course.getPriceString());
            }

            // The avatar is loaded only when the course has a teacher; the same check guards the
            // avatar click in onClick.
            if (teacherAvatar != null && course.teacher != null) {
                ImageLoader.loadImageAsync(teacherAvatar, course.teacher.avatar);
            }
        }

        @Override
        public void onClick(View v) {
            // 获取Activity
            Activity activity = (Activity) v.getContext();
            // The avatar opens the teacher's page. The only other view with this listener, the row
            // itself, opens the course detail page for the bound course.
            switch (v.getId()) {
                case R.id.teacher_avatar:
                    if (course.teacher != null) {
                        TeacherHomeActivity.showTeacherPage(activity, course.teacher.user_id);
                    }
                    break;
                default:
                    CourseDetailActivity.show(activity, course.course_id, course.name);
                    break;
            }
        }
    }
}
