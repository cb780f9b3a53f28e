/*
 * Stand-in for the barcode scanner library's capture screen (zxing-android-embedded): its scanner
 * view fills the screen, and the first text it decodes goes back to the caller as the SCAN_RESULT
 * extra with RESULT_OK, as the library's screen answers.
 */
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.ResultPoint;

import java.util.List;

public class CaptureActivity extends Activity implements BarcodeCallback {
	private DecoratedBarcodeView barcodeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		barcodeView = new DecoratedBarcodeView(this, null);
		setContentView(barcodeView);
		barcodeView.initializeFromIntent(getIntent());
		barcodeView.decodeContinuous(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		barcodeView.resume();
	}

	@Override
	protected void onPause() {
		barcodeView.pause();
		super.onPause();
	}

	@Override
	public void barcodeResult(BarcodeResult result) {
		barcodeView.pause();
		setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", result.getText()));
		finish();
	}

	@Override
	public void possibleResultPoints(List<ResultPoint> resultPoints) {
	}
}
