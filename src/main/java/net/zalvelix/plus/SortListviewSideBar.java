/*
 * Draws a vertical strip of 27 labels, A to Z then "#", and turns touches on it into letter
 * selections. dispatchTouchEvent maps the touch height to a row and, when the row changes,
 * notifies the listener, shows the letter in the optional dialog TextView and redraws with that
 * row highlighted. Lifting the finger clears the highlight, the background and the dialog.
 */
package net.zalvelix.plus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class SortListviewSideBar extends View {
	/**
	 * Index equals row, top to bottom; dispatchTouchEvent and onDraw both rely on this order.
	 */
	public static String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H","I",
									"J", "K", "L", "M", "N", "O", "P", "Q", "R","S",
									"T","U", "V", "W", "X", "Y", "Z", "#" };

	private TextView dialogText;
	/**
	 * -1 means no row is highlighted.
	 */
	private int selectedIndex = -1;
	private Paint paint = new Paint();
	private OnTouchingLetterChangedListener touchListener;

	public SortListviewSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int i = getHeight();
		int width = getWidth();
		// Integer division: a 540-pixel bar gives 20-pixel rows.
		int singleHeight = i / LETTERS.length;

		for (int j = 0; j < LETTERS.length; j++) {
			paint.setColor(Color.rgb(33, 65, 98));
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setTextSize(20);
			if (j == selectedIndex) {
				paint.setColor(Color.parseColor("#3399ff"));
				paint.setFakeBoldText(true);
			}
			float xPos = width / 2 - paint.measureText(LETTERS[j]) / 2;
			// Baseline at the bottom of row j: with 20-pixel rows, "A" at 20, "C" at 60.
			float yPos = singleHeight * j + singleHeight;
			canvas.drawText(LETTERS[j], xPos, yPos, paint);
			// Resetting keeps the highlight colour and fake bold from carrying over to the next
			// letter; every setting is re-applied per row.
			paint.reset();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final int oldIndex = selectedIndex;
		final OnTouchingLetterChangedListener listener = touchListener;
		// map the touch height onto the letter rows
		final int newIndex = (int) (y / getHeight() * LETTERS.length);

		switch (action) {
		case MotionEvent.ACTION_UP:
			setBackgroundDrawable(new ColorDrawable(0x00000000));
			selectedIndex = -1;
			invalidate();
			if (dialogText != null) {
				dialogText.setVisibility(View.INVISIBLE);
			}
			break;

		// Every action except ACTION_UP is treated as an ongoing touch.
		default:
			setBackgroundResource(R.drawable.sidebar_background);
			// Fires only on a row change, so moving within one row sends nothing new.
			if (oldIndex != newIndex) {
				if (newIndex >= 0 && newIndex < LETTERS.length) {
					if (listener != null) {
						listener.onTouchingLetterChanged(LETTERS[newIndex]);
					}
					if (dialogText != null) {
						dialogText.setText(LETTERS[newIndex]);
						dialogText.setVisibility(View.VISIBLE);
					}
					selectedIndex = newIndex;
					invalidate();
				}
			}
			break;
		}
		// Consumes every event so the whole gesture stays with the bar.
		return true;
	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.touchListener = onTouchingLetterChangedListener;
	}

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String letter);
	}

	public void setTextView(TextView dialogText) {
		this.dialogText = dialogText;
	}
}
