/*
 * Builds order history rows in order_list_item, filling in the purchase time, item label, price,
 * validity and a coloured badge. A bean whose color is null or empty gets a default background
 * drawable and blank VIP text. Any other value is parsed as a colour and fills the badge next to
 * the VIP label. Rows reuse a tagged holder, so each branch resets the fields that the other
 * branch sets.
 */
package com.talsafen.sfly.data.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsafen.sfly.R;
import com.talsafen.sfly.data.bean.MyOrderBean;

import java.util.List;

public class OrderAdapter extends BaseAdapter {
    private List<MyOrderBean> orders;
    private Context context;
    private LayoutInflater inflater;

    public OrderAdapter(Context context, List<MyOrderBean> orders) {
        this.orders = orders;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {

        return orders != null ? orders.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return orders != null ? orders.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        OrderHolder holder = null;
        if (converView == null) {
            holder = new OrderHolder();
            converView = inflater.inflate(R.layout.order_list_item, parent, false);

            holder.buyTime = converView.findViewById(R.id.order_time_textview);
            holder.iconLayout = converView.findViewById(R.id.order_list_item_ic);
            holder.orderType = converView.findViewById(R.id.order_type_textview);
            holder.dates=converView.findViewById(R.id.item_dates);
            holder.vipLabel=converView.findViewById(R.id.id_vip);
            holder.duration = converView.findViewById(R.id.order_effective_during_textview);
            holder.price = converView.findViewById(R.id.order_paid_money_textview);

            converView.setTag(holder);
        } else {
            holder = (OrderHolder) converView.getTag();
        }
        MyOrderBean order = (MyOrderBean) getItem(position);
        if(order != null) {
            // The order_buy_time resource is a format string, and the bean's buy time fills its
            // placeholder.
            String buyTime = String.format(
                    context.getResources().getString(R.string.order_buy_time), order.getBuyTime()
            );
            holder.buyTime.setText(buyTime);
            // Both branches set every badge field, so a recycled row never carries the previous
            // order's VIP text or background.
            if(order.color==null||"".equals(order.color)){
                holder.vipLabel.setText(null);
                holder.dates.setText(null);
                holder.iconLayout.setBackgroundColor(Color.TRANSPARENT);
                // The last background call wins: the drawable replaces the transparent colour, so
                // the drawable is what shows.
                holder.iconLayout.setBackgroundResource(R.drawable.buy_default_chinese);
            }else{
                holder.vipLabel.setText(context.getResources().getString(R.string.vip_priority));
                holder.dates.setText(order.getOrderType());
                // Clearing the resource first drops any default drawable left on a recycled row
                // before the colour is applied.
                holder.iconLayout.setBackgroundResource(0);
                // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
                // IllegalArgumentException for a string it cannot parse, so color must hold a
                // valid colour.
                holder.iconLayout.setBackgroundColor(Color.parseColor(order.color));
            }
            String orderType = String.format(context.getResources().getString(R.string.order_buy_item_days), String.valueOf(order.getOrderType()));
            holder.orderType.setText(orderType);

            // Currency and amount are joined with no separator; for example, a currency of $ and
            // an amount of 9.99 give $9.99.
            holder.price.setText(order.currency+order.getPaidMoney());
            holder.duration.setText(context.getString(R.string.validity) + order.getEffictiveDuring());
        }
        return converView;
    }

    private static class OrderHolder {
        public LinearLayout iconLayout;
        public TextView vipLabel;
        public TextView buyTime;
        public TextView orderType;
        public TextView dates;
        public TextView duration;
        public TextView price;
    }
}
