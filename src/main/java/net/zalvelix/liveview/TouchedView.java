/*
 * Displays a device's live video frames in an ImageView and turns touch gestures into zoom, pan,
 * tap callbacks and camera-movement commands. bindDevice registers the view as a frame listener,
 * and consume posts each frame to frameHandler. The handler lazily allocates an off-screen bitmap
 * and canvas and copies the frame into it, so the ImageView shows whatever was last drawn there.
 * Touch events go first to the scale and gesture detectors, then to touchListener. The shared
 * touchState and ready flags decide whether a move drags the image, a pinch zooms it, or a fling
 * is sent as a movement command.
 */
package net.zalvelix.liveview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.BitmapConsumer;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.ApduCommands;

public class TouchedView extends ImageView implements BitmapConsumer {
	private DeviceSession 			device;
	private int						channel 		= -1;
	Canvas 							canvas;
	private boolean 				animating;
	/**
	 * Minimum distance in pixels between a fling's start and end along one axis before onFling
	 * sends a movement command.
	 */
	private final int 				swipeThreshold  = 50;
	private final int 				idleState 		= 0;
	
	private boolean 				moveEnabled;
	Context context;
	
	Bitmap 							bitmap;
	float 							padX, padY;
	/**
	 * Current zoom factor, reset to 1 by setupCanvas and set by onScale to fitScale times the
	 * detector's step factor.
	 */
	private float 					scale;	
	
	private float 					offsetX;
	
	private float 					offsetY;
	
	private int[] 					bitmapSize;
	
	private final int 				longPressTimeout = 5000;
	private PointF 					touchPoint;
	private Matrix 					savedMatrix;
	/**
	 * True while the image is shown FIT_XY rather than zoomed. onScale clears it on the first
	 * step, onScaleEnd sets it again, and onFling only sends commands while it is true.
	 */
	private boolean 				ready;

	private Handler 				frameHandler;
	/**
	 * Zoom baseline that onScale multiplies by each step's factor and then stores back, so
	 * successive steps compound. onScaleEnd resets it to 2.5 when zooming ends at or below 2.5.
	 */
	private float 					fitScale;
	Matrix 							matrix = new Matrix();

	/**
	 * Most recent frame from frameHandler, or the background image once redrawScreen has run; read
	 * through getLastFrame.
	 */
	private Bitmap 					lastFrame = null;
	
	float viewWidth;
	float viewHeight;
	float minTransX;
	float maxTransX;
	float minTransY;
	float maxTransY;
	float maxZoom = 3.0f;
	float initGestureMatrixScale = 1;
	float zoomRatio = 1.0f;
	float imageWidth;
	float imageHeight;
	float scrollOffset;
	/**
	 * Milliseconds between a fling's movement command and the follow-up command built with value
	 * 0.
	 */
	int ptzDelay = 400;

	TapListener tapListener;
	int tapListenerArg;
	
	GestureDetector gestureDetector;
	ScaleGestureDetector scaleDetector;

	PointF downPoint = new PointF();
	PointF pressPoint = new PointF();

	private boolean hasVideo = true;
	
	
	public TouchedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		super.setClickable(true);
		
		this.context = context;
		
		// touchListener feeds both detectors. onScaleBegin sets touchState to 2, so later moves
		// are not treated as drags.
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

		matrix.setTranslate(1, 1);
		setImageMatrix(matrix);
		setScaleType(ScaleType.FIT_XY);
		
		gestureDetector = new GestureDetector(new GestureListener());
		
		setLongClickable(true);
		setOnTouchListener(touchListener);
		touchPoint = new PointF();
		savedMatrix = new Matrix();
		
