package com.talsafen.sfly.ui.viewsupport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * Volley's NetworkImageView that can also show a bitmap set from code (setLocalImageBitmap),
 * cut to a circle when asked. A default image set later replaces it at once.
 */
public class CustomNetworkImageView extends NetworkImageView {
	private Bitmap localBitmap;

	public CustomNetworkImageView(Context context) {
		super(context);
	}

	public CustomNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * ImageLoader answers at once with a null bitmap while it fetches, so a null bitmap keeps the
	 * current image.
	 */
	public void setLocalImageBitmap(Bitmap bitmap, boolean round) {
		if (bitmap == null) {
			return;
		}
		localBitmap = round ? toRound(bitmap) : bitmap;
		setImageBitmap(localBitmap);
	}

	@Override
	public void setDefaultImageResId(int defaultImage) {
		super.setDefaultImageResId(defaultImage);
		localBitmap = null;
		setImageResource(defaultImage);
	}

	@Override
	public void setImageUrl(String url, ImageLoader imageLoader) {
		localBitmap = null;
		super.setImageUrl(url, imageLoader);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Volley reloads the url (or the default image) on layout; a local bitmap stays instead
		if (localBitmap == null) {
			super.onLayout(changed, left, top, right, bottom);
		}
	}

	private static Bitmap toRound(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		Canvas canvas = new Canvas(output);
		canvas.translate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
		canvas.drawCircle(source.getWidth() / 2f, source.getHeight() / 2f, size / 2f, paint);
		return output;
	}
}
