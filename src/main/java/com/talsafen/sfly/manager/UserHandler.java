/*
 * Wraps native login, registration, password reset, status and clear calls. Each asynchronous
 * method starts its own Thread, calls the matching native method, catches any Exception, logs the
 * outcome and then passes the result to responseCallback.onResponse on that background thread, so
 * callers that touch views must switch back to the main thread themselves. A failed native call is
 * not reported through onErrorResponse; the callback still receives the bean built before the
 * call, with its fields at their defaults.
 */
package com.talsafen.sfly.manager;

import android.text.TextUtils;

import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.data.bean.UserLoginToCBean;
import com.talsafen.sfly.data.bean.UserRegisterToCBean;
import com.talsafen.sfly.data.bean.UserStatusToCBean;
import com.talsafen.sfly.net.ResponseCallback;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.FileLogger;

/**
 * 数据接口有关 login、register
 * 
 */
public class UserHandler {
	/**
	 * Declared native, so each call goes to the loaded library; a call made before the library is
	 * loaded throws UnsatisfiedLinkError, which is an Error and so escapes the catch (Exception)
	 * blocks below.
	 */
	public native void clearUserInfo();

	public native UserLoginToCBean loginByEmail(String email, String pwd);

	public native UserLoginToCBean loginByPhone(String phoneNumber, String pwd);

	public native UserStatusToCBean getLoginedUserInfo();

	public native UserStatusToCBean getUnloginedUserInfo();

	public native UserRegisterToCBean resetUserPassword(String account, String pwd, String code, String verify_code, String channel);

	public native UserRegisterToCBean registerAccount(String email, String pwd, String code, String verify_code, String channel, String referral_domian);

	public native UserStatusToCBean getUserInfo();

	/**
	 * Static, unlike the other natives, so it can be called without a UserHandler instance.
	 */
	public static native String getDeviceUuid();

	/**
	 * Returns the app's internal files directory after logging it.
	 */
	public static String getLocalPath() {

		FileLogger.logD("UserHandler paths   " + SFlyApplication.getInstance().getAppContext().getFilesDir().getAbsolutePath());
		return SFlyApplication.getInstance().getAppContext().getFilesDir().getAbsolutePath();
	}

	public void loginEmail(final String email, final String pwd, final String token, final ResponseCallback<UserLoginToCBean> responseCallback) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				FileLogger.logD("UserHandler token run  ");

				// Built before the native call so that, if loginByEmail throws, the callback still
				// gets a bean with ret, token and nickName null, the flags false and vipLife 0.
				UserLoginToCBean tokenBean = new UserLoginToCBean();
				try {

					tokenBean = loginByEmail(email, pwd);

				} catch (Exception e) {
					FileLogger.logD("UserHandler token e  " + e.getMessage());
				}

