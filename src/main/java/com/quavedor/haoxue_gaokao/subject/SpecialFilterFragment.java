/*
 * Shows a pull-to-refresh list of "special" entries for one subject. The list can be narrowed to
 * all or free entries through two tabs and ordered through a dropdown popup. The chosen filter and
 * order live in the fields filter and orderBy. Every reload path (tab click, popup choice, pull
 * gestures) goes through specialsFetcher, whose fetchData reads those fields and subjectId when it
 * builds the request. Results come back through the fetch callback, which switches the empty view
 * on or off and hands the parsed array to SpecialListAdapter: a first page replaces the list and
 * later pages append to it. setSubjectId should be called before onCreateView, because
 * onCreateView starts the first load.
 */
package com.quavedor.haoxue_gaokao.subject;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.SpecialActivityNew;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Special;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;
import com.quavedor.haoxue_gaokao.widget.view.ViewLeft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpecialFilterFragment extends Fragment implements View.OnClickListener {
    /**
     * Codes sent as the filter parameter of the list request; switchTab also uses them to pick
     * which tab is highlighted.
     */
    private static final int ALL_SPECIALS = 1;
    private static final int FREE_SPECIALS = 2;
    private View rootView;

    private PopupWindow popupWindow;
    private ViewLeft viewLeft;
    private RelativeLayout layout;
    private TextView defaultSort;

    private TextView allSort;
    private TextView freeSort;
    private RecyclerView recyclerView;
    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private SpecialListAdapter specialListAdapter;
    private TextView emptyLayout;

    private Special[] specials;
    private String subjectId;

    /**
     * Set in onCreate, so they are ready when onCreateView calls switchTab.
     */
    int fontGray;
    int fontBlue;

    /**
     * Sort code sent with each request; it starts at 1 and is replaced by the item id picked in
     * the popup.
     */
    private int orderBy = 1;
    private int filter = ALL_SPECIALS;

    /**
     * Paging helper whose callbacks return how many items they handled. A current of 0 marks a
     * first-page load, which makes the adapter replace its list instead of appending.
     */
    Fetcher specialsFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int current, CommonProtocol result) {
            ProgressUtil.dismiss();
            refreshRecyclerView.onRefreshComplete();
            int count = 0;
            // Each page overwrites this field; the adapter keeps its own accumulated copy.
            specials = JsonUtil.json2Bean(result.info, Special[].class);
            // The empty view appears only for an empty or unparsable first page. Such a result on
            // a later page leaves the list as it is and returns 0.
            if (current == 0 && (specials == null || specials.length <= 0)) {
                emptyLayout.setVisibility(View.VISIBLE);
                refreshRecyclerView.setVisibility(View.GONE);
            } else if (specials != null) {
                emptyLayout.setVisibility(View.GONE);
                refreshRecyclerView.setVisibility(View.VISIBLE);
                specialListAdapter.update(specials, current == 0);
                count = specials.length;
            }
            return count;
        }

        @Override
        public int onFailure(int current, CommonProtocol result) {
            // A failure only stops the progress dialog and the refresh spinner; the shown list and
            // empty view stay unchanged, and 0 is returned.
            ProgressUtil.dismiss();
            refreshRecyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int start, int offset, HttpClient.HttpCallback httpCallback) {
            // orderBy, filter and subjectId are read at call time, so any change made before a
            // fetch applies to that request.
            NetApi.getSpecialListInSubject(subjectId, orderBy, filter, start, offset, httpCallback);
        }
    };

    /**
     * Popup labels. When one is chosen, only the text before its colon becomes the sort button's
     * label (see getOrderLabel).
     */
    private String[] items = new String[]{"默认排序",
            "学习次数 : 由多到少",
            "发布时间 : 由新到旧",
            "价格 : 由高到低",
            "价格 : 由低到高"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the fragment to be attached, since getActivity() supplies the context.
        fontGray = ContextCompat.getColor(getActivity(), R.color.font_color_gray);
        fontBlue = ContextCompat.getColor(getActivity(), R.color.font_color_blue);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_special_filter, null);
        emptyLayout = (TextView) rootView.findViewById(R.id.empty_view);
        defaultSort = (TextView) rootView.findViewById(R.id.default_sort);

        allSort = (TextView) rootView.findViewById(R.id.all_sort);
        freeSort = (TextView) rootView.findViewById(R.id.free_sort);

        defaultSort.setOnClickListener(this);
        allSort.setOnClickListener(this);
        freeSort.setOnClickListener(this);
        // Highlights the "all" tab to match the initial value of filter.
        switchTab(ALL_SPECIALS);
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) rootView.findViewById(R.id.list);
        recyclerView = refreshRecyclerView.getRefreshableView();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        specialListAdapter = new SpecialListAdapter();
        recyclerView.setAdapter(specialListAdapter);
        // Pull-down reloads from the first page and pull-up fetches the next one. Unlike loadData,
        // neither shows the progress dialog.
        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                specialsFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                specialsFetcher.fetchMore();
            }
        });
        loadData();
        return rootView;
    }

    private void loadData() {
        // This blocking progress dialog is dismissed in both fetch callbacks.
        ProgressUtil.show(getActivity(), null);
        specialsFetcher.fetch();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.default_sort:
                // Opens the sort popup if it is closed and closes it if it is open.
                showFilterList();
                break;
            case R.id.all_sort:
                // filter is set before loadData because fetchData reads the field when the request
                // is built.
                filter = ALL_SPECIALS;
                switchTab(ALL_SPECIALS);
                // Closes the sort popup if it is open before the list reloads with the new filter.
                hidePopWindow();
                loadData();
                break;
            case R.id.free_sort:
                filter = FREE_SPECIALS;
                switchTab(FREE_SPECIALS);
                hidePopWindow();
                loadData();
                break;
        }
    }

    /**
     * Only the tab whose code equals index turns blue; any other value leaves both tabs gray.
     */
    private void switchTab(int index) {
        allSort.setTextColor(index == ALL_SPECIALS ? fontBlue : fontGray);
        freeSort.setTextColor(index == FREE_SPECIALS ? fontBlue : fontGray);
    }

    /**
     * Keeps the text before the first ':'. For example, "价格 : 由高到低" splits into "价格 " and " 由高到低",
     * so "价格 " is returned, trailing space included. Text without a colon comes back whole. A
     * string that is only ":" splits into an empty array, so the length check returns it
     * unchanged. Null or empty input is returned as is.
     */
    private String getOrderLabel(String fullText) {
        if (!TextUtils.isEmpty(fullText)) {
            String[] labels = fullText.split(":");
            if (labels != null && labels.length > 0) {
                fullText = labels[0];
            }
        }
        return fullText;
    }

    private void showFilterList() {
        viewLeft = new ViewLeft(getActivity());
        viewLeft.setItems(items);
        viewLeft.setOnSelectListener(new ViewLeft.OnSelectListener() {
            @Override
            public void getValue(int itemId, String showText) {
                // The chosen id becomes orderBy, the popup closes, and the list reloads from the
                // first page with the current filter kept.
                orderBy = itemId;
                hidePopWindow();
                specialsFetcher.fetch();
                defaultSort.setText(getOrderLabel(showText));
            }
        });

        layout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.addView(viewLeft, rl);
        layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.pure_white));

        if (popupWindow == null) {
            // Created only on the first call and reused afterwards. Its width matches the parent
            // and its height wraps the content. setFocusable(false) overrides the constructor's
            // focusable flag, so the popup does not take key events; that is why onPressBack
            // closes it by hand. setOutsideTouchable(true) lets a touch outside dismiss it.
            popupWindow = new PopupWindow(layout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setTouchable(true);
        }

        // Toggles the popup; the arrow points up while it is open and down once it closes.
        if (!popupWindow.isShowing()) {
            showPopup();
            defaultSort.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_filter_up, 0);
        } else {
            popupWindow.dismiss();
            defaultSort.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_filter_down, 0);
        }
    }

    private void showPopup() {
        // Anchored directly below the sort button.
        popupWindow.showAsDropDown(defaultSort);
    }

    private void hidePopWindow() {
        // Does nothing if the popup was never created or is already closed, so the arrow is reset
        // only on a real dismiss.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            defaultSort.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_filter_down, 0);
        }
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    /**
     * Returns true only when it closed an open popup, telling the host to consume the back press;
     * it returns false otherwise.
     */
    public boolean onPressBack() {
        boolean handled = false;
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            defaultSort.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_filter_down, 0);
            handled = true;
        }
        return handled;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Closes the popup when the page is swapped out, so it does not stay over the other page.
        if (!isVisibleToUser) {
            hidePopWindow();
        }
    }

    class SpecialListAdapter extends RecyclerView.Adapter<SpecialViewHolder> {
        private List<Special> specialsList = new ArrayList<>();

        /**
         * fromHead clears the old items before appending. specials must not be null, since
         * Arrays.asList would throw on it; the fetch callback only calls this with a non-null
         * array.
         */
        void update(Special[] specials, boolean fromHead) {
            if (fromHead) {
                specialsList.clear();
            }
            specialsList.addAll(Arrays.asList(specials));
            // Rebinds every row, because items may have been both removed and added.
            notifyDataSetChanged();
        }

        @Override
        public SpecialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.special_item_header, parent, false);
            return new SpecialViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(SpecialViewHolder holder, int position) {
            holder.bindData(specialsList.get(position));
        }

        @Override
        public int getItemCount() {
            return specialsList.size();
        }
    }

    class SpecialViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView courseNum;
        private SimpleDraweeView specialPoster;
        private TextView specialListItemTitle;
        private TextView fullPrice;
        private TextView discountPrice;
        private Special special;

        public SpecialViewHolder(View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View rootView) {
            courseNum = (TextView) rootView.findViewById(R.id.course_num);
            specialPoster = (SimpleDraweeView) rootView.findViewById(R.id.special_course_poster);
            specialListItemTitle = (TextView) rootView.findViewById(R.id.special_list_item_title);
            fullPrice = (TextView) rootView.findViewById(R.id.full_price);
            discountPrice = (TextView) rootView.findViewById(R.id.discount_price);
            rootView.setOnClickListener(this);
        }

        void bindData(Special special) {
            this.special = special;
            // Shows the lesson count in a colored font through Html.fromHtml; for example,
            // course_num 12 gives "12 课时" with "12" colored.
            String num = "<font color=#FF6765>" + special.course_num + "</font> 课时";
            courseNum.setText(Html.fromHtml(num));
            // Holders are recycled, so the free badge left by an earlier item is cleared before
            // the branches run.
            discountPrice.setBackgroundResource(0);
            // Free items show only the badge. Discounted items show the struck-through full price
            // and the discounted price. All other items show discounted_price alone.
            if (special.isFree()) {
                fullPrice.setVisibility(View.GONE);
                discountPrice.setText("");
                discountPrice.setBackgroundResource(R.drawable.icon_cost_free);
            } else if (special.isDiscount()) {
                fullPrice.setVisibility(View.VISIBLE);
                fullPrice.setText("¥ " + special.full_price);
                // The strike flag is never removed from the recycled view, but fullPrice is hidden
                // in the other two branches.
                fullPrice.getPaint().setFlags(fullPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                discountPrice.setText("¥ " + special.discounted_price);
            } else {
                fullPrice.setVisibility(View.GONE);
                discountPrice.setText("¥ " + special.discounted_price);
            }
            specialListItemTitle.setText(special.slogan);
            ImageLoader.loadImageAsync(specialPoster, special.poster);
        }

        @Override
        public void onClick(View v) {
            // A click anywhere on the row opens the detail screen for the special bound in
            // bindData.
            switch (v.getId()) {
                default:
                    SpecialActivityNew.show(getActivity(), special.id);
                    break;
            }
        }
    }
}
