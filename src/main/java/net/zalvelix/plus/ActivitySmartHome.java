/*
 * Runs a screen that shows one device session's live or playback video above a tab host whose
 * pages are child activities for a hub's sub-devices. onCreate takes the host session from
 * ActivityMain.devices by the "index" extra and registers this activity as its data and frame
 * listener. It then builds the views and first tabs, sends request 116, and starts AV on a worker
 * thread behind a progress dialog. Session callbacks from other threads come through update and
 * onDataReceived, which repost them as Messages, so the handler makes every view change on the
 * main thread, keyed by msg.what. finishLiveView, reached from the back button, a screen lock and
 * onStop, detaches the listeners and stops the session before finishing.
 */
package net.zalvelix.plus;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.LocalActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import protocol.CardRecord2;
import protocol.TimedFlags;

import com.p2p.pppp_api.Ex_DayTime_t;
import com.p2p.pppp_api.Ex_IOCTRLPlayRecordResp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import net.zalvelix.liveview.TouchedView;

import java.io.ByteArrayOutputStream;

/**
 * Implements DataCallback and BitmapConsumer so sessions deliver IO replies and frames here,
 * PeriodicTask.TickListener for the 2 s fps timer, and the gesture listener used for tab flings.
 */
public class ActivitySmartHome extends TabActivity implements DataCallback, BitmapConsumer, PeriodicTask.TickListener, GestureDetector.OnGestureListener {
	private TouchedView viewLive = null;
	/**
	 * Session whose video and controls are shown; it starts as hostCamera and is replaced by
	 * changeCamera when another camera name is picked.
	 */
	private DeviceSession curCamera = null;
	private int curIndex = -1;
	/**
	 * Session chosen by the "index" extra; requests 116, 8275 and 4370 go through it, and its
	 * replies fill the tabs, rfid, battery and security fields.
	 */
	private DeviceSession hostCamera = null;
	private TextView textCamName = null;
	private TextView textStatus = null;
	private TextView textReso = null;
	private TextView textSessionInfo = null;
	private Button btnSnapshot = null;
	private Button btnSound = null;
	private Button btnRecord = null;
	private Button btnIntercom = null;
	private Button btnBack = null;
	private Spinner spinnerCamIndex = null;
	private Button btnVolume = null;
	private LinearLayout topLayout = null;
	/**
	 * Pause state for playback, toggled by the snapshot button when avType is 2; a cmd 4 reply
	 * sets it back to false.
	 */
	private boolean isPlaying = true;
	private TextView textAlert = null;
	/**
	 * False until the first onItemSelected of spinnerCamIndex, which is taken as the initial
	 * selection rather than a user choice.
	 */
	private boolean spinnerInitialized = false;
	/**
	 * Sound state shown on btnSound; the Camera menu item uses it to decide whether audio restarts
	 * with the portrait view.
	 */
	private boolean soundOn = true;
	private boolean recording = false;
	/**
	 * Stays -1 until a 65536 message; 0 is shown as P2P, 1 as RLY and any other value as an empty
	 * label.
	 */
	private int sessionMode = -1;
	private int sessionNumber = 0;
	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * Frames counted by consume since the last updateFps, read and reset under this activity's
	 * monitor.
	 */
	private int frameCount = 0;
	/**
	 * Last fps text in two-decimal form, placed into the session info line by the 65536 and 65537
	 * messages.
	 */
	private String fpsText = "0.00";
	private String playbackTimeText = "";
	private TimerTask timerTask = null;
	private Timer timer = null;
	ProgressDialog progressDialog;
	/**
	 * Calls onTick every 2000 ms once started in onCreate or refreshCamera; changeCamera and
	 * finishLiveView stop it.
	 */
	protected PeriodicTask fpsTimer = new PeriodicTask(this);
	int liveViewType;
	public int curDisplayMode = 0;
	private String[] displayModes = null;
	private int displayModeLast = -1;
	
	// For tab setup
	private TabHost tabHost;
	private TabWidget tabWidget;
	LocalActivityManager localActivityManager;
	/**
	 * Count of tabs added by setupTab; onFling wraps currTab within 0 to maxTab-1, and a 117 reply
	 * rebuilds the tabs only while it is 1.
	 */
	int maxTab = 0;
	/**
	 * Index of the tab last chosen by a fling; it is not updated when a tab is picked by touch.
	 */
	int currTab = 0;
	
	private CountDownTimer reconnectTimer = null;
	/**
	 * Set to the newest instance in onCreate so other code can reach this activity statically.
	 */
	public static ActivitySmartHome instance;

	View cameraLayout;
	/**
	 * Tab host height saved before the camera panel slides away and put back when the panel is
	 * shown again.
	 */
	private int tabHostHeight = 0;
	private int tabHostWidth = 0;
	private Spinner camListSpinner = null;

	//for the gestures
	GestureDetector gestureDetector;
	/**
	 * Kept from onCreate so the 117 handler can pass the same state to buildTabPages.
	 */
	Bundle savedState;
	MediaPlayer mediaPlayer = null;
	/**
	 * Static, set from the "section_id" extra; the parsed rfid is added to it and it is passed to
	 * every tab and to setCamUid.
	 */
	public static int sectionId = 0;
	// The hub's sub-devices from its 117 reply; the tabs are built from it.
	static List<CardRecord2> deviceList = new ArrayList<CardRecord2>();
	/**
	 * Hex string of sectionId plus the host's rfid, set by a 4113 reply and passed to each tab as
	 * "section_rfid".
	 */
	public String sectionRfid = "";
	
	/**
	 * Stops audio (while soundOn) and then AV of curCamera off the main thread as the Camera menu
	 * item slides the video panel away.
	 */
	class RotateThread extends Thread {

		@Override
		public void run() {
			super.run();

			if (soundOn) {
				curCamera.stopAudio();
			}

			curCamera.stopAV();
		}

	}

	protected RotateThread rotateThread = null;

	/**
	 * In playback (avType 2) the button pauses and resumes; otherwise it saves the view's last
	 * frame as a JPEG under SmartHome on external storage and shows a toast with the result.
	 */
	private View.OnClickListener snapshotListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (ActivityMain.avType == 2) {
				//if in playback mode
				isPlaying = (isPlaying ? false : true);
				if (isPlaying) {
					// Command 2 resumes and 1 pauses; the 8 reply with the same cmd value later
					// sets the matching status text.
					curCamera.playbackRecord(2);
					btnSnapshot.setBackgroundResource(R.drawable.btn_selor_playback_pause);
				}
				else {
					curCamera.playbackRecord(1);
					btnSnapshot.setBackgroundResource(R.drawable.btn_selor_playback_play);
				}
			}
			else {
				String text;

				if (isSDCardValid()) {
					File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
							+ "/SmartHome");
					// A SecurityException from mkdir ends the click with no toast.
					if (!file.exists()) {
						try {
							file.mkdir();
						} catch (java.lang.SecurityException e) {
							return;
						}
					}
					String path = file.getAbsoluteFile().toString();
					String full_path = path + "/" + getFileNameWithTime();

					boolean bOK = false;

					Bitmap tmpBitmap = null;
					if (viewLive != null) {
						// getLastFrame can give null before any frame is shown, which leads to the
						// failure toast.
						tmpBitmap = viewLive.getLastFrame();
					}

					if (tmpBitmap != null) {
						bOK = saveImage(full_path, tmpBitmap);
					}

					if (bOK) {
						// Asks the media scanner to index the new JPEG so gallery apps can list
						// it.
						Uri uri = Uri.parse("file://" + full_path);
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

						text = ActivitySmartHome.this.getText(R.string.tips_snapshot1).toString();
					} else {
						text = ActivitySmartHome.this.getText(R.string.tips_snapshot0).toString();
					}
				} else {
					text = ActivitySmartHome.this.getText(R.string.tips_save1).toString();
				}

