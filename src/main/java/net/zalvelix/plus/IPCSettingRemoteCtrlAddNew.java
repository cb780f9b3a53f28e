/*
 * Runs the screen for adding an infrared remote to the selected device. The user picks a device
 * type (TV, AC or DVD) in a list dialog, then a brand in SortListviewActivityNew, and the brand
 * choice goes to the device session as a 132 request. A 133 reply fills remotePacket and shows the
 * training panel. Next and previous step codeOffset through the brand's codes, sending each one as
 * a 150 frame so it can be tried, and save sends the chosen code as 136. Replies come in through
 * onDataReceived and are handled in messageHandler. The listener is added in onResume and removed
 * in onPause, after saving and after a failed send.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import protocol.CardRecord2;
import protocol.FrameEncoder20;
import protocol.ShortFrameEncoder;

/**
 * The activity is its own data listener for the device session, its own click listener for every
 * button, and its own item listener for the two-row settings list.
 */
public class IPCSettingRemoteCtrlAddNew extends Activity implements DataCallback, View.OnClickListener, AdapterView.OnItemClickListener
{
	// 前翻后翻对应的码
	private int codeOffset;
	// 当前红外码笔数
	private int codeCount;
	// 选中的红外码
	private int selectedCode;
	// 当前页码
	private int currentPage;
	// 品牌和类型
	private int deviceType, brandId;
	/**
	 * Backs the settings list: row 0 shows the chosen type label and row 1 the chosen brand name,
	 * each replaced in place and then redrawn with notifyDataSetChanged.
	 */
	private List<String> itemNames;
	private ListView lv_remotectrlItem;
	private ImageButton btn_train;
	private Button btn_back, btn_close;
	private Button btn_save, btn_next, btn_previous, btn_electricDirection;
	private TextView txt_trainNum;
	private EditText remote_ET;
	private LinearLayout ll_train, ll_name;
	/**
	 * Counts of existing remotes per type, passed in by the caller, used only to suggest a default
	 * name; with tvCount 2 the name field starts as the TV label followed by 3.
	 */
	private int tvCount, dvdCount, acCount;

	/**
	 * deviceType is set to the row position picked in the ELECTRIC_TYPE_LIST_CODE dialog, so these
	 * values must follow that array's order; the same index also selects the tip text and default
	 * label.
	 */
	private final int TYPE_TV = 0;
	private final int TYPE_AC = 1;
	private final int TYPE_DVD = 2;

	/**
	 * Rebuilt from each 133 reply; the training, save and direction actions read its serial, type
	 * and limitA, so they rely on a reply having arrived first.
	 */
	private CardRecord2 remotePacket;
	private DeviceSession mSession;

	/**
	 * -1 marks no type, brand or code chosen yet; currentPage counts from 1 while codeOffset
	 * counts from 0, and the paging code keeps currentPage equal to codeOffset + 1.
	 */
	private void init()
	{
		deviceType = -1;
		brandId = -1;
		codeOffset = 0;
		currentPage = 1;
		selectedCode = -1;
		// The session is looked up once here, and every send in this screen goes through it.
		mSession = ActivityMain.devices.get(ActivityMain.selectedDevIndex);
	}

	/**
	 * Registering lets the session deliver replies to onDataReceived; a negative selectedDevIndex
	 * shows a toast and registers nothing.
	 */
	private void addLsn()
	{
		if (ActivityMain.selectedDevIndex < 0)
		{
			MessageUtils.showToast(IPCSettingRemoteCtrlAddNew.this, getResources().getString(R.string.yc_err_invalid_index));
		}
		else
		{
			ActivityMain.devices.get(ActivityMain.selectedDevIndex).addDataListener(this);
		}
	}

	/**
	 * 通知服务器发送红外码
	 */
	private void sendSCode()
	{
		byte[] data = null;
		// With no type chosen, deviceType is -1 and the default branch returns without sending
		// anything.
		switch (deviceType)
		{
		case TYPE_TV:
			// TV and DVD ask IPCSettingRemoteCtrl for the code at codeOffset within the brand's
			// limitA group; AC always sends code 0.
			selectedCode = IPCSettingRemoteCtrl.sendIrKey(remotePacket.getLimitA(), codeOffset);
			break;
		case TYPE_DVD:
			selectedCode = IPCSettingRemoteCtrl.queryIrCode(remotePacket.getLimitA(), codeOffset);
			break;
		case TYPE_AC:
			selectedCode = 0;
			break;
		default:
			return;
		}
		// The frame carries the brand serial, card type, total code count, current offset and the
		// code looked up above, so the device can play that one code.
		data = FrameEncoder20.encode(remotePacket.getSerial(), remotePacket.getCardTypeUnsigned(), codeCount, codeOffset, selectedCode);
		// A negative result opens IOS_Dialog and stops listening, so replies are no longer handled
		// once sending fails.
		if (mSession.sendIoCtrlRaw(150, data, data.length) < 0)
		{
			Intent intent = new Intent(IPCSettingRemoteCtrlAddNew.this, IOS_Dialog.class);
			startActivity(intent);
			removeLsn();
		}
	}

