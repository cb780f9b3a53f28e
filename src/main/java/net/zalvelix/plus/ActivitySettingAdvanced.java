/*
 * Implements an Android settings screen for one camera: spinners and dialogs turn user choices
 * into small fixed-size byte commands sent through the device session, and a handler turns the
 * device's replies back into view updates. Device callbacks arrive through onDataReceived, which
 * wraps each reply in a Message so that messageHandler works on the main thread. A second path
 * sends a phone number or verification code, run through CryptoHelper.encrypt, to a web service
 * via ServerRequestTask, and an accepted code reveals extra layouts for changing the device
 * password. navigationMode and three back buttons decide whether leaving returns to IPCSettings or
 * restarts this activity. The static wifiList is shared with the Wi-Fi list screen.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.p2p.pppp_api.Ex_IOCTRLFormatExtStorageResp;
import com.p2p.pppp_api.Ex_IOCTRLGetEmailResp;
import com.p2p.pppp_api.Ex_IOCTRLGetVideoParameterResp;
import com.p2p.pppp_api.Ex_SWifiAp;

import crypto.CryptoHelper;
import model.DeviceEntry;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class ActivitySettingAdvanced extends Activity implements DataCallback {
    /**
     * Holds the new password from the last change request until reply 22 reports success; only
     * then is it copied to the session and saved to the database.
     */
    private String devicePassword = "";
    /**
     * Set when a finger lifts from a spinner and cleared by the next selection callback, so
     * selections made by setSelection in messageHandler are not sent back to the device.
     */
    private boolean userTouched = false;
    private Spinner environmentSpinner;
    private Spinner videoQualitySpinner;
    private Spinner defenseSpinner;
    private Spinner pushEventSpinner;
    private Spinner screenDirectionSpinner;
    private Button pppoeButton;
    private ImageButton backButton;
    /**
     * Index into ActivityMain.devices, taken from the "P2PDev_index" extra; -1 means no device was
     * passed, which leaves camera null.
     */
    private int cameraIndex = -1;
    /**
     * Null when no valid index was passed; most senders check for that and then do nothing.
     */
    private DeviceSession camera = null;
    /**
     * Static, so the list outlives this activity and every instance shares it; case 28 rebuilds or
     * updates it, and ManageWifiClickListener hands it to the Wi-Fi list screen.
     */
    private static ArrayList<Ex_SWifiAp> wifiList = new ArrayList<Ex_SWifiAp>();
    public static DeviceEntry[] deviceEntries = new DeviceEntry[99];
    /**
     * Filled by reply 46.
     */
    Ex_IOCTRLGetEmailResp emailResponse = new Ex_IOCTRLGetEmailResp();
    /**
     * Written by reply 40 before the wait thread is released, then read by WaitThread's handler to
     * choose the result toast.
     */
    Ex_IOCTRLFormatExtStorageResp formatStorageResponse = new Ex_IOCTRLFormatExtStorageResp();
    /**
     * At most one format wait runs at a time, because a new format request stops the previous
     * thread before starting another.
     */
    WaitThread waitThread = null;
    private Button modifyPasswordButton;
	private Button manageWifiButton;
	private TextView wifiSsidText;
	private TextView wifiStatusText;
	private LinearLayout layoutOne;
	private LinearLayout layoutTwo;
	private LinearLayout layoutThree;	
	/**
	 * Reused for in-page validation errors; onCreate builds the first one and reply 22 replaces it
	 * with a fresh dialog.
	 */
	public Dialog verifyResultDialog;
	EditText phoneEdit;
	EditText verifyCodeEdit;
	Button sendButton;
	Button cancelButton;
	TextView flowVerifyText;
	TextView checkVerifyText;
	Dialog phoneDialog;
	Dialog verifyCodeDialog;
	private LinearLayout layoutOther;
	private LinearLayout layoutOther2;
	private LinearLayout layoutOther3;	
	private LinearLayout layoutOther4;
	private LinearLayout layoutOther5;
	private LinearLayout layoutOther6;
	private LinearLayout layoutOther7;
	private TextView oldPasswordView;
	private TextView newPasswordView;
	private TextView confirmPasswordView;
	private TextView openScopeTitle;
	private TextView openScopeMessage;
	private Button saveButton;
	private Button closeButton;
	Dialog pppoeDialog;
	/**
	 * Set only by the dialog path after it sends a change request.
	 */
	Boolean passwordChanged = false;
	int retryCount = 3;
	int statusCode = 0;
    private String oldPassword = "";
    private String newPassword = "";
    private String confirmPassword = "";
    private ImageButton backButton1;
    private ImageButton backButton2;
	/**
	 * Chooses the Back key target in onKeyDown: 1 returns to IPCSettings, while 2 and 3 restart
	 * this activity.
	 */
	private int navigationMode = 0;
	/**
	 * Outcome of the last in-page save check: 0 passed, 1 a field is empty, 2 the new password
	 * length is outside 4 to 8, 3 the new and confirm entries differ.
	 */
	private int validationResult = 0;
    
    
  //Setting_PPPoE
	View.OnClickListener pppoeClickListener = new View.OnClickListener() {
		public void onClick(View view) {

			// A new dialog is built on each click, so switch states and typed text never carry
			// over from an earlier open.
			pppoeDialog = new Dialog(ActivitySettingAdvanced.this);
			pppoeDialog.setTitle(getString(R.string.pppoeSettingTitle));
			pppoeDialog.setContentView(R.layout.pppoe_setting_dialog);

			final LinearLayout startLayout = (LinearLayout) pppoeDialog.findViewById(R.id.pppoe_start_layout);
			final Switch startSwitch = (Switch) pppoeDialog.findViewById(R.id.start_sw);
			final Switch showPwSwitch = (Switch) pppoeDialog.findViewById(R.id.pppoe_show_password_sw);
			final EditText account = (EditText) pppoeDialog.findViewById(R.id.pppoe_account);
			final EditText password = (EditText) pppoeDialog
					.findViewById(R.id.pppoe_password);
			final EditText confirmPassword = (EditText) pppoeDialog
					.findViewById(R.id.pppoe_confirm_password);

			// The extra fields in startLayout are visible only while this switch is on.
			startSwitch
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								startLayout.setVisibility(View.VISIBLE);
							} else {
								startLayout.setVisibility(View.GONE);
							}
						}
					});
			// Both password fields always receive the same input type value together, so they
			// never disagree in how they display text.
			showPwSwitch
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								password.setInputType(0x00000091);
								confirmPassword.setInputType(0x00000091);
							} else {
								password.setInputType(0x00000081);
								confirmPassword.setInputType(0x00000081);
							}
						}
					});

			Button save = (Button) pppoeDialog.findViewById(R.id.btn_save);
			save.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					pppoeDialog.dismiss();
				}
			});

			pppoeDialog.show();
		}
	};

    // ====================================================

    // ====================================================
  //Headers_SpinnerChangeType
    View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        // Returns false so the spinner still handles the touch and opens its drop-down; the
        // listener only records that a real gesture happened.
        public boolean onTouch(View view, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_UP)
            	userTouched = true;
            return false;
        }
    };
    
    // ====================================================
    // ====================================================
  //Headers_SpinnerChangeTypeSelected
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        // Turns a user's spinner pick into a device command; most cases build a zeroed 8-byte
        // buffer with a selector byte and a value byte at fixed offsets.
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            byte[] buffer;

            // A selection with no touch before it comes from setSelection or the first layout
            // pass, so it is ignored instead of being echoed to the device.
            if (!userTouched)
                return;
            // Cleared at once, so one touch permits at most one command.
            userTouched = false;
            if (camera == null)
                return;
            switch (parent.getId())
            {
                // Environment: byte 1 is 4 and byte 4 holds position plus 1, so the first item
                // sends 1; case 26 subtracts 1 when it reads the value back.
                case R.id.spinEnvironmentMode:
                    buffer = new byte[8];
                    Arrays.fill(buffer, (byte) 0);
                    buffer[1] = 4;
                    buffer[4] = (byte) (position + 1);
                    camera.sendIoCtrlRaw(23, buffer, 8);
                    break;
                // Video quality: byte 1 is 1 and byte 2 holds position plus 2, so items 0 to 2
                // send 2 to 4; case 26 subtracts 2 and clamps to match.
                case R.id.spinVideoQuality:
                    buffer = new byte[8];
                    Arrays.fill(buffer, (byte) 0);
                    buffer[1] = 1;
                    buffer[2] = (byte) (position + 2);
                    camera.sendIoCtrlRaw(23, buffer, 8);
                    break;
                // Screen direction: byte 1 is 2 and byte 3 holds the position unchanged, matching
                // case 26, which selects the reported orientation directly.
                case R.id.spnScreeDirection:
                    buffer = new byte[8];
                    Arrays.fill(buffer, (byte) 0);
                    buffer[1] = 2;
                    buffer[3] = (byte) position;
                    camera.sendIoCtrlRaw(23, buffer, 8);
                    break;
                // Defense uses a different request code with the position in byte 0; case 69 maps
                // a reported 0 to item 0 and any other value to item 1.
                case R.id.spinDefense:
                    buffer = new byte[8];
                    Arrays.fill(buffer, (byte) 0);
                    buffer[0] = (byte) position;
                    camera.sendIoCtrlRaw(66, buffer, 8);
                    break;
                // Push events go through setOnOff with false as first argument, whereas
                // setupPushEventSpinner calls it with true; reply 18 reports the state.
                case R.id.spinPushEvent:
                    camera.setOnOff(false, (byte) 0, (byte) position);
                    break;
            }

        }

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
    };
    // ====================================================

    // ====================================================
  //Headers_OnBackClick
    private View.OnClickListener backToIpcListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
        	  // These view changes run just before finish, so they matter only until the activity
        	  // goes away.
        	  layoutOne.setVisibility(View.VISIBLE);
              backButton1.setVisibility(View.GONE);
              backButton2.setVisibility(View.GONE);
            // Sets RESULT_CANCELED, opens IPCSettings with the same device index and finishes, so
            // Back from here lands on the parent settings screen instead of stacking copies.
            setResult(Activity.RESULT_CANCELED);
            Intent intent = new Intent();
            intent.putExtra("P2PDev_index", cameraIndex);
            intent.setClass(ActivitySettingAdvanced.this, IPCSettings.class);
            startActivity(intent);
            finish();

        }
    };
    // ====================================================

    // ====================================================
  //Reset_verification_Click
    private View.OnClickListener restartListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
        	// Relaunching this activity and finishing the current instance rebuilds every layout,
        	// spinner and navigationMode from onCreate, which hides any unlocked password section
        	// again.
        	Intent intent = new Intent();
            intent.putExtra("P2PDev_index", ActivitySettingAdvanced.this.cameraIndex);
            intent.setClass(ActivitySettingAdvanced.this, ActivitySettingAdvanced.class);
            ActivitySettingAdvanced.this.startActivity(intent);
            ActivitySettingAdvanced.this.finish();

        }
    };
    

    private View.OnClickListener  reopenListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
	            intent.putExtra("P2PDev_index", ActivitySettingAdvanced.this.cameraIndex);
	            intent.setClass(ActivitySettingAdvanced.this, ActivitySettingAdvanced.class);
	            ActivitySettingAdvanced.this.startActivity(intent);
	            ActivitySettingAdvanced.this.finish();
		
		}
	};
	
    private View.OnClickListener  noOpenListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			

		}
	};
    
    // ====================================================

    // ====================================================
  //Opens the Wi-Fi network management screen
    private static class ManageWifiClickListener implements View.OnClickListener {
        /**
         * Held weakly so the listener keeps no strong reference to the activity; once the
         * reference is cleared a click does nothing.
         */
        final WeakReference<ActivitySettingAdvanced> activityReference;

        public ManageWifiClickListener(ActivitySettingAdvanced activity) {
            activityReference = new WeakReference<ActivitySettingAdvanced>(activity);
        }

        @Override
        public void onClick(View v) {
            ActivitySettingAdvanced activity = activityReference.get();
            if (activity != null) {
                Intent intent = new Intent();
                intent.putExtra("P2PDev_index", activity.cameraIndex);
                // The ArrayList goes in through the Serializable overload of putExtra, so every
                // Ex_SWifiAp in it must be serializable at run time.
                intent.putExtra("com.p2p.pppp.ManageWifi", wifiList);
                intent.setClass(activity, ActivityWifiList.class);
                activity.startActivity(intent);
                // Finishing here means the Wi-Fi screen has to start this activity again for the
                // user to come back.
                activity.finish();
            }
        }
    }

    private View.OnClickListener manageWifiListener = new ManageWifiClickListener(this);

    /**
     * These accessors let other classes in the package read the static list and one instance's
     * session and Wi-Fi text views.
     */
    static ArrayList<Ex_SWifiAp> getWifiList() {
        return wifiList;
    }

    static DeviceSession getCamera(ActivitySettingAdvanced activity) {
        return activity.camera;
    }

    static TextView getWifiSsidText(ActivitySettingAdvanced activity) {
        return activity.wifiSsidText;
    }

    static TextView getWifiStatusText(ActivitySettingAdvanced activity) {
        return activity.wifiStatusText;
    }
    
    private View.OnClickListener verifyPhoneClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			
		// Rebuilt on each click and stored in shared fields; sendButton and cancelButton are also
		// set by the code dialog and by verifyResultDialog, so they refer to whichever dialog
		// assigned them last.
		phoneDialog = new Dialog(ActivitySettingAdvanced.this);			
        phoneDialog.setContentView(R.layout.other_get_verify_dialog);
        phoneEdit = (EditText) phoneDialog.findViewById(R.id.other_phone_verify);
        sendButton = (Button) phoneDialog.findViewById(R.id.btn_sent);
        cancelButton = (Button) phoneDialog.findViewById(R.id.btn_cancel);     					
		
									
        TextView openScopeText = (TextView) phoneDialog.findViewById(R.id.other_open_scope_msg);		
		openScopeText.setText(getResources().getString(R.string.other_open_scope_msg));

		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
												
				 // Accepts only 9 or 10 characters, checking length alone; for example 8 or 11
				 // characters show the format error and leave the dialog open.
				 if ((phoneEdit.getText().length() < 9) || (phoneEdit.getText().length() > 10)){
					 	AlertDialog.Builder build=new AlertDialog.Builder(ActivitySettingAdvanced.this);
						 build.setTitle(getString(R.string.tips));
						 build.setMessage(getString(R.string.phone_style_error));
						 build.setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener() {
								
						    		@Override
						    		public void onClick(DialogInterface dialog, int which) {
						    			
						    		}						    	
						        });
						        build.show(); 


				        }  else {
				        	
				        	// The request runs in the background, and its outcome arrives later
				        	// through onServerResponse under appEnableAppSetting.
				        	submitPhoneNumber(phoneEdit.getText().toString());
							phoneDialog.dismiss();
																		                                               
				        }	
			}
		});
			
			cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					phoneDialog.dismiss();
				}
			});
			phoneDialog.show();
		}
	};
	
	 private View.OnClickListener verifyCodeClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			// Same pattern as the phone dialog, but it collects the code the web service sent.
			verifyCodeDialog = new Dialog(ActivitySettingAdvanced.this);			
			verifyCodeDialog.setContentView(R.layout.other_get_verify_code_dialog);
			verifyCodeEdit = (EditText) verifyCodeDialog.findViewById(R.id.other_verify_code);
	        sendButton = (Button) verifyCodeDialog.findViewById(R.id.btn_sent);
	        cancelButton = (Button) verifyCodeDialog.findViewById(R.id.btn_cancel);     					
			
										
	        TextView openScopeText = (TextView) verifyCodeDialog.findViewById(R.id.other_open_scope_msg);		
	        openScopeText.setText(getResources().getString(R.string.other_input_verify_number));

			sendButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
												
					 // Codes shorter than six characters show the error and leave the dialog open;
					 // six or more characters are submitted.
					 if ((verifyCodeEdit.getText().length() < 6) && (verifyCodeEdit.getText().length() <= 6)){
						 	AlertDialog.Builder build=new AlertDialog.Builder(ActivitySettingAdvanced.this);
							 build.setTitle(getString(R.string.tips));
							 build.setMessage(getString(R.string.verfity_error));
							 build.setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener() {
									
							    		@Override
							    		public void onClick(DialogInterface dialog, int which) {
							    			
							    		}						    	
							        });
							        build.show(); 


					        }  else {
					        	
					        	 // The result returns through onServerResponse under
					        	 // appEnableAppCheck.
					        	 submitVerifyCode(verifyCodeEdit.getText().toString());
									verifyCodeDialog.dismiss();
																			                                               
					        }	
				}
			});
				
				cancelButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						verifyCodeDialog.dismiss();
					}
				});
				verifyCodeDialog.show();
			}
	 };
    
	/**
	 * Installed on the modify-password button by bindListeners.
	 */
	private View.OnClickListener modifyPasswordClickListener = new InnerClickListener();
		
		private class InnerClickListener implements View.OnClickListener {
			
			@Override
			public void onClick(View view) {
				
					// A new AlertDialog on each click keeps the three fields empty whenever it
					// opens.
					final AlertDialog alertDialog = new AlertDialog.Builder(ActivitySettingAdvanced.this).create();
			        alertDialog.setTitle(R.string.dialog_ModifyDevPasswd);
			        alertDialog.setIcon(android.R.drawable.ic_menu_more);
			        LayoutInflater factory = alertDialog.getLayoutInflater();
			        View mdifyDevPasswdlayout = factory.inflate(R.layout.modify_dev_passwd, null);
			        alertDialog.setView(mdifyDevPasswdlayout);
			        final EditText edtOldPassword = (EditText) mdifyDevPasswdlayout.findViewById(R.id.edtOldPassword);
			        final EditText edtNewPassword = (EditText) mdifyDevPasswdlayout.findViewById(R.id.edtNewPassword);
			        final EditText edtConfirmPassword = (EditText) mdifyDevPasswdlayout.findViewById(R.id.edtConfirmPassword);
			        Button btnOK = (Button) mdifyDevPasswdlayout.findViewById(R.id.btnOK);
			        Button btnCancel = (Button) mdifyDevPasswdlayout.findViewById(R.id.btnCancel);

			            btnOK.setOnClickListener(new View.OnClickListener() {
			                @Override
			                public void onClick(View v) {
			                	
			                	String oldPwd = edtOldPassword.getText().toString();
			    				String newPwd = edtNewPassword.getText().toString();
			    				String confirmPwd = edtConfirmPassword.getText().toString();
							
			    				// Checks run in order and stop at the first failure: empty fields,
			    				// then new length, then confirmation; each failure only shows a
			    				// toast and leaves the dialog open.
			    				if((oldPwd.length() == 0) || (newPwd.length() == 0) || (confirmPwd.length() == 0)) {
			    					MessageUtils.showToast(ActivitySettingAdvanced.this, 
											ActivitySettingAdvanced.this.getText(R.string.tips_all_field_can_not_empty).toString());
						    		return;
			    				}
			    				
			    				
								
			    				// Counts characters: "abc" or any nine-character password fails,
			    				// while four to eight characters pass.
			    				if((newPwd.length() < 4) || (newPwd.length() > 8)) {
			    					MessageUtils.showToast(ActivitySettingAdvanced.this, 
											ActivitySettingAdvanced.this.getText(R.string.change_device_passowrd_note).toString());
			    					return;
			    				}
			    				
			    				// Compared without case, so "Pass1" and "pass1" count as a match.
			    				if(!newPwd.equalsIgnoreCase(confirmPwd)) {
			    					MessageUtils.showToast(ActivitySettingAdvanced.this, 
											ActivitySettingAdvanced.this.getText(R.string.tips_new_passwords_do_not_match).toString());
			    					return;
			    				}
								
			    				//modifyDevicePassword
			    				
			    				if(camera != null) {
			    					// 64-byte payload with the old password in bytes 0 to 31, cut
			    					// to 32 bytes, and the new password from byte 32; the length
			    					// check keeps an ASCII new password within its 32-byte slot.
			    					byte[] data = new byte[32*2];
									Arrays.fill(data, (byte) 0);
									byte[] oldPass = oldPwd.getBytes();
									System.arraycopy(oldPass, 0, data, 0, Math.min(oldPass.length, 32));
									byte[] newPass = newPwd.getBytes();
									System.arraycopy(newPass, 0, data, 32, newPass.length);
									
									// The device's answer arrives as message 22, handled in
									// messageHandler.
									camera.sendIoCtrlRaw(21, data, data.length);
									// Kept until reply 22 confirms success; a failure reply leaves
									// the session's stored password as it was.
									devicePassword = newPwd;
									passwordChanged = true;
									
			    				}
								// Runs even without a camera, so in that case the dialog closes
								// with nothing sent.
								alertDialog.dismiss();
						    }
			            });

			            btnCancel.setOnClickListener(new View.OnClickListener() {
			                @Override
			                public void onClick(View v) {
			                    alertDialog.dismiss();
			                }
			            });
			        alertDialog.show();
			}
		}
    // ====================================================

    // ====================================================
  //Format_SDCard
    private View.OnClickListener formatClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // Confirmation dialog; the OK label sits on the negative button and Cancel on the
            // positive one, so the format starts from the negative callback.
            new AlertDialog.Builder(ActivitySettingAdvanced.this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(ActivitySettingAdvanced.this.getText(R.string.tips))
                    .setMessage(ActivitySettingAdvanced.this.getText(R.string.tips_format_sdcard_confirm))
                    .setNegativeButton(ActivitySettingAdvanced.this.getText(R.string.btn_ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (camera == null)
                                return;

                            byte[] data = new byte[8];
                            Arrays.fill(data, (byte) 0);
                            // Request of eight zero bytes; the device's answer arrives as message
                            // 40.
                            camera.sendIoCtrlRaw(39, data, data.length);
                            final AlertDialog dlg = new AlertDialog.Builder(ActivitySettingAdvanced.this).create();
                            LayoutInflater inflater = dlg.getLayoutInflater();
                            View loadingLayout = inflater.inflate(R.layout.loading_dlgwait, null);
                            dlg.setView(loadingLayout);
                            // Stopping a running wait first keeps a single WaitThread; stopWaiting
                            // joins it on the UI thread, which can block for up to about a second.
                            if (waitThread != null)
                            {
                                waitThread.stopWaiting();
                            }
                            // No text view is passed, so the thread only dismisses the loading
                            // dialog and then posts its result.
                            waitThread = new WaitThread(dlg, null);
                            waitThread.start();
                            dlg.show();
                        }
                    }).setPositiveButton(ActivitySettingAdvanced.this.getText(R.string.btn_cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                }

            }).show();
        }
    };
    // ====================================================

    // ====================================================
    private class WaitThread extends Thread
    {
        public TextView messageView = null;
        public AlertDialog dialog = null;

        public WaitThread(AlertDialog dlg, TextView txt)
        {
            dialog = dlg;
            messageView = txt;
        }

        /**
         * Volatile so the run loop sees the UI thread's write without locking.
         */
        private volatile boolean running = true;

        /**
         * Clears the flag, then joins whichever thread the activity's waitThread field holds, not
         * necessarily this one, and clears that field.
         */
        public void stopWaiting()
        {
            running = false;
            // Returns early when the field is null or its thread has already ended, so a second
            // call does no joining.
            if ((waitThread == null) || (!waitThread.isAlive()))
                return;
            try
            {
                waitThread.join();
            }
            catch (InterruptedException exception)
            {
                exception.printStackTrace();
            }
            waitThread = null;
        }

        @Override
        public void run()
        {
            // Checks the flag once per second, so the thread ends up to about one second after
            // stopWaiting.
            for (; running; )
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            if (dialog != null)
                dialog.dismiss();

            // Message 1 signals the end of the wait; the handler reads formatStorageResponse,
            // which case 40 fills before it releases the wait.
            resultHandler.sendEmptyMessage(1);
            System.out.println("===ThreadWaiting exit");
        }

        /**
         * Created in a field initializer, which runs on the thread that constructs WaitThread, the
         * UI thread in the format callback, so its messages are handled on the main looper rather
         * than on this worker.
         */
        private Handler resultHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what == 1)
                {
                    // Each of 0, -1, 1, 2, 3 and 4 chooses its own toast string; any other value
                    // shows nothing.
                    int res = formatStorageResponse.getResult();
                    if (res == 0)
                        MessageUtils.showToast(ActivitySettingAdvanced.this,
                                ActivitySettingAdvanced.this.getText(R.string.tips_format_succ).toString());
                    else if (res == -1)
                        MessageUtils.showToast(ActivitySettingAdvanced.this,
                                ActivitySettingAdvanced.this.getText(R.string.tips_format_no_support).toString());
                    else if (res == 1)
                        MessageUtils.showToast(ActivitySettingAdvanced.this,
                                ActivitySettingAdvanced.this.getText(R.string.tips_format_no_sdcard).toString());
                    else if (res == 2)
                        MessageUtils.showToast(ActivitySettingAdvanced.this,
                                ActivitySettingAdvanced.this.getText(R.string.tips_format_read_only).toString());
                    else if (res == 3)
                        MessageUtils.showToast(ActivitySettingAdvanced.this,
                                ActivitySettingAdvanced.this.getText(R.string.tips_format_hardware_err).toString());
                    else if (res == 4)
                        MessageUtils.showToast(ActivitySettingAdvanced.this,
                                ActivitySettingAdvanced.this.getText(R.string.tips_format_fail).toString());
                }
                super.handleMessage(msg);
            }
        };

    }

    // ====================================================

    // ====================================================
    private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Payload bytes sit under the "data" key set by onDataReceived; without them byteData
            // stays null and the payload cases skip their work.
            Bundle data = msg.getData();
            byte[] byteData = null;
            if (data != null)
                byteData = data.getByteArray("data");

            switch (msg.what)
            {
                case 26: // video parameters
                    if (byteData != null)
                    {
                        Ex_IOCTRLGetVideoParameterResp resp = new Ex_IOCTRLGetVideoParameterResp();
                        resp.setData(byteData, 0);
                        // Quality arrives offset by 2: 2 selects item 0 and 4 selects item 2,
                        // values below 2 clamp to 0 and values above 4 clamp to 2.
                        int index = resp.getQuality() - 2;
                        if (index < 0)
                            index = 0;
                        else if (index > 2)
                            index = 2;

                        // Enabled only by this reply, so the user cannot change these settings
                        // before the device's current values are shown.
                        videoQualitySpinner.setEnabled(true);
                        environmentSpinner.setEnabled(true);
                        screenDirectionSpinner.setEnabled(true);

                        videoQualitySpinner.setSelection(index);
                        // Environment is reported 1-based and orientation 0-based, matching how
                        // onItemSelected encodes them.
                        environmentSpinner.setSelection(resp.getEnvironment() - 1);
                        screenDirectionSpinner.setSelection(resp.getOrientation());
                    }
                    break;
                case 28: // Wi-Fi access point list
                    if (byteData != null)
                    {
                        // Header: byte 0 is a flag, the short at offset 2 is the record count, and
                        // records start at offset 4.
                        byte flag = byteData[0];
                        short cnt = ByteConverter.readShort(byteData, 2);
                        int wifiSize = Ex_SWifiAp.getTotalSize();
                        boolean valid = false;
                        System.out.println("IOCTRL_TYPE_LISTWIFIAP_RESP, cnt=" + cnt);
                        // Flag 1 is a single-record update: its status is applied to the entry in
                        // wifiList with the same 32-byte SSID.
                        if (flag == 1)
                        {
                            // Requires a full record and at least 40 bytes before reading offsets
                            // up to 39.
                            if (byteData.length < wifiSize || byteData.length < 40)
                                break;

                            byte[] ssid = new byte[32];
                            Arrays.fill(ssid, (byte) 0);
                            // Copies 31 bytes into a zeroed 32-byte array, so the last byte stays
                            // 0 and bytesToString always finds a terminator.
                            System.arraycopy(byteData, 4, ssid, 0, 31);
                            // After the 32-byte SSID field come mode, encryption type, signal and
                            // status at record offsets 32 to 35, buffer offsets 36 to 39.
                            byte mode = byteData[32 + 4];
                            byte enctype = byteData[33 + 4];
                            byte rssi = byteData[34 + 4];
                            byte pppoe = byteData[35 + 4];
                            System.out.println("flag=" + flag + ", ssid=" + bytesToString(ssid, 0) + ", status=" + pppoe);
                            // Update wifi list
                            for (int m = 0; m < wifiList.size(); m++)
                            {
                                // Arrays.equals compares all 32 bytes, so only SSIDs copied the
                                // same way, with a zero last byte, can match.
                                if (Arrays.equals(ssid, wifiList.get(m).ssid))
                                {
                                    wifiList.get(m).mode = mode;
                                    wifiList.get(m).enctype = enctype;
                                    wifiList.get(m).signal = rssi;
                                    wifiList.get(m).status = pppoe;
                                    // Statuses 1 to 5 each show the SSID in bold with their own
                                    // status string; any other status leaves the loop with valid
                                    // still false.
                                    if (pppoe == 1)
                                    {
                                        wifiSsidText.setText(bytesToString(ssid, 0));
                                        wifiSsidText.setTypeface(null, Typeface.BOLD);
                                        wifiStatusText.setText(getText(R.string.tips_wifi_connected));
                                    }
                                    else if (pppoe == 2)
                                    {
                                        wifiSsidText.setText(bytesToString(ssid, 0));
                                        wifiSsidText.setTypeface(null, Typeface.BOLD);
                                        wifiStatusText.setText(getText(R.string.tips_wifi_wrongpassword));
                                    }
                                    else if (pppoe == 3)
                                    {
                                        wifiSsidText.setText(bytesToString(ssid, 0));
                                        wifiSsidText.setTypeface(null, Typeface.BOLD);
                                        wifiStatusText.setText(getText(R.string.tips_wifi_weak_signal));
                                    }
                                    else if (pppoe == 4)
                                    {
                                        wifiSsidText.setText(bytesToString(ssid, 0));
                                        wifiSsidText.setTypeface(null, Typeface.BOLD);
                                        wifiStatusText.setText(getText(R.string.tips_wifi_connecting));
                                    }
                                    else if (pppoe == 5)
                                    {
                                        wifiSsidText.setText(bytesToString(ssid, 0));
                                        wifiSsidText.setTypeface(null, Typeface.BOLD);
                                        wifiStatusText.setText(getText(R.string.tips_wifi_invalid_ssid));
                                    }
                                    else
                                        break;
                                    // Stops at the first matching SSID.
                                    valid = true;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            // Any flag other than 1 means a full list: the shared list is cleared
                            // and rebuilt, so entries from an earlier scan disappear.
                            wifiList.clear();
                            if (cnt > 0 && byteData.length >= 40)
                            {
                                // Record m starts at m*wifiSize + 4; with a record size of 36,
                                // record 2 starts at 76 with its status byte at 111, and the bound
                                // 2*36 + 40 = 112 <= length makes sure that byte exists. The loop
                                // also stops after cnt records.
                                for (int m = 0; m < cnt && m * wifiSize + 40 <= byteData.length; m++)
                                {
                                    byte[] ssid = new byte[32];
                                    Arrays.fill(ssid, (byte) 0);
                                    System.arraycopy(byteData, m * wifiSize + 4, ssid, 0, 31);
                                    byte mode = byteData[m * wifiSize + 32 + 4];
                                    byte enctype = byteData[m * wifiSize + 33 + 4];
                                    byte rssi = byteData[m * wifiSize + 34 + 4];
                                    byte pppoe = byteData[m * wifiSize + 35 + 4];
                                    // Every record is kept in the list, whatever its status.
                                    wifiList.add(new Ex_SWifiAp(ssid, mode, enctype, rssi, pppoe));
                                    System.out.println("flag=" + flag + ", ssid=" + bytesToString(ssid, 0) + ", status=" + pppoe);
                                    // When several records report statuses 1 to 5, each overwrites
                                    // the text, so the last of them in the list is the one shown.
                                    if (pppoe == 1)
                                    {
                                        wifiSsidText.setText(bytesToString(ssid, 0));
                                        wifiSsidText.setTypeface(null, Typeface.BOLD);
                                        wifiStatusText.setText(getText(R.string.tips_wifi_connected));
                                    }
                                    else if (pppoe == 2)
                                    {
                                        wifiSsidText.setText(bytesToString(ssid, 0));
                                        wifiSsidText.setTypeface(null, Typeface.BOLD);
                                        wifiStatusText.setText(getText(R.string.tips_wifi_wrongpassword));
                                    }
                                    else if (pppoe == 3)
                                    {
                                        wifiSsidText.setText(bytesToString(ssid, 0));
                                        wifiSsidText.setTypeface(null, Typeface.BOLD);
                                        wifiStatusText.setText(getText(R.string.tips_wifi_weak_signal));
                                    }
                                    else if (pppoe == 4)
                                    {
                                        wifiSsidText.setText(bytesToString(ssid, 0));
                                        wifiSsidText.setTypeface(null, Typeface.BOLD);
                                        wifiStatusText.setText(getText(R.string.tips_wifi_connecting));
                                    }
                                    else if (pppoe == 5)
                                    {
                                        wifiSsidText.setText(bytesToString(ssid, 0));
                                        wifiSsidText.setTypeface(null, Typeface.BOLD);
                                        wifiStatusText.setText(getText(R.string.tips_wifi_invalid_ssid));
                                    }
                                    else
                                        continue;
                                    valid = true;
                                }
                            }
                        }

                        // Reached when no record had status 1 to 5, or when a single-record update
                        // matched no SSID.
                        if (!valid)
                        {
                            wifiSsidText.setText(getText(R.string.tips_wifi_none));
                            wifiSsidText.setTypeface(null, Typeface.BOLD);
                            wifiStatusText.setText("");
                        }
                        // Re-enabled even when nothing was parsed, undoing the disable in
                        // requestWifiStatus.
                        manageWifiButton.setEnabled(true);
                    }
                    break;
                case 30: // Wi-Fi setting result
                    if (byteData != null)
                    {
                        // The result byte is only logged; the screen reacts the same way whatever
                        // value arrives.
                        int result = byteData[0] & 0xFF;
                        System.out.println(" IOCTRL_TYPE_SETWIFI_RESP, result=" + result);
                        // Two seconds after the reply, request 27 is sent again with byte 0 set to
                        // 1, where requestWifiStatus sends all zeros; the answer returns through
                        // case 28.
                        messageHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                byte[] data = new byte[8];
                                Arrays.fill(data, (byte) 0);
                                data[0] = 1;

                                camera.sendIoCtrlRaw(27, data, data.length);
                            }
                        }, 2000);
                    }
                    break;
                case 22: // password change result
                    // Byte 0 equal to 0 counts as success; any other value shows the
                    // wrong-old-password message.
                    if (byteData != null && camera != null) {
        				System.out.println("====ActivitySettingAdvanced, recvMsg, data[0]=" + byteData[0]);
        				if(byteData[0] == 0){
        					// Only now does the pending password become the session's, and it is
        					// saved, passed through CameraDatabase.encodeName, in the row for
        					// camera.userId.
        					camera.password = devicePassword;
        					
        					ContentValues values = new ContentValues();
        					values.put("view_pwd", CameraDatabase.encodeName(devicePassword));
        					
        					try {
        						// The layout reset and success dialog are inside the try, so if
        						// the database update throws only the stack trace is printed and
        						// the screen stays as it was.
        						CameraDatabase.updateCameraById(ActivitySettingAdvanced.this, values, (int)camera.userId);
        						// Restores the normal screen: main layouts shown, unlocked layouts
        						// hidden, and the Back key returning to IPCSettings.
        						navigationMode = 1;
        			            backButton.setVisibility(View.VISIBLE);
        			            backButton1.setVisibility(View.GONE);
        			            backButton2.setVisibility(View.GONE);
        						
        						layoutOne.setVisibility(View.VISIBLE);
        						layoutTwo.setVisibility(View.VISIBLE);
        						layoutThree.setVisibility(View.VISIBLE);
        						layoutOther.setVisibility(View.GONE);
        						layoutOther2.setVisibility(View.GONE);
        						layoutOther3.setVisibility(View.GONE);
        						layoutOther4.setVisibility(View.GONE);
        						layoutOther5.setVisibility(View.GONE);
        						layoutOther6.setVisibility(View.GONE);
        						layoutOther7.setVisibility(View.GONE);
        						
        						// Reassigning verifyResultDialog, sendButton, openScopeTitle and
        						// openScopeMessage also points later in-page save messages at this
        						// new dialog.
        						verifyResultDialog = new Dialog(ActivitySettingAdvanced.this,R.style.other_verify_diaog);			
        				        verifyResultDialog.setContentView(R.layout.other_dialog);
        				        sendButton =(Button) verifyResultDialog.findViewById(R.id.btn_sent);
        				        sendButton.setText(getResources().getString(R.string.ok));
        				        openScopeTitle= (TextView) verifyResultDialog.findViewById(R.id.other_open_scope);		
        				        openScopeTitle.setText(getResources().getString(R.string.open_permissions));
        				        openScopeMessage= (TextView) verifyResultDialog.findViewById(R.id.other_open_scope_msg);		
        				        openScopeMessage.setText(getResources().getString(R.string.tips_modify_security_code_ok));

        				        sendButton.setOnClickListener(new View.OnClickListener() {
        							
        							@Override
        							public void onClick(View view) {
        								verifyResultDialog.dismiss();
        							}
        				        });
        				        verifyResultDialog.show();
        					}catch (Exception e) {
        						e.printStackTrace();
        					}
        				} else {
        					// On failure the two restart buttons replace the normal back button
        					// while the layouts stay as they were, so an unlocked section remains
        					// open.
        					navigationMode = 1;
        		            backButton.setVisibility(View.GONE);
        		            backButton1.setVisibility(View.VISIBLE);
        		            backButton2.setVisibility(View.VISIBLE);

        					verifyResultDialog = new Dialog(ActivitySettingAdvanced.this,R.style.other_verify_diaog);			
        			        verifyResultDialog.setContentView(R.layout.other_dialog);
        			        sendButton =(Button) verifyResultDialog.findViewById(R.id.btn_sent);
        			        sendButton.setText(getResources().getString(R.string.ok));
        			        openScopeTitle= (TextView) verifyResultDialog.findViewById(R.id.other_open_scope);		
        			        openScopeTitle.setText(getResources().getString(R.string.open_permissions));
        			        openScopeMessage= (TextView) verifyResultDialog.findViewById(R.id.other_open_scope_msg);		
        			        openScopeMessage.setText(getResources().getString(R.string.tips_old_password_is_wrong));


        			        sendButton.setOnClickListener(new View.OnClickListener() {
        						
        						@Override
        						public void onClick(View view) {
        							verifyResultDialog.dismiss();
        						}
        			        });
        			        verifyResultDialog.show();
        					
        				}
        			}
                    break;
                case 46: // e-mail settings
                    // Only stored; nothing in this class reads emailResponse.
                    if (byteData != null)
                        emailResponse.setData(byteData, 0);
                    break;
                case 40: // storage format result
                    if (byteData != null)
                    {
                        // The response is stored before the thread is released because the
                        // thread's handler reads it as soon as the wait loop ends.
                        formatStorageResponse.setData(byteData, 0);
                        if (waitThread != null)
                            waitThread.stopWaiting();
                    }
                    break;
                case 2106: // device disconnected
                    // Also ends the wait so the loading dialog closes; the thread's handler then
                    // reports whatever result formatStorageResponse holds at that moment.
                    if (waitThread != null)
                        waitThread.stopWaiting();

                    MessageUtils.showToast(ActivitySettingAdvanced.this, ActivitySettingAdvanced.this.getText(R.string.tips_disconnected_dev)
                            .toString());
                    break;
                case 69: // motion detection state
                    if (byteData != null)
                    {
                        if (byteData[0] == 0)
                            defenseSpinner.setSelection(0);
                        else
                            defenseSpinner.setSelection(1);
                        defenseSpinner.setEnabled(true);
                    }
                    break;
                case 18: // push event state
                	
                    // Reads the state from the session instead of the payload; this message only
                    // arrives through the listener registered on camera in onCreate, so camera is
                    // set here.
                    if (camera.isEventAlarm())
                    	pushEventSpinner.setSelection(1);
                    else
                    	pushEventSpinner.setSelection(0);

                    pushEventSpinner.setEnabled(true);
                    break;
            }
        }

    };

    /**
     * Device callbacks may come from any thread; packing them into a Message hands them to
     * messageHandler, created with the activity on the main thread, so views are touched only
     * there. A null array adds no Bundle.
     */
    @Override
    public void onDataReceived(int msgType, Object obj, byte[] data)
    {
        Message msg = messageHandler.obtainMessage();
        msg.what = msgType;
        msg.obj = obj;
        if (data != null)
        {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        messageHandler.sendMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window flags are set before super.onCreate and setContentView so they apply when the
        // content is attached.
        getWindow().setFlags(0x400, 0x400);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_advanced);
        // A missing extra yields -1 and leaves camera null, so initData sends no requests and no
        // replies ever arrive.
        cameraIndex = getIntent().getIntExtra("P2PDev_index", -1);
        if (cameraIndex >= 0)
        {
            camera = ActivityMain.devices.get(cameraIndex);
            // Registers for device replies; onDestroy removes the registration so callbacks stop
            // with the screen.
            camera.addDataListener(this);
        }
        System.out.println("ActivitySettingAdvanced, m_curIndex=" + cameraIndex + ", m_curCamera=" + camera);
        
        flowVerifyText = (TextView) findViewById(R.id.other_get_flow_the_verify);
        checkVerifyText = (TextView) findViewById(R.id.other_check_verify);     
        flowVerifyText.setOnClickListener(verifyPhoneClickListener);
        checkVerifyText.setOnClickListener(verifyCodeClickListener);
		
		layoutOne = (LinearLayout) findViewById(R.id.layout_one);	
		layoutTwo = (LinearLayout) findViewById(R.id.layout_tow);		
		layoutThree = (LinearLayout) findViewById(R.id.layout_there);
		layoutOther = (LinearLayout) findViewById(R.id.layout_other);
		layoutOther2 = (LinearLayout) findViewById(R.id.layout_other2);	
		layoutOther3 = (LinearLayout) findViewById(R.id.layout_other3);		
		layoutOther4 = (LinearLayout) findViewById(R.id.layout_other4);
		layoutOther5 = (LinearLayout) findViewById(R.id.layout_other5);
		layoutOther6 = (LinearLayout) findViewById(R.id.layout_other6);
		layoutOther7 = (LinearLayout) findViewById(R.id.layout_other7);
		// The first verifyResultDialog exists before any save check uses it, and its button and
		// text views are kept in shared fields.
		verifyResultDialog = new Dialog(ActivitySettingAdvanced.this,R.style.other_verify_diaog);			
        verifyResultDialog.setContentView(R.layout.other_dialog);
        sendButton =(Button) verifyResultDialog.findViewById(R.id.btn_sent);
        sendButton.setText(getResources().getString(R.string.ok));
        openScopeTitle = (TextView) verifyResultDialog.findViewById(R.id.other_open_scope);
        openScopeMessage= (TextView) verifyResultDialog.findViewById(R.id.other_open_scope_msg);
		
		// All unlocked layouts start hidden; only an accepted code in onServerResponse reveals
		// them.
		layoutOther.setVisibility(View.GONE);
        layoutOther2.setVisibility(View.GONE);
        layoutOther3.setVisibility(View.GONE);
        layoutOther4.setVisibility(View.GONE);
        layoutOther5.setVisibility(View.GONE);
        layoutOther6.setVisibility(View.GONE);
        layoutOther7.setVisibility(View.GONE);
        
        // Starting mode: Back returns to IPCSettings.
        navigationMode = 1;
        // Order matters: bindViews fills the fields that bindListeners and initData use, and
        // initData sends the first device requests.
        bindViews();
        bindListeners();
        initData();
    }

    // ====================================================
    // ====================================================
  //Headers_SpinnerItemSelected
    private void setupPushEventSpinner()
    {
        // Starts disabled with the disable/enable items; reply 18 sets the current state and
        // enables it.
        ArrayAdapter<CharSequence> pushEventAdapter = ArrayAdapter.createFromResource(this, R.array.disable_enable,
                android.R.layout.simple_spinner_item);
        pushEventAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pushEventSpinner.setAdapter(pushEventAdapter);
        pushEventSpinner.setEnabled(false);
        pushEventSpinner.setOnItemSelectedListener(itemSelectedListener);
        pushEventSpinner.setOnTouchListener(touchListener);
        // The query form of setOnOff, using true; its answer arrives as message 18.
        if (camera != null)
            camera.setOnOff(true, (byte) 0, (byte) 0);
    }
    
    // ====================================================
    private void setupVideoSpinners()
    {
        ArrayAdapter<CharSequence> videoQualityAdapter = ArrayAdapter.createFromResource(this, R.array.video_quality,
                android.R.layout.simple_spinner_item);
        videoQualityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        videoQualitySpinner.setAdapter(videoQualityAdapter);
        // The initial selection is made while userTouched is false, so even if it fires the
        // listener nothing is sent.
        videoQualitySpinner.setSelection(0);
        videoQualitySpinner.setEnabled(false);
        videoQualitySpinner.setOnItemSelectedListener(itemSelectedListener);
        videoQualitySpinner.setOnTouchListener(touchListener);

        ArrayAdapter<CharSequence> environmentModeAdapter = ArrayAdapter.createFromResource(this, R.array.environment_mode,
                android.R.layout.simple_spinner_item);
        environmentModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        environmentSpinner.setAdapter(environmentModeAdapter);
        environmentSpinner.setSelection(0);
        environmentSpinner.setEnabled(false);
        environmentSpinner.setOnItemSelectedListener(itemSelectedListener);
        environmentSpinner.setOnTouchListener(touchListener);

        if (camera != null)
        {
            byte[] data = new byte[8];
            Arrays.fill(data, (byte) 0);
            // One request covers quality, environment and orientation; reply 26 fills all three
            // spinners.
            camera.sendIoCtrlRaw(25, data, 8);
        }
    }
    // ====================================================
    private void requestWifiStatus()
    {
        // Italic placeholder until reply 28 replaces it with bold text; the manage button stays
        // disabled meanwhile.
        wifiSsidText.setText(getText(R.string.tips_wifi_retrieving));
        wifiSsidText.setTypeface(null, Typeface.ITALIC);
        manageWifiButton.setEnabled(false);
        if (camera != null)
        {
            byte[] data = new byte[8];
            Arrays.fill(data, (byte) 0);
            // All-zero request; case 28 handles both the single-record and the full-list answer.
            camera.sendIoCtrlRaw(27, data, 8);
        }
    }

    private void initData()
    {
        // Each helper sends its own request, so replies 26, 18 and 28 fill the screen
        // independently and in any order.
        setupVideoSpinners();
        setupPushEventSpinner();
        requestWifiStatus();
    }

	/**
	 * Looks up the views and gives the screen-direction spinner its adapter; its value is
	 * requested together with quality and environment in setupVideoSpinners.
	 */
	private void bindViews() {
        backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton1 = (ImageButton) findViewById(R.id.btn_back1);
        backButton2 = (ImageButton) findViewById(R.id.btn_back2);
        videoQualitySpinner = (Spinner) findViewById(R.id.spinVideoQuality);
        environmentSpinner = (Spinner) findViewById(R.id.spinEnvironmentMode);
        defenseSpinner = (Spinner) findViewById(R.id.spinDefense);
        pushEventSpinner = (Spinner) findViewById(R.id.spinPushEvent);
        screenDirectionSpinner = (Spinner) findViewById(R.id.spnScreeDirection);
        
        ArrayAdapter<CharSequence> screenDirectionAdapter = ArrayAdapter.createFromResource(this, R.array.screendirectarray,
                android.R.layout.simple_spinner_item);
        screenDirectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.screenDirectionSpinner.setAdapter(screenDirectionAdapter);
        //pppoe
        pppoeButton = (Button)findViewById(R.id.spinPPPoESetting);
        
        // Disabled until reply 26 supplies the device's orientation.
        screenDirectionSpinner.setSelection(0);
        screenDirectionSpinner.setEnabled(false);
        screenDirectionSpinner.setOnItemSelectedListener(itemSelectedListener);
        screenDirectionSpinner.setOnTouchListener(touchListener);
        modifyPasswordButton = (Button) findViewById(R.id.btnModifyPasswd);
        manageWifiButton = (Button) findViewById(R.id.btnManageWiFiNetworks);
        
        wifiSsidText = (TextView) findViewById(R.id.txtWiFiSSID);
        wifiStatusText = (TextView) findViewById(R.id.txtWiFiStatus);
        	
    }
    
    /**
     * backButton1 and backButton2 both restart this activity; only backButton leaves for
     * IPCSettings.
     */
    private void bindListeners() {
        backButton.setOnClickListener(backToIpcListener);
        backButton1.setOnClickListener(restartListener);
        backButton2.setOnClickListener(restartListener);
        manageWifiButton.setOnClickListener(manageWifiListener);
        modifyPasswordButton.setOnClickListener(modifyPasswordClickListener);
      //pppoe
        pppoeButton.setOnClickListener(this.pppoeClickListener);        
    }
    
    // ====================================================

    @Override
    protected void onDestroy()
    {
        // Unregistering first stops replies reaching a screen being destroyed, then any format
        // wait is stopped so its thread can end.
        if (camera != null)
            camera.removeDataListener(this);

        if (waitThread != null)
            waitThread.stopWaiting();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
       
            // Mode 1 goes to IPCSettings, modes 2 and 3 restart this activity, and other values
            // start nothing.
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                  switch (navigationMode){
                  
                case 1:
                	
                      Intent intent = new Intent();
                      intent.putExtra("P2PDev_index", cameraIndex);
                      intent.setClass(ActivitySettingAdvanced.this, IPCSettings.class);
                      startActivity(intent);
                      finish();
                      break;
                      
                     case 2:

                    	  intent = new Intent();
                    	  intent.putExtra("P2PDev_index", cameraIndex);
                    	  intent.setClass(ActivitySettingAdvanced.this, ActivitySettingAdvanced.class);
                    	  startActivity(intent);
                          finish();
                          break;
                      	            		  
                      case 3: 
                    	  intent = new Intent();
                    	  intent.putExtra("P2PDev_index", cameraIndex);
                    	  intent.setClass(ActivitySettingAdvanced.this, ActivitySettingAdvanced.class);
                    	  startActivity(intent);
                          finish();
                          break;
                  }
                  
                
            }                    
            // Reached in every case, so the platform's default key handling also runs after the
            // explicit navigation.
            return super.onKeyDown(keyCode, event); 
    }

    // ====================================================

    private static String bytesToString(byte[] data, int start)
    {
        // A negative start gives an empty string; otherwise bytes are read until the first zero or
        // the end, so 'W', 'i', 0, 'x' gives "Wi".
        if (start < 0)
            return "";
        StringBuilder sb = new StringBuilder("");
        int i = start;
        for (; i < data.length && data[i] != 0; i++)
            sb.append((char) data[i]);
        return sb.toString();
    }

    // ====================================================

    private enum AppCommand {
        /**
         * The names must match the command strings given to ServerRequestTask, because
         * onServerResponse converts them with valueOf; only appEnableAppSetting and
         * appEnableAppCheck have cases there.
         */
        appGetAlarmPhones,
        appAddAlarmPhone,
        appDelAlarmPhone,
        appEnableAppSetting,
        appEnableAppCheck
    }
    
    /**
     * Runs one HTTP GET off the main thread and reports an integer back: params[0] names the
     * command and params[1] is the full URL.
     */
    public class ServerRequestTask extends AsyncTask<String, Void, Integer> {

		private ActivitySettingAdvanced activity;
		String command;
		String response;

		public ServerRequestTask(ActivitySettingAdvanced activity) {
			this.activity = activity;
		}
		
		// Reads an InputStream and converts it to a String.
	    private String readStream(InputStream stream) throws IOException {
		    // Lines are joined without separators, so a body of "1" followed by a newline yields
		    // "1"; the stream is closed after reading.
		    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		    String line = "";
            String data = "";
		    while ((line = reader.readLine()) != null) {
		        data += line;
		    }
		    if (stream != null) {
		        stream.close();
		    }
            return data;
		}
	    
	    // Parses the numeric result code returned by the server.
	    private int parseResponseCode(String resp) {
	    	// Throws for anything but an optional sign and digits, surrounding spaces included;
	    	// doInBackground catches that and keeps 0.
	    	return Integer.parseInt(resp);
	    }

		@Override
		protected Integer doInBackground(String... params) {
			// The default 0 also covers non-200 responses, network errors, a null URL and
			// unreadable bodies, so the caller sees these exactly like a server answer of 0.
			int id = 0;
			
			try {
		    	command = params[0];
		        URL url = new URL(params[1]);
		        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		        urlConnection.setRequestMethod("GET");
		        
		        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
		        	response = readStream(new BufferedInputStream(urlConnection.getInputStream()));
		        	id = parseResponseCode(response);
		        }
		    } catch (Exception e) {
		    }
			
			return id;
		}
		
		@Override
		protected void onPostExecute(Integer id) {
			super.onPostExecute(id);
			
			// onPostExecute runs on the main thread, so onServerResponse can update views
			// directly; response is null when nothing was read.
			activity.onServerResponse(command, id, response);
		}
    }
	
	public void submitVerifyCode(String verifyCode) {
		// Builds the plaintext "$MM/dd,uid,code,HH:mm:ss" from the current local time, passes it
		// through CryptoHelper.encrypt, URL-encodes it as the V parameter and sends it as
		// appEnableAppCheck.
		CryptoHelper cryptoHelper = new CryptoHelper();
		String uuid = camera.connectUid;
		// The substrings take month from 4 to 6, day from 6 to 8, and hour, minute and second from
		// 8 to 14 of the 14-digit stamp; the year is dropped.
		String timeString = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String dateString = timeString.substring(4, 6) + "/" + timeString.substring(6, 8);
		String timeString2 = timeString.substring(8, 10) + ":" + timeString.substring(10, 12) + ":" + timeString.substring(12, 14);
		String result = cryptoHelper.encrypt("YOUR_SERVICE_KEY", "$" + dateString + "," + uuid + "," + verifyCode + "," + timeString2);
        String params = null;

        try {
            // If encoding throws, params stays null; the task then fails to build the URL and
            // reports 0.
            params = config.ApiConfig.baseUrl + "/appEnableAppCheck.php?V=" + URLEncoder.encode(result, "UTF-8");
        } catch (Exception e) {
        	
        }

        new ServerRequestTask(this).execute("appEnableAppCheck", params);
	}
	
	public void submitPhoneNumber(String phoneNumber) {
		// Same as submitVerifyCode, except the phone number comes before the uid in the plaintext
		// and the command is appEnableAppSetting.
		CryptoHelper cryptoHelper = new CryptoHelper();
		String uuid = camera.connectUid;
		String timeString = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String dateString = timeString.substring(4, 6) + "/" + timeString.substring(6, 8);
		String timeString2 = timeString.substring(8, 10) + ":" + timeString.substring(10, 12) + ":" + timeString.substring(12, 14);
		String result = cryptoHelper.encrypt("YOUR_SERVICE_KEY", "$" + dateString + "," + phoneNumber + "," + uuid + "," + timeString2);
        String params = null;

        try {
            params = config.ApiConfig.baseUrl + "/appEnableAppSetting.php?V=" + URLEncoder.encode(result, "UTF-8");
        } catch (Exception e) {
        	
        }

        new ServerRequestTask(this).execute("appEnableAppSetting", params);
	}
	
	public void onServerResponse(String commandString, int id, String response) {
		// valueOf throws for a string that is not an AppCommand name; both callers pass enum
		// names.
		AppCommand command = AppCommand.valueOf(commandString);
		AlertDialog.Builder build;

		switch (command) {
			case appEnableAppSetting:
				// 1 shows the verity_sent message, 0, which includes any failed request, shows the
				// no-host message, and any other value shows the phone format error.
				if (id == 1) {
					build=new AlertDialog.Builder(ActivitySettingAdvanced.this);
						 build.setTitle(getString(R.string.tips));
						 build.setMessage(getString(R.string.verity_sent));
						 build.setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener() {
								
						    		@Override
						    		public void onClick(DialogInterface dialog, int which) {
						    			
						    		}						    	
					    });
					       
				} else if (id == 0) {
					build=new AlertDialog.Builder(ActivitySettingAdvanced.this);
					 build.setTitle(getString(R.string.tips));
					 build.setMessage(getString(R.string.phone_nohost_error));
					 build.setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener() {
							
					    		@Override
					    		public void onClick(DialogInterface dialog, int which) {
					    			
					    		}						    	
				    });
				} else {
					build=new AlertDialog.Builder(ActivitySettingAdvanced.this);
					 build.setTitle(getString(R.string.tips));
					 build.setMessage(getString(R.string.phone_style_error));
					 build.setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener() {
							
					    		@Override
					    		public void onClick(DialogInterface dialog, int which) {
					    			
					    		}						    	
				    });
				}
			        build.show(); 
				break;
			case appEnableAppCheck:
				// Only 1 unlocks the section; any other value, failed requests included, shows a
				// toast and the verification error.
				if (id == 1) {
					// Mode 3 makes the Back key restart this activity, and backButton1, the only
					// visible back button, restarts it too.
					navigationMode = 3;
					backButton.setVisibility(View.GONE);
					backButton1.setVisibility(View.VISIBLE);
					backButton2.setVisibility(View.GONE);
					
					// layoutOther stays hidden while the other six unlock; layoutOne to
					// layoutThree keep their current visibility.
					layoutOther.setVisibility(View.GONE);
		            layoutOther2.setVisibility(View.VISIBLE);
		            layoutOther3.setVisibility(View.VISIBLE);
		            layoutOther4.setVisibility(View.VISIBLE);
		            layoutOther5.setVisibility(View.VISIBLE);
		            layoutOther6.setVisibility(View.VISIBLE);
		            layoutOther7.setVisibility(View.VISIBLE);
		            
		            Toast.makeText(getApplicationContext(), "驗證成功", Toast.LENGTH_SHORT).show();
		            		            
		            final AlertDialog alertDialog = new AlertDialog.Builder(ActivitySettingAdvanced.this).create();
		            alertDialog.setTitle(R.string.dialog_ModifyDevPasswd);
			        alertDialog.setIcon(android.R.drawable.ic_menu_more);
		            // These password fields belong to the activity layout, not a dialog, so they
		            // are found with the activity's findViewById and masked with
		            // PasswordTransformationMethod.
		            oldPasswordView = (EditText) findViewById(R.id.edtOldPassword);
		            oldPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
		            newPasswordView = (EditText) findViewById(R.id.edtNewPassword);
		            newPasswordView .setTransformationMethod(PasswordTransformationMethod.getInstance());
		            confirmPasswordView = (EditText) findViewById(R.id.edtConfirmPassword);
		            confirmPasswordView .setTransformationMethod(PasswordTransformationMethod.getInstance());
		            // Each accepted code sets these listeners again, replacing the earlier ones.
		            saveButton = (Button) findViewById(R.id.yc_btnOK);
		            saveButton.setText(getResources().getString(R.string.txt_btn_save));
		            closeButton = (Button) findViewById(R.id.yc_btnCancel);
		            closeButton.setText(getResources().getString(R.string.txt_btn_close));
		            
		            saveButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							
						// Fetched again from verifyResultDialog, which reply 22 may have replaced,
						// so the OK button belongs to the dialog that will be shown.
						sendButton = (Button) verifyResultDialog.findViewById(R.id.btn_sent);
				        sendButton.setText(getResources().getString(R.string.ok));
				        
						oldPassword = oldPasswordView.getText().toString();
			            newPassword = newPasswordView.getText().toString();
			            confirmPassword = confirmPasswordView.getText().toString();
			            validationResult = 0;
					
			            // Unlike the dialog path, checks do not stop early: an empty field sets 1
			            // and skips the rest, otherwise a length failure sets 2 and a mismatch
			            // then overwrites it with 3; new "abc" with confirm "abd" ends as 3 with
			            // the mismatch text.
			            if(oldPassword.length() == 0|| newPassword.length() == 0|| confirmPassword.length() == 0) {
			            	validationResult = 1;
			            	openScopeTitle.setText(getResources().getString(R.string.tips));
			            	openScopeMessage.setText(getResources().getString(R.string.tips_all_field_can_not_empty));
			            	
			    		} 
					
			            if ((validationResult != 1) && ((newPassword.length() < 4)|| (newPassword.length() > 8))) { 
			    			validationResult = 2;
			    			openScopeTitle.setText(getResources().getString(R.string.tips));
			    			openScopeMessage.setText(getResources().getString(R.string.change_device_passowrd_note));	
			    		} 
			    			
			            if ((validationResult != 1) && !newPassword.equalsIgnoreCase(confirmPassword)) {
			    			validationResult  = 3;
			    			openScopeTitle.setText(getResources().getString(R.string.tips));
			    			openScopeMessage.setText(getResources().getString(R.string.tips_new_passwords_do_not_match));	
			    		}
					
			    		//modifyDevicePassword
			    		if(validationResult == 0) {
									
			    		
				    		// Same 64-byte layout as the dialog path, old password in bytes 0 to
				    		// 31 and new from byte 32; reply 22 reports the result, and
				    		// passwordChanged is not set here.
				    		if(camera != null) {
				    			byte[] data = new byte[32*2];
								Arrays.fill(data, (byte) 0);
								byte[] oldPass = oldPassword.getBytes();
								System.arraycopy(oldPass, 0, data, 0, Math.min(oldPass.length, 32));
								byte[] newPass = newPassword.getBytes();
								System.arraycopy(newPass, 0, data, 32, newPass.length);
				    			camera.sendIoCtrlRaw(21, data, data.length);
				    			devicePassword = newPassword;             			
				    		
				    		}					
				    		
			    		}
			    		
			    		
			    		// Closing the error dialog with OK also resets validationResult to 0.
			    		sendButton.setOnClickListener(new View.OnClickListener() {
							
								@Override
								public void onClick(View view) {
								 verifyResultDialog.dismiss();
								 validationResult = 0;
								}
							});
			    		// The error dialog opens only for a failed check; a sent request shows
			    		// nothing until reply 22 arrives.
			    		if(validationResult != 0)
							verifyResultDialog.show();
			    		else 
			    			alertDialog.dismiss();
						
						}
					});
		            // Close restores the normal screen and mode 1 without restarting the activity,
		            // so anything typed stays in the now hidden fields.
		            closeButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							alertDialog.dismiss();
							
							navigationMode = 1;
				            backButton.setVisibility(View.VISIBLE);
				            backButton1.setVisibility(View.GONE);
				            backButton2.setVisibility(View.GONE);
							
							layoutOne.setVisibility(View.VISIBLE);
							layoutTwo.setVisibility(View.VISIBLE);
							layoutThree.setVisibility(View.VISIBLE);
							layoutOther.setVisibility(View.GONE);
							layoutOther2.setVisibility(View.GONE);
							layoutOther3.setVisibility(View.GONE);
							layoutOther4.setVisibility(View.GONE);
							layoutOther5.setVisibility(View.GONE);
							layoutOther6.setVisibility(View.GONE);
							layoutOther7.setVisibility(View.GONE);
						}
					});
					       
				} else {
					
					Toast.makeText(getApplicationContext(), "驗證失敗", Toast.LENGTH_SHORT).show();
					build=new AlertDialog.Builder(ActivitySettingAdvanced.this);
					 build.setTitle(getString(R.string.tips));
					 build.setMessage(getString(R.string.verfity_error));
					 build.setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener() {
							
					    		@Override
					    		public void onClick(DialogInterface dialog, int which) {
					    			
					    		}						    	
				    });  
					 build.show();
				}
				break;
			}
		}
    
}