				MessageUtils.showToast(ActivitySmartHome.this, text);
			}

		}
	};

	private View.OnClickListener soundListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (curCamera == null) {
				return;
			}
			// The button image and the session's audio follow the new value; with no session the
			// click is ignored.
			ActivitySmartHome.this.soundOn = (ActivitySmartHome.this.soundOn ? false : true);
			if (ActivitySmartHome.this.soundOn) {
				btnSound.setBackgroundDrawable(ActivitySmartHome.this.getResources().getDrawable( R.drawable.btn_selor_sound_on));
				curCamera.startAudio();
			} else {
				btnSound.setBackgroundDrawable(ActivitySmartHome.this.getResources().getDrawable(R.drawable.btn_selor_sound_off));
				curCamera.stopAudio();
			}
		}
	};

	private View.OnClickListener recordListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (curCamera == null) {
				return;
			}

			// Recording starts with a file name like the snapshot's but with .avi, so each start
			// writes a new file.
			ActivitySmartHome.this.recording = (ActivitySmartHome.this.recording ? false : true);

			if (ActivitySmartHome.this.recording) {
				btnRecord.setBackgroundDrawable(ActivitySmartHome.this.getResources().getDrawable(
						R.drawable.btn_selor_rec_start));

				// The session records to a named AVI file at a given rate: the snapshot folder and
				// the 15 fps the other camera screens use.
				curCamera.startRecording(Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/SmartHome/" + getFileNameWithTime().replace(".jpg", ".avi"), 15.0f);
			} else {
				btnRecord.setBackgroundDrawable(ActivitySmartHome.this.getResources().getDrawable(
						R.drawable.btn_selor_rec_stop));

				// The stop image is set before stopRecording, so the button changes even if the
				// session call takes time.
				curCamera.stopRecording();

			}
		}
	};

	/**
	 * Holds the intercom open only while pressed: down starts it, and up or cancel stops it.
	 */
	private View.OnTouchListener intercomListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false lets the button still process the touch itself.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (ActivitySmartHome.this.curCamera != null) {
					ActivitySmartHome.this.curCamera.startIntercom();
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (ActivitySmartHome.this.curCamera != null) {
					ActivitySmartHome.this.curCamera.stopIntercom();
				}
			}

			return false;
		}
	};

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ActivitySmartHome.this.finishLiveView();
		}
	};

	/**
	 * Runs on the main thread. msg.obj is the source session; IO replies carry their payload under
	 * the "data" key, set by onDataReceived, while update messages carry arg1 and arg2 instead.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			byte[] data = null;

			Bundle bd = msg.getData();
			if (bd != null) {
				data = bd.getByteArray("data");
			}

			// Null for messages posted without an object, such as the 1 request; only the 12 case
			// reads it.
			DeviceSession cam = (DeviceSession) msg.obj;

			switch(msg.what) {
			case 1:
				{
					// Ask the hub for its battery state
					byte[] request = new byte[1];
					Arrays.fill(request, (byte) 0);
					hostCamera.sendIoCtrlRaw(8275, request, 1);
				}
				break;
			case 12:
				System.out.println("*** ActivityLiveView ***, AUTH_AV_IO_Proto.IOCTRL_TYPE_EVENT_NOTIFY");
				{
					// Show notification from here
					if (data != null && data.length >= 24) {
						// The event payload needs at least 24 bytes: the int at offset 4 indexes
						// the alarm_type array, bytes 8 to 15 hold the time and byte 23 is passed
						// as the alarm type.
						int arg1 = ByteConverter.bytesToInt(data, 4);
						// get time
				        byte[] timeBuffer = new byte[8];
				        System.arraycopy(data, 8, timeBuffer, 0, timeBuffer.length);
				        Ex_DayTime_t es = new Ex_DayTime_t(timeBuffer);
				        // Masking with 0xff keeps bytes above 127 positive, so 0xF0 gives 240
				        // rather than -16.
				        int alarmType = data[23] & 0xff;
				        showEventNotification(cam, alarmType, arg1, es.getTimeInMillis());
					}
				}
				break;

			case 117:
				// Once a rebuild adds any tab, maxTab goes above 1 and later 117 replies only
				// refresh deviceList; an empty list leaves maxTab at 1, so the next reply builds
				// the tabs again.
				parseDeviceList(data);

				if (maxTab == 1)
	        	{
	        		// show tabview pages
	        		buildTabPages(savedState);
	        	}
				break;
			case 2110:
				if (textStatus != null) 
					textStatus.setText(getText(R.string.info_connected));
				break;
			case 4113:
				if (data == null) {
					break;
				}
				String tempRFID = null;
				String[] tempRFIDArray = null;
				int new_SectionID = 0;
				int rfid_hex = 0;

				// The text before the first "&&" is stored as the host's rfid and read as hex. For
				// example, "1A&&x" with sectionId 3 gives 26 + 3 = 29, stored as "1d".
				tempRFID = new String(data);
				tempRFIDArray = tempRFID.trim().split("&&");
				hostCamera.rfid = tempRFIDArray[0];
				Log.v("RFID","Got RFID:"+hostCamera.rfid);
				
				try {
					rfid_hex = Integer.parseInt(hostCamera.rfid,16);
				} catch (NumberFormatException e) {
					System.out.println("Could not parse " + e);
					// An rfid that is not hex leaves sectionRfid unchanged.
					break;
				}
		    	
		    	new_SectionID = sectionId + rfid_hex;
		    	sectionRfid = Integer.toString(new_SectionID,16);
				
				break;
			case 4114:
				if (data == null) {
					break;
				}
				String tempString = null;
				String[] tempArray = null;
				
				tempString = new String(data);
				Log.v("ActivitySmartHome - RF_GET_SECTION",tempString.trim());
				
				// The second "&&" field is a device UID. The spinner position counts only sessions
				// whose streamCodec is "c", which matches how onCreate fills camListSpinner.
				tempArray = tempString.trim().split("&&");
				if (tempArray.length > 1) {
					Log.v("ActivitySmartHome get camera did:", tempArray[1]);
					
					// set the combo box in camera
					int index = 0;
					for (DeviceSession cam1 : ActivityMain.devices) {
						if (cam1.streamCodec.equalsIgnoreCase("c")) {
							if (cam1.deviceUid.equalsIgnoreCase(tempArray[1])) {
								// A changed selection can fire the camListSpinner listener, which
								// calls changeCamera when the name differs from curCamera.
								camListSpinner.setSelection(index);	
							}
						}

						if (cam1.streamCodec.equalsIgnoreCase("c")) {
							index++;
						}
					}
					
					// if there is any camera, fall back to the first entry of the list
					if (curCamera == null) {
						for (DeviceSession cam1 : ActivityMain.devices) {
							if (cam1.streamCodec.equalsIgnoreCase("c")) {
								curCamera = ActivityMain.devices.get(0);
								break;
							}
						}
					}
					
				}
				
				break;
			case 8275:
				if (data == null) {
					break;
				}
				{
					// The battery reply is a decimal number as text. Any value other than 2,
					// including text that is not a number (left at 0), raises the notification and
					// alert text.
					String batteryText = new String(data);
					int batteryState = 0;
					try {
						batteryState = Integer.valueOf(batteryText.trim());
					} catch (NumberFormatException e) {
						System.out.println("Could not parse " + e);
					}
					if (batteryState != 2) {
						showNotification(hostCamera, "Bettery Issue!", 0L, true, 0);
						textAlert.setText("Latest Event - Bettery Issue");
					}
				}
				break;
			case 8277:
				if (data == null) {
					break;
				}
				String[]	getReString;
				String getTemp = new String(data);
				// The reply is "password##mode". The password is kept only when longer than 2
				// characters, and the mode only when present and numeric; "abcd##1" sets both.
				getReString = getTemp.trim().split("##");
				if (getReString[0].trim().length() > 2) {
					hostCamera.securityPassword = getReString[0].trim();
				}
				if (getReString.length > 1) {
					try {
						hostCamera.securityMode = Integer.valueOf(getReString[1].trim()).intValue();
					} catch (NumberFormatException e) {
						System.out.println("Could not parse " + e);
					}
				}
				System.out.println("ZE_GET_SECURITY_PASSWORD:" + hostCamera.securityPassword + "," + hostCamera.securityMode);
				break;
			
			case 8:
				// Ignored in live view (avType 1), for null data and for replies shorter than 12
				// bytes.
				if (ActivityMain.avType == 1 || data == null || data.length < 12) {
					break;
				}

				Ex_IOCTRLPlayRecordResp es = new Ex_IOCTRLPlayRecordResp(data, 0);
				// cmd 1 and 2 report paused and playing, cmd 0 reports only a negative result, and
				// cmd 4 marks the end of playback.
				if (es.getCmd() == 1) {
					String str = String.format("%s, %s",
							getText(R.string.playback_paused),
							playbackTimeText);
					textStatus.setText(str);
				}
				else if (es.getCmd() == 2) {
					String str = String.format("%s, %s",
							getText(R.string.playback_playing),
							playbackTimeText);
					textStatus.setText(str);
				}
				else if (es.getCmd() == 0) {
					if (es.getResult() < 0) {
						// There is error in the result.
						String str = String.format("%s, %s",
								getText(R.string.playback_fail),
								playbackTimeText);
						textStatus.setText(str);
					}
				}
				else if (es.getCmd() == 4) {

					// The playback is end.
					String str = String.format("%s, %s",
							getText(R.string.playback_play_end),
							playbackTimeText);
					textStatus.setText(str);
					// With isPlaying false, the next press on the snapshot button toggles it to
					// true and sends command 2.
					isPlaying = false;
					btnSnapshot.setBackgroundResource(R.drawable.btn_selor_playback_play);
					Toast.makeText(ActivitySmartHome.this, getText(R.string.playback_play_end), Toast.LENGTH_SHORT).show();
				}
				
				System.out.println(" IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP, cmd="+es.getCmd()+", result="+es.getResult());
				
				break;

			case 5000:
				// Screen is locked, stop the live view
				System.out.println("INFO_CODE_ANDROID_SCREEN_LOCK");
				ActivitySmartHome.this.finishLiveView();
				break;

			// The DID or password is wrong.
			case 2103:
				if (btnSnapshot != null) {
					btnSnapshot.setEnabled(false);
				}
				if (btnSound != null) {
					btnSound.setEnabled(false);
				}
				if (btnRecord != null) {
					btnRecord.setEnabled(false);
				}
				if (btnIntercom != null) {
					btnIntercom.setEnabled(false);
				}
				if (spinnerCamIndex != null) {
					spinnerCamIndex.setEnabled(false);
				}
				if (textStatus != null) {
					textStatus.setText(getText(R.string.info_connect_wrong_did));
				}
				break;

			// Same lockout as 2103 with the wrong-password text; 2105 and 2107 below differ only
			// in the text shown.
			case 2104:
				if (btnSnapshot != null) {
					btnSnapshot.setEnabled(false);
				}
				if (btnSound != null) {
					btnSound.setEnabled(false);
				}
				if (btnRecord != null) {
					btnRecord.setEnabled(false);
				}
				if (btnIntercom != null) {
					btnIntercom.setEnabled(false);
				}
				if (spinnerCamIndex != null) {
					spinnerCamIndex.setEnabled(false);
				}
				if (textStatus != null) {
					textStatus.setText(getText(R.string.info_connect_wrong_pwd));
				}
				break;

			case 2105:
				if (btnSnapshot != null) {
					btnSnapshot.setEnabled(false);
				}
				if (btnSound != null) {
					btnSound.setEnabled(false);
				}
				if (btnRecord != null) {
					btnRecord.setEnabled(false);
				}
				if (btnIntercom != null) {
					btnIntercom.setEnabled(false);
				}
				if (spinnerCamIndex != null) {
					spinnerCamIndex.setEnabled(false);
				}
				if (textStatus != null) {
					textStatus.setText(getText(R.string.info_connect_fail));
				}
				break;

			case 2107:
				if (btnSnapshot != null) {
					btnSnapshot.setEnabled(false);
				}
				if (btnSound != null) {
					btnSound.setEnabled(false);
				}
				if (btnRecord != null) {
					btnRecord.setEnabled(false);
				}
				if (btnIntercom != null) {
					btnIntercom.setEnabled(false);
				}
				if (spinnerCamIndex != null) {
					spinnerCamIndex.setEnabled(false);
				}
				if (textStatus != null) {
					textStatus.setText(getText(R.string.info_connect_wrong_full));
				}
				break;

			// Only the status text changes; the controls keep their state.
			case 2102:
				if (textStatus != null) {
					textStatus.setText(getText(R.string.tips_no_network));
				}
				break;

				//Session Closed: 
				//		try to auto-reconnect
			case 2106:
				Log.v("CONN_INFO_SESSION_CLOSED","CONN_INFO_SESSION_CLOSED**************");
				// The first reconnect attempt runs at once; the countdown below repeats it.
				hostCamera.connect(0);
				// Created before the timer so each tick can dismiss it once the session is back or
				// hostCamera is cleared.
				AlertDialog alertDialog = new AlertDialog.Builder(ActivitySmartHome.this).create();
			
				// The countdown ticks every 3 s for up to 1,000,000 ms. Each tick
				// calls connect again and stops once the status reaches 2110 (connected) or the host camera
				// is cleared.
				reconnectTimer = new CountDownTimer(1000000L, 3000L) {

				    @Override
				    public void onTick(long millisUntilFinished) {
				    	
				    	if (hostCamera == null) {
				    		reconnectTimer.cancel();
				    		alertDialog.dismiss();
				    	}
				    	else {
				    		hostCamera.connect(0);
				    		if (hostCamera.statusCode >= 2110) {
				    			
				    			alertDialog.dismiss();
				    			reconnectTimer.cancel();

				    		}
				        	alertDialog.setMessage(" [ "+hostCamera.deviceName +" ] reconnecting!");
				       
				    	}
				    }

				    @Override
				    public void onFinish() {
				       	// Reached only when the full 1,000,000 ms pass without a cancel; the
				       	// dialog is closed and no more attempts follow.
				       	Log.v("CountDownTimer", "onFinish");
				    	byte[] arrayOfByte = new byte[8];
						for (int idx = 0; idx < 8; idx++) {
							arrayOfByte[idx] = 0;
						}
						alertDialog.dismiss();
				    }
				 };
				 
				 alertDialog.setTitle("Device Disconnected!");
				 alertDialog.setMessage("reconnecting!");
				 alertDialog.setCancelable(true);
				 // The button only closes the dialog; the countdown keeps calling connect until it
				 // cancels itself.
				 alertDialog.setButton(getText(R.string.txt_cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
				   alertDialog.show();
				   reconnectTimer.start();

				break;

			case 65536:
				{
					// arg1 is the session number and arg2 the mode; mode 0 with N=2 and fpsText
					// "15.50" shows "P2P, N=2, 15.50FPS".
					sessionNumber = msg.arg1;
					sessionMode = msg.arg2;
					String text = "RLY";
					if (sessionMode == 0) {
						text = "P2P";
					} else if (sessionMode != 1) {
						text = "";
					}

					if (videoWidth != 0 && videoHeight != 0) {
						String reso = String.format("%dX%d", Integer.valueOf(videoWidth),
								Integer.valueOf(videoHeight));

						if (textReso != null) {
							textReso.setText(reso);
						}

					}

					String psr_str = String.format("%s, N=%d, %sFPS", text,
							Integer.valueOf(sessionNumber), fpsText);
					if (textSessionInfo != null) {
						textSessionInfo.setText(psr_str);
					}
				}
				break;

			case 65537:
				{
					// arg1 and arg2 are the video width and height; the resolution text is set
					// only when both are nonzero, so 640 and 480 show "640X480".
					videoWidth = msg.arg1;
					videoHeight = msg.arg2;
					String text2 = "RLY";
					if (sessionMode == 0) {
						text2 = "P2P";
					} else if (sessionMode != 1) {
						text2 = "";
					}

					if (videoWidth != 0 && videoHeight != 0) {
						String reso = String.format("%dX%d", Integer.valueOf(videoWidth),
								Integer.valueOf(videoHeight));

						if (textReso != null) {
							textReso.setText(reso);
						}

					}

					// (P2P, N=0, 30.00FPS)
					String psr_str2 = String.format("%s, N=%d, %sFPS", text2,
							Integer.valueOf(sessionNumber), fpsText);
					if (textSessionInfo != null) {
						textSessionInfo.setText(psr_str2);
					}
				}
				break;

			case 65538:
				// arg2 is the quality; spinnerCamIndex moves to that position only when it differs
				// from the stored value.
				if (curCamera.quality != msg.arg2) {
					curCamera.quality = msg.arg2;
					spinnerCamIndex.setSelection(msg.arg2);
				}
				break;

			default:
				break;
			}

			// Every case ends with a break, so each message also reaches the base handler.
			super.handleMessage(msg);
		}
	};

	/**
	 * Called by fpsTimer every 2 s: it computes fps over those 2 seconds, then posts 5000 while
	 * the keyguard is up, so finishLiveView runs on the main thread.
	 */
	@Override
	public void onTick() {
		updateFps(2L);
		if (isScreenLocked(ActivitySmartHome.this)) {
			android.os.Message msg = handler.obtainMessage();
			msg.what = 5000;

			msg.obj = curCamera;
			handler.sendMessage(msg);
			return;
		}
	}

	/**
	 * Key code 112 on release raises a tamper notification and alert text; every key then goes on
	 * to normal dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        Log.v("smarthome", "dispatchKeyEvent:" + event.getKeyCode() + " - " + event);
		if ((event.getKeyCode() == 112) &&
			(event.getAction() == KeyEvent.ACTION_UP)) {
			showNotification(this.hostCamera, "System Tampered!", 0L, true, 0);
			this.textAlert.setText("Latest Event - System Tampered"); 
        }
        return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Gestures are checked before any child view gets the touch, so a fling that onFling
		// handles is consumed here and never reaches the tab pages.
		if (gestureDetector != null) {
			if (gestureDetector.onTouchEvent(ev)) {
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Only counts frames for the fps figure; the bitmap itself is not used here.
	 */
	@Override
	public void consume(Bitmap tmpBitmap) {
		incFrameCount();
	}

	/**
	 * Session status callback from another thread; event, params and source are repackaged as a
	 * Message so the handler applies them on the main thread.
	 */
	@Override
	public void update(int event, Object obj, int param1, int param2) {
		Message msg = handler.obtainMessage();
		msg.what = event;
		msg.arg1 = param1;
		msg.arg2 = param2;

		msg.obj = obj;
		handler.sendMessage(msg);
	}

	/**
	 * Writes an alert line with the current time, the device name and the alarm_type entry at
	 * eventType into textAlert. Any exception, such as an eventType outside the array, is caught
	 * and printed.
	 */
	private void showEventNotification(DeviceSession cam, int alarmType, int eventType, long time) {
		
		getSystemService(NOTIFICATION_SERVICE);

		try {

			Intent intent = new Intent(this, ActivityLiveView.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index", ActivityMain.indexOfCamera(cam));
			intent.putExtra("FromEventNotify", true);

			PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getDefault());
			calendar.setTimeInMillis(time);
			calendar.add(Calendar.MONTH, -1);

			Notification notification = new Notification(R.drawable.ws_launcher, String.format(
					getText(R.string.ntfIncomingEvent).toString(),
					cam.deviceName), calendar.getTimeInMillis());

			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_NO_CLEAR;

			String[] alarmTypes = getResources().getStringArray(R.array.alarm_type);
			String text = String.format(
					"!!!  [ %s ]  [ %s ]  [ %s ]", 
					DateFormat.format("MM-dd hh:mm:ss", new Date().getTime()).toString(),
					cam.deviceName,
					alarmTypes[eventType]);
			// The alert text uses the phone's current time, not the event time passed in.
			textAlert.setText(text);
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a notification titled with ntfIncomingEvent formatted with the device name, and a
	 * body of the current time, name and msg. Exceptions are caught and printed.
	 */
	private void showNotification(DeviceSession cam, String msg, long time, boolean show, int push_id) {

		Log.i("ActivitySmartHome", "showNotification");
		NotificationManager notificationManager = (NotificationManager) getSystemService(
				NOTIFICATION_SERVICE);

		try {

			Intent intent = new Intent(this, ActivityLiveView.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index", ActivityMain.indexOfCamera(cam));
			intent.putExtra("FromEventNotify", true);

			PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getDefault());
			calendar.setTimeInMillis(time);
			calendar.add(Calendar.MONTH, -1);
			 
			 String text = String.format(
					 "!!!  [ %s ]  [ %s ]  [ %s ]", 
		        		DateFormat.format("MM-dd hh:mm:ss", new Date().getTime()).toString(),
		        		cam.deviceName,
		        		msg);
			 
			 Notification notif = new Notification.Builder(this)
			 .setContentTitle(String.format(
					 getText(R.string.ntfIncomingEvent).toString(),
						 cam.deviceName))
			 .setContentText(text)
			 .setSmallIcon(R.drawable.ws_launcher)
			 .build();
			
			// Id 1 is used for every call, so a new notification replaces the previous one.
			notificationManager.notify(1, notif);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so frames counted from the decoding thread are not lost while updateFps reads
	 * and resets the counter.
	 */
	public synchronized void incFrameCount() {
		frameCount = frameCount + 1;
	}

	/**
	 * Gives frames per second in hundredths: 31 frames over 2 s gives 3100 / 2 = 1550, shown as
	 * "15.50". A sec of zero or less leaves the counter untouched.
	 */
	public void updateFps(long sec) {
		if( sec <= 0) {
			return;
		}

		long nFrameCount = 0;
		synchronized (this) {
			nFrameCount = frameCount * 100;
			nFrameCount /= sec;
			frameCount = 0;
		}

		fpsText = formatFps(nFrameCount);
	}

	/**
	 * Unbinds and stops the current session, then walks ActivityMain.devices with two counters:
	 * index over all sessions, and cam_index over "c" sessions only, which are the spinner
	 * positions. With [hub, camA, camB] where both cams are "c", "camB" gives index 2 and
	 * cam_index 1. Afterwards setCamUid sends the section and the current camera's UID, which is
	 * the old one when no name matched.
	 */
	public void changeCamera(String name) {
		Log.v("**** changeCamera","change to ["+name+"]");
		if (viewLive != null) {
			viewLive.unbindDevice();
		}
		// curCamera must be non-null here; the spinner listener calls this only after checking
		// that.
		curCamera.removeFrameListener(this);
		curCamera.stopAV();
		fpsTimer.stop();

		if (viewLive != null) {
			viewLive.setImageDrawable(null);
		}

		int index = 0;
		int cam_index = 0;
		
		for (DeviceSession cam : ActivityMain.devices) {
			if (!cam.streamCodec.equalsIgnoreCase("c")) {
				index++;
				continue;
			}

			// If two "c" sessions share the name, the later one wins, since the loop does not stop
			// at a match.
			if (cam.deviceName.equals(name)) {
				
				curCamera = (DeviceSession)ActivityMain.devices.get(index);
				
				refreshCamera(true);
				Log.v("cam_list.setSelection",""+cam_index);
				camListSpinner.setSelection(cam_index);
				
			}
			if (cam.streamCodec.equalsIgnoreCase("c")) {
				cam_index++;
			}
			index++;
		}
		
		//now set the camera section ID and DID
		setCamUid(sectionId,curCamera.deviceUid);
	}

	// Formats a value in hundredths with two decimals
	protected String formatFps(long value) {
		StringBuffer buffer = new StringBuffer(Long.toString(value));
		int length = buffer.length();
		// Inserts the decimal point two digits from the end: 1550 gives "15.50", 42 gives "0.42",
		// 5 gives "0.05" and 0 gives "0.00".
		if (length > 2) {
			buffer.insert(length - 2, '.');
		} else {
			buffer.insert(0, length == 2 ? "0." : "0.0");
		}
		return buffer.toString();
	}

	/**
	 * The TimedFlags header gives the record layout through its flags (1 means 92-byte records,
	 * anything else 76) and the record count through its timestamp field. With flags 0 and a count
	 * of 3, records are read at offsets 8, 84 and 160. An exception, such as a short payload, is
	 * printed and keeps the records read so far. The result is 0 in every case.
	 */
	private int parseDeviceList(byte[] data)
	{
		try {
			TimedFlags es_count = new TimedFlags(data);

			int count = es_count.getFlags();

			// Get size of struct
			int  cnt_size = 76;
			if (count == 1) {
				cnt_size = 92;
			}

			deviceList.clear();
			for (int idx = 0; idx < es_count.getTimestamp(); idx++) {
				// Device records follow the 8-byte header
				CardRecord2 dr = new CardRecord2(data, 8 + cnt_size * idx, false);

				// deviceList is cleared before the loop, so a repeated 117 reply replaces the
				// devices.
				deviceList.add(dr);

				System.out.println(" ** id:"+dr.getSerial() + ", :"+dr.getLabel() + ", devType:"+dr.getCardTypeUnsigned());
			}

		} catch(Exception e) {
			System.out.println("Exception: " + e);
		}


		return 0;
	}

	// 1 - live view
	// 2 - playback
	@SuppressWarnings("deprecation")
	private void initViews(int value)
	{
    	// Filled views, button listeners and session listeners are set up here before
    	// buildTabPages and the start of AV in onCreate.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LinearLayout contentContainer = (LinearLayout) findViewById(R.id.view_linear_layout);
        textCamName = (TextView) findViewById(R.id.text_cam_name);
        textStatus = (TextView) findViewById(R.id.text_status);
        textReso = (TextView) findViewById(R.id.text_reso);
        textSessionInfo = (TextView) findViewById(R.id.text_session_info);
        btnSound = (Button) findViewById(R.id.img_sound);
        btnRecord = (Button) findViewById(R.id.img_manu_rec);
        btnIntercom = (Button) findViewById(net.zalvelix.plus.R.id.img_intercomm);
        btnBack = (Button) findViewById(net.zalvelix.plus.R.id.img_back);
        btnSnapshot = (Button) findViewById(R.id.img_snapshot);
        spinnerCamIndex = (Spinner) findViewById(R.id.spinnerCamIndex);
        topLayout = (LinearLayout) findViewById(R.id.linearLayout_top);
        LinearLayout linearLayout_vsa = (LinearLayout) findViewById(R.id.linear_collection);
        
        if (value == 2) {
        	btnSnapshot.setBackgroundResource(R.drawable.btn_selor_playback_pause);
        }
        else {
        	btnSnapshot.setBackgroundResource(R.drawable.btn_selor_snapshot);
        }
        btnSound.setOnClickListener(soundListener);
        btnRecord.setOnClickListener(recordListener);
        btnIntercom.setOnTouchListener(intercomListener);
        btnBack.setOnClickListener(backListener);
        btnSnapshot.setOnClickListener(snapshotListener);

        int orientation = ((WindowManager)getSystemService("window")).getDefaultDisplay().getOrientation();

        topLayout.setVisibility(View.VISIBLE);

        if (curCamera != null) {
        	textCamName.setText(curCamera.deviceName);
        	// Get the current status
        	if (curCamera.statusCode < 2110) {
		        // Below 2110 the session's own status text is shown; at 2110 or above it shows
		        // connected in live view, or playing plus the playback time in playback.
		        textStatus.setText(ActivityMain.getStatusText(this, curCamera.statusCode));
		    }
		    else if (value == 1) {
        		textStatus.setText(ActivityMain.getStatusText(this, 2110));
        	}
		    else if (value == 2) {
        		String str = String.format("%s, %s",
        				getText(R.string.playback_playing),
        				playbackTimeText);
        				
				textStatus.setText(str);
        	}
        	textReso.setText("Unknown");
        	textSessionInfo.setText("Unknown, N=0, 0.00FPS");

        	// Start the camera
        	viewLive = (TouchedView) findViewById(R.id.view_live_smarthome);
        	// The view is bound to the session here; refreshCamera binds it again when the camera
        	// changes.
        	viewLive.bindDevice(curCamera, 0);
        	curCamera.addFrameListener(this);
			curCamera.addDataListener(this);
        }
        else {
        	Log.v("m_curCamera is NULL","m_curCamera is NULL *****************");
        }

		spinnerCamIndex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
	   		public void onItemSelected(AdapterView<?> av, View view, int pos, long id) {
	   	
	   			System.out.println(" spinnerCamIndex.setOnItemSelectedListener, id=" + id);
	   	
	   			if (ActivityMain.avType == 1) {
	   				// The first onItemSelected comes from the initial selection, not the user, so
	   				// it is skipped to avoid switching the camera.
	   				if (spinnerInitialized) {
	   					// switchCamIndex gets the spinner position and the sound state, so a
	   					// switch keeps the current audio choice.
	   					curCamera.switchCamIndex(pos, soundOn);
	   				}
        	
	   				if (!spinnerInitialized) {
	   					spinnerInitialized = true;
	   				}
	   			}
	   			else {
	   				// playback, should ignore
	   			}
	   		}

			@Override
	   		public void onNothingSelected(AdapterView<?> arg0) {
	   		}
		
	   	});
    }
 
    /**
     * Builds the 4370 request: 1 byte of section id, 128 zero bytes, the DID bytes padded with
     * zeros to 32, then 8 zero bytes. A 20-byte DID gives 1 + 128 + 20 + 12 + 8 = 169 bytes. A DID
     * over 32 bytes gets no padding, so the request grows past 169.
     */
    public void setCamUid(int sec_id, String did) {
		Log.v("setCamUid", "Set Section:" + sec_id + ", DID:" + did);

		ByteArrayOutputStream	sendBuffer = new ByteArrayOutputStream(169);
		byte[] tmp = new byte[1];
		// The cast keeps only the low 8 bits, so a section id of 300 is sent as 44.
		tmp[0] = (byte)sec_id;
		sendBuffer.write(tmp,0,1);
		byte[] not_used = new byte[1];
		not_used[0] = 0;
		for (int idx=0;idx<64;idx++) {
			sendBuffer.write(not_used,0,1);
		}
		for (int idx=0;idx<64;idx++) {
			sendBuffer.write(not_used,0,1);
		}
		sendBuffer.write(did.getBytes(),0,did.getBytes().length);
		// The loop runs zero times when the DID is 32 bytes or longer.
		for (int idx=0;idx<32-did.getBytes().length;idx++) {
			sendBuffer.write(not_used,0,1);
		}
		for (int idx=0;idx<8;idx++) {
			sendBuffer.write(not_used,0,1);
		}
		
		hostCamera.sendIoCtrlRaw(4370, sendBuffer.toByteArray(), sendBuffer.toByteArray().length);
		
	}

    /**
     * Same save steps as the snapshot button outside playback, but the media scan is requested for
     * the folder path rather than the file.
     */
    public void takeSnapshot() {
		String text;

		if (isSDCardValid()) {
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/SmartHome");
			if (!file.exists()) {
				try {
					file.mkdir();
				} catch (java.lang.SecurityException e) {
					return;
				}
			}
			String path = file.getAbsoluteFile().toString();
			String full_path = path + "/" + getFileNameWithTime();

			boolean bOK = false;

			Bitmap tmpBitmap = null;
			if (viewLive != null) {
				tmpBitmap = viewLive.getLastFrame();
			}

			if (tmpBitmap != null) {
				bOK = saveImage(full_path, tmpBitmap);
			}

			if (bOK) {
				// The scan intent here points at the SmartHome folder.
				Uri uri = Uri.parse("file://" + path);
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

				text = getText(R.string.tips_snapshot1).toString();
			} else {
				text = getText(R.string.tips_snapshot0).toString();
			}
		} else {
			text = getText(R.string.tips_save1).toString();
		}

		MessageUtils.showToast(this, text);
    }

    //
    //	If bFirstTime, the session of the current camera is started.
    //
	public void refreshCamera(boolean bFirstTime) {
    	// Clears the old image first so the previous camera's last frame is not left on screen
    	// while the new session starts.
    	if (viewLive != null) 
    	{
    		viewLive.setImageDrawable(null);
    	}
        
    	if (curCamera != null) {
        	// Check if we should prepare the session
        	if (curCamera.statusCode == 2105 
        			|| curCamera.statusCode == 2103 
        			|| curCamera.statusCode == 2104) {

        		// Any of the three failure codes disables every control and skips AV start and the
        		// fps timer.
        		btnSnapshot.setEnabled(false);
        		btnSound.setEnabled(false);
        		btnRecord.setEnabled(false);
        		btnIntercom.setEnabled(false);
        		spinnerCamIndex.setEnabled(false);
        		if (viewLive != null) 
            	{
            		viewLive.setImageDrawable(null);
            	}
        	}
        	else {
        		
        		// Playback hides sound, record and intercom and locks the quality spinner; live
        		// view enables the spinner.
        		if (ActivityMain.avType == 2) {
        			spinnerCamIndex.setEnabled(false);
        			btnSound.setVisibility(View.INVISIBLE);
        			btnRecord.setVisibility(View.INVISIBLE);
        			btnIntercom.setVisibility(View.INVISIBLE);
        		}
        		else {
        			spinnerCamIndex.setEnabled(true);
        		}
        		btnSnapshot.setEnabled(true);
        		btnSound.setEnabled(true);
        		btnRecord.setEnabled(true);
        		

				//Set callback back 
	        	curCamera.addFrameListener(this);
				curCamera.addDataListener(this);

				if (bFirstTime) {
					curCamera.startAV(ActivityMain.avType, (byte) 0, 0L);
				}
				// Restarted for every usable camera, since changeCamera stops it before calling
				// here.
				fpsTimer.start(2 * 1000);
        	}
        	// The intercom button is hidden whenever a session is present, in both branches above.
        	btnIntercom.setVisibility(View.INVISIBLE);
    	}
    	
        // Resets spinnerCamIndex to position 0 for the new camera.
        spinnerCamIndex.setSelection(0);
        
        // From here on curCamera must be non-null, as its name, status and listeners are used
        // without a check.
        textCamName.setText(curCamera.deviceName);
        
        // Get the current status
        if (curCamera.statusCode < 2110) {
        	textStatus.setText(ActivityMain.getStatusText(this, curCamera.statusCode));
        	textStatus.setTextColor(Color.GREEN);
        }
		else if (ActivityMain.avType == 1) {
    		textStatus.setText(ActivityMain.getStatusText(this, 2110));
			textStatus.setTextColor(Color.GREEN);
    	}
		else if (ActivityMain.avType == 2) {
    		String str = String.format("%s, %s",
    				getText(R.string.playback_playing),
    				playbackTimeText);
    				
			textStatus.setText(str);
			textStatus.setTextColor(Color.RED);
    	}
    	textReso.setText("Unknown");
    	textSessionInfo.setText("Unknown, N=0, 0.00FPS");
    	
    	
    	// Start the camera
    	viewLive = (TouchedView) findViewById(R.id.view_live_smarthome);
    	if (viewLive != null) 
    	{
    		viewLive.setImageDrawable(null);
    	}
    	else {
    		Log.v("m_viewLive","m_viewLive is null!!!!!!!!!!!!!!!!!!!");
    	}
        
		curCamera.addDataListener(this);
		curCamera.addFrameListener(this);
		viewLive.bindDevice(curCamera, 0);
    }

    /**
     * Builds yyyyMMdd_HHmmss_millis.jpg from the current local time. Milliseconds are not padded,
     * so 14:05:07 and 45 ms end the name in "_140507_45.jpg".
     */
    private static String getFileNameWithTime() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so 1 is added to give 01 to 12.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);

		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		int millisecond = cal.get(Calendar.MILLISECOND);

		StringBuffer sb = new StringBuffer();
		sb.append(year);
		if (month < 10) {
			sb.append('0');
		}
		sb.append(month);

		if (day < 10) {
			sb.append('0');
		}
		sb.append(day);
		sb.append('_');

		if (hour < 10) {
			sb.append('0');
		}
		sb.append(hour);

		if (minute < 10) {
			sb.append('0');
		}
		sb.append(minute);

		if (second < 10) {
			sb.append('0');
		}
		sb.append(second);
		sb.append('_');
		sb.append(millisecond);
		sb.append(".jpg");

		return sb.toString();
	}

	/**
	 * True only for MEDIA_MOUNTED, which means external storage can be read and written; a
	 * read-only mount gives false.
	 */
	private static boolean isSDCardValid() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static final boolean isScreenLocked(Context context) {
		KeyguardManager myKM = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		// Returns true while the keyguard is in restricted-input mode. onTick polls this so live
		// view is torn down when the screen locks.
		if (myKM.inKeyguardRestrictedInputMode()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The full teardown runs only when both sessions are set; otherwise the activity just
	 * finishes. Clearing hostCamera also ends a running reconnect countdown at its next tick,
	 * which cancels when it finds hostCamera null.
	 */
	private void finishLiveView() {
    	if (viewLive != null) {
    		viewLive.unbindDevice();
    	}

    	if (curCamera != null && hostCamera != null) {
	    	curCamera.removeDataListener(this);
	    	curCamera.removeFrameListener(this);
	    	curCamera.stopAV();
	    	fpsTimer.stop();
	    	hostCamera.removeDataListener(this);
	    	hostCamera.removeFrameListener(this);
    	
	    	// Clearing both references makes a second call, for example from onStop after the back
	    	// button, fall through to finish only.
	    	curCamera = null;
	    	hostCamera = null;
	    	
	    	if (timer != null) {
	    		timer.cancel();
	    		timer.purge();
	    		timer = null;
	    	}
	    	if (timerTask != null) {
	    		timerTask.cancel();
	    		timerTask = null;
	    	}
	    	finish();
    	}
    	else {
    		finish();
    	}
    }
	
	/**
	 * Returns false for a null or empty path. Any exception while writing closes the stream and
	 * returns false.
	 */
	private boolean saveImage(String file, Bitmap bmp) {
		if (file == null || file.length() <= 0) {
			return false;
		}
		boolean bOK = false;
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(file);
			// JPEG at quality 80.
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.flush();
			fos.close();
			bOK = true;
		} catch (Exception e) {
			bOK = false;
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		return bOK;
	}

	/**
	 * IO reply callback from a session thread. The payload is copied into a Bundle under "data"
	 * and posted with msg_type as msg.what. A null payload is still posted; the cases that read
	 * text check for null first.
	 */
	@Override
	public void onDataReceived(int msg_type, Object obj, byte[] data) {
		android.os.Message msg = handler.obtainMessage();
		msg.what = msg_type;

		msg.obj = obj;
		if (data != null) {
			Bundle bd = new Bundle();
			bd.putByteArray("data", data);
			String s = new String(data);
			Log.v("SmartHome onRecvIOCtrlData:",msg.what + " - "+ s.trim());
			msg.setData(bd);
		}
		else {
			Log.v("SmartHome onRecvIOCtrlData:","data is null!!!!");
		}
		handler.sendMessage(msg);
	}

	/**
	 * Inflates the tabs_bg layout and sets its label; the returned view becomes the tab's
	 * indicator.
	 */
	private static View createTabIndicator(Context context, String text) {
		LayoutInflater mInflater = LayoutInflater.from(context);
		View tabIndicator = mInflater.inflate(R.layout.tabs_bg, null);
		TextView tabText = (TextView) tabIndicator.findViewById(R.id.tabsText);
		tabText.setText(text);
		return tabIndicator;
	}
	
	/**
	 * Picks the tab's activity by matching the label against the func_* strings in order; a label
	 * that matches none opens ActSmartHomeSetting. Each activity gets index, section_id,
	 * section_rfid and devID extras. The Intent passed to setContent replaces the factory set
	 * first.
	 */
	private void setupTab(View viewPage, String text, int devID) {
		
		// Add each page to tabHost
		View tabIndicator = createTabIndicator(tabHost.getContext(), text);
		// Counted before the tab is added, so onFling can reach the new tab at once.
		maxTab++;
		TabHost.TabSpec tab = tabHost.newTabSpec(text)
				.setIndicator(tabIndicator)
				.setContent(new TabHost.TabContentFactory() {
					@Override
					public View createTabContent(String tag) {
						return viewPage;
					}
				});
		
		Intent rv = null;
		Log.i("setupTab","setupTabsetupTabsetupTabsetupTab");

		if (text.equalsIgnoreCase(getString(R.string.func_sw))) {
			rv = new Intent(this, ActSwitchControl_v3.class);
		}
		else if (text.equalsIgnoreCase(getString(R.string.func_tv))) {
			rv = new Intent(this, ActTVControl_v3.class);
		}
		else if (text.equalsIgnoreCase(getString(R.string.func_cam))) {
			rv = new Intent(this, ActCamControl_v3.class);
		}
		else if (text.equalsIgnoreCase(getString(R.string.func_ac))) {
			rv = new Intent(this, ActACControl_v3.class);
		}
		else if (text.equalsIgnoreCase(getString(R.string.func_door))) {
			rv = new Intent(this, ActListDoor.class);
		}
		else if (text.equalsIgnoreCase(getString(R.string.func_curtain))) {
			//list view
			rv = new Intent(this, ActListCurtain.class);
		}
		else if (text.equalsIgnoreCase(getString(R.string.func_ac))) {
			rv = new Intent(this, ActACControl.class);
		}
		else if (text.equalsIgnoreCase(getString(R.string.func_tv))) {
			//list view
			rv = new Intent(this, ActTVControl_v3.class);
		}
		else if (text.equalsIgnoreCase(getString(R.string.func_stb))) {
			rv = new Intent(this, ActSTBControl.class);
		}
		else if (text.equalsIgnoreCase(getString(R.string.func_dvd))) {
			rv = new Intent(this, ActDVDControl.class);
		}
		else if (text.equalsIgnoreCase(getString(R.string.func_speaker))) {
			rv = new Intent(this, ActSpeakerControl.class);
		}
		else if (text.equalsIgnoreCase(getString(R.string.func_projector))) {
			//list view
			rv = new Intent(this, ActProjectorControl.class);
		}
		else {
			rv = new Intent(this, ActSmartHomeSetting.class);
		}
		
		rv.putExtra("index", curIndex);		
		rv.putExtra("section_id", sectionId);
		rv.putExtra("section_rfid", sectionRfid);
		rv.putExtra("devID", devID);
	
		tab.setContent(rv);
		tabHost.addTab(tab);
	}
	
	/**
	 * tabHost.setup needs the LocalActivityManager before tabs with Intent content can be added;
	 * dispatchCreate passes the saved state. The camera tab is added only on the first build, when
	 * maxTab is 0. If there are sub-devices, a switch tab follows, plus one tv tab for each device
	 * of card type 0, with its serial as devID.
	 */
	private void buildTabPages(Bundle bundle) {
		getResources();
		
		Log.v("buildTabPages","buildTabPages");
		
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String arg0) {
				// Each tab change plays a click and vibrates for 200 ms.
				cameraLayout.playSoundEffect(SoundEffectConstants.CLICK);
				Vibrator vibrator = (Vibrator) getApplication()
						.getSystemService(Service.VIBRATOR_SERVICE);
				vibrator.vibrate(200);
			}
		});
		// A new manager is made on each build, including rebuilds from a 117 reply.
		localActivityManager = new LocalActivityManager(this, false);
		localActivityManager.dispatchCreate(bundle);
		tabHost.setup(localActivityManager);
		tabWidget.setDividerDrawable(R.drawable.tab_divider);
		// Keeps a 117 rebuild from adding a second camera tab.
		if (maxTab == 0) {	// Add camera only if it is 0
			View page_cam = new TextView(this);
			setupTab(page_cam, getString(R.string.func_cam), 0);
		}

		// deviceList is static and filled by 117 replies, so on the first build it may still hold
		// devices from an earlier instance.
		if (deviceList.size() > 0) {
			View page_sw = new TextView(this);
			setupTab(page_sw, getString(R.string.func_sw), 0);
			
			for (CardRecord2 tempDev : deviceList) {
				if (tempDev.getCardTypeUnsigned() == 0) {
					Log.i("setupTab","tv");
					View page_tv = new TextView(this);
					setupTab(page_tv, getString(R.string.func_tv), tempDev.getSerial());
				}
			}
		}
		
		tabHost.setCurrentTab(0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("smarthome onActivityResult","onActivityResult - requestCode:"+requestCode+",resultCode:"+resultCode);
		getLocalActivityManager().getCurrentActivity();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		int orientation = getResources().getConfiguration().orientation;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		instance = this;
		savedState = savedInstanceState;
		// Must come before setContentView, as Android rejects window features requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);

		setContentView(R.layout.smarthome_portrait);
		gestureDetector = new GestureDetector(this, this);
		getActionBar().show();
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Keeps the screen on while the video is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Intent intent = getIntent();
		// -1 means no index was given; the 116 request below is sent through hostCamera, so a
		// valid index is required.
		curIndex = intent.getIntExtra("index", -1);
		sectionId = intent.getIntExtra("section_id",0);
		intent.getStringExtra("roomName");
		liveViewType = intent.getIntExtra("LiveViewType", 1);
		int camIndex = intent.getIntExtra("CamIndex", 0);
		long playbackTime = intent.getLongExtra("PlaybackTime", 0L);
		
		ActivityMain.fromEventNotify = intent.getBooleanExtra("FromEventNotify", false);
		
		playbackTimeText = ActivityEventList.formatMillis(playbackTime);
		if (curIndex >= 0) {
			hostCamera = (DeviceSession)ActivityMain.devices.get(curIndex);
			Log.v("regRecvIOCtrlListener","regRecvIOCtrlListener");
			
			hostCamera.addDataListener(this);
			hostCamera.addFrameListener(this);
			curCamera = hostCamera;

		}
		else {
			Log.e("m_curIndex","can't get m_curIndex!!");
		}
		
		cameraLayout = findViewById(R.id.camLayout);
		camListSpinner = (Spinner)findViewById(R.id.cam_list_smarthome);
		
		// Only sessions whose streamCodec is "c" are listed, in device order; these positions
		// match cam_index in changeCamera and the index used by the 4114 reply.
		ArrayList<String> cam = new ArrayList<String>();
        for (DeviceSession cameraObj : ActivityMain.devices)
        {	
        	if (cameraObj.streamCodec.equalsIgnoreCase("c")) {
		           cam.add(cameraObj.deviceName);
		           Log.v("add cam to list",cameraObj.deviceName);
        	}
        }      
        
		initViews(liveViewType);
		
		// Build tabs of the camera here.
		buildTabPages(savedInstanceState);
		
		byte[] zone = new byte[4];
		Arrays.fill(zone, (byte)0);
		// A 4-byte zero request 116; the hub's 117 reply is handled by the handler's 117 case.
		hostCamera.sendIoCtrlRaw(116, zone, 4);
		
		// populate the spinner with cam names
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cam);
        adapter.setDropDownViewResource(R.layout.spinner_list);
        
        if (camListSpinner == null)
        {
        	Log.v("Bug:","cam_list adapter!!!!");
        }
        
        camListSpinner.setAdapter(adapter);
        camListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        		@Override
        		public void onItemSelected(AdapterView adapterView, View view, int i,
        				long l)
        		{
        			// Picking the name already shown, including the first automatic selection,
        			// does nothing.
        			if (curCamera != null)
        			{
        				if (adapterView.getSelectedItem().toString().equals(curCamera.deviceName))
        				{
        					return;
        				}
        			
        				changeCamera(adapterView.getSelectedItem().toString());
        			}
        			else
        			{
        				Log.v("onItemSelected","m_curCamera is null");
        			}
        		}

        		@Override
        		public void onNothingSelected(AdapterView adapterView)
        		{	
        			Toast.makeText(ActivitySmartHome.this, "\u60a8\u6c92\u6709\u9078\u64c7\u4efb\u4f55\u9805\u76ee", Toast.LENGTH_LONG).show();
        		}
        	});

		if (curCamera != null) {
			// A previous playback session is stopped before avType is switched to this screen's
			// mode.
			if (ActivityMain.avType == 2) {
				curCamera.stopAV();
				System.out.println("====LiveView, onCreate] AV_TYPE_PLAYBACK");
			}
			// avType is static and shared; the listeners and refreshCamera read it later to choose
			// between live view and playback.
			ActivityMain.avType = liveViewType;
			if (curCamera.statusCode == 2105 
					|| curCamera.statusCode == 2103 
					|| curCamera.statusCode == 2104) {

				btnSnapshot.setEnabled(false);
				btnSound.setEnabled(false);
				btnRecord.setEnabled(false);
				btnIntercom.setEnabled(false);
				spinnerCamIndex.setEnabled(false);
				
			}
			else {
				
				if (ActivityMain.avType == 2) {
			
					spinnerCamIndex.setEnabled(false);
					btnSound.setVisibility(View.INVISIBLE);
					btnRecord.setVisibility(View.INVISIBLE);
					btnIntercom.setVisibility(View.INVISIBLE);
				}
				else {
					
					spinnerCamIndex.setEnabled(true);
				}
				curCamera.addFrameListener(this);
				curCamera.addDataListener(this);
				progressDialog = ProgressDialog.show(this, "Loading", "Loading..", true);

				// startAV runs on a worker thread so the main thread can show the progress dialog.
				new Thread() 
				{ 
					@Override
					public void run() 
					{ 
						try 
						{
							curCamera.startAV(ActivityMain.avType,(byte)camIndex, playbackTime);
							progressDialog.dismiss();
						} 
						catch (Exception e) 
						{ 
							e.printStackTrace(); 
						} 
						finally
						{
							// Dismissing in finally closes the dialog even when startAV throws.
							progressDialog.dismiss(); 
							
						}
					} 
				}.start(); 
				
				fpsTimer.start(2 * 1000);
			}

			btnIntercom.setVisibility(View.INVISIBLE);
		}
		
		// Moves spinnerCamIndex to the CamIndex extra; its listener skips this first selection
		// through spinnerInitialized.
		spinnerCamIndex.setSelection(camIndex);
	}

	@Override
	protected void onDestroy() {
		// Reset so the next onStop of a new instance tears the session down again.
		ActivityMain.fromEventNotify = false;
		System.out.println(" ActivitySmarthome::onDestroy(),m_bFromEventNotify=" + ActivityMain.fromEventNotify);
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		tabHost.setCurrentTab(0);
	    tabHost.removeAllViews();
	    tabHost = null;
	    if (timer != null) {
    		timer.cancel();
    		timer.purge();
    		timer = null;
    	}
    	if (timerTask != null) {
    		timerTask.cancel();
    		timerTask = null;
    	}

    	finish();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println(" ActivitySmarthome::onPause(),m_bFromEventNotify=" + ActivityMain.fromEventNotify);
		// Only the data listener is removed while paused; frames keep being counted and the
		// session keeps running until onStop.
		if (hostCamera != null) {
			hostCamera.removeDataListener(this);
		}
	    if (timer != null) {
    		timer.cancel();
    		timer.purge();
    		timer = null;
    	}
    	if (timerTask != null) {
    		timerTask.cancel();
    		timerTask = null;
    	}
	}

	@Override
	protected void onStop() {
		// When the screen was opened from an event notification, stopping leaves the session
		// running; otherwise the live view is torn down and the activity finishes.
		if (!ActivityMain.fromEventNotify) {
			finishLiveView();
		}
		System.out.println(" ActivitySmarthome::onStop(),m_bFromEventNotify=" + ActivityMain.fromEventNotify);
	    if (timer != null) {
    		timer.cancel();
    		timer.purge();
    		timer = null;
    	}
    	if (timerTask != null) {
    		timerTask.cancel();
    		timerTask = null;
    	}
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that child views don't use fall through to the gesture detector.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// e1Left and e2Left are the same distance with opposite signs.
		float e1Left = e1.getX() - e2.getX();
		float e2Left = e2.getX() - e1.getX();
		float e1x = e1.getY();
		float e2x = e2.getY();
		Log.i("e1.getY()","e1.getY()="+e1.getY());
		
		// Only flings in the lower part of the screen switch tabs
		if (e1.getY() < 580) {
			return false;
		}
		if (maxTab == 0) {
			return false;
		}

		// User move to the next page
		if (Math.abs(e1Left) > 80) {
			// Math.abs makes this test pass for any horizontal travel over 80 px, left or right,
			// so such flings advance currTab, wrapping from maxTab-1 back to 0; with 3 tabs, tab 2
			// goes to 0.
			currTab += 1;
			
			if (currTab >= maxTab) currTab = 0;
			
			tabHost.setCurrentTab(currTab);
		}
		else if (Math.abs(e2Left) > 80) {
			// Go back once
			currTab -= 1;
			
			if (currTab < 0) currTab = maxTab-1;
			
			tabHost.setCurrentTab(currTab);
		}
		else {
			return false;
		}
		Log.i("currTab", "currTab="+currTab+", maxTab="+maxTab);
		
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		return;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * The Camera item toggles the video panel. When it is visible, the panel slides down
	 * (portrait) or right (landscape) over 1000 ms, AV stops on a RotateThread, and the tab host
	 * fills the space. When it is hidden, the saved tab host size returns, the panel shows and AV
	 * restarts.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean bool = true;
    	if (item.getItemId() == R.id.Camera){
    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	    		if (cameraLayout.getVisibility() == View.VISIBLE) {
		      		  // Saved before the height is set to fill, so the else branch can put the
		      		  // original back.
		      		  tabHostHeight = tabHost.getLayoutParams().height;
		      		  TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, cameraLayout.getHeight() - 1);
		      		  animation.setDuration(1000L);
		      		  animation.setFillAfter(true);
		      		  if (curCamera != null) {
		      			  rotateThread = new RotateThread();
		      			  rotateThread.start(); 
		      		  } 
		      		  animation.setAnimationListener(new Animation.AnimationListener() 
		      		  {
		      		      @Override
		      		      public void onAnimationEnd(Animation animation) {
		      		        Log.v("onAnimationEnd", "onAnimationEnd");
		      		        // clearAnimation drops the offset kept by setFillAfter, so the panel
		      		        // is back at its layout position when it is shown again.
		      		        cameraLayout.clearAnimation();
		      		        cameraLayout.setVisibility(View.GONE);
		      		        rotateThread = null;
		      		      }

						@Override
						public void onAnimationRepeat(Animation arg0) {
						}

						@Override
						public void onAnimationStart(Animation arg0) {
						}
		      		  });
		      		  cameraLayout.startAnimation(animation);
		      		  tabHost.getLayoutParams().height = LinearLayout.LayoutParams.FILL_PARENT;
		      		} else {
			      		  tabHost.getLayoutParams().height = tabHostHeight;
			      		  TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, cameraLayout.getHeight(), 0.0F);
			      		  animation.setDuration(500L);
			      		  animation.setFillAfter(true);
			      		  cameraLayout.startAnimation(animation);
			      		  cameraLayout.setVisibility(View.VISIBLE);
			      		  if (curCamera == null) {
			      			  // Without a session, only the panel is shown and the item still
			      			  // counts as handled.
			      			  return bool;
			      		  }
			      		  curCamera.startAV(ActivityMain.avType, (byte) 0, 0L);
			      		  if (soundOn) {
			      			  curCamera.isListening = true;
			      			 btnSound.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selor_sound_on));
			      			 curCamera.startAudio();
			      		  } else {
			      			  curCamera.isListening = false;
			      			  btnSound.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selor_sound_off));
			      			  curCamera.stopAudio();
			      		  }
		      		}
    	} else {
      		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
      		if (cameraLayout.getVisibility() == View.VISIBLE){
      			  tabHostWidth = tabHost.getLayoutParams().width;
      			  TranslateAnimation animation = new TranslateAnimation(0.0F, screenWidth - 1, 0.0F, 0.0F);
      			  animation.setDuration(1000L);
      			  animation.setFillAfter(true);
      			  if (curCamera != null) {
      				rotateThread = new RotateThread();
      				rotateThread.start(); 
      			} 
      			animation.setAnimationListener(new Animation.AnimationListener() 
      			  {
      			      @Override
      			      public void onAnimationEnd(Animation animation) {
      			        Log.v("onAnimationEnd", "onAnimationEnd");
      			        cameraLayout.clearAnimation();
      			        cameraLayout.setVisibility(View.GONE);
      			        rotateThread = null;
      			      }

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationStart(Animation arg0) {
					}
      			  });
      			  cameraLayout.startAnimation(animation);
      			  tabHost.getLayoutParams().width = LinearLayout.LayoutParams.FILL_PARENT;
      			} else {
      			  tabHost.getLayoutParams().width = tabHostWidth;
      			  cameraLayout.setVisibility(View.VISIBLE);
      			Log.v("CameraView.setVisibility(View.VISIBLE);","CameraView.setVisibility(View.VISIBLE);");
      			if (curCamera == null) {
      				return bool;
      			} 
      			curCamera.startAV(ActivityMain.avType, (byte) 0, 0L);
      			// Landscape restarts the video with sound off and shows the off image, but soundOn
      			// keeps its value.
      			curCamera.isListening = false;
      			btnSound.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selor_sound_off));
      			curCamera.stopAudio();
      			}
    	}
    	
    	}   
	return bool;
	}
}
