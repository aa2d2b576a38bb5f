/*
 * Draws a count badge over an icon. setNumber stores the count and invalidates the view. onDraw
 * then paints a red circle of radius 8 dp flush with the top-right corner, with the count centred
 * on it in white.
 */
package com.calvavik.client.business.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import com.calvavik.client.framework.ui.UIUtil;

/**
 * An icon with a red badge in its top right corner that shows a count; no badge for 0.
 */
public class CustomImageView extends ImageView {

	int number;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CustomImageView(Context context) {
		super(context);
	}

	public void setNumber(int number) {
		this.number = number;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (number <= 0) {
			return;
		}
		float radius = UIUtil.dip2px(getContext(), 8);
		float x = getWidth() - radius;
		paint.setColor(Color.RED);
		canvas.drawCircle(x, radius, radius, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(radius * 1.4f);
		paint.setTextAlign(Paint.Align.CENTER);
		// Counts above 99 show as "99+" so the text stays inside the circle; for example, 150
		// draws "99+".
		String text = number > 99 ? "99+" : String.valueOf(number);
		// Ascent is negative, so subtracting half of descent plus ascent lowers the baseline until
		// the text's middle sits on the circle's centre at y = radius.
		canvas.drawText(text, x, radius - (paint.descent() + paint.ascent()) / 2, paint);
	}
}
