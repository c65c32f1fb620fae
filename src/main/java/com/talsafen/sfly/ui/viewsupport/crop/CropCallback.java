package com.talsafen.sfly.ui.viewsupport.crop;

import android.content.Intent;
import android.net.Uri;

/**
 * Receives the outcome of a pick-and-crop run by CropIntentHelper.handleResult, and starts the
 * crop screen it asks for (handleIntent).
 */
public interface CropCallback {

	CropParams getCropParams();

	void onPhotoCropped(Uri uri);

	void onCompressed(Uri uri);

	void onFailed(String message);

	void onCancel();

	void handleIntent(Intent intent, int requestCode);
}
