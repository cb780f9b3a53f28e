/*
 * Stand-in for the barcode scanner library's result (zxing-android-embedded): the decoded text.
 */
package com.journeyapps.barcodescanner;

public class BarcodeResult {
	private final String text;

	public BarcodeResult(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
