/*
 * Edits the four timer slots shown by FeederTimerAdapter and sends the changed ones to
 * ActivityLiveView_v3.currentDevice2. Save shows a progress dialog and starts a thread that
 * finishes the activity after about a second. Meanwhile sendTimerSettings runs on the UI thread
 * and sends one ConfigRecord per changed slot. Back checks the adapter's four changed flags and
 * asks before throwing edits away; delete sends an 8-byte message carrying deviceId. The activity
 * registers as a data listener in onCreate and detaches on each exit path. Device callbacks are
 * forwarded to messageHandler, which opens IOS_Dialog for type 101.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import picker.TimePickerBuilder;
import protocol.CardRecord2;
import protocol.ConfigRecord;

/**
 * 喂食器定时器编辑界面
 */
public class IPCSettingFeederTimerEdit extends Activity implements DataCallback
{

    private ListView mNpAddwayLvListView = null;
    /**
     * Bound to tv_btn_save, so clicks on it run the save branch of clickListener.
     */
    private TextView deleteCamText = null;
    private Button backButton = null;
    /**
     * Read from the intent extra intent_device_id, -1 when absent; used as seqNo of every timer
     * record and as the leading bytes of the delete message.
     */
    private int deviceId = 0;

    /**
     * Created in onCreate; its hours, minutes, enabled, quantities and changed arrays are indexed
     * by slot 0 to 3.
     */
    private FeederTimerAdapter timerAdapter = null;
    /**
     * Shared by save and delete; each worker thread dismisses whichever dialog was assigned last.
     */
    private ProgressDialog dialog = null;
    private CardRecord2 lastH1Info = null;

