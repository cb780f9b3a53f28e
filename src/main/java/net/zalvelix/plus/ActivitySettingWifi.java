/*
 * Lets the user see and change the Wi-Fi network of the device held in
 * ActivityLiveView_v3.currentDevice2. On start it registers as that device's data listener and
 * sends command 27 to ask for the access point list, disabling the manage button until the reply
 * comes. Device callbacks reach onDataReceived, which wraps them in Messages for the handler. The
 * handler parses reply 28 into the static apList, updates the SSID and status labels and enables
 * the button again. The manage dialog fills a spinner from apList and sends command 29 with an
 * SSID and password. Reply 30 schedules a fresh list request two seconds later.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.p2p.pppp_api.Ex_IOCTRLSetWifiReq;
import com.p2p.pppp_api.Ex_SWifiAp;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivitySettingWifi extends Activity implements DataCallback {
	
	private TextView backButton = null;
	private TextView ssidText;
	private TextView statusText;
	private Button manageButton;		
	
	/**
	 * Static, so it outlives any one instance of the activity. A list reply with any flag but 1
	 * clears and rebuilds it. A flag 1 reply only updates the entry whose SSID bytes match.
	 * Spinner positions in the manage dialog map one to one onto its indices.
	 */
	static private ArrayList<Ex_SWifiAp> apList = new ArrayList<Ex_SWifiAp>();

	/**
	 * The listener is registered before initData sends the list request, so reply 28 can reach
	 * onDataReceived. initViews must run before setListeners and initData, because both use the
	 * view fields it assigns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_wifi);
		
		getIntent();
		
		if (ActivityLiveView_v3.currentDevice2 != null)
			ActivityLiveView_v3.currentDevice2.addDataListener(this);

		initViews();
		setListeners();
		initData();
	}

	private void initViews() {
		backButton = findViewById(R.id.btn_back);
		backButton.setTypeface(ActivityMain.typeface);
		manageButton = findViewById(R.id.btnManageWiFiNetworks);
		ssidText = findViewById(R.id.txtWiFiSSID);
		statusText = findViewById(R.id.txtWiFiStatus);
		ArrayAdapter.createFromResource(this, R.array.screendirectarray, android.R.layout.simple_spinner_item);
	}

	/**
	 * Copies bytes from offset up to the first zero byte or the end of the array, casting each
	 * byte to a char. A negative offset gives an empty string. Example: {0x41, 0x42, 0, 0x43} at
	 * offset 0 gives "AB".
	 */
	private static String readNullTerminated(byte[] src, int offset) {
		if (offset < 0) {
			return "";
		}

		StringBuilder value = new StringBuilder("");
		for (int i = offset; i < src.length && src[i] != 0; i++) {
			value.append((char) src[i]);
		}
		return value.toString();
	}
	
	/*
	 * 命令功能：搜索 wifi 热点
	 */
	private void requestWifiList() {
		// The label shows the retrieving tip in italics until reply 28 arrives. The handler then
		// sets it back to bold.
		ssidText.setText(getText(R.string.tips_wifi_retrieving));
		ssidText.setTypeface(null, Typeface.ITALIC);
		// 搜索过程中不能管理wifi
		manageButton.setEnabled(false);
		
		if (ActivityLiveView_v3.currentDevice2 != null) {
			// The list request payload is eight zero bytes, sent with length 8.
			byte[] data = new byte[8];
			Arrays.fill(data, (byte) 0);
			// 27: list Wi-Fi access points request
			ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(27, data, 8);
		}
	}

	private void setListeners() {
		backButton.setOnClickListener(finishListener);
		manageButton.setOnClickListener(manageListener);
	}

	private View.OnClickListener finishListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * The dialog is built anew on each click, so it always reflects the current contents of
	 * apList.
	 */
	private View.OnClickListener manageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final AlertDialog alertDialog = new AlertDialog.Builder(ActivitySettingWifi.this).create();
			alertDialog.setTitle(getText(R.string.dialog_ManagWiFiNetworks));
			alertDialog.setIcon(android.R.drawable.ic_menu_more);
			LayoutInflater factory = alertDialog.getLayoutInflater();
			View layout = factory.inflate(R.layout.manage_device_wifi, null);
			alertDialog.setView(layout);
			
			final Spinner spinnerSSID = layout.findViewById(R.id.spinWiFiSSID);
			final TextView txtWiFiSignal = layout.findViewById(R.id.txtWiFiSignal);
			final TextView txtWiFiSecurity = layout.findViewById(R.id.txtWiFiSecurity);
			final  EditText edtWiFiSSID = layout.findViewById(R.id.edtWiFiSSID);
			final  EditText edtWiFiPassword = layout.findViewById(R.id.edtWiFiPassword);
			CheckBox chbShowPassword = layout.findViewById(R.id.chbShowHiddenPassword);
			Button okButton = layout.findViewById(R.id.btn_ok);
			Button cancelButton = layout.findViewById(R.id.btn_cancel);
			// Index i of strNameArr matches index i of apList. The item listener and the OK
			// handler both rely on this to look up the picked access point.
			String[] strNameArr = new String[apList.size()];
			for (int i=0; i < apList.size(); i++) {
				strNameArr[i] = new String(apList.get(i).ssid).trim();
			}
			// With an empty list the spinner is disabled and the SSID field starts blank.
			// Otherwise the first access point's SSID pre-fills the field.
			if (apList.size() == 0) {
				spinnerSSID.setEnabled(false);				
			}
			else {
				String defaultSSID = ByteConverter.readString(apList.get(0).ssid, 0, apList.get(0).ssid.length);
				edtWiFiSSID.setText(defaultSSID);
			}
			
			ArrayAdapter<String> aspnWiFiSSID = new ArrayAdapter<String> (ActivitySettingWifi.this, android.R.layout.simple_spinner_item, strNameArr);
			
			aspnWiFiSSID.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerSSID.setAdapter(aspnWiFiSSID);
			// Maps enctype values 0 to 6 to labels, and any other value to "Unknown". For example,
			// 4 gives "WPA AES". Each selection also shows the signal with a percent sign and
			// overwrites the SSID field with that entry's SSID.
			spinnerSSID.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					String encType = "Unknown";
					if (apList.get(position).enctype == 0) {
						encType = "Invalid";
					}
					else if(apList.get(position).enctype == 1) {
						encType = "None";
					}
					else if (apList.get(position).enctype == 2) {
						encType = "WEP";
					}
					else if (apList.get(position).enctype == 6) {
						encType = "WPA2 AES";
					}
					else if (apList.get(position).enctype == 5) {
						encType = "WPA2 TKIP";
					}
					else if (apList.get(position).enctype == 4) {
						encType = "WPA AES";
					}
					else if (apList.get(position).enctype == 3) {
						encType = "WPA TKIP";
					}
					txtWiFiSecurity.setText(encType);
					
					txtWiFiSignal.setText(String.valueOf(apList.get(position).signal) + " %");
					String ssidStr = ByteConverter.readString(apList.get(position).ssid, 0, apList.get(position).ssid.length);
					edtWiFiSSID.setText(ssidStr);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			// Adds 5 dp of left padding, converted to pixels by screen density. On a density of
			// 2.0 that is 10 px.
			float factor = getResources().getDisplayMetrics().density;
			chbShowPassword.setPadding(
					chbShowPassword.getPaddingLeft() + (int)(5.0f * factor),
					chbShowPassword.getPaddingTop(),
					chbShowPassword.getPaddingRight(),
					chbShowPassword.getPaddingBottom());
			// Checked shows the password as plain text. Unchecked masks it again.
			chbShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						edtWiFiPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					} else {
						edtWiFiPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
				}
			});
			
			 okButton.setOnClickListener(new Button.OnClickListener() {
				 // Kept as a field of the listener so the delayed runnable below can dismiss the
				 // same dialog it showed.
				 ProgressDialog progressDialog;

	             @Override
	             public void onClick(View v) {
	            	byte[] bs = null;
					Ex_SWifiAp spo = null;
	            	// spo is the access point picked in the spinner, if the list has any. A typed
	            	// SSID that differs from it is sent with fixed mode 1 and enctype 5.
	            	if (spinnerSSID.getSelectedItemPosition() >= 0 && spinnerSSID.getSelectedItemPosition() < apList.size()) {
	            		spo = apList.get(spinnerSSID.getSelectedItemPosition());
	            		
	            	}
	            	String edtSSID = edtWiFiSSID.getText().toString();
	            	String edtPassword = edtWiFiPassword.getText().toString();
	            	// Becomes true only when the typed SSID equals the selected entry's SSID as
	            	// decoded by ByteConverter.readString. The request then reuses that entry's
	            	// raw ssid bytes, mode and enctype.
	            	boolean bOld = false;
	            	if (spo != null) {
		            	String spoSSID = ByteConverter.readString(spo.ssid, 0, spo.ssid.length);
		            	if(edtSSID.compareTo(spoSSID) == 0) {
		            		bOld = true;
		            	}            		
	            	}
	            	// An empty SSID stops here with a toast, before anything is sent. The return
	            	// also skips the dismiss at the end, so the dialog stays open for correction.
	            	if (edtSSID.length() == 0) {
	            		MessageUtils.showToast(ActivitySettingWifi.this, getText(R.string.tips_all_field_can_not_empty).toString());
	            		return;
	            	}

	            	// Without a current device nothing is sent and the dialog simply closes.
	            	if (ActivityLiveView_v3.currentDevice2 != null) {
	            		if (bOld == true) {
				        	bs = Ex_IOCTRLSetWifiReq.toBytes(spo.ssid, spo.mode, spo.enctype, edtPassword.getBytes());
						}
	            		else {
			            	bs = Ex_IOCTRLSetWifiReq.toBytes(edtSSID.getBytes(), (byte) 1, (byte) 5, edtPassword.getBytes());
	            		}
		            	// 设置命令 (29: set Wi-Fi request)
		            	ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(29, bs, bs.length);
		            	
		            	// connecting
		            	progressDialog = new ProgressDialog(ActivitySettingWifi.this);
	    				progressDialog.setTitle(R.string.dialogSettingStatus);
	    				progressDialog.setIndeterminate(true);
	    				progressDialog.show(); 
	    				
	    				// Set delay timer, then stop progress bar, 
	        			int timeout = 10; // sec
	            		// The success message appears timeout * 1000 = 10000 ms later, whether or
	            		// not reply 30 has arrived. onDestroy removes this runnable if the
	            		// activity goes away first.
	            		Handler mHandler = handler;
	    				mHandler.postDelayed(new Runnable() {
	    					
	    					@Override
	    					public void run() {
	    						// dismiss
	    						progressDialog.dismiss();
		    					AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettingWifi.this);
		    					builder.setMessage(R.string.dialogWifiSetSuccess)
		    					.setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
		    						@Override
		    						public void onClick(DialogInterface dialog, int id) {
		    						}
		    					});
		    					builder.show(); 
	    					}
	    				}, timeout * 1000);
	    				
	    				// work on display
	    				if (spo != null) {
	    					ssidText.setText(new String(spo.ssid).trim());
	    				}
	    				ssidText.setTypeface(null, Typeface.BOLD);
		            	statusText.setText(getText(R.string.tips_wifi_connecting));						
	            	}
	     
	            	// Close the dialog
	            	alertDialog.dismiss();
	             }
	         });    
			
			
			cancelButton.setOnClickListener(new Button.OnClickListener() {
	             @Override
	             public void onClick(View v) {
	            	// Close the dialog
	            	alertDialog.dismiss();
	             }
	         });
			 
			alertDialog.show();
		}
	};

	/**
	 * Loading data means only requesting the list. The labels and apList fill in later, when reply
	 * 28 is handled.
	 */
	private void initData() {
		requestWifiList();
	}

	/**
	 * SSID buffers are zero padded, so reading stops at the first zero byte and the padding is
	 * dropped.
	 */
	private static String ssidFromBytes(byte[] ssidBytes, int index) {
		return readNullTerminated(ssidBytes, index);
	}
	
	// Forwards device callbacks to the UI handler
	@Override
	public void onDataReceived(int devId, Object userData, byte[] buf) {
		// devId becomes message.what, which the handler switches on as the command code. A
		// non-null buffer travels in the Bundle under "data". With a null buffer no data is set,
		// so buf is null in the handler.
		Message message = handler.obtainMessage();
		message.what = devId;
		message.obj = userData;
		if (buf != null) {
			Bundle data = new Bundle();
			data.putByteArray("data", buf);
			message.setData(data);
		}
		handler.sendMessage(message);
	}

	/**
	 * Built without an explicit Looper during the activity's construction, so messages are handled
	 * on the thread that created the activity and may touch its views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] buf = null;
			boolean bHit = false;
			if (null != bundle)  {
				buf = bundle.getByteArray("data");
			}
			switch (msg.what) {
				// Reply layout: byte 0 is the flag, a short at offset 2 is the count, and records
				// start at offset 4. Each record is oneApSize bytes: a 32-byte SSID, then mode,
				// enctype, signal and status bytes. Record i starts at 4 + i * oneApSize.
				case 28: { // list Wi-Fi access points response
					byte flag = buf[0]; // 0:ap list, 1:single ap
					short cnt = ByteConverter.readShort(buf, 2);
					int oneApSize = Ex_SWifiAp.getTotalSize();
					System.out.println("IOCTRL_TYPE_LISTWIFIAP_RESP, cnt="+cnt);
					// A single access point update is ignored when the buffer is shorter than one
					// record or than 4 + 32 + 4 = 40 bytes.
					if (flag == 1) {
						// 一个wifi 热点的内容：
						// ssid 热点的名字
						if (buf.length < oneApSize || buf.length < 4 + 32 + 4) {
							return;
						}
						byte[] ssidBytes = new byte[32];
						Arrays.fill(ssidBytes, (byte) 0);   
						int offset = 0;
						
						System.arraycopy(buf, 4 + offset, ssidBytes, 0, 31);
						
						byte mode = buf[4 + 32 + offset];
						byte enctype = buf[4 + 32 + 1 + offset];
						// signal strength
						byte signal = buf[4 + 32 + 1 + 1 + offset];
						byte status = buf[4 + 32 + 1 + 1 + 1 + offset];
						//status: 1:ok, 2: password error, 3:weak SNR, 4:connecting, 5: invalid SSID				
						System.out.println("flag="+flag+", ssid="+ssidFromBytes(ssidBytes, 0)+", status="+status);
						// A match needs all 32 SSID bytes equal, padding included. Only the first
						// matching entry is updated.
						for (int i=0; i < getApList().size(); i++) {
							if (Arrays.equals(ssidBytes, getApList().get(i).ssid)) {
								getApList().get(i).mode = mode;
								getApList().get(i).enctype = enctype;
								getApList().get(i).signal = signal;
								getApList().get(i).status = status;

								if (status == 1) {
									// ok
									ssidText.setText((ssidFromBytes(getApList().get(i).ssid, 0)));
									ssidText.setTypeface(null, Typeface.BOLD);
									statusText.setText(getText(R.string.tips_wifi_connected));									
								}
								else if (status == 2) {
									// password error
									ssidText.setText((ssidFromBytes(getApList().get(i).ssid, 0)));
									ssidText.setTypeface(null, Typeface.BOLD);
									statusText.setText(getText(R.string.tips_wifi_wrongpassword));									
								}
								else if (status == 3) {
									// weak SNR
									ssidText.setText((ssidFromBytes(getApList().get(i).ssid, 0)));
									ssidText.setTypeface(null, Typeface.BOLD);
									statusText.setText(getText(R.string.tips_wifi_weak_signal));									
								}
								else if (status == 4) {
									// connecting
									ssidText.setText((ssidFromBytes(getApList().get(i).ssid, 0)));
									ssidText.setTypeface(null, Typeface.BOLD);
									statusText.setText(getText(R.string.tips_wifi_connecting));									
								}
								else if (status == 5) {
									// invalid SSID
									ssidText.setText((ssidFromBytes(getApList().get(i).ssid, 0)));
									ssidText.setTypeface(null, Typeface.BOLD);
									statusText.setText(getText(R.string.tips_wifi_invalid_ssid));									
								}		
								else {
									// unknown status: not counted as a hit
									break;
								}

								bHit = true;
								break;
							}
						}
					}
					else {
						// clear content
						getApList().clear();
						if (cnt > 0 && buf.length >= 40) 
						{
							for (int i = 0; i < cnt; i++) {
								byte[] ssidBytes = new byte[32];
								Arrays.fill(ssidBytes, (byte) 0);
								int offset = i * oneApSize;
								// Parsing stops at the first record whose SSID and four status
								// bytes don't fit. For i = 1 the record needs 4 + oneApSize + 36
								// bytes. Records before it are kept.
								if (4 + offset + 32 + 4 > buf.length) {
									break;
								}
								System.arraycopy(buf, 4 + offset, ssidBytes, 0, 31);
								
								byte mode = buf[4 + 32 + offset];
								byte enctype = buf[4 + 32 + 1 + offset];
								// signal strength
								byte signal = buf[4 + 32 + 1 + 1 + offset];
								byte status = buf[4 + 32 + 1 + 1 + 1 + offset];
								// status: 1:ok, 2: password error, 3:weak SNR, 4:connecting, 5: invalid SSID
								getApList().add(new Ex_SWifiAp(ssidBytes, mode, enctype, signal, status));
								System.out.println("flag="+flag+", ssid="+ssidFromBytes(ssidBytes, 0)+", status="+status);
								// Each record with status 1 to 5 rewrites both labels, so the last
								// such record in the reply decides what is shown.
								if (status == 1) {
									// ok
									ssidText.setText((ssidFromBytes(ssidBytes, 0)));
									ssidText.setTypeface(null, Typeface.BOLD);
									statusText.setText(getText(R.string.tips_wifi_connected));									
								}
								else if (status == 2) {
									// password error
									ssidText.setText((ssidFromBytes(ssidBytes, 0)));
									ssidText.setTypeface(null, Typeface.BOLD);
									statusText.setText(getText(R.string.tips_wifi_wrongpassword));									
								}
								else if (status == 3) {
									// weak SNR
									ssidText.setText((ssidFromBytes(ssidBytes, 0)));
									ssidText.setTypeface(null, Typeface.BOLD);
									statusText.setText(getText(R.string.tips_wifi_weak_signal));									
								}
								else if (status == 4) {
									// connecting
									ssidText.setText((ssidFromBytes(ssidBytes, 0)));
									ssidText.setTypeface(null, Typeface.BOLD);
									statusText.setText(getText(R.string.tips_wifi_connecting));									
								}
								else if (status == 5) {
									// invalid SSID
									ssidText.setText((ssidFromBytes(ssidBytes, 0)));
									ssidText.setTypeface(null, Typeface.BOLD);
									statusText.setText(getText(R.string.tips_wifi_invalid_ssid));									
								}
								else {
									// unknown status: not counted as a hit
									continue;
								}
								
								bHit = true;
							}
						}
					}

					// Reached when no record or matched entry carried a status from 1 to 5.
					if (bHit == false) {
						// no connected or scaned
						ssidText.setText(getText(R.string.tips_wifi_none));
						ssidText.setTypeface(null, Typeface.BOLD);
						statusText.setText("");						
					}
					// Every case 28 path that reaches this point enables the button again. The
					// early return for a short single-entry buffer does not reach it.
					manageButton.setEnabled(true);
				}
					break;
				case 30: // set Wi-Fi response
					if (buf != null) {
						// Masking with 0xFF reads the result byte as unsigned, 0 to 255.
						int wifi_status = (int) buf[0] & 0xFF;
						System.out.println(" IOCTRL_TYPE_SETWIFI_RESP, result=" + wifi_status);
						// Two seconds after the set reply, command 27 is sent with first byte 1 to
						// refresh the list. A reply with no buffer schedules no refresh.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								byte[] bs = new byte[8];
								Arrays.fill(bs, (byte) 0);
								bs[0] = 0x01;
								// 27: list Wi-Fi access points request
								ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(27, bs, 8);
							}
						}, 2000);						
					}

					break;
				// Only a toast is shown. The labels and button keep their state.
				case 2106: // device disconnected
					MessageUtils.showToast(ActivitySettingWifi.this, getText(R.string.tips_disconnected_dev).toString());
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		
		// Unregisters first so no more callbacks are queued. removeCallbacksAndMessages(null) then
		// drops queued messages and the delayed runnables, so the success dialog and the list
		// refresh never run after destruction.
		if (ActivityLiveView_v3.currentDevice2 != null) {
			ActivityLiveView_v3.currentDevice2.removeDataListener(this);
		}
		handler.removeCallbacksAndMessages(null);
				
		super.onDestroy();
	}

	/**
	 * Returns the shared static list itself, so callers see and change the same entries the
	 * handler and dialog use.
	 */
	static ArrayList<Ex_SWifiAp> getApList() {
		return apList;
	}
}
