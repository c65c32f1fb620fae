/*
 * Builds and shows the app's dialogs. A lazily created singleton holds one loading dialog at a
 * time. showDialog replaces that dialog, shows it and schedules dismissRunnable on the
 * application's handler 15 s later, and dismissDialog closes it early if it is still showing. The
 * static factories each inflate a layout into a new MyDialog-styled dialog and wire its cancel and
 * confirm buttons to close the dialog; the confirm button may also start another screen or the
 * store page. showBuyVipDialog and showRegistBenefitDialog show their dialog at once, while the
 * other factories return it unshown so the caller decides when to call show.
 */
package com.talsafen.sfly.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talsafen.sfly.R;
import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.config.RegionHelper;
import com.talsafen.sfly.data.bean.AppConfigBean;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.ui.BuyVipActivity;
import com.talsafen.sfly.ui.LoginActivity;
import com.talsafen.sfly.ui.MainActivity;
import com.talsafen.sfly.ui.RegistActivity;
import com.talsafen.sfly.widget.LoadingDialog;

public class DialogManager {
    /**
     * Single shared instance, created on the first getInstance call and kept for the life of the
     * process.
     */
    private static DialogManager instance;
    /**
     * Holds the most recent loading dialog from showDialog or genDialog; each call overwrites it,
     * so dismissDialog and the timeout reach only the latest one.
     */
    private Dialog dialog;


    /**
     * Private so that instances come only from getInstance.
     */
    private DialogManager() {
    }

    public static DialogManager getInstance() {
        if(instance == null) {
            synchronized (DialogManager.class) {
                instance = new DialogManager();
            }
        }

        return instance;
    }

    private Dialog createDialog(Context context) {
        return new LoadingDialog(context);
    }

    private Dialog createDialogWithMessage(Context context, String message) {
        return new LoadingDialog(context, message);
    }
    
    /**
     * Shows a loading dialog with no message; context must be able to host a window, such as an
     * Activity, because Dialog.show needs one.
     */
    public void showDialog(Context context) {
        dialog = createDialog(context);
        dialog.show();
        // An earlier dialog's pending timeout is dropped, so the newer dialog gets its full 15 s.
        SFlyApplication.getInstance().handler.removeCallbacks(dismissRunnable);
        // 15*1000 ms is 15 s; if dismissDialog has not run by then, dismissRunnable closes the
        // dialog.
        SFlyApplication.getInstance().handler.postDelayed(dismissRunnable, 15*1000);
    }

    /**
     * Same flow as showDialog(Context), with the message text handed to LoadingDialog.
     */
    public void showDialog(Context context, String message) {
        dialog = createDialogWithMessage(context, message);
        dialog.show();
        SFlyApplication.getInstance().handler.removeCallbacks(dismissRunnable);
        SFlyApplication.getInstance().handler.postDelayed(dismissRunnable, 15*1000);
    }

    /**
     * Creates and stores a message dialog without showing it or scheduling the timeout; the caller
     * shows it, and dismissDialog can still close it.
     */
    public Dialog genDialog(Context context, String message) {
        dialog = createDialogWithMessage(context, message);
        return dialog;
    }
    
