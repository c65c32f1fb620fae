/*
 * Creates and pays for one VIP order for the goods item passed under "key_goods_info".
 * loadArguments fills in the order summary, and the radio group keeps the chosen method in
 * selectedPayId. The pay button maps that choice to a channel and asks SflyApi to create the
 * order. Orders on the alipay and wx channels return through onSuccess and onFail to the handler,
 * which starts Pingpp or the Alipay SDK; the Alipay SDK runs on a worker thread and posts its
 * result back as message 3. PayPal orders arrive instead as broadcasts in onReceive, launch the
 * PayPal activity, and are checked with the server from onActivityResult.
 */
package com.talsafen.sfly.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.VolleyError;
import com.talsafen.sfly.R;
import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.callback.BuyVipListener;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.data.bean.BuyVipBean;
import com.talsafen.sfly.data.bean.GoodsBean;
import com.talsafen.sfly.manager.SflyApi;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.utils.PayPalHelper;
import com.talsafen.sfly.utils.alipay.PayResult;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.pingplusplus.android.Pingpp;
import com.pingplusplus.android.PingppLog;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyVipCreateOrderActivity extends BaseFragment implements View.OnClickListener,ResultCallback<BuyVipBean> {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_buy_vip_create_order_new;
    }

    @Override
    public String showTitleName() {
        return getResources().getString(R.string.buy_vip_create_order);
    }

    private TextView orderIdText;
    private TextView userText;
    private TextView productDescText;
    private TextView moneyText;
    private TextView currencyText;
    private LinearLayout productIconLayout;
    private Button payButton;
    private RadioGroup payRadioGroup;
    private TextView itemDatesText;

    LinearLayout placeholderLayoutB = null;
    LinearLayout placeholderLayoutC = null;

    /**
     * Holds the checked radio id. It is set by the group listener, starts as alipay through the
     * check in initViews, and is read by onClick, onReceive and the handler to choose the payment
     * path.
     */
    private int selectedPayId;
    private String webhookUrl = "https://203.0.113.10:8443/sfly/pingxx/webhooks/charge/android/";

    @Override
    protected void initViews() {
        orderIdText = findViewById(R.id.txt_orderId);
        userText = findViewById(R.id.txt_order_user);
        productDescText = findViewById(R.id.id_pro_dic);
        moneyText = findViewById(R.id.txt_money);
        currencyText = findViewById(R.id.currency);
        productIconLayout = findViewById(R.id.id_product_icon);
        productIconLayout.setEnabled(false);
        itemDatesText = findViewById(R.id.item_dates);
        payButton = findViewById(R.id.btn_pay);
        payButton.setOnClickListener(this);

        payRadioGroup = findViewById(R.id.pay_radio_group);
        payRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Picking the google wallet option records it and immediately shows the store
                // dialog. onClick shows the same dialog again if pay is pressed with that option
                // selected.
                selectedPayId = checkedId;
                if(R.id.radio_pay_google_wallet == checkedId) {
                    showJumpDialog(activity, R.string.go_download_goldenkey_int);
                }
            }
        });
        // Checking alipay fires the listener above, so selectedPayId is set before any click. The
        // listener does not use activity for alipay, so activity being assigned only on the next
        // line does not matter here.
        payRadioGroup.check(R.id.radio_pay_alipay);
        PingppLog.DEBUG = true;
        activity = this;
    }

    private String orderId;
    private GoodsBean goods;
    private Activity activity;
    @Override
    protected void loadArguments(Bundle savedInstance) {
        // Supplied by BuyVipActivity. If it is missing, the summary stays unfilled.
        goods = (GoodsBean) getIntent().getSerializableExtra("key_goods_info");
        if (goods != null) {
            String goodsId = goods.id;
            // Only the displayed id is changed; for example "sfly_30" shows as "30". replace
            // removes every occurrence, and goods.id itself is sent unchanged in onClick.
            if (goods.id.contains("sfly_")){
                goodsId = goods.id.replace("sfly_", "");
            }
            orderIdText.setText(goodsId);
            userText.setText(UserSession.getInstance().getUserName());
            currencyText.setText(goods.curCurrency);
            moneyText.setText(goods.curAmount);
            // Without a color, the VIP label and dates are blanked and a default drawable is used.
            // Otherwise the color string goes through Color.parseColor, for example "#FF8800".
            if (goods.color == null || "".equals(goods.color)) {
                TextView vip_text = findViewById(R.id.id_vip);
                vip_text.setText(null);
                itemDatesText.setText(null);
                productIconLayout.setBackgroundResource(R.drawable.buy_default_chinese);
            } else {
                itemDatesText.setText(goods.goods + getResources().getString(R.string.vip_buy_dates));
                productIconLayout.setBackgroundColor(Color.parseColor(goods.color));
            }

            // Both the description and the pay button are built from goods; the button shows
            // curAmount as text.
            productDescText.setText(String.format(getResources().getString(R.string.order_goods_desc), goods.goods + getResources().getString(R.string.vip_buy_dates)));
            payButton.setText(getResources().getString(R.string.buy_vip_pay_amount, goods.curAmount));
        }
    }

    @Override
    public void onReceive(String action, int tag, Bundle data) {
        // Carries the server order for PayPal. orderId is kept so onActivityResult can pair it
        // with the PayPal confirmation.
        if ("ACTION_PAYPAL_GET_ORDER".equals(action)) {
            Bundle bundle = data;
            if (bundle != null) {
                orderId = bundle.getString("order_id");
                int amount = bundle.getInt("amount");
                String currency = bundle.getString("currency");
                if (selectedPayId == R.id.radio_pay_paypal) {
                    PayPalHelper.startService(this);
                    DecimalFormat df = new DecimalFormat("0.00");
                    // amount arrives in hundredths: 1999 becomes 19.99f, is formatted as "19.99",
                    // and becomes BigDecimal 19.99. Going through the two-decimal string keeps
                    // float noise out of the BigDecimal.
                    BigDecimal bigDecimal = new BigDecimal(df.format(amount / 100f));
                    Intent intent = PayPalHelper.getPayPalPaymentIntent(this, bigDecimal, currency, orderId);
                    // Request code 1 is what onActivityResult checks to treat the result as a
                    // PayPal confirmation. A null intent skips the payment.
                    if (intent != null)
                        startActivityForResult(intent, 1);
                }
            }
        }else if ("ACTION_PAYPAL_CHECK_RESULT".equals(action)) {
            // A non-null "data" string is treated as an error message to show. A missing one means
            // success, so the success toast is shown and the screen finishes.
            String data1 = data.getString("data");
            Toast tip = null;
            if (data1 != null) {
                tip = Toast.makeText(BuyVipCreateOrderActivity.this, data1, Toast.LENGTH_SHORT);
            } else {
                tip = Toast.makeText(this, getResources().getString(R.string.successBuy), Toast.LENGTH_SHORT);
                finish();
            }

            if (tip != null) {
                tip.setGravity(Gravity.CENTER, 0, 0);
                tip.show();
            }
        }
    }

    @Override
    protected boolean needsReceiver() {
        return true;
    }

    @Override
    protected void configureReceiverFilter(IntentFilter filter) {
        filter.addAction("ACTION_PAYPAL_GET_ORDER");
        filter.addAction("ACTION_PAYPAL_CHECK_RESULT");
    }

    @Override
    public void onClick(View v) {
        // Stays at its initial value when the click is not the pay button or no case matches.
        String channel = "";

        switch (v.getId()) {
            case R.id.btn_pay:
                switch (selectedPayId) {
                    case R.id.radio_pay_alipay:
                        channel = "alipay";
                        break;
                    case R.id.radio_pay_wx:
                        channel = "wx";
                        break;
                    case R.id.radio_pay_paypal:
                        channel = "paypal";
                        break;
                    case R.id.radio_pay_google_wallet:
                        // The google wallet option returns before any order request is sent.
                        showJumpDialog(activity ,R.string.go_download_goldenkey_int);
                        return;
                }
                break;
            default:
                break;
        }

        String uuid = UserSession.getInstance().getUUID();
        String goodsId = null;
        if (goods != null) {
            goodsId = goods.id;
        }
        //获取当前locale 比如语言，地区等
        Locale locale = SFlyApplication.getInstance().getResources().getConfiguration().locale;
        //获取当前语言
        String language = locale.getLanguage();
        // The PayPal request takes no callback. This class continues the PayPal flow from the two
        // actions it handles in onReceive.
        if (channel.equals("paypal")) {
            SflyApi.buyVipPaypal(goodsId, channel, language, uuid);
        } else {
            // alipay_channel picks between the two order endpoints. The handler checks the same
            // flag again for alipay to decide how to start the payment.
            if (goods.alipay_channel == 0) {
                SflyApi.buyVip(goodsId, channel, language, uuid, orderCallback);
            } else {
                SflyApi.buyVipAL(goodsId, channel, language, uuid, alipayOrderCallback);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pingpp result: "success" shows a toast and closes the screen, "fail" only shows a toast,
        // and any other value does nothing.
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT && resultCode == Activity.RESULT_OK) {
            String result = data.getExtras().getString("pay_result");
            String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
            String extraMsg = data.getExtras().getString("extra_msg"); // 额外信息
            if ("success".equals(result)) {
                Toast.makeText(BuyVipCreateOrderActivity.this, R.string.successBuy, Toast.LENGTH_LONG).show();
                finish();
            } else if ("fail".equals(result)) {
                Toast.makeText(BuyVipCreateOrderActivity.this, R.string.failPay, Toast.LENGTH_LONG).show();
            }
        }

        // Request code 1 is the PayPal launch started from onReceive. The PayPal service is
        // stopped once its result comes back.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            PaymentConfirmation confirm = data.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
            PayPalHelper.stopService(this);
            if (confirm != null) {
                String response = confirm.toJSONObject().optString("response");
                String paypalOrderId = null;
                try {
                    // The PayPal payment id sits in the "response" JSON. If parsing fails,
                    // paypalOrderId stays null and is still sent.
                    paypalOrderId = new JSONObject(response).optString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // orderId comes from the ACTION_PAYPAL_GET_ORDER broadcast. The server check's
                // outcome returns as ACTION_PAYPAL_CHECK_RESULT.
                String bindId = orderId;
                SflyApi.buyVipPaypalCheckResult(paypalOrderId, bindId);
            }else{
                // With no confirmation object, the extras are read in the same way as a Pingpp
                // result.
                String result = data.getExtras().getString("pay_result");
                String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
                String extraMsg = data.getExtras().getString("extra_msg"); // 额外信息
                if ("success".equals(result)) {
                    Toast.makeText(BuyVipCreateOrderActivity.this, R.string.successBuy, Toast.LENGTH_LONG).show();
                    finish();
                } else if ("fail".equals(result)) {
                    Toast.makeText(BuyVipCreateOrderActivity.this, R.string.failPay, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * These two listeners are separate instances but both wrap this activity, so either order
     * request ends in onSuccess or onFail below.
     */
    BuyVipListener orderCallback = new BuyVipListener(this);
    BuyVipListener alipayOrderCallback = new BuyVipListener(this);
    @Override
    public void onSuccess(BuyVipBean bean, int from) {
        // A null bean becomes message 2, the generic failure toast.
        if (bean != null){
            Message message = handler.obtainMessage(0);
            message.obj = bean;
            handler.sendMessage(message);
        } else {
            handler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onFail(VolleyError error, String errorMessage, int from) {
        // A server message is shown as is through message 1. Without one, message 2 shows the
        // generic failure text.
        if (!TextUtils.isEmpty(errorMessage)) {
            Message message = handler.obtainMessage(1);
            message.obj = errorMessage;
            handler.sendMessage(message);
        } else {
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Built on the activity's construction thread, so order callbacks and the Alipay worker thread
     * both post here to show toasts and start payments on the main thread.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // What happens next depends on the selected payment method. Selections not covered
                // by the cases below fall through without starting a payment.
                case 0:BuyVipBean bean = (BuyVipBean) msg.obj;
                    switch (selectedPayId) {
                        case R.id.radio_pay_alipay:
                            // alipay_channel 0 means the order string goes to Pingpp. Any other
                            // value means it is JSON for the direct Alipay SDK path.
                            if (goods.alipay_channel == 0) {
                                Pingpp.createPayment(BuyVipCreateOrderActivity.this, bean.originStr);
                            } else {
                                startAlipay(bean.originStr);
                            }
                            break;
                        case R.id.radio_pay_paypal:
                            Pingpp.createPayment(BuyVipCreateOrderActivity.this, bean.originStr);
                            break;
                    }
                    break;
                case 1:
                    // Carries the server error text from onFail.
                    String message = (String) msg.obj;
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(getApplicationContext(),R.string.failBuy, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    // result of the Alipay call
                    PayResult payResult = new PayResult((String) msg.obj);
                    // The resultStatus codes are interpreted below. resultInfo is read but not
                    // used to pick the toast.
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(BuyVipCreateOrderActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    } else {
                        // "8000"代表支付结果确认中
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(BuyVipCreateOrderActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                        } else {
                            // 其他值判断为支付失败
                            Toast.makeText(BuyVipCreateOrderActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * PayTask.pay blocks until the user finishes in the Alipay UI, so it runs on a new thread. The
     * result string returns to the handler as message 3.
     */
    private void startAlipay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                String aliCode = "";
                try {
                    JSONObject jsonObject = new JSONObject(orderInfo);
                    // The Alipay order string is read from the "alicode" field. If parsing fails,
                    // pay is still called with aliCode at its initial value.
                    if (jsonObject != null)
                        aliCode = jsonObject.getString("alicode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 构造PayTask 对象
                PayTask alipay = new PayTask(BuyVipCreateOrderActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(aliCode, true);

                // Posting through the handler moves the result back to the main thread, where the
                // toasts are shown.
                Message msg = new Message();
                msg.what = 3;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * 显示跳转对话框
     */
    public void showJumpDialog(final Activity activity, int resourId) {
        // Reuses the dialog_go_vip layout with the icon and second line hidden, so only resourId's
        // text and the two buttons are shown.
        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.dialog_go_vip, null);
        dialog.setContentView(layout);

        ImageView icon = layout.findViewById(R.id.icon_expression);
        icon.setVisibility(View.GONE);
        TextView dialog_commons_1 = layout.findViewById(R.id.dialog_commons_1);
        dialog_commons_1.setText(resourId);
        TextView dialog_commons_2 = layout.findViewById(R.id.dialog_commons_2);
        dialog_commons_2.setVisibility(View.GONE);

        TextView cancelBtn = layout.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.cancel();
            }
        });

        TextView vipBtn = layout.findViewById(R.id.goVip);
        vipBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog closes before the app store link opens. If starting the view intent
                // throws, for example because no store app is installed, a toast is shown instead.
                dialog.cancel();
                try {
                    Uri uri = Uri.parse("market://details?id=com.goldenkeyint.netfly");
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(it);
                } catch(Exception e) {
                    Toast.makeText(activity, "您没有安装应用市场", Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }
}
