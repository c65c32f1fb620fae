/*
 * Shows three region rows and marks the one matching the region stored in UserSession. A tap
 * writes that row's region code back to UserSession and closes the screen. The stored codes "cn"
 * and "middle-east" each mark their own row; any other stored value, including "other", marks the
 * third row.
 */
package com.talsafen.sfly.ui;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.talsafen.sfly.R;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.data.bean.LoginBean;
import com.talsafen.sfly.manager.UserSession;

public class SelectRegionMainActivity extends BaseActivity implements View.OnClickListener,ResultCallback<LoginBean> {

    private LinearLayout chinaLayout;
    private LinearLayout meLayout;
    private LinearLayout otherLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_region_list;
    }

    @Override
    public String showTitleName() {
        return getResources().getString(R.string.select_location);
    }

    @Override
    protected void initViews() {
        chinaLayout = findViewById(R.id.select_china);
        meLayout = findViewById(R.id.select_me);
        otherLayout = findViewById(R.id.select_other);

        chinaLayout.setOnClickListener(this);
        meLayout.setOnClickListener(this);
        otherLayout.setOnClickListener(this);

        String region = UserSession.getInstance().getRegion();
        // Each row's second child (index 1) acts as its selected marker; initViews makes only one
        // row's marker visible and leaves the others as the layout defines them.
        if (region.equals("cn")) {
            chinaLayout.getChildAt(1).setVisibility(View.VISIBLE);
        } else if (region.equals("middle-east")) {
            meLayout.getChildAt(1).setVisibility(View.VISIBLE);
        } else {
            otherLayout.getChildAt(1).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void loadArguments(Bundle bundle) {

    }

    @Override
    protected boolean needsReceiver() {
        return false;
    }

    @Override
    protected void configureReceiverFilter(IntentFilter filter) {

    }

    @Override
    public void onSuccess(LoginBean data, int flag) {

    }

    @Override
    public void onFail(VolleyError error, String errorMessage, int code) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.select_china:
                // Only the session value changes here; the screen underneath sees the new region
                // only if it reads UserSession again after this one finishes.
                UserSession.getInstance().setRegion("cn");
                finish();
                break;
            case R.id.select_me:
                UserSession.getInstance().setRegion("middle-east");
                finish();
                break;
            case R.id.select_other:
                UserSession.getInstance().setRegion("other");
                finish();
                break;
            default:
                break;
        }
    }
}
