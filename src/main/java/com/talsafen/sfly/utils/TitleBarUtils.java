package com.talsafen.sfly.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

public class TitleBarUtils {

    /**
     * Makes the status bar translucent (API 19+) and moves the title bar's content below it by
     * setting the title's top padding to the status bar height. Setting, not adding, the padding
     * keeps repeated calls harmless.
     */
    public static void initAfterSetContentView(Activity activity, View titleLayout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (titleLayout != null) {
                titleLayout.setPadding(titleLayout.getPaddingLeft(), AppUtils.getStatusBarHeight(activity),
                        titleLayout.getPaddingRight(), titleLayout.getPaddingBottom());
            }
        }
    }
}
