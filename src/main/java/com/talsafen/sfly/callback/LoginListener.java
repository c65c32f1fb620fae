/*
 * Handles a login response. On an empty "ret" it stores the token, VIP lifetime, VIP flag,
 * unlocked flag and nickname in the shared UserSession. It then passes a LoginBean holding the
 * token and isOldUserImport to the ResultCallback under responseId 10006. Session updates happen
 * before onSuccess, so the callback can read them from UserSession. A non-empty ret or a null body
 * is reported as a failure and leaves the session untouched.
 */
package com.talsafen.sfly.callback;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.talsafen.sfly.data.bean.LoginBean;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.net.ResponseCallback;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.utils.ServerApi;

import org.json.JSONObject;

public class LoginListener extends ResponseCallback<JSONObject> {

	ResultCallback<LoginBean> callback;
	
	public LoginListener(ResultCallback<LoginBean> callback) {
		this.callback = callback;
	}
	
	@Override
    public void onErrorResponse(VolleyError error) {
		callback.onFail(error, "", 10006);
    }

	@Override
	public void onResponse(JSONObject jsonResponse) {
		if (jsonResponse != null) {
			// the response carries the session token, so its body is not logged
			FileLogger.logV("response received");
			String ret = jsonResponse.optString("ret");
			if (TextUtils.isEmpty(ret)) {
				String token = jsonResponse.optString("token");
				boolean isOldUserImport = jsonResponse.optBoolean("isOldUserImport");

				LoginBean bean = new LoginBean();
				bean.token = token;
				bean.isOldUserImport = isOldUserImport;

				UserSession.getInstance().setToken(token);

				long vipLife = jsonResponse.optLong("vip_life");
				UserSession.getInstance().setVipLife(vipLife);
				// A missing vip_life reads as 0 through optLong, so the user is marked non-VIP;
				// any positive value marks VIP.
				if(vipLife > 0) {
					UserSession.getInstance().setIsVip(true);
				} else {
					UserSession.getInstance().setIsVip(false);
				}
				
				UserSession.getInstance().setUnlocked(jsonResponse.optBoolean("unlocked"));
				String nickName = jsonResponse.optString("nickname");
				// An empty nickname keeps whatever name the session already holds.
				if(!TextUtils.isEmpty(nickName)){
					UserSession.getInstance().setNickName(nickName);
				}
				
				callback.onSuccess(bean, 10006);
			} else {
				String errorInfo = ServerApi.getErrorMsg(Integer.valueOf(ret));
				callback.onFail(null, errorInfo, 10006);
			}
		} else {
			callback.onFail(null, "", 10006);
		}
	}

}
