/*
 * Lets the user bind a spoken command of one device, picked by serial from the launching intent,
 * to a set of channels or to scenes, and then send that binding or delete the device through the
 * current DeviceSession. The left list shows command names chosen by the device's sequence value.
 * Tapping a name calls refreshItemList, which fills the shared itemList from the session's channel
 * lists and ticks the entries already stored in selectedDevice.slots for that command. The right
 * list renders itemList with checkboxes whose clicks change flagOne and, for fan rows, tag[0] of
 * the stored records. Save packs the checked entries into a raw control message, and replies come
 * back through onDataReceived into messageHandler; the listener is registered in onCreate and
 * removed on close, on send failure and in onDestroy.
 */
package net.zalvelix.plus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import protocol.ArrayRecord;
import protocol.CardRecord2;
import protocol.CardSlot;
import protocol.ChannelRecord;
import protocol.CommandMessage;
import protocol.NameRecord;
import protocol.ShortIntRecord;

public class IPCSettingVoiceEdit extends Activity implements DataCallback
{
	private ListView				voiceListView		=null;
	private ListView				cmdListView			=null;
	private TextView				backView			=null;
	public Button					closeButton			=null;
	public Button					saveButton			=null;
	public Button					deleteButton		=null;
	
	/**
	 * voiceAdapter drives voiceListView with the command names, and cmdAdapter drives cmdListView
	 * with itemList; both are created in initViews.
	 */
	private CommandListAdapter		voiceAdapter		=null;
	private VoiceItemAdapter		cmdAdapter			=null;
	
	/**
	 * Command name arrays loaded in onCreate from resources; which one is read depends on
	 * selectedDevice.getSequenceUnsigned(), with voiceCmdNames used for 0, voiceCmdWs2Names for 6
	 * and the other two for sequences 1 and 2.
	 */
	private String[]				voiceCmdNames		=null;
	private String[]				voiceCmdWsNames		=null;
	private String[]				voiceCmdGroupNames	=null;
	private String[]				voiceCmdWs2Names	=null;
	/**
	 * Command index used as the key into selectedDevice.slots and sent with a save; it stays -1
	 * until a command row is tapped, and save does nothing while it is negative. For sequences 1
	 * and 2 it is one more than the tapped row.
	 */
	private int						selectedIndex		=-1;
	/**
	 * Shown while a delete runs and dismissed by the delete thread just before finish.
	 */
	private ProgressDialog			progressDialog		=null;
	
	/**
	 * Device being edited, set by loadSelectedDevice in onCreate; it stays null when the intent
	 * has no id or no poll channel matches, and delete returns at once in that case.
	 */
	private CardRecord2	selectedDevice		=null;
	/**
	 * Rows of the right-hand list, rebuilt each time a command is tapped. A slot's index says what
	 * owner holds: 0 a CardRecord2 channel, 1 a NameRecord scene, 3 a placeholder with no owner;
	 * flagOne is the checked state that save reads.
	 */
	private List<CardSlot>	itemList			=new ArrayList<>();
	/**
	 * Scene names after loadSceneModeNames has written group names over some of them; positions
	 * line up with the indexes toVoiceCode accepts.
	 */
	private String[]				sceneModeNames		=null;
	/**
	 * Scene rows offered for commands 15 and 19 on sequence-0 devices; rebuilt in onCreate with
	 * one entry for each scene index that toVoiceCode maps to a code.
	 */
	public List<NameRecord> sceneItems			=new ArrayList<>();
	
	/**
	 * Set on save to the stored records for the chosen command, so that a fan channel's tag[0] can
	 * be copied into the outgoing record.
	 */
	private List<ArrayRecord>	commandSettings		=new ArrayList<>();
	