		moveEnabled = true;
	}

	private int[] getCanvasSize(Canvas canvas) {
		int canvasSize[] = new int[2];

		canvasSize[0] = canvas.getWidth();
		canvasSize[1] = canvas.getHeight();

		return canvasSize;
	}

	/**
	 * Allocates an empty bitmap the size of the first frame with a canvas over it; later frames
	 * are copied into this bitmap rather than replacing the drawable. Integer division centres it:
	 * a view 1080 wide and a frame 640 wide give offsetX 540 - 320 = 220, and fitScale 640/1080 ≈
	 * 0.59.
	 */
	private void setupCanvas(Bitmap first) {
		scale = 1.0f;
		bitmap = Bitmap.createBitmap(first.getWidth(), first.getHeight(),
				first.getConfig());

		canvas = new Canvas(bitmap);
		matrix = new Matrix();

		bitmapSize = getCanvasSize(canvas);
		
		offsetX = getWidth() / 2 - bitmapSize[0] / 2;
		offsetY = getHeight() / 2 - bitmapSize[1] / 2;
		
		fitScale = (1.0f) * bitmapSize[0] / getWidth();
		
		setScaleType(ImageView.ScaleType.FIT_XY);

		// setImageBitmap also records imageWidth and imageHeight, which the frame handler compares
		// against each new frame.
		setImageBitmap(bitmap);

		ready = true;
	}

	/**
	 * Returns the matrix translation, which is where the image's top-left corner sits in view
	 * coordinates.
	 */
	private PointF getLeftPointF() {
		float[] array = new float[9];

		matrix.getValues(array);

		float left = array[Matrix.MTRANS_X];
		float top = array[Matrix.MTRANS_Y];

		return new PointF(left, top);
	}

	/**
	 * Returns the image's bottom-right corner in view coordinates: translation plus drawable size
	 * times scale. For example, translation 100, width 640 and scale 2 give 1380. Returns null
	 * when no drawable is set.
	 */
	private PointF getRightPointF() {
		if (getDrawable() == null)
			return null;

		Rect dBounds = getDrawable().getBounds();

		float[] array = new float[9];
		matrix.getValues(array);

		float scaleX = array[Matrix.MSCALE_X];
		float scaleY = array[Matrix.MSCALE_Y];
		float right = array[Matrix.MTRANS_X];
		float bottom = array[Matrix.MTRANS_Y];

		return new PointF(right + dBounds.width() * scaleX, bottom
				+ dBounds.height() * scaleY);
	}

	/**
	 * Acts only when hasVideo is true and at least one frame has arrived. It decodes the
	 * bg_multi_view resource, makes it lastFrame and paints it at the canvas origin, so the shown
	 * bitmap changes without a new frame.
	 */
	public void redrawScreen() {
		if(hasVideo && lastFrame != null){
			Bitmap mBitmap1 = BitmapFactory.decodeResource(
					getResources(), 
					R.drawable.bg_multi_view);

			lastFrame = mBitmap1;
			
			Canvas tmpCanvas;
			tmpCanvas = (Canvas) canvas;
			if(tmpCanvas != null){
				tmpCanvas.drawBitmap(mBitmap1, 0, 0, new Paint());
			}
			System.out.println("TouchedView.java redrawScreen");
			invalidate();
		}
	}

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			touchState = 2;

			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// On the first scale event, switch to matrix scaling.
			if (ready) {
				setScaleType(ImageView.ScaleType.MATRIX);
				ready = false;
			}

			// Each call returns true, so getScaleFactor is relative to the previous step;
			// multiplying by fitScale and saving the result back gives the running zoom. For
			// example, fitScale 1.5 and factor 1.2 give scale 1.8.
			scale = fitScale * detector.getScaleFactor();

			// Out-of-range results leave the matrix unchanged and only move the baseline: below 1
			// it becomes 2.5, and above 10 it becomes 10. From setupCanvas's 0.59 baseline, a
			// factor of 1.1 gives 0.65, so that first step only lifts fitScale to 2.5.
			if(scale > 10.0f || scale < 1.0f){
				if(scale <= 2.5f)
					fitScale = 2.5f;
				else if(scale > 10.0f)
					fitScale = 10.0f;
				else
					fitScale = scale;

				return true;				
			}

			Configuration config = getResources().getConfiguration();

			if( config.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				// Recentres the bitmap with the same formula as setupCanvas before scaling.
				offsetX = getWidth() / 2 - bitmapSize[0] / 2;
				offsetY = getHeight() / 2 - bitmapSize[1] / 2;
			}
			
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				offsetX = getWidth() / 2 - bitmapSize[0] / 2;
				offsetY = getHeight() / 2 - bitmapSize[1] / 2;
			}

			// Scales about the view centre. preTranslate applies the centring offset before the
			// scale, so the offset is in unscaled bitmap pixels.
			matrix.setScale(scale, scale, getWidth() / 2, getHeight() / 2);
			matrix.preTranslate(offsetX, offsetY);

			setImageMatrix(matrix);
			fitScale = scale;

			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// A zoom that ends at or below 2.5 returns to FIT_XY, allows flings again and sets the
			// drag state to idle; larger zooms stay in matrix mode.
			if (scale <= 2.5f) {
				setScaleType(ImageView.ScaleType.FIT_XY);
				ready = true;

				fitScale = 2.5f;

				touchState = 0;
			}
		}

	}

	private int touchState = 0; // 0 = idle, 1 = drag, 2 = zoom
	
	// ///////////////////////////
	// BEGIN: OnTouchListener //
	// ///////////////////////////
	private OnTouchListener touchListener = new OnTouchListener() {
		// Tap-count state lives in the listener object, so it persists across events for the
		// view's lifetime.
		private long lastTapTime = 0;
		private long currentTime = 0;
		private int tapCount = 0;
		private final int doubleTapWindow = 500;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// The detectors see the event before the switch, so onScaleBegin can set touchState to
			// 2 before the move case checks it.
			scaleDetector.onTouchEvent(event);
			gestureDetector.onTouchEvent(event);
			
			PointF leftPoint = null;
			
			switch (event.getAction()) {
			
			// Record the press point and count taps for double-tap detection.
			case MotionEvent.ACTION_DOWN:
				
				downPoint.set(event.getX(), event.getY());
		        pressPoint.set(downPoint);
				touchState = 1;
					
				// The matrix at finger-down is the base that every later move offsets from.
				savedMatrix.set(getImageMatrix());
				touchPoint.set(event.getX(), event.getY());
				
				// The first down stores its time. The second fires onTap(2, arg) if it came within
				// 500 ms, or else becomes the new first tap. For example, downs at 1000 and 1300
				// ms differ by 300 < 500, which counts as a double tap.
				if(++tapCount == 1)
		        {
		            lastTapTime = System.currentTimeMillis();
		        }
		        else if(tapCount == 2)
		        {
		        	tapCount = 0;
		        	currentTime = System.currentTimeMillis();
		            if(Integer.valueOf(String.valueOf(currentTime-lastTapTime)) < doubleTapWindow)
		            {
		                lastTapTime = 0;
		                if(tapListener != null)
		                	tapListener.onTap(2, tapListenerArg);
		            }
		            else
		            {
		            	lastTapTime=currentTime;
		            	tapCount=1;
		            }
		        }
		        else
		        {   
		        	return true;
		        }
				return true;
	        case MotionEvent.ACTION_UP:
	        	
	        	touchState = 0;
				
				// With move mode off, the image stays wherever the drag ended.
				if(!moveEnabled)
					return true;
				
				
				float transX 	= 0.0f;
				float transY 	= 0.0f;
				
				leftPoint = getLeftPointF(); //Left of the screen
				
				// Snap back: a gap on the left (left edge > 0) shifts the image left by that gap.
				// A gap on the right shifts it right until its right edge meets the view edge, and
				// that value overrides the first. With view 1080, left 50 and right 1000, transX
				// becomes -50 and then 80.
				if(leftPoint.x > 0)
					transX = - getLeftPointF().x;
				
				if(getRightPointF() != null) { 
					if(getRightPointF().x < getWidth())
						transX = getWidth() - getRightPointF().x;
					
					//Top of screen
					if(getRightPointF().y - getLeftPointF().y > getHeight())
					{
						if(getLeftPointF().y > 0)
							transY = - getLeftPointF().y;
						else if(getRightPointF().y < getHeight())
							transY = getHeight() - getRightPointF().y;
					}
				}
				
				// The correction goes into matrix and reaches the view through setImageMatrix
				// after the switch.
				matrix.postTranslate(transX, transY);
				
	            break;
	        
	        // Move as you drag your finger
	        case MotionEvent.ACTION_MOVE:
				
	    		// Only a single-finger drag moves the image; during a pinch touchState is 2.
	    		if (touchState != 1)
					return true;
				
	    		// Each move applies the total finger offset since the down event to savedMatrix,
	    		// not to the current matrix, so the image follows the finger without per-event
	    		// deltas adding up.
	    		matrix.set(savedMatrix);
	    		matrix.postTranslate(event.getX() - touchPoint.x, event.getY() - touchPoint.y);
				
	            break;
	            
	        // Lifting a second finger ends any zoom or drag state.
	        case MotionEvent.ACTION_POINTER_UP:
	        	touchState = 0;
	        	return true;

	        default:
	        	return true;
			}
			
			setImageMatrix(matrix);
			
			return true;
		}
	};
	// ///////////////////////////
	// END: OnTouchListener //
	// ///////////////////////////
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void update(int cam, Object obj, int param1, int param2) 
	{
	}
	
	// //////////////////////
	// BEGIN: GestureListener //
	// //////////////////////
	class GestureListener extends GestureDetector.SimpleOnGestureListener 
	{
		@Override
		public boolean onDown(MotionEvent event) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}
		
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return super.onDoubleTapEvent(e);
		}

		/**
		 * Turns a fling into a movement command only while the image is unzoomed (ready), no
		 * animation runs and ActivityMain.liveViewMode is not 2. Each of the four directions is
		 * tested separately, so a diagonal fling can send two commands.
		 */
		@Override
		public boolean onFling(MotionEvent start, MotionEvent ending,
				float velocityX, float velocityY) {
			if(animating)
				return false;
			
			if(ActivityMain.liveViewMode == 2)
				return false;
			
			// Ignore flings without velocity on both axes.
		    if ( (java.lang.Math.abs(velocityX) <= 0) || (java.lang.Math.abs(velocityY) <= 0 ) )
		    	return false;
			
			// A positive xDiff1 means the finger moved left, and a positive xDiff2 means it moved
			// right; likewise yDiff1 means up and yDiff2 down. For example, start x 400 and end x
			// 300 give xDiff1 100 > 50, so the branch logged as PTZ_RIGHT runs.
			float xDiff1 = start.getX()  - ending.getX();
			float xDiff2 = ending.getX() - start.getX();
			float yDiff1 = start.getY()  - ending.getY();
			float yDiff2 = ending.getY() - start.getY();
			
			if(ready) {
				
				if (xDiff1 > swipeThreshold) { // Right to left
                    
					System.out.println("TouchView: onFling: IOCTRL_PTZ_RIGHT");
					
					// The command is sent only when the device is connected, but the delayed
					// follow-up is scheduled either way.
					if(device != null && device.isConnected())
						device.sendIoCtrlRaw(9, ApduCommands.FrameBuilder.frameWithByte(4, (byte) 1), 8);
					
					// Handler() binds to the current thread's looper. After ptzDelay ms the
					// runnable sends the frame built with 0, reading the device field at that
					// moment, so unbinding within the delay skips it.
					Handler stopPtzHandle = new Handler();
					
					Runnable stopPtzRunnable = new Runnable() {
						
						@Override
						public void run() {
							
							if(device != null)
								device.sendIoCtrlRaw(9, ApduCommands.FrameBuilder.frameWithByte(0, (byte) 1), 8);
						}
					};

					stopPtzHandle.postDelayed(stopPtzRunnable, 0 + ptzDelay);
				}
				 if (xDiff2 > swipeThreshold) {
					System.out.println("TouchView:onFling: IOCTRL_PTZ_LEFT");
					
					if(device != null && device.isConnected())
						device.sendIoCtrlRaw(9, ApduCommands.FrameBuilder.frameWithByte(3, (byte) 1), 8);
					
					Handler stopPtzHandle = new Handler();
					
					Runnable stopPtzRunnable = new Runnable() {
						
						@Override
						public void run() {
							
							if(device != null)
								device.sendIoCtrlRaw(9, ApduCommands.FrameBuilder.frameWithByte(0, (byte) 1), 8);
						}
					};

					stopPtzHandle.postDelayed(stopPtzRunnable, 0 + ptzDelay);
				}
				 
				if (yDiff2 > swipeThreshold && java.lang.Math.abs(velocityY) > 0) {                       // Top to bottom       
					System.out.println("TouchView:onFling: IOCTRL_PTZ_UP");
					
					// Keeps 400 ms for this and every later fling, including horizontal ones.
					ptzDelay = 400;
					
					if(device != null && device.isConnected())
						device.sendIoCtrlRaw(9, ApduCommands.FrameBuilder.frameWithByte(1, (byte) 1), 8);
					
					Handler stopPtzHandle = new Handler();
					
					Runnable stopPtzRunnable = new Runnable() {
						
						@Override
						public void run() {
							
							if(device != null)
								device.sendIoCtrlRaw(9, ApduCommands.FrameBuilder.frameWithByte(0, (byte) 1), 8);
						}
					};

					stopPtzHandle.postDelayed(stopPtzRunnable, 0 + ptzDelay);
				}
				if (yDiff1 > swipeThreshold && java.lang.Math.abs(velocityY) > 0) {                       // Bottom to top                    
					ptzDelay = 400;
					
					if(device != null && device.isConnected())
						device.sendIoCtrlRaw(9, ApduCommands.FrameBuilder.frameWithByte(2, (byte) 1), 8);
					
					Handler stopPtzHandle = new Handler();
					
					Runnable stopPtzRunnable = new Runnable() {
						
						@Override
						public void run() {
							
							if(device != null)
								device.sendIoCtrlRaw(9, ApduCommands.FrameBuilder.frameWithByte(0, (byte) 1), 8);
						}
					};

					stopPtzHandle.postDelayed(stopPtzRunnable, 0 + ptzDelay);
				}

			}

			// Returns true even when no command was sent.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent event) {
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Fires only after the detector has ruled out a second tap, and reports action 1; the
			// touch listener reports 2 for double taps.
			if(tapListener != null)
				tapListener.onTap(1, tapListenerArg);
			
			return true;
		}
	}

	// ///////////////////////
	// END: GestureListener //
	// ///////////////////////
	
	// When false, redrawScreen leaves the last frame and canvas untouched
	public void setHasVideo(boolean hasVideo) { this.hasVideo = hasVideo; }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Fits the image inside the view keeping its aspect ratio, then centres it. For a view of
		// 1080x1920 and an image of 640x480, scale is min(1.6875, 4) = 1.6875, scaled height 810,
		// padY (1920 - 810) / 2 = 555 and padX 0.
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);

		matrix.setScale(scale, scale);
		setImageMatrix(matrix);
		zoomRatio = 1.0f;

		// Center the image
		float redundantYSpace = viewHeight - (scale * imageHeight);
		float redundantXSpace = viewWidth - (scale * imageWidth);
		padY = redundantYSpace / 2;
		padX = redundantXSpace / 2;
		matrix.postTranslate(padX, padY);

		// Pan limits: with zoomRatio 1, maxTransX is the scaled image width and minTransX is
		// -2·padX. In the example, maxTransX is 1080, minTransX 0, maxTransY 810 and minTransY
		// -1110.
		maxTransX = viewWidth - 2 * padX;
		maxTransY = viewHeight - 2 * padY;
		minTransX = viewWidth * zoomRatio - viewWidth - 2 * padX * zoomRatio;
		minTransY = viewHeight * zoomRatio - viewHeight - 2 * padY * zoomRatio;

		// Set the view to the center
		setImageMatrix(matrix);
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// bm must be non-null, since its size is read right after. onMeasure and the frame handler
		// depend on imageWidth and imageHeight.
		super.setImageBitmap(bm);

		imageWidth = bm.getWidth();
		imageHeight = bm.getHeight();
	}

	/**
	 * Set the move mode for this LiveView.
	 * @param b If true, the image is moved back inside the viewport when the finger is lifted.
	 * If false, the image stays where the user left it.
	 */
	public void setMoveMode(boolean b) {
		moveEnabled = b;
	}

	public void bindDevice(final DeviceSession device, final int channel) {
		
		// Nulling canvas and bitmap sends the next frame through setupCanvas, which sizes the
		// buffer to this device's frames.
		device.addFrameListener(this);
		this.device = device;
		canvas = null;
		bitmap = null;
		this.channel = channel;
	}
	
	public void unbindDevice() {		
		// Does nothing if no device is bound.
		if (device != null) 
		{
			device.removeFrameListener(this);
			this.channel = -1;
			this.device = null;
			bitmap = null;
		}
	}
	
	@Override
	public void consume(Bitmap image) {
		
		// Hand the frame to the handler, which does the drawing.
		final Message msg = new Message();
		final Bundle data = new Bundle();
		data.putParcelable("image", image);
		msg.setData(data);
		frameHandler.sendMessage(msg);
	}

	public interface TapListener {
		
		void onTap(int action, int arg);
	}
	
	public void setTapListener(final TapListener listener, final int arg) 
	{	
		tapListener = listener;
		tapListenerArg = arg;
	}

	/**
	 * When false, frameHandler drops incoming frames without updating lastFrame or the screen.
	 */
	public boolean acceptFrames = true;
	
	{
		// Runs before the constructor body, so frameHandler exists before any device can deliver
		// frames.
		초기화();
	}
	
	// 초기화
	private void 초기화()
	{
		frameHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (!acceptFrames)
					return;
				final Bundle b = msg.getData();
				final Bitmap image = b.getParcelable("image");
				
				lastFrame = image;
					
				// Both null means there is no buffer yet (first frame, or after bindDevice), so
				// one is built from this frame.
				if (canvas == null && bitmap == null) {			
					setupCanvas(image);
				}
				else if(bitmap != null && image.getWidth() != imageWidth)
				{
					// A frame whose width differs from the current buffer gets a new buffer of its
					// own size. setImageBitmap updates imageWidth, so the check matches again on
					// the next frame.
					Bitmap bmpTemp = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
					bitmap = bmpTemp;
					canvas = new Canvas(bitmap);
					setImageBitmap(bitmap);
				}
				
				// Copies the frame into the buffer at its origin and requests a redraw; when no
				// canvas exists, the frame is only kept as lastFrame.
				final Canvas tmpCanvas = canvas;
				if (tmpCanvas != null)
				{
					tmpCanvas.drawBitmap(image, 0, 0, new Paint());
					invalidate();
				}
				
			}
		};
	}
	
	public synchronized Bitmap getLastFrame()
	{
		return lastFrame;
	}
}
