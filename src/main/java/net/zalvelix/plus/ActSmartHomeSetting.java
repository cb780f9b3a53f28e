/*
 * Settings screen for one device from ActivityMain.devices, chosen by the "index" extra. A button
 * and a toggle send fixed two-byte commands through sendPasswordCmd, addressed with the
 * "section_rfid" extra and a constant handler pair. The save button runs changePassword, which
 * checks the new password against its confirmation and a 4 to 8 character range, then checks the
 * old one against device.password. If both checks pass, it sends command 37137 and stores the
 * encoded new password in CameraDatabase under device.userId. A negative index closes the screen.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;

public class ActSmartHomeSetting extends Activity {

	protected Button saveButton;
	protected Button rp10nButton;
	protected EditText oldPwdEdit;
	protected EditText newPwdEdit;
	protected EditText confirmPwdEdit;
	protected ToggleButton beeToggle;
	private int index = -1;
	private DeviceSession device = null;
	/**
	 * Filled from the "section_rfid" extra; every command on this screen is addressed with it.
	 */
	private String rfid = "";

	private View.OnClickListener rp10nListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Sends a zero command pair, then gives a click sound and a 200 ms vibration as
			// feedback.
			byte[] handler = {13, -14};
			device.sendPasswordCmd(rfid, handler, new byte[] {0, 0});
			v.playSoundEffect(SoundEffectConstants.CLICK);
			Vibrator vibrator = (Vibrator) getApplication().getSystemService(
					Service.VIBRATOR_SERVICE);
			vibrator.vibrate(200);
			
		}
	};
	
    private CompoundButton.OnCheckedChangeListener beeCheckListener= new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			byte[] handler = {13, -14};
			Log.v("sw isChecked","isChecked="+(isChecked?"true":"false"));
			byte[] cmd;
			// The checked and unchecked states map to two different command pairs; the handler
			// pair stays the same.
			if(isChecked){
				cmd = new byte[]{(byte)0xaa,(byte)0x55};
			}else{
				cmd = new byte[]{(byte)0xab,(byte)0x54};
			}
			device.sendPasswordCmd(rfid, handler, cmd);
			buttonView.playSoundEffect(SoundEffectConstants.CLICK);
			Vibrator vibrator = (Vibrator) getApplication().getSystemService(
					Service.VIBRATOR_SERVICE);
			vibrator.vibrate(200);
			
		}
	};
    
	private View.OnClickListener saveListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			changePassword();
		}
	};
	
	private void bindViews(){
		saveButton = (Button)findViewById(R.id.BtnSave);
		rp10nButton = (Button)findViewById(R.id.btn_rp10n);
		oldPwdEdit = (EditText) findViewById(R.id.oldPwd);
		newPwdEdit = (EditText) findViewById(R.id.newPwd1);
		confirmPwdEdit = (EditText) findViewById(R.id.newPwd2);
		beeToggle = (ToggleButton)findViewById(R.id.toggleButton_bee);
		rp10nButton.setOnClickListener(rp10nListener);
		beeToggle.setOnCheckedChangeListener(beeCheckListener);
		saveButton.setOnClickListener(saveListener);
	}
		
	
	
	private void changePassword() {
		ByteArrayOutputStream array = new ByteArrayOutputStream();
		byte[] getBackPwdStr = { 0 };
		

		// This match ignores case, so "abcd" and "ABCD" count as the same. The length limits are
		// checked only after the entries match.
		if( newPwdEdit.getText().toString().equalsIgnoreCase(confirmPwdEdit.getText().toString()) ){
			
			if(newPwdEdit.getText().toString().length() < 4){
				Toast.makeText(this, getString(R.string.txt_new_pwd_tooshort), Toast.LENGTH_LONG).show();
				return;
			}
			
			if(newPwdEdit.getText().toString().length() > 8){
				Toast.makeText(this, getString(R.string.txt_new_pwd_toolong), Toast.LENGTH_LONG).show();
				return;
			}
			
			// The old password is checked locally, also ignoring case, before anything is sent.
			if(device.password.equalsIgnoreCase(oldPwdEdit.getText().toString())){
				
				// The payload text is the old password, "&&", then the new one, for example
				// "1234&&5678". Byte counts come from String.length(), which equals the encoded
				// length only for single-byte characters.
				array.write(oldPwdEdit.getText().toString().getBytes(),0,oldPwdEdit.getText().toString().length());
				oldPwdEdit.getText().toString().length();
				array.write("&&".getBytes(),0,2);
				array.write(confirmPwdEdit.getText().toString().getBytes(),0,confirmPwdEdit.getText().toString().length());
				oldPwdEdit.getText().toString().length();
				// Zero-pad the request up to 18 bytes
				for(int i = confirmPwdEdit.getText().length();i < 18; i++){
					array.write(getBackPwdStr,0,1);
				}
				device.sendIoCtrlRaw(37137, array.toByteArray(), 18);
				
				// The database is written only after the command is sent. The success toast and
				// the clearing of the fields happen only if updateCameraById does not throw.
				ContentValues values = new ContentValues();
				values.put("view_pwd",CameraDatabase.encodeName(confirmPwdEdit.getText().toString()));
				
				try {
					CameraDatabase.updateCameraById(this, values, (int)device.userId);
					Toast.makeText(this, getString(R.string.txt_change_pwd_success), Toast.LENGTH_LONG).show();
					oldPwdEdit.setText("");
					newPwdEdit.setText("");
					confirmPwdEdit.setText("");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				Toast.makeText(this, getString(R.string.txt_org_pwd_incorrect), Toast.LENGTH_LONG).show();
			}
				
		}else{
			Toast.makeText(this, getString(R.string.txt_new_pwd_con_fai), Toast.LENGTH_LONG).show();
		}
		
		

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("onActivityResult", "" + data.getStringExtra("SCAN_RESULT"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smarthome_setting);
		bindViews();

		Intent intent = getIntent();
		// With a non-negative index, rfid is still null if the "section_rfid" extra is absent.
		index = intent.getIntExtra("index", -1);
		rfid = intent.getStringExtra("section_rfid");
		if (index >= 0)
			device = ActivityMain.devices.get(index);
		else
			finish();

	}



}
