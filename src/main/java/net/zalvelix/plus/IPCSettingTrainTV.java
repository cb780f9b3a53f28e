/*
 * Screen for training and testing the keys of one remote-control device on the connected camera.
 * onCreate finds the CardRecord2 in ActivityLiveView_v3.currentDevice2.retryChannels whose serial
 * equals the intent's device id, then registers this activity as a data listener and requests the
 * key list. Replies reach onDataReceived and go into messageHandler as messages whose what is the
 * session id. Reply 119 rebuilds device.entries, and reply 153 marks a key as trained. A key
 * button is mapped through keyCodeForButton to the entry whose length equals that code, and a
 * dialog then sends a play request (155) or a train request (152). Save sends the edited label
 * (136).
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import protocol.BufferRecord;
import protocol.CardRecord2;
import protocol.CounterRecord;
import protocol.IntEncoder2;
import protocol.RangeHeader;

/**
 * While open, the activity is a listener on the shared static currentDevice2. Each path that
 * finishes through the code calls unregisterCallback, and onDestroy removes the listener again.
 */
public class IPCSettingTrainTV extends Activity implements DataCallback {
  private Button headerBackButton = null;
  private RelativeLayout rootLayout=null;

  Button channelUpButton;
  Button channelDownButton;
  Button volumeUpButton;
  Button volumeDownButton;
  Button leftButton;
  Button rightButton;
  Button upButton;
  Button downButton;
  Button okButton;

  ImageButton powerButton;
  ImageButton avButton;
  ImageButton menuButton;
  ImageButton homeButton;
  ImageButton backButton;
  ImageButton muteButton;
  ImageButton button0;
  ImageButton button1;
  ImageButton button2;
  ImageButton button3;
  ImageButton button4;
  ImageButton button5;
  ImageButton button6;
  ImageButton button7;
  ImageButton button8;
  ImageButton button9;
  ImageButton backspaceButton;
  ImageButton changeButton;

  /**
   * Save control; it shares actionClickListener with the header back button.
   */
  private TextView saveTextView=null;
  /**
   * Holds the device label; it is filled from device in bindViews and read again when saving.
   */
  private EditText remoteText;

  /**
   * Stays -1 until onCreate replaces it with the intent extra, which defaults to 0. It is matched
   * against CardRecord2 serials and is the first field of every request this screen sends.
   */
  private int deviceId=-1;
  /**
   * Stays null when currentDevice2 is null or no channel serial matches, and then key presses and
   * saving do nothing.
   */
  private CardRecord2 device =null;
  /**
   * Entry for the most recently pressed key, reset to null on every press before the lookup.
   */
  private BufferRecord selectedItem=null;
  /**
   * Kept in a field so the dialog buttons act on the code of the key pressed; a later key press
   * overwrites it.
   */
  private int keyCode;

