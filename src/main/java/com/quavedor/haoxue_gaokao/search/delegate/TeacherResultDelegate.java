/*
 * Supplies the teacher side of the search screen: it requests teacher results for a keyword,
 * parses them together with the server's matched keywords, and binds each teacher into a row.
 * Tapping a row opens that teacher's page. As with courses, transformData sets the keywords that
 * bindItemView highlights, so parsing must come before binding. Teachers have no hot-search list.
 */
package com.quavedor.haoxue_gaokao.search.delegate;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.TeacherHomeActivity;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.SearchTeacher;
import com.quavedor.haoxue_gaokao.http.bean.Teacher;
import com.quavedor.haoxue_gaokao.search.SearchFragment;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;

import java.util.Arrays;
import java.util.List;

/**
 * 老师搜索结果委派类
 */
public class TeacherResultDelegate implements SearchFragment.SearchDelegate<Teacher> {
    /**
     * Set by transformData and read by every TeacherItemDelegate; null until a response parses.
     */
    private String[] keywords;

    @Override
    public void fetchData(String keyword, int start, int offset, HttpClient.HttpCallback httpCallback) {
        NetApi.search(start, offset, keyword, NetApi.SEARCH_TYPE_TEACHER, httpCallback);
    }

    @Override
    public View inflateItemView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.teacher_list_item, parent, false);
    }

    @Override
    public SearchFragment.SearchItemDelegate getItemDelegate() {
        return new TeacherItemDelegate();
    }

    /**
     * No hot list exists for teachers. Both views are hidden and false is returned at once, with
     * no request made.
     */
    @Override
    public boolean showHotSearchResult(TextView label, ViewGroup panel) {
        label.setVisibility(View.GONE);
        panel.setVisibility(View.GONE);
        return false;
    }

    @Override
    public List<Teacher> transformData(String result) {
        // Returns null on a parse failure, leaving the earlier keywords in place. Otherwise it
        // returns a fixed-size list backed by the parsed array.
        SearchTeacher searchTeacher = JsonUtil.json2Bean(result, SearchTeacher.class);
        List<Teacher> teacherList = null;
        if (searchTeacher != null) {
            keywords = searchTeacher.keywords;
            teacherList = Arrays.asList(searchTeacher.teachers);
        }
        return teacherList;
    }

    /**
     * One instance per row. It keeps the bound teacher so the row click opens that teacher's page.
     */
    class TeacherItemDelegate implements SearchFragment.SearchItemDelegate<Teacher>, View.OnClickListener {
        Teacher teacher;
        private SimpleDraweeView teacherAvatar;
        private TextView teacherLabel;
        private TextView teacherBrief;

        @Override
        public void onItemViewCreated(View itemView) {
            teacherAvatar = (SimpleDraweeView) itemView.findViewById(R.id.teacher_avatar);
            teacherLabel = (TextView) itemView.findViewById(R.id.teacher_name);
            teacherBrief = (TextView) itemView.findViewById(R.id.teacher_brief);
            itemView.setOnClickListener(this);
        }

        @Override
        public void bindItemView(Teacher teacher) {
            this.teacher = teacher;
            String teacherName = teacher.nickname;
            ImageLoader.loadImageAsync(teacherAvatar, teacher.avatar);

            // Same highlighting as for courses. Each key is wrapped in a colored font tag, which
            // Html.fromHtml then renders.
            for (String key : keywords) {
                teacherName = teacherName.replace(key, "<font color=#2ACBD8>" + key + "</font>");
            }
            teacherLabel.setText(Html.fromHtml(teacherName));

            // An empty teach_item clears the brief a recycled row showed.
            if (!TextUtils.isEmpty(teacher.teach_item)) {
                teacherBrief.setText(teacher.teach_item);
            } else {
                teacherBrief.setText("");
            }
        }

        @Override
        public void onClick(View v) {
            // The row's context must be an Activity. The page opened is for the teacher last bound
            // to this row.
            TeacherHomeActivity.showTeacherPage(((Activity) v.getContext()), teacher.user_id);
        }
    }
}
