/*
 * Scales sizes designed for a 1080-pixel-wide screen to the real display width. One lazily built
 * instance reads the display metrics from the application context when it is constructed, and
 * nothing reloads them later.
 */
package com.talsafen.sfly.utils;

import android.content.Context;

import com.talsafen.sfly.SFlyApplication;

/**
 * 此类用于给定义尺寸的值根据比例变换
 */

public class ScreenInfo
{
    private float ratio = 1;

    private static ScreenInfo instance;

    private Context context = SFlyApplication.getInstance().getAppContext();

    /**
     * These defaults are replaced by loadMetrics in the constructor.
     */
    private int 			screenWidth = 1080;
    private int 			screenHeight = 1920;
    private float 			density = 3;

    public static ScreenInfo getInstance() {

        if (instance == null) {
            instance = new ScreenInfo();
        }
        return instance;
    }

    private ScreenInfo() {
        loadMetrics();
    }

    private void loadMetrics()
    {
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        density = context.getResources().getDisplayMetrics().density;

        // Example: a display 720 pixels wide gives a ratio of 0.666…, so getSizeConstant(30)
        // returns 20 once the cast truncates toward zero.
        ratio = 1.0f * screenWidth / 1080;
    }

    public float getRatio()
    {
        return ratio;
    }

    public int getSizeConstant(int size)
    {
        return (int) (size * ratio);
    }

    public int getScreenWidth()
    {
        return screenWidth;
    }

    public int getScreenHeight() {
        FileLogger.logV("mScreenHeight = "+screenHeight);
        return screenHeight;
    }

    public float getDensity()
    {
        return density;
    }
}
