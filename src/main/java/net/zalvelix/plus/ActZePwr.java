/*
 * Displays power-meter readings for the meters reported by one device session and lets the user
 * switch a selected meter on or off. requestData sends command 8209; the reply arrives through
 * onDataReceived and messageHandler, which splits it into "name##hexdata" records, fills the
 * parallel lists deviceNames and deviceRecords, and rebuilds the spinner. Picking a spinner entry
 * finds its record by name and decodes the hex fields in showPowerData, while the toggle sends the
 * selected name and an on/off word with command 8465. onCreate registers the data listener and
 * onDestroy removes it.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class ActZePwr extends Activity implements DataCallback {
	protected TextView voltageText;
	protected TextView currentText;
	protected TextView frequencyText;
	protected TextView powerFactorText;
	protected TextView activePowerText;
	protected TextView apparentPowerText;
	protected TextView mainEnergyText;
	protected ToggleButton powerToggle;
	protected Button refreshButton;

	private Spinner deviceSpinner;
	private ArrayAdapter<String> deviceAdapter;
	/**
	 * deviceNames holds the spinner labels and deviceRecords the whole raw records; messageHandler
	 * adds to both together, so a name and its record share an index.
	 */
	private ArrayList<String> deviceNames = new ArrayList<String>();
	private ArrayList<String> deviceRecords = new ArrayList<String>();

    private int listIndex = -1;
	private DeviceSession device = null;
	/**
	 * Last name the user picked; updateSpinner uses it to restore the selection after the list is
	 * rebuilt.
	 */
	private String selectedName = null;

	private void bindViews() {
		deviceSpinner = (Spinner) findViewById(R.id.spinner1);
		voltageText = (TextView) findViewById(R.id.zVoltage);
		currentText = (TextView) findViewById(R.id.zCurr);
		frequencyText = (TextView) findViewById(R.id.zFreq);
		powerFactorText = (TextView) findViewById(R.id.zPwrFact);
		activePowerText = (TextView) findViewById(R.id.zActPwr);
		apparentPowerText = (TextView) findViewById(R.id.zAppPwr);
		mainEnergyText = (TextView) findViewById(R.id.zMainEng);
		refreshButton = (Button) findViewById(R.id.btnRefresh);

		// set listener
		refreshButton.setOnClickListener(refreshListener);

		powerToggle = (ToggleButton) findViewById(R.id.toggleButtonPwr);
		// Sends the selected name's bytes in the platform default charset, zero-padded to 20
		// bytes, then 01 00 00 00 for on or four zero bytes for off. A name of 20 bytes or more is
		// written whole with no padding, so the packet grows past 24 bytes.
		powerToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
								public void onCheckedChanged(CompoundButton buttonView,
										boolean isChecked) {
									// Sends nothing while no meter list is loaded, including the
									// time between requestData clearing deviceNames and the reply
									// arriving.
									if(deviceNames.isEmpty())
										return;

									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									byte[] on = new byte[4];
									on[0] = (byte) 0x01;
									on[1] = (byte) 0x00;
									on[2] = (byte) 0x00;
									on[3] = (byte) 0x00;

									byte[] off = new byte[4];
									off[0] = (byte) 0x00;
									off[1] = (byte) 0x00;
									off[2] = (byte) 0x00;
									off[3] = (byte) 0x00;

									byte[] pad = new byte[1];
									pad[0] = (byte) 0x00;

									// Selected device name, zero-padded to 20 bytes
									baos.write(deviceSpinner.getSelectedItem().toString().getBytes(),0,deviceSpinner.getSelectedItem().toString().getBytes().length);
									Log.v("", "dev_list.getSelectedItem().toString() => " + deviceSpinner.getSelectedItem().toString());
									for(int i = deviceSpinner.getSelectedItem().toString().getBytes().length; i < 20; i++) {
										baos.write(pad, 0, 1);
									}

									if(isChecked == true) {
										baos.write(on, 0, 4);
									} else {
										baos.write(off, 0, 4);
									}

									device.sendIoCtrlRaw(8465, baos.toByteArray(),
											baos.toByteArray().length);
								}

							});

		// Spinner selected item
		deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View arg1,
					int position, long arg3) {
				// An empty list or blank label shows "--" in every field; otherwise the first
				// record whose name matches case-insensitively is decoded.
				if(deviceNames.isEmpty() || parent.getSelectedItem().toString().length() == 0) {
					showPowerData("", "");
				} else  {
					selectedName = parent.getSelectedItem().toString();
					for(String records : deviceRecords) {
						String[] data = records.trim().split("##");
						if(data[0].equalsIgnoreCase(parent.getSelectedItem().toString())) {
							showPowerData(data[0], data[1]);
							break;
						}
					}
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				Toast.makeText(ActZePwr.this, "您沒有選擇任何項目", 1).show();
			}
		});
	}

	private View.OnClickListener refreshListener = new View.OnClickListener() {
		public void onClick(View v) {
			requestData(0);
		}
	};

	/**
	 * Clears deviceNames and then sends eight zero bytes with command 8209, so the toggle does
	 * nothing until the reply refills the list; deviceRecords keeps its old entries until then.
	 * Always returns 1.
	 */
	private int requestData(int index) {
		deviceNames.clear();

		byte[] commands = new byte[8];
		Arrays.fill(commands, (byte) 0);

		device.sendIoCtrlRaw(8209, commands, commands.length);

		return 1;
	}

	/**
	 * A new adapter is built over deviceNames, then selectedName is found by its position in
	 * deviceRecords; that position is valid for the spinner only because both lists are filled in
	 * the same order.
	 */
	private void updateSpinner() {
		// 重新動態載入下拉式選單...
		deviceAdapter = new ArrayAdapter<String>(ActZePwr.this,
				android.R.layout.simple_gallery_item, deviceNames);
		deviceSpinner.setAdapter(deviceAdapter);

		if(selectedName != null) {
			int index = 0;
			for(String records : deviceRecords) {
				String[] data = records.trim().split("##");
				if(data[0].equalsIgnoreCase(selectedName)) {
					deviceSpinner.setSelection(index, true);		// Set spinner at index position
					break;
				}
				index++;
			}
		}
	}

	/**
	 * Decodes fixed-width hex fields of value and divides each by a scale: characters 0-4 volts,
	 * 4-8 amps, 8-12 hertz, 12-14 power factor, 14-22 active power and 22-30 apparent power by
	 * 100, and the energy field by 1000. For example "5A3C" is 23100, shown as 231.00V, and a
	 * power-factor field "5F" is 95, shown as 0.95.
	 */
	public void showPowerData(String name, String value) {
		float fDataf = 0;

		Log.v("fillData", name + ":" + value);
		// Check name or value empty
		if(name.length() == 0 || value.length() == 0) {
			voltageText.setText("--");
			currentText.setText("--");
			frequencyText.setText("--");
			powerFactorText.setText("--");
			activePowerText.setText("--");
			apparentPowerText.setText("--");
			mainEnergyText.setText("--");

			return;
		}

		// value needs at least 40 characters, since the energy field is read up to index 40 or 42.
		fDataf = Integer.parseInt(value.substring(0, 4), 16);
		fDataf = fDataf / 100;
		voltageText.setText(String.format("%.2f", fDataf) + "V");

		fDataf = Integer.parseInt(value.substring(4, 8), 16);
		fDataf = fDataf / 100;
		currentText.setText(String.format("%.2f", fDataf) + "A");

		fDataf = Integer.parseInt(value.substring(8, 12), 16);
		fDataf = fDataf / 100;
		frequencyText.setText(String.format("%.2f", fDataf) + "Hz");

		fDataf = Integer.parseInt(value.substring(12, 14), 16);
		fDataf = fDataf / 100;
		powerFactorText.setText(String.format("%.2f", fDataf));

		// Eight hex digits are read as a long so values above 7FFFFFFF still parse.
		fDataf = Long.parseLong(value.substring(14, 22), 16);
		fDataf = fDataf / 100;
		activePowerText.setText(String.format("%.2f", fDataf) + "W");

		fDataf = Long.parseLong(value.substring(22, 30), 16);
		fDataf = fDataf / 100;
		apparentPowerText.setText(String.format("%.2f", fDataf) + "VA");

		// Energy takes 12 hex digits when the value is longer than 40 characters, else 10. Either
		// width is read as a long.
		fDataf = Long.parseLong(value.length() > 40 ? value.substring(30, 42) : value.substring(30, 40), 16);
		fDataf = fDataf / 1000;
		mainEnergyText.setText(String.format("%.3f", fDataf) + "KW");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_ze_pwr);

		bindViews();

        // Get device list index
        Intent intent = getIntent();
        listIndex = intent.getIntExtra("index", -1);

        if(listIndex >= 0) {
            device = ActivityMain.devices.get(listIndex);
        }

		if(device != null) {
			device.addDataListener(this);
			requestData(0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v("ActZePwr", "onPause");
	}

	@Override
	protected void onResume() {
		// Requests fresh readings each time the screen returns to the foreground; on first start
		// this follows the request already sent in onCreate.
		super.onResume();
		Log.v("ActZePwr", "onResume");
		requestData(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (device != null)
			device.removeDataListener(this);
	}

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = null;

			if(null != bundle) {
				data = bundle.getByteArray("data");
			}

			System.out.println("====ActZePwr handler, msg.what=" + msg.what);
			// The reply text holds records separated by "&&", each "name##hexdata"; both lists are
			// cleared and rebuilt from this reply alone.
			if(msg.what == 8209) {			// Got meter's data
				String dataStr = new String(data);

				Log.v("ZE_GET_POWER_METER", dataStr.trim());

				String[] records = dataStr.trim().split("&&");
				if(records.length > 0) {
					deviceNames.clear();
					deviceRecords.clear();

					for(int i = 0; i < records.length; i++) {
						String[] power = records[i].trim().split("##");

						// A record without a "##" separator is left out and blanks the readouts,
						// but the records after it are still added.
						if(power.length > 1) {
							deviceNames.add(power[0]);
							deviceRecords.add(records[i]);
						}
						else {
							showPowerData("", "");
						}
					}

					// Rebuilding the spinner sets a selection, which fires onItemSelected and
					// redraws the readouts from the new records.
					updateSpinner();
				}
			}
		}
	};

	/**
	 * Wraps what, the sender and the payload into a Message so the split and spinner update run in
	 * messageHandler; with null data no bundle is attached.
	 */
	@Override
	public void onDataReceived(int what, Object obj, byte[] data) {
		Message msg = messageHandler.obtainMessage();

		msg.what = what;
		msg.obj = obj;

		if(data != null) {
   	    	String dataStr = new String(data);
   	    	Bundle bundle = new Bundle();
   	    	bundle.putByteArray("data", data);
   	    	msg.setData(bundle);
		}

		messageHandler.sendMessage(msg);
	}

}
