package com.talsafen.sfly.ui.viewsupport.crop;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Settings of one pick-and-crop: the file Uri the camera and the crop write to, whether the
 * picked image is cropped (enable) and whether it is compressed (compress).
 */
public class CropParams {
	public Uri uri;
	public boolean enable;
	public boolean compress;
	private final Context context;

	public CropParams(Context context) {
		this.context = context;
		refreshUri();
	}

	/** Points uri at a new file in the app's cache, so each pick writes a new image. */
	public void refreshUri() {
		File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
		uri = Uri.fromFile(new File(dir, "crop_" + System.currentTimeMillis() + ".jpg"));
	}
}
