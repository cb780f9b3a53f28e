package net.zalvelix.plus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image key whose art is missing: a solid placeholder key, big enough to tap, that shows the word
 * of its content description until the code gives it an image or a background of its own.
 */
public class LabelImageButton extends ImageButton {
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Drawable placeholder;

	public LabelImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ImageButton always makes itself focusable; a key inside a list row must not take the row's focus.
		setFocusable(attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "focusable", true));
		setBackgroundResource(R.drawable.key_placeholder);
		placeholder = getBackground();
		float density = getResources().getDisplayMetrics().density;
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
		CharSequence word = getContentDescription();
		int minimum = (int) (48 * density);
		setMinimumHeight(minimum);
		setMinimumWidth(Math.max(minimum, word == null ? 0 : (int) (textPaint.measureText(word.toString()) + 16 * density)));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		CharSequence word = getContentDescription();
		if (word != null && getDrawable() == null && getBackground() == placeholder) {
			float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
			canvas.drawText(word.toString(), getWidth() / 2f, y, textPaint);
		}
	}
}