	/**
	 * One handler for save, close, back and delete; the buttons are told apart by view id.
	 */
	private OnClickListener clickListener=new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
				case R.id.id_btn_save:
				{
					// Save needs a non-empty list and a chosen command. A list whose first slot
					// has index 3 is the placeholder for commands that cannot be edited, so
					// nothing is sent for those.
					if (itemList.size() == 0) return;
					if (selectedIndex < 0) return;
					if (itemList.get(0).index == 3) return;
					
					AlertDialog.Builder builder=new AlertDialog.Builder(IPCSettingVoiceEdit.this);
					builder.setTitle(getText(R.string.txt_voice_recognition));
					String msg=null;
					// The confirmation text names the chosen command from the array that matches
					// the device's sequence. Sequences 1 and 2 subtract one because the command
					// list passes row + 1: tapping row 0 gives selectedIndex 1, and the text uses
					// voiceCmdWsNames[0]. For any other sequence msg stays null.
					if (selectedDevice.getSequenceUnsigned() == 0)
					{
						msg=getText(R.string.txt_voice_edit_confirm) + voiceCmdNames[selectedIndex] + getText(R.string.txt_voice_edit_confirm2);
					}
					else if (selectedDevice.getSequenceUnsigned() == 1)
					{
						msg=getText(R.string.txt_voice_edit_confirm) + voiceCmdWsNames[selectedIndex - 1] + getText(R.string.txt_voice_edit_confirm2);
					}
					else if (selectedDevice.getSequenceUnsigned() == 2)
					{
						msg=getText(R.string.txt_voice_edit_confirm) + voiceCmdGroupNames[selectedIndex - 1] + getText(R.string.txt_voice_edit_confirm2);
					}
					else if (selectedDevice.getSequenceUnsigned() == 6)
					{
						msg=getText(R.string.txt_voice_edit_confirm) + voiceCmdWs2Names[selectedIndex] + getText(R.string.txt_voice_edit_confirm2);
					}
					builder.setMessage(msg);
					// The negative button carries the OK label; pressing it builds and sends the
					// binding.
					builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Snapshot of the stored records for this command; the fan and speed
							// boxes have already written their choice into these records' tag[0].
							Integer key=new Integer(selectedIndex);
							commandSettings=selectedDevice.slots.get(key);
							List<ArrayRecord> list=new ArrayList<ArrayRecord>();
							// Only checked slots are sent; placeholder slots and any other index
							// fall to the default branch and never reach list.
							for (CardSlot node : itemList)
							{
								if (!node.flagOne) continue;
								ArrayRecord item=new ArrayRecord();
								switch (node.index)
								{
									case 0:
									{
										// Channel entry: codeB carries the channel serial cut to a
										// short, and codeA carries the command index. For card
										// type 4, the rows that show fan and speed boxes, the
										// tag[0] of the stored record with the same codeB is
										// copied, so the choice made in the item list is kept.
										CardRecord2	ch=(CardRecord2) node.owner;
										item.codeB=(short) ch.getSerial();
										item.codeA=(short) selectedIndex;
										if (ch.getCardTypeUnsigned() == 4)
										{
											for (ArrayRecord src : commandSettings)
											{
												if (item.codeB == src.codeB)
												{
													item.tag[0]=src.tag[0];
												}
											}
										}
										break;
									}
									case 1:
									{
										// Scene entry: codeB carries the scene's minorVersion, the
										// same field that refreshItemList compares with stored
										// codeB values.
										NameRecord setting=(NameRecord) node.owner;
										item.codeB=(short) setting.minorVersion;
										item.codeA=(short) selectedIndex;
										break;
									}
									default:
										continue;
								}
								list.add(item);
							}
							
							// 12-byte header followed by one 12-byte record per checked item
							int size=12 + (list.size() * 12);
							// Worked sizes: three checked items give 12 + 3 * 12 = 48 bytes, with
							// the header at offset 0 and the records at 12, 24 and 36. With none
							// checked, only the 12-byte header is sent, and its count field is 0.
							byte[] data=new byte[size];
							// Header fields as used here: total holds the device serial, checksum
							// the command index and codeB the record count.
							ShortIntRecord header=new ShortIntRecord();
							header.total=selectedDevice.getSerial();
							header.checksum=(short) selectedIndex;
							header.codeB=(short) list.size();
							byte[] val=header.toBytes();
							System.arraycopy(val, 0, data, 0, val.length);
							int pos=12;
							// pos steps a fixed 12 bytes per record, matching the size computed
							// above.
							for (ArrayRecord r : list)
							{
								val=r.toBytes();
								System.arraycopy(val, 0, data, pos, val.length);
								pos+=12;
							}
							
							// Command 0x13d sends the binding, and its result arrives later as
							// 0x13e in messageHandler. A negative return opens IOS_Dialog and
							// stops listening for replies, the same handling as message 101.
							int ret=ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(0x13d, data, size);
							if (ret < 0)
							{
								Intent intent=new Intent(IPCSettingVoiceEdit.this, IOS_Dialog.class);
								startActivity(intent);
								unregisterListener();
							}
						}
					});
					// The positive button carries the cancel label and does nothing, so the dialog
					// only closes.
					builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
					Dialog dialog=builder.create();
					dialog.show();
					break;
				}
				// Close and back stop listening before finishing; onDestroy removes the listener
				// again.
				case R.id.id_btn_close:
				case R.id.btn_back:
					unregisterListener();
					finish();
					break;
				case R.id.id_btn_delete:
				{
					// Delete asks for confirmation naming the device label, then does the removal
					// on a worker thread behind a progress dialog.
					if (selectedDevice == null) return;
					StringBuffer sb=new StringBuffer();
					sb.append(getText(R.string.tips_del2));
					sb.append(" '");
					sb.append(selectedDevice.getLabel());
					sb.append("' ?");
					new AlertDialog.Builder(IPCSettingVoiceEdit.this).setTitle(getText(R.string.tips_del1))
							.setMessage(sb.toString()).setNegativeButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									progressDialog=ProgressDialog.show(IPCSettingVoiceEdit.this, null, getString(R.string.device_deleting));
									new Thread()
									{
										@Override
										public void run()
										{
											try
											{
												// Waits one second before removing; the work sits in
												// finally, so it still runs if the sleep throws.
												Thread.sleep(1000);
											}
											catch (Exception e)
											{
												e.printStackTrace();
											}
											finally
											{
												// 8-byte payload: the serial bytes are copied to its
												// start below, and the remaining bytes stay zero.
												byte[] bytes=new byte[8];
												Arrays.fill(bytes, (byte) 0);
												byte[] serial=ByteConverter.intToBytes(selectedDevice.getSerial());
												byte[] dt=selectedDevice.getDataB();
												// Pending entries are purged before the delete
												// request. When the first three bytes of the
												// device's getDataB() are all zero, only the first
												// pending entry with the same serial is removed.
												// Otherwise every pending entry whose first three
												// getDataB() bytes equal the device's is removed
												// through the iterator.
												if (dt[0] == 0 && dt[1] == 0 && dt[2] == 0)
												{
													Iterator<CardRecord2> itor=ActivityMain.pendingMessages.iterator();
													while (itor.hasNext())
													{
														CardRecord2 msg=itor.next();
														if (msg.getSerial() == selectedDevice.getSerial())
														{
															ActivityMain.pendingMessages.remove(msg);
															break;
														}
													}
												}
												else
												{
													Iterator<CardRecord2> itor=ActivityMain.pendingMessages.iterator();
													while (itor.hasNext())
													{
														CardRecord2 setting=itor.next();
														byte[] d=setting.getDataB();
														if (dt[0] == d[0] && dt[1] == d[1] && dt[2] == d[2])
														{
															itor.remove();
														}
													}
												}
												System.arraycopy(serial, 0, bytes, 0, serial.length);
												// Command 0x86 asks for removal of the device; the
												// activity then finishes without waiting for a
												// reply.
												ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(0x86, bytes, bytes.length);
												progressDialog.dismiss();
												finish();
											}
										}
									}.start();
								}
							}).setPositiveButton(getText(R.string.btn_no), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
								}
							}).show();
					break;
				}
				default:
					break;
			}
		}
	};
	
	/**
	 * Binds the views from setting_voice_recog, routes all buttons and the back text to
	 * clickListener, and attaches both adapters. It must run after setContentView and after
	 * selectedDevice and the name arrays are loaded, because the adapters read them when the lists
	 * ask for counts and rows.
	 */
	protected void initViews()
	{
		backView=(TextView) findViewById(R.id.btn_back);
		backView.setTypeface(ActivityMain.typeface);
		backView.setOnClickListener(clickListener);
		voiceListView=(ListView) findViewById(R.id.voice_item);
		cmdListView=(ListView) findViewById(R.id.cmd_item);
		closeButton=(Button) this.findViewById(R.id.id_btn_close);
		closeButton.setOnClickListener(clickListener);
		saveButton=(Button) this.findViewById(R.id.id_btn_save);
		saveButton.setOnClickListener(clickListener);
		deleteButton=(Button) findViewById(R.id.id_btn_delete);
		deleteButton.setOnClickListener(clickListener);
		voiceAdapter=null;
		voiceAdapter=new CommandListAdapter(this);
		voiceListView.setAdapter(voiceAdapter);
		
		cmdAdapter=null;
		cmdAdapter=new VoiceItemAdapter(this);
		cmdListView.setAdapter(cmdAdapter);
	}
	
	@Override
	public void onCreate(Bundle arg0)
	{
		super.onCreate(arg0);
		// Keeps the soft keyboard hidden and the screen on while this activity is shown.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.setting_voice_recog);
		// The name arrays and selectedDevice are loaded before initViews attaches the adapters
		// that read them.
		voiceCmdNames=getResources().getStringArray(R.array.VOICE_CMD_ARRAY);
		voiceCmdWsNames=getResources().getStringArray(R.array.VOICE_CMD_WS_ARRAY);
		voiceCmdGroupNames=getResources().getStringArray(R.array.VOICE_CMD_GROUP_ARRAY);
		voiceCmdWs2Names=getResources().getStringArray(R.array.VOICE_CMD_WS_ARRAY_2);
		loadSelectedDevice();
		initViews();
		// Starts with no command chosen and an empty item list, so the right list stays blank
		// until a command row is tapped.
		itemList.clear();
		selectedIndex=-1;
		loadSceneModeNames();
		
		// sceneItems is rebuilt from scratch. For example, scene index 4 becomes NameRecord(4,
		// 0x00) carrying group 0's name if that group exists. Indexes past 8 map to -1 and are
		// left out.
		if (!sceneItems.isEmpty())
		{
			for (NameRecord sn : sceneItems)
			{
			}
			sceneItems.clear();
		}
		
		for (int i=0; i < sceneModeNames.length; i++)
		{
			int j=toVoiceCode(i);
			if (j != -1)
			{
				NameRecord item=new NameRecord(i, j);
				item.setName(sceneModeNames[i]);
				sceneItems.add(item);
			}
		}
		
		// Registered last, once the views and lists are ready; removed in onDestroy, on close and
		// on send failure.
		registerListener();
	}
	
	@Override
	protected void onDestroy()
	{
		unregisterListener();
		super.onDestroy();
	}
	
	/**
	 * Called by the session for each reply. It only packs the command id, the client object and
	 * the bytes into a Message, so the dialog work in handleMessage runs on the thread that owns
	 * messageHandler; for a Handler built in an activity's field initializer, that is the main
	 * thread. The bytes go under "data", the key handleMessage reads back, and a null array adds
	 * no Bundle.
	 */
	@Override
	public void onDataReceived(int cmdId, Object clientData, byte[] data)
	{
		Message msg=messageHandler.obtainMessage();
		msg.what=cmdId;
		msg.obj=clientData;
		if (data != null)
		{
			Bundle args=new Bundle();
			args.putByteArray("data", data);
			msg.setData(args);
		}
		messageHandler.sendMessage(msg);
	}
	
	/**
	 * Stores the scene name array in sceneModeNames as well as returning it, and onCreate reads
	 * the stored field. When group 1 is present, index 8 is written, so the resource array must
	 * then hold at least nine entries.
	 */
	String[] loadSceneModeNames()
	{
		// The names are reloaded from resources on each call, and then entries 4 to 8 are replaced
		// by device group names. Group ids 0, 7, 8, 9 and 1 fill slots 4, 5, 6, 7 and 8 in that
		// order, the slots toVoiceCode gives those ids, and other ids are ignored.
		sceneModeNames=getResources().getStringArray(R.array.scene_mode_item_2);
		for (int i=0; i < ActivityLiveView_v3.currentDevice2.groupInfos.size(); i++)
		{
			final CommandMessage group=ActivityLiveView_v3.currentDevice2.groupInfos.get(i);
			int j=group.getId();
			switch (j)
			{
				case 0:
					sceneModeNames[4]=group.getName();
					break;
				case 7:
					sceneModeNames[5]=group.getName();
					break;
				case 8:
					sceneModeNames[6]=group.getName();
					break;
				case 9:
					sceneModeNames[7]=group.getName();
					break;
				case 1:
					sceneModeNames[8]=group.getName();
					break;
			}
		}
		return sceneModeNames;
	}
	
	/**
	 * Takes the first poll channel whose serial equals the intent extra "intent_device_id"; a
	 * missing extra (-1) or no match leaves selectedDevice null.
	 */
	protected void loadSelectedDevice()
	{
		selectedDevice=null;
		Intent intent=getIntent();
		final int id=intent.getIntExtra("intent_device_id", -1);
		if (id < 0) return;
		
		for (CardRecord2	ch : ActivityLiveView_v3.currentDevice2.pollChannels)
		{
			if (ch.getSerial() != id) continue;
			selectedDevice=ch;
			break;
		}
	}
	
	/**
	 * Both listener helpers do nothing when no session is current.
	 */
	protected void registerListener()
	{
		DeviceSession device=ActivityLiveView_v3.currentDevice2;
		if (device == null) return;
		device.addDataListener(this);
	}
	
	protected void unregisterListener()
	{
		DeviceSession device=ActivityLiveView_v3.currentDevice2;
		if (device == null) return;
		device.removeDataListener(this);
	}
	
	/**
	 * Returns -1 for any index outside 0..8, which onCreate treats as no scene. Slots 4 to 8 give
	 * 0x00, 0x07, 0x08, 0x09 and 0x01, the same ids whose group names loadSceneModeNames writes
	 * into those slots.
	 */
	private int toVoiceCode(int code)
	{
		int temp=-1;
		switch (code)
		{
		case 0:
			temp=0x03;
			break;
		case 1:
			temp=0x04;
			break;
		case 2:
			temp=0x0a;
			break;
		case 3:
			temp=0x0b;
			break;
		case 4:
			temp=0x00;
			break;
		case 5:
			temp=0x07;
			break;
		case 6:
			temp=0x08;
			break;
		case 7:
			temp=0x09;
			break;
		case 8:
			temp=0x01;
			break;
		}
		return temp;
	}
	
	/**
	 * Rebuilds itemList for command cmdId and ticks the rows already bound to it. The device's
	 * sequence picks the table. Each case clears the list and appends the channels of one or more
	 * session lists, numbered by a running counter. It then sets flagOne on each row whose channel
	 * serial equals the codeB of a stored record for this command. Placeholder cases add a single
	 * index-3 slot, which the item list shows as not modifiable and save refuses.
	 */
	private void refreshItemList(int cmdId)
	{
		// selectedIndex is set before the switch, so a command with no case returns with the new
		// index stored while itemList and the view stay as they were.
		selectedIndex=cmdId;
		// Sequence 0 table: 0-1 use live and live-sub channels, then main and sub; 2-5 use cache
		// then queued; 6-7 extra; 8-9 failed; 10-12 pending; 13-14 busy; 15 and 19 scenes; 16-18
		// an empty list.
		if (selectedDevice.getSequenceUnsigned() == 0)
		{
			switch (selectedIndex)
			{
				case 0:
				case 1:
				{
					if (!itemList.isEmpty())
					{
						for (CardSlot slot : itemList)
						{
						}
						itemList.clear();
					}
					
					int i=0;
					// card types 0xbe..0xc0 are not offered here
					if (!ActivityLiveView_v3.currentDevice2.liveChannels.isEmpty())
					{
						for (CardRecord2	ch : ActivityLiveView_v3.currentDevice2.liveChannels)
						{
							if (ch.getCardTypeUnsigned() == 0xbe || ch.getCardTypeUnsigned() == 0xbf || ch.getCardTypeUnsigned() == 0xc0) continue;
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					// One counter runs across the lists: with 2 live channels kept and 3 main
					// channels, the main ones are created with 2, 3 and 4.
					if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty())
					{
						for (CardRecord2	ch : ActivityLiveView_v3.currentDevice2.liveSubChannels)
						{
							if (ch.getCardTypeUnsigned() == 0xbe || ch.getCardTypeUnsigned() == 0xbf || ch.getCardTypeUnsigned() == 0xc0) continue;
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					if (!ActivityLiveView_v3.currentDevice2.mainChannels.isEmpty())
					{
						for (CardRecord2 ch : ActivityLiveView_v3.currentDevice2.mainChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					if (!ActivityLiveView_v3.currentDevice2.subChannels.isEmpty())
					{
						for (CardRecord2	ch : ActivityLiveView_v3.currentDevice2.subChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					
					Integer key=new Integer(selectedIndex);
					List<ArrayRecord> commandSettings=selectedDevice.slots.get(key);
					// A row is ticked when any stored record for this command has codeB equal to
					// the channel's serial; the inner loop stops at the first match.
					for (CardSlot node : itemList)
					{
						CardRecord2 ch=(CardRecord2) node.owner;
						for (ArrayRecord setting : commandSettings)
						{
							if (setting.codeB == ch.getSerial())
							{
								node.flagOne=true;
								break;
							}
						}
					}
					break;
				}
				case 2:
				case 3:
				case 4:
				case 5:
				{
					if (!itemList.isEmpty())
					{
						for (CardSlot slot : itemList)
						{
						}
						itemList.clear();
					}
					
					if (!ActivityLiveView_v3.currentDevice2.cacheChannels.isEmpty())
					{
						// Queued channels follow the cache channels on the same counter, and they
						// are added only when the cache list is non-empty.
						int i=0;
						for (CardRecord2 ch : ActivityLiveView_v3.currentDevice2.cacheChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
						for (CardRecord2 ch : ActivityLiveView_v3.currentDevice2.queuedChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					
					Integer key=new Integer(selectedIndex);
					List<ArrayRecord> commandSettings=selectedDevice.slots.get(key);
					for (CardSlot node : itemList)
					{
						CardRecord2 ch=(CardRecord2) node.owner;
						for (ArrayRecord setting : commandSettings)
						{
							if (setting.codeB == ch.getSerial())
							{
								node.flagOne=true;
								break;
							}
						}
					}
					break;
				}
				case 6:
				case 7:
				{
					if (!itemList.isEmpty())
					{
						for (CardSlot slot : itemList)
						{
						}
						itemList.clear();
					}
					
					if (!ActivityLiveView_v3.currentDevice2.extraChannels.isEmpty())
					{
						int i=0;
						for (CardRecord2 ch : ActivityLiveView_v3.currentDevice2.extraChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					
					Integer key=new Integer(selectedIndex);
					List<ArrayRecord> commandSettings=selectedDevice.slots.get(key);
					for (CardSlot node : itemList)
					{
						CardRecord2 ch=(CardRecord2) node.owner;
						for (ArrayRecord setting : commandSettings)
						{
							if (setting.codeB == ch.getSerial())
							{
								node.flagOne=true;
								break;
							}
						}
					}
					break;
				}
				case 8:
				case 9:
				{
					if (!itemList.isEmpty())
					{
						for (CardSlot slot : itemList)
						{
						}
						itemList.clear();
					}
					
					if (!ActivityLiveView_v3.currentDevice2.failedChannels.isEmpty())
					{
						int i=0;
						for (CardRecord2 ch : ActivityLiveView_v3.currentDevice2.failedChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					
					Integer key=new Integer(selectedIndex);
					List<ArrayRecord> commandSettings=selectedDevice.slots.get(key);
					for (CardSlot node : itemList)
					{
						CardRecord2 ch=(CardRecord2) node.owner;
						for (ArrayRecord setting : commandSettings)
						{
							if (setting.codeB == ch.getSerial())
							{
								node.flagOne=true;
								break;
							}
						}
					}
					break;
				}
				case 10:
				case 11:
				case 12:
				{
					if (!itemList.isEmpty())
					{
						for (CardSlot slot : itemList)
						{
						}
						itemList.clear();
					}
					
					if (!ActivityLiveView_v3.currentDevice2.pendingChannels.isEmpty())
					{
						int i=0;
						for (CardRecord2 ch : ActivityLiveView_v3.currentDevice2.pendingChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					
					Integer key=new Integer(selectedIndex);
					List<ArrayRecord> commandSettings=selectedDevice.slots.get(key);
					for (CardSlot node : itemList)
					{
						CardRecord2 ch=(CardRecord2) node.owner;
						for (ArrayRecord setting : commandSettings)
						{
							if (setting.codeB == ch.getSerial())
							{
								node.flagOne=true;
								break;
							}
						}
					}
					break;
				}
				case 13:
				case 14:
				{
					if (!itemList.isEmpty())
					{
						for (CardSlot slot : itemList)
						{
						}
						itemList.clear();
					}
					if (!ActivityLiveView_v3.currentDevice2.busyChannels.isEmpty())
					{
						int i=0;
						for (CardRecord2 ch : ActivityLiveView_v3.currentDevice2.busyChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					
					Integer key=new Integer(selectedIndex);
					List<ArrayRecord> commandSettings=selectedDevice.slots.get(key);
					for (CardSlot node : itemList)
					{
						CardRecord2 ch=(CardRecord2) node.owner;
						for (ArrayRecord setting : commandSettings)
						{
							if (setting.codeB == ch.getSerial())
							{
								node.flagOne=true;
								break;
							}
						}
					}
					break;
				}
				case 15:
				case 19:
				{
					if (!itemList.isEmpty())
					{
						for (CardSlot slot : itemList)
						{
						}
						itemList.clear();
					}
					int i=0;
					if (!sceneItems.isEmpty())
					{
						for (NameRecord setting : sceneItems)
						{
							CardSlot slot=new CardSlot(i++, 1, setting);
							itemList.add(slot);
						}
					}
					
					Integer key=new Integer(selectedIndex);
					List<ArrayRecord> commandSettings=selectedDevice.slots.get(key);
					// break leaves only the switch, so with no stored records for this command the
					// redraw below still runs with every scene row unticked.
					if (commandSettings == null) break;
					for (CardSlot node : itemList)
					{
						NameRecord setting=(NameRecord) node.owner;
						for (ArrayRecord theSetting : commandSettings)
						{
							if (theSetting.codeB == setting.minorVersion)
							{
								node.flagOne=true;
								break;
							}
						}
					}
					break;
				}
				case 16:
				case 17:
				case 18:
				{
					// Commands 16 to 18 show an empty item list, and saving them returns at once
					// because itemList is empty.
					if (!itemList.isEmpty())
					{
						for (CardSlot slot : itemList)
						{
						}
						itemList.clear();
					}
					break;
				}
				default:
					return;
			}
		}
		else if (selectedDevice.getSequenceUnsigned() == 1 || selectedDevice.getSequenceUnsigned() == 2)
		{
			// Sequences 1 and 2 receive cmdId = row + 1 from the command list, so tapping row 0
			// lands on case 1. Cases 1-9 show the placeholder; 10-11 use live and live-sub
			// channels, then main and sub; 12-14 pending; 15-16 cache then queued.
			switch (selectedIndex)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				{
					if (!itemList.isEmpty())
					{
						for (CardSlot slot : itemList)
						{
						}
						itemList.clear();
					}
					// Single placeholder slot with index 3 and no owner; the item list shows it as
					// not modifiable, and save returns when it is first.
					CardSlot item=new CardSlot(0, 3, null);
					itemList.add(item);
					break;
				}
				case 10:
				case 11:
				{
					if (!itemList.isEmpty())
					{
						for (CardSlot slot : itemList)
						{
						}
						itemList.clear();
					}
					int i=0;
					if (!ActivityLiveView_v3.currentDevice2.liveChannels.isEmpty())
					{
						for (CardRecord2	ch : ActivityLiveView_v3.currentDevice2.liveChannels)
						{
							if (ch.getCardTypeUnsigned() == 0xbe
									|| ch.getCardTypeUnsigned() == 0xbf
									|| ch.getCardTypeUnsigned() == 0xc0)
								continue;
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty())
					{
						for (CardRecord2	ch : ActivityLiveView_v3.currentDevice2.liveSubChannels)
						{
							if (ch.getCardTypeUnsigned() == 0xbe
									|| ch.getCardTypeUnsigned() == 0xbf
									|| ch.getCardTypeUnsigned() == 0xc0)
								continue;
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					if (!ActivityLiveView_v3.currentDevice2.mainChannels.isEmpty())
					{
						for (CardRecord2 ch : ActivityLiveView_v3.currentDevice2.mainChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					if (!ActivityLiveView_v3.currentDevice2.subChannels.isEmpty())
					{
						for (CardRecord2	ch : ActivityLiveView_v3.currentDevice2.subChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					
					Integer key=new Integer(selectedIndex);
					List<ArrayRecord> commandSettings=selectedDevice.slots.get(key);
					for (CardSlot node : itemList)
					{
						CardRecord2 ch=(CardRecord2) node.owner;
						for (ArrayRecord setting : commandSettings)
						{
							if (setting.codeB == ch.getSerial())
							{
								node.flagOne=true;
								break;
							}
						}
					}
					break;
				}
				case 12:
				case 13:
				case 14:
				{
					if (!itemList.isEmpty())
					{
						for (CardSlot slot : itemList)
						{
						}
						itemList.clear();
					}
					if (!ActivityLiveView_v3.currentDevice2.pendingChannels.isEmpty())
					{
						int i=0;
						for (CardRecord2 ch : ActivityLiveView_v3.currentDevice2.pendingChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					
					Integer key=new Integer(selectedIndex);
					List<ArrayRecord> commandSettings=selectedDevice.slots.get(key);
					for (CardSlot node : itemList)
					{
						CardRecord2 ch=(CardRecord2) node.owner;
						for (ArrayRecord setting : commandSettings)
						{
							if (setting.codeB == ch.getSerial())
							{
								node.flagOne=true;
								break;
							}
						}
					}
					break;
				}
				case 15:
				case 16:
				{
					if (!itemList.isEmpty())
					{
						for (CardSlot slot : itemList)
						{
						}
						itemList.clear();
					}
					if (!ActivityLiveView_v3.currentDevice2.cacheChannels.isEmpty())
					{
						int i=0;
						for (CardRecord2 ch : ActivityLiveView_v3.currentDevice2.cacheChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
						for (CardRecord2 ch : ActivityLiveView_v3.currentDevice2.queuedChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					
					Integer key=new Integer(selectedIndex);
					List<ArrayRecord> commandSettings=selectedDevice.slots.get(key);
					for (CardSlot node : itemList)
					{
						CardRecord2 ch=(CardRecord2) node.owner;
						for (ArrayRecord setting : commandSettings)
						{
							if (setting.codeB == ch.getSerial())
							{
								node.flagOne=true;
								break;
							}
						}
					}
					break;
				}
				default:
					return;
			}
		}
		else if (selectedDevice.getSequenceUnsigned() == 6)
		{
			// Sequence 6 uses the row number as is: 0-8 placeholder; 9-10 live, live-sub, main and
			// sub; 11-12 pending; 13-14 cache then queued; 15-16 live-sub, live, then failed; 17
			// playback; 18-19 record; 20-21 live-sub then alarm; 22-23 main then sub.
			switch (selectedIndex)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				{
					if (!itemList.isEmpty())
					{
						for (CardSlot slot : itemList)
						{
						}
						itemList.clear();
					}
					CardSlot item=new CardSlot(0, 3, null);
					itemList.add(item);
					break;
				}
				case 9:
				case 10:
				{
					if (!itemList.isEmpty())
					{
						for (CardSlot slot : itemList)
						{
						}
						itemList.clear();
					}
					int i=0;
					if (!ActivityLiveView_v3.currentDevice2.liveChannels.isEmpty())
					{
						for (CardRecord2	ch : ActivityLiveView_v3.currentDevice2.liveChannels)
						{
							if (ch.getCardTypeUnsigned() == 0xbe
									|| ch.getCardTypeUnsigned() == 0xbf
									|| ch.getCardTypeUnsigned() == 0xc0)
								continue;
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty())
					{
						for (CardRecord2	ch : ActivityLiveView_v3.currentDevice2.liveSubChannels)
						{
							if (ch.getCardTypeUnsigned() == 0xbe
									|| ch.getCardTypeUnsigned() == 0xbf
									|| ch.getCardTypeUnsigned() == 0xc0)
								continue;
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					if (!ActivityLiveView_v3.currentDevice2.mainChannels.isEmpty())
					{
						for (CardRecord2 ch : ActivityLiveView_v3.currentDevice2.mainChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					if (!ActivityLiveView_v3.currentDevice2.subChannels.isEmpty())
					{
						for (CardRecord2	ch : ActivityLiveView_v3.currentDevice2.subChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					
					Integer key=new Integer(selectedIndex);
					List<ArrayRecord> commandSettings=selectedDevice.slots.get(key);
					for (CardSlot node : itemList)
					{
						CardRecord2 ch=(CardRecord2) node.owner;
						for (ArrayRecord setting : commandSettings)
						{
							if (setting.codeB == ch.getSerial())
							{
								node.flagOne=true;
								break;
							}
						}
					}
					break;
				}
				case 11:
				case 12:
				{
					if (!itemList.isEmpty())
					{
						for (CardSlot slot : itemList)
						{
						}
						itemList.clear();
					}
					if (!ActivityLiveView_v3.currentDevice2.pendingChannels.isEmpty())
					{
						int i=0;
						for (CardRecord2 ch : ActivityLiveView_v3.currentDevice2.pendingChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					
					Integer key=new Integer(selectedIndex);
					List<ArrayRecord> commandSettings=selectedDevice.slots.get(key);
					for (CardSlot node : itemList)
					{
						CardRecord2 ch=(CardRecord2) node.owner;
						for (ArrayRecord setting : commandSettings)
						{
							if (setting.codeB == ch.getSerial())
							{
								node.flagOne=true;
								break;
							}
						}
					}
					break;
				}
				case 13:
				case 14:
				{
					if (!itemList.isEmpty())
					{
						for (CardSlot slot : itemList)
						{
						}
						itemList.clear();
					}
					if (!ActivityLiveView_v3.currentDevice2.cacheChannels.isEmpty())
					{
						int i=0;
						for (CardRecord2 ch : ActivityLiveView_v3.currentDevice2.cacheChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
						for (CardRecord2 ch : ActivityLiveView_v3.currentDevice2.queuedChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					
					Integer key=new Integer(selectedIndex);
					List<ArrayRecord> commandSettings=selectedDevice.slots.get(key);
					for (CardSlot node : itemList)
					{
						CardRecord2 ch=(CardRecord2) node.owner;
						for (ArrayRecord setting : commandSettings)
						{
							if (setting.codeB == ch.getSerial())
							{
								node.flagOne=true;
								break;
							}
						}
					}
					break;
				}
				case 15:
				case 16:
				{
					if (!itemList.isEmpty())
					{
						for (CardSlot slot : itemList)
						{
						}
						itemList.clear();
					}
					// Here live-sub channels come before live ones, so row order differs from the
					// 9-10 case.
					int i=0;
					if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty())
					{
						for (CardRecord2	ch : ActivityLiveView_v3.currentDevice2.liveSubChannels)
						{
							if (ch.getCardTypeUnsigned() == 0xbe
									|| ch.getCardTypeUnsigned() == 0xbf
									|| ch.getCardTypeUnsigned() == 0xc0)
								continue;
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					if (!ActivityLiveView_v3.currentDevice2.liveChannels.isEmpty())
					{
						for (CardRecord2	ch : ActivityLiveView_v3.currentDevice2.liveChannels)
						{
							if (ch.getCardTypeUnsigned() == 0xbe
									|| ch.getCardTypeUnsigned() == 0xbf
									|| ch.getCardTypeUnsigned() == 0xc0)
								continue;
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					if (!ActivityLiveView_v3.currentDevice2.failedChannels.isEmpty())
					{
						for (CardRecord2 ch : ActivityLiveView_v3.currentDevice2.failedChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					
					Integer key=new Integer(selectedIndex);
					List<ArrayRecord> commandSettings=selectedDevice.slots.get(key);
					for (CardSlot node : itemList)
					{
						CardRecord2 ch=(CardRecord2) node.owner;
						for (ArrayRecord setting : commandSettings)
						{
							if (setting.codeB == ch.getSerial())
							{
								node.flagOne=true;
								break;
							}
						}
					}
					break;
				}
				case 17:
				{
					if (!itemList.isEmpty())
					{
						for (CardSlot slot : itemList)
						{
						}
						itemList.clear();
					}
					if (!ActivityLiveView_v3.currentDevice2.playbackChannels.isEmpty())
					{
						int i=0;
						for (CardRecord2 ch : ActivityLiveView_v3.currentDevice2.playbackChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					
					Integer key=new Integer(selectedIndex);
					List<ArrayRecord> commandSettings=selectedDevice.slots.get(key);
					for (CardSlot node : itemList)
					{
						CardRecord2 ch=(CardRecord2) node.owner;
						for (ArrayRecord setting : commandSettings)
						{
							if (setting.codeB == ch.getSerial())
							{
								node.flagOne=true;
								break;
							}
						}
					}
					break;
				}
				case 18:
				case 19:
				{
					if (!itemList.isEmpty())
					{
						for (CardSlot slot : itemList)
						{
						}
						itemList.clear();
					}
					if (!ActivityLiveView_v3.currentDevice2.recordChannels.isEmpty())
					{
						int i=0;
						for (CardRecord2 ch : ActivityLiveView_v3.currentDevice2.recordChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					
					Integer key=new Integer(selectedIndex);
					List<ArrayRecord> commandSettings=selectedDevice.slots.get(key);
					for (CardSlot node : itemList)
					{
						CardRecord2 ch=(CardRecord2) node.owner;
						for (ArrayRecord setting : commandSettings)
						{
							if (setting.codeB == ch.getSerial())
							{
								node.flagOne=true;
								break;
							}
						}
					}
					break;
				}
				case 20:
				case 21:
				{
					if (!itemList.isEmpty())
					{
						for (CardSlot slot : itemList)
						{
						}
						itemList.clear();
					}
					int i=0;
					if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty())
					{
						for (CardRecord2	ch : ActivityLiveView_v3.currentDevice2.liveSubChannels)
						{
							if (ch.getCardTypeUnsigned() == 0xbe
									|| ch.getCardTypeUnsigned() == 0xbf
									|| ch.getCardTypeUnsigned() == 0xc0)
								continue;
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					if (!ActivityLiveView_v3.currentDevice2.alarmChannels.isEmpty())
					{
						for (CardRecord2 ch : ActivityLiveView_v3.currentDevice2.alarmChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					
					Integer key=new Integer(selectedIndex);
					List<ArrayRecord> commandSettings=selectedDevice.slots.get(key);
					for (CardSlot node : itemList)
					{
						CardRecord2 ch=(CardRecord2) node.owner;
						for (ArrayRecord setting : commandSettings)
						{
							if (setting.codeB == ch.getSerial())
							{
								node.flagOne=true;
								break;
							}
						}
					}
					break;
				}
				case 22:
				case 23:
				{
					if (!itemList.isEmpty())
					{
						for (CardSlot slot : itemList)
						{
						}
						itemList.clear();
					}
					int i=0;
					if (!ActivityLiveView_v3.currentDevice2.mainChannels.isEmpty())
					{
						for (CardRecord2 ch : ActivityLiveView_v3.currentDevice2.mainChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					if (!ActivityLiveView_v3.currentDevice2.subChannels.isEmpty())
					{
						for (CardRecord2	ch : ActivityLiveView_v3.currentDevice2.subChannels)
						{
							CardSlot slot=new CardSlot(i++, 0, ch);
							itemList.add(slot);
						}
					}
					
					Integer key=new Integer(selectedIndex);
					List<ArrayRecord> commandSettings=selectedDevice.slots.get(key);
					for (CardSlot node : itemList)
					{
						CardRecord2 ch=(CardRecord2) node.owner;
						for (ArrayRecord setting : commandSettings)
						{
							if (setting.codeB == ch.getSerial())
							{
								node.flagOne=true;
								break;
							}
						}
					}
					break;
				}
				default:
					return;
			}
		}
		else
		{
			// Devices with any other sequence get no item list, and the command list also counts 0
			// rows for them.
			return;
		}
		// Reached only after a case has rebuilt itemList; default branches and unknown sequences
		// return earlier without a redraw.
		cmdAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs the UI side of the replies forwarded by onDataReceived; reply holds the "data" bytes,
	 * or null when the session sent none.
	 */
	private Handler messageHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			byte[] reply=null;
			Bundle args=msg.getData();
			if (args != null)
			{
				reply=args.getByteArray("data");
			}
			switch (msg.what)
			{
			// 0x13e answers the save sent with 0x13d. Replies shorter than 8 bytes are ignored.
			// Otherwise the bytes are read as a ChannelRecord from offset 0, and flagA 0 shows the
			// success message while any other value shows the failure message.
			case 0x13e:
				if (reply != null && reply.length >= 8)
				{
					ChannelRecord setting=new ChannelRecord(reply, 0);
					AlertDialog.Builder builder=new AlertDialog.Builder(IPCSettingVoiceEdit.this);
					int txt;
					if (setting.flagA == 0)
					{
						txt=R.string.Store_Success;
					}
					else
					{
						txt=R.string.Store_Failed;
					}
					builder.setMessage(txt);
					builder.setNeutralButton(getText(R.string.btn_ok),
							new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
					builder.show();
				}
				break;
			// Message 101 opens IOS_Dialog and stops listening, the same response as a failed
			// send.
			case 101:
				Intent intent=new Intent(IPCSettingVoiceEdit.this, IOS_Dialog.class);
				startActivity(intent);
				unregisterListener();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Adapter for the command names on the left; a tapped row is highlighted and loads its items
	 * into the right list.
	 */
	private class CommandListAdapter extends BaseAdapter
	{
		private Context					context				=null;
		private LayoutInflater			inflater			=null;
		
		/**
		 * Row drawn in def_blue_base; -1 until the first tap, so no row is highlighted at first.
		 */
		private int						selectedPosition	=-1;
		private int						prevPosition		=-1;
		private CommandViewHolder		currentHolder		=null;
		
		public CommandListAdapter(Context context)
		{
			this.context=context;
			inflater=LayoutInflater.from(context);
		}
		
		/**
		 * Any sequence other than 0, 1, 2 or 6 gives 0 rows, so getView never asks getItem for
		 * those sequences.
		 */
		@Override
		public int getCount()
		{
			if (selectedDevice.getSequenceUnsigned() == 0)
			{
				return voiceCmdNames.length;
			}
			else if (selectedDevice.getSequenceUnsigned() == 1)
			{
				return voiceCmdWsNames.length;
			}
			else if (selectedDevice.getSequenceUnsigned() == 2)
			{
				return voiceCmdWsNames.length;
			}
			else if (selectedDevice.getSequenceUnsigned() == 6)
			{
				return voiceCmdWs2Names.length;
			}
			return 0;
		}
		
		@Override
		public Object getItem(int position)
		{
			if (selectedDevice.getSequenceUnsigned() == 0)
			{
				if (position >= voiceCmdNames.length) return null;
				return voiceCmdNames[position];
			}
			else if (selectedDevice.getSequenceUnsigned() == 1)
			{
				if (position >= voiceCmdWsNames.length) return null;
				return voiceCmdWsNames[position];
			}
			else if (selectedDevice.getSequenceUnsigned() == 2)
			{
				if (position >= voiceCmdGroupNames.length) return null;
				return voiceCmdGroupNames[position];
			}
			else if (selectedDevice.getSequenceUnsigned() == 6)
			{
				if (position >= voiceCmdWs2Names.length) return null;
				return voiceCmdWs2Names[position];
			}
			return 0;
		}
		
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public View getView(int position, View convertView, ViewGroup parent)
		{
			String model=(String) getItem(position);
			
			CommandViewHolder holder=null;
			if (convertView == null)
			{
				convertView=inflater.inflate(R.layout.ipc_setting_voice_cmd_item, null);
				holder=new CommandViewHolder();
				holder.nameView=(TextView) convertView.findViewById(R.id.tv_name);
				holder.checkBox=(CheckBox) convertView.findViewById(R.id.cb_enable);
				// The checkbox in the shared row layout is hidden and keeps its space; command
				// rows are selected by tapping the name.
				holder.checkBox.setVisibility(View.INVISIBLE);
				convertView.setTag(holder);
			}
			else
			{
				holder=(CommandViewHolder) convertView.getTag();
			}
			
			holder.nameView.setText(model);
			
			currentHolder=holder;
			// Recycled rows are recoloured on every bind, so only the row at selectedPosition
			// keeps the highlight.
			convertView.setBackgroundColor(position == selectedPosition ? getResources().getColor(R.color.def_blue_base)
					: Color.TRANSPARENT);
			
			// The position travels in the name view's tag because recycled views are rebound to
			// other rows; the listener reads it back at click time.
			holder.nameView.setTag(position);
			holder.nameView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int index=(Integer) v.getTag();
					selectedPosition=index;
					// Sequences 1 and 2 pass row + 1 to refreshItemList, so tapping row 3 loads
					// command 4; sequences 0 and 6 pass the row as is. notifyDataSetChanged then
					// moves the highlight.
					if (selectedDevice.getSequenceUnsigned() == 0)
					{
						refreshItemList(index);
					}
					else if (selectedDevice.getSequenceUnsigned() == 1 || selectedDevice.getSequenceUnsigned() == 2)
					{
						refreshItemList(index + 1);
					}
					else if (selectedDevice.getSequenceUnsigned() == 6)
					{
						refreshItemList(index);
					}
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
		
		public final class CommandViewHolder
		{
			public TextView		nameView;
			public CheckBox		checkBox;
		}
	}
	
	/**
	 * Adapter for itemList on the right. Each row shows a channel label, a scene name or the
	 * not-modifiable text, plus a checkbox bound to flagOne; fan rows also get speed and fan boxes
	 * that edit stored records directly.
	 */
	private class VoiceItemAdapter extends BaseAdapter
	{
		private Context				context			=null;
		private LayoutInflater		inflater		=null;
		private int					selectedRow		=0;
		
		public VoiceItemAdapter(Context context)
		{
			super();
			this.context=context;
			inflater=LayoutInflater.from(context);
		}
		
		@Override
		public int getCount()
		{
			return itemList.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			if (position >= itemList.size()) return null;
			return itemList.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// item is found for every call, because getView is only asked for positions below
			// getCount, which is itemList.size().
			final CardSlot item=(CardSlot) getItem(position);
			// The command index is captured at bind time for the fan and speed listeners; rows are
			// rebound after each refreshItemList redraw.
			final Integer key=new Integer(selectedIndex);
			ItemViewHolder holder=null;
			if (convertView == null)
			{
				convertView=inflater.inflate(R.layout.ipc_setting_voice_cmd_item, null);
				
				holder=new ItemViewHolder();
				holder.nameView=(TextView) convertView.findViewById(R.id.tv_name);
				holder.enableBox=(CheckBox) convertView.findViewById(R.id.cb_enable);
				holder.fanLayout=(RelativeLayout) convertView.findViewById(R.id.relativeLayout_fan);
				holder.fanBox=(CheckBox) convertView.findViewById(R.id.checkbox_fan);
				holder.speedBox=(CheckBox) convertView.findViewById(R.id.checkbox_speed);
				convertView.setTag(holder);
			}
			else
			{
				holder=(ItemViewHolder) convertView.getTag();
			}
			
			switch (item.index)
			{
				case 3:
					holder.nameView.setText(getResources().getText(R.string.scene_cant_modify2));
					holder.enableBox.setVisibility(View.GONE);
					break;
				case 0:
				{
					holder.enableBox.setVisibility(View.VISIBLE);
					CardRecord2 ch=(CardRecord2) item.owner;
					holder.nameView.setText(ch.getLabel());
					// Fan and speed boxes appear only for card type 4 on command 15. On sequence-0
					// devices command 15 lists scenes, so this happens only for sequences 1, 2 and
					// 6. A tag[0] of 20 ticks speed, 0 ticks fan, and any other value unticks
					// both.
					if (ch.getCardTypeUnsigned() == 4 && selectedIndex == 15)
					{
						holder.fanLayout.setVisibility(View.VISIBLE);
						List<ArrayRecord> list=selectedDevice.slots.get(key);
						for (ArrayRecord rec : list)
						{
							if (ch.getSerial() == rec.codeB)
							{
								holder.speedBox.setChecked(rec.tag[0] == 20);
								holder.fanBox.setChecked(rec.tag[0] == 0);
							}
						}
					}
					else
					{
						holder.fanLayout.setVisibility(View.GONE);
					}
					break;
				}
				case 1:
				{
					holder.enableBox.setVisibility(View.VISIBLE);
					NameRecord setting=(NameRecord) item.owner;
					holder.nameView.setText(setting.getName());
					break;
				}
				default:
					break;
			}
			
			// Checked state is reapplied on every bind, so recycled rows show their own slot's
			// flagOne.
			if (item.flagOne)
			{
				holder.enableBox.setChecked(true);
			}
			else
			{
				holder.enableBox.setChecked(false);
			}
			// The boxes carry the slot's group number. The listeners search itemList for the first
			// slot with that group instead of holding the slot, so they rely on group numbers
			// being distinct within the list.
			holder.enableBox.setTag(item.group);
			holder.speedBox.setTag(item.group);
			holder.fanBox.setTag(item.group);
			
			final ItemViewHolder boundHolder=holder;
			// Speed sets tag[0] of the stored record for this channel to 20 and unticks fan; the
			// fan box below sets 0 and unticks speed. The change lives in selectedDevice.slots,
			// which save copies for card type 4, and nothing is sent until save.
			holder.speedBox.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int group=(Integer) ((CheckBox) v).getTag();
					CardSlot found=null;
					for (CardSlot node : itemList)
					{
						if (node.group == group)
						{
							found=node;
							break;
						}
					}
					if (found == null) return;
					
					List<ArrayRecord> list=selectedDevice.slots.get(key);
					int i=0;
					// Every stored record whose codeB equals the channel serial is updated, not
					// just the first; set writes the same object back into its place.
					for (i=0; i < list.size(); i++)
					{
						ArrayRecord setting=list.get(i);
						CardRecord2 ch=(CardRecord2) found.owner;
						if (setting.codeB == ch.getSerial())
						{
							setting.tag[0]=20;
							selectedDevice.slots.get(key).set(i, setting);
							boundHolder.fanBox.setChecked(false);
							notifyDataSetChanged();
						}
					}
				}
			});
			
			holder.fanBox.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int group=(Integer) ((CheckBox) v).getTag();
					CardSlot found=null;
					for (CardSlot node : itemList)
					{
						if (node.group == group)
						{
							found=node;
							break;
						}
					}
					if (found == null) return;
					
					List<ArrayRecord> list=selectedDevice.slots.get(key);
					int i=0;
					for (i=0; i < list.size(); i++)
					{
						ArrayRecord setting=list.get(i);
						CardRecord2 ch=(CardRecord2) found.owner;
						if (setting.codeB == ch.getSerial())
						{
							setting.tag[0]=0;
							selectedDevice.slots.get(key).set(i, setting);
							boundHolder.speedBox.setChecked(false);
							notifyDataSetChanged();
						}
					}
				}
			});
			
			holder.enableBox.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CheckBox b=(CheckBox) v;
					int group=(Integer) b.getTag();
					CardSlot found=null;
					for (CardSlot node : itemList)
					{
						if (node.group == group)
						{
							found=node;
							break;
						}
					}
					if (found == null) return;
					
					// flagOne follows the box and is what save reads. Unticking, or ticking a
					// channel row, needs no redraw because the box already shows the new state.
					found.flagOne=b.isChecked();
					// a scene item is exclusive: checking it unchecks all others
					if (found.flagOne && found.index == 1)
					{
						for (CardSlot node : itemList)
						{
							if (node.group != group)
							{
								node.flagOne=false;
							}
						}
						
						// Redraw so the other scene boxes show the flags just cleared.
						notifyDataSetChanged();
					}
				}
			});
			return convertView;
		}
		
		public final class ItemViewHolder
		{
			public TextView		nameView;
			public CheckBox		enableBox;
			public RelativeLayout	fanLayout;
			public CheckBox		fanBox;
			public CheckBox		speedBox;
		}
	}
	
}
