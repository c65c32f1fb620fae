/*
 * Image button that switches an EditText between plain and masked text and changes its own eye
 * icon to match; it starts with the icon used for the masked state.
 */
package com.talsafen.sfly.widget;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageButton;

import com.talsafen.sfly.R;

public class MyImageButton extends ImageButton {
	public MyImageButton(Context context) {
		super(context);
		this.setDefaultBackground();
	}

	public MyImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setDefaultBackground();
	}

	private void setDefaultBackground() {
		this.setBackgroundResource(R.drawable.login_ic_eye_pressed);
	}
	
	/**
	 * True shows the text through HideReturnsTransformationMethod with the normal icon, and false
	 * masks it with PasswordTransformationMethod. The field is passed in on each call.
	 */
	public void setState(boolean isShowPsw, EditText et) {
		if(isShowPsw) {
			this.setBackgroundResource(R.drawable.login_ic_eye_normal);
			et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		} else {
			et.setTransformationMethod(PasswordTransformationMethod.getInstance());
			this.setBackgroundResource(R.drawable.login_ic_eye_pressed);			
		}
	}
}
