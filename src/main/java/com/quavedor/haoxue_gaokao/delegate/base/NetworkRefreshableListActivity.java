/*
 * Generic pull-to-refresh list screen driven by a delegate. onCreate reads optional Settings from
 * the launch intent, gets the delegate from the subclass and starts the first load. Pulling down
 * reloads and pulling up loads more, both through the same Fetcher. Each fetch shows a progress
 * dialog and asks the delegate for the page. The Fetcher callbacks dismiss the dialog, end the
 * refresh animation and pass the delegate's parsed models to the adapter, which replaces the list
 * for the first page and appends otherwise. The adapter also asks the delegate for row holders,
 * keyed by each model's view type.
 */
package com.quavedor.haoxue_gaokao.delegate.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;
import com.quavedor.haoxue_gaokao.widget.view.TitleBar;
import com.quavedor.pulltorefreshlibrary.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class NetworkRefreshableListActivity<BD extends BusinessLogicDelegate<VH, M>,
        VH extends DataBindingViewHolder<M>, M extends TypedViewModel> extends BaseActivity {

    private static final String PARAM_KEY_SETTINGS = "settings";
    protected static final String PARAM_KEY_DATA = "data";

    /**
     * Launches a subclass screen, passing the settings and an extra parcelable stored under
     * PARAM_KEY_DATA.
     */
    public static void show(Context context, Class activityClass, Settings settings, Parcelable dataExtra) {
        Intent intent = new Intent();
        intent.setClass(context, activityClass);
        // Starting an activity from a non-Activity context requires the new task flag.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.putExtra(PARAM_KEY_SETTINGS, settings);
        intent.putExtra(PARAM_KEY_DATA, dataExtra);

        context.startActivity(intent);
    }

    DataListAdapter adapter;
    BD businessLogicDelegate;

    private TitleBar titleBar;
    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView recyclerView;

    private Fetcher fetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int current, CommonProtocol result) {
            ProgressUtil.dismiss();
            refreshRecyclerView.onRefreshComplete();

            M[] dataArray = businessLogicDelegate.transformData(current, result);

            if (dataArray != null && dataArray.length > 0) {
                // A current of 0 means the first page, so a refresh replaces the list. Any other
                // current appends; for example, a page of 10 after 10 existing rows gives 20 rows.
                adapter.bindData(dataArray, current == 0);
                return dataArray.length;
            }

            return 0;
        }

        @Override
        public int onFailure(int current, CommonProtocol info) {
            ProgressUtil.dismiss();
            refreshRecyclerView.onRefreshComplete();

            return 0;
        }
    }) {
        @Override
        protected void fetchData(int start, int offset, HttpClient.HttpCallback httpCallback) {
            // The progress dialog appears before every request, pull-to-refresh included, and both
            // callbacks dismiss it.
            ProgressUtil.show(NetworkRefreshableListActivity.this, "");
            businessLogicDelegate.doFetch(start, offset, httpCallback);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_layout_with_header);

        titleBar =(TitleBar) findViewById(R.id.title_bar);
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.content_list);

        recyclerView = refreshRecyclerView.getRefreshableView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DataListAdapter();
        recyclerView.setAdapter(adapter);

        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                fetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                fetcher.fetchMore();
            }

        });

        Intent intent = getIntent();
        // Settings may be absent, for example when the activity is started without show(); the
        // layout's default title bar and refresh mode then stay.
        Settings settings = intent.getParcelableExtra(PARAM_KEY_SETTINGS);

        if (settings != null) {
            titleBar.setVisibility(settings.showTitle ? View.VISIBLE : View.GONE);
            // An empty or null title keeps the title bar's existing text.
            if (!TextUtils.isEmpty(settings.title)) {
                titleBar.setTitle(settings.title);
            }

            refreshRecyclerView.setMode(settings.mode);
        }

        // Must be set before fetch(), because fetchData, transformData and the adapter all call
        // the delegate.
        businessLogicDelegate = setDelegate(intent, settings);

        fetcher.fetch();
    }

    protected abstract BD setDelegate(Intent intent, Settings settings);

    protected class DataListAdapter extends RecyclerView.Adapter<VH> {
        List<M> dataList = new ArrayList<>();

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return businessLogicDelegate.createViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            // The view type is looked up from the model again, so the holder gets the same value
            // it was created for.
            holder.bindData(dataList.get(position), position, getItemViewType(position));
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return dataList.get(position).viewType();
        }

        /**
         * With fromHead set, old rows are cleared first; notifyDataSetChanged redraws the whole
         * list rather than only the inserted range.
         */
        void bindData(M[] models, boolean fromHead) {
            if (fromHead) {
                dataList.clear();
            }

            dataList.addAll(Arrays.asList(models));
            notifyDataSetChanged();
        }
    }

    /**
     * Launch options carried through the intent as a Parcelable. build() starts with refresh mode
     * BOTH and the title bar hidden, and setTitle also turns the title bar on.
     */
    public static class Settings implements Parcelable{
        boolean showTitle;
        String title;

        PullToRefreshBase.Mode mode;

        private Settings() {}

        protected Settings(Parcel in) {
            // The read order must mirror writeToParcel: flag byte, then title, then the mode's
            // enum ordinal.
            showTitle = in.readByte() != 0;
            title = in.readString();
            mode = PullToRefreshBase.Mode.values()[in.readInt()];
        }

        public Settings setTitle(String title) {
            this.showTitle = true;
            this.title = title;
            return this;
        }

        public Settings setRefreshMode(PullToRefreshBase.Mode mode) {
            this.mode = mode;
            return this;
        }

        public static Settings build() {
            Settings settings = new Settings();

            settings.setRefreshMode(PullToRefreshBase.Mode.BOTH);

            return settings;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (showTitle ? 1 : 0));
            dest.writeString(title);
            // The mode is stored as its ordinal and restored by indexing Mode.values().
            dest.writeInt(mode.ordinal());
        }

        public static final Creator<Settings> CREATOR = new Creator<Settings>() {
            @Override
            public Settings createFromParcel(Parcel in) {
                return new Settings(in);
            }

            @Override
            public Settings[] newArray(int size) {
                return new Settings[size];
            }
        };
    }
}
