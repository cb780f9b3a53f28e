/*
 * Shows a non-cancelable error dialog with a disconnect message. Its single button returns to
 * ActivityMain with FLAG_ACTIVITY_CLEAR_TOP and a "Preset" extra of 1, then ends this activity.
 * The window flags pass outside touches on and report them, and dispatchTouchEvent records such a
 * touch in the static touched flag.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class IOS_Dialog extends Activity
{
    public Dialog verifyDialog;
    public Button sendButton;
    private TextView headerView;
    private TextView detailView;
    private int presetIndex = 1;
    /**
     * Static, so it is shared across instances; it is set true on an outside touch and never reset
     * in this class.
     */
    public static boolean touched=false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (MotionEvent.ACTION_OUTSIDE == ev.getAction()) {
            touched = true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // let touches outside the window pass through and be reported
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // With this flag, a touch outside the window arrives at dispatchTouchEvent as
        // ACTION_OUTSIDE.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        this.showDialog();
    }

    private void showDialog()
    {
        verifyDialog = new Dialog(this, R.style.other_verify_diaog);
        verifyDialog.setContentView(R.layout.other_dialog);
        sendButton = (Button) verifyDialog.findViewById(R.id.btn_sent);
        String strOK = getResources().getString(R.string.Back_to_Main_page);
        sendButton.setText(strOK);
        {
            String strTitle = getResources().getString(R.string.error_happen);
            headerView = (TextView) verifyDialog.findViewById(R.id.other_open_scope);
            headerView.setText(strTitle);
        }
        {
            String strDetail = getResources().getString(R.string.sorry_For_Disconnect);
            detailView = (TextView) verifyDialog.findViewById(R.id.other_open_scope_msg);
            detailView.setText(strDetail);
        }
        // The back key cannot dismiss the dialog, so the button is the only way out.
        verifyDialog.setCancelable(false);
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent1=new Intent(IOS_Dialog.this, ActivityMain.class);
                intent1.putExtra("Preset", presetIndex);
                // If ActivityMain is already in the task, the activities above it, such as
                // CreateSwQrcode, are finished.
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent1);
                finish();//kill the activity
                verifyDialog.dismiss();
            }
        });
        verifyDialog.show();
    }
}
