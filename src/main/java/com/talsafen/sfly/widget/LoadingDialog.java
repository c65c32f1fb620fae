/*
 * Shows a themed, centered loading dialog with one message line, using the please_wait string when
 * the message is null or empty, and dismisses itself when its window loses focus.
 */
package com.talsafen.sfly.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.talsafen.sfly.R;

public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		this(context, R.style.CustomProgressDialog, "");
	}
	
	public LoadingDialog(Context context, String message) {
		this(context, R.style.CustomProgressDialog, message);
	}
	
	public LoadingDialog(Context context, int theme, String message) {
		super(context, theme);

		// The layout must be set before findViewById below, or the message view cannot be found.
		this.setContentView(R.layout.progress_dialog_layout);

		Window window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();

		wl.gravity = Gravity.CENTER;

		TextView msg = findViewById(R.id.id_tv_loadingmsg);
		if (msg != null)
			msg.setText(TextUtils.isEmpty(message) ? context.getString(R.string.please_wait) : message);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!hasFocus) {
			dismiss();
		}
	}
}
