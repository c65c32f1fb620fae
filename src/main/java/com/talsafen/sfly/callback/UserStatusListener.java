/*
 * Turns a status response into a UserStatusBean and passes it to the callback with responseId
 * 10008. Which fields get filled depends on whether UserSession reports a logged-in user when the
 * response arrives.
 */
package com.talsafen.sfly.callback;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.talsafen.sfly.data.bean.UserStatusBean;
import com.talsafen.sfly.data.bean.UserStatusToCBean;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.net.ResponseCallback;
import com.talsafen.sfly.utils.FileLogger;

public class UserStatusListener extends ResponseCallback<UserStatusToCBean> {
	private ResultCallback<UserStatusBean> callback;
	private boolean loginStatus;

	public UserStatusListener(ResultCallback<UserStatusBean> callback, boolean loginStatus) {
		this.callback = callback;
		this.loginStatus = loginStatus;
	}

	public void setLoginStatus(boolean loginStatus) {
		this.loginStatus = loginStatus;
	}
	
	@Override
	public void onResponse(UserStatusToCBean toCBean) {
		if (toCBean != null) {
			FileLogger.logV(toCBean.toString());
			String ret = toCBean.ret;
			if (TextUtils.isEmpty(ret)) {
				UserStatusBean bean = new UserStatusBean();
				// A logged-in user gets the VIP lifetime, VIP flag and unlocked flag; otherwise
				// only uuidLife is set, converted with Long.valueOf.
				if(UserSession.getInstance().isLoginStatus()){
					bean.vipLife = toCBean.vipLife;
					if (bean.vipLife > 0) {
						bean.isVip = true;
					}
					bean.isUnlocked = toCBean.unlocked;
				} else{
					bean.uuidLife = Long.valueOf(toCBean.uuidLife);
				}
				
				callback.onSuccess(bean, 10008);
			} else {
				// The raw ret code itself is passed as the error message, and onFail runs before a
				// "102" code clears the login state.
				callback.onFail(null, ret, 10008);
				if ("102".equals(ret)) {
					FileLogger.logV("ret is 102, clear login status"
							+ toCBean.toString());
					UserSession.getInstance().clearLoginStatus();
				}
				
			}
		} else {
			callback.onFail(null, "", 10008);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		callback.onFail(error, "", 10008);
		Log.v("asmith", error.toString());
	}

}
