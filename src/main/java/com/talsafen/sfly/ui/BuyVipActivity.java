/*
 * Shows the VIP purchase offers and a dialog for redeeming a conversion code. loadArguments shows
 * a progress dialog and requests the goods list. onSuccess and onFail hand the outcome to the
 * main-thread handler as message 1 (the list) or message 2 (failure). The handler puts the first
 * goods item on the fixed experience card and lays out the rest two per row in VipGoodsView rows.
 * Tapping any item while logged in opens BuyVipCreateOrderActivity with that item under
 * "key_goods_info". Redeem outcomes reach onReceive under the "ACTION_TRANS_VIP" action, which
 * configureReceiverFilter registers.
 */
package com.talsafen.sfly.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.talsafen.sfly.R;
import com.talsafen.sfly.callback.GoodsListener;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.data.bean.GoodsBean;
import com.talsafen.sfly.manager.SflyApi;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.DialogManager;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.widget.VipGoodsView;

import java.util.List;

public class BuyVipActivity extends BaseActivity implements ResultCallback<List<GoodsBean>> {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_buy_vip;
    }

    @Override
    public String showTitleName() {
        return getResources().getString(R.string.buy_vip_title);
    }

    @Override
    public void OnRightTitleClick() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    private TextView priceText;
    private TextView datesText;

    private LinearLayout itemLayout;
    private FrameLayout experienceFrame;

    @Override
    protected void initViews() {
        priceText = findViewById(R.id.price);
        datesText = findViewById(R.id.dates);
        itemLayout = findViewById(R.id.id_item_layout);

        // Same view id as experienceLayout below; the click listener is set through
        // experienceLayout, not through this field.
        experienceFrame = findViewById(R.id.item_experience);

        transVipButton = findViewById(R.id.trans_vip);
        transVipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A fresh dialog is built on every click and kept in transVipDialog so that
                // onReceive can dismiss it after a successful redeem.
                transVipDialog = createTransVipDialog();
                transVipDialog.show();
            }
        });

        experienceLayout = findViewById(R.id.item_experience);
        RelativeLayout experienceBg = findViewById(R.id.id_item_info);
        experienceBg.setBackgroundColor(getResources().getColor(R.color.color_charge_0));
        experienceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.umeng.analytics.MobclickAgent.onEvent(BuyVipActivity.this,"openPagePay", "openPagePay");
                // When not logged in, the tap only records the analytics event. experienceGoods
                // stays null until the handler has processed the goods list.
                if(AppUtils.isLogin(BuyVipActivity.this)) {
                    Intent intent = new Intent(BuyVipActivity.this, BuyVipCreateOrderActivity.class);
                    intent.putExtra("key_goods_info", experienceGoods);
                    startActivity(intent);
                }
            }
        });
        // One listener is shared by every VipGoodsView row the handler creates, so it has to be
        // assigned before rows are built.
        itemClickListener = new VipGoodsView.OnItemClickListener() {
            @Override
            public void onItemClick(GoodsBean goods) {
                com.umeng.analytics.MobclickAgent.onEvent(BuyVipActivity.this,"openPagePay", "openPagePay");
                if(AppUtils .isLogin(BuyVipActivity.this)){
                    Intent intent = new Intent(BuyVipActivity.this, BuyVipCreateOrderActivity.class);
                    intent.putExtra("key_goods_info", goods);
                    startActivity(intent);
                }
            }
        };
    }

    private TextView transVipButton;
    private Dialog transVipDialog;

    /**
     * Builds the redeem dialog: a close icon that dismisses it, and a button that sends the typed
     * code unless the field is empty. Each call inflates a new layout, so nothing typed into an
     * earlier dialog carries over.
     */
    private Dialog createTransVipDialog() {
        final Dialog dialog = new Dialog(BuyVipActivity.this, R.style.MyDialog);
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        LayoutInflater inflater = LayoutInflater.from(BuyVipActivity.this);
        View layout = inflater.inflate(R.layout.dialog_trans_vip, null);
        dialog.setContentView(layout);

        ImageView closeBtn = layout.findViewById(R.id.icon_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final EditText etTransCode = layout.findViewById(R.id.etTransCode);
        TextView transBtn = layout.findViewById(R.id.trans_vip);
        transBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uuid = etTransCode.getText().toString();
                // An empty code produces a centered toast and no request.
                if (uuid == null || "".equals(uuid)){
                    Toast toast = Toast.makeText(BuyVipActivity.this, R.string.not_empty_conversion_code, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                // No callback is passed here. This class reacts to the outcome in onReceive for
                // ACTION_TRANS_VIP.
                SflyApi.transVip(uuid);
            }
        });

        return dialog;
    }

    private FrameLayout experienceLayout;
    private GoodsBean experienceGoods;
    private VipGoodsView.OnItemClickListener itemClickListener;

    /**
     * A no-argument Handler uses the looper of the thread that builds the activity, so the network
     * callbacks post here before any view is touched. Both cases first close the progress dialog
     * opened in loadArguments.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    DialogManager.getInstance().dismissDialog();
                    List<GoodsBean> goodsList = (List<GoodsBean>) msg.obj;
                    if (goodsList != null) {

                        // The first entry always fills the experience card and is then removed, so
                        // the rows below show only the remaining entries.
                        experienceGoods = goodsList.get(0);
                        priceText.setText(AppUtils.strSpannable(experienceGoods.curCurrency + getResources().getString(R.string.vip_buy_experience, experienceGoods.curAmount),
                            45, 35, 0, 5));
                        // datesText is re-styled from its own current text, so the span applies to
                        // whatever text the layout already holds.
                        datesText.setText(AppUtils.strSpannable(datesText.getText().toString(), 60, 45, 0, 3));

                        goodsList.remove(0);
                        int count = goodsList.size();

                        // two goods per row
                        int rowCount = (count % 2 == 0) ? (count / 2) : (count / 2 + 1);
                        // Old rows are cleared so a repeated load does not stack duplicates. The
                        // row count is count/2 rounded up: with 5 items, rowCount is 3, rows hold
                        // indexes 0-1, 2-3 and 4, and the last row's second slot is null.
                        itemLayout.removeAllViews();
                        for (int i = 0; i < rowCount; i++) {
                            GoodsBean goods1 = null;
                            if (i * 2 < count) {
                                goods1 = goodsList.get(i * 2);
                            }
                            GoodsBean goods2 = null;
                            // With an odd count the last row's goods2 stays null, and VipGoodsView
                            // receives that null.
                            if (i * 2 + 1 < count) {
                                goods2 = goodsList.get(i * 2 + 1);
                            }
                            VipGoodsView vipGoodsView = new VipGoodsView(BuyVipActivity.this, goods1, goods2);
                            vipGoodsView.setItemClickListenr(itemClickListener);
                            itemLayout.addView(vipGoodsView);
                        }
                    }
                    break;
                case 2:
                    DialogManager.getInstance().dismissDialog();
                    // error
                    Toast.makeText(BuyVipActivity.this, "数据获取失败，请重试", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Built around this activity, which is the ResultCallback, so the goods request ends in
     * onSuccess or onFail below.
     */
    GoodsListener goodsCallback = new GoodsListener(this);

    @Override
    protected void loadArguments(Bundle savedInstance) {
        // The progress dialog stays up until the handler gets message 1 or 2.
        DialogManager.getInstance().showDialog(this);
        SflyApi.getGoods("CN", goodsCallback);
        FileLogger.logV("Call DataManager.getGoods(\"CN\", callback);");
    }

    @Override
    public void onReceive(String action, int tag, Bundle data) {
        if ("ACTION_TRANS_VIP".equals(action)) {
            // For this tag, the broadcast's "data" string is shown as a centered toast and the
            // dialog stays open. Any other tag is treated as success.
            if (tag == 1048581) {
                Toast toast = Toast.makeText(BuyVipActivity.this, data.getString("data"), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                // On success, TransVipSuccessActivity opens and the redeem dialog is dismissed.
                Intent intent = new Intent(BuyVipActivity.this, TransVipSuccessActivity.class);
                startActivity(intent);
                transVipDialog.dismiss();
            }
        }
    }

    @Override
    protected boolean needsReceiver() {
        return true;
    }

    @Override
    protected void configureReceiverFilter(IntentFilter filter) {
        filter.addAction("ACTION_TRANS_VIP");
    }

    @Override
    public void onSuccess(List<GoodsBean> goodsBeans, int from) {
        // A null list is treated like a failure and becomes message 2, so the handler never casts
        // a null list.
        if (goodsBeans != null){
            Message message = handler.obtainMessage(1);
            message.obj = goodsBeans;
            handler.sendMessage(message);
        } else {
            handler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onFail(VolleyError error, String errorMessage, int from) {
        // Every failure ends in message 2, which shows the retry toast regardless of the error
        // details.
        Message message = handler.obtainMessage(2);
        handler.sendEmptyMessage(message.what);
    }
}
