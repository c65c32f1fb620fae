/*
 * Callback contract for a download: progress as total and current counts, then the result, an
 * error and completion.
 */
package com.talsafen.sfly.callback;

public interface DownloadCallback<T> {
	void onLoad(long total, long current);

	void onSuccess(T t);

	void onError(Exception e, boolean isEdnException);

	void onFinished();
}