  private View.OnClickListener actionClickListener = new View.OnClickListener(){
    @Override
    public void onClick(View v) {
      switch (v.getId()){
        case R.id.btn_back:{
          unregisterCallback();
          finish();
        }break;
        // An empty label only raises a warning. Otherwise a confirm dialog appears whose OK sits
        // in the negative slot and Cancel in the positive slot.
        case R.id.tv_btn_save:{
          if( ActivityLiveView_v3.currentDevice2 == null)
            return;
          String str=remoteText.getText().toString();
          if(str.length() == 0) {
            AlertDialog.Builder ad;
            ad = new AlertDialog.Builder(IPCSettingTrainTV.this);
            ad.setMessage(R.string.txt_name_empty);
            ad.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {

              }
            });
            ad.show();
          }
          else {
            AlertDialog.Builder ad;
            ad = new AlertDialog.Builder(IPCSettingTrainTV.this);
            ad.setTitle(getText(R.string.txt_save_appliance_title));
            ad.setMessage(R.string.txt_save_appliance);
            ad.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The screen closes after the send attempt even when it fails; sendDeviceName only
                // shows a toast in that case.
                sendDeviceName();

                unregisterCallback();
                finish();
              }
            });
            ad.setPositiveButton(R.string.btn_cancel,  new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {

              }
            });
            ad.create().show();
          }
        }break;
        default:
          break;
      }
    }
  };

  private View.OnClickListener keyClickListener = new View.OnClickListener(){
    @Override
    public void onClick(View v) {
      // All three guards must pass, so nothing happens until a 119 reply has filled
      // device.entries.
      if(device == null) return;
      if( ActivityLiveView_v3.currentDevice2 == null)
        return;

      if(device.entries == null) return;

      Integer key=(Integer) v.getTag();

      v.playSoundEffect(SoundEffectConstants.CLICK);
      Vibrator vibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
      // Gives 150 ms of vibration as feedback alongside the click sound.
      vibrator.vibrate(150);

      selectedItem=null;
      // Example: button 5 gives code 11, and the first entry whose length is 11 is chosen. If no
      // entry has that length, the method returns without a dialog.
      keyCode=keyCodeForButton(v.getId());
      for(BufferRecord item:device.entries) {
        if(item.length == keyCode) {
          selectedItem=item;
          break;
        }
      }

      if(selectedItem == null)
        return;

      AlertDialog.Builder ad;
      // A handled 153 reply sets type 1 on an entry. Such keys get play, train again and cancel
      // options, and any other type gets only train and cancel.
      if(selectedItem.type == 1) {
        ad = new AlertDialog.Builder(IPCSettingTrainTV.this);
        ad.setTitle(getText(R.string.txt_train_button_title));
        ad.setMessage(R.string.txt_train_button_trained);
        ad.setNegativeButton(getText(R.string.txt_train_button_play), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // keyCode is read when the button is tapped, not when the dialog was built.
            playStoredKey(keyCode);
          }
        });
        ad.setNeutralButton(getText(R.string.txt_train_button_again), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            retrainKey(keyCode);
          }
        });
        ad.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {

          }
        });
        ad.create().show();
      }
      else {
        ad = new AlertDialog.Builder(IPCSettingTrainTV.this);
        ad.setTitle(getText(R.string.txt_train_button_title));
        ad.setMessage(R.string.txt_train_button);
        ad.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            retrainKey(keyCode);
          }
        });
        ad.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {

          }
        });
        ad.create().show();
      }

    }
  };

  /**
   * Runs the device replies passed on by onDataReceived, so all dialogs and changes to
   * device.entries happen here.
   */
  private Handler messageHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      Bundle bundle=msg.getData();
      byte[] data=null;
      // Without a payload, data stays null and is still passed to the parsers below.
      if(bundle != null) {
        data = bundle.getByteArray("data");
      }

      switch(msg.what) {
        // result of a training request
        case 153: {
          // A nonzero fifth field means failure, and its value is shown next to the message. On
          // success, a reply whose first field is another device id is ignored. Otherwise the
          // entry whose length equals the third field gets type 1, so the next press of that key
          // offers Play.
          CounterRecord reply=new CounterRecord(data, 0);
          if(reply.fifth != 0) {
            AlertDialog.Builder ad;
            ad = new AlertDialog.Builder(IPCSettingTrainTV.this);
            ad.setMessage(getString(R.string.txt_train_button_failed) + " ret " + reply.fifth);
            ad.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {

              }
            });
            ad.show();
          }
          else
            if(reply.first == deviceId) {
              if(device.entries != null)
              for(BufferRecord item : device.entries) {
                if(item.length == reply.third) {
                  item.type = 1;
                  break;
                }
              }
              AlertDialog.Builder ad;
              ad = new AlertDialog.Builder(IPCSettingTrainTV.this);
              ad.setMessage(R.string.txt_train_button_ok);
              ad.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
              });
              ad.show();
            }
        }break;
        // list of the device's keys
        case 119: {
          // Any previous list is cleared and dropped before parsing, so a reply that cannot be
          // parsed leaves no old list behind.
          if(device != null) {
            if(device.entries != null) {
              for(BufferRecord item : device.entries) {
              }
              device.entries.clear();
              device.entries = null;
            }

            try {
              RangeHeader header = new RangeHeader(data);
              // A count of 0 or above 100 returns with entries still null. Example: total 3 reads
              // entries at offsets 12, 52 and 92.
              int total = header.getRangeEnd();
              if(total == 0 || total > 100)
                return;
              device.entries = new ArrayList<BufferRecord>();
              for(int i = 0; i < total; i++) {
                // entries of 40 bytes follow a 12-byte header
                BufferRecord item = new BufferRecord(data, i * 40 + 12);
                device.entries.add(item);
              }
            } catch(Exception e) {
              System.out.println("Exception: " + e);
            }
          }
        }break;
        case 101: {
          // The error dialog opens and the listener is removed, but this activity is not finished
          // here.
          startActivity(new Intent(IPCSettingTrainTV.this, IOS_Dialog.class));
          unregisterCallback();
        }break;
        default:
          break;
      }

      // Called for every message, whether or not a case above handled it.
      super.handleMessage(msg);
    }
  };

  /**
   * Maps a view id to the key code compared with BufferRecord.length. Ids not listed give -1,
   * which can only match an entry whose length is -1.
   */
  private int keyCodeForButton(int buttonId) {
    switch(buttonId) {
      case R.id.btn_tv_0:
        return 17;
      case R.id.btn_tv_1:
        return 7;
      case R.id.btn_tv_2:
        return 8;
      case R.id.btn_tv_3:
        return 9;
      case R.id.btn_tv_4:
        return 10;
      case R.id.btn_tv_5:
        return 11;
      case R.id.btn_tv_6:
        return 12;
      case R.id.btn_tv_7:
        return 13;
      case R.id.btn_tv_8:
        return 14;
      case R.id.btn_tv_9:
        return 15;

      case R.id.btn_tv_ch_inc:
        return 1;
      case R.id.btn_tv_ch_dec:
        return 3;
      case R.id.btn_tv_vol_inc:
        return 4;
      case R.id.btn_tv_vol_dec:
        return 0;

      case R.id.btn_tv_up:
        return 21;
      case R.id.btn_tv_down:
        return 24;
      case R.id.btn_tv_left:
        return 22;
      case R.id.btn_tv_right:
        return 23;

      case R.id.btn_tv_ok:
        return 20;
      case R.id.btn_tv_av:
        return 18;
      case R.id.btn_tv_menu:
        return 2;
      case R.id.btn_tv_home:
        return 25;
      case R.id.btn_tv_back:
        return 19;
      case R.id.btn_tv_mute:
        return 6;
      case R.id.btn_tv_power:
        return 5;

      case R.id.btn_tv_backspace:
        return 37;
      case R.id.btn_tv_change:
        return 16;
    }
    return -1;
  }

  /**
   * The payload is three 4-byte values from intToLeBytes (device id, then the code twice) followed
   * by 12 zero bytes, 24 bytes in all. It uses currentDevice2 without a null check, relying on the
   * check in keyClickListener before the dialog opened.
   */
  private void playStoredKey(int channel) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    byte[] zero = { (byte) 0x00 };
    o.write(ActivityMain.intToLeBytes(deviceId), 0, 4);
    o.write(ActivityMain.intToLeBytes(channel), 0, 4);
    o.write(ActivityMain.intToLeBytes(channel), 0, 4);
    for(int i = 0; i < 12; i++)
      o.write(zero, 0, 1);

    // A negative send result opens the error dialog, removes the listener and closes this screen.
    if(ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(155, o.toByteArray(), o.toByteArray().length) < 0) {
      startActivity(new Intent(IPCSettingTrainTV.this, IOS_Dialog.class));
      unregisterCallback();
      finish();
    }
  }

  /**
   * Only the first and third fields are set here. The 153 reply is checked on the same two fields
   * to find the device and the key to mark as trained.
   */
  private void retrainKey(int channel) {
    CounterRecord record = new CounterRecord();
    record.first = deviceId;
    record.third = channel;
    byte[] params = record.toBytes();

    if(ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(152, params, params.length) < 0) {
      startActivity(new Intent(IPCSettingTrainTV.this, IOS_Dialog.class));
      unregisterCallback();
      finish();
    }
  }

  /**
   * The label is written into the shared device record before sending, so it stays changed in
   * memory even if the send fails.
   */
  private void sendDeviceName() {
    if(device == null || ActivityLiveView_v3.currentDevice2 == null) return;

    String str = remoteText.getText().toString();
    device.setLabel(str);
    byte[] params = device.toBytes();

    if( ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(136, params, params.length) < 0) {
      MessageUtils.showToast(IPCSettingTrainTV.this, getResources().getString(R.string.yc_err_send_io));
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Fullscreen is requested before setContentView builds the layout.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.ipc_setting_train_tv_v2);

    Intent intent=getIntent();
    deviceId=intent.getIntExtra("intent_device_id", 0);

    device =null;
    selectedItem=null;

    // Searches the channel list for a serial equal to deviceId; with no match, device stays null.
    if(ActivityLiveView_v3.currentDevice2 != null) {
      for(CardRecord2 item:ActivityLiveView_v3.currentDevice2.retryChannels) {
        if(item.getSerial() == deviceId) {
          device =item;
          break;
        }
      }
    }

    // bindViews must run after the lookup because it copies device's label into remoteText. The
    // listener is registered before the request below goes out, so a reply to it can reach
    // onDataReceived.
    bindViews();
    registerCallback();

    // The request carries only the device id bytes. It is skipped when currentDevice2 is null, so
    // the key list is never loaded in that case.
    byte[] params = IntEncoder2.intToBytes(deviceId);
    if(ActivityLiveView_v3.currentDevice2 != null && ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(118, params, params.length) < 0) {
      startActivity(new Intent(IPCSettingTrainTV.this, IOS_Dialog.class));
      unregisterCallback();
      finish();
    }
  }

  @Override
  protected void onDestroy() {
    // Covers exits that bypass unregisterCallback, such as the system back key.
    if(ActivityLiveView_v3.currentDevice2 != null) {
      ActivityLiveView_v3.currentDevice2.removeDataListener(this);
    }
    super.onDestroy();
  }

  @Override
  public void onDataReceived(int sessionId, Object value, byte[] data) {
    // The session id becomes msg.what, and the payload goes into the bundle under "data", the key
    // handleMessage reads. When data is null no bundle is set, and the handler then reads null.
    Message msg = messageHandler.obtainMessage();
    msg.what = sessionId;
    msg.obj = value;

    if(data != null) {
      Bundle bundle = new Bundle();
      bundle.putByteArray("data", data);
      msg.setData(bundle);
    }

    messageHandler.sendMessage(msg);
  }

  protected void bindViews(){
    headerBackButton = (Button) findViewById(R.id.btn_back);
    headerBackButton.setOnClickListener(actionClickListener);

    // The custom typeface from ActivityMain applies only to the save control.
    saveTextView=(TextView) findViewById(R.id.tv_btn_save);
    saveTextView.setTypeface(ActivityMain.typeface);
    saveTextView.setOnClickListener(actionClickListener);

    channelUpButton=(Button) findViewById(R.id.btn_tv_ch_inc);
    channelDownButton=(Button) findViewById(R.id.btn_tv_ch_dec);
    volumeUpButton=(Button) findViewById(R.id.btn_tv_vol_inc);
    volumeDownButton=(Button) findViewById(R.id.btn_tv_vol_dec);
    powerButton=(ImageButton) findViewById(R.id.btn_tv_power);

    leftButton=(Button) findViewById(R.id.btn_tv_left);
    rightButton=(Button) findViewById(R.id.btn_tv_right);
    upButton=(Button) findViewById(R.id.btn_tv_up);
    downButton=(Button) findViewById(R.id.btn_tv_down);
    okButton=(Button) findViewById(R.id.btn_tv_ok);

    avButton=(ImageButton) findViewById(R.id.btn_tv_av);
    menuButton=(ImageButton) findViewById(R.id.btn_tv_menu);
    homeButton=(ImageButton) findViewById(R.id.btn_tv_home);
    backButton=(ImageButton) findViewById(R.id.btn_tv_back);
    muteButton=(ImageButton) findViewById(R.id.btn_tv_mute);

    button0=(ImageButton) findViewById(R.id.btn_tv_0);
    button1=(ImageButton) findViewById(R.id.btn_tv_1);
    button2=(ImageButton) findViewById(R.id.btn_tv_2);
    button3=(ImageButton) findViewById(R.id.btn_tv_3);
    button4=(ImageButton) findViewById(R.id.btn_tv_4);
    button5=(ImageButton) findViewById(R.id.btn_tv_5);
    button6=(ImageButton) findViewById(R.id.btn_tv_6);
    button7=(ImageButton) findViewById(R.id.btn_tv_7);
    button8=(ImageButton) findViewById(R.id.btn_tv_8);
    button9=(ImageButton) findViewById(R.id.btn_tv_9);
    backspaceButton=(ImageButton) findViewById(R.id.btn_tv_backspace);
    changeButton=(ImageButton) findViewById(R.id.btn_tv_change);

    // Every key button shares one listener, which tells them apart by view id through
    // keyCodeForButton.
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
    backButton.setOnClickListener(keyClickListener);
    muteButton.setOnClickListener(keyClickListener);
    button1.setOnClickListener(keyClickListener);
    button2.setOnClickListener(keyClickListener);
    button3.setOnClickListener(keyClickListener);
    button4.setOnClickListener(keyClickListener);
    button5.setOnClickListener(keyClickListener);
    button6.setOnClickListener(keyClickListener);
    button7.setOnClickListener(keyClickListener);
    button8.setOnClickListener(keyClickListener);
    button9.setOnClickListener(keyClickListener);
    button0.setOnClickListener(keyClickListener);
    backspaceButton.setOnClickListener(keyClickListener);
    changeButton.setOnClickListener(keyClickListener);

    remoteText = (EditText) findViewById(R.id.remote_text);
    // With no matching device the label field starts empty.
    if(device != null) {
      remoteText.setText(device.getLabel());
    }
  }

  /**
   * Does nothing when there is no current device, and in that case no replies reach this screen.
   */
  protected void registerCallback(){
    if(ActivityLiveView_v3.currentDevice2 == null){
      return;
    }
    ActivityLiveView_v3.currentDevice2.addDataListener(this);
  }

  /**
   * Guarded the same way as registerCallback, so it is safe to call on every exit path.
   */
  protected void unregisterCallback(){
    if(ActivityLiveView_v3.currentDevice2 == null){
      return;
    }
    ActivityLiveView_v3.currentDevice2.removeDataListener(this);
  }
}
