package colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;

import protocol.CardRecord2;

/**
 * The colour wheel of the colour-lamp page. Hue goes round the wheel and saturation grows from
 * the white centre. Lifting the finger sends the picked colour to lamp {@code id} of the current
 * device (IO control 154, the lamp command of ColorLampPanel: serial, 0, mode 4 or 5, 5, 0, then
 * the 12-byte level block with red, blue and green at 1, 2 and 3) and shows it in the message view.
 */
public class ColorPickerView extends View {
	private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final TextView message;
	private final int id;
	private final ActivityLiveView_v3 liveView;
	private final int size;
	private int color;

	/** scale sizes the wheel: its diameter is 100dp times scale. */
	public ColorPickerView(Context context, int color, double scale, TextView message, int id, ActivityLiveView_v3 liveView) {
		super(context);
		this.color = color;
		this.message = message;
		this.id = id;
		this.liveView = liveView;
		this.size = (int) (100 * scale * context.getResources().getDisplayMetrics().density);
		markPaint.setStyle(Paint.Style.STROKE);
		markPaint.setStrokeWidth(3);
		showColor();
	}

	public int getColor() {
		return color;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = size / 2f;
		if (wheelPaint.getShader() == null) {
			int[] hues = new int[7];
			for (int i = 0; i < hues.length; i++) {
				hues[i] = Color.HSVToColor(new float[] { i * 60 % 360, 1, 1 });
			}
			wheelPaint.setShader(new SweepGradient(r, r, hues, null));
			shadePaint.setShader(new RadialGradient(r, r, r, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
		}
		canvas.drawCircle(r, r, r, wheelPaint);
		canvas.drawCircle(r, r, r, shadePaint);
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		double a = Math.toRadians(hsv[0]);
		markPaint.setColor(Color.BLACK);
		canvas.drawCircle(r + (float) (Math.cos(a) * hsv[1] * r), r + (float) (Math.sin(a) * hsv[1] * r), 8, markPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float r = size / 2f;
		float dx = event.getX() - r, dy = event.getY() - r;
		float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
		float sat = Math.min(1f, (float) Math.hypot(dx, dy) / r);
		color = Color.HSVToColor(new float[] { hue, sat, 1 });
		showColor();
		invalidate();
		if (event.getAction() == MotionEvent.ACTION_UP) {
			sendColor();
		}
		return true;
	}

	private void showColor() {
		if (message != null) {
			message.setText(String.format("#%06X", color & 0xFFFFFF));
			message.setBackgroundColor(color);
		}
	}

	/** Sends the colour to the lamp and keeps it in the lamp's record so its row redraws with it. */
	private void sendColor() {
		if (ActivityLiveView_v3.currentDevice2 == null) {
			return;
		}
		CardRecord2 lamp = null;
		for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.subChannels) {
			if (item.getSerial() == id) {
				lamp = item;
				break;
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ActivityMain.intToLeBytes(id), 0, 4);
		out.write(0);
		out.write(lamp != null && lamp.getSequenceUnsigned() == 0 ? 4 : 5);
		out.write(5);
		out.write(0);
		byte[] frame = new byte[12];
		frame[1] = (byte) Color.red(color);
		frame[2] = (byte) Color.blue(color);
		frame[3] = (byte) Color.green(color);
		out.write(frame, 0, frame.length);
		if (lamp != null) {
			lamp.pinB = 0;
			lamp.pinF = 0;
			lamp.pinC = frame[1];
			lamp.pinD = frame[2];
			lamp.pinE = frame[3];
		}
		byte[] data = out.toByteArray();
		if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(154, data, data.length) < 0 && liveView != null) {
			liveView.refresh();
		}
	}
}
