/*
 * Stand-in for the barcode scanner library's camera view (zxing-android-embedded), which needs
 * Google's repository and a camera. A plain view: it has no camera, so it decodes nothing by
 * itself; decoded(text) hands a scanned text to the waiting callback, as the camera would.
 */
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DecoratedBarcodeView extends FrameLayout {
	private BarcodeCallback callback;
	private boolean running;

	public DecoratedBarcodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initializeFromIntent(Intent intent) {
	}

	public void decodeContinuous(BarcodeCallback callback) {
		this.callback = callback;
	}

	public void resume() {
		running = true;
	}

	public void pause() {
		running = false;
	}

	public void decoded(String text) {
		if (running && callback != null) {
			callback.barcodeResult(new BarcodeResult(text));
		}
	}
}
