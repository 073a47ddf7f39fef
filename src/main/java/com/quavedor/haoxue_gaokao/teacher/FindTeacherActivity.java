/*
 * Shows a pull-to-refresh list of teachers, filtered by a subject and an ordering that the user
 * picks from two drop-down popups. The fields subjectId and orderBy hold both choices, and the
 * paged teacherFetcher reads them whenever it builds a request. Picking either one calls loadData,
 * which starts again at offset 0. The subject choice is also saved to shared preferences, so
 * onCreate restores it and TeacherFilterView reads it to highlight the current subject. Opening
 * one popup closes the other first, and each header's arrow icon shows whether its popup is open;
 * tapping a row opens that teacher's page by user id.
 */
package com.quavedor.haoxue_gaokao.teacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.TeacherHomeActivity;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Teacher;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;
import com.quavedor.haoxue_gaokao.widget.view.ViewLeft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FindTeacherActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shared-preferences key for the last chosen subject id; the filter view reads it back to
     * highlight its selection.
     */
    public static final String KEY_CHECKED_SUBJECT_ID = "checked_subject_id";
    private TextView teacherSort, teacherOrder;
    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView recyclerView;
    private TeacherAdapter adapter;
    private PopupWindow popupWindow, sortPopupWindow;
    private RelativeLayout filterLayout, sortLayout;
    /**
     * Sent unchanged with every request; it is replaced by the list index the user picks in the
     * order popup.
     */
    private int orderBy = 1;
    /**
     * Id of the current subject filter, restored from preferences in onCreate and updated whenever
     * the subject popup reports a pick.
     */
    private String subjectId;
    private TeacherFilterView teacherSortView;
    private ViewLeft viewLeft;

    public static void show(Activity activity) {
        Intent intent = new Intent(activity, FindTeacherActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_activity);
        // Falls back to "0" when no subject has ever been chosen, so the first request still
        // carries a subject id.
        subjectId = SharedPreferencesUtil.getString(KEY_CHECKED_SUBJECT_ID, "0");
        teacherSort = (TextView) findViewById(R.id.teacher_sort);
        teacherSort.setOnClickListener(this);
        teacherOrder = (TextView) findViewById(R.id.teacher_order);
        teacherOrder.setOnClickListener(this);
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.list);
        recyclerView = refreshRecyclerView.getRefreshableView();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TeacherAdapter();
        recyclerView.setAdapter(adapter);

        // Pulling down refetches from the start and replaces the rows; pulling up asks the fetcher
        // for the next page, which is appended.
        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                teacherFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                teacherFetcher.fetchMore();
            }
        });
        // The first page loads as soon as the views are wired, behind the progress dialog.
        loadData();
    }

    /**
     * Shared by the initial load and both filter changes; both fetcher callbacks dismiss the
     * progress dialog, so it closes on either outcome.
     */
    private void loadData() {
        ProgressUtil.show(this, null);
        teacherFetcher.fetch();
    }

    @Override
    public void onClick(View v) {
        // Each header first closes the other header's popup, so at most one drop-down is open at a
        // time.
        switch (v.getId()) {
            case R.id.teacher_order:
                hideSortPopWindow();
                showFilterList();
                break;
            case R.id.teacher_sort:
                hideFilterPopWindow();
                showSortList();
                break;
            default:
                break;
        }
    }

    /**
     * Order labels shown in the order popup; the index of the tapped label becomes orderBy.
     */
    private String[] items = {"默认排序", "按人气高低", "按课程多少", "按教龄长短"};

    /**
     * Toggles the order popup: a tap while it is open closes it, otherwise it opens under
     * teacherOrder with the arrow pointing up.
     */
    private void showFilterList() {
        viewLeft = new ViewLeft(this);
        viewLeft.setItems(items);
        viewLeft.setOnSelectListener(new ViewLeft.OnSelectListener() {
            @Override
            public void getValue(int position, String showText) {
                // The picked position goes straight into orderBy, so label index 2 sends orderBy 2
                // in the next request.
                orderBy = position;
                hideFilterPopWindow();
                teacherOrder.setText(showText);
                loadData();
            }
        });

        filterLayout = new RelativeLayout(this);
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        filterLayout.addView(viewLeft, rl);
        filterLayout.setBackgroundColor(ContextCompat.getColor(FindTeacherActivity.this, R.color.pure_white));
        // The PopupWindow is created only on the first open and kept in the field, so later calls
        // reuse it and hideFilterPopWindow can find it.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(filterLayout, RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setTouchable(true);
        }
        if (!popupWindow.isShowing()) {
            showPopup();
            teacherOrder.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_filter_up, 0);
        } else {
            popupWindow.dismiss();
            teacherOrder.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_filter_down, 0);
        }
    }

    private void showPopup() {
        popupWindow.showAsDropDown(teacherOrder);
    }

    /**
     * The null check covers the case where the popup has never been opened, which happens when the
     * other header is tapped first.
     */
    private void hideFilterPopWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            teacherOrder.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_filter_down, 0);
        }
    }

    /**
     * Toggles the subject popup under teacherSort in the same way as the order popup; a new
     * TeacherFilterView is built on each call and loads its subjects as it is built.
     */
    private void showSortList() {
        teacherSortView = new TeacherFilterView(this);
        teacherSortView.setOnSelectListener(new TeacherFilterView.OnSelectListener() {
            @Override
            public void getValue(String checkedSubjectId, String showText) {
                // Saved before the reload so the choice survives a restart and the filter view
                // highlights it the next time it binds.
                SharedPreferencesUtil.saveString(KEY_CHECKED_SUBJECT_ID, checkedSubjectId);
                hideSortPopWindow();
                subjectId = checkedSubjectId;
                teacherSort.setText(showText);
                loadData();
            }
        });
        sortLayout = new RelativeLayout(this);
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        sortLayout.addView(teacherSortView, rl);
        sortLayout.setBackgroundColor(ContextCompat.getColor(FindTeacherActivity.this, R.color.pure_white));
        if (sortPopupWindow == null) {
            sortPopupWindow = new PopupWindow(sortLayout, RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT, true);
            sortPopupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
            sortPopupWindow.setFocusable(false);
            sortPopupWindow.setOutsideTouchable(true);
            sortPopupWindow.setTouchable(true);
        }
        if (!sortPopupWindow.isShowing()) {
            showSortPopup();
            teacherSort.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_filter_up, 0);
        } else {
            hideSortPopWindow();
            teacherSort.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_filter_down, 0);
        }
    }

    private void showSortPopup() {
        sortPopupWindow.showAsDropDown(teacherSort);
    }

    /**
     * Closes the subject popup and resets its arrow; does nothing when the popup was never built
     * or is already closed.
     */
    private void hideSortPopWindow() {
        if (sortPopupWindow != null && sortPopupWindow.isShowing()) {
            sortPopupWindow.dismiss();
            teacherSort.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_filter_down, 0);
        }
    }

    /**
     * Offset 0 is a fresh load that replaces the list; any other offset appends a further
     * page.
     */
    Fetcher teacherFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int current, CommonProtocol result) {
            // Both callbacks end the pull-to-refresh and progress states first, so the spinner
            // clears even when the reply cannot be parsed.
            ProgressUtil.dismiss();
            refreshRecyclerView.onRefreshComplete();
            // A null result, for example unparsable info, changes no rows and reports 0 items to
            // the fetcher.
            Teacher[] teachers = JsonUtil.json2Bean(result.info, Teacher[].class);
            if (teachers != null) {
                // Only a reply for offset 0 clears the list: a refresh after 20 rows leaves just
                // the new page, while a reply at offset 20 adds to those rows.
                adapter.update(teachers, current == 0);
                return teachers.length;
            }
            return 0;
        }

        @Override
        public int onFailure(int current, CommonProtocol result) {
            ProgressUtil.dismiss();
            refreshRecyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int start, int size, HttpClient.HttpCallback httpCallback) {
            // subjectId and orderBy are read when each request is sent, so changing them and then
            // calling loadData applies the new filter.
            NetApi.getTeacherListInSort(subjectId, orderBy, start, size, httpCallback);
        }
    };


    /**
     * Holds one row's views and the Teacher last bound to it, so a click on a recycled row opens
     * the teacher it currently shows.
     */
    class TeacherViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View rootView;
        SimpleDraweeView teacherAvatar;
        TextView teacherLabel, teacherBrief, courseNum, freeCourseNum;
        Teacher teacher;
        String brief;

        public TeacherViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            teacherAvatar = (SimpleDraweeView) itemView.findViewById(R.id.teacher_avatar);
            teacherLabel = (TextView) itemView.findViewById(R.id.teacher_name);
            teacherBrief = (TextView) itemView.findViewById(R.id.teacher_brief);
            courseNum = (TextView) itemView.findViewById(R.id.course_num);
            freeCourseNum = (TextView) itemView.findViewById(R.id.free_course_num);
            itemView.setOnClickListener(this);
        }

        /**
         * The brief is rebuilt from empty on each bind: with teach_item "Math" and seniority 5 it
         * reads "Math , 5 年教龄", and with an empty teach_item just "5 年教龄".
         */
        void bindItem(Teacher t) {
            teacher = t;
            ImageLoader.loadImageAsync(teacherAvatar, t.avatar);
            teacherLabel.setText(t.nickname);
            brief = "";
            if (!TextUtils.isEmpty(t.teach_item)) {
                brief += t.teach_item + " , ";
            }
            brief += t.seniority + " 年教龄";
            teacherBrief.setText(brief);
            courseNum.setText("课程 : " + t.course_num + " , ");
            freeCourseNum.setText("免费课 : " + t.free_course);
        }

        @Override
        public void onClick(View v) {
            // Uses the teacher from the latest bindItem call; the list only shows rows after they
            // are bound, so the field is set by the time a row can be clicked.
            TeacherHomeActivity.showTeacherPage(FindTeacherActivity.this, teacher.user_id);
        }
    }

    class TeacherAdapter extends RecyclerView.Adapter<TeacherViewHolder> {

        /**
         * Rows accumulate across pages until an update with fromHead set clears them.
         */
        List<Teacher> teacherList = new ArrayList<>();

        /**
         * teachers must not be null; the caller checks this. fromHead clears the old rows so a
         * refresh does not duplicate them.
         */
        void update(Teacher[] teachers, boolean fromHead) {
            if (fromHead) teacherList.clear();
            teacherList.addAll(Arrays.asList(teachers));
            // A full refresh rather than a ranged insert; this is simpler, and the list is cleared
            // and refilled on every filter change anyway.
            notifyDataSetChanged();
        }

        @Override
        public TeacherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(FindTeacherActivity.this)
                    .inflate(R.layout.find_teacher_item_layput, parent, false);
            return new TeacherViewHolder(view);

        }

        @Override
        public void onBindViewHolder(TeacherViewHolder holder, int position) {
            // Position indexes straight into teacherList, whose size getItemCount reports, so
            // every bound position is in range.
            holder.bindItem(teacherList.get(position));
        }

        @Override
        public int getItemCount() {
            return teacherList.size();
        }
    }
}
