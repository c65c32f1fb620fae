/*
 * Provides the MIUI settings screen to BaseActivity. It supplies the activity_miui_settings layout
 * and the miui_settigns title string, sets up no views, reads no arguments, and asks for no
 * broadcast receiver.
 */
package com.talsafen.sfly.ui;

import android.content.IntentFilter;
import android.os.Bundle;

import com.talsafen.sfly.R;

public class MiUISettingActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_miui_settings;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void loadArguments(Bundle args) {

    }

    @Override
    protected boolean needsReceiver() {
        return false;
    }

    @Override
    protected void configureReceiverFilter(IntentFilter filter) {

    }

    @Override
    public String showTitleName() {
        return getResources().getString(R.string.miui_settigns);
    }



}