    public void dismissDialog() {
        // The null and isShowing checks make a call before any dialog exists, a repeated call, or
        // a call after the user already closed it do nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    
    /**
     * Only the two showDialog overloads post this, each removing it first, so at most one timeout
     * is pending at a time.
     */
    private Runnable dismissRunnable = new Runnable() {  
        
        @Override  
        public void run() {  
            dismissDialog();
        }  
    };

    /**
     * messageId is a string resource id, passed to setText(int), not a number to display.
     */
    public static void showBuyVipDialog(final Activity activity, int messageId) {
        // Each factory builds a fresh Dialog, so nothing is shared between calls; the final local
        // lets the click listeners close it.
        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_go_vip, null);
        dialog.setContentView(view);
        TextView tvConcrete = view.findViewById(R.id.dialog_commons_1);
        tvConcrete.setText(messageId);

        TextView tvCancel = view.findViewById(R.id.cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        TextView tvOk = view.findViewById(R.id.goVip);
        tvOk.setText(activity.getString(R.string.buy));
        tvOk.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // The dialog is closed before BuyVipActivity starts, so it is already gone when
                // the user comes back to this screen.
                dialog.cancel();
                Intent it = new Intent(activity, BuyVipActivity.class);
                activity.startActivity(it);
            }
        });

        dialog.show();
    }

    public static void showRegistBenefitDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_benefit, null);
        dialog.setContentView(view);

        Button btnClose = view.findViewById(R.id.benefit_close_btn);
        btnClose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                dialog.dismiss();
            }
        });

        TextView tvTips = view.findViewById(R.id.benefit_activity_tips_textview);
        // The benefit period from AppPreferences fills the format placeholder in the activity_tips
        // string.
        tvTips.setText(String.format(activity.getString(R.string.activity_tips), AppPreferences.getInstance().getBenefitDuring()));

        ImageButton registBtn = view.findViewById(R.id.benefit_regist_btn);
        registBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RegistActivity is started before the dialog is dismissed, and the current
                // activity is not finished, so it stays on the back stack.
                activity.startActivity(new Intent(activity, RegistActivity.class));
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public static Dialog createLoginDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        // Reuses the go-VIP layout. The message becomes the trial-over text, the second line is
        // hidden and the confirm button is relabelled to lead to LoginActivity.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_go_vip, null);
        dialog.setContentView(view);
        ImageView icon = view.findViewById(R.id.icon_expression);
        TextView tvContent = view.findViewById(R.id.dialog_commons_1);
        tvContent.setText(R.string.TrialTimeRunOut);
        TextView tvTips = view.findViewById(R.id.dialog_commons_2);
        tvTips.setVisibility(View.GONE);
        TextView tvCancel = view.findViewById(R.id.cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel rather than dismiss also fires any OnCancelListener the caller sets on
                // the returned dialog.
                dialog.cancel();
            }
        });
        TextView tvOk = view.findViewById(R.id.goVip);
        tvOk.setText(R.string.goLogin);
        tvOk.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dialog.cancel();
                Intent it = new Intent(activity, LoginActivity.class);
                activity.startActivity(it);
            }
        });

        // Returned unshown; the caller must call show().
        return dialog;
    }


    /**
     * Builds the same dialog as createLoginDialog, except that the icon background is set to the
     * launcher image.
     */
    public static Dialog createConfigDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_go_vip, null);
        dialog.setContentView(view);
        ImageView icon = view.findViewById(R.id.icon_expression);
        icon.setBackgroundResource(R.drawable.ic_launcher);
        TextView tvContent = view.findViewById(R.id.dialog_commons_1);
        tvContent.setText(R.string.TrialTimeRunOut);
        TextView tvTips = view.findViewById(R.id.dialog_commons_2);
        tvTips.setVisibility(View.GONE);
        TextView tvCancel = view.findViewById(R.id.cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        TextView tvOk = view.findViewById(R.id.goVip);
        tvOk.setText(R.string.goLogin);
        tvOk.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dialog.cancel();
                Intent it = new Intent(activity, LoginActivity.class);
                activity.startActivity(it);
            }
        });

        return dialog;
    }

    /**
     * Asks to switch to newRegion; on confirm the region is stored before MainActivity starts, so
     * the new screen reads the updated region.
     */
    public static Dialog upRegionDialog(final Activity activity, final String newRegion, final AppConfigBean configBean) {
        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_up_region, null);
        dialog.setContentView(view);
        TextView tvConcrete = view.findViewById(R.id.dialog_commons_1);
        // The message is whatever RegionHelper.getRegion returns for the new region code.
        tvConcrete.setText(RegionHelper.getRegion(newRegion));

        TextView tvCancel = view.findViewById(R.id.cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        TextView tvOk = view.findViewById(R.id.goVip);
        tvOk.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dialog.cancel();
                UserSession.getInstance().setRegion(newRegion);
                Intent it = new Intent(activity, MainActivity.class);
                // The config extra is added only when configBean is not null, so UP_CONFIG may be
                // absent from the intent.
                if (configBean != null) {
                    it.putExtra("UP_CONFIG", configBean);
                }
                activity.startActivity(it);
                // Finishing the current activity makes MainActivity replace it instead of stacking
                // on top of it.
                activity.finish();
            }
        });

        return dialog;
    }

    public static Dialog getBoxDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_get_box, null);
        dialog.setContentView(view);
        TextView tvCancel = view.findViewById(R.id.cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        TextView tvOk = view.findViewById(R.id.goVip);
        tvOk.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Uri uri = Uri.parse("market://details?id=com.sfly.cloudfile");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK starts the store app in its own task rather than on this activity's
                // stack.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(it);
            }
        });

        return dialog;
    }

    /**
     * Progress-only dialog with no buttons; the spinner animation starts before return, and the
     * caller must show the dialog and later dismiss it.
     */
    public static Dialog getSinDialog(Activity activity) {
        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_get_sin, null);
        dialog.setContentView(view);
        ProgressBar progressBar = view.findViewById(R.id.progressbar);

        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.image_progress_bar_drawable);
        progressBar.startAnimation(anim);
        return dialog;
    }

}
