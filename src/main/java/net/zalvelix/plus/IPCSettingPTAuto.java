/*
 * Shows the current device's live video and edits its automatic cycle settings: dwell time, step
 * count and interval. onCreate takes the device from ActivityLiveView_v3.currentDevice2, binds the
 * live view, registers for replies, sends query 395 and starts the stream. Reply 396 fills the
 * dwell-time field and both spinners. The save button turns those same fields back into a
 * SessionRecord2 and sends it as 397, while start and stop send 399 and 400 with no payload.
 * Replies reach the UI thread through handler, and reply 101 opens IOS_Dialog.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import net.zalvelix.liveview.TouchedView;
import protocol.SessionRecord2;

/**
 * The form fields mirror one SessionRecord2: dwell time in maxRetries, the step choice in counter
 * and tag, and the duration choice in interval.
 */
public class IPCSettingPTAuto extends Activity implements DataCallback {

    TextView startButton, stopButton;
    TextView saveButton;
    EditText dwellTimeEdit;
    Spinner durationSpinner;
    Spinner stepsSpinner;
    TextView backButton;

    private TouchedView liveView = null;

    /**
     * Set once in onCreate and used by every command. Only detachDevice and onDestroy check it for
     * null.
     */
    private DeviceSession device = null;

    private Context context;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Vibrates on every click, including clicks that match no case below.
            ActivityLiveView_v3.vibrator.vibrate(150);

            switch (v.getId()) {
                case R.id.btn_back:
                    // Stops the stream and unbinds the view before finishing. onDestroy repeats
                    // these steps behind null checks.
                    device.stopAV();
                    liveView.unbindDevice();
                    detachDevice();

                    finish();
                    break;

                case R.id.tv_start:
                    device.sendIoCtrlRaw(399, null, 0);
                    break;

                case R.id.tv_stop:
                    device.sendIoCtrlRaw(400, null, 0);
                    break;

                case R.id.tv_save:
                    AlertDialog.Builder dialog = new AlertDialog.Builder(IPCSettingPTAuto.this);
                    dialog.setMessage(R.string.txt_plug_save_confirm);
                    dialog.setNegativeButton(getResources().getString(
                            R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            SessionRecord2 rec = new SessionRecord2();
                            // A blank or non-numeric dwell time sends nothing.
                            try {
                                rec.maxRetries = Integer.parseInt(dwellTimeEdit.getText().toString());
                            } catch (NumberFormatException e) {
                                return;
                            }
                            // Position 1 gives two steps tagged 102 and 103, and position 2 gives
                            // four steps tagged 101 to 104. Any other position sends a count of 0
                            // and leaves tag as built.
                            if(stepsSpinner.getSelectedItemPosition() == 1){
                                rec.counter = 2;
                                for(int i = 0; i < 2; i ++){
                                    rec.tag[i] = (byte)(102 + i);
                                }
                            }else if(stepsSpinner.getSelectedItemPosition() == 2){
                                rec.counter = 4;
                                for(int i = 0; i < 4; i ++){
                                    rec.tag[i] = (byte)(101 + i);
                                }
                            }else{
                                rec.counter = 0;
                            }

                            // Positions 1 to 3 map to 21600, 43200 and 86400 seconds. Any other
                            // position, including 0, sends 3600.
                            if(durationSpinner.getSelectedItemPosition() == 1){
                                rec.interval = 60 * 60 * 6;
                            }else if(durationSpinner.getSelectedItemPosition() == 2){
                                rec.interval = 60 * 60 * 12;
                            }else if(durationSpinner.getSelectedItemPosition() == 3){
                                rec.interval = 60 * 60 * 24;
                            }else{

                                rec.interval = 60 * 60;
                            }

                            // The serialised record becomes the payload of command 397.
                            byte[] indata = rec.toBytes();

                            device.sendIoCtrlRaw(397, indata, indata.length);

                        }
                    });
                    dialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();

