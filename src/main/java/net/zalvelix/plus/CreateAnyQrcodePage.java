/*
 * Returns the text of a QR code to the activity that started this page, taken either from the live
 * camera view or from a picture chosen in the gallery. onCreate sets up continuous camera decoding
 * through initScanner. onClickPhoto opens an image picker, and onActivityResult decodes the chosen
 * picture with the ZXing QR reader. Both paths end in returnScanResult, which puts the text under
 * "SCAN_RESULT" and finishes. onPause and onResume stop and restart the camera with the page's
 * lifecycle.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.FileNotFoundException;
import java.util.List;

public class CreateAnyQrcodePage extends Activity {
	/**
	 * Passed to setResult on every successful return, so callers see result code 1 rather than
	 * RESULT_OK.
	 */
	private final int resultCode = 1;
	
	private DecoratedBarcodeView barcodeView;
	
	/**
	 * Receives every decode from continuous scanning. Only a non-null text ends the page, and the
	 * view is paused first so no second result arrives while finishing.
	 */
	private BarcodeCallback decodeCallback = new BarcodeCallback() {
		@Override
		public void possibleResultPoints(List<ResultPoint> resultPoints) {
		}

		@Override
		public void barcodeResult(BarcodeResult result) {
			if (result.getText() != null) {
				barcodeView.pause();
				returnScanResult(result.getText());
			}
		}
	};
	
	/**
	 * Needs the layout from setContentView. initializeFromIntent lets extras on the launching
	 * intent configure the scanner.
	 */
	private void initScanner() {
		 barcodeView = (DecoratedBarcodeView) findViewById(R.id.decoratedBarcodeView);
		 barcodeView.initializeFromIntent(getIntent());
		 barcodeView.decodeContinuous(decodeCallback);
	 }
	
	private void returnScanResult(String qrcode) {
		// The launching intent is reused as the result, so its own extras go back along with
		// SCAN_RESULT.
		Intent resultIntent = getIntent();
		
		Bundle bundle = new Bundle();
		bundle.putString("SCAN_RESULT", qrcode);
		resultIntent.putExtras(bundle);
		setResult(resultCode, resultIntent);
		finish();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            Log.e("uri", uri.toString());
            ContentResolver cr = this.getContentResolver();
            Bitmap bitmap = null;
    		try {
    			/* 讀取URI圖片 */
    			bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
    		} catch (FileNotFoundException e) {
    			Log.e("Exception", e.getMessage(), e);
    		}
            // If the stream cannot be opened or is not a decodable image, bitmap stays null and
            // nothing is shown.
            if(bitmap != null) {
            	int width = bitmap.getWidth();
                int height = bitmap.getHeight();
              	int[] pixels = new int[width * height];
               	bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

               	RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
               	BinaryBitmap btp = new BinaryBitmap(new HybridBinarizer(source));
               	QRCodeReader reader = new QRCodeReader();
               	try {
            		 returnScanResult(reader.decode(btp).getText());
            	} catch (NotFoundException | ChecksumException | FormatException e) {
            		e.printStackTrace();
    	    		MessageUtils.showAlertDialog(this, getText(R.string.tips), getText(R.string.tips_image_qrcode_error), getText(R.string.btn_ok));
               	}
            }	
        }
    }

	public void onClickBack(View view) {
		this.finish();
	}
	
	public void onClickPhoto(View view) {
		Intent openAlbumIntent = new Intent();
		openAlbumIntent.setType("image/*");
		openAlbumIntent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(openAlbumIntent, 1);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.setting_any_qrcode_page);
		initScanner();
	}
	
	@Override
	public void onPause() {
		 barcodeView.pause();
		 
		super.onPause();
	}

	@Override
	public void onResume() {
		 barcodeView.resume();
		 
		 super.onResume();
	}
}
