/*
 * Shows the user's share code and reward text from a ShareIdBean, which is either passed in under
 * "SHAREBEAN" or fetched from the server when absent. While the bean is null, showShareInfo issues
 * SflyApi.getShareUser. The success callback parses the JSON into a bean and posts it to
 * messageHandler, which stores it and calls showShareInfo again on the main thread. The right
 * title opens ShareIDListActivity with the same bean, and both share actions use the same
 * formatted text.
 */
package com.talsafen.sfly.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.talsafen.sfly.R;
import com.talsafen.sfly.callback.JsonResultListener;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.data.bean.LoginBean;
import com.talsafen.sfly.data.bean.ShareIdBean;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.manager.SflyApi;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.widget.RedDotTextView;

import org.json.JSONObject;

public class ShareIDActivity extends BaseActivity implements View.OnClickListener, ResultCallback<LoginBean> {

    private View shareFriendView;
    private TextView shareIdText;
    private LinearLayout shareIdLayout;
    private TextView shareTimeText;
    private TextView shareTime1Text;
    private TextView shareTime2Text;
    private ShareIdBean shareBean;
    private RedDotTextView rightTitleText;


    /**
     * Counts share-user requests; showShareInfo stops requesting at 5, and the count is never
     * reset, so one screen instance sends at most five requests.
     */
    int retryCount = 0;

    @Override
    public String showRightTitleName() {
        return getString(R.string.reward_received);
    }

    @Override
    public String showTitleName() {
        return getString(R.string.share_id);
    }

    @Override
    public void OnRightTitleClick() {
        super.OnRightTitleClick();
        // The red dot is hidden before leaving; ShareIDListActivity stores this bean's count as
        // the seen size, so the dot stays off on later visits while the count is unchanged.
        rightTitleText.setRedDotVisibility(0);
        Intent shareIDListIntent = new Intent(this,ShareIDListActivity.class);
        shareIDListIntent.putExtra("SHAREBEAN",shareBean);
        startActivity(shareIDListIntent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_share_id;
    }

    @Override
    protected void initViews() {
        shareIdText = findViewById(R.id.share_id);
        shareTimeText = findViewById(R.id.share_time);
        shareTime1Text = findViewById(R.id.share_time1);
        shareTime2Text = findViewById(R.id.share_time2);
        shareIdLayout = findViewById(R.id.share_lin);
        shareFriendView = findViewById(R.id.share_friend);
        rightTitleText = findViewById(R.id.title_right_text);
        shareIdLayout.setOnClickListener(this);
        shareFriendView.setOnClickListener(this);
    }

    @Override
    protected void loadArguments(Bundle bundle) {
            shareBean = (ShareIdBean) getIntent().getSerializableExtra("SHAREBEAN");
        showShareInfo();
    }

    // Shows the share info, or requests it again (up to 5 times) when it is missing
    private void showShareInfo() {
        if (shareBean != null) {
            shareIdText.setText(shareBean.code);
            shareTimeText.setText(getString(R.string.share_info, AppUtils.getDayMountByMills(shareBean.days_src, this)));
            shareTime1Text.setText(getString(R.string.share_info1, AppUtils.getDayMountByMills(shareBean.days_src, this)));
            shareTime2Text.setText(getString(R.string.share_info2, AppUtils.getDayMountByMills(shareBean.days_src, this)));
            // The dot marks a count that differs from the size last stored by ShareIDListActivity:
            // a count of 3 against a stored 2 shows it, and equal values hide it.
            if (shareBean.count != AppPreferences.getInstance().getShareSize()){
                rightTitleText.setRedDotVisibility(1);
            } else {
                rightTitleText.setRedDotVisibility(0);
            }
        } else {
            // A failed request comes back here through onFail, so it is retried while the count allows.
            if (retryCount < 5){
                retryCount ++;
                SflyApi.getShareUser(shareUserRequest);
            }
        }
    }

    /**
     * Created as a field initializer at construction, so the listener already exists when
     * loadArguments first reaches showShareInfo.
     */
    JsonResultListener shareUserRequest = new JsonResultListener(new ResultCallback<JSONObject>() {
        @Override
        public void onSuccess(JSONObject data, int flag) {
            ShareIdBean shareIdBean = new ShareIdBean();
            // Missing numeric and boolean keys fall back to 0 or false instead of throwing.
            shareIdBean.count = data.optLong("count",0L);
            shareIdBean.days_des = data.optLong("days_des",0L);
            shareIdBean.days_src = data.optLong("days_src",0L);
            shareIdBean.code = data.optString("code");
            shareIdBean.is_open = data.optBoolean("is_open",false);
            // The bean is passed on by message rather than applied here, so showShareInfo updates
            // the views on the handler's thread; 14 is the only what value the handler acts on.
            Message msg = messageHandler.obtainMessage();
            msg.obj = shareIdBean;
            msg.what = 14;
            messageHandler.sendMessage(msg);
        }

        @Override
        public void onFail(VolleyError error, String errorMessage, int code) {
            showShareInfo();
        }
    });

    /**
     * Created with the no-argument constructor while the activity is built, so messages are
     * handled on the main thread's looper.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 14:
                    ShareIDActivity.this.shareBean = (ShareIdBean) msg.obj;
                    showShareInfo();
                    break;
            }

        }
    };

    @Override
    public void onSuccess(LoginBean data, int flag) {
    }

    @Override
    public void onFail(VolleyError error, String errorMessage, int code) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.share_lin:
                if (shareBean != null) {
                    // The shared text uses days_des while the on-screen info uses days_src;
                    // nothing is copied until the bean is present.
                    String shareText = String.format(getString(R.string.share_info_con), shareBean.code, AppUtils.getDayMountByMills(shareBean.days_des, this));
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text", shareText);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(this, R.string.share_toast, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_friend:
                if (shareBean != null) {
                    // The text matches the clipboard copy and is handed to
                    // AppUtils.shareContentNoUs with a fixed title.
                    AppUtils.shareContentNoUs(this, "金钥匙邀请码",
                            String.format(getString(R.string.share_info_con), shareBean.code, AppUtils.getDayMountByMills(shareBean.days_des, this)));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean needsReceiver() {
        return false;
    }

    @Override
    protected void configureReceiverFilter(IntentFilter filter) {

    }

}
