/*
 * Lists recharge coin options fetched from the server, tracks which option the user picked, and
 * starts an Alipay payment for it. onCreateView wires the grid to PriceAdapter and calls loadData,
 * whose callback makes the first option the default optionId and fills the adapter. A tap on a
 * grid cell moves the adapter's highlight and copies that option's price, description and id into
 * the panels and optionId. The Alipay button runs pay, which asks the server to pre-create an
 * order for optionId and passes the returned payment info to AlipayHelper through the shared order
 * field.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.Coin;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Order;
import com.quavedor.haoxue_gaokao.payment.alipay.AlipayHelper;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.widget.view.ExpandGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RechargeFragment extends Fragment implements View.OnClickListener
{
    private static final String KEY_PAY_STATUS = "pay_status";
    private PriceAdapter adapter;
    private ExpandGridView priceGridView;
    private TextView priceShowPanel;//显示所选择的价格
    private TextView introducePanel;//显示所选价格的描述
    /**
     * Option id sent to preRecharge; set to the first coin's id when the list loads and replaced
     * on each grid tap, and null until either happens.
     */
    private String optionId;
    private TextView rechargeRate;
    /**
     * A single Order reused across payments; each successful pre-recharge that parses overwrites
     * its paymentInfo and order_sn.
     */
    private Order order = new Order();

    public RechargeFragment()
    {
    }

    /**
     * Replaces the container content without a back stack entry, so Back does not return to the
     * previous fragment; commitAllowingStateLoss lets this run even after the activity saved its
     * state.
     */
    public static void show(FragmentActivity activity)
    {
        Fragment fragment = new RechargeFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    /**
     * Same as show, but the transaction is added to the back stack, so Back pops this screen and
     * restores the previous one.
     */
    public static void showForResult(FragmentActivity activity)
    {
        Fragment fragment = new RechargeFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack("").commitAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.activity_recharge_coin, null);
        priceShowPanel = (TextView) rootView.findViewById(R.id.price);
        introducePanel = (TextView) rootView.findViewById(R.id.introduce);
        rechargeRate = (TextView) rootView.findViewById(R.id.recharge_rate);
        priceGridView = (ExpandGridView) rootView.findViewById(R.id.price_list);
        rootView.findViewById(R.id.alipay_button).setOnClickListener(this);
        adapter = new PriceAdapter(getActivity());
        priceGridView.setAdapter(adapter);
        // Highlights cell 0 before any data arrives, matching loadData, which picks coins[0] as
        // the default optionId.
        adapter.setSelection(0);
        priceGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // setSelection only stores the index; notifyDataSetChanged is what makes getView
                // repaint the highlighted and plain backgrounds.
                adapter.setSelection(position);
                adapter.notifyDataSetChanged();//通知adapter改变数据刷新界面
                priceShowPanel.setText(adapter.getItem(position).price);
                introducePanel.setText(adapter.getItem((position)).description);
                optionId = adapter.getItem(position).option_id;
            }
        });
        loadData();
        return rootView;
    }

    private void loadData()
    {
        NetApi.getHaoXueCoinList(new HttpClient.HttpCallback()
        {
            @Override
            public void onSuccess(CommonProtocol result)
            {
                // info is parsed as a JSON array of Coin; a null or empty result leaves both the
                // adapter and optionId as they were.
                Coin[] coins = JsonUtil.json2Bean(result.info, Coin[].class);
                if (coins != null && coins.length > 0)
                {
                    optionId = coins[0].option_id;
                    adapter.update(coins);//用新数据更新adapter
                }
            }

            // A failed load is ignored, so the grid stays empty.
            @Override
            public void onFailure(CommonProtocol result)
            {
            }
        });
    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.alipay_button:
                pay(Order.PayMethod.ALIPAY);
                break;
        }
    }

    private void pay(final Order.PayMethod payMethod)
    {
        // The progress dialog shown here is dismissed in both callbacks below.
        ProgressUtil.show(getActivity(), "开始支付...");
        NetApi.preRecharge(optionId, payMethod, new HttpClient.HttpCallback()
        {
            @Override
            public void onSuccess(CommonProtocol result)
            {

                // When parsing yields null, order keeps whatever paymentInfo and order_sn it held
                // before.
                Order.PaymentInfo paymentInfo = JsonUtil.json2Bean(result.info, Order.PaymentInfo.class);
                if (paymentInfo != null)
                {
                    order.paymentInfo = paymentInfo;
                    order.order_sn = paymentInfo.order_sn;
                }
                // Only ALIPAY leads to a payment call; any other method just dismisses the
                // progress dialog.
                if (Order.PayMethod.ALIPAY.equals(payMethod))
                {
                    new AlipayHelper(getActivity(), order).pay();
                }
                ProgressUtil.dismiss();
            }

            @Override
            public void onFailure(CommonProtocol result)
            {
                ProgressUtil.dismiss();
            }
        });
    }

    /**
     * Caches a grid cell's two text views in the cell's tag so recycled cells skip findViewById.
     */
    class ViewHolder
    {
        private TextView coinNum;
        private TextView unit;

        public ViewHolder(View convertView)
        {
            coinNum = (TextView) convertView.findViewById(R.id.coin_num);
            unit = (TextView) convertView.findViewById(R.id.unit);
        }
    }

    /**
     * Backs the price grid with a list of Coin; selectedPosition marks the one highlighted cell,
     * and -1 means none.
     */
    public class PriceAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        private List<Coin> coinList = new ArrayList<Coin>();
        //设置点击之后的背景
        private int selectedPosition = -1;

        public PriceAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }


        /**
         * Appends to the current list rather than replacing it, so two calls with the same 3 coins
         * give 6 cells.
         */
        public void update(Coin[] coins)
        {
            coinList.addAll(Arrays.asList(coins));
            notifyDataSetChanged();
        }

        /**
         * Stores the index without a range check; an index outside the list simply matches no cell
         * in getView.
         */
        public void setSelection(int position)
        {
            this.selectedPosition = position;
        }


        @Override
        public int getCount()
        {
            return coinList.size();
        }

        @Override
        public Coin getItem(int position)
        {
            return coinList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            // A new cell is inflated and gets a fresh holder as its tag; a recycled cell reuses
            // the holder already stored in its tag.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.coin_recharge_item_layout, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            Resources resources = getResources();
            // Both branches set the background and both text colours, so a recycled cell never
            // keeps the style of the cell it showed before.
            if (selectedPosition == position)
            {
                convertView.setBackgroundResource(R.drawable.button_background_solid);
                holder.coinNum.setTextColor(resources.getColor(R.color.pure_white));
                holder.unit.setTextColor(resources.getColor(R.color.pure_white));
            } else
            {
                convertView.setBackgroundResource(R.drawable.background_white_border_gray_corner_round);
                holder.coinNum.setTextColor(resources.getColor(R.color.font_color_black));
                holder.unit.setTextColor(resources.getColor(R.color.font_color_darkgray));
            }
            Coin coin = coinList.get(position);
            holder.coinNum.setText(coin.price);
            holder.unit.setText(coin.unit);
            // The rate panel is set from every coin drawn, so it ends up showing the rate of
            // whichever cell was rendered last.
            rechargeRate.setText(coin.exchange_rate);
            return convertView;
        }
    }
}
