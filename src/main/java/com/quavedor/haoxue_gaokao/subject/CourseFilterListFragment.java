/*
 * Shows the courses under one knowledge id as a pull-to-refresh list. Two tabs switch between all
 * and free courses, and a dropdown picks the sort order. The filter and orderBy fields hold the
 * current choices, and courseFetcher reads them together with knowledgeId each time it requests a
 * page, so every change takes effect by calling fetch again. Successful pages go to CourseAdapter,
 * which replaces its list for the first page and appends later ones. The sort dropdown is a
 * PopupWindow that closes when a tab is tapped, when a sort is chosen, or when the fragment stops
 * being visible to the user.
 */
package com.quavedor.haoxue_gaokao.subject;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Course;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.widget.CourseItemViewHolder;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;
import com.quavedor.haoxue_gaokao.widget.view.ViewLeft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 用于显示学科知识下课程列表的片段
 *
 */
public final class CourseFilterListFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument key under which newInstance stores the knowledge id that onCreate reads back.
     */
    private static final String KEY_KNOWLEDGE_ID = "knowledge_id";
    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView recyclerView;
    private CourseAdapter adapter;
    private String knowledgeId;
    /**
     * Tab text colours, resolved in onCreate. switchTab needs them, so they must be set before
     * onCreateView runs.
     */
    int fontGray, fontBlue;

    private static final int ALL_SPECIALS = 1; //全部课程
    private static final int FREE_SPECIALS = 2; //免费课程

    private TextView defaultSort, freeSort, allSort;

    private RelativeLayout layout;
    private ViewLeft viewLeft;
    private PopupWindow popupWindow;
    /**
     * Sort labels shown in the dropdown. The text before the first colon becomes the sort button's
     * label.
     */
    private String[] items = {"默认排序", "学习次数：由多到少", "发布时间：由新到旧", "价格：由高到低", "价格：由低到高"};

    /**
     * Sort choice sent to the server. It is replaced by the position ViewLeft reports when a sort
     * item is picked.
     */
    private int orderBy = 1;
    // 1:全部课程 2:免费专辑
    private int filter = ALL_SPECIALS;

    /**
     * Instances must be built here, since onCreate reads the id from the arguments and
     * getArguments() would otherwise be null.
     */
    public static CourseFilterListFragment newInstance(String knowledgeId) {
        final CourseFilterListFragment courseFilterListFragment = new CourseFilterListFragment();
        // The id is kept in the arguments too, for a fragment the system rebuilds.
        Bundle args = new Bundle();
        args.putString(KEY_KNOWLEDGE_ID, knowledgeId);
        courseFilterListFragment.setArguments(args);
        courseFilterListFragment.setKnowledgeId(knowledgeId);
        return courseFilterListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overwrites the field set in newInstance with the same value taken from the arguments,
        // which survive re-creation.
        knowledgeId = getArguments().getString(KEY_KNOWLEDGE_ID);
        fontGray = ContextCompat.getColor(getActivity(), R.color.font_color_gray);
        fontBlue = ContextCompat.getColor(getActivity(), R.color.font_color_blue);
    }

    private void setKnowledgeId(String knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_special_filter, null);

        //在筛选栏添加排序监听
        defaultSort = ((TextView) rootView.findViewById(R.id.default_sort));
        allSort = ((TextView) rootView.findViewById(R.id.all_sort));
        freeSort = ((TextView) rootView.findViewById(R.id.free_sort));

        defaultSort.setOnClickListener(this);
        allSort.setOnClickListener(this);
        freeSort.setOnClickListener(this);

        // Marks the all-courses tab to match the initial filter; the colours are already resolved
        // by onCreate at this point.
        switchTab(ALL_SPECIALS);

        refreshRecyclerView = (CustomPullToRefreshRecyclerView) rootView.findViewById(R.id.list);
        recyclerView = refreshRecyclerView.getRefreshableView();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new CourseAdapter();
        recyclerView.setAdapter(adapter);
        // Pulling down reloads from the first page, and pulling up asks for the page after what is
        // already loaded.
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

        // The first load starts only after the adapter is attached, since the fetch callback
        // writes into the adapter.
        loadData();
        return rootView;
    }

    /**
     * Paging state lives in Fetcher; this subclass only supplies the request. onSuccess gets the
     * page's start position and returns how many courses it parsed, or 0 when the array does not
     * parse. Both callbacks end the pull indicator.
     */
    private Fetcher courseFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int current, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();
            Course[] courses = JsonUtil.json2Bean(result.info, Course[].class);
            int fetchedCount = 0;
            if (courses != null) {
                // A start of 0 means a fresh load, so the list is replaced; any other start
                // appends to the courses already shown.
                adapter.update(courses, current == 0);
                fetchedCount = courses.length;
            }
            return fetchedCount;
        }

        @Override
        public int onFailure(int current, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int start, int offset, HttpClient.HttpCallback httpCallback) {
            // knowledgeId, orderBy and filter are read at request time, so the latest choices
            // apply to every page.
            NetApi.getCourseListInSubject(knowledgeId, orderBy, filter, start, offset, httpCallback);
        }
    };

    private void loadData() {
        courseFetcher.fetch();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.default_sort:
                //展开排序选择列表
                showFilterList();
                break;
            // Each tab stores its filter, recolours the tabs, closes any open dropdown and reloads
            // the list with the new filter.
            case R.id.all_sort:
                //设置为全部课程
                filter = ALL_SPECIALS;
                switchTab(filter);
                hidePopWindow();
                loadData();
                break;
            case R.id.free_sort:
                //设置为免费课程
                filter = FREE_SPECIALS;
                switchTab(filter);
                hidePopWindow();
                loadData();
                break;
        }
    }

    private void switchTab(int position) {
        allSort.setTextColor(position == ALL_SPECIALS ? fontBlue : fontGray);
        freeSort.setTextColor(position == FREE_SPECIALS ? fontBlue : fontGray);
    }

    /*
     * 默认排序按钮显示内容处理
     */
    private String getOrderLabel(String canonicalOrderLabel) {
        // Keeps the part before the first ASCII or full-width colon. Example: 学习次数：由多到少 gives
        // 学习次数, while 默认排序 has no colon and is returned whole. Null or empty input comes back
        // unchanged.
        if (!TextUtils.isEmpty(canonicalOrderLabel)) {
            String[] labels = canonicalOrderLabel.split("[:：]");
            if (labels != null && labels.length > 0) {
                canonicalOrderLabel = labels[0];
            }
        }
        return canonicalOrderLabel;
    }

    /*
     * 点击排序弹出列表
     */
    private void showFilterList() {
        viewLeft = new ViewLeft(getActivity());
        viewLeft.setItems(items);
        // Picking an item stores its position as the sort and closes the dropdown. It then reloads
        // the list and puts the short form of the chosen label on the sort button.
        viewLeft.setOnSelectListener(new ViewLeft.OnSelectListener() {
            @Override
            public void getValue(int position, String showText) {
                orderBy = position;
                hidePopWindow();
                courseFetcher.fetch();
                defaultSort.setText(getOrderLabel(showText));
            }
        });
        layout = new RelativeLayout(getActivity());
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.addView(viewLeft, rl);
        layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.pure_white));
        // The window is created once and reused. It does not take focus, and touches outside it
        // dismiss it.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setTouchable(true);
        }
        // The sort button toggles the dropdown. Its arrow icon points up while the dropdown is
        // open and down once it is closed.
        if (!popupWindow.isShowing()) {
            showPopup();
            defaultSort.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_filter_up, 0); //更改图标
        } else {
            popupWindow.dismiss();
            defaultSort.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_filter_down, 0);
        }
    }

    private void showPopup() {
        popupWindow.showAsDropDown(defaultSort);
    }

    // 隐藏弹出列表 PopupWindow
    private void hidePopWindow() {
        // Does nothing when the dropdown was never created or is already closed.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The dropdown is a separate window, so it is closed explicitly whenever this page is no
        // longer visible to the user.
        if (!isVisibleToUser) {
            hidePopWindow();
        }
    }

    class CourseAdapter extends RecyclerView.Adapter<CourseItemViewHolder> {
        List<Course> courseList = new ArrayList<Course>();

        /**
         * With fromHead true the list is replaced; otherwise the courses are appended. courses
         * must not be null.
         */
        void update(Course[] courses, boolean fromHead) {
            if (fromHead) {
                courseList.clear();
            }
            courseList.addAll(Arrays.asList(courses));
            notifyDataSetChanged();
        }

        @Override
        public CourseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows use the same course item layout as the search results and are bound through
            // CourseItemViewHolder.
            return new CourseItemViewHolder(LayoutInflater.from(getContext())
                    .inflate(R.layout.course_list_item_view, parent, false));
        }

        @Override
        public void onBindViewHolder(CourseItemViewHolder holder, int position) {
            holder.bindData(courseList.get(position));
        }

        @Override
        public int getItemCount() {
            return courseList.size();
        }
    }
}
