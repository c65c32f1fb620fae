/*
 * Turns the result of the speed-status request into messages on the owning activity's mainHandler,
 * so the activity's UI work runs on its handler. On success it clears netFailed and, for a
 * non-null bean, posts MSG_UPDATE_SPEED. On failure it sets netFailed and posts MSG_NO_INTERNET.
 * Both paths finish by posting MSG_DISMISS_PROGRESS.
 */
package com.talsafen.sfly.ui;

import android.os.Message;

import com.android.volley.VolleyError;
import com.talsafen.sfly.data.bean.NetSpeedBean;
import com.talsafen.sfly.utils.FileLogger;

class ActivitySpeedCallback extends SpeedBtnAnimationActivity.NetSpeedCallback
{

    final SpeedBtnAnimationActivity activity;

    ActivitySpeedCallback(SpeedBtnAnimationActivity activity)
    {
        // NetSpeedCallback is a non-static inner class of the activity, so its constructor needs
        // an enclosing instance; the qualified super call binds it to the given activity.
        activity.super();
        this.activity = activity;
    }

    @Override
    public void onSuccess(NetSpeedBean response, int act)
    {
        activity.netFailed = false;
        if (response != null)
        {
            Message message = activity.mainHandler.obtainMessage(SpeedBtnAnimationActivity.MSG_UPDATE_SPEED);
            message.obj = response;
            activity.mainHandler.sendMessage(message);
        }
        // Any dismiss message still queued is dropped first, so only one dismissal is posted for
        // this result.
        activity.mainHandler.removeMessages(SpeedBtnAnimationActivity.MSG_DISMISS_PROGRESS);
        activity.mainHandler.sendEmptyMessage(SpeedBtnAnimationActivity.MSG_DISMISS_PROGRESS);
    }

    @Override
    public void onFail(VolleyError volleyError, String error, int act)
    {
        super.onFail(volleyError, error, act);
        // netFailed is set before the dismiss message is posted, so the dismiss handler sees the
        // failure and closes the activity.
        activity.netFailed = true;
        activity.mainHandler.sendEmptyMessage(SpeedBtnAnimationActivity.MSG_NO_INTERNET);

        FileLogger.logV("fail");

        activity.mainHandler.removeMessages(SpeedBtnAnimationActivity.MSG_DISMISS_PROGRESS);
        activity.mainHandler.sendEmptyMessage(SpeedBtnAnimationActivity.MSG_DISMISS_PROGRESS);
    }
}
