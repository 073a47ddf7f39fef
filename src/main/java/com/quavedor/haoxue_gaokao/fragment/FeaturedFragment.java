/*
 * Builds the featured home screen: an auto-scrolling banner, a three-column grid of recommended
 * subjects ending in a "more" cell, and a rotating line of tips. refreshData fires the three
 * network loads and sets the sex icon, and each success handler parses its response and feeds
 * BannerAdapter, SubjectAdapter or setTipsData. The tips rotate through tipsUiHandler, which
 * alternates two messages to hide a tip, advance, and show the next one. onResume restarts banner
 * scrolling and reloads everything once after a stored identity-change flag is set, onPause stops
 * scrolling, and onDestroyView cancels the tip rotation. A single onClick routes banner, tip and
 * shortcut taps to their activities.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.CourseListActivity;
import com.quavedor.haoxue_gaokao.activity.FeaturedListActivity;
import com.quavedor.haoxue_gaokao.activity.LegacyDiscoveryActivity;
import com.quavedor.haoxue_gaokao.activity.SpecialListActivity;
import com.quavedor.haoxue_gaokao.control.JumpTo;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.BannerItem;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Subject;
import com.quavedor.haoxue_gaokao.http.bean.Tip;
import com.quavedor.haoxue_gaokao.search.SearchActivity;
import com.quavedor.haoxue_gaokao.subject.SubjectListActivity;
import com.quavedor.haoxue_gaokao.teacher.FindTeacherActivity;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;
import com.quavedor.haoxue_gaokao.widget.InfinitePagerAdapter;
import com.quavedor.haoxue_gaokao.widget.view.BannerLayout;
import com.quavedor.haoxue_gaokao.widget.view.SecretTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeaturedFragment extends Fragment implements View.OnClickListener {

    /**
     * Values of Subject.itemType: subjects from the server are normal, and the appended cell is
     * more.
     */
    public static final int CATEGORY_ITEM_TYPE_NORMAL = 0;
    public static final int CATEGORY_ITEM_TYPE_MORE = 1;
    private static final int CATEGORY_SPAN_COUNT = 3;

    private RecyclerView recyclerView;
    private BannerLayout bannerLayout;
    private SubjectAdapter subjectAdapter;
    private BannerAdapter bannerAdapter;

    private Subject[] categories;
    private SecretTextView tipContent;
    private View viewYouKnown;

    private int screenWidth;

    /**
     * Message codes for tipsUiHandler; the two durations below are milliseconds, used as handler
     * delays.
     */
    private static final int TIP_ACTION_MESSAGE_TOGGLE = 0;
    private static final int TIP_ACTION_MESSAGE_NEXT = 1;
    /**
     * Values of Tip.type that choose where a tip tap leads.
     */
    private static final int JUMP_TO_COURSE_LIST = 0;
    private static final int JUMP_TO_SPECIAL_LIST = 1;
    private static final int TIP_STAY_TIME = 3000;
    private static final int TIP_ANIMATION_TIME = 1000;

    private ImageView homeUserSexIcon;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_featured, null);
        homeUserSexIcon = (ImageView) rootView.findViewById(R.id.home_user_sex);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.subject_list);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), CATEGORY_SPAN_COUNT));
        subjectAdapter = new SubjectAdapter();
        recyclerView.setAdapter(subjectAdapter);

        bannerLayout = (BannerLayout) rootView.findViewById(R.id.featured_banner);
        bannerAdapter = new BannerAdapter();

        tipContent = (SecretTextView) rootView.findViewById(R.id.tip_content);
        // Uses the same TIP_ANIMATION_TIME that the handler waits between hiding one tip and
        // showing the next.
        tipContent.setDuration(TIP_ANIMATION_TIME);
        tipContent.setIsVisible(true);

        rootView.findViewById(R.id.featured_week).setOnClickListener(this);
        rootView.findViewById(R.id.find_teacher).setOnClickListener(this);
        rootView.findViewById(R.id.search_answer).setOnClickListener(this);

        viewYouKnown = rootView.findViewById(R.id.you_known);

        // Every new view reloads all three sources, and with them the tip rotation.
        refreshData();

        return rootView;
    }

    /**
     * 加载banner数据
     */
    private void loadBanner() {
        // A failure is ignored, so the banner keeps whatever it showed before.
        NetApi.getBannerList(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                BannerItem[] banners = JsonUtil.json2Bean(result.info, BannerItem[].class);
                setBannerData(banners);
            }

            @Override
            public void onFailure(CommonProtocol result) {

            }
        });
    }

    /**
     * Rotation state: index counts the tips shown so far and length is the tip count, so the
     * current tip is index modulo length.
     */
    Tip[] tips;
    int index, length;

    private void loadTips() {
        // Asks for the first 20 tips; a failure leaves the current rotation running.
        NetApi.getTips(0, 20, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                setTipsData(JsonUtil.json2Bean(result.info, Tip[].class));
            }

            @Override
            public void onFailure(CommonProtocol result) {

            }
        });
    }

    /**
     * Null or empty input keeps the previous tips. Pending messages are removed before restarting,
     * so a reload never leaves two rotations running on the same handler. The first tip is shown
     * at once, and the first advance comes after TIP_STAY_TIME.
     */
    void setTipsData(Tip[] tips) {
        if (tips == null || tips.length == 0) return;
        this.tips = tips;

        tipsUiHandler.removeMessages(TIP_ACTION_MESSAGE_NEXT);
        tipsUiHandler.removeMessages(TIP_ACTION_MESSAGE_TOGGLE);
        length = tips.length;
        index = 0;
        bindTip();
        tipsUiHandler.sendEmptyMessageDelayed(TIP_ACTION_MESSAGE_NEXT, TIP_STAY_TIME);
    }

    Tip tip;

    /**
     * Every occurrence of the keyword is wrapped in corner brackets and a green font tag, then
     * rendered with Html.fromHtml. The tip is stored as the tag that onClick reads, and the click
     * listener is attached here, so taps on the tip area do nothing before the first tip is bound.
     */
    private void bindTip() {
        tip = getCurrentTip();
        String content = tip.name;
        String highlight = tip.keyword;
        // highlight the keyword literally, not as a regular expression
        content = content.replace(highlight, "<font color='#52CC5C'>" + "『" + highlight + "』" + "</font>");
        tipContent.setText(Html.fromHtml(content));

        tipContent.setTag(tip);
        viewYouKnown.setOnClickListener(this);
        viewYouKnown.setTag(tip);

    }

    /**
     * Wraps around the list: with 5 tips, index 7 gives tips[2].
     */
    private Tip getCurrentTip() {
        return tips[index % length];
    }


    private void loadSubjects() {

        // dataCallback dismisses the progress dialog on both success and failure.
        ProgressUtil.show(getActivity(), null);
        NetApi.getHomeRecommendSubjectListIcon(dataCallback);
    }

    HttpClient.HttpCallback dataCallback = new HttpClient.HttpCallback() {

        @Override
        public void onSuccess(CommonProtocol result) {
            ProgressUtil.dismiss();

            // SubjectAdapter.update ignores a null parse result, so the grid keeps its old items.
            categories = JsonUtil.json2Bean(result.info, Subject[].class);
            subjectAdapter.update(categories);
        }

        @Override
        public void onFailure(CommonProtocol result) {

            ProgressUtil.dismiss();
        }
    };

    /**
     * Runs on the main looper because it touches views. NEXT hides the tip and advances the index,
     * and TOGGLE follows 1000 ms later, binds the new tip and shows it. TOGGLE then queues NEXT
     * after 3000 + 1000 = 4000 ms, so after the first tip each cycle takes 5000 ms.
     */
    Handler tipsUiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIP_ACTION_MESSAGE_TOGGLE:
                    bindTip();
                    tipContent.show();
                    //每个tip显示3秒钟
                    tipsUiHandler.sendEmptyMessageDelayed(TIP_ACTION_MESSAGE_NEXT, TIP_STAY_TIME + TIP_ANIMATION_TIME);
                    break;
                case TIP_ACTION_MESSAGE_NEXT:
                    tipContent.hide();
                    index++;
                    //延迟1s再显示下一条
                    tipsUiHandler.sendEmptyMessageDelayed(TIP_ACTION_MESSAGE_TOGGLE, TIP_ANIMATION_TIME);
                    break;
            }
        }
    };

    /**
     * The sex icon reads the stored "sex" value: 1, or no stored value, gives the boy icon, and
     * anything else gives the girl icon.
     */
    private void refreshData() {
        loadBanner();
        loadSubjects();
        loadTips();

        homeUserSexIcon.setBackgroundResource(SharedPreferencesUtil.getInt("sex", 1)
                == 1 ? R.drawable.icon_featured_boy : R.drawable.icon_featured_girl);
    }

    @Override
    public void onResume() {
        super.onResume();
        // bannerLayout stays null until onCreateView runs, hence the guard here and in onPause.
        if (bannerLayout != null) {
            bannerLayout.startAutoScroll();
        }

        String key = "identity_changedfeatured";
        // Reloads once per identity change: the flag is cleared right after, so later resumes do
        // not reload again.
        if (SharedPreferencesUtil.getBoolean(key, false)) {
            refreshData();
            SharedPreferencesUtil.saveBoolean(key, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bannerLayout != null) {
            bannerLayout.stopAutoScroll();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The tip rotation ends with the view; a new view loads the tips and starts it again.
        tipsUiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The adapter is set on the layout again each time banners arrive.
     */
    void setBannerData(BannerItem[] banners) {
        bannerAdapter.update(banners);
        bannerLayout.setAdapter(bannerAdapter);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Banner views carry their BannerItem as tag, and the jump uses its type, object id
            // and name.
            case R.id.home_banner_item_view:
                BannerItem bannerItem = (BannerItem) v.getTag();
                JumpTo.jumpTo(getActivity(), bannerItem.type, bannerItem.object_id, bannerItem.name);
                break;
            case R.id.find_teacher:
                FindTeacherActivity.show(getActivity());
                break;
            case R.id.search_answer:
                SearchActivity.show(getActivity(), "");
                break;
            case R.id.you_known:
                Tip tip = (Tip) v.getTag();
                if (tip != null) {
                    // Type 0 opens the course list of the tip's knowledge and type 1 opens the
                    // special list; other types, or a missing target, do nothing.
                    if (JUMP_TO_COURSE_LIST == tip.type) {
                        if (tip.knowledge != null) {
                            CourseListActivity.showCourseList(getActivity(), tip.knowledge);
                        }
                    } else if (JUMP_TO_SPECIAL_LIST == tip.type) {
                        if (tip.special != null) {
                            SpecialListActivity.showSpecialList(getActivity(), tip.special);
                        }
                    }
                }
                break;
            case R.id.featured_week:
                FeaturedListActivity.show(getActivity());
                break;
        }
    }

    /**
     * Grid cell for one subject or for the trailing more cell; the bound Subject is kept for the
     * click.
     */
    static class SubjectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Subject category;
        SimpleDraweeView icon;
        TextView label;

        public SubjectViewHolder(View itemView) {
            super(itemView);
            icon = (SimpleDraweeView) itemView.findViewById(R.id.featured_subject_icon);
            label = (TextView) itemView.findViewById(R.id.featured_subject_label);
            itemView.setOnClickListener(this);
        }

        void bindCategory(Subject category) {
            this.category = category;

            label.setText(category.name);

            // The more cell uses a bundled icon instead of loading a cover image.
            switch (category.itemType) {
                case CATEGORY_ITEM_TYPE_MORE:
                    icon.setBackgroundResource(R.drawable.icon_more);
                    break;
                default:
                    ImageLoader.loadImageAsync(icon, category.cover_w);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // Normal subjects open their subject list by id; the more cell, and any other type,
            // open the discovery screen.
            switch (category.itemType) {
                case CATEGORY_ITEM_TYPE_NORMAL:
                    SubjectListActivity.show(v.getContext(), category.id);
                    break;
                case CATEGORY_ITEM_TYPE_MORE:
                default:
                    LegacyDiscoveryActivity.show((Activity) v.getContext(), 0);
            }
        }
    }

    /**
     * Lists the server subjects followed by one more cell.
     */
    class SubjectAdapter extends RecyclerView.Adapter<SubjectViewHolder> {

        List<Subject> categoryList = new ArrayList<>();
        /**
         * A single shared more cell, appended again after each update.
         */
        private Subject expandItem = new Subject();

        SubjectAdapter() {
            expandItem.itemType = CATEGORY_ITEM_TYPE_MORE;
            expandItem.name = "更多";
        }

        /**
         * Null input keeps the current items. Otherwise the list is replaced and the more cell is
         * added at the end, so 5 subjects give 6 cells.
         */
        void update(Subject[] categories) {
            if (categories != null) {
                categoryList.clear();
                categoryList.addAll(Arrays.asList(categories));
                categoryList.add(expandItem);
                notifyDataSetChanged();
            }
        }

        @Override
        public SubjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.featured_subject_item_layout, parent, false);
            return new SubjectViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SubjectViewHolder holder, int position) {
            holder.bindCategory(getItem(position));
        }

        private Subject getItem(int position) {
            return this.categoryList.get(position);
        }

        @Override
        public int getItemCount() {
            return this.categoryList.size();
        }

        /**
         * The item type doubles as the view type, though every type inflates the same layout.
         */
        @Override
        public int getItemViewType(int position) {
            return getItem(position).itemType;
        }
    }

    /**
     * Looping banner pager that maps positions onto the real items with modulo.
     */
    class BannerAdapter extends PagerAdapter implements InfinitePagerAdapter {

        List<BannerItem> bannerItemList = new ArrayList<>();

        void update(BannerItem[] bannerItems) {
            if (bannerItems != null) {
                this.bannerItemList.clear();
                this.bannerItemList.addAll(Arrays.asList(bannerItems));
                notifyDataSetChanged();
            }
        }

        @Override
        public int getRealCount() {
            return bannerItemList.size();
        }

        @Override
        public int getCount() {
            // One banner gives a single page with no looping, and any other count reports
            // Integer.MAX_VALUE pages so the pager can keep scrolling. Example: with 3 banners,
            // position 7 shows item 7 % 3 = 1.
            return getRealCount() == 1 ? 1 : Integer.MAX_VALUE;
        }

        private BannerItem getItem(int position) {
            return bannerItemList.get(position % bannerItemList.size());
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {

            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.banner_item_layout, container, false);

            // With no banners, the view is returned without being added or bound.
            if (this.bannerItemList.size() != 0) {
                container.addView(view);

                BannerItem bannerItem = getItem(position);
                ImageLoader.loadImageAsync((SimpleDraweeView) view, bannerItem.images);
                view.setTag(bannerItem);
                // Banner taps go to the fragment's onClick, which reads the tag set just above.
                view.setOnClickListener(FeaturedFragment.this);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
