/*
 * Shows a loading dialog while speed figures are requested, then plays a chain of ten animated
 * steps that reveal per-region speed-up percentages, fades to a colour map and network text, and
 * finishes itself. onCreate starts a package-scanning thread, issues the request and shows the
 * dialog; ActivitySpeedCallback posts results to mainHandler, whose dismiss case sets
 * progressDismissed. Once the window has focus and the dialog is gone, onWindowFocusChanged posts
 * MSG_START_ANIMATION a single time. Each step's onAnimationEnd listener starts the next animation
 * and passes the step number along. The numbers 1 to 12 choose the views and the next method to
 * call.
 */
package com.talsafen.sfly.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.talsafen.sfly.R;
import com.talsafen.sfly.callback.NetSpeedListener;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.data.bean.NetSpeedBean;
import com.talsafen.sfly.manager.SflyApi;
import com.talsafen.sfly.utils.DialogManager;
import com.talsafen.sfly.utils.FileLogger;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SpeedBtnAnimationActivity extends Activity
{
    /**
     * Created in onCreate and dismissed only by the MSG_DISMISS_PROGRESS case of mainHandler.
     */
    private Dialog loadingDialog;

    /**
     * Views for the ten animation steps, one group per step: steps 1–3 have a right image, steps
     * 4–9 use a speedText in that slot, and step 10 has neither a right view nor a line.
     */
    private ImageView animImage1, goldImage1, rightImage1, lineImage1;
    private ImageView animImage2, goldImage2, rightImage2, lineImage2;
    private ImageView animImage3, goldImage3, rightImage3, lineImage3;
    private ImageView animImage4, goldImage4, lineImage4;
    private ImageView animImage5, goldImage5, lineImage5;
    private ImageView animImage6, goldImage6, lineImage6;
    private ImageView animImage7, goldImage7, lineImage7;
    private ImageView animImage8, goldImage8, lineImage8;
    private ImageView animImage9, goldImage9, lineImage9;
    private ImageView animImage10, goldImage10;
    private ImageView shadowMap, colorMap;

    /**
     * Filled by MSG_UPDATE_SPEED: 4 with jp, 5 with us, 6 with eu, 7 with br, 8 with au and 9 with
     * the overall rate.
     */
    private TextView speedText4, speedText5, speedText6, speedText7, speedText8, speedText9;

    private TextView adBlockText;
    private TextView vipSpeedText;

    private TextView label1, label2, label3, label4, label5;
    private TextView label6, label7, label8, label9, label10;

    private LinearLayout animLayout, netLayout;

    private View allLayout;


    /**
     * Written by ActivitySpeedCallback before it posts MSG_DISMISS_PROGRESS, and read in that case
     * to decide whether to toast and finish.
     */
    boolean netFailed;

    /**
     * Set at the end of onCreate and cleared once the start message is posted, so repeated focus
     * changes start the sequence only once.
     */
    private boolean startPending = false;

    /**
     * The listener wraps this callback, so request results reach ActivitySpeedCallback, which
     * holds a reference to this activity.
     */
    NetSpeedCallback speedCallback = new ActivitySpeedCallback(this);
    NetSpeedListener speedRequest = new NetSpeedListener(speedCallback);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_btn_animation);
        initViews();

        packageThread.start();

        // Results come back as mainHandler messages, and the dismiss case acts only on a dialog
        // that is showing, so the dialog must be shown before that message is handled.
        SflyApi.getSpeedStatus(speedRequest);

        if (loadingDialog == null)
        {
            loadingDialog = DialogManager.getInstance().genDialog(SpeedBtnAnimationActivity.this, getString(R.string.loading));
        }
        loadingDialog.show();

        FileLogger.logV("onCreate+++++");

        startPending = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // All three conditions are needed: focus alone also arrives while the dialog is up or
        // after later focus changes. progressDismissed ensures the request finished, and
        // startPending limits the start to one.
        if (hasFocus && progressDismissed && startPending)
        {
            FileLogger.logV("onWindowFocusChanged ++++");
            mainHandler.sendEmptyMessage(MSG_START_ANIMATION);
            startPending = false;
        }
    }

    /**
     * Must run after setContentView, because findViewById looks views up in the inflated layout.
     */
    private void initViews()
    {

        animImage1 = findViewById(R.id.iv_anim1);
        goldImage1 = findViewById(R.id.iv_anim_gold1);
        rightImage1 = findViewById(R.id.iv_anim_right1);
        lineImage1 = findViewById(R.id.iv_line1);
        label1 = findViewById(R.id.tv_anim1);

        animImage2 = findViewById(R.id.iv_anim2);
        goldImage2 = findViewById(R.id.iv_anim_gold2);
        rightImage2 = findViewById(R.id.iv_anim_right2);
        lineImage2 = findViewById(R.id.iv_line2);
        label2 = findViewById(R.id.tv_anim2);

        animImage3 = findViewById(R.id.iv_anim3);
        goldImage3 = findViewById(R.id.iv_anim_gold3);
        rightImage3 = findViewById(R.id.iv_anim_right3);
        lineImage3 = findViewById(R.id.iv_line3);
        label3 = findViewById(R.id.tv_anim3);

        animImage4 = findViewById(R.id.iv_anim4);
        // For steps 4–9 the view under the right-slot id is read as a TextView, which later shows
        // a percentage.
        speedText4 = findViewById(R.id.iv_anim_right4);
        goldImage4 = findViewById(R.id.iv_anim_gold4);
        lineImage4 = findViewById(R.id.iv_line4);
        label4 = findViewById(R.id.tv_anim4);

        animImage5 = findViewById(R.id.iv_anim5);
        speedText5 = findViewById(R.id.iv_anim_right5);
        goldImage5 = findViewById(R.id.iv_anim_gold5);
        lineImage5 = findViewById(R.id.iv_line5);
        label5 = findViewById(R.id.tv_anim5);

        animImage6 = findViewById(R.id.iv_anim6);
        speedText6 = findViewById(R.id.iv_anim_right6);
        goldImage6 = findViewById(R.id.iv_anim_gold6);
        lineImage6 = findViewById(R.id.iv_line6);
        label6 = findViewById(R.id.tv_anim6);

        animImage7 = findViewById(R.id.iv_anim7);
        speedText7 = findViewById(R.id.iv_anim_right7);
        goldImage7 = findViewById(R.id.iv_anim_gold7);
        lineImage7 = findViewById(R.id.iv_line7);
        label7 = findViewById(R.id.tv_anim7);

        animImage8 = findViewById(R.id.iv_anim8);
        speedText8 = findViewById(R.id.iv_anim_right8);
        goldImage8 = findViewById(R.id.iv_anim_gold8);
        lineImage8 = findViewById(R.id.iv_line8);
        label8 = findViewById(R.id.tv_anim8);

        animImage9 = findViewById(R.id.iv_anim9);
        speedText9 = findViewById(R.id.iv_anim_right9);
        goldImage9 = findViewById(R.id.iv_anim_gold9);
        lineImage9 = findViewById(R.id.iv_line9);
        label9 = findViewById(R.id.tv_anim9);

        animImage10 = findViewById(R.id.iv_anim10);
        goldImage10 = findViewById(R.id.iv_anim_gold10);
        label10 = findViewById(R.id.tv_anim10);

        animLayout = findViewById(R.id.ll_anim);
        shadowMap = findViewById(R.id.iv_shadow_map);
        colorMap = findViewById(R.id.iv_color_map);

        netLayout = findViewById(R.id.ll_tv_net);

        allLayout = findViewById(R.id.fl_all);

        adBlockText = findViewById(R.id.ad_block_vip_speed);
        vipSpeedText = findViewById(R.id.ad_block_vip_speed2);
    }

    /**
     * Message codes for mainHandler. adHandler uses its own code 1 on a separate handler, so the
     * values do not clash.
     */
    static final int MSG_UPDATE_SPEED = 1;
    static final int MSG_NO_INTERNET = 2;
    static final int MSG_DISMISS_PROGRESS = 3;
    static final int MSG_START_ANIMATION = 4;
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread even when messages are posted from elsewhere.
     */
    Handler mainHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case MSG_UPDATE_SPEED:
                {
                    NetSpeedBean bean = (NetSpeedBean) msg.obj;
                    // Adding 0.5 and casting rounds positive values to the nearest integer: "37.6"
                    // gives 38.1, which becomes 38, and "37.4" gives 37.9, which becomes 37.
                    int vipRatio = (int) (Double.parseDouble(bean.total.ratio_vip) + 0.5);
                    String vipRatioText = Integer.toString(vipRatio);

                    // The VIP-to-original ratio is scaled to a percentage and truncated: speed_vip
                    // "150" and speed_org "100" give 150. A speed_org of "0" gives Infinity, which
                    // intValue turns into Integer.MAX_VALUE; "0"/"0" gives NaN, which becomes 0.
                    int totalRate = new Double(Double.parseDouble(bean.total.speed_vip)
                            / Double.parseDouble(bean.total.speed_org) * 100).intValue();

                    int eu = new Double(Double.parseDouble(bean.detail.eu.speed_vip)
                            / Double.parseDouble(bean.detail.eu.speed_org) * 100).intValue();
                    int au = new Double(Double.parseDouble(bean.detail.au.speed_vip)
                            / Double.parseDouble(bean.detail.au.speed_org) * 100).intValue();
                    int jp = new Double(Double.parseDouble(bean.detail.jp.speed_vip)
                            / Double.parseDouble(bean.detail.jp.speed_org) * 100).intValue();
                    int br = new Double(Double.parseDouble(bean.detail.br.speed_vip)
                            / Double.parseDouble(bean.detail.br.speed_org) * 100).intValue();
                    int us = new Double(Double.parseDouble(bean.detail.us.speed_vip)
                            / Double.parseDouble(bean.detail.us.speed_org) * 100).intValue();

                    vipSpeedText.setText(getString(R.string.speed_up) + vipRatioText + "%");

                    speedText4.setText(jp + "%");
                    speedText5.setText(us + "%");
                    speedText6.setText(eu + "%");
                    speedText7.setText(br + "%");
                    speedText8.setText(au + "%");
                    speedText9.setText(totalRate + "%");

                    break;
                }
                case MSG_DISMISS_PROGRESS:
                {
                    // progressDismissed is set only when a showing dialog is actually dismissed,
                    // so a second dismiss message changes nothing.
                    if (loadingDialog != null && loadingDialog.isShowing())
                    {
                        progressDismissed = true;
                        loadingDialog.dismiss();
                        FileLogger.logV("MSG_DISMISS_PROGRESS++++++++++++++");
                    }
                    // On failure the activity toasts and finishes here, so the animation never
                    // starts; MSG_NO_INTERNET itself does nothing.
                    if (netFailed)
                    {
                        Toast.makeText(SpeedBtnAnimationActivity.this, R.string.fail_connect_net, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    break;
                }
                case MSG_START_ANIMATION:
                {
                    FileLogger.logV("MSG_START_ANIMATION++++++++++++++");
                    // Step 1: each later step is started from the end listeners of the previous
                    // one.
                    showFirstAnimation(animImage1, goldImage1, rightImage1, lineImage1, label1, 1);
                    break;
                }
                case MSG_NO_INTERNET:
                {
                    break;
                }
            }
        }
    };

    private boolean progressDismissed = false;
    /**
     * Stays true until the first showFirstAnimation ends, so only the first call hides animImage1.
     */
    private boolean firstAnimation = true;

    /**
     * Moves view down by 1.8 times its own height over 500 ms, then hands the remaining views to
     * slideInStep. Callers pass the gold image as newLabel, the right view as newPic, the line as
     * newLine and the label as textView.
     */
    private void showFirstAnimation(final View view, final View newLabel, final View newPic, final View newLine, final View textView, final int step)
    {
        FileLogger.logV("showAnimation++++++++");
        // The X values are both 0, so the move is vertical only; the Y offset is relative to the
        // view's own height.
        TranslateAnimation animation1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1.8f);
        animation1.setDuration(500);//设置动画持续时间
        animation1.setRepeatCount(0);//设置重复次数
        // Fill-after keeps the end position on screen; the animation changes only drawing, not the
        // view's layout position.
        animation1.setFillAfter(true);
        animation1.setFillEnabled(true);
        animation1.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                FileLogger.logV("onAnimationStart++++++++");
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                FileLogger.logV("onAnimationEnd++++++++");
                slideInStep(newLabel, newPic, newLine, textView, step);
                FileLogger.logV("onAnimationEnd++++++++");
                firstAnimation = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        FileLogger.logV("showAnimation++++++++");
        // Clearing first drops any earlier fill-after transformation before the new animation
        // starts.
        view.clearAnimation();
        view.startAnimation(animation1);
        view.invalidate();
        FileLogger.logV("showAnimation++++++++");
        // firstAnimation is cleared only when an animation ends, so it is still true right after
        // step 1 starts; by step 2 the step-1 chain has already set it false.
        if (firstAnimation)
        {
            animImage1.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Makes textView visible, then slides goldLabel right by 2.2 times its width over 1000 ms.
     * When it ends, step 10 branches to the closing fades; every other step fades in pictureText.
     */
    private void slideInStep(final View goldLabel, final View pictureText, final View textLine, final View textView, final int step)
    {
        textView.setVisibility(View.VISIBLE);
        TranslateAnimation animation1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 2.2f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        animation1.setDuration(1000);//设置动画持续时间
        animation1.setRepeatCount(0);//设置重复次数
        animation1.setFillAfter(true);
        animation1.setFillEnabled(true);

        // Raises textView in its parent's drawing order so the sliding view does not cover it.
        textView.bringToFront();

        // The listener is attached after the start call, which works because the end callback
        // fires on a later frame on this same thread.
        goldLabel.startAnimation(animation1);

        animation1.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Step 10 is reached with null picture and line views, which is why this branch
                // touches neither. The colorMap fade-in carries the chain on as step 11.
                if (step == 10)
                {
                    fadeOutStep(animLayout, null, 11);
                    fadeOutStep(shadowMap, null, 11);
                    fadeInStep(colorMap, null, 11);
                }
                else
                {
                    fadeInStep(pictureText, textLine, step);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
    }

    /**
     * Fades pictureText from transparent to opaque over 700 ms. Its end listener routes by step:
     * 11 fades in netLayout as step 12, step 12 finishes the activity, and steps 1–9 move the line
     * view through slideUpStep.
     */
    private void fadeInStep(final View pictureText, final View textView, final int step)
    {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(700);//设置动画持续时间
        animation.setRepeatCount(0);//设置重复次数
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        pictureText.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                if (step == 11)
                {
                    fadeInStep(netLayout, null, 12);
                }
                else if (step == 12)
                {
                    SpeedBtnAnimationActivity.this.finish();
                }
                else
                {
                    slideUpStep(textView, step);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
    }

    /**
     * Moves view along +Y by its own height over 500 ms; positive Y is downward on screen. When it
     * ends, the step number picks the next step: 1 and 2 lead to showFirstAnimation, 3–8 lead to
     * slideDownStep for steps 4–9, and 9 leads to step 10.
     */
    private void slideUpStep(final View view, final int step)
    {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        animation.setDuration(500);//设置动画持续时间
        animation.setRepeatCount(0);//设置重复次数
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        view.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Traced: step 3 ends here and starts step 4 with the step-4 views. Step 10 never
                // arrives here because slideInStep sends it to the closing fades.
                switch (step)
                {
                    case 1:
                        showFirstAnimation(animImage2, goldImage2, rightImage2, lineImage2, label2, 2);
                        break;
                    case 2:
                        showFirstAnimation(animImage3, goldImage3, rightImage3, lineImage3, label3, 3);
                        break;
                    case 3:
                        slideDownStep(animImage4, goldImage4, speedText4, lineImage4, label4, 4);
                        break;
                    case 4:
                        slideDownStep(animImage5, goldImage5, speedText5, lineImage5, label5, 5);
                        break;
                    case 5:
                        slideDownStep(animImage6, goldImage6, speedText6, lineImage6, label6, 6);
                        break;
                    case 6:
                        slideDownStep(animImage7, goldImage7, speedText7, lineImage7, label7, 7);
                        break;
                    case 7:
                        slideDownStep(animImage8, goldImage8, speedText8, lineImage8, label8, 8);
                        break;
                    case 8:
                        slideDownStep(animImage9, goldImage9, speedText9, lineImage9, label9, 9);
                        break;
                    case 9:
                        // Step 10 has no right view or line, so nulls are passed; slideInStep's
                        // step-10 branch does not use them.
                        showFirstAnimation(animImage10, goldImage10, null, null, label10, 10);
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
    }

    /**
     * Moves newPic down by three times its own height over 1000 ms, then calls slideInStep. For
     * steps 4–9, slideInStep then fades in the speedText passed as newText.
     */
    private void slideDownStep(final View newPic, final View newLabel, final View newText, final View newLine, final View textView, final int step)
    {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 3f);
        animation.setDuration(1000);//设置动画持续时间

        animation.setRepeatCount(0);//设置重复次数
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        newPic.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                slideInStep(newLabel, newText, newLine, textView, step);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
    }

    /**
     * Fades the view from opaque to transparent over 1000 ms, and fill-after keeps it faded. Its
     * end listener continues nothing, so the step-11 chain goes on only through the colorMap
     * fade-in.
     */
    private void fadeOutStep(final View pictureText, final View textView, final int step)
    {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(1000);//设置动画持续时间
        animation.setRepeatCount(0);//设置重复次数
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        pictureText.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
    }

    /**
     * The analytics agent's onResume here pairs with its onPause in onPause below.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        FileLogger.logV("onPause+++++");
        MobclickAgent.onPause(this);
    }

    /**
     * Base callback with empty bodies. ActivitySpeedCallback overrides both methods, and its
     * onFail calls this empty one through super.
     */
    class NetSpeedCallback implements ResultCallback<NetSpeedBean>
    {

        @Override
        public void onSuccess(NetSpeedBean response, int act)
        {
        }

        @Override
        public void onFail(VolleyError volleyError, String error, int act)
        {
        }
    }

    /**
     * Filled by packageThread; only its size is passed to adHandler.
     */
    private ArrayList<PackageInfo> videoPackages = new ArrayList<PackageInfo>();

    /**
     * Lists the installed packages on a background thread and collects those matching seven fixed
     * package names. After examining each package it posts the running match count, so adBlockText
     * is rewritten once per installed package and ends with the final count.
     */
    private Thread packageThread = new Thread(new Runnable()
    {

        @Override
        public void run()
        {

            List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < packages.size(); i++)
            {
                String packName = packages.get(i).packageName;

                if (packName.equals("com.tencent.qqlive") || packName.equals("com.baidu.video") || packName.equals("com.letv.android.client")
                        || packName.equals("com.sohu.sohuvideo") || packName.equals("com.qiyi.video") || packName.equals("com.youku.phone")
                        || packName.equals("com.hunantv.imgo.activity"))
                {
                    videoPackages.add(packages.get(i));
                }
                // obj carries the count as an autoboxed Integer, which adHandler unboxes.
                Message message = new Message();
                message.what = 1;
                message.obj = videoPackages.size();
                adHandler.sendMessage(message);
            }
        }
    });

    /**
     * Created on the main thread, so the text is set on the UI thread. It joins two string
     * resources around the count: a count of 2 gives just_for, then "2", then just_for_ad_block.
     */
    private Handler adHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:

                    int videoAppCount = (Integer) msg.obj;
                    String text = getString(R.string.just_for);
                    text += Integer.toString(videoAppCount);
                    text += getString(R.string.just_for_ad_block);
                    adBlockText.setText(text);
                    break;
            }
        }
    };
}
