/*
 * Shows one purchased order passed in by intent and lets the user buy the same goods again.
 * loadArguments fills the text views from the MyOrderBean extra and colors the product area, or
 * uses a default image. The pay-again button copies the order's fields into a GoodsBean, hands it
 * to BuyVipCreateOrderActivity and closes this screen.
 */
package com.talsafen.sfly.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsafen.sfly.R;
import com.talsafen.sfly.data.bean.GoodsBean;
import com.talsafen.sfly.data.bean.MyOrderBean;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.utils.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

public class OrderDetailsActivity extends BaseActivity implements OnClickListener{

    private TextView orderIdText; // 订单号
    private TextView orderTimeText; // 下单时间
    private TextView orderUserText; // 用户名
    private TextView orderDateText; // 有效期
    private TextView orderWayText; // 支付方式
    private LinearLayout productIconLayout; //产品图标
    private TextView productDescText; //产品描述
    private TextView moneyText; //支付金额
    private TextView currencyText; //支付币种
    private TextView payAgainText;
    /**
     * Set in loadArguments from the key_order_info extra and read again by the pay-again handler.
     */
    private MyOrderBean order;
    
    @Override
    protected int getLayoutId() {
        return R.layout.activity_buy_vip_order_details;
    }

    @Override
    protected void initViews() {
        orderIdText = findViewById(R.id.txt_orderId);
        orderTimeText = findViewById(R.id.txt_order_time);
        orderUserText = findViewById(R.id.txt_order_user);
        orderDateText = findViewById(R.id.txt_order_date);
        orderWayText = findViewById(R.id.txt_order_way);
        productIconLayout = findViewById(R.id.id_product_icon);
        productDescText = findViewById(R.id.id_pro_dic);
        moneyText = findViewById(R.id.txt_money);
        currencyText = findViewById(R.id.currency);
        payAgainText = findViewById(R.id.pay_again_tv);
        payAgainText.setOnClickListener(this);
    }

    @Override
    public String showTitleName() {
        // 订单详情
        return getResources().getString(R.string.my_order_details);
    }

    @Override
    protected void loadArguments(Bundle savedInstanceState) {
        // The extra must be present, because the following lines dereference order with no null
        // check.
        order = (MyOrderBean) (this.getIntent().getSerializableExtra("key_order_info"));
        orderIdText.setText(order.getOrderId());
        // The buy time is shown through String.valueOf, with no date formatting.
        orderTimeText.setText(String.valueOf(order.getBuyTime()));
        orderUserText.setText(UserSession.getInstance().getUserName());
        orderDateText.setText(order.getEffictiveDuring());
        orderWayText.setText(order.channel);
        moneyText.setText(order.getPaidMoney());
        currencyText.setText(order.currency);
        String color = order.color;
        TextView vipDateText = findViewById(R.id.item_dates);
        // A null or empty color clears the VIP label and period and shows the default image.
        // Otherwise the string goes to Color.parseColor, which throws IllegalArgumentException for
        // a format it can't read.
        if (color == null || "".equals(color)) {
            ((TextView) findViewById(R.id.id_vip)).setText(null);
            vipDateText.setText(null);
            productIconLayout.setBackgroundResource(R.drawable.buy_default_chinese);
        } else {
            vipDateText.setText(order.getOrderType());
            productIconLayout.setBackgroundColor(Color.parseColor(order.color));
        }
        productDescText.setText("");
    }

    @Override
    protected boolean needsReceiver() {
        return false;
    }
    
    @Override
    protected void configureReceiverFilter(IntentFilter filter) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.pay_again_tv:
            // With no network, only a toast is shown and the screen stays open.
            if (!NetworkUtils.isNetworkConnected()) {
                Toast.makeText(this, R.string.connectNetwork, Toast.LENGTH_SHORT).show();
            } else {
                // Records an analytics event before the payment screen opens.
                MobclickAgent.onEvent(
                        this,
                        "openPagePay",
                        "openPagePay");
                Intent intent = new Intent(this, BuyVipCreateOrderActivity.class);
                GoodsBean bean = new GoodsBean();
                // Both amount fields take the paid money and both currency fields take the order
                // currency. The order type becomes the goods name. A null order sends an empty
                // GoodsBean.
                if (order != null) {
                    bean.amount = order.getPaidMoney();
                    bean.id = order.goods;
                    bean.goods = order.getEffictiveDuring();
                    bean.currency = order.currency;
                    bean.color = order.color;
                    bean.name = order.getOrderType();
                    bean.curAmount = order.getPaidMoney();
                    bean.curCurrency = order.currency;
                }
                intent.putExtra("key_goods_info", bean);
                startActivity(intent);
                // Takes this screen off the back stack once payment is launched.
                finish();
            }

            break;

        default:
            break;
        }
        
    }

}
