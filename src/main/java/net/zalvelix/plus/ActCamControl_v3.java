/*
 * Controls one device session chosen by index from ActivityMain.devices: buttons toggle audio
 * listening, hold-to-talk intercom, arming after a countdown, local recording and a video quality
 * choice, and open settings or recording lists. onCreate resolves the session, registers this
 * activity as its data listener and sends a status request, and onDestroy unregisters it. Device
 * data comes in through onDataReceived and is repackaged into Messages for messageHandler, which
 * updates the arm button from the reply payload. Each raw command here goes through sendIoCtrlRaw
 * with an eight-byte zero-filled buffer in which only a few leading bytes are set.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

public class ActCamControl_v3 extends Activity implements DataCallback {
    /**
     * Index into ActivityMain.devices, read from the "index" extra; -1 means no device, and the
     * setup and record-list buttons then do nothing.
     */
    private int deviceIndex = -1;
    /**
     * Set to the running activity in onCreate and used as the Context for the quality and
     * record-list dialogs and their toasts.
     */
    public static ActCamControl_v3 instance;
    /**
     * After onCreate both fields hold the same session; device is only checked to decide whether
     * to finish, while every command is sent through deviceSession.
     */
    private DeviceSession device = null;
    private DeviceSession deviceSession = null;

    private String sectionRfid = "";

    private int pendingCount = 0;
    private boolean soundOn = false;
    private boolean settingOpen = false;
    /**
     * Arm state mirrored from the device: 1 shows the armed icon cam_btn_2_1, any other value the
     * unarmed icon. It is set by status replies, by the countdown finishing, and by cancelling or
     * disarming.
     */
    private byte defenseState = (byte) 0;
    private ListView listView = null;
    private String[] qualityNames = null;
    private String[] defenseDelayNames = null;
    /**
     * qualityIndex is the committed choice shown as preselected; qualityPending holds the row
     * tapped in the open dialog until OK compares the two.
     */
    private int qualityIndex = -1;
    private int spareIndex = -1;
    private int qualityPending = -1;
    /**
     * Row picked in the arm delay dialog; it is kept between openings, so the last choice is
     * preselected next time.
     */
    private int defenseDelayIndex = -1;
    /**
     * Decides whether a tap on the record button starts or stops recording; volatile makes each
     * write visible to reads on other threads.
     */
    private volatile boolean recording = false;
    private String[] recordNames = null;
    /**
     * Row chosen in the record list dialog; OK acts only on 0 (local files) or 1 (device event
     * list).
     */
    private int recordListIndex = -1;

    /**
     * views
     **/
    protected ImageButton soundButton;
    protected ImageButton setupButton;
    protected ImageButton defenseButton;
    protected ImageButton snapshotButton;
    protected Button speakButton;

    /**
     * Only btn_sound acts: it flips soundOn, swaps the icon and starts or stops audio, and does
     * nothing without a session. The other IDs only map to a label that is logged under the tag
     * "TV"; an unknown ID returns without logging.
     */
    private View.OnClickListener soundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int nID = v.getId();
            String sText = "";
            switch (nID) {
                case R.id.btn_sound:
                    Log.v("TV", "btn_sound");
                    if (deviceSession == null) {
                        return;
                    }
                    // The flag is flipped first so that the icon and the audio call below both
                    // follow the new state: on shows cam_btn_1_1 and starts audio.
                    soundOn = !soundOn;
                    if (soundOn) {
                        soundButton.setImageResource(R.drawable.cam_btn_1_1);
                        deviceSession.startAudio();
                    } else {
                        soundButton.setImageResource(R.drawable.cam_btn_1_0);
                        deviceSession.stopAudio();
                    }
                    return;
                case R.id.tv0:
                    sText = "0";
                    break;
                case R.id.tvPowerOff:
                    sText = "Power Off";
                    break;
                case R.id.tv1:
                    sText = "1";
                    break;
                case R.id.tv2:
                    sText = "2";
                    break;
                case R.id.tv3:
                    sText = "3";
                    break;
                case R.id.tv4:
                    sText = "4";
                    break;
                case R.id.tv5:
                    sText = "5";
                    break;
                case R.id.tv6:
                    sText = "6";
                    break;
                case R.id.tv7:
                    sText = "7";
                    break;
                case R.id.tv8:
                    sText = "8";
                    break;
                case R.id.tv9:
                    sText = "9";
                    break;
                case R.id.tvMute:
                    sText = "Mute";
                    break;
                case R.id.tvBack:
                    sText = "tvBack";
                    break;
                case R.id.tvInput:
                    sText = "tvInput";
                    break;
                case R.id.tvMenu:
                    sText = "tvMenu";
                    break;
                case R.id.tvOption:
                    sText = "tvOption";
                    break;
                case R.id.tvEnter:
                    sText = "tvEnter";
                    break;
                case R.id.tvUp:
                    sText = "tvUp";
                    break;
                case R.id.tvDown:
                    sText = "tvDown";
                    break;
                case R.id.tvLeft:
                    sText = "tvLeft";
                    break;
                case R.id.tvRight:
                    sText = "tvRight";
                    break;
                case R.id.tvVolUp:
                    sText = "tvVolUp";
                    break;
                case R.id.tvVolDown:
                    sText = "tvVolDown";
                    break;
                case R.id.tvChUp:
                    sText = "tvChUp";
                    break;
                case R.id.tvChDown:
                    sText = "tvChDown";
                    break;
                default:
                    return;
            }
            Log.v("TV", sText);
            return;
        }
    };

    private View.OnTouchListener speakTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Talk lasts only while the button is held: press starts speaking and release stops
            // it. A cancelled gesture also stops it.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (deviceSession != null) {
                    deviceSession.startIntercom();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (deviceSession != null) {
                    deviceSession.stopIntercom();
                }
            }
            // Returning false leaves the event unconsumed, so the button's own press handling
            // still runs.
            return false;
        }
    };

    private View.OnClickListener setupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Settings needs a valid device index, which is passed on as "P2PDev_index"; request
            // code 1 is answered by onActivityResult, which only logs.
            if(deviceIndex < 0) return;
            settingOpen = true;
            Intent intent = new Intent();
            intent.setClass(ActCamControl_v3.this, ActivitySetting.class);
            Bundle bundle = new Bundle();
            bundle.putInt("P2PDev_index", deviceIndex);
            intent.putExtras(bundle);
            startActivityForResult(intent, 1);
        }
    };

    /**
     * When unarmed (defenseState 0) a delay picker is shown, and its OK starts the countdown. When
     * armed, the device is disarmed at once without a dialog.
     */
    private View.OnClickListener defenseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (deviceSession == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(ActCamControl_v3.this);
            builder.setTitle(getText(R.string.txtDefenseDelay));
            builder.setSingleChoiceItems(defenseDelayNames,
                    defenseDelayIndex,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            defenseDelayIndex = which;
                        }
                    }
            );
            builder.setNegativeButton(getText(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            System.out.println("AlertDialog m_arrDefenseDelayCurSelTmp=" + defenseDelayIndex);
                            dialog.dismiss();
                            int nDelay = 0;
                            // Maps the delay row to seconds: row 1 is 30, 2 is 60, 3 is 300 and 4
                            // is 600, while row 0, -1 or any other value gives 1 second. For
                            // example, row 3 gives 300, which becomes a 300000 ms countdown.
                            switch (defenseDelayIndex) {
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
                                default:
                                    nDelay = 1;
                                    break;
                            }
                            startDefenseCountdown(nDelay);
                        }
                    }
            );
            builder.setPositiveButton(R.string.btn_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }
            );
            AlertDialog alert = builder.create();
            // The dialog is built on every tap but shown only when unarmed.
            if (defenseState == 0)
                alert.show();
            else {
                // Disarm path: stop any alarm sound held by ActivityMain, clear the state, set the
                // icon, and send command 0x42 with byte 0 set to 0.
                if (ActivityMain.alarmPlayer != null) {
                    ActivityMain.alarmPlayer.stop();
                }
                defenseState = (byte) 0;
                byte d[] = new byte[8];
                Arrays.fill(d, (byte) 0);
                d[0] = defenseState;
                if (defenseState == (byte) 1)
                    defenseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.cam_btn_2_1));
                else
                    defenseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.cam_btn_2_0));
                deviceSession.sendIoCtrlRaw((byte) 0x42, d, 8);
            }
        }
    };

    private View.OnClickListener qualityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens a single-choice dialog preselected at qualityIndex. A command is sent only
            // when OK is pressed with a row that differs from the committed one.
            AlertDialog.Builder builder = new AlertDialog.Builder(instance);
            builder.setTitle(getText(R.string.txtVideoQuality));
            builder.setSingleChoiceItems(qualityNames,
                    qualityIndex,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            qualityPending = which;
                        }
                    });
            builder.setNegativeButton(getText(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            System.out.println("AlertDialog m_arrVideoQualityCurSelTmp=" + qualityPending);
                            // Before any row is tapped, both values are -1, so OK sends nothing.
                            if (qualityIndex != qualityPending) {
                                qualityIndex = qualityPending;
                                //send command
                                byte d[] = new byte[8];
                                Arrays.fill(d, (byte) 0);
                                d[1] = (byte) 0x01;
                                // Command 0x17 carries 1 in byte 1 and the row plus 2 in byte 2:
                                // row 0 sends 2 and row 3 sends 5.
                                d[2] = (byte) (qualityIndex + 0x02);
                                deviceSession.sendIoCtrlRaw((byte) 0x17, d, 8);
                            }
                        }
                    }
            );
            builder.setPositiveButton(R.string.btn_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }
            );
            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    /**
     * Built with the no-argument Handler constructor, so its messages are handled on the looper of
     * the thread that constructed the activity; onDataReceived is what feeds it.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte d[] = null;
            Bundle bundle = msg.getData();
            if (bundle != null) {
                d = bundle.getByteArray("data");
            }
            DeviceSession dSessionTmp = (DeviceSession) msg.obj;
            // Only id 0x45 is handled, and other ids are dropped. The reply is ignored when
            // liveViewMode is 2, when the button is not bound yet, or when the payload is missing
            // or shorter than eight bytes; otherwise byte 0 becomes defenseState.
            if (msg.what == (byte) 0x45) { // defense status reply
                if (ActivityMain.liveViewMode == 2)
                    return;
                if (defenseButton == null)
                    return;
                if (d == null || d.length < 8)
                    return;
                defenseState = d[0];
                if (defenseState == (byte) 1) {
                    defenseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.cam_btn_2_1));
                }
                else {
                    defenseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.cam_btn_2_0));
                }
            }
        }
    };

    /**
     * Shows a cancellable dialog that counts down nDelay seconds and then arms. The dialog is
     * created before the timer so that the timer's callbacks can update and dismiss it.
     */
    private void startDefenseCountdown(int nDelay) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // The duration is nDelay seconds in milliseconds, with one tick per second. For 30 that is
        // 30000 ms, and each tick shows the remaining time divided by 1000, rounded down.
        final CountDownTimer timer = new CountDownTimer(nDelay * 1000, 1000L) {
            @Override
            public void onFinish() {
                Log.v("CountDownTimer", "onFinish");
                byte d[] = new byte[8];
                Arrays.fill(d, (byte) 0);
                // On expiry the state becomes 1 and is sent in byte 0 of command 0x42, and then
                // the dialog closes.
                defenseState = (byte) 1;
                d[0] = defenseState;
                if (defenseState == (byte) 1)
                    defenseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.cam_btn_2_1));
                else
                    defenseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.cam_btn_2_0));
                deviceSession.sendIoCtrlRaw((byte) 0x42, d, 8);
                dialog.dismiss();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                Log.v("onTick", "" + millisUntilFinished);
                // The countdown message includes the session's userName and the whole seconds
                // left.
                dialog.setMessage(" [ " + deviceSession.userName + " ] 將在 " + (millisUntilFinished / 1000) + " 秒後佈防!");
            }
        };
        dialog.setTitle(getText(R.string.txtDefenseDelay));
        dialog.setMessage("準備佈防!");
        dialog.setCancelable(true);
        // Cancelling the dialog and pressing its button both stop the timer and reset defenseState
        // to 0, so onFinish does not arm.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface p1) {
                timer.cancel();
                defenseState = (byte) 0;
            }
        });
        dialog.setButton(getText(R.string.txt_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface p1, int p2) {
                timer.cancel();
                defenseState = (byte) 0;
            }
        });
        // The dialog is shown before the timer starts, and each onTick then replaces the initial
        // message.
        dialog.show();
        timer.start();
    }

    private View.OnClickListener recordClickListener = new View.OnClickListener() {

        // A tap while recording stops it. Otherwise the method ensures the recording folder under
        // ActivityMain.documentsPath, builds a time-stamped .avi name and starts recording into
        // it.
        @Override
        public void onClick(View v) {
            if (recording) {
                recording = false;
                deviceSession.stopRecording();
                MessageUtils.showToast(ActCamControl_v3.this, getText(R.string.tips_record_stop).toString());
                return;
            }
            String recordDirPath = ActivityMain.documentsPath + "/" + "SmartbearS Plus";
            if (!ensureDirectory(recordDirPath)) {
                MessageUtils.showToast(ActCamControl_v3.this, getText(R.string.tips_failed_createdir).toString());
                return;
            }
            String recordFilePath = recordDirPath + "/" + getVideoFileName();
            // The second argument 15.0f is passed as is. A result of 0 or more counts as started;
            // a negative one leaves recording false and shows the failure toast.
            int retVal = deviceSession.startRecording(recordFilePath, 15.0f);
            if (retVal >= 0) {
                MessageUtils.showToast(ActCamControl_v3.this, getText(R.string.tips_record_succ).toString());
                recording = true;
                Uri uri = Uri.parse("file://" + recordDirPath);
                ActCamControl_v3.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            } else {
                recording = false;
                MessageUtils.showToast(ActCamControl_v3.this, getText(R.string.tips_record_fail).toString());
            }
        }
    };

    /**
     * Creates only the last path level with mkdir, and only when the path does not exist. Returns
     * false only if mkdir throws SecurityException; every other case, including an existing path,
     * returns true.
     */
    protected boolean ensureDirectory(String filepath) {
        File f = new File(filepath);
        if (!f.exists()) {
            try {
                f.mkdir();
            } catch (SecurityException se) {
                System.out.println(se.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a name of the form yyyyMMdd_HHmmss_millis.avi from the current local time. Month,
     * day, hour, minute and second get a leading zero below 10 (month 3 becomes 03). Milliseconds
     * are not padded, so 7 ms is written as _7.
     */
    private static String getVideoFileName() {
        Calendar startTime = Calendar.getInstance();
        int nYear = startTime.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to get the calendar month.
        int nMonth = startTime.get(Calendar.MONTH) + 1;
        int nDay = startTime.get(Calendar.DATE);
        int nHour = startTime.get(Calendar.HOUR_OF_DAY);
        int nMinute = startTime.get(Calendar.MINUTE);
        int nSecond = startTime.get(Calendar.SECOND);
        int nMilliSecond = startTime.get(Calendar.MILLISECOND);
        StringBuffer sbufLocalTime = new StringBuffer();

        sbufLocalTime.append(nYear);
        if (nMonth < 10) {
            sbufLocalTime.append('0');
        }
        sbufLocalTime.append(nMonth);
        if (nDay < 10) {
            sbufLocalTime.append('0');
        }
        sbufLocalTime.append(nDay);
        sbufLocalTime.append('_');
        if (nHour < 10) {
            sbufLocalTime.append('0');
        }
        sbufLocalTime.append(nHour);
        if (nMinute < 10) {
            sbufLocalTime.append('0');
        }
        sbufLocalTime.append(nMinute);
        if (nSecond < 10) {
            sbufLocalTime.append('0');
        }
        sbufLocalTime.append(nSecond);

        sbufLocalTime.append("_");
        sbufLocalTime.append(nMilliSecond);
        sbufLocalTime.append(".avi");

        return sbufLocalTime.toString();
    }

    private View.OnClickListener snapshotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    private View.OnClickListener recordListClickListener = new View.OnClickListener() {

        // Requires a device index. Shows the record list with no row preselected and acts on OK.
        @Override
        public void onClick(View v) {
            if(deviceIndex < 0) return;
            settingOpen = true;
            AlertDialog.Builder builder;
            AlertDialog alert;
            builder = new AlertDialog.Builder(instance);
            builder.setTitle(getText(R.string.txt_record_list));
            builder.setSingleChoiceItems(recordNames,
                    -1,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            recordListIndex = which;
                        }
                    });
            builder.setNegativeButton(getText(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            System.out.println("AlertDialog m_arrListRecordCurSel=" + recordListIndex);
                            Intent intent;
                            // Row 0 opens the local thumbnail list only when the recording folder
                            // has at least one entry. A missing folder, for which list() returns
                            // null, or an empty folder gives a toast instead.
                            if (recordListIndex == 0) {
                                File documentroot = new File(ActivityMain.documentsPath, "SmartbearS Plus");
                                String[] videoFiles = documentroot.list();
                                if (videoFiles == null || videoFiles.length <= 0) {
                                    MessageUtils.showToast(instance, getText(R.string.tips_no_local_file).toString());
                                    return;
                                } else {
                                    intent = new Intent();
                                    intent.setClass(ActCamControl_v3.this, ThumbnailVideoList.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            } else if (recordListIndex == 1) {
                                // Row 1 opens the device's event list in video mode and passes the
                                // device index as "P2PDev_index".
                                intent = new Intent();
                                intent.setClass(ActCamControl_v3.this, ActivityEventList.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("P2PDev_index", deviceIndex);
                                intent.putExtra("LIST_TYPE", ActivityEventList.listTypeVideo);
                                startActivity(intent);
                            } else {
                                return;
                            }
                        }
                    }
            );
            builder.setPositiveButton(R.string.btn_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }
            );
            alert = builder.create();
            alert.show();
        }
    };

    /**
     * Binds the five control buttons by ID and attaches their listeners. It must run after
     * setContentView, because findViewById searches the inflated layout.
     */
    private void findViews() {
        soundButton = (ImageButton) findViewById(R.id.btn_sound);
        setupButton = (ImageButton) findViewById(R.id.btn_setup);
        speakButton = (Button) findViewById(R.id.btn_speak);
        defenseButton = (ImageButton) findViewById(R.id.btn_defense);
        snapshotButton = (ImageButton) findViewById(R.id.btn_snapshot);
        soundButton.setOnClickListener(soundClickListener);
        setupButton.setOnClickListener(setupClickListener);
        speakButton.setOnTouchListener(speakTouchListener);
        defenseButton.setOnClickListener(defenseClickListener);
        snapshotButton.setOnClickListener(snapshotClickListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("ActCamControl_v3", "** onActivityResult **");
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.cam_v3);
        Log.i("onCreate", "onCreate@@@@@@@@@@@@@@@@@@@@");
        findViews();
        Intent intent = getIntent();
        // Reads "index" with a default of -1, and reads "section_rfid", which is null when the
        // extra is absent.
        deviceIndex = intent.getIntExtra("index", -1);
        sectionRfid = intent.getStringExtra("section_rfid");
        Log.v("ActTVControl", "section_rfid=" + sectionRfid);
        // A valid index selects the session and registers this activity as its data listener;
        // onDestroy removes it again. With no device the activity finishes.
        if (deviceIndex >= 0) {
            DeviceSession selected = ActivityMain.devices.get(deviceIndex);
            device = selected;
            deviceSession = selected;
            selected.addDataListener(this);
        }
        if (device == null) {
            finish();
        }
        // requestStatus returns early when there is no session, so this is harmless after finish.
        requestStatus();
        // Copies each string array resource into a plain String[] for the dialogs; an empty
        // resource leaves that array null.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.video_quality,
                android.R.layout.simple_spinner_item);
        int length = adapter.getCount();
        if (length > 0) {
            qualityNames = new String[length];
        }
        for (int i = 0; i < length; i++) {
            qualityNames[i] = adapter.getItem(i).toString();
        }
        adapter = ArrayAdapter.createFromResource(this, R.array.defense_delay,
                android.R.layout.simple_spinner_item);
        length = adapter.getCount();
        if (length > 0) {
            defenseDelayNames = new String[length];
        }
        for (int i = 0; i < length; i++) {
            defenseDelayNames[i] = adapter.getItem(i).toString();
        }
        adapter = ArrayAdapter.createFromResource(this, R.array.list_record,
                android.R.layout.simple_spinner_item);
        length = adapter.getCount();
        if (length > 0) {
            recordNames = new String[length];
        }
        for (int i = 0; i < length; i++) {
            recordNames[i] = adapter.getItem(i).toString();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so that the session no longer calls back into this activity after it is
        // destroyed.
        if (deviceSession != null)
            deviceSession.removeDataListener(this);
    }

    /**
     * Sends command 0x44 with an all-zero eight-byte payload, and does nothing without a session.
     */
    private void requestStatus() {
        if (deviceSession == null)
            return;
        byte d[] = new byte[8];
        Arrays.fill(d, (byte) 0);
        deviceSession.sendIoCtrlRaw((byte) 0x44, d, 8);
    }

    @Override
    public void onDataReceived(int id, Object deviceSession, byte[] data) {
        Message m = messageHandler.obtainMessage();
        m.what = id;
        m.obj = deviceSession;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            m.setData(bundle);
        }
        messageHandler.sendMessage(m);
    }

}
