/*
 * Lets the user pick a region from a full-screen popup list and then continue, either straight to
 * MainActivity or through a region-update dialog. initViews shows the session's current region and
 * reads an optional AppConfigBean passed under "UP_CONFIG". showSelect builds the popup on its
 * first call and re-shows the same window on later taps. Each of the three choices goes through
 * applyRegion, which updates the label and sets regionId. The sure button then branches on
 * regionId: null means nothing was picked on this screen, otherwise the id and the forwarded
 * config go to DialogManager.upRegionDialog.
 */
package com.talsafen.sfly.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.talsafen.sfly.R;
import com.talsafen.sfly.config.RegionHelper;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.data.bean.AppConfigBean;
import com.talsafen.sfly.data.bean.LoginBean;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.DialogManager;

public class SelectRegionActivity extends BaseActivity implements View.OnClickListener, ResultCallback<LoginBean> {

    private View selectRegionView;
    private View backView;
    private View sureView;
    private TextView myRegionText;
    /**
     * Created lazily by the first showSelect call and then reused, so the popup's listeners and
     * label are wired only once per activity.
     */
    PopupWindow popupWindow;
    private View titleLayout;
    /**
     * Null until a popup choice runs applyRegion; the sure button uses this null check to decide
     * whether a region change is pending.
     */
    private String regionId;
    /**
     * Passed in under "UP_CONFIG" and only forwarded, either to MainActivity or to the region
     * dialog; it may be null.
     */
    private AppConfigBean upConfig;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_region;
    }

    @Override
    protected void initViews() {
        // getSerializableExtra yields null when the launching intent has no such extra, and both
        // later uses allow for that.
        upConfig = (AppConfigBean) getIntent().getSerializableExtra("UP_CONFIG");
        titleLayout = findViewById(R.id.title_layout);
        titleLayout.setVisibility(View.GONE);
        selectRegionView = findViewById(R.id.select_region);
        backView = findViewById(R.id.ac_back);
        selectRegionView.setOnClickListener(this);
        String region = UserSession.getInstance().getRegion();
        myRegionText = findViewById(R.id.my_region);
        myRegionText.setText(RegionHelper.getRegion(region));
        sureView = findViewById(R.id.sure);
        sureView.setOnClickListener(this);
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
            case R.id.select_region:
                showSelect();
                break;
            case R.id.sure:
                // no region chosen: go straight to the main screen
                if (regionId == null){
                    Intent mainIntent = new Intent(this,MainActivity.class);
                    if (upConfig != null) {
                        mainIntent.putExtra("UP_CONFIG",upConfig);
                    }
                    startActivity(mainIntent);
                    finish();
                }else {
                    // The chosen region is not applied here; the id and the forwarded config are
                    // handed to the dialog built by DialogManager.
                    DialogManager.upRegionDialog(this,regionId,upConfig).show();
                }
                break;
            default:
                break;
        }
    }

    public void showSelect(){
        // Only the first call inflates and wires the popup; later calls skip to showing the
        // existing window, so its inner label keeps whatever the last pick set.
        if (this.popupWindow == null) {
            View popupContent = LayoutInflater.from(this).inflate(R.layout.select_region_list, null);
            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metric = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metric);
            LinearLayout listLayout = popupContent.findViewById(R.id.select_region);
            int[] location = new int[2];
            listLayout.getLocationOnScreen(location);
            RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Top margin is 104dp converted by dip2px minus the status bar height, because the
            // popup covers the whole display including that bar; for example, 312 from dip2px and
            // a 72-pixel status bar give 240. The right margin is 30dp.
            listParams.setMargins(0, AppUtils.dip2px(this, 104.0F) - AppUtils.getStatusBarHeight(this),
                    AppUtils.dip2px(this, 30.0F), 0);
            // Pins the list to the right side of the full-screen popup.
            listParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            listLayout.setLayoutParams(listParams);
            listLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            int width = metric.widthPixels;
            int height = metric.heightPixels;
            // The popup is sized to the full display from DisplayMetrics, and focusable true lets
            // it take touches and the back key from the activity.
            this.popupWindow = new PopupWindow(popupContent, width, height, true);
            ColorDrawable background = new ColorDrawable(2097152000);
            this.popupWindow.setBackgroundDrawable(background);
            this.popupWindow.setClippingEnabled(true);
            // This label belongs to the popup and is separate from myRegionText on the activity;
            // each choice below updates both.
            final TextView regionText = popupContent.findViewById(R.id.my_region);
            regionText.setText(RegionHelper.getRegion(UserSession.getInstance().getRegion()));
            popupContent.findViewById(R.id.select_china).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    regionText.setText(getString(R.string.china_region));
                    // applyRegion receives the localized display string, so regionId is derived
                    // from that text through RegionHelper.getRegionId rather than from a fixed
                    // code.
                    applyRegion(getString(R.string.china_region));
                    SelectRegionActivity.this.popupWindow.dismiss();
                }
            });

            popupContent.findViewById(R.id.select_me).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    regionText.setText(getString(R.string.me_region));
                    applyRegion(getString(R.string.me_region));
                    SelectRegionActivity.this.popupWindow.dismiss();
                }
            });
            popupContent.findViewById(R.id.select_other).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    regionText.setText(getString(R.string.other_region));
                    applyRegion(getString(R.string.other_region));
                    SelectRegionActivity.this.popupWindow.dismiss();
                }
            });
        }
        int[] location = new int[2];
        // The popup is placed using the back view's on-screen position, and backView also supplies
        // the window token that showAtLocation needs.
        this.backView.getLocationOnScreen(location);
        // The offsets are measured from the top-right corner.
        this.popupWindow.showAtLocation(this.backView, Gravity.TOP | Gravity.RIGHT, location[0], location[1]);
    }

    /**
     * Keeps the activity label and regionId in step; whatever RegionHelper.getRegionId returns,
     * null included, becomes regionId, and null sends the sure button down the direct-to-main
     * path.
     */
    private void applyRegion(String myRegion){
        myRegionText.setText(myRegion);
        regionId = RegionHelper.getRegionId(myRegion);
    }
}
