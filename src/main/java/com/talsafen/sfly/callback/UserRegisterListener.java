/*
 * Passes a registration response bean straight to the callback with responseId 10007 when its ret
 * is empty, after logging it. A non-empty ret fails with a message from ServerApi.getErrorMsg, and
 * ret "102" first clears the login state in UserSession.
 */
package com.talsafen.sfly.callback;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.talsafen.sfly.data.bean.UserRegisterToCBean;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.net.ResponseCallback;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.utils.ServerApi;

public class UserRegisterListener extends ResponseCallback<UserRegisterToCBean> {

	ResultCallback<UserRegisterToCBean> callback;
	
	public UserRegisterListener(ResultCallback<UserRegisterToCBean> callback) {
		this.callback = callback;
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		callback.onFail(error, "", 10007);
	}
	
	@Override
	public void onResponse(UserRegisterToCBean toCBean) {
		if (toCBean != null) {
			FileLogger.logV(toCBean.toString());
			String ret = toCBean.ret;
			if (TextUtils.isEmpty(ret)) {
				callback.onSuccess(toCBean, 10007);
			} else {
				if ("102".equals(ret)) {
					FileLogger.logV("ret is 102, clear login status"
							+ toCBean.toString());
					UserSession.getInstance().clearLoginStatus();
				}
				String errorInfo = ServerApi.getErrorMsg(Integer.valueOf(ret));
				callback.onFail(null, errorInfo, 10007);
			}
		} else {
			// A null bean fails with an empty message and no error object.
			callback.onFail(null, "", 10007);
		}
	}

}
