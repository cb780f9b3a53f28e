/*
 * Paints a full-screen splash image with a version label onto a SurfaceView each time its surface
 * changes. The constructor registers the view as its own holder callback. surfaceChanged stores
 * the size in the static screenWidth and screenHeight, picks an image resource, scales it to fill
 * the surface and draws the version text near the bottom-right corner.
 */
package net.zalvelix.liveview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;

import net.zalvelix.plus.R;

public class ViewSplash extends SurfaceView implements
		SurfaceHolder.Callback {
	public static int screenWidth = 1;
	public static int screenHeight = 1;
	private SurfaceHolder holder = null;
	private Context context;
	private String version;

	public ViewSplash(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.holder = this.getHolder();
		this.holder.addCallback(this);
	}

	/**
	 * Decodes a raw resource stream and always closes it, ignoring close failures; the result is
	 * null if the data cannot be decoded.
	 */
	public static Bitmap loadBitmap(Context context, int resId) {
		Bitmap bitmap = null;
		InputStream in = context.getResources().openRawResource(resId);
		try {
			bitmap = BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return bitmap;
	}

	public void setVersion(String version)
	{
		this.version = version;
		
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		screenWidth = width;
		screenHeight = height;
		
		TextPaint mTextPaintNormal = new TextPaint();
		mTextPaintNormal.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		mTextPaintNormal.setTextSize(20);
		mTextPaintNormal.setAntiAlias(true);
		mTextPaintNormal.setARGB(100, 255, 255, 255);
		
		Bitmap bitmap;
		// One specific application label gets its own image; otherwise width picks the variant.
		// For example, width 320 gives 320_480, 480 gives 640_1136 and 720 gives 960_1440.
		int resourceResId = R.drawable.ws_splash_320_480;
		String appName = this.context.getApplicationInfo().loadLabel(this.context.getPackageManager()).toString();
		if (appName.equals("Happy Wash"))
			resourceResId = R.drawable.hw_splash_320_480;
		else if (width <= 320)
			resourceResId = R.drawable.ws_splash_320_480;
		else if (width <= 640)
			resourceResId = R.drawable.ws_splash_640_1136;
		else
			resourceResId = R.drawable.ws_splash_960_1440;

		bitmap = loadBitmap(this.context, resourceResId);
		Rect d = new Rect(0, 0, screenWidth, screenHeight);

		// lockCanvas can return null when the surface is not ready; then nothing is drawn until
		// the next surfaceChanged.
		Canvas canvas = this.holder.lockCanvas(null);

		if(canvas != null)
		{
			canvas.drawBitmap(bitmap, null, d, new Paint());
			// The text baseline sits 60 px from the right edge and 20 px from the bottom, in
			// semi-transparent white. version should be set beforehand, since it is drawn as is.
			canvas.drawText(this.version, screenWidth - 60 , screenHeight - 20, mTextPaintNormal);
			this.holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
	}
}
