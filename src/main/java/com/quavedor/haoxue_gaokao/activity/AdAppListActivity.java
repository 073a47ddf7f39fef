/*
 * Displays a pull-to-refresh list of promoted apps fetched page by page from the server. A Fetcher
 * subclass supplies the network call, and its callback parses the JSON into ApkInfo items and
 * hands them to the adapter, which replaces the list on a head load and appends on load-more.
 * Pulling down calls fetch and pulling up calls fetchMore. Each row logs a view event when bound
 * and opens the download or promotion URL when tapped, logging a click event after the intent
 * starts.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.ApkInfo;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.log.LogReporter;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;
import com.quavedor.haoxue_gaokao.widget.view.TitleBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdAppListActivity extends BaseActivity {
    private TitleBar titleBar;
    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView appList;
    AppItemAdapter adapter;
    /**
     * Built at field initialisation, before onCreate assigns refreshRecyclerView and adapter; the
     * callbacks rely on no fetch running until both are set, which holds because the first fetch
     * call sits at the end of onCreate.
     */
    Fetcher appFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int index, CommonProtocol commonProtocol) {
            // The refresh indicator is stopped first so it clears even when parsing yields
            // nothing.
            refreshRecyclerView.onRefreshComplete();
            // When json2Bean returns null the adapter is left untouched and 0 is returned to the
            // Fetcher.
            ApkInfo[] apkInfos = JsonUtil.json2Bean(commonProtocol.info, ApkInfo[].class);
            int count = 0;
            if (apkInfos != null) {
                // index 0 means the list is being loaded from the head
                adapter.update(apkInfos, index == 0);
                count = apkInfos.length;
            }
            return count;
        }

        @Override
        public int onFailure(int index, CommonProtocol commonProtocol) {
            refreshRecyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int offset, int count, HttpClient.HttpCallback commonCallback) {
            NetApi.getAdAppList(offset, count, commonCallback);
        }
    };

    public static void show(Activity activity) {
        activity.startActivity(new Intent(activity, AdAppListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        titleBar = (TitleBar) findViewById(R.id.list_title);
        titleBar.setTitle("精选应用");
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.listview);

        appList = refreshRecyclerView.getRefreshableView();
        // Adapter changes do not resize the RecyclerView itself, which lets it skip a full
        // relayout when notified.
        appList.setHasFixedSize(true);
        appList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AppItemAdapter();
        appList.setAdapter(adapter);

        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                appFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                appFetcher.fetchMore();
            }
        });

        // Starts the first head load as the screen opens; this must stay after the adapter and
        // refresh view are assigned, since the callbacks use them.
        appFetcher.fetch();
    }

    class AppItemAdapter extends RecyclerView.Adapter<AppItemViewHolder> {
        List<ApkInfo> apkInfoList = new ArrayList<>();

        @Override
        public AppItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new AppItemViewHolder(LayoutInflater.from(AdAppListActivity.this).inflate(R.layout.app_list_item_layout, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(AppItemViewHolder appItemViewHolder, int i) {
            appItemViewHolder.bindData(apkInfoList.get(i));
        }

        @Override
        public int getItemCount() {
            return apkInfoList.size();
        }

        /**
         * A head load clears before appending, so with 10 rows shown a head load of 8 leaves 8
         * rows and a following load-more of 5 gives 13. notifyDataSetChanged invalidates every
         * row, and each rebind sends another view event.
         */
        void update(ApkInfo[] apkInfos, boolean isFromHead) {
            if (isFromHead) {
                apkInfoList.clear();
            }
            apkInfoList.addAll(Arrays.asList(apkInfos));
            notifyDataSetChanged();
        }
    }

    /**
     * Static, so holders keep no reference to the activity; onClick reaches a Context through the
     * clicked view instead.
     */
    static class AppItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        SimpleDraweeView icon;
        TextView name;
        TextView brief;
        TextView appSize;
        ApkInfo apkInfo;

        public AppItemViewHolder(View itemView) {
            super(itemView);
            icon = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            name = (TextView) itemView.findViewById(R.id.name);
            brief = (TextView) itemView.findViewById(R.id.brief);
            appSize = (TextView) itemView.findViewById(R.id.app_size);
            // Both the download button and the whole row go to the same onClick, which tells them
            // apart by view id.
            itemView.findViewById(R.id.download_button).setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        void bindData(ApkInfo apkInfo) {
            this.apkInfo = apkInfo;
            ImageLoader.loadImageAsync(icon, apkInfo.icon);
            name.setText(apkInfo.name);
            brief.setText(apkInfo.brief);
            appSize.setText(apkInfo.size);
            // A view event is sent on every bind, so scrolling a row off and back on screen
            // reports it again.
            Map<String, String> params = new HashMap<String, String>();
            params.put("ad_app_name", apkInfo.name);
            LogReporter.send("ad_app_view", params);
        }

        @Override
        public void onClick(View v) {
            String url;
            String eventId;
            // The download button opens download_url; any other id, which here is the row itself,
            // opens promotion_url.
            switch (v.getId()) {
                case R.id.download_button:
                    url = apkInfo.download_url;
                    eventId = "ad_app_download_click";
                    break;
                default:
                    url = apkInfo.promotion_url;
                    eventId = "ad_app_body_click";
                    break;
            }

            // A null URL or an intent no app can handle throws inside the try; the click event is
            // logged only after startActivity returns, so a failed launch is printed and not
            // reported.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                v.getContext().startActivity(intent);
                Map<String, String> params = new HashMap<String, String>();
                params.put("ad_app_name", apkInfo.name);
                LogReporter.send(eventId, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
