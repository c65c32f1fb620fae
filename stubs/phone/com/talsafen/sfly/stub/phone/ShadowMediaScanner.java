/*
 * Stand-in for the phone's media provider as the system asks it when an app hands the camera a
 * file:// output Uri (Robolectric shadow): the scan answers the file's own Uri.
 */
package com.talsafen.sfly.stub.phone;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

@Implements(MediaStore.class)
public class ShadowMediaScanner extends ShadowMediaStore {

	@Implementation
	protected static Uri scanFile(ContentResolver resolver, File file) {
		return Uri.fromFile(file);
	}
}