                    break;
            }

        }

    };

    /**
     * Binds the live view to device, so device must already be set when this runs.
     */
    protected void initViews() {

        backButton = (TextView) findViewById(R.id.btn_back);
        backButton.setTypeface(ActivityMain.typeface);
        backButton.setOnClickListener(clickListener);

        startButton = (TextView) findViewById(R.id.tv_start);
        startButton.setOnClickListener(clickListener);

        stopButton = (TextView) findViewById(R.id.tv_stop);
        stopButton.setOnClickListener(clickListener);

        saveButton = (TextView) findViewById(R.id.tv_save);
        saveButton.setOnClickListener(clickListener);

        dwellTimeEdit = (EditText)findViewById(R.id.et_dwell_time);

        liveView = (TouchedView) findViewById(R.id.view_live);
        liveView.bindDevice(device, 0);

        durationSpinner = (Spinner)findViewById(R.id.spin_duration);
        stepsSpinner = (Spinner)findViewById(R.id.spin_steps);
    }

    protected void queryStatus() {

        if(device != null){

            // Query 395 carries 8 bytes, with the first set to 1 and the rest 0. The handler fills
            // the form when code 396 arrives.
            byte[] cmd = new byte[8];
            cmd[0] = 1;
            int result = device.sendIoCtrlRaw(395, cmd, cmd.length);
            // A negative send result opens the error dialog and removes the listener.
            if (result < 0) {
                startActivity(new Intent(IPCSettingPTAuto.this, IOS_Dialog.class));
                detachDevice();
            }
        }
    }

    protected void attachDevice() {
        device.addDataListener(this);
    }

    protected void detachDevice() {
        if(device == null )
            return;
        device.removeDataListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ptz_auto_set_v3);

        context = this;

        // Read only once, so later changes to currentDevice2 do not reach this screen.
        device = ActivityLiveView_v3.currentDevice2;

        // Order: the views bind the device, the listener is added before the query so the reply
        // can be caught, and then the stream starts.
        initViews();
        attachDevice();
        queryStatus();
        device.startAV(ActivityMain.liveViewMode, 0, 0L);
    }

    @Override
    protected void onDestroy() {
        if (device != null) {
            device.stopAV();
        }
        if (liveView != null) {
            liveView.unbindDevice();
        }
        detachDevice();
        super.onDestroy();
    }

    @Override
    public void onDataReceived(int arg0, Object oo, byte[] args) {

        // Moves the callback data onto the handler's thread, copying any bytes into a Bundle under
        // data.
        Message m = handler.obtainMessage();
        m.what = arg0;
        m.obj = oo;
        if(args != null){
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", args);
            m.setData(bundle);
        }

        handler.sendMessage(m);

    }

    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            byte[] pack = null;
            Bundle data = msg.getData();
            if(data != null){
                pack = data.getByteArray("data");
            }

            switch (msg.what) {

                case 101:
                    startActivity(new Intent(IPCSettingPTAuto.this, IOS_Dialog.class));
                    detachDevice();
                    break;
                case 396:
                    // Reverses the save mapping. Counter 4 and 2 select positions 2 and 1,
                    // intervals of 21600, 43200 and 86400 select positions 1 to 3, and any other
                    // value falls back to position 0; interval 43200, for example, selects
                    // position 2. The tag bytes are not read back.
                    SessionRecord2 rec = new SessionRecord2(pack, 0);
                    dwellTimeEdit.setText(Integer.toString(rec.maxRetries));
                    if(rec.counter == 4){
                        stepsSpinner.setSelection(2);
                    }else if(rec.counter == 2){
                        stepsSpinner.setSelection(1);
                    }else{
                        stepsSpinner.setSelection(0);
                    }
                    switch (rec.interval){
                        case 60 * 60 * 6:
                            durationSpinner.setSelection(1);
                            break;
                        case 60 * 60 * 12:
                            durationSpinner.setSelection(2);
                            break;
                        case 60 * 60 * 24:
                            durationSpinner.setSelection(3);
                            break;
                        default:
                            durationSpinner.setSelection(0);
                            break;
                    }


                    break;
            }

            super.handleMessage(msg);
        }

        ;
    };
}
