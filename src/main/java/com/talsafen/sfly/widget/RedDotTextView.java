/*
 * TextView that can draw a red-dot drawable at its top-right corner after the text is drawn. The
 * dot shows only when the style value is 1. That value comes from the redDotStyle XML attribute or
 * from setRedDotVisibility, which also triggers a redraw. The dot's top edge sits at heightRatio
 * of the view's height.
 */
package com.talsafen.sfly.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talsafen.sfly.R;
import com.talsafen.sfly.utils.FileLogger;

public class RedDotTextView extends TextView {
	private Context context;
	private int redDotStyle = 0;
	private float widthRatio = 0.33f;
	private float heightRatio = 0.2f;

	public RedDotTextView(Context context) {
		super(context);
		init(null, context);
	}

	public RedDotTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, context);
	}

	public RedDotTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, context);
	}

	// 进行一些初始化
	public void init(AttributeSet attrs, Context context) {
		this.context = context;
		if (attrs != null) {
			// The attribute sets redDotStyle, and 1 turns the dot on.
			TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.RedTipTextView);
			redDotStyle = array.getInt(R.styleable.RedTipTextView_redDotStyle, 0);
			array.recycle();
		}
	}

	// 设置红点位置的宽度比例
	public void setWithRatio(float ratio) {
		widthRatio = ratio;
	}

	// 设置红点位置的高度比例
	public void setHeightRatio(float ratio) {
		heightRatio = ratio;
	}

	// 红点样式为 1 时在右上角绘制红点
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (redDotStyle == 1) {
			int draw_x = getWidth();
			// The dot's right edge sits on the view's right edge and its top at height times
			// heightRatio. With the default 0.2 and a 100-pixel-tall view, the top is at y = 20.
			int draw_y = (int) (getHeight() * heightRatio);
			Drawable drawable = context.getResources().getDrawable(R.drawable.ic_reddot);
			FileLogger.logI("drawablesetBounds " + draw_x + " " + drawable.getIntrinsicWidth());
			drawable.setBounds(draw_x - drawable.getIntrinsicWidth(), draw_y, draw_x, draw_y + drawable.getIntrinsicHeight());
			drawable.draw(canvas);
		}
	}

	// 提供一个公共方法设置是否显示
	public void setRedDotVisibility(int visibility) {
		// Only 1 shows the dot, and any other value, 0 included, hides it.
		redDotStyle = visibility;
		invalidate();
	}

}
