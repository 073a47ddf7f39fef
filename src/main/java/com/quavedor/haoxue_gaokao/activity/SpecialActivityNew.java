/*
 * Shows one special (a bundle of courses) picked by an id from the launching intent: it loads the
 * special and its comments over the network, then fills a header, a four-tab body and a price
 * footer. loadData fetches the special and starts commentFetcher at the same time. When the
 * special arrives it is parsed into the shared special field, which updateHeader, updateContentUI,
 * updateFooter and the course rows all read. The tabs share one pull-to-refresh RecyclerView and
 * swap its adapter, while the description tab hides the list and shows a TextView or a WebView.
 * Payment, comment and course-detail screens are started for a result, and RESULT_OK from them
 * reloads the special or the comments.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.Comment;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Course;
import com.quavedor.haoxue_gaokao.http.bean.Special;
import com.quavedor.haoxue_gaokao.http.bean.Teacher;
import com.quavedor.haoxue_gaokao.payment.PayActivity;
import com.quavedor.haoxue_gaokao.umeng.SnsUtil;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.util.ToastUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpecialActivityNew extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key under which show() passes the special id, read back in onCreate.
     */
    private static final String SPECIAL_ID = "special_id";

    /**
     * Request codes passed to the launched screens and matched in onActivityResult. Any other code
     * that comes back with RESULT_OK goes to the UMeng SSO handler, so these values must stay
     * distinct from the codes that SDK uses.
     */
    private static final int REQUEST_CODE_PAYMENT = 1;
    private static final int REQUEST_CODE_COURSE_DETAIL = 2;
    private static final int REQUEST_CODE_COMMENT = 3;

    /**
     * Computed once at class load. The WebView onResume/onPause calls in the lifecycle methods are
     * guarded by it.
     */
    private static final boolean NEWER_THAN_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    private TextView iconFavorite;
    private TextView fullPrice;
    private TextView discountPrice;
    private TextView purchaseButton;

    /**
     * Tab indices. selectTab, updateContentUI and the refresh callback switch on them, and the int
     * default of selectedTabIndex (0) makes the catalogue the first tab shown.
     */
    private static final int TAB_CATALOGUE = 0;
    private static final int TAB_DESCRIPTION = 1;
    private static final int TAB_TEACHER = 2;
    private static final int TAB_COMMENT = 3;

    private int selectedTabIndex;
    private View tabIndicatorCatalogue;
    private View tabIndicatorDescription;
    private View tabIndicatorTeacher;
    private View tabIndicatorComment;
    private TextView tabCatalogue;
    private TextView tabDescription;
    private TextView tabTeacher;
    private TextView tabComment;

    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView contentList;
    private CourseListAdapter courseListAdapter;
    private SpecialDataListAdapter teacherListAdapter;
    private SpecialDataListAdapter commentListAdapter;

    private TextView descriptionTextView;
    private WebView descriptionWebView;

    /**
     * Holds only the most recently fetched page of comments. The full list shown on screen lives
     * in commentListAdapter.
     */
    private Comment[] comments;

    /**
     * Null until the first successful loadData. Handlers that use it check for null first, and the
     * course rows read it while binding.
     */
    private Special special;
    private String specialId;
    /**
     * Starts this screen for the given special id. The id is read back from the SPECIAL_ID extra
     * in onCreate.
     */
    public static void show(Context context, String specialId) {
        Intent intent = new Intent(context, SpecialActivityNew.class);
        intent.putExtra(SPECIAL_ID, specialId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_new);

        {
            tabCatalogue = (TextView) findViewById(R.id.tab_catalogue);
            tabDescription = (TextView) findViewById(R.id.tab_description);
            tabTeacher = (TextView) findViewById(R.id.tab_teacher);
            tabComment = (TextView) findViewById(R.id.tab_comment);

            tabCatalogue.setOnClickListener(this);
            tabDescription.setOnClickListener(this);
            tabTeacher.setOnClickListener(this);
            tabComment.setOnClickListener(this);

            tabIndicatorCatalogue = findViewById(R.id.tab_indicator_catalogue);
            tabIndicatorDescription = findViewById(R.id.tab_indicator_description);
            tabIndicatorTeacher = findViewById(R.id.tab_indicator_teacher);
            tabIndicatorComment = findViewById(R.id.tab_indicator_comment);
        }

        // The RecyclerView is the refreshable view inside the pull-to-refresh wrapper. The wrapper
        // gets the visibility changes and refresh calls, and the inner list gets the adapters.
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.content_list);
        contentList = refreshRecyclerView.getRefreshableView();
        contentList.setLayoutManager(new LinearLayoutManager(this));
        // Builds the three adapters once. updateContentUI later attaches whichever one the
        // selected tab needs.
        initAdapter();

        descriptionTextView = (TextView) findViewById(R.id.special_detail_text);
        descriptionWebView = (WebView) findViewById(R.id.special_detail_webview);

        // WebView settings and clients must be in place before updateContentUI can call loadUrl on
        // the description tab.
        initWebViewSettings();

        // With no intent, nothing is loaded and the screen stays empty. An id missing from both
        // extras is still passed on to loadData.
        Intent intent = getIntent();
        if (null != intent) {
            specialId = intent.getStringExtra(SPECIAL_ID);

            // Fall back to the id passed as the jump target.
            if (TextUtils.isEmpty(specialId)) {
                specialId = intent.getStringExtra("jump_to");
            }

            loadData();
        }

        // Only the comment tab pages data. On the other tabs each pull gesture is closed at once
        // with onRefreshComplete, so the refresh indicator never stays spinning.
        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                if (TAB_COMMENT == selectedTabIndex) {
                    // A pull-down reloads the comments from the first page. The fetcher's
                    // onSuccess then replaces the adapter contents instead of appending.
                    commentFetcher.fetch();
                } else {
                    refreshRecyclerView.onRefreshComplete();
                }
            }

            @Override
            public void onPullUpToLoadMore() {
                if (TAB_COMMENT == selectedTabIndex) {
                    commentFetcher.fetchMore();
                } else {
                    refreshRecyclerView.onRefreshComplete();
                }
            }
        });

        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.share_button).setOnClickListener(this);

        iconFavorite = (TextView) findViewById(R.id.icon_favorite);
        iconFavorite.setOnClickListener(this);

        fullPrice = (TextView) findViewById(R.id.full_price);
        discountPrice = (TextView) findViewById(R.id.discount_price);
        purchaseButton = (TextView) findViewById(R.id.purchase_button);
        purchaseButton.setOnClickListener(this);
    }

    /**
     * Only moves the indicator and records the index. Callers must call updateContentUI afterwards
     * to swap what the body shows, as onClick does.
     */
    private void selectTab(int tabIndex) {
        selectedTabIndex = tabIndex;

        // All four indicators are hidden first, so exactly one is visible when tabIndex is one of
        // the four constants and none otherwise.
        tabIndicatorCatalogue.setVisibility(View.INVISIBLE);
        tabIndicatorDescription.setVisibility(View.INVISIBLE);
        tabIndicatorTeacher.setVisibility(View.INVISIBLE);
        tabIndicatorComment.setVisibility(View.INVISIBLE);

        switch (tabIndex) {
            case TAB_CATALOGUE:
                tabIndicatorCatalogue.setVisibility(View.VISIBLE);
                break;
            case TAB_DESCRIPTION:
                tabIndicatorDescription.setVisibility(View.VISIBLE);
                break;
            case TAB_TEACHER:
                tabIndicatorTeacher.setVisibility(View.VISIBLE);
                break;
            case TAB_COMMENT:
                tabIndicatorComment.setVisibility(View.VISIBLE);
                break;
        }
    }
    /**
     * Shows a blocking progress dialog that both callbacks dismiss. The comment fetch starts right
     * after the special request, without waiting for it, so comments can arrive before the special
     * does. Also called after payment or course-detail results, so it must leave the screen
     * consistent when run again.
     */
    private void loadData() {
        ProgressUtil.show(this, null);
        NetApi.getSpecialWithCatalog(specialId, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                ProgressUtil.dismiss();

                // If parsing yields null, updateContentUI does nothing, but updateHeader and
                // updateFooter still read fields of special.
                special = JsonUtil.json2Bean(result.info, Special.class);
                updateHeader();
                updateContentUI();
                updateFooter();
            }

            @Override
            public void onFailure(CommonProtocol result) {
                ProgressUtil.dismiss();
            }
        });
        commentFetcher.fetch();
    }

    private void updateHeader() {
        // The poster image loads asynchronously. The course count is shown with a fixed
        // lesson-count suffix.
        ImageLoader.loadImageAsync((SimpleDraweeView) findViewById(R.id.special_poster),
                special.poster);
        ((TextView) findViewById(R.id.special_title)).setText(special.slogan);
        ((TextView) findViewById(R.id.course_count)).setText(special.course_num + " 课时");
    }

    /**
     * For a discounted special the original price stays visible with strike-through, OR'd into the
     * existing paint flags so other flags survive. The price line shows a free label or the
     * discounted price. The button text switches between comment and buy to match the onClick
     * branch on owned().
     */
    private void updateFooter() {
        if (special.isDiscount()) {
            fullPrice.setVisibility(View.VISIBLE);
            fullPrice.setPaintFlags(fullPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            fullPrice.setText(special.getPriceString(special.full_price));
        } else {
            fullPrice.setVisibility(View.GONE);
        }
        discountPrice.setText(special.isFree() ? "免费" : special.getPriceString(special.discounted_price));
        purchaseButton.setText(special.owned() ? "评价" : "购买");
        // is_collect is an int flag: 1 means collected, and any other value is treated as not
        // collected.
        iconFavorite.setSelected(1 == special.is_collect);
    }

    /**
     * Flattens the catalogs into one list in catalog order, each course tagged with its catalog so
     * the rows can draw section headers. For example, catalog A with courses a1, a2 and catalog B
     * with b1 give [A/a1, A/a2, B/b1]. Catalogs that are null or have null courses are skipped.
     * Returns null when special or its catalogs array is null, and setAdapter then just clears the
     * list.
     */
    private ExtendedCourse[] getCatalogCourseList(Special special) {
        ExtendedCourse[] extendedCourses = null;

        if ((null != special) && (null != special.catalogs)) {
            List<ExtendedCourse> extendedCourseList = new ArrayList<ExtendedCourse>();
            if ((special.catalogs != null) && (special.catalogs.length > 0)) {
                ExtendedCourse extendedCourse;
                for (Special.Catalog catalog : special.catalogs) {
                    if ((catalog != null) && (catalog.courses != null)) {
                        for (Course course : catalog.courses) {
                            extendedCourse = new ExtendedCourse();
                            extendedCourse.course = course;
                            extendedCourse.catalog = catalog;
                            extendedCourseList.add(extendedCourse);
                        }
                    }
                }
            } else {
                ExtendedCourse extendedCourse;
                for (Course course : special.courses) {
                    extendedCourse = new ExtendedCourse();
                    extendedCourse.course = course;
                    extendedCourseList.add(extendedCourse);
                }
            }

            extendedCourses = extendedCourseList.toArray(new ExtendedCourse[extendedCourseList.size()]);
        }

        return extendedCourses;
    }

    /**
     * Swaps the body for the selected tab. Only the description tab hides the list; every other
     * tab shows it. Does nothing until special has loaded, so tapping a tab before then only moves
     * the indicator.
     */
    private void updateContentUI() {
        if (null != special) {
            // A non-empty description_h5 is treated as a URL to load in the WebView. Otherwise the
            // plain description text is shown.
            boolean useWebView = !TextUtils.isEmpty(special.description_h5);

            if (TAB_DESCRIPTION == selectedTabIndex) {
                refreshRecyclerView.setVisibility(View.GONE);
                descriptionTextView.setVisibility(useWebView ? View.GONE : View.VISIBLE);
                descriptionWebView.setVisibility(useWebView ? View.VISIBLE : View.GONE);
            } else {
                descriptionTextView.setVisibility(View.GONE);
                descriptionWebView.setVisibility(View.GONE);
                refreshRecyclerView.setVisibility(View.VISIBLE);
            }

            switch (selectedTabIndex) {
                case TAB_CATALOGUE:
                    // Rebuilds the course list from special on every visit, replacing the adapter
                    // contents.
                    setAdapter(courseListAdapter, getCatalogCourseList(special));
                    break;
                case TAB_DESCRIPTION:
                    if (useWebView) {
                        // The progress dialog is dismissed in MyWebViewClient.onPageFinished. Each
                        // visit to this tab reloads the URL.
                        ProgressUtil.show(this, "");
                        descriptionWebView.loadUrl(special.description_h5);
                    } else {
                        descriptionTextView.setText(special.description);
                    }
                    break;
                case TAB_TEACHER:
                    setAdapter(teacherListAdapter, special.teachers);
                    break;
                case TAB_COMMENT:
                    // The adapter already holds every page loaded so far.
                    contentList.setAdapter(commentListAdapter);
                    break;
            }
        }
    }

    /**
     * All three adapters share SpecialDataListAdapter. Each delegate pairs one row layout with a
     * holder type and forwards binding to that holder's bindData.
     */
    private void initAdapter() {
        courseListAdapter = new CourseListAdapter(new DataBindingViewHolderDelegate<SpecialCourseItemViewHolder>() {
            @Override
            public SpecialCourseItemViewHolder createDataBindingView(ViewGroup parent, int viewType) {
                return new SpecialCourseItemViewHolder(LayoutInflater.from(SpecialActivityNew.this)
                        .inflate(R.layout.special_course_item_layout, parent, false));
            }

            @Override
            public void bindData(SpecialCourseItemViewHolder dataBindingViewHolder, Object data, int position) {
                dataBindingViewHolder.bindData(data, position);
            }
        });

        teacherListAdapter = new SpecialDataListAdapter(new DataBindingViewHolderDelegate<TeacherItemViewHolder>() {
            @Override
            public TeacherItemViewHolder createDataBindingView(ViewGroup parent, int viewType) {
                return new TeacherItemViewHolder(LayoutInflater.from(SpecialActivityNew.this)
                        .inflate(R.layout.special_teacher_list_item_layout, parent, false));
            }

            @Override
            public void bindData(TeacherItemViewHolder dataBindingViewHolder, Object data, int position) {
                dataBindingViewHolder.bindData(data, position);
            }
        });

        commentListAdapter = new SpecialDataListAdapter(new DataBindingViewHolderDelegate<CommentItemViewHolder>() {
            @Override
            public CommentItemViewHolder createDataBindingView(ViewGroup parent, int viewType) {
                return new CommentItemViewHolder(LayoutInflater.from(SpecialActivityNew.this)
                        .inflate(R.layout.comment_item_layout, parent, false));
            }

            @Override
            public void bindData(CommentItemViewHolder dataBindingViewHolder, Object data, int position) {
                dataBindingViewHolder.bindData(data, position);
            }
        });
    }

    /**
     * Attaches the adapter first, then replaces its contents. A null dataList leaves the list
     * empty.
     */
    private void setAdapter(SpecialDataListAdapter adapter, Object[] dataList) {
        contentList.setAdapter(adapter);
        adapter.updateData(dataList, true);
    }

    private SpecialDataListAdapter getCurrentAdapter() {
        SpecialDataListAdapter adapter = null;
        switch (selectedTabIndex) {
            case TAB_CATALOGUE:
                adapter = courseListAdapter;
                break;
            case TAB_TEACHER:
                adapter = teacherListAdapter;
                break;
            case TAB_COMMENT:
                adapter = commentListAdapter;
                break;
        }

        return adapter;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored, including those meant for the SSO handler.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_PAYMENT:
                    // After a payment the whole special is reloaded, so owned state, the button
                    // text and the purchase marks refresh.
                    loadData();
                    break;
                case REQUEST_CODE_COMMENT:
                    // A posted comment returns RESULT_OK, as set in discussDelegate, and the
                    // comments are then reloaded from the first page.
                    commentFetcher.fetch();
                    break;
                case REQUEST_CODE_COURSE_DETAIL:
                    loadData();
                    break;
                default:
                    // Any other request code is handed to the UMeng SSO handler registered for it,
                    // if there is one, to finish a social-login flow.
                    UMSsoHandler umSsoHandler = SnsUtil.getAuthController().getConfig().getSsoHandler(requestCode);
                    if (null != umSsoHandler) {
                        umSsoHandler.authorizeCallBack(requestCode, resultCode, data);
                    }
                    break;
            }
        }
    }

    /**
     * Grows the view from zero to 1.4 times its size on both axes around its centre over 1000 ms.
     * fillAfter is not set, so the view snaps back to its normal size when the animation ends.
     */
    private void animateToFavorite(View favoriteView) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1.4f, 0, 1.4f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(1000);
        favoriteView.startAnimation(scaleAnimation);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_catalogue:
                selectTab(TAB_CATALOGUE);
                updateContentUI();
                break;
            case R.id.tab_description:
                selectTab(TAB_DESCRIPTION);
                updateContentUI();
                break;
            case R.id.tab_teacher:
                selectTab(TAB_TEACHER);
                updateContentUI();
                break;
            case R.id.tab_comment:
                selectTab(TAB_COMMENT);
                updateContentUI();
                break;
            case R.id.icon_favorite:
                if (null == special) {
                    break;
                }
                // The current state is captured before the request and the same is_collect value
                // is sent to the server. Only on success is the local flag flipped. For example,
                // is_collect 1 gives favorite true, so it becomes 0, the icon is deselected and no
                // animation plays. On failure nothing changes.
                final boolean favorite = (1 == special.is_collect);
                NetApi.specialFavorite(specialId, this.special.is_collect,
                        new HttpClient.HttpCallback() {
                            @Override
                            public void onSuccess(CommonProtocol result) {
                                boolean toBeFavorite = !favorite;
                                special.is_collect = toBeFavorite ? 1 : 0;
                                v.setSelected(toBeFavorite);
                                if (toBeFavorite) {
                                    animateToFavorite(v);
                                }
                            }

                            @Override
                            public void onFailure(CommonProtocol result) {

                            }
                        });
                break;
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.share_button:
                // Shares the special by id. It works before the special has loaded, since only
                // specialId is used.
                SnsUtil.postShare(this, SnsUtil.ShareScene.SPECIAL, null, specialId);
                break;
            case R.id.purchase_button:
                // Owners are sent to the comment form and everyone else to payment. Both screens
                // are started for a result so onActivityResult can refresh. The tap is ignored
                // until special has loaded.
                if (null != special) {
                    if (special.owned()) {
                        FeedbackActivity.show(this, discussDelegate, REQUEST_CODE_COMMENT);
                    } else {
                        PayActivity.show(this, null, specialId, REQUEST_CODE_PAYMENT, PayActivity.PayType.SPECIAL);
                    }
                }
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onResume() {
        super.onResume();
        // WebView.onResume and onPause are only called on HONEYCOMB or newer. @TargetApi keeps
        // lint quiet about the version check.
        if (NEWER_THAN_HONEYCOMB) {
            descriptionWebView.onResume();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onPause() {
        super.onPause();
        if (NEWER_THAN_HONEYCOMB) {
            descriptionWebView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // Loading is stopped and the WebView destroyed before super.onDestroy tears the activity
        // down.
        descriptionWebView.stopLoading();
        descriptionWebView.destroy();
        descriptionWebView.setVisibility(View.GONE);
        super.onDestroy();
    }

    private void initWebViewSettings() {
        // A back key press while the WebView has history navigates the page back and consumes the
        // event. Otherwise it returns false so the activity handles back normally.
        descriptionWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && descriptionWebView.canGoBack()) {
                    descriptionWebView.goBack();
                    return true;
                }
                return false;
            }
        });

        WebSettings webSettings = descriptionWebView.getSettings();
        // JavaScript and DOM storage are enabled so the remote description page can run its
        // scripts and use web storage. Built-in zoom lets the user scale it.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        descriptionWebView.setWebViewClient(new MyWebViewClient());
        descriptionWebView.setWebChromeClient(new MyWebChromeClient());
    }

    /**
     * Created as a field initializer, before onCreate runs. The callbacks only touch
     * refreshRecyclerView and commentListAdapter when they fire, by which time onCreate has
     * assigned them. Each success or failure completes the pull-to-refresh indicator.
     */
    private Fetcher commentFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int current, CommonProtocol protocol) {
            refreshRecyclerView.onRefreshComplete();

            // The returned item count, 0 for an empty or unparsable page, is handed back to
            // Fetcher.
            comments = JsonUtil.json2Bean(protocol.info, Comment[].class);
            int itemCount = 0;
            if ((comments != null) && (comments.length > 0)) {
                // Later pages are appended to the loaded comments.
                commentListAdapter.updateData(comments, current <= 0);
                itemCount = comments.length;
            }

            return itemCount;
        }

        @Override
        public int onFailure(int current, CommonProtocol protocol) {
            refreshRecyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int offset, int count, HttpClient.HttpCallback callback) {
            // Requests count comments starting at offset for the current specialId.
            NetApi.getSpecialCommentList(specialId, offset, count, callback);
        }
    };

    /**
     * One catalogue row: a course with the catalog it came from. catalog is null for courses taken
     * from special.courses.
     */
    static class ExtendedCourse {
        Special.Catalog catalog;
        Course course;

        /**
         * Two rows share a section only when both rows and both catalogs are non-null and the
         * catalog names are equal. A null name on the earlier row always starts a new section.
         */
        static boolean inTheSameCatalog(ExtendedCourse lastCourse, ExtendedCourse nextCourse) {
            return (null != lastCourse) && (nextCourse != null) &&
                    (lastCourse.catalog != null) && (nextCourse.catalog != null) &&
                    (lastCourse.catalog.catalog_name != null) && lastCourse.catalog.catalog_name.equals(nextCourse.catalog.catalog_name);
        }
    }

    /**
     * Inner (non-static) class because binding reads the activity's special and courseListAdapter,
     * and clicks start CourseDetailActivity.
     */
    class SpecialCourseItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View startDivider;
        private TextView courseIndex;
        private TextView courseLabel;
        private TextView duration;
        private ImageView purchaseStatus;
        private TextView catalog;

        private ExtendedCourse extendedCourse;
        private Course course;

        public SpecialCourseItemViewHolder(View itemView) {
            super(itemView);

            catalog = (TextView) itemView.findViewById(R.id.catalog_label);
            startDivider = itemView.findViewById(R.id.start_divider);
            courseIndex = (TextView) itemView.findViewById(R.id.course_index);
            courseLabel = (TextView) itemView.findViewById(R.id.course_label);
            duration = (TextView) itemView.findViewById(R.id.course_duration);
            purchaseStatus = (ImageView) itemView.findViewById(R.id.purchase_status);
            itemView.setOnClickListener(this);
        }

        /**
         * Shows the divider at the start of every section, and the catalog label only when that
         * section's catalog has a non-empty name. With [A/a1, A/a2, B/b1], positions 0 and 2 get
         * headers and position 1 does not.
         */
        void showHeader(int position) {
            boolean startOfCatalogSection = courseListAdapter.firstInSection(position);
            startDivider.setVisibility(startOfCatalogSection ? View.VISIBLE : View.GONE);

            boolean showCatalog = startOfCatalogSection && (null != extendedCourse.catalog) &&
                    !TextUtils.isEmpty(extendedCourse.catalog.catalog_name);
            catalog.setVisibility(showCatalog ? View.VISIBLE : View.GONE);
            if (showCatalog) {
                catalog.setText(extendedCourse.catalog.catalog_name);
            }
        }

        void bindData(Object data, int position) {
            extendedCourse = (ExtendedCourse) data;
            course = extendedCourse.course;

            showHeader(position);

            // Watched courses (is_watched 1) get the dark-grey text colour and the rest black, on
            // both the index and the title.
            int textColor = getResources().getColor((1 == course.is_watched) ?
                    R.color.font_color_darkgray : R.color.font_color_black);
            courseIndex.setTextColor(textColor);
            courseLabel.setTextColor(textColor);

            // Numbering runs across the whole list and does not restart per catalog: 1, 2, 3 in
            // the example above.
            courseIndex.setText("" + (position + 1));
            courseLabel.setText(course.s_name);
            duration.setText(course.s_duration);

            // A purchased special marks every course as purchased. Otherwise a free-trial mark
            // appears only when the special is paid but the course is free within it, and no mark
            // is shown in any other case.
            if (special.hadBeenPurchased()) {
                purchaseStatus.setVisibility(View.VISIBLE);
                purchaseStatus.setBackgroundResource(R.drawable.mark_purchased);
            } else {
                if ((!special.isFree()) && course.isSpecialFree()) {
                    purchaseStatus.setVisibility(View.VISIBLE);
                    purchaseStatus.setBackgroundResource(R.drawable.mark_free_trial);
                } else {
                    purchaseStatus.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Started for a result so that returning with RESULT_OK reloads the special and its
            // watched state.
            CourseDetailActivity.show(SpecialActivityNew.this, course.course_id,
                    REQUEST_CODE_COURSE_DETAIL);
        }
    }

    /**
     * Binds one Teacher to the avatar, name and subject views. A tap opens that teacher's page by
     * user_id.
     */
    static class TeacherItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private SimpleDraweeView teacherAvatar;
        private TextView teacherName;
        private TextView teacherBrief;

        private Teacher teacher;

        public TeacherItemViewHolder(View itemView) {
            super(itemView);
            teacherAvatar = (SimpleDraweeView) itemView.findViewById(R.id.teacher_avatar);
            teacherName = (TextView) itemView.findViewById(R.id.teacher_name);
            teacherBrief = (TextView) itemView.findViewById(R.id.teacher_brief);

            itemView.setOnClickListener(this);
        }

        void bindData(Object data, int position) {
            teacher = (Teacher) data;
            ImageLoader.loadImageAsync(teacherAvatar, teacher.avatar);
            teacherName.setText(teacher.nickname);
            teacherBrief.setText(teacher.teach_item);
        }

        @Override
        public void onClick(View v) {
            // The row's own context is cast to Activity to start the teacher page, since this
            // static class has no activity reference.
            TeacherHomeActivity.showTeacherPage((Activity) v.getContext(), teacher.user_id);
        }
    }

    /**
     * Binds one Comment. The time text comes from the bean's getTimeString. Rows have no click
     * handling.
     */
    static class CommentItemViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView userAvatar;
        TextView nickname;
        TextView commentTime;
        TextView commentContent;

        public CommentItemViewHolder(View itemView) {
            super(itemView);
            userAvatar = (SimpleDraweeView) itemView.findViewById(R.id.user_avatar);
            nickname = (TextView) itemView.findViewById(R.id.user_name);
            commentTime = (TextView) itemView.findViewById(R.id.comment_time);
            commentContent = (TextView) itemView.findViewById(R.id.comment_content);
        }

        void bindData(Object data, int position) {
            Comment comment = (Comment) data;
            ImageLoader.loadImageAsync(userAvatar, comment.avatar);
            nickname.setText(comment.nickname);
            commentTime.setText(comment.getTimeString());
            commentContent.setText(comment.content);
        }
    }

    /**
     * Adds a section test over the flattened ExtendedCourse list. lastCourse and currentCourse are
     * only scratch values for the latest call.
     */
    class CourseListAdapter extends SpecialDataListAdapter {
        private ExtendedCourse lastCourse;
        private ExtendedCourse currentCourse;

        CourseListAdapter(DataBindingViewHolderDelegate dataBindingViewHolderDelegate) {
            super(dataBindingViewHolderDelegate);
        }

        /**
         * Position 0 always starts a section. Any later position starts one when it is not in the
         * same catalog as the row before it. Assumes dataList holds ExtendedCourse items.
         */
        boolean firstInSection(int position) {
            boolean begin = true;
            if (position > 0) {
                lastCourse = (ExtendedCourse) dataList.get(position - 1);
                currentCourse = (ExtendedCourse) dataList.get(position);
                begin = !ExtendedCourse.inTheSameCatalog(lastCourse, currentCourse);
            }
            return begin;
        }
    }

    /**
     * Generic list adapter whose row creation and binding are delegated, so one class serves
     * courses, teachers and comments. Items are kept as plain Objects and cast by each holder.
     */
    class SpecialDataListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private DataBindingViewHolderDelegate dataBindingViewHolderDelegate;
        protected List<Object> dataList = new ArrayList<Object>();

        SpecialDataListAdapter(DataBindingViewHolderDelegate dataBindingViewHolderDelegate) {
            this.dataBindingViewHolderDelegate = dataBindingViewHolderDelegate;
        }

        /**
         * overwrite true clears the list before adding, so a null array with overwrite empties it.
         * With overwrite false the items are appended, as for later comment pages. The whole list
         * is always redrawn.
         */
        void updateData(Object[] objectArray, boolean overwrite) {
            if (overwrite) {
                dataList.clear();
            }
            if (objectArray != null) {
                dataList.addAll(Arrays.asList(objectArray));
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return dataBindingViewHolderDelegate.createDataBindingView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            dataBindingViewHolderDelegate.bindData(holder, dataList.get(position), position);
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    /**
     * Pairs the creation of a holder type T with binding an item into it. The raw use in
     * SpecialDataListAdapter passes the holders back unchecked.
     */
    interface DataBindingViewHolderDelegate<T extends RecyclerView.ViewHolder> {
        T createDataBindingView(ViewGroup parent, int viewType);
        void bindData(T dataBindingViewHolder, Object data, int position);
    }

    /**
     * Configures the comment form opened from the purchase button. hint and foot return null,
     * which leaves those parts to the form's own handling.
     */
    FeedbackActivity.FeedbackDelegate discussDelegate = new FeedbackActivity.FeedbackDelegate() {
        @Override
        public String title() {
            return getString(R.string.comments_label);
        }

        @Override
        public String hint() {
            return null;
        }

        @Override
        public Spanned foot() {
            return null;
        }

        @Override
        public void onSubmit(Activity activity, String content) {
            // Empty or whitespace-only input only shows a toast. The form stays open and nothing
            // is sent.
            if (TextUtils.isEmpty(content) || TextUtils.isEmpty(content.trim())) {
                ToastUtil.show(getString(R.string.invalid_submit_content));
            } else {
                NetApi.postSpecialComment(specialId, content, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(CommonProtocol result) {
                        // The form closes with RESULT_OK, and onActivityResult here then reloads
                        // the comments under REQUEST_CODE_COMMENT.
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }

                    @Override
                    public void onFailure(CommonProtocol result) {

                    }
                });
            }
        }
    };

    class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d("WebView", "Page finish: " + url);
            ProgressUtil.dismiss();
        }
    }

    class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (!TextUtils.isEmpty(title)) {
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }
}
