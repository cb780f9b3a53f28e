/*
 * Extends an EditText with a clear icon at its right end, which empties the field when tapped. The
 * icon comes from the right compound drawable set in the layout, or a default drawable. Focus and
 * text listeners show or hide it by swapping that right drawable in and out.
 */
package net.zalvelix.plus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class ClearEditText extends EditText implements
		View.OnFocusChangeListener, TextWatcher {

	private Drawable clearIcon;

	public ClearEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initClearIcon();
	}

	private void initClearIcon() {
		// Index 2 is the right drawable. Bounds are set explicitly because setCompoundDrawables
		// draws with the bounds as given.
		this.clearIcon = getCompoundDrawables()[2];
		if (this.clearIcon == null) {
			this.clearIcon = getResources()
					.getDrawable(R.drawable.emotionstore_progresscancelbtn);
		}
		this.clearIcon.setBounds(0, 0, this.clearIcon.getIntrinsicWidth(),
				this.clearIcon.getIntrinsicHeight());
		setClearIconVisible(false);
		setOnFocusChangeListener(this);
		addTextChangedListener(this);
	}

	public void onFocusChange(View v, boolean hasFocus) {
		boolean show = (hasFocus) && (getText().length() > 0);
		setClearIconVisible(show);
	}

	/**
	 * Shows the icon whenever text is present, even without focus.
	 */
	public void onTextChanged(CharSequence s, int start, int count, int after) {
		setClearIconVisible(s.length() > 0);
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {
	}

	public void afterTextChanged(Editable s) {
	}

	public boolean onTouchEvent(MotionEvent event) {
		// The right drawable is non-null only while the icon is shown, so taps where a hidden icon
		// would be do nothing.
		if ((getCompoundDrawables()[2] != null)
				&& (event.getAction() == MotionEvent.ACTION_UP)) {
			// The hit strip is the icon width just left of the right padding: with width 300,
			// padding 10 and icon 40, x must lie between 250 and 290.
			boolean touchable = (event.getX() > getWidth() - getPaddingRight() - this.clearIcon.getIntrinsicWidth())
					&& (event.getX() < getWidth() - getPaddingRight());
			if (touchable) {
				setText("");
			}
		}
		// The event still reaches EditText, so cursor placement and focus work as usual.
		return super.onTouchEvent(event);
	}

	protected void setClearIconVisible(boolean visible) {
		// The other three compound drawables are passed back unchanged.
		Drawable right = visible?this.clearIcon:null;
		setCompoundDrawables(getCompoundDrawables()[0],
				getCompoundDrawables()[1],
				right,
				getCompoundDrawables()[3]);
	}
}