				FileLogger.logD("UserHandler token stop  " + tokenBean);
				FileLogger.logD("UserHandler token =  " + tokenBean.ret);
				// Logs only "***" or null in place of the token, so the token value never reaches
				// the log.
				FileLogger.logD("UserHandler token =  " + (tokenBean.token == null ? null : "***"));
				FileLogger.logD("UserHandler token =  " + tokenBean.nickName);
				if (responseCallback != null) {
					responseCallback.onResponse(tokenBean);
				}

			}
		}.start();
	}

	/**
	 * Same flow as loginEmail, but it passes the phone number to loginByPhone.
	 */
	public void loginPhone(final String phone, final String pwd, final String token, final ResponseCallback<UserLoginToCBean> responseCallback) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				FileLogger.logD("UserHandler token run  ");
				UserLoginToCBean tokenBean = new UserLoginToCBean();
				try {

					tokenBean = loginByPhone(phone, pwd);

				} catch (Exception e) {
					FileLogger.logD("UserHandler token e  " + e.getMessage());
				}

				FileLogger.logD("UserHandler token stop  " + tokenBean);
				FileLogger.logD("UserHandler token =  " + tokenBean.ret);
				FileLogger.logD("UserHandler token =  " + (tokenBean.token == null ? null : "***"));
				FileLogger.logD("UserHandler token =  " + tokenBean.nickName);
				if (responseCallback != null) {
					responseCallback.onResponse(tokenBean);
				}

			}
		}.start();
	}

	/**
	 * Does nothing when token is empty: no thread starts and the callback is never called, so
	 * callers must not wait on it in that case.
	 */
	public void getUserStatus(final String urlString, final String token, final ResponseCallback<UserStatusToCBean> responseCallback) {
		if (!TextUtils.isEmpty(token)) {
			new Thread() {
				@Override
				public void run() {
					super.run();
					FileLogger.logD("UserHandler token run  ");
					UserStatusToCBean doc = new UserStatusToCBean();
					try {
						doc = getLoginedUserInfo();
						// These log lines sit inside the try, so a null result from
						// getLoginedUserInfo is caught here and onResponse then receives null.
						FileLogger.logI("UserHandler getUserStatusUUID token stop  " + doc);
						FileLogger.logI("UserHandler getUserStatusUUID token =  " + doc.ret);
						FileLogger.logI("UserHandler getUserStatusUUID token =  " + doc.vipLife);
						FileLogger.logI("UserHandler getUserStatusUUID token =  " + doc.nickName);

					} catch (Exception e) {
						FileLogger.logD("UserHandler token e  " + e.getMessage());
					}

					if (responseCallback != null) {
						responseCallback.onResponse(doc);
					}

				}
			}.start();
		}

	}

	/**
	 * Fetches status for a user who is not logged in through getUnloginedUserInfo, starting a new
	 * thread on every call whatever the arguments.
	 */
	public void getUserStatusUUID(final String urlString, final ResponseCallback<UserStatusToCBean> responseCallback) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				FileLogger.logI("UserHandler getUserStatusUUID token run  ");

				UserStatusToCBean token = new UserStatusToCBean();
				try {
					token = getUnloginedUserInfo();
				} catch (Exception e) {
					FileLogger.logI("UserHandler token e  " + e.getMessage());
				}

				FileLogger.logI("UserHandler getUserStatusUUID token stop  " + token);
				FileLogger.logI("UserHandler getUserStatusUUID token =  " + token.ret);
				FileLogger.logI("UserHandler getUserStatusUUID token =  " + token.uuidLife);
				FileLogger.logI("UserHandler getUserStatusUUID token =  " + token.nickName);

				if (responseCallback != null) {
					responseCallback.onResponse(token);
				}

			}
		}.start();

	}

	/**
	 * 使用手机号注册
	 */
	public void registPhone(final String phoneNumber, final String countryCode, final String country, final String pwd, final String deviceId,
			final String httpurl, final ResponseCallback<UserRegisterToCBean> responseCallback) {

		final String mJsonParamString = "{\"phone_number\":\"" + phoneNumber + "\",\"country\":\"" + countryCode + "\",\"code\":\"" + country
				+ "\",\"password\":\"" + pwd + "\",\"channel\":\"" + AppUtils.getMetaData("UMENG_CHANNEL") + "\",\"uuid\":\"" + deviceId + "\"}";

		new Thread() {
			@Override
			public void run() {
				super.run();
				FileLogger.logD("UserHandler getUserStatus token run  ");
				UserRegisterToCBean doc = new UserRegisterToCBean();
				try {
					// Maps the phone flow onto the native register call: phoneNumber goes in the
					// email slot, countryCode in code, country in verify_code, the channel
					// meta-data value in channel and httpurl in referral_domian.
					doc = registerAccount(phoneNumber, pwd, countryCode, country, AppUtils.getMetaData("UMENG_CHANNEL"), httpurl);

				} catch (Exception e) {
					FileLogger.logD("UserHandler token e  " + e.getMessage());
				}
				FileLogger.logD("UserHandler getUserStatus token stop  " + doc);
				FileLogger.logD("UserHandler getUserStatu token =  " + doc.ret);
				FileLogger.logD("UserHandler getUserStatus token =  " + (doc.token == null ? null : "***"));

				if (responseCallback != null) {
					responseCallback.onResponse(doc);
				}
			}
		}.start();
	}

	/**
	 * 重置密码修改
	 */
	public void registPasswordByPhone(final String phoneNumber, final String countryCode, final String country, final String pwd, final String deviceId,
			final ResponseCallback<UserRegisterToCBean> responseCallback) {
		final String mJsonParamString = "{\"phone_number\":\"" + phoneNumber + "\",\"country\":\"" + countryCode + "\",\"code\":\"" + country
				+ "\",\"password\":\"" + pwd + "\",\"channel\":\"" + AppUtils.getMetaData("UMENG_CHANNEL") + "\",\"uuid\":\"" + deviceId + "\"}";

		new Thread() {
			@Override
			public void run() {
				super.run();
				FileLogger.logD("UserHandler getUserStatusUUID token run  ");
				UserRegisterToCBean doc = new UserRegisterToCBean();

				try {
					// Passes phoneNumber as account, countryCode as code and country as
					// verify_code, together with the channel meta-data value.
					doc = resetUserPassword(phoneNumber, pwd, countryCode, country, AppUtils.getMetaData("UMENG_CHANNEL"));
				} catch (Exception e) {
					FileLogger.logD("UserHandler token e  " + e.getMessage());
				}

				FileLogger.logD("UserHandler getUserStatusUUID token stop  " + doc);
				FileLogger.logD("UserHandler getUserStatusUUID token =  " + doc.ret);
				FileLogger.logD("UserHandler getUserStatusUUID token =  " + (doc.token == null ? null : "***"));

				if (responseCallback != null) {
					responseCallback.onResponse(doc);
				}
			}
		}.start();
	}

	/**
	 * 清除用户信息
	 */
	public void clearUser() {
		// Runs clearUserInfo on a background thread with no callback, so callers cannot tell when
		// or whether it finished.
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					clearUserInfo();
				} catch (Exception e) {
					FileLogger.logD("UserHandler token e  " + e.getMessage());
				}

				FileLogger.logD("UserHandler getUserStatusUUID clear stop  ");

			}
		}.start();

	}

}