    /**
     * Serves both the save text and the back button, told apart by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int vId = v.getId();
            if (vId == R.id.tv_btn_save)
            {
                dialog = ProgressDialog.show(
                        IPCSettingFeederTimerEdit.this, null,
                        getString(R.string.settings_saving));

                // The thread only waits; its finally block dismisses the dialog and finishes even
                // if the sleep is interrupted, whatever the sends returned.
                new Thread()
                {
                    public void run() {
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            dialog.dismiss();
                            finish();
                        }
                    }
                }.start();

                // Runs on the UI thread right after the thread starts, so the sends are issued
                // within the one-second wait.
                sendTimerSettings();
                Intent intent = new Intent();
                IPCSettingFeederTimerEdit.this.setResult(RESULT_CANCELED, intent);
            }
            else if (vId == R.id.yc_btn_back)
            {
                if (timerAdapter != null)
                {
                    // Only indices 0 to 3 are checked, the same four slots sendTimerSettings
                    // walks.
                    if (!timerAdapter.changed[0] && !timerAdapter.changed[1]
                            && !timerAdapter.changed[2] && !timerAdapter.changed[3])
                    {
                        detachListener();
                        finish();
                    }
                    else
                    {
                        // 有未保存的修改时，由对话框决定是否退出
                        showGiveUpDialog();
                        return;
                    }
                }
                // Reached when timerAdapter is null, and also after the no-change branch above,
                // which does not return.
                detachListener();
                finish();
            }
        }
    };

    /**
     * The negative button, labelled btn_yes, discards edits and leaves; the positive one, labelled
     * btn_no, only closes the dialog.
     */
    private void showGiveUpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.confirm_giveUp_modify_data))
                .setNegativeButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, int which) {
                        detachListener();
                        finish();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.btn_no), new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        //创建提示框
        builder.create().show();
    }

    /**
     * Sends message 134 whose 8-byte payload starts with the bytes of deviceId and is zero after
     * them. Waits about a second on a worker thread, then closes the dialog and finishes; with no
     * current device nothing is sent and no result is set.
     */
    public void del_Feeder_Device(View view) {

        dialog = ProgressDialog.show(IPCSettingFeederTimerEdit.this, null, getString(R.string.device_deleting));


        new Thread()
        {
            public void run() {
                try
                {
                    if (ActivityLiveView_v3.currentDevice2 != null)
                    {
                        byte temp[] = new byte[8];
                        Arrays.fill(temp, (byte) 0);
                        byte[] seq = ByteConverter.intToBytes(deviceId);
                        // Copies seq.length bytes, so intToBytes must return at most 8; an
                        // exception here is caught and the finally block still finishes.
                        System.arraycopy(seq, 0, temp, 0, seq.length);

                        if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(134, temp, 8) < 0)
                        {
                            // A negative return from sendIoCtrlRaw means the send failed; the error
                            // dialog is shown and updates stop, but RESULT_OK is still set below.
                            startActivity(new Intent(IPCSettingFeederTimerEdit.this, IOS_Dialog.class));
                            detachListener();
                        }
                        Intent intent = new Intent();
                        IPCSettingFeederTimerEdit.this.setResult(RESULT_OK, intent);
                    }

                    Thread.sleep(1000);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // The finally block closes the dialog and finishes whether the send threw,
                    // failed or succeeded.
                    dialog.dismiss();
                    finish();
                }
            }
        }.start();

    }

    /**
     * Must run after setContentView, since every view is looked up by id.
     */
    protected void initViews()
    {
        backButton = (Button) findViewById(R.id.yc_btn_back);

        deleteCamText = (TextView) findViewById(R.id.tv_btn_save);
        deleteCamText.setTypeface(ActivityMain.typeface);
        deleteCamText.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        mNpAddwayLvListView = (ListView) findViewById(R.id.timer_items);
    }

    protected void loadDeviceId()
    {
        Intent intent = getIntent();
        deviceId = intent.getIntExtra("intent_device_id", -1);
    }

    /**
     * For each slot 0 to 3 whose changed flag is set, writes the values back through the adapter
     * setters and sends a ConfigRecord (seqNo deviceId, typeA 3, typeB 5) as message 272. Example:
     * slot index 2 at 7:30, quantity 2, enabled 1 gives payload {3, 7, 30, 2, 1}.
     */
    protected void sendTimerSettings()
    {
        if (timerAdapter == null)
            return;
        for (int i = 0; i < 4; ++i)
        {
            if (timerAdapter.changed[i])
            {
                // The flag is cleared before the send, so a failed slot is not resent by a later
                // save unless edited again.
                timerAdapter.changed[i] = false;
                // Values are narrowed by byte casts; anything above 127 wraps to a negative byte.
                timerAdapter.setHours(i, (byte) timerAdapter.hours[i]);
                timerAdapter.setMinutes(i, (byte) timerAdapter.minutes[i]);
                timerAdapter.setEnabled(i, (byte) timerAdapter.enabled[i]);
                timerAdapter.setQuantity(i, (byte) timerAdapter.quantities[i]);

                ConfigRecord cmd = new ConfigRecord();
                cmd.seqNo = deviceId;
                cmd.typeA = 3;
                cmd.typeB = 5;

                byte[] payload = new byte[5];
                // Slot numbers on the wire are 1-based.
                payload[0] = (byte) (i + 1);
                payload[1] = (byte) timerAdapter.hours[i];
                payload[2] = (byte) timerAdapter.minutes[i];
                payload[3] = (byte) timerAdapter.quantities[i];
                payload[4] = (byte) timerAdapter.enabled[i];
                cmd.setPayload(payload);

                byte[] data = cmd.toBytes();

                if (ActivityLiveView_v3.currentDevice2 != null)
                {
                    // On failure the loop still goes on to later slots, and each failing send
                    // opens another IOS_Dialog.
                    if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(272, data, data.length) < 0)
                    {
                        startActivity(new Intent(IPCSettingFeederTimerEdit.this, IOS_Dialog.class));
                        detachListener();
                    }
                }
            }
        }
    }

    /**
     * Does nothing when there is no current device; detachListener mirrors it.
     */
    protected void attachListener()
    {
        if (ActivityLiveView_v3.currentDevice2 == null)
            return;
        ActivityLiveView_v3.currentDevice2.addDataListener(this);
    }

    protected void detachListener()
    {
        if (ActivityLiveView_v3.currentDevice2 == null)
            return;
        ActivityLiveView_v3.currentDevice2.removeDataListener(this);
    }

    @SuppressWarnings({"unchecked", "unused"})
    public void onCreate(Bundle savedInstanceState)
    {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout must be set before initViews, because findViewById searches it.
        setContentView(R.layout.ipc_setting_feeder_timer_edit);
        loadDeviceId();
        initViews();

        // The builder is used only to give its height to the adapter.
        TimePickerBuilder timeBuilder = new TimePickerBuilder(this);
        timerAdapter = new FeederTimerAdapter(this, timeBuilder.getHeight(), deviceId);
        mNpAddwayLvListView.setAdapter(timerAdapter);
        // From here, device callbacks reach onDataReceived until detachListener runs on back, on a
        // send failure or in onDestroy.
        attachListener();

    }

    protected void onDestroy()
    {
        detachListener();
        super.onDestroy();

    }

    /**
     * The hardware back key leaves without the unsaved-changes prompt that the on-screen back
     * button gives.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK))// 当按下的是退出键 就结束本activity
        {
            detachListener();
            finish();
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Packs the callback into a Message (type as what, param as obj, rawData under key data) and
     * posts it, so handling runs on messageHandler's looper.
     */
    @Override
    public void onDataReceived(int type, Object param, byte[] rawData)
    {
        Message msg = this.messageHandler.obtainMessage();
        msg.what = type;
        msg.obj = param;
        if (rawData != null)
        {
            Bundle bb = new Bundle();
            bb.putByteArray("data", rawData);
            msg.setData(bb);
        }
        messageHandler.sendMessage(msg);
    }

    /**
     * Built while the activity is constructed, so it uses the main looper.
     */
    private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            byte[] data = null;
            Bundle bundle = msg.getData();
            if (bundle != null)
            {
                data = bundle.getByteArray("data");
            }
            // Only type 101 is acted on; every other type and its data are ignored.
            if (msg.what == 101)
            {
                startActivity(new Intent(IPCSettingFeederTimerEdit.this, IOS_Dialog.class));
                detachListener();
            }
            super.handleMessage(msg);
        }
    };
}
