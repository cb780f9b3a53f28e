/*
 * Asks the user to confirm a trigger request. Only when the dialog's button is pressed does it
 * send the caller's prepared byte stream through the device session as raw control command 325;
 * closing the dialog sends nothing. The dialog is built on the activity, and its texts come from
 * the context.
 */
package app.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

/**
 * FSK 确认对话框
 */
public class FskConfirmDialog {

    private Context context;
    private DeviceSession client;
    private ActivityLiveView_v3 activity;

    public FskConfirmDialog(Context context, DeviceSession client, ActivityLiveView_v3 activity) {
        this.context = context;
        this.client = client;
        this.activity = activity;
    }

    public void showConfirmDialog(ByteArrayOutputStream stream) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(context.getText(R.string.txt_notice_trigger));
        builder.setMessage(context.getText(R.string.txt_notice_confirm));
        builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("ActivityLiveView_v3", "setFSKDeviceREQ");
                // The stream is read twice, and both reads give the same bytes, so the length
                // passed matches the payload sent.
                client.sendIoCtrlRaw(325, stream.toByteArray(), stream.toByteArray().length);
            }
        });
        builder.create().show();
    }
}
