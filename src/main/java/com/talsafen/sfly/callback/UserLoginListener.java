/*
 * Handles a login response already mapped to UserLoginToCBean. On an empty ret it writes the
 * token, VIP lifetime and flag, unlocked flag and nickname to UserSession, then passes a LoginBean
 * to the callback with responseId 10006. It mirrors LoginListener but reads bean fields instead of
 * JSON keys. Failures take their message from ServerApi.getErrorMsg and leave the session
 * unchanged.
 */
package com.talsafen.sfly.callback;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.talsafen.sfly.data.bean.LoginBean;
import com.talsafen.sfly.data.bean.UserLoginToCBean;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.net.ResponseCallback;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.utils.ServerApi;

public class UserLoginListener extends ResponseCallback<UserLoginToCBean> {

	ResultCallback<LoginBean> callback;
	
	public UserLoginListener(ResultCallback<LoginBean> callback) {
		this.callback = callback;
	}
	
	@Override
    public void onErrorResponse(VolleyError error) {
		callback.onFail(error, "", 10006);
    }

	@Override
	public void onResponse(UserLoginToCBean toCBean) {
		if (toCBean != null) {
			FileLogger.logV("response = " + toCBean.toString());
			if (TextUtils.isEmpty(toCBean.ret)) {
				String token = toCBean.token;
				boolean isOldUserImport = toCBean.isOldUserImport;

				LoginBean bean = new LoginBean();
				bean.token = token;
				bean.isOldUserImport = isOldUserImport;

				UserSession.getInstance().setToken(token);

				long vipLife = toCBean.vipLife;
				UserSession.getInstance().setVipLife(vipLife);
				// A lifetime of zero or less marks the user non-VIP.
				if(vipLife > 0) {
					UserSession.getInstance().setIsVip(true);
				} else {
					UserSession.getInstance().setIsVip(false);
				}
				
				UserSession.getInstance().setUnlocked(toCBean.unlocked);
				String nickName = toCBean.nickName;
				// An empty or null nickname keeps the name already in the session.
				if(!TextUtils.isEmpty(nickName)){
					UserSession.getInstance().setNickName(nickName);
				}
				
				callback.onSuccess(bean, 10006);
			} else {
				String errorInfo = ServerApi.getErrorMsg(Integer.valueOf(toCBean.ret));
				callback.onFail(null, errorInfo, 10006);
			}
		} else {
			callback.onFail(null, "", 10006);
		}
	}

}