	/**
	 * Shows position over total; with page 3 of 40 codes the label reads 3/40.
	 */
	private void updateTrainNum(int totalPage)
	{
		txt_trainNum.setText(currentPage + "/" + totalPage);

	}

	/**
	 * The argument is the limitA from the 133 reply and is used only to look up the TV or DVD code
	 * count; deviceType alone picks the tip, the icon and the default name.
	 */
	private void updateTrainTip(int type)
	{
		// ll_train is set in binding, so this returns early only if a reply arrives before the
		// views are bound.
		if (ll_train == null)
		{
			return;
		}
		else
		{
			findViewById(R.id.id_tv_name_tip).setVisibility(View.VISIBLE);
			TextView yc_train_tip = (TextView) findViewById(R.id.yc_train_tip);
			yc_train_tip.setText(this.getResources().getStringArray(R.array.yc_train_tip_array)[deviceType]);
			ll_name.setVisibility(View.VISIBLE);
			ll_train.setVisibility(View.VISIBLE);
			ImageButton button = (ImageButton) findViewById(R.id.btn_train);
			switch (deviceType)
			{
			case TYPE_TV:
				// For TV and DVD the page total comes from the code table for this limitA; AC
				// takes it from the 149 reply.
				codeCount = IPCSettingRemoteCtrl.irCode.getTvCodeCount(type);
				button.setImageResource(R.drawable.tv01_07);
				remote_ET.setText(getResources().getStringArray(R.array.ELECTRIC_TYPE_LIST_CODE)[deviceType] + (tvCount + 1));
				break;
			case TYPE_DVD:
				codeCount = IPCSettingRemoteCtrl.irCode.getDvdCodeCount(type);
				button.setImageResource(R.drawable.dvd_ejct);
				remote_ET.setText(getResources().getStringArray(R.array.ELECTRIC_TYPE_LIST_CODE)[deviceType] + (dvdCount + 1));
				break;
			case TYPE_AC:
				button.setImageResource(R.drawable.io);
				remote_ET.setText(getResources().getStringArray(R.array.ELECTRIC_TYPE_LIST_CODE)[deviceType] + (acCount + 1));
				break;
			}
			// For AC, codeCount is not set here and keeps whatever the last 149 reply stored.
			txt_trainNum.setText(currentPage + "/" + codeCount);
		}

	}

	/**
	 * Must mirror addLsn so the same session drops this listener.
	 */
	private void removeLsn()
	{
		if (ActivityMain.selectedDevIndex < 0)
		{
			MessageUtils.showToast(IPCSettingRemoteCtrlAddNew.this, getResources().getString(R.string.yc_err_invalid_index));
		}
		else
		{
			ActivityMain.devices.get(ActivityMain.selectedDevIndex).removeDataListener(this);
		}
	}

	/**
	 * 保存遥控设置后退出
	 */
	private void saveBottom()
	{
		// Checks run in order: type first, then brand, since the training panel becomes visible
		// only after a brand's 133 reply.
		if (-1 == this.deviceType)
		{
			new AlertDialog.Builder(IPCSettingRemoteCtrlAddNew.this, R.style.MyDialogTheme).setMessage(getString(R.string.select_type_first))
					.setPositiveButton(R.string.btn_ok, null).show().getButton(DialogInterface.BUTTON_POSITIVE).setTextAppearance(IPCSettingRemoteCtrlAddNew.this, R.style.MyCustomTabTextAppearance);
		}
		else if (ll_train.getVisibility() == View.GONE)
		{
			new AlertDialog.Builder(IPCSettingRemoteCtrlAddNew.this, R.style.MyDialogTheme).setMessage(getString(R.string.select_brand_first))
					.setPositiveButton(R.string.btn_ok, null).show().getButton(DialogInterface.BUTTON_POSITIVE).setTextAppearance(IPCSettingRemoteCtrlAddNew.this, R.style.MyCustomTabTextAppearance);
		}
		else
		{
			// The 136 request goes out before the listener is removed and the screen closes.
			sendSettings();
			removeLsn();
			finish();
		}
	}
	// 设置遥控类型名称和命令码
	private void sendSettings(String name, int type, int limitB)
	{

		// Builds a fresh record from the label, the type and the brand code (stored in limitA) and
		// sends it as 132; getLimitA gives -1 when deviceType matches no type.
		CardRecord2 packet = new CardRecord2();
		packet.setLabel(name);
			packet.setCardType((byte) type);
		packet.setLimitA((short) limitB);
		packet.setMode((byte) 3);
		if (mSession.sendIoCtrlRaw(132, packet.toBytes(), packet.toBytes().length) < 0)
		{
			MessageUtils.showToast(this, this.getResources().getString(R.string.yc_err_send_io));
		}
	}

