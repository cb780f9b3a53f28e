package picker;

import android.content.Context;

/**
 * Measures the screen for a TimePickerView: its one value is the screen height in pixels, which
 * the caller stores in TimePickerView.screenheight.
 */
public class TimePickerBuilder {
	private final Context context;

	public TimePickerBuilder(Context context) {
		this.context = context;
	}

	public int getHeight() {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
