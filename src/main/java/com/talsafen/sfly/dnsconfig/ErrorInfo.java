package com.talsafen.sfly.dnsconfig;

/**
 * Why a config update failed, handed to UpConfigCallback.onFailure.
 */
public class ErrorInfo {
	private String errormsg;

	public ErrorInfo(String errormsg) {
		this.errormsg = errormsg;
	}

	public String getErrormsg() {
		return errormsg;
	}

	public interface UpConfigCallback<T> {
		void onSuccess();

		void onFailure(T error);
	}
}