	/**
	 * Guards paging: both a type and a shown training panel are needed, and a false result stops
	 * the click from moving.
	 */
	private boolean confirmSettings()
	{
		if (-1 == this.deviceType || ll_train.getVisibility() == View.GONE)
		{
			new AlertDialog.Builder(IPCSettingRemoteCtrlAddNew.this, R.style.MyDialogTheme).setMessage(getString(R.string.select_type_first))
					.setPositiveButton(R.string.btn_ok, null).show().getButton(DialogInterface.BUTTON_POSITIVE).setTextAppearance(IPCSettingRemoteCtrlAddNew.this, R.style.MyCustomTabTextAppearance);
			return false;
		}
		return true;
	}

	/**
	 * Packs brandId into the start of an 8-byte buffer, zero-padded to the end, and sends it as
	 * 134.
	 */
	private void sendIoBrandId()
	{
		byte[] brandId_byte = new byte[8];
		Arrays.fill(brandId_byte, (byte) 0);
		byte[] tem = ByteConverter.intToBytes(brandId);
		System.arraycopy(tem, 0, brandId_byte, 0, tem.length);
		if (mSession.sendIoCtrlRaw(134, brandId_byte, brandId_byte.length) < 0)
		{
			MessageUtils.showToast(this, this.getResources().getString(R.string.yc_err_send_io));
		}
	}

	// 设置遥控类型名称和命令码
	private void sendSettings()
	{
		// Unlike the three-argument overload, this one updates the record from the 133 reply: the
		// name typed by the user, the chosen code in sizeX and the offset in limitC, then sends it
		// as 136.
		remotePacket.setLabel(remote_ET.getText().toString());
		remotePacket.setSizeX((short) selectedCode);
		remotePacket.setLimitC((short) codeOffset);
		remotePacket.setLimitA((short) remotePacket.getLimitA());
		remotePacket.setMode((byte) 3);
		if (mSession.sendIoCtrlRaw(136, remotePacket.toBytes(), remotePacket.toBytes().length) < 0)
		{
			MessageUtils.showToast(this, this.getResources().getString(R.string.yc_err_send_io));
		}
	}

