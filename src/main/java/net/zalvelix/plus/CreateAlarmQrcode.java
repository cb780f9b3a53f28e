/*
 * Lets the user scan a QR code for an alarm accessory, check it, name it and store it on the
 * device chosen by ActivityMain.selectedDevIndex. onCreate registers this activity as a data
 * listener on that device session. Tapping the first list row opens the scanner, and
 * onActivityResult checks the code's length, serial number and type code before sending a 216
 * request. Device data arrives in onDataReceived and is handed to the handler: message type 217
 * sets qrRecognized and fills in a default name, and 213 shows the result of a save. The save
 * button sends a ConfigRecord2 built from qrCode only while qrRecognized is true, so a scan must
 * finish before saving.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import protocol.CardState;
import protocol.ConfigRecord2;
import protocol.NameEncoder;
import protocol2.QrTextDecoder;

public class CreateAlarmQrcode 
extends Activity
implements OnItemClickListener, DataCallback
{
    private Button closeButton = null;
    private Button saveButton = null;
    private Button backButton = null;

    private EditText nameEdit = null;
    public Button sendButton;
	public Dialog dialog;
	private TextView otherScopeView;
	private TextView otherScopeMsgView;

    /**
     * labels and values are parallel lists that back the adapter: index 0 is the scan row, and
     * index 1 holds the label added after a type is recognized.
     */
    private List<String> labels = null;
    private List<String> values = null;
    private ListView listView = null;
    private LinearLayout container = null;
    
    /**
     * Set only after a scan passes the 28-character check, and reset to "" when a rejection dialog
     * is dismissed.
     */
    private String qrCode = "";
    
    private String devType = "";
    
    /**
     * Loop flag for the type-code check in onActivityResult; it starts at 0 and is set to -1 once
     * a type code is accepted.
     */
    private int state=0;
    
    /**
     * Gates the save button; it becomes true only when a 217 message yields a non-empty label.
     */
    private boolean qrRecognized = false;

    /**
     * Taken from the intent extra, or 0 when the extra is absent.
     */
    private int deviceType = 0;
    
    private OnClickListener clickListener = new OnClickListener()
    {
    	public void onClick(View v)
    	{
            switch(v.getId())
            {
            // Back and close both remove the data listener before finishing, so the session stops
            // calling into a closing activity.
            case R.id.yc_btn_close:
            case R.id.yc_btn_back:
                unbindDevice();
            	finish();
	            break;
            case R.id.yc_btn_save:
            	if (isQrRecognized()) {
            		// Builds the record from the stored scan text; the name is applied only after
            		// it passes the checks below.
            		ConfigRecord2 config = new ConfigRecord2(qrCode, 0);
            		// An empty name shows a hint and sends nothing.
            		if (nameEdit.getText().toString().length() == 0) {
            			AlertDialog.Builder builder = new AlertDialog.Builder(
            					CreateAlarmQrcode.this);
            			builder.setMessage(getText(R.string.fsk_name_tip));
            			builder.setNeutralButton(getText(R.string.btn_ok),
            					new DialogInterface.OnClickListener() {

            						public void onClick(DialogInterface dialog,
            								int which) {
            						}
            					});
            			builder.show();
            			return;
            		} else {
            			config.setLabel(nameEdit.getText().toString());
                        
                        // qrCode is empty after a rejection dialog has been dismissed, so this
                        // catches that case; 28 is the same length the scan handler requires.
                        if (qrCode.length() != 28) {
                        	AlertDialog.Builder builder = new AlertDialog.Builder(
                        			CreateAlarmQrcode.this);
                        	builder.setMessage(R.string.not_Correct_QRcodr);
                        	builder.setNeutralButton(getText(R.string.btn_ok),
                        			new DialogInterface.OnClickListener() {
                        				public void onClick(DialogInterface dialog, int which) {
                        				}
                        			});
                        	builder.show();
                        	return;
                        } else {
                        	System.out.println("--alarm, m_strQrCode=" + qrCode);
                        }
            		}
            		byte[] rawData = config.toBytes();
                	int idx = ActivityMain.selectedDevIndex;
            		// Without a selected device the save stops here, showing a toast.
            		if (idx < 0) {
            			MessageUtils.showToast(CreateAlarmQrcode.this, getResources().getString(R.string.yc_err_invalid_index));
            			break;
            		}
            		// a negative return value means the request could not be sent
            		int nRetSendIO = ActivityMain.devices.get(idx)
            				.sendIoCtrlRaw(
            						212,
            						rawData, rawData.length);
            		// On a failed send, opens IOS_Dialog and detaches from the session.
            		if (nRetSendIO < 0) {
            			startActivity(new Intent(CreateAlarmQrcode.this,
            					IOS_Dialog.class));
            			unbindDevice();
            		}
            	}
            	else {
            		// The OK button of this dialog closes the activity, so an unrecognized code
            		// cannot be retried from this screen.
            		AlertDialog.Builder builder = new AlertDialog.Builder(
            				CreateAlarmQrcode.this);
            		builder.setMessage(R.string.txt_qr_not_recognized_cannot_save);
            		builder.setNeutralButton(getText(R.string.btn_ok),
            				new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	CreateAlarmQrcode.this.finish();
                        }
            				});
            		builder.show();
            		return;
            	}
            	
                
	            break;
	        default:
	        	break;
            }
    	}
    };

    /**
     * The list starts with a single scan row whose value is empty; onItemClick reacts only to that
     * row.
     */
    protected void initViews()
    {
        backButton = (Button) findViewById(R.id.yc_btn_back);
        backButton.setOnClickListener(clickListener);
        
        closeButton = (Button) findViewById(R.id.yc_btn_close);
        saveButton = (Button) findViewById(R.id.yc_btn_save);
        closeButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        
        nameEdit = ((EditText)findViewById(R.id.yc_alarm_dev_name));
        labels = new ArrayList<String>();
    	labels.add(getResources().getString(R.string.txt_qrcode_scan));
    	listView = (ListView) findViewById(R.id.alarm_add_item);

    	values = new ArrayList<String>();
        values.add("");
        
        AlarmQrcodeAdapter adapter = new AlarmQrcodeAdapter(this, labels, values);
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(this);
    }
    
    protected void readIntent()
    {
        deviceType = getIntent().getIntExtra("intent_alarm_device_type", 0);
    }
    
    /**
     * Registers for device data on the selected session; with a negative index it shows a toast
     * and registers nothing.
     */
    protected void bindDevice()
    {
        int idx = ActivityMain.selectedDevIndex;
        if (idx < 0)
        {
            MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
            return;
        }
        DeviceSession dev = ActivityMain.devices.get(idx);
        dev.addDataListener(this);
    }
    
    /**
     * Mirrors bindDevice, removing the listener from the same selected session.
     */
    protected void unbindDevice()
    {
        int idx = ActivityMain.selectedDevIndex;
        if (idx < 0)
        {
            MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
            return;
        }
        DeviceSession dev = ActivityMain.devices.get(idx);
        dev.removeDataListener(this);
    }

    /**
     * The no-argument Handler binds to the thread that creates the activity, so dialogs and view
     * changes in handleMessage run on that thread.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            Bundle data = msg.getData();
            // dataBuf stays null when onDataReceived was given no raw bytes; each case checks for
            // that.
            byte[] dataBuf = null;
            if (data != null)
                dataBuf = data.getByteArray("data");

            switch (msg.what)
            {
            // Type 101 is handled the same way as a failed send.
            case 101:
                startActivity(new Intent(CreateAlarmQrcode.this, IOS_Dialog.class));
                unbindDevice();
                break;
            case 213:
                // Needs at least 5 bytes: a status int read by ByteConverter from bytes 0 to 3,
                // and a zone id in byte 4.
                if (dataBuf != null && dataBuf.length >= 5)
                {
                    int ret = ByteConverter.readInt(dataBuf, 0);
                    int zoneIdResp = dataBuf[4];
                    AlertDialog.Builder dlg = new AlertDialog.Builder(CreateAlarmQrcode.this);
                    // Statuses -3 and -4 share one message; any other status passes the message to
                    // super and returns without a dialog.
                    switch (ret) {
                        case 0:
                            dlg.setMessage(R.string.Store_Success);
                            break;
                        case -1:
                            dlg.setMessage(R.string.add_fsk_ret_no_idle_error);
                            break;
                        case -2:
                            dlg.setMessage(R.string.add_fsk_ret_sn_duplicated);
                            break;
                        case -3:
                        case -4:
                            dlg.setMessage(R.string.add_fsk_ret_param_invalid);
                            break;
                        default:
                            super.handleMessage(msg);
                            // This return skips the super call at the end, so super still runs
                            // only once for this message.
                            return;
                        }
                    // The OK button of any result dialog closes the activity.
                    dlg.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
                        {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        	CreateAlarmQrcode.this.finish();
                        }
                        });
                    dlg.show();
                    System.out.println("IOCTRL_TYPE_ADD_ALARM_ZONE_RESP=" + ret + ",zoneIdResp=" + zoneIdResp);
                }
                break;
            case 217:
            	// Payloads shorter than 16 bytes are ignored, and qrRecognized keeps its current
            	// value.
            	if (dataBuf != null && dataBuf.length >= 16) {
            		QrTextDecoder decoder = new QrTextDecoder(dataBuf);
            		String scannedType = decoder.getDevType();
            		setDevType(scannedType);
            		System.out.println("REQUEST_CODE_GETTEXT_BY_SCAN_QRCODE,stResp.getDevType()=" + scannedType);
            		// ResourceStrings maps the decoded type to a display label; an empty label
            		// means the type is unknown.
            		String label = ResourceStrings.get(scannedType);
                	if (label != "") {
                		setQrRecognized(true);
                		Random r = new Random();
                		// The default name is the label plus a number from 0 to 999; for example,
                		// label "Sensor" with 417 gives "Sensor417".
                		int ranNum = r.nextInt(1000);
    		            nameEdit.setText(label+ranNum);
    		            // Adds the recognized type as row 1; onItemClick removes it before the
    		            // next scan, so at most one such row exists.
    		            labels.add(label);
    		            values.add("");
                        AlarmQrcodeAdapter adapter = (AlarmQrcodeAdapter)listView.getAdapter();
                        adapter.notifyDataSetChanged();
                	}
                	else {
                		// An unknown type leaves save blocked, and the OK button closes the
                		// activity.
                		setQrRecognized(false);
                		AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmQrcode.this);
                		builder.setMessage(R.string.txt_qr_not_recognized);
                		builder.setNeutralButton(getText(R.string.btn_ok),
                				new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	CreateAlarmQrcode.this.finish();
                            }
                				});
                		builder.show();
                	}
            	}
            	break;
                default:
                	break;
            }
            // Reached for every message except an unknown 213 status, which returned earlier.
            super.handleMessage(msg);
        }
    };

	private boolean isQrRecognized() {
		return qrRecognized;
	}

	private void setQrCode(String m_strQrCode) {
		this.qrCode = m_strQrCode;
	}

	private void setDevType(String devType) {
		this.devType = devType;
	}
	
	private void setQrRecognized(boolean rec) {
		this.qrRecognized = rec;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	// Request code 0 matches the scanner launched from onItemClick; a cancelled scan does
    	// nothing.
    	if (requestCode == 0) {
    		if (resultCode == Activity.RESULT_OK) {
    			String scanResult = intent.getStringExtra("SCAN_RESULT");
    			
    			// A code that is not 28 characters long shows an error dialog, and dismissing it
    			// clears qrCode.
    			if (scanResult.length() != 28) {
    				dialog = new Dialog(CreateAlarmQrcode.this,
							R.style.other_verify_diaog);
					dialog.setContentView(R.layout.other_dialog);

					sendButton = (Button) dialog.findViewById(R.id.btn_sent);
					sendButton.setText(getResources().getString(R.string.ok));
					otherScopeView = (TextView) dialog
							.findViewById(R.id.other_open_scope);
					otherScopeView.setVisibility(View.GONE);
					otherScopeMsgView = (TextView) dialog
							.findViewById(R.id.other_open_scope_msg);
					otherScopeMsgView.setText(getResources().getString(
							R.string.yc_err_qrcode_scan));

					sendButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							setQrCode("");
						}
					});
					dialog.show();
    				return;
    			}
    			
    			// Retrieve current device
        		int idx = ActivityMain.selectedDevIndex;
        		if (idx < 0)
        		{
        			MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
        			return;
        		}
        		
    			// Check whether the scanned serial number is already in use
    			int serialNumber = Integer.parseInt(scanResult.substring(20,28));
    			boolean isRepeated = false;
    			// The duplicate check runs only when ActivityLiveView_v3.currentDevice2 is set;
    			// otherwise the serial is accepted unchecked.
    			if(ActivityLiveView_v3.currentDevice2 != null){
					Iterator<CardState> iter = ActivityLiveView_v3.currentDevice2.sceneItems.iterator();
					while (iter.hasNext()) {
						CardState cs = iter.next();
						int sn = 0;
						
						// Builds sn little-endian from the first three serial bytes; for example,
						// {0x01, 0x02, 0x03} gives 1 + 512 + 196608 = 197121, which is compared
						// with the decimal value from the QR text.
						for (int i = 0; i < 3; i++) {
							int shiftBits;
							shiftBits = i * 8;
							sn += ((cs.getSerial())[i] & 0xff) << shiftBits;
						}
						if (serialNumber==sn) {
							isRepeated = true;
						break;
						}
					}
				
					
    			}
    			
    			
    			// qrCode is stored before the type check; the rejection paths either clear it on
    			// dismiss or close the activity.
    			setQrCode(scanResult);
        		// The three-character type code at positions 7 to 9 drives both the rejection
        		// below and the 216 request.
        		String strTypeCode = scanResult.substring(7, 10);
	        	// Each pass either returns after showing a dialog or sets state to -1, so the body
	        	// runs at most once per call.
	        	while (state != -1) {
	        		// The type codes 121, 134 and 135 are rejected with an error dialog, and a
	        		// duplicate serial takes precedence with its own message.
	        		if (strTypeCode.equals("121")
	        				|| strTypeCode.equals("134")
	        				|| strTypeCode.equals("135")||isRepeated) {
	        			
	        			// A duplicate serial closes the activity on OK, whereas a rejected type
	        			// only dismisses the dialog and allows another scan.
	        			if(isRepeated){
	        				 AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmQrcode.this);
	                            builder.setMessage(R.string.add_fsk_ret_addr_duplicated);
	                            builder.setNeutralButton(getText(R.string.btn_ok),
	                                new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                            	CreateAlarmQrcode.this.finish();
	                            }
	                });
	                builder.show();
	        			}else{
	        			
	        			
	        			
	        			 dialog = new Dialog(CreateAlarmQrcode.this,
								R.style.other_verify_diaog);
						dialog.setContentView(R.layout.other_dialog);

						sendButton = (Button) dialog.findViewById(R.id.btn_sent);
						sendButton.setText(getResources().getString(R.string.ok));
						otherScopeView = (TextView) dialog
								.findViewById(R.id.other_open_scope);
						otherScopeView.setVisibility(View.GONE);
						otherScopeMsgView = (TextView) dialog
								.findViewById(R.id.other_open_scope_msg);
						otherScopeMsgView.setText(getResources().getString(
								R.string.qr_code_error_alarm));

						sendButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								setQrCode("");
							}
						});
						dialog.show();
	        			}
		        	return;	
	        		} else {
	        			state = -1;
	        		}            
	        	}
	        	
        		// Registers on the selected session before sending, so the 217 data can reach
        		// onDataReceived.
        		DeviceSession dev = ActivityMain.devices.get(idx);
        		dev.addDataListener(this);
        		
        		// Send request of getting device name
            	setQrRecognized(false);
            	// The type code is encoded by NameEncoder and sent as request 216; a negative
            	// return value is treated as a failed send.
            	byte[] temp = NameEncoder.encodeName(strTypeCode);
            	int nRetSendIO = dev.sendIoCtrlRaw(
        				216,
        				temp, temp.length);
        		if (nRetSendIO < 0) {
        			startActivity(new Intent(CreateAlarmQrcode.this,
        					IOS_Dialog.class));
        			unbindDevice();
        			System.out.println("REQUEST_CODE_GETTEXT_BY_SCAN_QRCODE,nRetSendIO="
        					+ nRetSendIO);
        		}
    		}
    	}
	}
   
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // Fullscreen is set before super.onCreate, and keep-screen-on is set after it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.setting_alarm_qrcode);
        
        // The views are built before registering, so a callback handled by the handler finds
        // nameEdit and listView already set.
        readIntent();
        initViews();
        bindDevice();
    }
    
    @Override
    protected void onDestroy()
    {
        // Removes the listener without the toast used by unbindDevice, since the activity is being
        // destroyed.
        int idx = ActivityMain.selectedDevIndex;
        if (idx >= 0)
        {
            DeviceSession dev = ActivityMain.devices.get(idx);
            dev.removeDataListener(this);
        }
        
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) 
    {
    	// Only the scan row reacts; the previously recognized row is dropped before the scanner
    	// opens again.
    	if (position == 0) {
    		if (labels.size()>1) {
    			labels.remove(1);
    			values.remove(1);
    		}
    		int idx = ActivityMain.selectedDevIndex;
            if (idx < 0)
            {
                MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
                return;
            }
            // Request code 0 is the one onActivityResult checks for.
            startActivityForResult(new Intent(this, CaptureActivity.class), 0);
    	}
    }
    
    @Override
    public void onDataReceived(int msgType, Object dataObj, byte[] dataRaw)
    {
        // Copies the callback into a handler message, with msgType as what and the raw bytes under
        // the "data" key that handleMessage reads, so UI work runs on the handler's thread.
        Message message = handler.obtainMessage();
        message.what = msgType;
        message.obj = dataObj;
        
        if (dataRaw != null)
        {
            Bundle data = new Bundle();
            data.putByteArray("data", dataRaw);
            message.setData(data);
        }
        
        handler.sendMessage(message);
    }
}
