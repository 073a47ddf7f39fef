/*
 * Lists the user's wallet trades in a pull-to-refresh RecyclerView and shows the current balance
 * above them. A Fetcher pages records from NetApi.getTradeRecord into TradeRecordAdapter; pull
 * down calls fetch and pull up calls fetchMore. onResume calls fetch and reloads the balance, so
 * both refresh after returning from the recharge screen that onClick opens. Each row's
 * TradeRecordViewHolder turns the record's numeric action into a label, a signed price and a text
 * color.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.TradeRecord;
import com.quavedor.haoxue_gaokao.payment.PayActivity;
import com.quavedor.haoxue_gaokao.util.DensityUtil;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TradeRecordActivity extends BaseActivity implements View.OnClickListener {

    private TradeRecordAdapter adapter;
    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView tradeRecordList;
    private TextView haoxueCoinNum;

    private Fetcher tradeRecordFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int offset, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();
            // The info payload is parsed directly as an array of records. A null result returns 0
            // and keeps the current list.
            TradeRecord[] tradeRecords = JsonUtil.json2Bean(result.info, TradeRecord[].class);
            if (tradeRecords != null) {
                // Offset 0 replaces the list; any other offset appends the page.
                adapter.update(tradeRecords, offset == 0);
                return tradeRecords.length;
            }
            return 0;
        }

        @Override
        public int onFailure(int offset, CommonProtocol result) {
            // A failure only ends the refresh indicator; the records already shown stay.
            refreshRecyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int offset, int size, HttpClient.HttpCallback httpCallback) {
            NetApi.getTradeRecord(offset, size, httpCallback);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_record);

        haoxueCoinNum = (TextView) findViewById(R.id.haoxue_coin_num);

        adapter = new TradeRecordAdapter();
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.recharge_coin_list);
        tradeRecordList = refreshRecyclerView.getRefreshableView();
        // A RecyclerView needs a layout manager before it can lay out items, and a vertical linear
        // list is used here.
        tradeRecordList.setLayoutManager(new LinearLayoutManager(this));
        tradeRecordList.setAdapter(adapter);

        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                tradeRecordFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                tradeRecordFetcher.fetchMore();
            }
        });

        findViewById(R.id.recharge).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs when coming back from PayActivity, so a recharge made there shows
        // here without a manual refresh.
        tradeRecordFetcher.fetch();
        loadBalance();
    }

    private void loadBalance() {
        NetApi.getWalletBalance(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                String balance = result.info;
                // Splits at the decimal point (the regex escapes the dot) so the integer part can
                // be sized apart from the rest.
                String[] balances = balance.split("\\.");
                SpannableString spannableString = new SpannableString(balance);
                // The integer part is sized from dip2px(60), and the dot and decimals from
                // dip2px(40). Example: "12.50" splits to "12", so characters 0–2 get the large
                // size and 2–5 the smaller one. Without a dot, the second span covers an empty
                // range.
                spannableString.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(TradeRecordActivity.this, 60)), 0, balances[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(TradeRecordActivity.this, 40)), balances[0].length(), balance.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                haoxueCoinNum.setText(spannableString);
            }

            // On failure the balance text keeps its previous value.
            @Override
            public void onFailure(CommonProtocol result) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Registered only on the recharge button, so every click opens the payment screen in
        // recharge mode.
        PayActivity.show(this, PayActivity.PayType.RECHARGE);
    }

    class TradeRecordAdapter extends RecyclerView.Adapter<TradeRecordViewHolder> {
        private List<TradeRecord> tradeRecords = new ArrayList<>();

        @Override
        public TradeRecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(TradeRecordActivity.this).inflate(R.layout.trade_record_item_layout, parent, false);
            return new TradeRecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TradeRecordViewHolder holder, int position) {
            holder.bindData(tradeRecords.get(position));
        }

        @Override
        public int getItemCount() {
            return tradeRecords.size();
        }

        /**
         * When fromHead is true the list is cleared before appending. For example, 20 records plus
         * a later page of 10 gives 30, while a head page of 10 gives 10.
         */
        void update(TradeRecord[] tradeRecords, boolean fromHead) {
            if (fromHead) {
                this.tradeRecords.clear();
            }
            this.tradeRecords.addAll(Arrays.asList(tradeRecords));
            notifyDataSetChanged();
        }
    }

    static class TradeRecordViewHolder extends RecyclerView.ViewHolder {

        private Resources resources;
        private View itemView;
        private TextView coinNum;
        private TextView tradeNo;
        private TextView tradeTime;
        private TextView tradeAction;
        private TextView tradePrice;

        public TradeRecordViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            resources = itemView.getResources();
            tradeNo = (TextView) itemView.findViewById(R.id.out_trade_no);
            tradeTime = (TextView) itemView.findViewById(R.id.trade_time);
            tradeAction = (TextView) itemView.findViewById(R.id.trade_action);
            tradePrice = (TextView) itemView.findViewById(R.id.trade_price);
        }

        void bindData(TradeRecord tradeRecord) {
            tradeTime.setText(tradeRecord.create_time);
            tradePrice.setText("+" + tradeRecord.fee);
            tradeNo.setText("(交易号: " + tradeRecord.order_sn + ")");
            // setAction clears and rewrites the price text, so the "+" set above is replaced.
            setAction(tradeRecord);
        }

        /**
         * Actions 1 and 2 are the micro-lesson and topic purchases, shown with a minus sign in
         * gray; 3 is a recharge, shown with a plus sign in green. Any other value leaves the
         * action label empty and shows the bare fee, with the text color left as the row's last
         * binding set it.
         */
        void setAction(TradeRecord tradeRecord) {
            String price = tradeRecord.fee;
            // Cleared first because the holder is reused across records.
            tradeAction.setText("");
            tradePrice.setText("");
            if (1 == tradeRecord.action) {
                price = "- " + price;
                tradeAction.setText("微课购买");
                tradePrice.setTextColor(resources.getColor(R.color.font_color_gray));
            } else if (2 == tradeRecord.action) {
                price = "- " + price;
                tradeAction.setText("专题购买");
                tradePrice.setTextColor(resources.getColor(R.color.font_color_gray));
            } else if (3 == tradeRecord.action) {
                price = "+ " + price;
                tradeAction.setText("充值");
                tradePrice.setTextColor(resources.getColor(R.color.font_color_green));
            }
            tradePrice.setText(price);
        }
    }

}