	/**
	 * The name tip and name row start hidden; updateTrainTip shows them once a brand reply
	 * arrives.
	 */
	private void binding()
	{
		btn_back = (Button) findViewById(R.id.yc_btn_back);
		btn_back.setOnClickListener(this);
		btn_close = (Button) findViewById(R.id.yc_btn_close);
		btn_close.setOnClickListener(this);
		btn_save = (Button) findViewById(R.id.yc_btn_save);
		btn_save.setOnClickListener(this);
		btn_next = (Button) findViewById(R.id.yc_btn_next);
		btn_next.setOnClickListener(this);
		btn_previous = (Button) findViewById(R.id.yc_btn_prev);
		btn_previous.setOnClickListener(this);
		btn_electricDirection = (Button) findViewById(R.id.yc_btn_elec_direction);
		btn_electricDirection.setOnClickListener(this);
		btn_train = (ImageButton) findViewById(R.id.btn_train);
		btn_train.setOnClickListener(this);
		ll_train = (LinearLayout) findViewById(R.id.linear_train);
		remote_ET = (EditText) findViewById(R.id.remote_text);
		ll_name = (LinearLayout) findViewById(R.id.id_ll_name);
		txt_trainNum = (TextView) findViewById(R.id.yc_train_txt_num);
		lv_remotectrlItem = (ListView) findViewById(R.id.remotectrler_items);
		findViewById(R.id.id_tv_name_tip).setVisibility(View.GONE);
		findViewById(R.id.id_ll_name).setVisibility(View.GONE);
		itemNames = new ArrayList<String>();
		itemNames.add(getResources().getString(R.string.yc_remotectrler_item1));
		itemNames.add(getResources().getString(R.string.yc_remotectrler_item2));
		IpcSettingAdapter menuAdapter = new IpcSettingAdapter(this, itemNames);
		lv_remotectrlItem.setAdapter(menuAdapter);
		lv_remotectrlItem.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v)
	{

		switch (v.getId())
		{
		case R.id.yc_btn_back:
		case R.id.yc_btn_close:
			ActivityMain.vibrator.vibrate(150L);
			// brandId is set only by a 133 reply, so 134 is sent on leaving only after a brand has
			// been loaded.
			if (brandId != -1)
			{
				sendIoBrandId();
			}
			finish();
			break;
		case R.id.yc_btn_save:
			ActivityMain.vibrator.vibrate(150L);
			saveBottom();
			break;
		case R.id.yc_btn_next:
			if (!confirmSettings())
			{
				return;
			}
			// Moves only while another code remains; with codeCount 40 the offset stops at 39 and
			// the label at 40/40.
			if (codeOffset < (codeCount - 1))
			{
				codeOffset++;
				currentPage++;
				txt_trainNum.setText(currentPage + "/" + codeCount);
				sendSCode();
			}
			break;
		case R.id.yc_btn_prev:
			if (!confirmSettings())
			{
				return;
			}
			// Stops at offset 0, so the page never drops below 1.
			if (codeOffset > 0)
			{
				codeOffset--;
				currentPage--;
				txt_trainNum.setText(currentPage + "/" + codeCount);
				sendSCode();
			}
			break;
		// Sends the current code again without moving, so the same code can be tried repeatedly.
		case R.id.btn_train:
			sendSCode();
			break;
		case R.id.yc_btn_elec_direction:
			new CameraSnapDialog(this, remote_ET.getText().toString(), remotePacket.getSerial()).show();
			break;
		default:
			break;
		}
	}

