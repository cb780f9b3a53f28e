/*
 * Runs one camera session's screen in one of two modes, live (type 1) or recorded playback (type
 * 2), chosen by the "LiveViewType" intent extra and shared through ActivityMain.liveViewType.
 * onCreate picks the DeviceSession from ActivityMain.devices and builds the layout. onStart
 * registers this activity as frame and data listener and starts AV and the refresh timer. Session
 * callbacks (update, onDataReceived) and timer ticks are all posted to messageHandler, which
 * updates the status, resolution, FPS and defense views on the handler's thread. onStop either
 * only detaches (keepSession, set before opening another screen) or fully closes, which in live
 * mode also stores the last frame as the camera's snapshot.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.p2p.pppp_api.Ex_DayTime_t;
import com.p2p.pppp_api.Ex_IOCTRLPlayRecordResp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.zalvelix.liveview.TouchedView;
import protocol.ApduCommands;

public class ActivityLiveView extends Activity implements BitmapConsumer, DataCallback, PeriodicTask.TickListener {

	/**
	 * Last created or started instance; dialogs use it as their context, and onStart and onStop
	 * reassign it.
	 */
	public static ActivityLiveView instance;

    /**
     * Static so a later instance's onCreate replaces it; used only for the 150 ms buzz on playback
     * buttons.
     */
    private static Vibrator vibrator;

	private LinearLayout viewLayout = null;
	private LinearLayout horViewLayout = null;
	private TouchedView liveView = null;
	private Spinner camSpinner;
	private ArrayAdapter<String> camAdapter;
	private LinearLayout topLayout;
	private LinearLayout collectionLayout;

	/**
	 * Position in ActivityMain.devices from the "index" extra; -1 means no camera, which makes the
	 * settings and record-list buttons do nothing.
	 */
	private int cameraIndex = -1;
	/**
	 * Session being shown; closeLiveView sets it to null, after which most handlers return early.
	 */
	private DeviceSession camera = null;

	private TextView camNameText = null;
	private TextView statusText = null;
	private TextView resolutionText = null;
	private TextView sessionInfoText = null;
	private TextView marqueeText = null;

	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private ImageButton fastForwardButton = null;
	private ImageButton fastBackButton = null;
	private ImageButton downloadButton = null;

	private Button listenButton = null;
	private Button speakButton = null;
	private Button defenseButton = null;
	private Button snapshotButton = null;
	private Button recordButton = null;
	private Button playbackButton = null;
	private Button resolutionButton = null;
	private Button settingButton = null;
	private Button backButton = null;
	private Button rightButton = null;
	private Button downButton = null;
	private Button leftButton = null;
	private Button upButton = null;
	private Button centerButton = null;

	/**
	 * Cached arm state, 0 disarmed and 1 armed; the defense button reads it to choose between the
	 * countdown dialog and an immediate disarm.
	 */
	private byte defenseState = 0;
	/**
	 * Counts timer ticks in live mode; every third tick re-queries the defense state.
	 */
	private int frameCounter = 0;
	/**
	 * When true, onStop only detaches listeners instead of closing, so returning from the settings
	 * or record screens can rebind in onStart.
	 */
	private boolean keepSession = false;

	/**
	 * Channel index from the "CamIndex" extra, passed to startAV and used as the spinner's initial
	 * selection.
	 */
	private int initialCamIndex = -1;
	/**
	 * Start time for playback from the "PlaybackTime" extra; 0 when absent.
	 */
	private long playbackTime = 0L;

	private ListView listView = null;
	private String[] videoQualityItems = null;
	private String[] defenseDelayItems = null;
    /**
     * Index into videoQualityItems checked in the quality dialog; -1 until a frame size of 320,
     * 640 or 1280 wide arrives.
     */
    private int videoQualitySel = -1;
	private int spareIndex = -1;
    /**
     * Pending choices while a dialog is open; they only take effect when OK is pressed.
     */
    private int videoQualityTmp = -1;
    private int defenseDelayTmp = -1;
	/**
	 * False until the spinner's first onItemSelected, which comes from attaching the adapter and
	 * must not switch channels.
	 */
	private boolean spinnerReady = false;
	/**
	 * Listen state; also passed to switchCamIndex so audio follows a channel change.
	 */
	private boolean listenOn = false;
	private boolean pendingFlag = false;

	/**
	 * Stream kind from message 65536 arg2: 0 shows "P", 1 shows "R", anything else (including the
	 * initial -1) shows nothing.
	 */
	private int streamType = -1;
	private int nodeCount = 0;
	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * Frames received since the last FPS update; guarded by this object's lock because frame
	 * callbacks and timer ticks both touch it.
	 */
	private int frameTally = 0;
	/**
	 * FPS with two decimals, as produced by formatFps; reused in both session-info updates.
	 */
	private String fpsText = "0.00";
	/**
	 * Formatted playbackTime appended to every playback status message.
	 */
	private String playbackTimeText = "";
	/**
	 * Volatile because the record toggle reads and writes it, and other threads may read it too.
	 */
	private volatile boolean recording = false;

	/**
	 * Ticks onTick on this activity; started with 2000 in onStart and stopped in detachCamera and
	 * closeLiveView.
	 */
	protected PeriodicTask refreshTimer = new PeriodicTask(this);

	private String[] recordListItems = null;
	/**
	 * Choice in the record-list dialog; it is a field, so a choice kept from an earlier opening
	 * applies if OK is pressed without a new pick.
	 */
	private int recordListSelection = -1;

	/**
	 * Toggles listening: flips listenOn first, then swaps the button image and starts or stops
	 * camera audio to match.
	 */
	private View.OnClickListener listenToggleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (camera == null) {
				return;
			}
			listenOn = !listenOn;
			if (listenOn) {
				listenButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_lv_listen));
				camera.startAudio();
			}
			else {
				listenButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_lv_listen_off));
				camera.stopAudio();
			}
		}
	};

	/**
	 * Push-to-talk: intercom runs while the button is held and stops on release or cancel.
	 */
	private View.OnTouchListener speakTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (camera != null) {
					camera.startIntercom();
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (camera != null) {
					camera.stopIntercom();
				}
			}
			// Returning false leaves the button's own touch handling (pressed state, clicks) in
			// place.
			return false;
		}
	};

	/**
	 * With the camera disarmed, shows a delay picker and arms after a countdown; with it armed,
	 * disarms at once without a dialog.
	 */
	private View.OnClickListener defenseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (camera == null) {
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLiveView.instance);
			builder.setTitle(getText(R.string.txtDefenseDelay));
			// Starts with the last delay chosen; -1 at first, so nothing is checked.
			builder.setSingleChoiceItems(defenseDelayItems, defenseDelayTmp,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							defenseDelayTmp = item;
						}
					});
			builder.setNegativeButton(getText(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							System.out.println("AlertDialog m_arrDefenseDelayCurSelTmp=" + defenseDelayTmp);
							dialog.dismiss();
							// Maps the choice to seconds: 1 gives 30, 2 gives 60, 3 gives 300, 4
							// gives 600; 0 or no choice (-1) keeps 1 second.
							int nDelay = 1;

							switch (defenseDelayTmp) {
							case 1:
								nDelay = 30;
								break;
							case 2:
								nDelay = 60;
								break;
							case 3:
								nDelay = 300;
								break;
							case 4:
								nDelay = 600;
								break;
							}
							// Arming happens only when the countdown finishes, not here.
							startDefenseCountdown(nDelay);
						}
					});
			builder.setPositiveButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int _which) {
						}
					});
			AlertDialog alert = builder.create();

			// defenseState is refreshed from message 69, so this branch follows the camera's last
			// reported state.
			if (defenseState == 0) {
				alert.show();
			}
			else {
				// Disarm path: stops ActivityMain.soundPlayer if set, clears the state, and sends
				// command 66 with a zero first byte in an 8-byte buffer.
				MediaPlayer mpSoundPanel = ActivityMain.soundPlayer;
				if (mpSoundPanel != null) {
					mpSoundPanel.stop();
				}
				defenseState = 0;
				byte[] setArray = new byte[8];
				Arrays.fill(setArray, (byte) 0);
				setArray[0] = defenseState;
				if (defenseState == 1) {
					defenseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_lv_defense));
				}
				else {
					defenseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_lv_defense_off));
				}
				camera.sendIoCtrlRaw(66, setArray, 8);
			}
		}
	};

	/**
	 * Playback transport: play sends 2, pause 1, fast back 6 and fast forward 5 to playbackRecord;
	 * replies come back as message 8.
	 */
	private View.OnClickListener playbackControlListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Vibrates on every press, including ids that send nothing.
			vibrator.vibrate(150);
			switch (v.getId()) {
				case R.id.btn_play:
					camera.playbackRecord(2);
					break;
				case R.id.btn_pause:
					camera.playbackRecord(1);
					break;
				case R.id.btn_bfast:
					camera.playbackRecord(6);
					break;
				case R.id.btn_ffast:
					camera.playbackRecord(5);
					break;
				// Any other id, including the download button that also has this listener, returns
				// without a command.
				default:
					return;
			}
		}
	};

	/**
	 * Saves the view's last frame as a JPEG in the app folder under ActivityMain.storagePath, asks
	 * the media scanner to index it, and toasts success or failure.
	 */
	private View.OnClickListener snapshotListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String msg;
			if (isExternalStorageMounted()) {
				boolean bRet = false;
				File sd = new File(ActivityMain.storagePath, "SmartbearS Plus");
				if (!sd.exists()) {
					try {
						// A false return from mkdir is not checked here; the save then fails and
						// shows the failure toast.
						sd.mkdir();
					}
					catch (SecurityException e) {
						// A SecurityException returns with no toast at all.
						return;
					}
				}
				String strImageFile = sd.getAbsoluteFile().toString() + "/" + makeSnapshotFileName();
				Bitmap bmp = null;
				if (liveView != null) {
					// No view or no decoded frame yet leaves bmp null, which leads to the failure
					// toast.
					bmp = liveView.getLastFrame();
				}
				if (bmp != null) {
					bRet = saveBitmap(strImageFile, bmp);
				}
				if (bRet) {
					Uri uri = Uri.fromFile(new File(strImageFile));
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
					msg = getText(R.string.tips_snapshot1).toString();
				}
				else {
					msg = getText(R.string.tips_snapshot0).toString();
				}
			}
			else {
				msg = getText(R.string.tips_save1).toString();
			}
			MessageUtils.showToast(ActivityLiveView.this, msg);
		}
	};

	/**
	 * Toggles recording: a second press stops it; the first press creates the folder and starts an
	 * .avi file named from the clock.
	 */
	private View.OnClickListener recordListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean bRet = false;
			if (recording) {
				recording = false;
				camera.stopRecording();
				MessageUtils.showToast(ActivityLiveView.this, getText(R.string.tips_record_stop).toString());
				recordButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_lv_record));
				return;
			}
			String strFolder = ActivityMain.storagePath + "/SmartbearS Plus";
			int recFlag = 0;
			// createFolder reports false only on a SecurityException; recFlag then stays 0 and
			// nothing starts.
			bRet = createFolder(strFolder);
			if (!bRet) {
				MessageUtils.showToast(ActivityLiveView.this, getText(R.string.tips_failed_createdir).toString());
			}
			else {
				recFlag = 1;
			}
			if (recFlag == 0) {
				return;
			}
			String strFileName = strFolder + "/" + makeVideoFileName();
			// Recording rate is fixed at 15 fps, whatever the measured FPS.
			float chFPS = 15.0f;
			int ret = camera.startRecording(strFileName, chFPS);
			// A negative result from startRecording means failure; recording stays false and the
			// button image is unchanged.
			if (ret < 0) {
				recording = false;
				MessageUtils.showToast(ActivityLiveView.this, getText(R.string.tips_record_fail).toString());
				return;
			}
			MessageUtils.showToast(ActivityLiveView.this, getText(R.string.tips_record_succ).toString());
			recording = true;
			Uri uri = Uri.fromFile(new File(strFileName));
			// The scanner is told about the file when recording starts, not when it stops.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			recordButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_lv_record2));
		}
	};

	/**
	 * Offers local files or camera-side events; both open another activity, so the session is
	 * kept.
	 */
	private View.OnClickListener playbackListListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (cameraIndex < 0) {
				return;
			}
			// Set before the dialog shows, so it stays true even if the user cancels.
			keepSession = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLiveView.instance);
			builder.setTitle(getText(R.string.txt_record_list));
			builder.setSingleChoiceItems(recordListItems, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							recordListSelection = item;
						}
					});
			builder.setNegativeButton(getText(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							System.out.println("AlertDialog m_arrListRecordCurSel="+recordListSelection);
		             		Intent intent;

					        // Choice 0 opens the local thumbnail list only if the app folder
					        // exists and has entries; otherwise it toasts and stays here.
					        if (recordListSelection == 0) {
			            		File sd = new File(ActivityMain.storagePath, "SmartbearS Plus");
					            String[] saFiles=sd.list();
					            if (saFiles != null && saFiles.length > 0) {
				         			// Create new Intent
						         	intent = new Intent(ActivityLiveView.this, ThumbnailVideoList.class);
						         	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				                }
				    			else {
				    				MessageUtils.showToast(ActivityLiveView.instance, getText(R.string.tips_no_local_file).toString());
				    				return;
				    			}
					        }
					        else if (recordListSelection == 1) {
						        // Create new Intent
						    	intent = new Intent(ActivityLiveView.this, ActivityEventList.class);
					        	// Choice 1 opens the event list for this camera's index in
					        	// video-list mode; any other choice starts nothing.
					        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						        intent.putExtra("P2PDev_index", cameraIndex);
						        intent.putExtra("LIST_TYPE", ActivityEventList.listTypeVideo);
					        }
					        else return;
				            // Start new Activity
					        startActivity(intent);
						}
					});
			builder.setPositiveButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int _which) {
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	/**
	 * Lets the user pick a video quality; a changed choice is sent as command 23.
	 */
	private View.OnClickListener qualityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLiveView.instance);
			builder.setTitle(getText(R.string.txtVideoQuality));
			// Resets the pending choice to the current one, so OK with no new pick sends nothing.
			videoQualityTmp = videoQualitySel;
			builder.setSingleChoiceItems(videoQualityItems, videoQualitySel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							videoQualityTmp = item;
						}
					});
			builder.setNegativeButton(getText(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							byte[] setArray = null;
							System.out.println("AlertDialog m_arrVideoQualityCurSelTmp=" + videoQualityTmp);
							// Only a real change is sent; the same index again sends nothing.
							if (videoQualitySel != videoQualityTmp) {
								videoQualitySel = videoQualityTmp;
								int cmd = 0;
								cmd = 23;
								setArray = new byte[8];
								Arrays.fill(setArray, (byte) 0);
								setArray[1] = 1;
								// Payload byte 1 is 1 and byte 2 is the choice plus 2, e.g. choice
								// 1 gives 3; other bytes stay 0.
								setArray[2] = (byte) (2 + videoQualitySel);
								camera.sendIoCtrlRaw(cmd, setArray, setArray.length);
							}
						}
					});
			builder.setPositiveButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int _which) {
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	/**
	 * Opens the settings screen for this camera; keepSession stops onStop from tearing down the
	 * session.
	 */
	private View.OnClickListener settingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (cameraIndex < 0) {
				return;
			}
			keepSession = true;
			Intent intent = new Intent(ActivityLiveView.this, ActivitySetting.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("P2PDev_index", cameraIndex);
			// Request code 1 tells the settings result apart from others.
			startActivityForResult(intent, 1);
		}
	};

	/**
	 * Same full close as the hardware back key.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closeLiveView();
		}
	};

	/**
	 * Pan/tilt: press sends a move, release schedules a stop.
	 */
	private View.OnTouchListener ptzTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				switch (v.getId()) {
					case R.id.lv1_pt_center:
						// Direction bytes: up 1, down 2, left 3, right 4, center 12; the second
						// byte is always 1.
						ptzMove((byte) 12, (byte) 1);
						break;
					case R.id.lv1_pt_down:
						ptzMove((byte) 2, (byte) 1);
						break;
					case R.id.lv1_pt_left:
						ptzMove((byte) 3, (byte) 1);
						break;
					case R.id.lv1_pt_right:
						ptzMove((byte) 4, (byte) 1);
						break;
					case R.id.lv1_pt_up:
						ptzMove((byte) 1, (byte) 1);
						break;
					default:
						break;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Only ACTION_UP stops; ACTION_CANCEL does not trigger ptzStop.
				ptzStop();
			}
			// False keeps the buttons' default touch handling.
			return false;
		}
	};

	/**
	 * Runs on the thread that built the activity, so views can be updated here; msg.what is a
	 * status or ioctl code and msg.obj the DeviceSession that sent it.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only messages from onDataReceived carry a "data" byte array; those from update carry
			// arg1 and arg2 instead.
			Bundle b = msg.getData();
			byte[] result = null;
			if (b != null) {
				result = b.getByteArray("data");
			}
			// May be null, e.g. for message 5000 after closeLiveView cleared camera.
			DeviceSession whCamera = (DeviceSession) msg.obj;
			String s;

			switch (msg.what) {
			// Playback-control reply, ignored in live mode and below 12 bytes; cmd 1 paused, 2
			// playing, 4 ended, and cmd 0 reports failure only if result is negative.
			case 8:
			if (ActivityMain.liveViewType != 1 && result != null && result.length >= 12) {
				Ex_IOCTRLPlayRecordResp respPlaybackControl = new Ex_IOCTRLPlayRecordResp(result, 0);
				if (respPlaybackControl.getCmd() == 1) {
					s = String.format("%s, %s", getText(R.string.playback_paused).toString(), playbackTimeText);
					statusText.setText(s);
				}
				else if (respPlaybackControl.getCmd() == 2) {
					s = String.format("%s, %s", getText(R.string.playback_playing).toString(), playbackTimeText);
					statusText.setText(s);
				} else if (respPlaybackControl.getCmd() == 0) {
					if (respPlaybackControl.getResult() < 0) {
						s = String.format("%s, %s", getText(R.string.playback_fail).toString(), playbackTimeText);
						statusText.setText(s);
					}
				} else if (respPlaybackControl.getCmd() == 4) {
					s = String.format("%s, %s", getText(R.string.playback_play_end).toString(), playbackTimeText);
					statusText.setText(s);
					Toast.makeText(ActivityLiveView.this, getText(R.string.playback_play_end), Toast.LENGTH_SHORT).show();
				}
				System.out.println(" IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP, cmd=" + respPlaybackControl.getCmd() + ", result=" + respPlaybackControl.getResult());
			}
			break;
			case 12:  // AUTH_AV_IO_Proto.IOCTRL_TYPE_EVENT_NOTIFY
				System.out.println("*** ActivityLiveView ***, AUTH_AV_IO_Proto.IOCTRL_TYPE_EVENT_NOTIFY");
				if (result != null && result.length >= 24) {
					// Layout used: int at offset 4 is the event type, 8 bytes at offset 8 the
					// event time, byte 23 the channel, so at least 24 bytes are needed.
					int n0 = ByteConverter.readInt(result, 0 + 4);
					byte[] timeBytes = new byte[8];
					System.arraycopy(result, 8, timeBytes, 0, timeBytes.length);
					Ex_DayTime_t eventTime = new Ex_DayTime_t(timeBytes);
					// Masked to read the byte as 0–255 rather than a negative value.
					int n1 = result[23] & 0xFF;
					showEventNotification(whCamera, n1, n0, eventTime.getTimeInMillis());
				}
				break;
			case 69:
				// defense state reply; ignored in playback mode
				if (ActivityMain.liveViewType == 2 || defenseButton == null || result == null || result.length < 8) {
					break;
				}
				// Keeps the cached state in step with the camera, so the defense button arms or
				// disarms correctly next time.
				defenseState = result[0];
				if (defenseState == 1) {
					defenseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_lv_defense));
				}
				else {
					defenseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_lv_defense_off));
				}
				break;
			// Posted by onTick when the keyguard is up; the view closes instead of streaming
			// behind the lock screen.
			case 5000:
				System.out.println("INFO_CODE_ANDROID_SCREEN_LOCK");
				closeLiveView();
				break;
			// 2107, 2103, 2104 and 2105 each disable every control and the spinner, and show their
			// own connection error; onStart treats the same four codes the same way.
			case 2107:
				ActivityLiveView.this.setControlsEnabled(false);
				if (camSpinner != null) {
					camSpinner.setEnabled(false);
				}
				if (statusText != null) {
					statusText.setText(getText(R.string.info_connect_wrong_full));
				}
				break;
			case 2103:
				ActivityLiveView.this.setControlsEnabled(false);
				if (camSpinner != null) {
					camSpinner.setEnabled(false);
				}
				if (statusText != null) {
					statusText.setText(getText(R.string.info_connect_wrong_did));
				}
				break;
			case 2104:
				ActivityLiveView.this.setControlsEnabled(false);
				if (camSpinner != null) {
					camSpinner.setEnabled(false);
				}
				if (statusText != null) {
					statusText.setText(getText(R.string.info_connect_wrong_pwd));
				}
				break;
			case 2105:
				ActivityLiveView.this.setControlsEnabled(false);
				if (camSpinner != null) {
					camSpinner.setEnabled(false);
				}
				if (statusText != null) {
					statusText.setText(getText(R.string.info_connect_fail));
				}
				break;
			// Resets the sending session and shows a closed message; controls stay as they were.
			case 2106:
				if (whCamera != null) {
					whCamera.reset();
				}
				if (statusText != null) {
					statusText.setText(getText(R.string.info_session_closed));
				}
				break;
			case 2110:
				if (statusText != null) {
					statusText.setText(getText(R.string.info_connected));
				}
				break;
			case 2102:
				if (statusText != null) {
					statusText.setText(getText(R.string.tips_no_network));
				}
				break;
			// arg1 is a node count and arg2 the stream type; the resolution line is rewritten only
			// once both sizes are known.
			case 65536:
				nodeCount = msg.arg1;
				streamType = msg.arg2;
				s = "";
				switch (streamType) {
				case 0:
					s = "P";
					break;
				case 1:
					s = "R";
					break;
				}
				if (videoWidth != 0 && videoHeight != 0) {
					String reso = String.format("%dX%d", videoWidth, videoHeight);
					if (resolutionText != null) {
						resolutionText.setText(reso);
					}
				}
				// E.g. type 0, 2 nodes and fpsText "15.00" gives "P, 2 nodes" written as "P, N=2,
				// 15.00FPS".
				s = String.format("%s, N=%d, %sFPS", s, nodeCount, fpsText);
				if (sessionInfoText != null) {
					sessionInfoText.setText(s);
				}
				break;
			// New frame size in arg1 x arg2, e.g. 640 and 480 gives "640X480".
			case 65537:
				videoWidth = msg.arg1;
				videoHeight = msg.arg2;
				s = "";
				switch (streamType) {
				case 0:
					s = "P";
					break;
				case 1:
					s = "R";
					break;
				}
				if (videoWidth != 0 && videoHeight != 0) {
					String reso = String.format("%dX%d", videoWidth, videoHeight);
					if (resolutionText != null) {
						resolutionText.setText(reso);
					}
					// Width 320, 640 or 1280 becomes quality 0, 1 or 2 so the dialog checks the
					// real quality; other widths keep the old choice.
					if (videoWidth == 320) {
						videoQualitySel = 0;
					}
					else if (videoWidth == 640) {
						videoQualitySel = 1;
					}
					else if (videoWidth == 1280) {
						videoQualitySel = 2;
					}
				}
				s = String.format("%s, N=%d, %sFPS", s, nodeCount, fpsText);
				if (sessionInfoText != null) {
					sessionInfoText.setText(s);
				}
				break;
			// arg2 is the channel the session now reports; changing the spinner selection can fire
			// its listener, which in live mode calls switchCamIndex with that index.
			case 65538:
				if (camera.camIndex != msg.arg2) {
					camera.camIndex = msg.arg2;
					camSpinner.setSelection(msg.arg2);
				}
				break;
			default:
				break;
			}
			// Passes every message, handled or not, to the base Handler.
			super.handleMessage(msg);
		}
	};

	/**
	 * Turns a count in hundredths into text with two decimals: 1534 gives "15.34", 57 gives
	 * "0.57", 5 gives "0.05", 0 gives "0.00".
	 */
	protected String formatFps(long value) {
		StringBuffer buf = new StringBuffer(Long.toString(value));
		int n = buf.length();
		if (n > 2) {
			buf.insert(n - 2, '.');
		}
		else {
			buf.insert(0, n == 2 ? "0." : "0.0");
		}
		return buf.toString();
	}

	/**
	 * Builds a local-time name: year, zero-padded month and day, "_", zero-padded hour, minute and
	 * second, "_", milliseconds, then ".avi".
	 */
	private static String makeVideoFileName() {
		String name = "";
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		int msecond = calendar.get(Calendar.MILLISECOND);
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
		sb.append("_");
		// Milliseconds are not zero-padded, so 5 ms and 50 ms give names of different length.
		sb.append(msecond);
		sb.append(".avi");
		name = sb.toString();
		return name;
	}

	/**
	 * Throws NullPointerException on null input; BitmapFactory returns null for bytes it cannot
	 * decode.
	 */
	public static Bitmap bytesToBitmap(byte[] raw) {
		return BitmapFactory.decodeByteArray(raw, 0, raw.length);
	}

	/**
	 * PNG is lossless, so the 0 quality hint has no effect; a null bitmap gives null.
	 */
	public static byte[] bitmapToBytes(Bitmap bmp) {
		byte[] image = null;
		if (bmp != null) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 0, os);
			image = os.toByteArray();
		}
		return image;
	}

	/**
	 * Same naming pattern as makeVideoFileName with a ".jpg" suffix.
	 */
	private static String makeSnapshotFileName() {
		String name = "";
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		int msecond = calendar.get(Calendar.MILLISECOND);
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
		sb.append("_");
		sb.append(msecond);
		sb.append(".jpg");
		name = sb.toString();
		return name;
	}

	/**
	 * True only for the fully mounted, writable state; read-only media counts as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * True while the keyguard is showing; onTick polls it to close the view on lock.
	 */
	public static final boolean isScreenLocked(Context context) {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return km.inKeyguardRestrictedInputMode();
	}

	// asks the camera for its defense state; the reply arrives as message 69
	private void queryDefenseState() {
		if (camera == null) {
			return;
		}
		// Sends command 68 with 8 zero bytes.
		byte[] setArray = new byte[8];
		Arrays.fill(setArray, (byte) 0);
		camera.sendIoCtrlRaw(68, setArray, 8);
	}

	/**
	 * Stops streaming but keeps camera and the activity, so onStart can bind and start AV again on
	 * return.
	 */
	private void detachCamera() {
		if (liveView != null) {
			liveView.unbindDevice();
		}
		if (camera == null) {
			return;
		}
		camera.removeFrameListener(this);
		camera.removeDataListener(this);
		camera.stopAV();
		refreshTimer.stop();
	}

	/**
	 * Sends the stop frame after a 500 ms delay; a new Handler per call, bound to the calling
	 * thread's looper.
	 */
	private void ptzStop() {
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (camera != null) {
					camera.sendIoCtrlRaw(9, ApduCommands.FrameBuilder.frameWithByte((byte) 0, (byte) 1), 8);
				}
			}
		};
		// Checks camera only when the delayed runnable runs, not when the stop is scheduled.
		handler.postDelayed(runnable, 500);
	}

	/**
	 * Drops the move when the session is missing or not connected; every pan/tilt frame is sent
	 * with length 8.
	 */
	private void ptzMove(byte para1, byte para2) {
		if (camera == null || !camera.isConnected()) {
			return;
		}
		camera.sendIoCtrlRaw(9, ApduCommands.FrameBuilder.frameWithByte(para1, para2), 8);
	}

	/**
	 * Full teardown: unbinds, removes listeners, stops AV and timer, sends the snapshot back in
	 * live mode, clears camera and finishes.
	 */
	private void closeLiveView() {
		if (liveView != null) {
			liveView.unbindDevice();
		}
		if (camera == null) {
			finish();
			return;
		}
		camera.removeFrameListener(this);
		camera.removeDataListener(this);
		camera.stopAV();
		refreshTimer.stop();
		// Live mode only: the last frame as PNG bytes becomes the camera's stored snapshot.
		if (ActivityMain.liveViewType == 1) {
			byte[] snapshot = null;
			if (liveView != null) {
				Bitmap bmp = liveView.getLastFrame();
				if (bmp != null) {
					snapshot = bitmapToBytes(bmp);
				}
			}
			if (snapshot != null) {
				ContentValues cv = new ContentValues();
				cv.put("snapshot", snapshot);
				try {
					// Saved under camera.userId; a failure is printed and the result is still sent
					// below.
					CameraDatabase.updateCameraById(ActivityLiveView.this, cv, (int) camera.userId);
				}
				catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			Intent intent = new Intent();
			intent.putExtra("index", cameraIndex);
			intent.putExtra("snapshot", snapshot);
			// Reports to ActivityMain with code 2 and the index and snapshot, which may be null
			// when no frame exists.
			ActivityMain.instance.onChildResult(2, Activity.RESULT_OK, intent);
		}
		// Clearing camera makes later listeners and handlers return early.
		camera = null;
		ActivityLiveView.this.finish();
	}

	/**
	 * Writes the bitmap as JPEG at quality 80; a null or empty path, or any exception while
	 * writing, gives false.
	 */
	private boolean saveBitmap(String sPictureFile, Bitmap bmp) {
		boolean bRet = true;
		if (sPictureFile == null || sPictureFile.length() <= 0) {
			return false;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(sPictureFile);
			// The boolean result of compress is ignored; only exceptions mark failure.
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.flush();
			fos.close();
		} 
		catch (Exception e) {
			bRet = false;
			if (fos != null) {
				try {
					fos.close();
				} 
				catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return bRet;
	}

	/**
	 * Inflates the layout for the mode (1 live, 2 playback), finds all views, wires the mode's
	 * listeners and sizes the video area by rotation.
	 */
	private void setupViewInPortraitLayout(int viewType) {

		if (viewType == 1) {
			setContentView(R.layout.liveview_portrait);
		}
		else if (viewType == 2) {
			setContentView(R.layout.playback_portrait_v2);
		}

		viewLayout = (LinearLayout)findViewById(R.id.view_linear_layout);
		horViewLayout = (LinearLayout)findViewById(R.id.hor_view);
		// TextView
		camNameText = (TextView)findViewById(R.id.text_cam_name);
		statusText = (TextView)findViewById(R.id.text_status);
		resolutionText = (TextView)findViewById(R.id.text_reso);
		sessionInfoText = (TextView)findViewById(R.id.text_session_info);
		camSpinner = (Spinner)findViewById(R.id.spinnerCamIndex);
		topLayout = (LinearLayout)findViewById(R.id.linearLayout_top);
		collectionLayout = (LinearLayout)findViewById(R.id.linear_collection);

		marqueeText = (TextView)findViewById(R.id.textView);
		if (marqueeText != null) {
			marqueeText.setSelected(true);
		}

		// buttons on Live View
		listenButton = (Button)findViewById(R.id.lv_listen);
		speakButton = (Button)findViewById(R.id.lv_speak);
		defenseButton = (Button)findViewById(R.id.lv_defense);
		snapshotButton = (Button)findViewById(R.id.lv_snapshot);
		recordButton = (Button)findViewById(R.id.lv_record);
		playbackButton = (Button)findViewById(R.id.lv_playback);
		resolutionButton = (Button)findViewById(R.id.lv_resolution);
		settingButton = (Button)findViewById(R.id.lv_set);
		backButton = (Button)findViewById(R.id.lv_back);
		rightButton = (Button)findViewById(R.id.lv1_pt_right);
		downButton = (Button)findViewById(R.id.lv1_pt_down);
		leftButton = (Button)findViewById(R.id.lv1_pt_left);
		upButton = (Button)findViewById(R.id.lv1_pt_up);
		centerButton = (Button)findViewById(R.id.lv1_pt_center);

		playButton = (ImageButton)findViewById(R.id.btn_play);
		pauseButton = (ImageButton)findViewById(R.id.btn_pause);
		fastForwardButton = (ImageButton)findViewById(R.id.btn_ffast);
		fastBackButton = (ImageButton)findViewById(R.id.btn_bfast);
		downloadButton = (ImageButton)findViewById(R.id.btn_download);
		// Playback buttons are wired only in mode 2, live buttons only in mode 1.
		if(viewType == 2) {
			playButton.setOnClickListener(playbackControlListener);
			pauseButton.setOnClickListener(playbackControlListener);
			fastForwardButton.setOnClickListener(playbackControlListener);
			fastBackButton.setOnClickListener(playbackControlListener);
			downloadButton.setOnClickListener(playbackControlListener);
		}

		if (viewType == 1) {
			listenButton.setOnClickListener(listenToggleListener);
			speakButton.setOnTouchListener(speakTouchListener);
			defenseButton.setOnClickListener(defenseClickListener);
			snapshotButton.setOnClickListener(snapshotListener);
			recordButton.setOnClickListener(recordListener);
			playbackButton.setOnClickListener(playbackListListener);
			resolutionButton.setOnClickListener(qualityListener);
			settingButton.setOnClickListener(settingListener);
			backButton.setOnClickListener(backListener);

			rightButton.setOnTouchListener(ptzTouchListener);
			downButton.setOnTouchListener(ptzTouchListener);
			leftButton.setOnTouchListener(ptzTouchListener);
			upButton.setOnTouchListener(ptzTouchListener);
			centerButton.setOnTouchListener(ptzTouchListener);
		}
		// Rotations 90 and 270 hide the top bar and buttons so the video fills ActivityMain's
		// display size; 0 and 180 use twice the half sizes.
		Display getOrient = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int orientation = getOrient.getOrientation();
		ViewGroup.LayoutParams params;
		if(orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180) {
			topLayout.setVisibility(View.GONE);
			collectionLayout.setVisibility(View.GONE);
			params = viewLayout.getLayoutParams();
			params.width = ActivityMain.displayWidth;
			params.height = ActivityMain.displayHeight;
		}else{
			topLayout.setVisibility(View.VISIBLE);
			collectionLayout.setVisibility(View.VISIBLE);
			params = viewLayout.getLayoutParams();
			params.width = ActivityMain.halfWidth * 2;
			params.height = ActivityMain.halfHeight * 2;
		}
		viewLayout.setLayoutParams(params);

		String title = "SmartbearS Plus";
		String caption = null;
		if (viewType == 1) {
			caption = String.format("%s(%s)", title, getText(R.string.liveview_type_realav).toString());
		}
		else if (viewType == 2) {
			caption = String.format("%s(%s)", title, getText(R.string.liveview_type_playback).toString());
		}
		if (camera != null) {
			camNameText.setText(camera.deviceName);

			String s;
			int ret = camera.statusCode;
			// Codes below 2110 show their own status text; 2110 and above show connected in live
			// mode, or playing with the time in playback.
			if (ret < 2110) {
				s = ActivityMain.getStatusText(this, ret);
				statusText.setText(s);
			}
			else if (viewType == 1) {
				s = ActivityMain.getStatusText(this, 2110);
				statusText.setText(s);
			}
			else if (viewType == 2) {
				s = String.format("%s, %s", getText(R.string.playback_playing).toString(), playbackTimeText);
				statusText.setText(s);
			}

			resolutionText.setText("Unknown");
			sessionInfoText.setText("Unknown, N=0, 0.00FPS");

			// The view is looked up only when a camera exists; onStart binds it.
			liveView = (TouchedView)this.findViewById(R.id.view_live);
		} else {
			System.out.println("m_curCamera is null when setupViewInPortraitLayout!!");
		}

		// Live mode only: the first callback, from setAdapter, only sets spinnerReady; later ones
		// switch the camera channel and keep the listen state.
		camSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				System.out.println(" spinnerCamIndex.setOnItemSelectedListener, id=" + id);
				if (ActivityMain.liveViewType != 1) {
					return;
				}
				if (spinnerReady) {
					camera.switchCamIndex(position, listenOn);
				}
				if (!spinnerReady) {
					spinnerReady = true;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		String[] items = {
			"Camera 1", 
			"Camera 2", 
			"Camera 3",
			"Camera 4" 
		};
		// The adapter is reused if the layout is rebuilt; the four entries are fixed channel
		// names.
		if (camAdapter == null) {
			camAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		}
		camAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		camSpinner.setAdapter(camAdapter);
	}

	/**
	 * Shows a dialog counting down delay seconds and arms when it finishes; cancel or back keeps
	 * the camera disarmed.
	 */
	private void startDefenseCountdown(int delay) {
		final AlertDialog aDlg = new AlertDialog.Builder(this).create();
		// Total delay*1000 ms with a tick every second, e.g. 30 gives 30000 ms and about 30
		// message updates.
		final CountDownTimer timer = new CountDownTimer(delay * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				Log.v ("onTick", "" + millisUntilFinished);
				if (camera == null) {
					return;
				}
				// Message holds the device name and whole seconds left, rounded down.
				aDlg.setMessage(" [ " + camera.deviceName + " ] 將在 " + millisUntilFinished / 1000 + " 秒後佈防!");
			}
			@Override
			public void onFinish() {
				Log.v("CountDownTimer", "onFinish");
				if (camera == null) {
					return;
				}
				byte[] setArray = null;
				setArray = new byte[8];
				Arrays.fill(setArray, (byte) 0);
				// Sets the state and the button before sending command 66 with first byte 1, then
				// closes the dialog.
				defenseState = 1;
				setArray[0] = defenseState;
				if (defenseState == 1) {
					defenseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_lv_defense));
				} else {
					defenseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_lv_defense_off));
				}
				camera.sendIoCtrlRaw(66, setArray, setArray.length);
				aDlg.dismiss();
			}
		};
		aDlg.setTitle(getText(R.string.txtDefenseDelay));
		aDlg.setMessage("準備佈防!");
		aDlg.setCancelable(true);
		// Back-cancel and the cancel button both stop the timer, so onFinish never arms
		// afterwards.
		aDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				timer.cancel();
				defenseState = 0;
			}
		});
		aDlg.setButton(getText(R.string.txt_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				timer.cancel();
				defenseState = 0;
			}
		});
		aDlg.show();
		// The timer starts after show, so the first onTick updates a visible dialog.
		timer.start();
	}

	/**
	 * Writes an alarm line to the marquee: current local time as "MM-dd hh:mm:ss", the device
	 * name, and the alarm_type entry at eventType.
	 */
	private void showEventNotification(DeviceSession whCamera, int channel, int eventType, long eventTime) {
        String ntfServiceStr = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ntfServiceStr);
        try {
			Intent intent = new Intent(ActivityLiveView.this, ActivityLiveView.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Index of the sending session, put in the intent with the event flag.
			int camIndex = ActivityMain.indexOfCamera(whCamera);
			intent.putExtra("index", camIndex);
			intent.putExtra("FromEventNotify", true);
			PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getDefault());
			calendar.setTimeInMillis(eventTime);
			calendar.add(Calendar.MONTH, -1);
			Notification mNotification = new Notification(R.drawable.ws_launcher, String
					.format(getText(R.string.ntfIncomingEvent).toString(), whCamera.deviceName),
					calendar.getTimeInMillis());
			mNotification.flags |= Notification.FLAG_AUTO_CANCEL|Notification.FLAG_NO_CLEAR;
			// An eventType outside alarm_type throws; the catch below then prints it and the
			// marquee keeps its old text.
			String[] alarmTypes = getResources().getStringArray(R.array.alarm_type);
			String alarmMsg = String.format("!!!  [ %s ]  [ %s ]  [ %s ]",
					DateFormat.format("MM-dd hh:mm:ss", new Date().getTime()).toString(), whCamera.deviceName, alarmTypes[eventType]);
			if (marqueeText != null) {
				marqueeText.setText(alarmMsg);
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Timer callback: updates FPS, closes on screen lock, and in live mode polls the defense
	 * state.
	 */
	@Override
	public void onTick() {
		// Fixed at 2 to match the 2000 passed to refreshTimer.start; FPS is right only if ticks
		// come at that spacing.
		long seconds = 2L;
		updateFps(seconds);
		// Posted rather than called directly, so the close runs on messageHandler's thread.
		if (isScreenLocked(ActivityLiveView.this)) {
			Message message = messageHandler.obtainMessage();
			message.what = 5000;
			message.obj = camera;
			messageHandler.sendMessage(message);
		}
		// Every third tick, e.g. roughly every 6 s at 2 s ticks.
		if(ActivityMain.liveViewType == 1) {
	        frameCounter++;
	        if (frameCounter >= 3) {
	            frameCounter = 0;
				queryDefenseState();
			}
	    }
	}

	/**
	 * Locked so increments from frame callbacks do not race the read-and-reset in updateFps.
	 */
	public synchronized void countFrame() {
		frameTally = frameTally + 1;
	}

	/**
	 * Frame sink: only counts frames for the FPS figure; the bitmap is not kept.
	 */
	@Override
	public void consume(Bitmap bmp) {
		countFrame();
	}

	/**
	 * Converts the tally into hundredths of FPS: 30 frames over 2 s gives 3000/2 = 1500, shown
	 * "15.00"; seconds of 0 or less changes nothing.
	 */
	public void updateFps(long seconds) {
		if (seconds <= 0) {
			return;
		}
		long fps = 0;
		synchronized (this) {
			// Read and reset under one lock, so no frame is lost or counted twice between them.
			fps = frameTally * 100 / seconds;
			frameTally = 0;
		}
		fpsText = formatFps(fps);
	}
	/**
	 * Status callback: forwards status and both ints as a handler message so view work runs on the
	 * handler's thread.
	 */
	@Override
	public void update(int status, Object obj, int arg1, int arg2) {
		Message message = messageHandler.obtainMessage();
		message.what = status;
		message.arg1 = arg1;
		message.arg2 = arg2;
		message.obj = obj;
		messageHandler.sendMessage(message);
	}

	/**
	 * Creates one directory level if absent; only a SecurityException gives false, and mkdir's own
	 * result is not consulted.
	 */
	protected boolean createFolder(String sSDFolder) {
		boolean bRet = true;
		File sdf = new File(sSDFolder);
		if (!sdf.exists()) {
			try {
				// May throw a SecurityException
				sdf.mkdir();
			}
			catch (SecurityException ex) {
				System.out.println(ex.getMessage());
				bRet = false;
			}
		}
		return bRet;
	}

	/**
	 * No extra handling; the base class handles configuration changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Reads the intent extras, picks the camera, builds the layout, and loads the dialog item
	 * arrays from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Tamsin","ActivityLiveView show");

		// Full screen so the video area can use the whole display.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// keepSession starts false, so a stop without opening a child screen closes the view.
		instance = this;
		keepSession = false;

        vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // Get the message from the intent
		Intent intent = getIntent();
		// Missing "index" gives -1, so no camera is picked and most controls do nothing.
		cameraIndex = intent.getIntExtra("index", -1);
		int nLiveViewType = intent.getIntExtra("LiveViewType", 1);
		initialCamIndex = intent.getIntExtra("CamIndex", 0);
		playbackTime = intent.getLongExtra("PlaybackTime", 0L);
		// When true, onStop skips teardown entirely; onDestroy resets it.
		ActivityMain.fromEventNotify = intent.getBooleanExtra("FromEventNotify", false);
		System.out.println("====LiveView, onCreate] m_curIndex=" + cameraIndex 
				+ ", m_LiveViewType=" + ActivityMain.liveViewType + ", nLiveViewType=" + nLiveViewType + ",camIndex="+initialCamIndex
				+ ",m_bFromEventNotify="+ActivityMain.fromEventNotify);
		// Formatted once here; playback status messages reuse it.
		playbackTimeText = ActivityEventList.formatMillis(playbackTime);

		if (cameraIndex >= 0) {
			camera = ActivityMain.devices.get(cameraIndex);
		}

		// Layout setup uses the local mode; the shared static is set right after, before onStart
		// and any handler code read it.
		setupViewInPortraitLayout(nLiveViewType);
		ActivityMain.liveViewType = nLiveViewType;

		/* Set video quality items */
		ArrayAdapter<CharSequence> adapterVideoQuality = ArrayAdapter.createFromResource(this, R.array.video_quality, android.R.layout.simple_spinner_item);
		// An empty resource leaves the array null; the loops below then run zero times.
		int cntVideoQuality = adapterVideoQuality.getCount();
		if (cntVideoQuality > 0) {
			videoQualityItems = new String[adapterVideoQuality.getCount()];
		}
		for (int i = 0; i < cntVideoQuality; i++) {
			videoQualityItems[i] = adapterVideoQuality.getItem(i).toString();
		}

		/* Set defense delay items */
		ArrayAdapter<CharSequence> adapterDefenseDelay = ArrayAdapter.createFromResource(this, R.array.defense_delay, android.R.layout.simple_spinner_item);
		int cntDefenseDelay = adapterDefenseDelay.getCount();
		if (cntDefenseDelay > 0) {
			defenseDelayItems = new String[adapterDefenseDelay.getCount()];
		}
		for (int i = 0; i < cntDefenseDelay; i++) {
			defenseDelayItems[i] = adapterDefenseDelay.getItem(i).toString();
		}

		/* Set record list items */
		ArrayAdapter<CharSequence> adapterListRecord = ArrayAdapter.createFromResource(this, R.array.list_record, android.R.layout.simple_spinner_item);
		int cntListRecord = adapterListRecord.getCount();
		if (cntListRecord > 0) {
			recordListItems = new String[adapterListRecord.getCount()];
		}
		for (int i = 0; i < cntListRecord; i++) {
			recordListItems[i] = adapterListRecord.getItem(i).toString();
		}

		// This back button finishes directly; the teardown then runs from onStop.
		final Button backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLiveView.this.finish();
			}
		});
	}

	/**
	 * Restores shared statics to their defaults: no event-notify flag and live mode.
	 */
	@Override
	protected void onDestroy() {
		ActivityMain.fromEventNotify = false;
		System.out.println(" ActivityLiveView::onDestroy(),m_bFromEventNotify="+ActivityMain.fromEventNotify);
		ActivityMain.liveViewType = 1;
		super.onDestroy();
	}

	/**
	 * Back closes the session first; super then handles the key as usual.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			closeLiveView();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Binds the view and starts streaming unless the session shows a connection error; runs on
	 * first start and on return after a detach.
	 */
	@Override
	protected void onStart() {
		instance = this;
		if (camera != null) {
			// Playback stops any running AV before startAV below restarts it in playback mode; the
			// channel spinner is disabled in playback.
			if(ActivityMain.liveViewType==2) {
	    		camera.stopAV();
				System.out.println("====LiveView, onCreate] AV_TYPE_PLAYBACK");
	    	}
			if (ActivityMain.liveViewType == 2) {
				camSpinner.setEnabled(false);
			}
			else {
				camSpinner.setEnabled(true);
			}
			int st = camera.statusCode;
			// Same error codes as messageHandler; with one of them nothing is bound or started.
			if (st == 2105 || st == 2103 || st == 2104 || st == 2107) {
				ActivityLiveView.this.setControlsEnabled(false);
				camSpinner.setEnabled(false);
			}
			else {
				// Flag set before binding the view and adding listeners, then AV starts with mode,
				// channel and playback time.
				DeviceSession.liveViewEnabled = true;
				liveView.bindDevice(camera, 0);
				camera.addFrameListener(this);
				camera.addDataListener(this);
				camera.startAV(ActivityMain.liveViewType, (byte)initialCamIndex, playbackTime);
				// Ticks every 2000, which matches the fixed 2 s in onTick; the first defense query
				// is sent at once instead of waiting three ticks.
				refreshTimer.start(2000);
				queryDefenseState();
			}
		}
		// Runs even without a camera; the first selection callback only arms spinnerReady.
		camSpinner.setSelection(initialCamIndex);
		System.out.println(" ActivityLiveView::onStart()");
		super.onStart();
	}

	/**
	 * Tears down unless launched from an event notification: detach when a child screen is open,
	 * otherwise a full close.
	 */
	@Override
	protected void onStop() {
		instance = this;
		if (!ActivityMain.fromEventNotify) {
			if (keepSession) {
				detachCamera();
			}
			else {
				closeLiveView();
			}
		}
		System.out.println(" ActivityLiveView::onStop(),m_bFromEventNotify="+ActivityMain.fromEventNotify);
		super.onStop();
	}

	/**
	 * Data callback: wraps the payload in a Bundle under "data" for messageHandler; a null payload
	 * posts no Bundle.
	 */
	@Override
	public void onDataReceived(int status, Object camera, byte[] parray) {
		Message message = messageHandler.obtainMessage();
		message.what = status;
		message.obj = camera;
		if (parray != null) {
			Bundle b = new Bundle();
			b.putByteArray("data", parray);
			message.setData(b);
		}
		messageHandler.sendMessage(message);
	}

	/**
	 * Enables or disables only the current mode's buttons; playback checks each for null, live
	 * assumes its layout found all thirteen.
	 */
	private void setControlsEnabled(boolean enabled) {
		if (ActivityMain.liveViewType == 2) {
			if (playButton != null) {
				playButton.setEnabled(enabled);
			}
			if (pauseButton != null) {
				pauseButton.setEnabled(enabled);
			}
			if (fastForwardButton != null) {
				fastForwardButton.setEnabled(enabled);
			}
			if (fastBackButton != null) {
				fastBackButton.setEnabled(enabled);
			}
			if (downloadButton != null) {
				downloadButton.setEnabled(enabled);
			}
		}
		else if (ActivityMain.liveViewType == 1) {
			listenButton.setEnabled(enabled);
			speakButton.setEnabled(enabled);
			defenseButton.setEnabled(enabled);
			snapshotButton.setEnabled(enabled);
			recordButton.setEnabled(enabled);
			playbackButton.setEnabled(enabled);
			resolutionButton.setEnabled(enabled);
			settingButton.setEnabled(enabled);
			rightButton.setEnabled(enabled);
			downButton.setEnabled(enabled);
			leftButton.setEnabled(enabled);
			upButton.setEnabled(enabled);
			centerButton.setEnabled(enabled);
		}
	}
}
