package com.talsafen.sfly.ui.viewsupport.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Builds the camera, gallery and crop intents Android answers, and turns their results into
 * CropCallback calls. The caller starts the camera with request code REQUEST_CAMERA and the gallery
 * with REQUEST_GALLERY; the crop step comes back as REQUEST_CROP.
 */
public class CropIntentHelper {
	public static final int REQUEST_CAMERA = 128;
	public static final int REQUEST_GALLERY = 127;
	private static final int REQUEST_CROP = 129;

	/** The camera writes the photo to params.uri. */
	public static Intent buildCameraIntent(CropParams params) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, params.uri);
		return intent;
	}

	/** The gallery answers with the picked image's Uri as the result data. */
	public static Intent buildGalleryIntent(CropParams params) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		return intent;
	}

	/** A square crop of source, written as JPEG to params.uri. */
	private static Intent buildCropIntent(Uri source, CropParams params) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(source, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, params.uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	public static void handleResult(CropCallback callback, int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY && requestCode != REQUEST_CROP) {
			return;
		}
		if (resultCode == Activity.RESULT_CANCELED) {
			callback.onCancel();
			return;
		}
		if (resultCode != Activity.RESULT_OK) {
			callback.onFailed("result code " + resultCode);
			return;
		}
		CropParams params = callback.getCropParams();
		if (requestCode == REQUEST_CROP) {
			callback.onPhotoCropped(params.uri);
			return;
		}
		Uri source = requestCode == REQUEST_CAMERA ? params.uri : (data == null ? null : data.getData());
		if (source == null) {
			callback.onFailed("no image picked");
		} else if (params.enable) {
			callback.handleIntent(buildCropIntent(source, params), REQUEST_CROP);
		} else {
			callback.onPhotoCropped(source);
		}
	}
}
