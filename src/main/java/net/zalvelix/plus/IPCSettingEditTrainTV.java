/*
 * Drives a screen for training and testing the buttons of one stored TV remote over the current
 * device session. onCreate loads the remote from a static array, binds the views, registers the
 * activity as a data listener and sends the remote's serial. Replies arrive through onDataReceived
 * and go to messageHandler on the UI thread. Case 119 rebuilds remote.entries and case 153 marks a
 * key as trained. Key presses only act once remote.entries holds a record whose length field
 * equals the pressed key's code. The remote, the selected entry, the key code and the progress
 * dialog are fields shared by every listener.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import protocol.BufferRecord;
import protocol.CardRecord2;
import protocol.CounterRecord;
import protocol.IntEncoder2;
import protocol.RangeHeader;

public class IPCSettingEditTrainTV extends Activity implements DataCallback {
    private Button closeButton, saveButton,backButton, deleteButton;
    private EditText remoteNameEdit;
    /**
     * Taken by index from IPCSettingRemoteCtrl.smartDevices. It stays null when the intent has no
     * index, and every listener checks it before acting.
     */
    private CardRecord2 remote = null;
    /**
     * Entry found for the last pressed key. It is reset to null on each press so a key with no
     * matching record cannot reuse the previous one.
     */
    private BufferRecord selectedEntry = null;
    /**
     * Shared by the save and delete flows. Their background threads dismiss whatever dialog this
     * field holds when they finish.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Set on each key press and read later by the dialog button callbacks. Those callbacks act on
     * the most recent press, not on a copy taken when the dialog opened.
     */
    private int keyCode;
    Button channelUpButton, channelDownButton, volumeUpButton, volumeDownButton, leftButton, rightButton, upButton,
            downButton, okButton;

    ImageButton powerButton, avButton, menuButton, homeButton, tvBackButton, muteButton, digit0Button, digit1Button,
            digit2Button, digit3Button, digit4Button,digit5Button, digit6Button, digit7Button, digit8Button,
            digit9Button, backspaceButton, changeButton;

    // передаёт keyCode
    private View.OnClickListener keyClickListener = new View.OnClickListener() {
        // -1. проверка, подключена ли камера
        // 0. определение, какой id был нажат и перевод в ключ
        // 1. прозвучит звук нажатия
        // 2. поиск списка бинарных данных
        // 3. определение сущестует ли уже такая кнопка
        // 4. выбор какие нужны диалоговые окна
        public void onClick(View v) {
        	
            // -1. проверка, подключена ли камера
        	if(remote == null) {
        		return;
        	}
        	// Without a session there is nothing to send to, so the press is ignored before any
        	// sound or vibration.
        	if(ActivityLiveView_v3.currentDevice2 == null) {
        		return;
        	}
        	// Stays null until a 119 message with a valid count has been handled, so keys do
        	// nothing until then.
        	if(remote.entries == null) {
                return;
            }
            // 0. определение, какой id был нажат и перевод в ключ
            Integer tag = (Integer)v.getTag();
            // 1. прозвучит звук нажатия
            v.playSoundEffect(SoundEffectConstants.CLICK);            
            Vibrator vibrator = (Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);
            vibrator.vibrate(150);     
            selectedEntry = null;
            // Unmapped views give -1, which then has to match an entry's length to go any further.
            keyCode = keyCodeForViewId(v.getId());
            // 2. поиск списка бинарных данных
            for(BufferRecord entry: remote.entries) {
                // The first record whose length equals the key code is chosen. For btn_tv_5 the
                // code is 11, so the entry with length 11 is used.
                if(entry.length == keyCode) {
                    selectedEntry = entry;
                    break;
                }
            }
            // A key with no record on the remote gets no dialog at all.
            if(selectedEntry == null) {
                return;
            }

            // 3. определение сущестует ли уже такая кнопка
            Builder dialogBuilder = null;
            DialogInterface.OnClickListener dialogListener = null;
            // 4. выбор какие нужны диалоговые окна
            if(selectedEntry.type == 1) {
                dialogBuilder = new Builder(
                        IPCSettingEditTrainTV.this);
                dialogBuilder.setTitle(getText(R.string.txt_train_button_title));
                dialogBuilder.setMessage(R.string.txt_train_button_trained);
                dialogBuilder.setNegativeButton(getText(R.string.txt_train_button_play),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	sendKeyPacket(keyCode);
                            }
                        });
                dialogBuilder.setNeutralButton(getText(R.string.txt_train_button_again),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendTrainingRequest(keyCode);
                        }
                    });
                // Empty listener for Cancel. AlertDialog buttons dismiss the dialog on their own,
                // so nothing else is needed.
                dialogListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
            } else {
                dialogBuilder = new Builder(
                        IPCSettingEditTrainTV.this);
                dialogBuilder.setTitle(getText(R.string.txt_train_button_title));
                dialogBuilder.setMessage(R.string.txt_train_button);
                dialogBuilder.setNegativeButton(getText(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendTrainingRequest(keyCode);
                        }
                    });
                dialogListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
            }
            // Both branches share the same Cancel button, added last.
            dialogBuilder.setPositiveButton(R.string.btn_cancel, dialogListener);
            dialogBuilder.create().show();
        }
    };

    // передает название устройства и серийный номер устройства для удаления
    private View.OnClickListener navClickListener = new View.OnClickListener() {
        // 0. выбор в зависимости от нажатой кнопки
        public void onClick(View v) {
            // Back and close do the same thing.
            switch(v.getId()) {
            // 1. если обычное закрытие
                case R.id.yc_btn_back:
                case R.id.yc_btn_close:
                	// Removing the listener before finish stops replies from reaching a closing
                	// activity.
                	unregisterListener();
                	finish();
                    break;
                    
                case R.id.yc_btn_save:
                	// An empty or blank name keeps the old label and shows no progress dialog.
                	if("".equals(remoteNameEdit.getText().toString().trim())) {
                		// Writes back the label it already had, leaving it unchanged.
                		remote.setLabel(remote.getLabel());
                	} else {
                		remote.setLabel(remoteNameEdit.getText().toString());
                		progressDialog = ProgressDialog.show(IPCSettingEditTrainTV.this, null, getString(R.string.settings_saving));
                	}
                    // Waits one second and then finishes the activity whatever happens. The save
                    // request below is sent at once and no reply is waited for.
                    new Thread() {
                        public void run() {
                            try {
                                sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // no progress dialog is shown when the name was left empty
                                if(progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                finish();
                            }
                        }
                    }.start();
                    
                    // The remote has already been dereferenced above, so this check only guards
                    // the send.
                    if(remote != null){
                        if(ActivityLiveView_v3.currentDevice2 != null) {
                            byte[] data = remote.toBytes();
                            // A negative result from sendIoCtrlRaw is treated as a send failure.
                            // It opens IOS_Dialog and detaches the listener, and the thread above
                            // still finishes the screen.
                            if(ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(136, data, data.length) < 0) {
                    			
                    			startActivity(new Intent(IPCSettingEditTrainTV.this,IOS_Dialog.class));
                        		unregisterListener();
                        	}
                        }
                    }
                    break;
                case R.id.yc_btn_del:
                	if(remote == null){
                        break;
                    }
                    // A final local copy so the confirm callback can read the remote.
                    final CardRecord2 remote = IPCSettingEditTrainTV.this.remote;
                    StringBuffer msg = new StringBuffer();
                    // Builds a prompt such as: tips_del2 text, then the label in single quotes,
                    // then a question mark.
                    msg.append(getText(R.string.tips_del2)).append(" '")
                       .append(remote.getLabel()).append("' ?");
                    new AlertDialog.Builder(IPCSettingEditTrainTV.this)
                        .setTitle(getText(R.string.tips_del1)).setMessage(msg.toString())
                        .setNegativeButton(getText(R.string.btn_yes),
                                new DialogInterface.OnClickListener() {                                    
                                    public void onClick(final DialogInterface dialog, final int whichButton) {
                            			// Shown before the thread starts, so the thread's dismiss
                            			// always has a dialog to close.
                            			progressDialog = ProgressDialog.show(IPCSettingEditTrainTV.this, null, getString(R.string.del_remote_tip));
                                        new Thread() {
                                            public void run() {
                                                try {
                                                    sleep(1000);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                } finally {
                                                    progressDialog.dismiss();
                                                    finish();
                                                }
                                            }
                                        }.start();

                                       
                                        if(ActivityLiveView_v3.currentDevice2 != null) {
                                            // 8-byte request. The serial's bytes go at the front
                                            // and the remaining bytes stay zero.
                                            byte[] data = new byte[8];
                                            Arrays.fill(data, (byte)0);
                                            byte[] serialNum = ByteConverter.intToBytes(remote.getSerial());
                                            System.arraycopy(serialNum, 0, data, 0, serialNum.length);
                                            if(ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(134, data, data.length) < 0) {
                                    			
                                    			startActivity(new Intent(IPCSettingEditTrainTV.this,IOS_Dialog.class));
                                        		unregisterListener();
                                        	}
                                            Intent intent = new Intent();
                                            // RESULT_OK is only set when a session exists and the
                                            // delete request was attempted.
                                            IPCSettingEditTrainTV.this.setResult(RESULT_OK, intent);
                                        }
                                    }
                                })
                        .setPositiveButton(getText(R.string.btn_no), 
                        		new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Created in a field initializer, so it is bound to the thread that builds the activity.
     * Messages posted from onDataReceived are therefore handled there.
     */
    private Handler messageHandler = new Handler() {
        
        public void handleMessage(Message msg) {
            byte[] data = null;
            Bundle b = msg.getData();
            if(b != null) {
                // Data may be null when onDataReceived got no bytes. Cases 119 and 153 pass it
                // straight to the record constructors.
                data = b.getByteArray("data");
            }
            switch (msg.what) {
            case 119: {
                if(remote != null) {
                    if(remote.entries != null) {
                        for(BufferRecord entry: remote.entries) {
                        }
                        // The old list is dropped first. If the new reply is rejected or fails to
                        // parse, entries stay null or partly filled.
                        remote.entries.clear();
                        remote.entries = null;
                    }

                    try {
                        RangeHeader h = new RangeHeader(data);
                        // The range end is used as the number of 40-byte records that follow.
                        int numEntries = h.getRangeEnd();
                        // A count of 0 or above 100 is refused. This return also skips
                        // super.handleMessage.
                        if(numEntries > 100 || numEntries == 0) return;
                        remote.entries = new ArrayList<BufferRecord>();
                        for(int i = 0; i < numEntries; ++i) {
                            // Records start after a 12-byte header at a 40-byte stride. For
                            // example, record 2 starts at 12 + 40*2 = 92.
                            BufferRecord e = new BufferRecord(data, 12 + 40*i);
                            remote.entries.add(e);
                        };
                    } catch (Exception e1) {
                        // A parse error keeps whatever records were added before it.
                        System.out.println("Exception: " + e1);
                    }
                }
                break;
                }

            // Opens IOS_Dialog and stops listening, but leaves this screen open.
            case 101:
            	Intent intent = new Intent(IPCSettingEditTrainTV.this,IOS_Dialog.class);
        		startActivity(intent);
        		unregisterListener();                
                break;
                
            case 153: {
                // Reply to a training request. fifth is 0 on success and otherwise the error code
                // shown to the user.
                CounterRecord rec = new CounterRecord(data, 0);
                AlertDialog.Builder builder = null;
                if(rec.fifth == 0) {
                    // Only replies whose first field equals this remote's serial count. A success
                    // for another serial shows nothing.
                    if(rec.first == remote.getSerial()) {
                        if(remote.entries != null)
                        for(BufferRecord entry: remote.entries) {
                            // third is matched against the entry's length, the same field
                            // keyClickListener matches key codes with.
                            if(entry.length != rec.third) continue;
                            // Marks the key as trained, so its next press offers play and train
                            // again.
                            entry.type = 1;
                            break;
                        }
                        builder = new AlertDialog.Builder(IPCSettingEditTrainTV.this);
                        builder.setMessage(R.string.txt_train_button_ok);
                        CharSequence retval = getText(R.string.btn_ok);
                        builder.setNeutralButton(retval, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                            }});
                        builder.show();
                    }
                } else {
                    builder = new AlertDialog.Builder(IPCSettingEditTrainTV.this);
                    // Appends the raw code, for example "... ret 3" when fifth is 3.
                    builder.setMessage(getString(R.string.txt_train_button_failed) + " ret " + rec.fifth);
                    CharSequence retval = getText(R.string.btn_ok);
                    builder.setNeutralButton(retval, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                        }});
                    builder.show();
                }
            }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * May be called off the UI thread, so the data is only packed into a message and the handler
     * does the work.
     */
    @Override
    public void onDataReceived(int avChannel, Object obj, byte[] data) {
        Message msg = messageHandler.obtainMessage();
        // The channel number becomes msg.what, which the handler switches on (119, 101, 153).
        msg.what = avChannel;
        msg.obj = obj;

        // The bundle is only attached when there are bytes, so the handler can see a null array.
        if(data != null) {
            Bundle b = new Bundle();
            b.putByteArray("data", data);
            msg.setData(b);
        }

        messageHandler.sendMessage(msg);
    }

    /**
     * Reads remote's label, so it must run after loadRemoteFromIntent and needs a non-null remote.
     */
    protected void bindViews() {  	
        backButton = (Button) this.findViewById(R.id.yc_btn_back);
        backButton.setOnClickListener(navClickListener);
        closeButton = (Button)  this.findViewById(R.id.yc_btn_close); 
        saveButton = (Button)  this.findViewById(R.id.yc_btn_save);
        closeButton.setOnClickListener(navClickListener);
        saveButton.setOnClickListener(navClickListener);
        remoteNameEdit = (EditText) this.findViewById(R.id.remote_text);
        deleteButton = (Button) this.findViewById(R.id.yc_btn_del);
        deleteButton.setOnClickListener(navClickListener);
        
        remoteNameEdit.setText(remote.getLabel());
        
        channelUpButton = (Button)findViewById(R.id.btn_tv_ch_inc);
        channelDownButton = (Button)findViewById(R.id.btn_tv_ch_dec);
        volumeUpButton = (Button)findViewById(R.id.btn_tv_vol_inc);
        volumeDownButton = (Button)findViewById(R.id.btn_tv_vol_dec);
        powerButton =  (ImageButton)findViewById(R.id.btn_tv_power);
        leftButton = (Button)findViewById(R.id.btn_tv_left);
        rightButton = (Button)findViewById(R.id.btn_tv_right);
        upButton = (Button)findViewById(R.id.btn_tv_up);
        downButton = (Button)findViewById(R.id.btn_tv_down);
        okButton = (Button)findViewById(R.id.btn_tv_ok);
        avButton = (ImageButton)findViewById(R.id.btn_tv_av);
        menuButton = (ImageButton)findViewById(R.id.btn_tv_menu);
        homeButton = (ImageButton)findViewById(R.id.btn_tv_home);
        tvBackButton = (ImageButton)findViewById(R.id.btn_tv_back);
        muteButton = (ImageButton)findViewById(R.id.btn_tv_mute);
        digit0Button = (ImageButton)findViewById(R.id.btn_tv_0);
        digit1Button = (ImageButton)findViewById(R.id.btn_tv_1);
        digit2Button = (ImageButton)findViewById(R.id.btn_tv_2);
        digit3Button = (ImageButton)findViewById(R.id.btn_tv_3);
        digit4Button = (ImageButton)findViewById(R.id.btn_tv_4);
        digit5Button = (ImageButton)findViewById(R.id.btn_tv_5);
        digit6Button = (ImageButton)findViewById(R.id.btn_tv_6);
        digit7Button = (ImageButton)findViewById(R.id.btn_tv_7);
        digit8Button = (ImageButton)findViewById(R.id.btn_tv_8);
        digit9Button = (ImageButton)findViewById(R.id.btn_tv_9);
        backspaceButton = (ImageButton)findViewById(R.id.btn_tv_backspace);
        changeButton = (ImageButton)findViewById(R.id.btn_tv_change);

        // Every one of the 27 key views shares keyClickListener, which tells them apart by id
        // through keyCodeForViewId.
        powerButton.setOnClickListener(keyClickListener);
        channelUpButton.setOnClickListener(keyClickListener);
        channelDownButton.setOnClickListener(keyClickListener);
        volumeUpButton.setOnClickListener(keyClickListener);
        volumeDownButton.setOnClickListener(keyClickListener);
        leftButton.setOnClickListener(keyClickListener);
        rightButton.setOnClickListener(keyClickListener);
        upButton.setOnClickListener(keyClickListener);
        downButton.setOnClickListener(keyClickListener);
        okButton.setOnClickListener(keyClickListener);
        avButton.setOnClickListener(keyClickListener);
        menuButton.setOnClickListener(keyClickListener);
        homeButton.setOnClickListener(keyClickListener);
        tvBackButton.setOnClickListener(keyClickListener);
        muteButton.setOnClickListener(keyClickListener);
        digit1Button.setOnClickListener(keyClickListener);
        digit2Button.setOnClickListener(keyClickListener);
        digit3Button.setOnClickListener(keyClickListener);
        digit4Button.setOnClickListener(keyClickListener);
        digit5Button.setOnClickListener(keyClickListener);
        digit6Button.setOnClickListener(keyClickListener);
        digit7Button.setOnClickListener(keyClickListener);
        digit8Button.setOnClickListener(keyClickListener);
        digit9Button.setOnClickListener(keyClickListener);
        digit0Button.setOnClickListener(keyClickListener);
        backspaceButton.setOnClickListener(keyClickListener);
        changeButton.setOnClickListener(keyClickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while training, which may take a while.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.ipc_setting_edit_tv);
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // Cleared before loading, so a missing intent index leaves it null.
        remote = null;
        loadRemoteFromIntent();
        bindViews();
        // The listener is registered before the serial is sent, so no reply can arrive before the
        // activity is listening.
        registerListener();

        if(remote != null) {
            // Sends the remote's serial, encoded with IntEncoder2, under command 118.
            byte[] data = IntEncoder2.intToBytes(remote.getSerial());
            DeviceSession dev = ActivityLiveView_v3.currentDevice2;
            // With no session the request is skipped and the screen stays open. A failed send
            // opens IOS_Dialog and closes this screen.
            if(dev != null && dev.sendIoCtrlRaw(118, data, data.length) < 0) {
    			
    			startActivity(new Intent(IPCSettingEditTrainTV.this,IOS_Dialog.class));
        		unregisterListener();
        		finish();
        	}
        }
    }

    @Override
    protected void onDestroy() {
        // Also runs after earlier unregisterListener calls in the close, save or failure paths.
        unregisterListener();
        super.onDestroy();
    }

    protected void loadRemoteFromIntent() {
        // The extra is used as an array index despite the local's name. The default of -1 means no
        // remote is loaded.
        int serial = getIntent().getIntExtra("intent_smartdevice_index", -1);
        if(serial >= 0) {
            remote = IPCSettingRemoteCtrl.smartDevices[serial];
        }
    }

    protected void registerListener() {
        // The session is looked up at call time. If currentDevice2 has changed since registration,
        // the removal targets the new session.
        DeviceSession dev = ActivityLiveView_v3.currentDevice2;
        if(dev == null) {
            return;
        }
        dev.addDataListener(this);
    }

    protected void unregisterListener() {
        DeviceSession dev = ActivityLiveView_v3.currentDevice2;
        if(dev == null) {
            return;
        }
        dev.removeDataListener(this);
    }
    /**
     * Maps each key view to its numeric code. For example, btn_tv_1 gives 7 and btn_tv_0 gives 17.
     * Ids not listed give -1.
     */
    private int keyCodeForViewId(int id) {
        switch (id) {
            case R.id.btn_tv_power: return 5;
            case R.id.btn_tv_av: return 18;
            case R.id.btn_tv_change: return 16;

            case R.id.btn_tv_0: return 17;
            case R.id.btn_tv_1: return 7;
            case R.id.btn_tv_2: return 8;
            case R.id.btn_tv_3: return 9;
            case R.id.btn_tv_4: return 10;
            case R.id.btn_tv_5: return 11;
            case R.id.btn_tv_6: return 12;
            case R.id.btn_tv_7: return 13;
            case R.id.btn_tv_8: return 14;
            case R.id.btn_tv_9: return 15;
            case R.id.btn_tv_backspace: return 37;

            case R.id.btn_tv_up: return 21;
            case R.id.btn_tv_down: return 24;
            case R.id.btn_tv_left: return 22;
            case R.id.btn_tv_right: return 23;
            case R.id.btn_tv_ok: return 20;
            case R.id.btn_tv_menu: return 2;
            case R.id.btn_tv_back: return 19;
            case R.id.btn_tv_home: return 25;

            case R.id.btn_tv_ch_inc: return 1;
            case R.id.btn_tv_ch_dec: return 3;
            case R.id.btn_tv_vol_inc: return 4;
            case R.id.btn_tv_vol_dec: return 0;
            case R.id.btn_tv_mute: return 6;
        }

        return -1;
    }
    
    /**
     * Builds a 24-byte request: the serial in bytes 0-3, the key code in bytes 4-7 and again in
     * 8-11, then 12 zero bytes.
     */
    private void sendKeyPacket(int keyCode) {
        if(remote == null) {
            return;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] data = new byte[] {0};
        byte[] keyCodeLE = ActivityMain.intToLeBytes(remote.getSerial());
        // Only the first four bytes of each encoded int are written.
        bos.write(keyCodeLE, 0, 4);
        keyCodeLE = ActivityMain.intToLeBytes(keyCode);
        bos.write(keyCodeLE, 0, 4);
        bos.write(keyCodeLE, 0, 4);
        // Writes the single zero byte 12 times to pad the request to its full length.
        for(int i = 0; i < 12; ++i) {
            bos.write(data, 0, data.length);
        }
        
        // Assumes a session exists. The key click that opened the dialog checked this, but the
        // session may have changed since.
        if(ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(155, bos.toByteArray(), bos.toByteArray().length) < 0) {
			
			startActivity(new Intent(this,IOS_Dialog.class));
    		unregisterListener();
    		finish();
    	}
    }

    private void sendTrainingRequest(int keyCode) {
        if(remote == null) {
            return;
        }
        // first and third carry the serial and key code that the 153 handler later compares
        // against.
        CounterRecord c = new CounterRecord();
        c.first = remote.getSerial();
        c.third = keyCode;
        byte[] data = c.toBytes();
        // A failed send closes the screen, as in sendKeyPacket.
        if(ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(152, data, data.length) < 0) {
			
			startActivity(new Intent(this,IOS_Dialog.class));
    		unregisterListener();
    		finish();
    	}
    }

}
