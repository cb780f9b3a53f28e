package net.zalvelix.plus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Asks to confirm a sensor's code: the title is its name, the message its zone number. OK writes
 * value into result[0]; the edit screens' save step reads a value of 0 or more there as "confirmed"
 * and sets the sensor's code to its zone. Cancel leaves result untouched.
 */
public class AlarmNameDialog extends AlertDialog {

    public AlarmNameDialog(Context context, int index, final int[] result, final int value, String name) {
        super(context);
        setTitle(name);
        setMessage(Integer.toString(index));
        setButton(BUTTON_POSITIVE, context.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result[0] = value;
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(R.string.btn_cancel), (DialogInterface.OnClickListener) null);
    }
}
