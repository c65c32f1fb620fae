/*
 * Shows the signed-in user's orders in a list. loadArguments attaches an adapter over the
 * still-empty orders list, shows the progress dialog and requests the orders through
 * SflyApi.getMyOrder. onSuccess stores the returned list and posts message 0, whose handling
 * either shows the empty view or binds a new adapter. The handler dismisses the dialog for any
 * message, so the message 1 that onFail posts also clears it. Tapping a row opens
 * OrderDetailsActivity with the tapped MyOrderBean under key_order_info.
 */
package com.talsafen.sfly.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.talsafen.sfly.R;
import com.talsafen.sfly.callback.OrderListListener;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.data.adapter.OrderAdapter;
import com.talsafen.sfly.data.bean.MyOrderBean;
import com.talsafen.sfly.manager.SflyApi;
import com.talsafen.sfly.utils.DialogManager;

import java.util.ArrayList;
import java.util.List;

public class MyOrderActivity extends BaseActivity implements ResultCallback<List<MyOrderBean>> {

    private ListView orderListView;//竖向滚动列表控件

    private OrderAdapter orderAdapter;//用来展示订单信息的适配器

    /**
     * Starts empty for the first adapter and is reassigned to the response list in onSuccess.
     */
    private List<MyOrderBean> orders = new ArrayList<MyOrderBean>();

    private TextView emptyView;

    /**
     * The dialog is dismissed before the switch, so it closes on every message; only message 0
     * changes the list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DialogManager.getInstance().dismissDialog();
            switch (msg.what) {
                case 0:
                    // A null or empty result shows emptyView. Otherwise a new adapter is built
                    // over the orders field, which onSuccess has pointed at the returned list.
                    if (orders == null || orders.size() == 0) {
                        orderListView.setEmptyView(emptyView);
                    } else {
                        orderAdapter = new OrderAdapter(MyOrderActivity.this, orders);
                        orderListView.setAdapter(orderAdapter);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    OrderListListener requestHelper;

    public MyOrderActivity() {
        super();
        this.requestHelper = new OrderListListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_myorder;
    }

    @Override
    public String showTitleName() {
        return getResources().getString(R.string.my_order_title);
    }

    @Override
    protected void initViews() {
        orderListView = findViewById(R.id.order_list);
        emptyView = findViewById(R.id.empty);
    }

    /**
     * Needs orderListView from initViews. The first adapter wraps the empty list, so the list view
     * has an adapter before the data arrives.
     */
    @Override
    protected void loadArguments(Bundle args) {
        orderAdapter = new OrderAdapter(MyOrderActivity.this, orders);
        orderListView.setAdapter(orderAdapter);
        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent it = new Intent(MyOrderActivity.this, OrderDetailsActivity.class);
                // Reads the item through the current orderAdapter field, so after message 0 the
                // position maps into the returned orders.
                it.putExtra("key_order_info", (MyOrderBean) orderAdapter.getItem(position));
                startActivity(it);
            }
        });

        DialogManager.getInstance().showDialog(this);
        SflyApi.getMyOrder(requestHelper);
    }

    @Override
    protected boolean needsReceiver() {
        return false;
    }

    @Override
    protected void configureReceiverFilter(IntentFilter filter) {

    }

    @Override
    public void onSuccess(List<MyOrderBean> response, int requestId) {
        // A null response posts no message, so the progress dialog stays on screen.
        if (response != null) {
            this.orders = response;
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onFail(VolleyError error, String reason, int requestId) {
        // Message 1 only dismisses the dialog. The toast falls back to the generic network error
        // when reason is null or empty.
        handler.sendEmptyMessage(1);
        Toast.makeText(this, TextUtils.isEmpty(reason) ? getString(R.string.api_err_network) : reason, Toast.LENGTH_SHORT).show();
    }
}
