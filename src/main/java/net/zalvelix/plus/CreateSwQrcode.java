/*
 * Lets the user scan a 28-character QR code, checks it locally, asks the selected device about it,
 * then saves a named record built from it to that device. A tap on list row 0 opens
 * CaptureActivity, and onActivityResult checks the text, keeps it in scanResult and sends a 0x00D8
 * request built from characters 7..10. Replies reach onDataReceived, which posts them to
 * messageHandler. A 0x00D9 reply suggests a name and sets qrValid, Save sends an ExtendedRecord3
 * as 0x0084, and the 0x0085 reply shows the store result. A failed send or a 0x0065 message opens
 * IOS_Dialog and removes the listener.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import protocol.CardRecord2;
import protocol.ExtendedRecord3;
import protocol2.KeyEncoder;
import protocol2.QrTextDecoder;

public class CreateSwQrcode extends Activity implements AdapterView.OnItemClickListener, DataCallback {
  private Button closeButton = null;// 返回按钮
  private Button saveButton = null;// 保存按钮
  private EditText devNameInput = null;
  private List<String> itemNames = null;// 列表项名称
  private List<String> itemValues = null;// 列表项值
  private ListView itemList = null;// 触发器列表
  private LinearLayout addItemLayout = null;// 增加触发器Layout
  private TextView titleView = null;
  /**
   * Set only after a scan passes the length, number, zero-address and duplicate checks; Save
   * slices it, so it must hold 28 characters whenever qrValid is true.
   */
  private String scanResult = ""; //扫描结果
  /**
   * Holds the device type from the last 0x00D9 reply whose type starts with A to D.
   */
  private String scanPayload = ""; //扫描结果
  private int pendingIndex = 0;
  private int sendState = 0;  // 1 after a store result, 0 after a QR response
  /**
   * Becomes true only when a 0x00D9 reply maps to a non-empty name, and is cleared before each new
   * 0x00D8 request, so Save is refused until the reply for the current scan has arrived.
   */
  private boolean qrValid = false; // 有无有效二维码
  /**
   * Shared by the title view, the close button and the save button, and dispatched on the view id.
   */
  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.btn_back:
        case R.id.yc_btn_close:
          // The listener is removed before finishing so the session stops calling into a closed
          // screen.
          detachSession();
          finish();
          break;

        case R.id.yc_btn_save: {
          // Without a recognized code, Save shows a dialog whose OK closes the screen.
          if (!qrValid) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CreateSwQrcode.this);
            builder.setMessage(R.string.txt_qr_not_recognized_cannot_save);
            builder.setNeutralButton(CreateSwQrcode.this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                finish();
              }
            });
            builder.show();
            return;
          }
          // The record takes the typed name plus the scan fields, and byteC is always set to 2.
          ExtendedRecord3 ext_record2=new ExtendedRecord3();
                               if ((devNameInput.getText().toString()).length() == 0) {// if no input, then report
				AlertDialog.Builder builder = new AlertDialog.Builder(CreateSwQrcode.this);
                                builder.setMessage(R.string.dev_name_empty);//if the name is empty, then show the message
				builder.setNeutralButton(CreateSwQrcode.this.getText(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
                                builder.show();//show the message diablog
                                return;
				}
				else {
                                        ext_record2.setName(devNameInput.getText().toString());

                                // Slices the 28-character scan result by fixed offsets: 0..1,
                                // 1..2, 2..3, 3..5, 7..10, 10..18, 18..20 and 20..28. Characters
                                // 5..7 are not read here. The scan has checked that the fields
                                // these parseInt calls read are digits.
                                int swType = Integer.parseInt(scanResult.substring(0,1));
                                int key_codeC = Integer.parseInt(scanResult.substring(1,2));
                                ext_record2.setCodeC(scanResult.substring(1,2));

                                int key_typeB = Integer.parseInt(scanResult.substring(2,3));
                                ext_record2.setTypeB(scanResult.substring(2,3));

                                int key_bodyA = Integer.parseInt(scanResult.substring(3,5));
                                String small_key = scanResult.substring(7,10);
                                // tokenA gets the bytes of the same characters 7..10 that were
                                // encoded for the 0x00D8 request.
                                ext_record2.setTokenA(scanResult.substring(7,10).getBytes());

                                String big_key = scanResult.substring(10,18);
                                ext_record2.setHexValue(scanResult.substring(10,18));

                                String key_codeB = scanResult.substring(18,20);
                                ext_record2.setCodeB(scanResult.substring(18,20));

                                String key_tokenB = scanResult.substring(20,28);
                                ext_record2.setTokenB(scanResult.substring(20,28));
                //set the type C
                ext_record2.setByteC((byte)2);
				}

          // The serialized record is sent with its own length as the size argument.
          byte[] encoded = ext_record2.toBytes();

          int nRetSendIO = -1;
					// A negative selectedDevIndex means no device is chosen, so only a toast is
					// shown and nothing is sent.
					if (ActivityMain.selectedDevIndex < 0) {
						MessageUtils.showToast(CreateSwQrcode.this, CreateSwQrcode.this.getResources().getString(R.string.yc_err_invalid_index));
					} else {
            // A negative return means the send failed; on success the outcome arrives later as a
            // 0x0085 message.
            nRetSendIO = ActivityMain.devices.get(ActivityMain.selectedDevIndex).sendIoCtrlRaw(0x0084, encoded, encoded.length);
						if (nRetSendIO < 0) {
              // On a failed send, the disconnect dialog opens and this screen stops listening.
              startActivity(new Intent(CreateSwQrcode.this, IOS_Dialog.class));
              detachSession();
            }
					}
          break;
        }

        default:
          break;
      }
    }
  };

  /**
   * 用于监听接收到服务器返回的消息
   */
  private Handler messageHandler = new Handler() {
    @Override
    public void handleMessage(android.os.Message msg) {
      int type = msg.what;
      byte[] response = null;
      Bundle extras = msg.getData();
      if (null != extras) {
        response = extras.getByteArray("data");
      }

      switch (type) {
        // A 0x0065 message gets the same handling as a failed send.
        case 0x0065:
          startActivity(new Intent(CreateSwQrcode.this, IOS_Dialog.class));
          detachSession();
          break;
        case 0x0000D9:
          // A 0x00D9 reply with no data or fewer than 16 bytes is ignored and leaves sendState as
          // it was.
          if ((response != null) && (response.length >= 16)) {
            //response 也就是get扫描结果
            QrTextDecoder stResp = new QrTextDecoder(response);
            String devType =  stResp.getDevType();
            char typeChars[] = devType.toCharArray();
            // An empty type shows the not-recognized dialog; typeChars[0] is only read for a
            // non-empty type.
            if (devType.length() == 0) {
              qrValid = false;
              AlertDialog.Builder builder = new AlertDialog.Builder(CreateSwQrcode.this);
              builder.setMessage(R.string.txt_qr_not_recognized);
              builder.setNeutralButton(CreateSwQrcode.this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  finish();
                }
              });
              builder.show();
              return;
            } else if (typeChars[0] != 'A' && typeChars[0] != 'B' && typeChars[0] != 'C' && typeChars[0] != 'D' ) {
              /* 这段是软件foolproof部分，确保扫到正确的东西*/
              if(typeChars[0] == 'A'|| sendState != 0){
                // no warning after a store result

              } else{
                // Clearing qrValid here keeps Save refused after a wrong code.
                qrValid = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(CreateSwQrcode.this);
                builder.setMessage(R.string.not_Correct_QRcodr);
                builder.setNeutralButton(CreateSwQrcode.this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {

                  }
                });
                builder.show();
              }
            } else {
              scanPayload = devType;
              System.out.println("REQUEST_CODE_GETTEXT_BY_SCAN_QRCODE,stResp.getDevType()=" + devType);
              // An empty mapped name counts as not recognized.
              String devName = DevCodeMapper.get(devType);

              if (devName != "") {
                Random rand = new Random();
                // The suggested name is the mapped name followed by a number from 0 to 999; for
                // example, a mapped name "Door" with randomNum 427 gives "Door427".
                int randomNum = rand.nextInt(1000);
                qrValid = true;
                devNameInput.setText(devName+ randomNum);
                // A second row showing the recognized type is added to both parallel lists;
                // onItemClick removes row 1 before the next scan.
                itemNames.add(devName);
                itemValues.add("");
                ((AlarmQrcodeAdapter) itemList.getAdapter()).notifyDataSetChanged();
              } else {
                qrValid = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(CreateSwQrcode.this);
                builder.setMessage(R.string.txt_qr_not_recognized);
                builder.setNeutralButton(CreateSwQrcode.this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    finish();
                  }
                });
                builder.show();
              }
            }
            // Reached by every handled 0x00D9 reply except those taking the early return.
            sendState = 0;
          }
          break;

                case 0x0085:
                                // The reply is parsed from offset 0, and intC carries the result:
                                // 0 means stored, and -1 and -2 pick two error messages. Any other
                                // value shows the dialog without a message.
                                ExtendedRecord3 stResp = new ExtendedRecord3(response, 0);
                                int nRetSendIO = stResp.getIntC();
                                android.app.AlertDialog.Builder builder1 = new android.app.AlertDialog.Builder(CreateSwQrcode.this);
                                if (nRetSendIO == 0) {
                                                builder1.setMessage(R.string.Store_Success);
                                }
                                if (nRetSendIO == -1) {
                                                builder1.setMessage(R.string.QRcode_add_sumerror);
                                }
                                if (nRetSendIO == -2) {
                                                builder1.setMessage(R.string.QRcode_add_error);
                                }

                // OK closes the screen whatever the result was.
                builder1.setNeutralButton(CreateSwQrcode.this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int which) {
                                                                finish();
                                              }
                                    });
                // Marks that a store result came in, which silences the wrong-code warning for a
                // later reply.
                sendState = 1;
                builder1.show();
                break;

                default:
                        break;
      }

      super.handleMessage(msg);
    }
  };

  /**
   * The list starts with a single scan-prompt row that has an empty value. itemNames and
   * itemValues are parallel lists handed to the adapter, so they must be changed together and
   * followed by notifyDataSetChanged.
   */
  protected void initViews() {
    titleView = (TextView) findViewById(R.id.btn_back);
    titleView.setOnClickListener(clickListener);
    titleView.setTypeface(ActivityMain.typeface);
    closeButton = (Button) findViewById(R.id.yc_btn_close);
    saveButton = (Button) findViewById(R.id.yc_btn_save);
    closeButton.setOnClickListener(clickListener);
    saveButton.setOnClickListener(clickListener);
    devNameInput = (EditText) findViewById(R.id.yc_sw_dev_name);
    addItemLayout = (LinearLayout) findViewById(R.id.linearLayout_alarm_add_item);
    itemNames = new ArrayList<String>();
    itemNames.add(getResources().getString(R.string.txt_qrcode_scan));
    itemList = (ListView) findViewById(R.id.alarm_add_item);
    itemValues = new ArrayList<String>();
    itemValues.add("");
    AlarmQrcodeAdapter adapter2 = new AlarmQrcodeAdapter(this, itemNames,
        itemValues);
    itemList.setAdapter(adapter2);
    itemList.setOnItemClickListener(this);
  }

  /**
   * Registers with ActivityLiveView_v3.currentDevice2 when it exists; onActivityResult separately
   * registers on the selected entry of ActivityMain.devices.
   */
  protected void attachSession() {
    if (ActivityLiveView_v3.currentDevice2 == null) return;
    ActivityLiveView_v3.currentDevice2.addDataListener(this);
  }

  /**
   * Removes the listener only from ActivityLiveView_v3.currentDevice2; onDestroy removes it from
   * the selected device.
   */
  protected void detachSession() {
    if (ActivityLiveView_v3.currentDevice2 == null) return;
    ActivityLiveView_v3.currentDevice2.removeDataListener(this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 0 matches the startActivityForResult call in onItemClick, and the scanned text
    // comes from the SCAN_RESULT extra.
    if (requestCode == 0) {
      if (resultCode == RESULT_OK) {
        String contents = data.getStringExtra("SCAN_RESULT");
        // Text of any length other than 28 only shows the scan-error toast.
        if (contents.length() == 28) {
                if (ActivityMain.selectedDevIndex >= 0) {
                    // check duplication
                    {
                        int senAddr;
                        try {
                            // These parses only check that characters 0..5 and 20..28 read as
                            // decimal integers; only the last value is kept, as senAddr. For
                            // example, "12345678" gives 12345678.
                            Integer.parseInt(contents.substring(0, 1));
                            Integer.parseInt(contents.substring(1, 2));
                            Integer.parseInt(contents.substring(2, 3));
                            Integer.parseInt(contents.substring(3, 5));
                            senAddr = Integer.parseInt(contents.substring(20, 28));
                        } catch (NumberFormatException e) {
                            MessageUtils.showToast(this, getResources().getString(R.string.yc_err_qrcode_scan));
                            return;
                        }
                        //Here to check if it's 00000000
                        if (senAddr == 0) {
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(CreateSwQrcode.this);
                                builder.setMessage(R.string.add_fsk_ret_addr_invalid);
                                builder.setNeutralButton(CreateSwQrcode.this.getText(R.string.btn_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                                builder.show();//show the message diablog
                                return;
                        }

                       // Only pending records with mode 0 or 1 are compared. Their address is read
                       // little-endian from the first three bytes of dataB; for example, bytes
                       // 0x4E, 0x61, 0xBC give 0xBC614E = 12345678, which matches a scanned tail
                       // of "12345678". Three bytes reach at most 16777215, so a larger scanned
                       // value never matches.
                       if(ActivityMain.pendingMessages.size() > 0) {
                            boolean bDuplicated = false;
                            for (CardRecord2 rec : ActivityMain.pendingMessages)
                            {
                                if (rec.getMode() == 0 || rec.getMode() == 1)
                                {
                                    byte[] devAddr = rec.getDataB();
                                    int nDevAddr = 0;
                                    for (int i=0;i<3;i++)
                                        nDevAddr += ((int)devAddr[i] & 0xFF) << (i*8);
                                    if (senAddr == nDevAddr)
                                    {
                                        bDuplicated = true;
                                        break;
                                    }
                                }

                            }
                            // Like the zero-address case, the dialog only closes the screen on OK,
                            // and the request below is not sent.
                            if (bDuplicated) {
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(CreateSwQrcode.this);
                                builder.setMessage(R.string.add_fsk_ret_addr_duplicated);
                                builder.setNeutralButton(CreateSwQrcode.this.getText(R.string.btn_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                                builder.show();//show the message diablog
                                return;
                                }
                        }
                    }
          scanResult = contents;
          // Characters 7..10 are encoded and sent as a 0x00D8 request, whose reply is handled as
          // 0x00D9.
          String small_key = contents.substring(7,10);
          DeviceSession currentDevice2 = ActivityMain.devices.get(ActivityMain.selectedDevIndex);
                  // Registering here makes the reply reach onDataReceived even when currentDevice2
                  // was null at creation.
                  currentDevice2.addDataListener(this);
                  // Cleared before sending so Save waits for the reply to this scan.
                  qrValid = false;
                  byte[] bt = KeyEncoder.encode(small_key);
                  int nRetSendIO = currentDevice2.sendIoCtrlRaw(0x00D8, bt, bt.length);
          if (nRetSendIO < 0) {
            startActivity(new Intent(this, IOS_Dialog.class));
                    detachSession();
                    System.out.println("REQUEST_CODE_GETTEXT_BY_SCAN_QRCODE,nRetSendIO=" + nRetSendIO);
          }
                } else {
            MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
                }
        } else {
          MessageUtils.showToast(this, getResources().getString(R.string.yc_err_qrcode_scan));
        }
      }
    }
  }

  /**
   * The fullscreen flag is set before super.onCreate and keep-screen-on after it. initViews runs
   * before attachSession, so the views and lists exist before any reply can reach messageHandler.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // 禁止状态栏
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    super.onCreate(savedInstanceState);
    // 保持常亮
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.setting_sw_qrcode);// 使用当前布局文件
    initViews();
    attachSession();
  }

  @Override
  protected void onDestroy() {
    int SIndex = ActivityMain.selectedDevIndex;
    if (SIndex >= 0) {
      DeviceSession Session = ActivityMain.devices.get(SIndex);
      Session.removeDataListener(this);
        }
    super.onDestroy();
  }

  /**
   * 列表项点击事件响应
   *
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id) {
    // Only row 0 acts. It first drops the recognized-type row, if there is one, and then opens the
    // scanner only when a device is selected.
    switch (position) {
      case 0:
        if (1 < itemNames.size()) {
          itemNames.remove(1);
                    itemValues.remove(1);
                }
                int SIndex = ActivityMain.selectedDevIndex;
        if (SIndex < 0) {
          MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
          break;
        }
        startActivityForResult(new Intent(this, CaptureActivity.class), 0);
        break;

      default:
        break;
    }
  }

  /**
   * 接收到服务器返回的消息之后做出响应
   *
   */
  @Override
  public void onDataReceived(int ioType, Object handle, byte[] data) {
    // Each callback becomes one Message on messageHandler, with the io type in what, the handle in
    // obj and the bytes under the "data" key that handleMessage reads.
    android.os.Message msg = messageHandler.obtainMessage();
    msg.what = ioType;
    msg.obj = handle;
    //如果有收到消息就传递出去
    if (null != data) {
      Bundle bundle = new Bundle();
      bundle.putByteArray("data", data);
      msg.setData(bundle);
    }
    messageHandler.sendMessage(msg);
  }
}
