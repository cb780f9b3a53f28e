/*
 * Lets the user add an appliance to a device by choosing a type and a brand, trying candidate
 * codes one by one, and saving the chosen one. Step 1 sets deviceType from a list dialog. Step 2
 * opens a brand list; its result sends a 132 bind packet, preceded by a 134 key-code packet if a
 * record already exists. The device answers with a 133 record, which resets the code position and
 * shows the training area; for the AC type the activity also sends 148 and later reads the code
 * count from the 149 reply. Train, next and prev send the code at brandIndex with 150, and save
 * sends 136 and closes. Device replies enter through onDataReceived and go to a handler keyed by
 * command number, and the listener is attached in onResume and removed in onPause.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.app.AlertDialog;

import java.util.Arrays;

import protocol.CardRecord2;
import protocol.FrameEncoder20;
import protocol.ShortFrameEncoder;

public class IPCSettingRemoteCtrlAddByCode
        extends Activity implements DataCallback, View.OnClickListener {
    /**
     * -1 means no type is chosen. Otherwise it is the position tapped in the
     * ELECTRIC_TYPE_LIST_CODE dialog, compared with the TYPE_ constants and used as an index into
     * string arrays.
     */
    private int deviceType;
    private Button backButton;
    private Button closeButton;
    private Button saveButton;
    private Button nextButton;
    private Button prevButton;
    private Button directionButton;

    private TextView countText;
    private EditText nameEdit;
    private ImageButton trainButton;
    private LinearLayout trainLayout;
    private LinearLayout step1Layout;
    private LinearLayout step2Layout;
    private TextView typeText;
    private TextView brandText;

    /**
     * Counts from the launching intent, 0 when absent, used only to number the default name as
     * count + 1.
     */
    private int tvNumber;
    private int dvdNumber;
    private int acNumber;
    /**
     * The order TV=0, AC=1, DVD=2 matches the type-list positions, and toProtocolType passes these
     * values through unchanged.
     */
    private final int TYPE_TV = 0;
    private final int TYPE_AC = 1;
    private final int TYPE_DVD = 2;
    /**
     * Stays -1 until a 133 record arrives, then holds its serial. It is sent with 134 when the
     * screen is left or before a new bind.
     */
    private int keyCode;
    /**
     * Upper bound for stepping through codes. showTrainStep sets it for TV and DVD, and the 149
     * reply sets it for AC.
     */
    private int codeCount;
    /**
     * Null until the first 133 reply. The handler assigns it before showTrainStep makes the
     * training area visible, so the visibility checks in checkTypeSelected and trySave keep later
     * uses off a null packet.
     */
    private CardRecord2 packet;
    /**
     * 0-based position of the code being tried. currentIndex is the 1-based value shown, and every
     * change keeps currentIndex equal to brandIndex + 1.
     */
    private int brandIndex;
    private int currentIndex;
    /**
     * -1 until startLearning runs. It is later saved as the record's sizeX.
     */
    private int selectedCode;

    /**
     * Captured once in initState and used for all sends, while attachDevice and releaseDevice look
     * the device up again by selectedDevIndex.
     */
    private DeviceSession connection;

    /**
     * Registers this activity for device data. Called from onResume and paired with releaseDevice,
     * and with a negative index it only shows a toast.
     */
    private void attachDevice() {
        if (ActivityMain.selectedDevIndex < 0) {
            MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
            return;
        }
        final int n = ActivityMain.selectedDevIndex;
        ActivityMain.devices.get(n).addDataListener(this);
    }

    private void bindViews() {
        this.backButton = (Button) findViewById(R.id.btn_back);
        this.backButton.setOnClickListener(this);
        this.closeButton = (Button) findViewById(R.id.btn_close);
        this.closeButton.setOnClickListener(this);
        this.saveButton = (Button) findViewById(R.id.btn_save);
        this.saveButton.setOnClickListener(this);
        this.nextButton = (Button) findViewById(R.id.btn_next);
        this.nextButton.setOnClickListener(this);
        this.prevButton = (Button) findViewById(R.id.btn_prev);
        this.prevButton.setOnClickListener(this);
        this.directionButton = (Button) findViewById(R.id.btn_set_direction);
        this.directionButton.setOnClickListener(this);
        this.trainButton = (ImageButton) findViewById(R.id.btn_train);
        this.trainButton.setOnClickListener(this);
        this.trainLayout = (LinearLayout) findViewById(R.id.ll_train);
        this.nameEdit = (EditText) findViewById(R.id.et_name);
        this.countText = (TextView) findViewById(R.id.tv_train_txt_num);
        this.step1Layout = (LinearLayout) findViewById(R.id.ll_step1);
        this.step1Layout.setOnClickListener(this);
        this.step2Layout = (LinearLayout) findViewById(R.id.ll_step2);
        this.step2Layout.setOnClickListener(this);
        this.typeText = (TextView) findViewById(R.id.tv_type);
        this.brandText = (TextView) findViewById(R.id.tv_brand);
    }

    /**
     * Guards train, next, prev and direction, and shows a dialog and returns false when a
     * precondition is unmet.
     */
    private boolean checkTypeSelected() {
        // The training area stays hidden until a record from the device has been shown, so both a type and a received record are required.
        if (this.deviceType == -1 || this.trainLayout.getVisibility() == View.GONE) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            AlertDialog.Builder messageBuilder = builder.setMessage(this.getString(R.string.select_type_first)).setPositiveButton(R.string.btn_ok, null);
            // The style is applied after show() because
            // buttons exist only then.
            messageBuilder.show().getButton(DialogInterface.BUTTON_POSITIVE).setTextAppearance(this, R.style.MyCustomTabTextAppearance);
            return false;
        }
        return true;
    }

    /**
     * Maps a brand name to the lookup index for the current type, giving -1 when no type is
     * chosen.
     */
    private int findBrandIndex(final String s) {
        final int deviceType = this.deviceType;
        if (deviceType == this.TYPE_TV) {
            return IPCSettingRemoteCtrl.irCode.getTvBrandIndex(s);
        }
        if (deviceType == this.TYPE_DVD) {
            return IPCSettingRemoteCtrl.irCode.getDvdBrandIndex(s);
        }
        if (deviceType == this.TYPE_AC) {
            return IPCSettingRemoteCtrl.irCode.getAcBrandIndex(s);
        }
        return -1;
    }

    /**
     * Resets selection state to "nothing chosen" and binds the connection for the currently
     * selected device.
     */
    private void initState() {
        this.deviceType = -1;
        this.keyCode = -1;
        this.brandIndex = 0;
        this.currentIndex = 1;
        this.selectedCode = -1;
        this.connection = ActivityMain.devices.get(ActivityMain.selectedDevIndex);
    }

    private void readIntentExtras(final Intent intent) {
        this.tvNumber = intent.getIntExtra("TV_number", 0);
        this.dvdNumber = intent.getIntExtra("DVD_number", 0);
        this.acNumber = intent.getIntExtra("AC_number", 0);
    }

    private void releaseDevice() {
        if (ActivityMain.selectedDevIndex < 0) {
            MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
            return;
        }
        final int n = ActivityMain.selectedDevIndex;
        ActivityMain.devices.get(n).removeDataListener(this);
    }

    /**
     * Builds a fresh record with mode 3 and sends it as command 132. The brand index is truncated
     * to a short in limitA, and on failure only a toast is shown.
     */
    private void sendBindPacket(final String label, int cardType, final int n) {
        final CardRecord2 cardRecord2 = new CardRecord2();
        cardRecord2.setLabel(label);
        cardRecord2.setCardType((byte) cardType);
        cardRecord2.setLimitA((short) n);
        cardRecord2.setMode((byte) 3);
        if (this.connection.sendIoCtrlRaw(132, cardRecord2.toBytes(), cardRecord2.toBytes().length) < 0) {
            MessageUtils.showToast(this, this.getResources().getString(R.string.yc_err_send_io));
        }
    }

    /**
     * Command 148 carries the serial, card type and limitA of the received record, and the
     * device's count reply comes back as 149.
     */
    private void sendCodeFrame(final int n, final int n2, final int n3) {
        if (this.connection.sendIoCtrlRaw(148, ShortFrameEncoder.encode(n, n2, n3), ShortFrameEncoder.encode(n, n2, n3).length) < 0) {
            MessageUtils.showToast(this, this.getResources().getString(R.string.yc_err_send_io));
        }
    }

    /**
     * Command 134 carries an 8-byte payload: the bytes of keyCode at the start and zero padding
     * after them.
     */
    private void sendKeyCode() {
        final byte[] bytes = new byte[8];
        Arrays.fill(bytes, (byte) 0);
        final byte[] intToBytes = ByteConverter.intToBytes(this.keyCode);
        System.arraycopy(intToBytes, 0, bytes, 0, intToBytes.length);
        if (this.connection.sendIoCtrlRaw(134, bytes, bytes.length) < 0) {
            MessageUtils.showToast(this, this.getResources().getString(R.string.yc_err_send_io));
        }
    }

    /**
     * Reuses the record received in 133 and overwrites the name, the tried code (sizeX), the code
     * position (limitC) and the mode before sending command 136. The caller must have a record,
     * which trySave ensures through the visibility check.
     */
    private void sendSaveRequest() {
        this.packet.setLabel(this.nameEdit.getText().toString());
        this.packet.setSizeX((short) this.selectedCode);
        this.packet.setLimitC((short) this.brandIndex);
        final CardRecord2 packet = this.packet;
        packet.setLimitA((short) packet.getLimitA());
        this.packet.setMode((byte) 3);
        if (this.connection.sendIoCtrlRaw(136, this.packet.toBytes(), this.packet.toBytes().length) < 0) {
            MessageUtils.showToast(this, this.getResources().getString(R.string.yc_err_send_io));
        }
    }

    /**
     * Shows position over total, e.g. currentIndex 1 and n 12 give "1/12".
     */
    private void setCountLabel(final int n) {
        final TextView countText = this.countText;
        StringBuilder sb = new StringBuilder();
        sb.append(this.currentIndex);
        sb.append("/");
        sb.append(n);
        countText.setText(sb.toString());
    }

    /**
     * Called with the received record's limitA. It shows the training area, picks the icon and
     * default name for the type, and refreshes the counter.
     */
    private void showTrainStep(int n) {
        if (this.trainLayout == null) {
            return;
        }
        this.trainLayout.setVisibility(View.VISIBLE);
        this.findViewById(R.id.id_tv_name_tip).setVisibility(View.VISIBLE);
        final TextView textView = (TextView) this.findViewById(R.id.tv_train_tip);
        // Indexing by deviceType requires a chosen type from 0 to 2.
        textView.setText(this.getResources().getStringArray(R.array.yc_train_tip_array)[this.deviceType]);
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.btn_train);
        final int deviceType = this.deviceType;
        if (deviceType == this.TYPE_TV) {
            // The count is looked up with the incoming argument before n is reused below for the
            // name number.
            this.codeCount = IPCSettingRemoteCtrl.irCode.getTvCodeCount(n);
            imageButton.setImageResource(R.drawable.tv01_07);
            final EditText nameEdit = this.nameEdit;
            final StringBuilder sb = new StringBuilder();
            sb.append(this.getResources().getStringArray(R.array.ELECTRIC_TYPE_LIST_CODE)[this.deviceType]);
            // The default name is the type label plus tvNumber + 1, so with tvNumber 2 the name
            // ends in "3".
            n = this.tvNumber;
            sb.append(n + 1);
            nameEdit.setText(sb.toString());
        }
        else if (deviceType == this.TYPE_DVD) {
            this.codeCount = IPCSettingRemoteCtrl.irCode.getDvdCodeCount(n);
            imageButton.setImageResource(R.drawable.dvd_ejct);
            final EditText nameEdit2 = this.nameEdit;
            final StringBuilder sb2 = new StringBuilder();
            sb2.append(this.getResources().getStringArray(R.array.ELECTRIC_TYPE_LIST_CODE)[this.deviceType]);
            n = this.dvdNumber;
            sb2.append(n + 1);
            nameEdit2.setText(sb2.toString());
        }
        else if (deviceType == this.TYPE_AC) {
            // The AC's code count comes from the 149 reply to the 148 sent for its record.
            imageButton.setImageResource(R.drawable.io);
            final EditText nameEdit3 = this.nameEdit;
            final StringBuilder sb3 = new StringBuilder();
            sb3.append(this.getResources().getStringArray(R.array.ELECTRIC_TYPE_LIST_CODE)[this.deviceType]);
            n = this.acNumber;
            sb3.append(n + 1);
            nameEdit3.setText(sb3.toString());
        }
        // For AC this still shows the previous codeCount until the 149 reply updates the label.
        final TextView countText = this.countText;
        final StringBuilder sb4 = new StringBuilder();
        sb4.append(this.currentIndex);
        sb4.append("/");
        sb4.append(this.codeCount);
        countText.setText(sb4.toString());
    }

    /**
     * Sends the code at brandIndex to the device for testing; the AC type always sends code 0 and
     * an unknown type sends nothing.
     */
    private void startLearning() {
        int sendIrKey;
        final int deviceType = this.deviceType;
        if (deviceType == this.TYPE_TV) {
            sendIrKey = IPCSettingRemoteCtrl.sendIrKey(this.packet.getLimitA(), this.brandIndex);
        }
        else if (deviceType == this.TYPE_DVD) {
            sendIrKey = IPCSettingRemoteCtrl.queryIrCode(this.packet.getLimitA(), this.brandIndex);
        }
        else if (deviceType == this.TYPE_AC) {
            sendIrKey = 0;
        }
        else {
            return;
        }
        // selectedCode is recorded before sending, so a later save stores the last code tried.
        this.selectedCode = sendIrKey;
        ActivityMain.vibrator.vibrate(150L);
        // The frame combines the record's serial and card type with the total count, the current
        // position and the chosen code.
        final byte[] encode = FrameEncoder20.encode(this.packet.getSerial(), this.packet.getCardTypeUnsigned(), this.codeCount, this.brandIndex, this.selectedCode);
        // A failed send opens the error dialog and detaches the listener, which is stronger than
        // the toast used for the other commands.
        if (this.connection.sendIoCtrlRaw(150, encode, encode.length) < 0) {
            this.startActivity(new Intent(this, IOS_Dialog.class));
            this.releaseDevice();
        }
    }

    /**
     * There are three outcomes: no type gives the type dialog, a visible training area saves and
     * closes, and otherwise the brand dialog is shown. The value 8 equals View.GONE.
     */
    private void trySave() {
        if (this.deviceType == -1) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            AlertDialog.Builder messageBuilder = builder.setMessage(this.getString(R.string.select_type_first)).setPositiveButton(R.string.btn_ok, null);
            messageBuilder.show().getButton(DialogInterface.BUTTON_POSITIVE).setTextAppearance(this, R.style.MyCustomTabTextAppearance);
            return;
        }
        if (this.trainLayout.getVisibility() != 8) {
            this.sendSaveRequest();
            // Detaches before finish so no replies are handled for a closing screen.
            this.releaseDevice();
            this.finish();
            return;
        }
        final AlertDialog.Builder brandBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        AlertDialog.Builder brandMessageBuilder = brandBuilder.setMessage(this.getString(R.string.select_brand_first)).setPositiveButton(R.string.btn_ok, null);
        brandMessageBuilder.show().getButton(DialogInterface.BUTTON_POSITIVE).setTextAppearance(this, R.style.MyCustomTabTextAppearance);
    }

    /**
     * Maps 0, 1 and 2 to themselves and any other value to 0; e.g. 2 gives 2, and -1 gives 0.
     */
    private int toProtocolType(final int n) {
        final int n2 = 2;
        int n3;
        if (n == 0) {
            n3 = 0;
        }
        else {
            final int n4 = 1;
            if (n == n4) {
                n3 = n4;
            }
            else {
                n3 = 0;
                if (n == 2) {
                    n3 = n2;
                }
            }
        }
        return n3;
    }

    /**
     * Only request 14 with result code 2 is handled, and it reads the brand name from the
     * "selectBrand" extra.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 14 && resultCode == 2) {
            String stringExtra = intent.getStringExtra("selectBrand");
            this.brandText.setText(stringExtra);
            // A record from an earlier bind is released with its key code before the new bind is
            // sent.
            if (this.keyCode != -1) {
                this.sendKeyCode();
            }
            // The bind uses the current name text, the protocol type and the brand's lookup index,
            // and the device's 133 reply then drives the handler.
            this.sendBindPacket(this.nameEdit.getText().toString(), this.toProtocolType(this.deviceType), this.findBrandIndex(stringExtra));
        }
    }

    /**
     * Created with the activity, so messages run on the thread that constructed it, where the view
     * updates below are allowed. message.what is the device command number.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message message) {
            final Bundle data = message.getData();
            // Stays null when the message carried no payload.
            byte[] dataBytes = null;
            if (data != null) {
                dataBytes = message.getData().getByteArray("data");
            }
            int what = message.what;
            if (what != 101) {
                if (what != 133) {
                    if (what == 149) {
                        // The code count is read as an int at byte offset 8 of the 149 payload.
                        codeCount = ByteConverter.readInt(dataBytes, 8);
                        setCountLabel(ByteConverter.readInt(dataBytes, 8));
                    }
                }
                else {
                    // A new record restarts stepping at the first code, shown as "1/count".
                    brandIndex = 0;
                    currentIndex = 1;
                    packet = new CardRecord2(dataBytes, 0, true);
                    keyCode = packet.getSerial();
                    // Card types 0, 1 and 2 show the training area, and any other type leaves the
                    // screen unchanged.
                    if (packet.getCardTypeUnsigned() == 0) {
                        showTrainStep(packet.getLimitA());
                    }
                    else if (packet.getCardTypeUnsigned() == 1) {
                        // The AC record needs its code count from the device, so 148 is sent
                        // before the training step is shown.
                        IPCSettingRemoteCtrlAddByCode.this.sendCodeFrame(packet.getSerial(), packet.getCardTypeUnsigned(), packet.getLimitA());
                        showTrainStep(packet.getLimitA());
                    }
                    else if (packet.getCardTypeUnsigned() == 2) {
                        showTrainStep(packet.getLimitA());
                    }
                }
            }
            else {
                // Command 101 opens the error dialog and stops listening.
                IPCSettingRemoteCtrlAddByCode.this.startActivity(new Intent(IPCSettingRemoteCtrlAddByCode.this, IOS_Dialog.class));
                IPCSettingRemoteCtrlAddByCode.this.releaseDevice();
            }
            super.handleMessage(message);
        }
    };

    @Override
    public void onClick(View btn) {
        // Next and prev change the position and then break to startLearning, train breaks
        // directly, and every other case returns.
        switch (btn.getId()) {
            case R.id.btn_next: {
                if (this.checkTypeSelected()) {
                    // This keeps brandIndex at codeCount - 1 or below. With codeCount 3, next
                    // stops at index 2 showing "3/3", and with codeCount 0 it never moves.
                    if (this.brandIndex < this.codeCount - 1) {
                        ++this.brandIndex;
                        ++this.currentIndex;
                        this.countText.setText(String.valueOf(this.currentIndex) + "/" + this.codeCount);
                        break;
                    }
                }
                // At the bound, or when the check fails, nothing is sent.
                return;
            }
            case R.id.btn_set_direction: {
                if (!this.checkTypeSelected()) {
                    return;
                }
                // Passes the current name and the record's serial, and checkTypeSelected has
                // already ensured packet is set.
                new CameraSnapDialog(this, this.nameEdit.getText().toString(), this.packet.getSerial()).show();
                return;
            }
            case R.id.btn_close:
            case R.id.btn_back: {
                ActivityMain.vibrator.vibrate(150L);
                // The received record's key code is sent back before leaving, when one exists.
                if (this.keyCode != -1) {
                    this.sendKeyCode();
                }
                this.finish();
                return;
            }
            case R.id.btn_train: {
                if (!this.checkTypeSelected()) {
                    return;
                }
                break;
            }
            case R.id.btn_save: {
                ActivityMain.vibrator.vibrate(150L);
                this.trySave();
                return;
            }
            case R.id.btn_prev: {
                if (this.checkTypeSelected()) {
                    // Prev stops at index 0, so currentIndex never drops below 1.
                    if (this.brandIndex > 0) {
                        --this.brandIndex;
                        --this.currentIndex;
                        this.countText.setText(String.valueOf(this.currentIndex) + "/" + this.codeCount);
                        break;
                    }
                }
                return;
            }
            case R.id.ll_step1: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
                // The list preselects the current deviceType (-1 checks none), and each tap
                // assigns deviceType at once, before OK is pressed.
                builder.setTitle(this.getText(R.string.yc_remotectrler_item1)).setSingleChoiceItems(this.getResources().getStringArray(R.array.ELECTRIC_TYPE_LIST_CODE), this.deviceType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int deviceType) {
                        IPCSettingRemoteCtrlAddByCode.this.deviceType = deviceType;
                    }
                }).setPositiveButton(this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        // OK only refreshes the type label, and does nothing while no item has
                        // been tapped.
                        if (IPCSettingRemoteCtrlAddByCode.this.deviceType == -1) {
                            return;
                        }
                        IPCSettingRemoteCtrlAddByCode.this.typeText.setText(IPCSettingRemoteCtrlAddByCode.this.getResources().getStringArray(R.array.ELECTRIC_TYPE_LIST_CODE)[IPCSettingRemoteCtrlAddByCode.this.deviceType]);
                    }
                }).setNegativeButton(this.getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                    }
                });
                final AlertDialog dialog = builder.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextAppearance(this, R.style.MyCustomTabTextAppearance);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextAppearance(this, R.style.MyCustomTabTextAppearance);
                return;
            }
            case R.id.ll_step2: {
                // The brand list depends on the type, so step 2 is refused until step 1 is done.
                if (this.deviceType == -1) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
                    AlertDialog.Builder messageBuilder = builder.setMessage(this.getString(R.string.select_type_first)).setPositiveButton(R.string.btn_ok, null);
                    messageBuilder.show().getButton(DialogInterface.BUTTON_POSITIVE).setTextAppearance(this, R.style.MyCustomTabTextAppearance);
                    return;
                }
                // The chosen type is passed to the brand list, and its result returns through
                // onActivityResult under request code 14.
                Intent intent = new Intent(this, SortListviewActivityNew.class);
                intent.putExtra("DeviceType", this.deviceType);
                this.startActivityForResult(intent, 14);
                return;
            }
            default: {
                return;
            }
        }
        // Train, next and prev all send the currently selected code to the device
        this.startLearning();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both window flags are set before the content view.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        // The layout is set before bindViews, because findViewById needs the inflated views.
        this.setContentView(R.layout.setting_remotectrl_add_by_code);
        this.initState();
        this.readIntentExtras(this.getIntent());
        this.bindViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching on pause stops device callbacks while the screen is hidden, and onResume
        // attaches again.
        this.releaseDevice();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.attachDevice();
    }

    @Override
    public void onDataReceived(final int n, final Object o, final byte[] array) {
        final Message obtainMessage = this.handler.obtainMessage();
        obtainMessage.what = n;
        obtainMessage.obj = o;
        if (array != null) {
            final Bundle data = new Bundle();
            data.putByteArray("data", array);
            obtainMessage.setData(data);
        }
        this.handler.sendMessage(obtainMessage);
    }
}
