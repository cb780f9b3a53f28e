/*
 * Static helpers that show either a one-button alert dialog or a short toast.
 */
package net.zalvelix.plus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Class to provide access to message utility.
 */
public class MessageUtils {
	
	/**
	 * 显示出错信息Dialog 
	 */
	public static void showAlertDialog(Context context, CharSequence title, CharSequence msg, CharSequence button)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(msg);
        // The empty listener still closes the dialog, because AlertDialog buttons dismiss it after
        // calling their listener.
        builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
	}

	/**
	 * Shows a Toast-based message.
	 */
	public static void showToast(Context context, String msg){
		// Duration is fixed at Toast.LENGTH_SHORT.
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();	   
	}
}