	@Override
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState)
	{
		// Full-screen and keep-screen-on flags are set before the content view is created.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_remotectrl_add);
		init();
		Intent intent = getIntent();
		tvCount = intent.getIntExtra("TV_number", 0);
		dvdCount = intent.getIntExtra("DVD_number", 0);
		acCount = intent.getIntExtra("AC_number", 0);
		binding();
	}

	/**
	 * Row 0 chooses the device type and row 1 opens brand selection; row 1 is refused until a type
	 * exists.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		switch (position)
		{
		case 0:
			AlertDialog dialog = new AlertDialog.Builder(IPCSettingRemoteCtrlAddNew.this, R.style.MyDialogTheme).setTitle(this
					.getText(R.string.yc_remotectrler_item1))
					.setSingleChoiceItems(this.getResources().getStringArray(R.array.ELECTRIC_TYPE_LIST_CODE), this.deviceType, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// deviceType changes as soon as a row is tapped; Cancel does not put
							// back the earlier value.
							deviceType = which;
						}
					}).setPositiveButton(this.getText(R.string.btn_ok), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// OK with nothing picked leaves the list and panel as they were.
							if (deviceType == -1)
							{
								return;
							}
							itemNames.set(0, getResources().getStringArray(R.array.ELECTRIC_TYPE_LIST_CODE)[deviceType]);
							// Changing type after a brand was loaded resets the brand row, hides
							// the panel and clears the name, so a brand must be chosen again.
							if (ll_train.getVisibility() == View.VISIBLE)
							{
								itemNames.set(1, getResources().getString(R.string.yc_remotectrler_item2));
								ll_train.setVisibility(View.GONE);
								remote_ET.setText("");
								ll_name.setVisibility(View.GONE);
							}
							((IpcSettingAdapter) lv_remotectrlItem.getAdapter()).notifyDataSetChanged();
						}
					}).setNegativeButton(this.getText(R.string.btn_cancel), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}).show();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextAppearance(this, R.style.MyCustomTabTextAppearance);
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextAppearance(this, R.style.MyCustomTabTextAppearance);
			break;
		case 1:
			if (deviceType == -1)
			{
				new AlertDialog.Builder(IPCSettingRemoteCtrlAddNew.this, R.style.MyDialogTheme).setMessage(getString(R.string.select_type_first))
						.setPositiveButton(R.string.btn_ok, null).show().getButton(DialogInterface.BUTTON_POSITIVE).setTextAppearance(IPCSettingRemoteCtrlAddNew.this, R.style.MyCustomTabTextAppearance);
			}
			else
			{
				Intent intent = new Intent(this, SortListviewActivityNew.class);
				intent.putExtra("DeviceType", deviceType);
				// Request code 14 is the one onActivityResult checks for the brand reply.
				startActivityForResult(intent, 14);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 14 with result code 2 is acted on; the brand name comes from the
		// selectBrand extra.
		if (requestCode == 14)
		{
			if (resultCode == 2)
			{
				String brandName = data.getStringExtra("selectBrand");
				itemNames.set(1, brandName);
				((IpcSettingAdapter) lv_remotectrlItem.getAdapter()).notifyDataSetChanged();
				// A brand loaded earlier is reported as 134 before the new brand is requested with
				// 132.
				if (brandId != -1)
				{
					sendIoBrandId();
				}
				sendSettings(remote_ET.getText().toString(), deviceType, getLimitA(brandName));
			}
		}

	}

	/**
	 * Maps the brand name to its code in the table for the current type, or -1 when deviceType
	 * matches none.
	 */
	private int getLimitA(String brandName)
	{
		int limitA = -1;
		switch (deviceType)
		{
		case TYPE_TV:
			limitA = IPCSettingRemoteCtrl.irCode.getTvBrandCode(brandName);
			break;
		case TYPE_DVD:
			limitA = IPCSettingRemoteCtrl.irCode.getDvdBrandCode(brandName);
			break;
		case TYPE_AC:
			limitA = IPCSettingRemoteCtrl.irCode.getAcBrandCode(brandName);
			break;
		}
		return limitA;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Paired with addLsn in onResume, so replies are handled only while the screen is in
		// front.
		removeLsn();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		addLsn();
	}

	/**
	 * 异步消息处理类，将此类声明为Handler的子类
	 * 重写父类handleMessage（）方法，该方法将接收的消息和UI操作置于一体
	 */
	private Handler messageHandler = new Handler()
	{
		// Handles reply types on the handler's thread: 149 carries the code count, 133 the brand
		// record, and 101 a failure that opens IOS_Dialog.
		@Override
		public void handleMessage(Message msg)
		{
			byte[] cache = null;
			Bundle b = msg.getData();
			if (b != null)
			{
				cache = b.getByteArray("data");
			}
			switch (msg.what)
			{
			case 149:
				// The count is read as an int at byte offset 8 of the reply and also shown as the
				// page total.
				codeCount = ByteConverter.readInt(cache, 8);
				updateTrainNum(ByteConverter.readInt(cache, 8));
				break;
			case 133:
				// A new brand record always starts paging again at its first code.
				codeOffset = 0;
				currentPage = 1;
				remotePacket = new CardRecord2(cache, 0, true);
				// The serial is kept as brandId, which later lets back, close and a new brand
				// choice send 134.
				brandId = remotePacket.getSerial();
				// Card types 0, 1 and 2 show the training panel; type 1 first sends a 148 request
				// with serial, type and limitA. Any other type leaves the panel hidden.
				if (remotePacket.getCardTypeUnsigned() == 0)
				{
					updateTrainTip(remotePacket.getLimitA());
				}
				else if (remotePacket.getCardTypeUnsigned() == 1)
				{
					sendCodeByte(remotePacket.getSerial(), remotePacket.getCardTypeUnsigned(), remotePacket.getLimitA());
					updateTrainTip(remotePacket.getLimitA());
				}
				else if (remotePacket.getCardTypeUnsigned() == 2)
				{
					updateTrainTip(remotePacket.getLimitA());
				}
				break;
			case 101:
				Intent intent = new Intent(IPCSettingRemoteCtrlAddNew.this, IOS_Dialog.class);
				startActivity(intent);
				removeLsn();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 向设备发送红外码
	 */
	private void sendCodeByte(int serial, int cmd, int limitA)
	{
		byte[] data = null;
		data = ShortFrameEncoder.encode(serial, cmd, limitA);
		if (mSession.sendIoCtrlRaw(148, ShortFrameEncoder.encode(serial, cmd, limitA), data.length) < 0)
		{
			MessageUtils.showToast(this, this.getResources().getString(R.string.yc_err_send_io));
		}
	}

	/**
	 * The message type becomes msg.what and the raw bytes go into the bundle under the data key
	 * that handleMessage reads; without bytes, no bundle is attached.
	 */
	@Override
	public void onDataReceived(int msgType, Object data, byte[] bytes)
	{
		Message msg = this.messageHandler.obtainMessage();
		msg.what = msgType;
		msg.obj = data;
		if (bytes != null)
		{
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", bytes);
			msg.setData(bundle);
		}
		this.messageHandler.sendMessage(msg);
	}
}
