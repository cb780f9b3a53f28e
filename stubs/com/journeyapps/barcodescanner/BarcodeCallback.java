/*
 * Stand-in for the barcode scanner library's callback (zxing-android-embedded), which needs
 * Google's repository: what the scanner view reports.
 */
package com.journeyapps.barcodescanner;

import com.google.zxing.ResultPoint;

import java.util.List;

public interface BarcodeCallback {
	void barcodeResult(BarcodeResult result);

	void possibleResultPoints(List<ResultPoint> resultPoints);
}
