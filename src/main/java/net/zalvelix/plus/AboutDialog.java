/*
 * Builds an about dialog from the about layout. The title is the app name passed in, and one text
 * view shows the version string prefixed with V. Another text view shows the PPCS library version,
 * read from a static int and printed as four dotted byte values. The OK button is wired to this
 * dialog's own click handler.
 */
package net.zalvelix.plus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.p2p.pppp_api.PPCS_APIs;

public class AboutDialog extends AlertDialog implements
		DialogInterface.OnClickListener {
	private Context context;

	public AboutDialog(Context context, String appName, String version) {
		super(context);

		this.context = context;

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.about, null);
		setView(layout);
		setTitle(appName);
		setButton(context.getText(R.string.btn_ok), this);

		TextView appVer = (TextView) layout.findViewById(R.id.app_version);
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("V").append(version);

		appVer.setText(strBuilder.toString());

		TextView pppVer = (TextView) layout.findViewById(R.id.api_ver);

		// The int is split most significant byte first; for example 0x01020304 gives bytes 1, 2, 3
		// and 4 and the text API ver: V1.2.3.4.
		int ver = PPCS_APIs.ms_verAPI;
		byte[] bver = new byte[4];
		bver[0] = (byte) ((ver >> 24) & 0xFF);
		bver[1] = (byte) ((ver >> 16) & 0xFF);
		bver[2] = (byte) ((ver >> 8) & 0xFF);
		bver[3] = (byte) (ver & 0xFF);

		StringBuffer strBuffer = new StringBuffer("API ver: ");
		// Masking with 0xFF undoes the sign of the byte cast, so a byte of 0xC8 prints as 200
		// rather than -56.
		strBuffer.append("V").append(bver[0] & 0xFF).append('.')
				.append(bver[1] & 0xFF).append('.').append(bver[2] & 0xFF)
				.append('.').append(bver[3] & 0xFF);

		pppVer.setText(strBuffer.toString());
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

}
