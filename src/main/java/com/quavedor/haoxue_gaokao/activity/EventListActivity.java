/*
 * Shows a paged list of events that a user can claim rewards from, with pull-to-refresh and
 * pull-up paging. The Fetcher field supplies the start and offset for each request, passes them to
 * NetApi.getEventList, and on success hands the page to the adapter. The page either replaces the
 * list or is appended to it, depending on the current position it reports. Each row shows the
 * event's claim status, and tapping an unclaimed row sends a claim request and then updates that
 * row in place.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Event;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.util.ToastUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;
import com.quavedor.haoxue_gaokao.widget.view.TitleBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventListActivity extends BaseActivity{

    private RecyclerView eventList;
    private EventAdapter adapter;
    private CustomPullToRefreshRecyclerView refreshRecyclerView;

    /**
     * Starts the screen with a bare intent and no extras; the list loads itself from onCreate.
     */
    public static void show(Activity activity){
        activity.startActivity(new Intent(activity,EventListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        ((TitleBar)findViewById(R.id.list_title)).setTitle("精彩活动");
        // The wrapper owns the RecyclerView, so the layout manager and adapter are set on the
        // inner view returned by getRefreshableView.
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.listview);
        eventList = refreshRecyclerView.getRefreshableView();
        eventList.setHasFixedSize(true);
        eventList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new EventAdapter();
        eventList.setAdapter(adapter);
        // Pull-down restarts paging through fetch and pull-up asks for the next page through
        // fetchMore; both success and failure callbacks call onRefreshComplete so the indicator
        // stops either way.
        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                eventFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                eventFetcher.fetchMore();
            }
        });
        // The first load runs only after adapter and refreshRecyclerView are assigned, because the
        // fetch callbacks use both.
        eventFetcher.fetch();
    }
    // 获取数据
    Fetcher eventFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        // When current is 0 the page replaces the adapter's list; otherwise it is appended. The
        // returned count goes back to the fetcher, and a body that parses to null returns 0 and
        // leaves the list untouched.
        @Override
        public int onSuccess(int current, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();
            Event[] events = JsonUtil.json2Bean(result.info,Event[].class);
            if (events != null) {
                adapter.update(events,current == 0);
                return events.length;
            }
            return 0;
        }

        @Override
        public int onFailure(int current, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        // Forwards the start and offset chosen by the fetcher unchanged to the event list request.
        @Override
        protected void fetchData(int start, int offset, HttpClient.HttpCallback httpCallback) {
            NetApi.getEventList(start,offset,httpCallback);
        }
    };

    // 列表适配器
    class EventAdapter extends RecyclerView.Adapter<EventItemViewHolder>{

        /**
         * Holds the same Event objects the holders bind, so a status set by a holder after a claim
         * survives when that row is rebound.
         */
        private List<Event> eventList = new ArrayList<>();

        @Override
        public EventItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EventItemViewHolder(LayoutInflater.from(EventListActivity.this).
                    inflate(R.layout.activity_item_layout,parent,false));
        }

        @Override
        public void onBindViewHolder(EventItemViewHolder holder, int position) {
            holder.bindData(eventList.get(position));
        }

        @Override
        public int getItemCount() {
            return eventList.size();
        }
        /**
         * Example: a first page of 10 with fromHead true leaves 10 rows, and a later page of 5
         * with fromHead false makes 15; every update redraws the whole list.
         */
        void update(Event[] events,boolean fromHead){
            if (fromHead) {
                eventList.clear();
            }
            eventList.addAll(Arrays.asList(events));
            notifyDataSetChanged();
        }
    }

    // 每个item的视图管理
    static class EventItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView name,brief,status,date;

        public EventItemViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            brief = (TextView) itemView.findViewById(R.id.brief);
            status = (TextView) itemView.findViewById(R.id.status);
            date = (TextView) itemView.findViewById(R.id.date);
            itemView.setOnClickListener(this);
        }

        /**
         * Set in bindData and read by onClick, so it always refers to the event the row last
         * displayed.
         */
        Event event;

        void bindData(Event event){
            this.event = event;
            name.setText(event.name);
            brief.setText(event.description);
            bindEventStatus();
            date.setText(event.getDateString(event.start_time)+"  "+event.getDateString(event.end_time));
        }

        /**
         * Status 0 shows a red dot with the claim prompt, 1 shows claimed with no icon, and any
         * other value shows ended.
         */
        void bindEventStatus(){
            if (event.status == 0) {
                status.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_red_dot,0);
                status.setText("点击领取");
            }else{
                status.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                status.setText(1 == event.status?"已领取":"已结束");
            }
        }
        @Override
        public void onClick(View v) {
            // Only unclaimed events send a request. On success the status is set to 1 locally and
            // the row is redrawn without reloading; on failure it stays 0, so the row can be
            // tapped again.
            if (event.status == 0) {
                ProgressUtil.show(v.getContext(),"领取中...");
                NetApi.claimActivityReward(event.activity_id, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(CommonProtocol result) {
                        ProgressUtil.dismiss();
                        ToastUtil.show(result.message);
                        event.status = 1;
                        bindEventStatus();
                    }

                    @Override
                    public void onFailure(CommonProtocol result) {
                        ProgressUtil.dismiss();
                        ToastUtil.show(result.message);
                    }
                });
            }
        }
    }
}
