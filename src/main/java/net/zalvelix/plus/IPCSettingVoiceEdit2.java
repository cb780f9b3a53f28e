/*
 * Lets the user choose which channels, scenes or modes a voice command acts on, for one device
 * named by an intent extra, and sends that choice to the connected unit. onCreate loads the
 * device, the command name arrays and the scene entries, then registers for callbacks. A tap in
 * VoiceAdapter calls setSelectedIndex, which rebuilds the shared items list from
 * ActivityLiveView_v3.currentDevice2 according to the device's getSequenceUnsigned value and ticks
 * the rows already stored in device.slots. CmdAdapter draws items, and its check boxes edit each
 * slot in place. Save packs the ticked slots into a command 317 buffer whose 318 reply comes back
 * through onDataReceived and handler; Delete sends command 134.
 */
package net.zalvelix.plus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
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

import protocol.CardRecord2;
import protocol.CardSlot;
import protocol.CardState;
import protocol.ArrayRecord;
import protocol.ChannelRecord;
import protocol.CommandMessage;
import protocol.NameRecord;
import protocol.ShortIntRecord;

/**
 * Implements DataCallback so currentDevice2 can hand replies to onDataReceived. The listener is
 * added at the end of onCreate. It is removed on back, on close, in onDestroy, after a failed save
 * send and when message 101 arrives, so removeDataListener can be called more than once for one
 * screen.
 */
public class IPCSettingVoiceEdit2 extends Activity implements DataCallback{
	/**
	 * The view fields are filled by initViews. The three public buttons and backView all share
	 * clickListener, which tells them apart by view id.
	 */
	private ListView	voiceListView		= null;
	private ListView	cmdListView			= null;
	private TextView	backView			= null;
	public Button   	closeButton         = null;
	public Button   	saveButton          = null;
	public Button   	deleteButton        = null;
	
	/**
	 * Each adapter is created once in initViews and bound to its ListView. cmdAdapter is refreshed
	 * at the end of setSelectedIndex, and both adapters refresh themselves after their own clicks.
	 */
	private VoiceAdapter	voiceAdapter		= null;
	private CmdAdapter		cmdAdapter			= null;
	
	/**
	 * These are the command name lists, one per device family. Which list is shown depends on
	 * getDevice().getSequenceUnsigned(): 0 uses voiceCmdNames, 1 uses wsNames, 2 uses groupNames,
	 * 6 uses ws2Names, 9 to 12 use ws3Names and 13 or 14 use ws4Names. Save's confirmation text
	 * indexes the same list that VoiceAdapter draws from.
	 */
	private String[]	voiceCmdNames		= null;
	private String[]	wsNames		= null;
	private String[]	groupNames		= null;
	private String[]	ws2Names		= null;
	private String[]	ws3Names		= null;
	private String[]	ws4Names		= null;
	
	/**
	 * Holds the command number sent to the unit, which is not always the tapped list position. It
	 * equals the position for sequence 0 and 6, the position plus 1 for sequence 1 and 2, and the
	 * position plus 2 for sequence 9 to 14. It stays -1 until a row is tapped, and Save does
	 * nothing while it is negative.
	 */
	private int			selectedIndex		= -1;
	
	/**
	 * Shown while a delete runs. The worker thread dismisses it just before finish.
	 */
	private ProgressDialog				progressDialog		= null;
	/**
	 * The CardRecord2 from pollChannels whose serial matches the intent extra. It is null when the
	 * extra is missing or negative, or when no serial matches. Only the Delete branch checks it
	 * for null.
	 */
	private CardRecord2 device				= null;
	/**
	 * The rows of the command list. setSelectedIndex rebuilds this list, CmdAdapter's listeners
	 * edit its slots in place, and Save reads it. Each slot's group is a counter that starts at 0
	 * for each rebuild, and the listeners use that counter to find the slot again.
	 */
	private List<CardSlot>    items				= new ArrayList<CardSlot>();
	/**
	 * The scene row names: the resource list, with rows 4 to 8 replaced by the device's group
	 * names in loadSceneNames.
	 */
	private String[] 					sceneNames			= null;
	/**
	 * Holds one NameRecord for each sceneNames row that mapIndex gives a code. The list is built
	 * in onCreate, and setSelectedIndex uses it as the only source of kind 1 rows, for commands 15
	 * and 19 on sequence 0 devices.
	 */
	public  List<NameRecord> 			sceneEntries		= new ArrayList<NameRecord> ();

	
	/**
	 * Sets up the screen in this order: window flags, layout, name arrays, device, views, scene
	 * entries, and finally the data listener.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Keeps the soft keyboard hidden at start and the screen on while this screen is shown.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		setContentView(R.layout.setting_voice_recog);

		// The name arrays must be loaded before the lists are laid out, because VoiceAdapter's
		// getCount and getItem index them directly.
		voiceCmdNames = getResources().getStringArray(R.array.VOICE_CMD_ARRAY);
		wsNames = getResources().getStringArray(R.array.VOICE_CMD_WS_ARRAY);
		groupNames = getResources().getStringArray(R.array.VOICE_CMD_GROUP_ARRAY);
		ws2Names = getResources().getStringArray(R.array.VOICE_CMD_WS_ARRAY_2);
		ws3Names = getResources().getStringArray(R.array.VOICE_CMD_WS_ARRAY_3);
		ws4Names = getResources().getStringArray(R.array.VOICE_CMD_WS_ARRAY_4);
		
		// loadDevice runs before initViews because VoiceAdapter calls
		// getDevice().getSequenceUnsigned() as soon as the list asks for its rows.
		loadDevice();
		initViews();
		
		// The screen starts with no command chosen and an empty command list, so Save's guard
		// (items not empty and selectedIndex at least 0) rejects any tap until a command row is
		// picked.
		items.clear();
		selectedIndex = -1;

		// Fills sceneNames. It must run before the loop below, which reads sceneNames.length.
		loadSceneNames ();
		
		// Clears earlier entries so that running onCreate again does not append a second copy of
		// every scene.
		if (!sceneEntries.isEmpty()) {
			for (NameRecord rec : sceneEntries) {
			}
			sceneEntries.clear();
		}
		
		// Adds an entry only for rows that mapIndex knows. Rows 0 to 8 get codes 3, 4, 10, 11, 0,
		// 7, 8, 9 and 1, and any row from 9 on gets -1 and is skipped. Example: row 7 gives new
		// NameRecord(7, 9), named from sceneNames[7], which loadSceneNames took from group id 9.
		for (int n = 0; n < sceneNames.length; n++) {
			int code = mapIndex (n);
			if (code != -1) {
				NameRecord group = new NameRecord (n, code);
				group.setName(sceneNames[n]);
				sceneEntries.add (group);
			}
		}
		
		// The listener is added last, after the device, the views and sceneEntries are ready for
		// any reply.
		registerListener();
	}
	
	/**
	 * Removes this activity from currentDevice2's listeners so that no callback is sent after the
	 * screen is gone.
	 */
	@Override
	protected void onDestroy() {
		unregisterListener();
		super.onDestroy();
	}

	/**
	 * Passes every callback to handler. handleMessage then runs on the main looper whatever thread
	 * calls this, so the dialogs and startActivity in it work. id becomes msg.what, and a non-null
	 * payload travels in the message Bundle under the key "data".
	 */
	@Override
	public void onDataReceived(int id, Object obj, byte[] bytes) {
		Message msg = handler.obtainMessage();
		msg.what = id;
		msg.obj = obj;

		// With no payload no Bundle is attached. msg.getData() then returns an empty Bundle, and
		// data stays null in handleMessage.
		if (bytes != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", bytes);
			msg.setData(bundle);
		}
		
		handler.sendMessage(msg);
	}
	
	/**
	 * Built during field initialisation with the no-argument Handler constructor. The activity is
	 * created on the main thread, so the handler is bound to the main looper.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// getData never returns null, so the bundle check only guards an extra case. A missing
			// "data" key leaves data as null.
			Bundle bundle = msg.getData();
			byte[] data = null;
			if (bundle != null) {
				data = bundle.getByteArray("data");
			}
			
			switch(msg.what) {
			// 318 is the reply to the 317 save. It needs at least 8 bytes, parsed by ChannelRecord
			// from offset 0. flagA 0 shows Store_Success and any other value shows Store_Failed. A
			// missing or shorter payload shows nothing at all.
			case 318:
            {
                byte[] dataBytes = data;
                if (dataBytes != null && dataBytes.length >= 8)
                {
                    ChannelRecord val = new ChannelRecord (dataBytes, 0);
                    AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingVoiceEdit2.this);  
                    builder.setMessage((val.flagA == 0) ? R.string.Store_Success : R.string.Store_Failed);  
                    builder.setNeutralButton(getText(R.string.btn_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.show();
                }
            }
            break;
			// 101 opens IOS_Dialog and stops listening, the same reaction as a negative return
			// from the save send.
			case 101:
			{
				startActivity(new Intent(IPCSettingVoiceEdit2.this, IOS_Dialog.class));
				unregisterListener();
			}
			break;
			default:
				break;
			}
			
			// Passes the message to the base Handler after the switch, whatever case matched.
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Starts from the resource list and overwrites rows 4 to 8 with names from the device's
	 * groupInfos. Ids 0, 7, 8, 9 and 1 go to rows 4, 5, 6, 7 and 8, the rows mapIndex gives those
	 * codes; other ids are ignored. The resource array needs at least 9 entries.
	 */
	String[] loadSceneNames () {
		// Each call starts again from the resource array, so a name from an earlier call only
		// stays if the group list still contains that id.
		sceneNames = getResources().getStringArray(R.array.scene_mode_item_2);
	
		// Walks currentDevice2.groupInfos in order. If an id repeats, the later entry's name wins.
		// Ids outside 0, 1, 7, 8 and 9 fall through the switch unchanged.
		for (int n=0; n<ActivityLiveView_v3.currentDevice2.groupInfos.size(); n++) {
			CommandMessage msg = ActivityLiveView_v3.currentDevice2.groupInfos.get (n);
			switch (msg.getId ()) {
			case 0:
				sceneNames[4] = msg.getName ();
				break;
				
			case 7:
				sceneNames[5] = msg.getName ();
				break;
				
			case 8:
				sceneNames[6] = msg.getName ();
				break;
				
			case 9:
				sceneNames[7] = msg.getName ();
				break;
				
			case 1:
				sceneNames[8] = msg.getName ();
				break;
			}
		}

		return sceneNames;
	}
	
	/**
	 * Maps a sceneNames row to the code stored for that scene, or returns -1. For rows 4 to 8 it
	 * is the inverse of loadSceneNames: row 8 gives code 1, and loadSceneNames puts group id 1's
	 * name into row 8. Rows 0 to 3 give codes 3, 4, 10 and 11 and keep their names from the
	 * resources.
	 */
	private int mapIndex (int n) {
		int index = -1;
		switch (n) {
		case 0:
			index = 3;
			break;
			
		case 1:
			index = 4;
			break;
			
		case 2:
			index = 10;
			break;
			
		case 3:
			index = 11;
			break;
			
		case 4:
			index = 0;
			break;
			
		case 5:
			index = 7;
			break;
			
		case 6:
			index = 8;
			break;
			
		case 7:
			index = 9;
			break;
			
		case 8:
			index = 1;
			break;
		}
		
		return index;
	}
	
	/**
	 * Looks up the views from setting_voice_recog, sends every button to clickListener, and binds
	 * fresh adapters to both lists.
	 */
	protected void initViews(){
		backView = ((TextView) findViewById(R.id.btn_back));
		// Uses the shared ActivityMain.typeface for the back label.
		backView.setTypeface(ActivityMain.typeface);
		backView.setOnClickListener(clickListener);
		
		voiceListView	= (ListView)findViewById(R.id.voice_item);
		cmdListView		= (ListView)findViewById(R.id.cmd_item);
		
		closeButton   	= (Button) findViewById(R.id.id_btn_close);
		closeButton.setOnClickListener(clickListener);
		saveButton   	= (Button) findViewById(R.id.id_btn_save);
		saveButton.setOnClickListener(clickListener);
		deleteButton   	= (Button) findViewById(R.id.id_btn_delete);
		deleteButton.setOnClickListener(clickListener);
		
		voiceAdapter = null;
		// The adapters read the activity fields directly, so getDevice() and the name arrays must
		// already be set when the lists first lay out.
		voiceAdapter = new VoiceAdapter(IPCSettingVoiceEdit2.this);
		voiceListView.setAdapter(voiceAdapter);
		
		cmdAdapter = null;
		cmdAdapter = new CmdAdapter(IPCSettingVoiceEdit2.this);
		cmdListView.setAdapter(cmdAdapter);
	}
	
	/**
	 * One listener for back, close, delete and save, chosen by view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {			
			switch(v.getId()){
			// Back stops listening first and then finishes, the same as close.
			case R.id.btn_back:
				unregisterListener();
				finish();
				break;
				
			case R.id.id_btn_delete:
				// Delete needs a device, because the dialog text and the worker thread both read
				// its label, serial and data.
				if (getDevice () == null)	return;
				
				// Builds the question from the tips_del2 text and the device label in quotes,
				// followed by " ?".
				StringBuffer sb = new StringBuffer().append(IPCSettingVoiceEdit2.this.getText(R.string.tips_del2)).append(" '").append(getDevice().getLabel()).append("' ?");
				
				// "Yes" sits on the negative button and "no" on the positive one, so the yes
				// action is the listener passed to setNegativeButton.
				new AlertDialog.Builder(IPCSettingVoiceEdit2.this).setTitle(IPCSettingVoiceEdit2.this.getText(R.string.tips_del1))
				.setMessage(sb.toString()) 
				.setNegativeButton(IPCSettingVoiceEdit2.this.getText (R.string.btn_yes), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The progress dialog is shown before the thread starts and is dismissed
						// by that thread when it is done.
						progressDialog = ProgressDialog.show(IPCSettingVoiceEdit2.this, null, getString (R.string.device_deleting));
						
						// The thread waits one second and then does the removal inside finally.
						// Java runs a finally block even after the return in catch, so an
						// interrupted sleep still removes the device and sends command 134.
						new Thread() {
				        	public void run() {
				        		try {
				        			sleep (1000);
				        		} catch (Exception e) {
				        			e.printStackTrace();
				        			return;
				        		}
								finally {
									// Builds an 8-byte zero-filled buffer. The serial bytes from
									// ByteConverter.intToBytes are copied to offset 0 below and
									// the rest stays zero, so arraycopy needs dev.length to be 8
									// or less.
									byte[] buf = new byte[8];
									Arrays.fill(buf, (byte)0x0);

									byte[] dev = ByteConverter.intToBytes (getDevice ().getSerial ());
									byte[] obj = getDevice ().getDataB ();
									// If any of the first three bytes of the device's data is
									// non-zero, every pending entry with the same three-byte
									// prefix is removed, so several entries can go. The Iterator's
									// remove allows removal during the walk.
									if (obj[0] != 0x0 || obj[1] != 0x0 || obj[2] != 0x0) {
										Iterator<CardRecord2> it = ActivityMain.pendingMessages.iterator();
										while (it.hasNext()) {
											byte[] dx = it.next().getDataB ();
											if (obj[0] == dx[0] && obj[1] == dx[1] && obj[2] == dx[2]) {
												it.remove();
											}
										}
									}
									else {
										// If the prefix is all zero, only the first pending entry
										// with the same serial is removed. The break right after
										// remove ends the for-each loop before it steps over the
										// changed list, which would otherwise throw
										// ConcurrentModificationException.
										for (CardRecord2 dv : ActivityMain.pendingMessages) {
											if (dv.getSerial () != getDevice().getSerial()) continue;
											ActivityMain.pendingMessages.remove(dv);	
											break;
										}
									}
									
									System.arraycopy (dev, 0, buf, 0, dev.length);
									// Sends command 134 with the 8-byte buffer. The return value
									// is not checked, and the screen finishes either way.
									ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(134, buf, 8);
									
									progressDialog.dismiss();
									finish ();
								}
				        	};
				        }.start();
					}
				}) 
				.setPositiveButton(IPCSettingVoiceEdit2.this.getText (R.string.btn_no), 
						new DialogInterface.OnClickListener() {
					// "No" has an empty handler; the dialog simply closes.
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}) 
				.show();
				
				break;
				
			// Close behaves like back: it stops listening and finishes.
			case R.id.id_btn_close:
				unregisterListener();
				finish();
				break;
				
			case R.id.id_btn_save:
                // Save needs a chosen command and at least one row, and the first row must not be
                // the kind 3 placeholder. Rows of kinds 4, 5 and 6 pass this guard but save
                // nothing, because the packing loop skips every kind above 2. Such a save sends
                // only the 12-byte header with a count of 0.
                if (items.size() != 0 && selectedIndex >= 0 && items.get(0).index != 3)
                {
                    AlertDialog.Builder multiChoiceDialog = new AlertDialog.Builder(IPCSettingVoiceEdit2.this);
                    multiChoiceDialog.setTitle(getText(R.string.txt_voice_recognition));

                    String msg = null;
                    // The confirmation text uses the same offset that VoiceAdapter added when it
                    // set the command. Example: on a sequence 1 device, tapping row 4 set
                    // selectedIndex 5, so wsNames[4] is shown. For any sequence not listed here
                    // msg stays null.
                    if (getDevice ().getSequenceUnsigned() == 0)
                    {
                        msg = getText(R.string.txt_voice_edit_confirm).toString() + voiceCmdNames[selectedIndex] + getText(R.string.txt_voice_edit_confirm2).toString();
                    }
                    else if (getDevice ().getSequenceUnsigned() == 1)
                    {
                    	msg = getText(R.string.txt_voice_edit_confirm).toString() + wsNames[selectedIndex - 1] + getText(R.string.txt_voice_edit_confirm2).toString();
                    }
                    else if (getDevice ().getSequenceUnsigned() == 2)
                    {
                    	msg = getText(R.string.txt_voice_edit_confirm).toString() + groupNames[selectedIndex - 1] + getText(R.string.txt_voice_edit_confirm2).toString();
                    }
                    else if (getDevice ().getSequenceUnsigned() == 6) {
                    	msg = getText(R.string.txt_voice_edit_confirm).toString() + ws2Names[selectedIndex] + getText(R.string.txt_voice_edit_confirm2).toString();
                    }
                    else if (getDevice ().getSequenceUnsigned() == 9 ||
                    		 getDevice ().getSequenceUnsigned() == 11||
                    		 getDevice ().getSequenceUnsigned() == 10||
                    		 getDevice ().getSequenceUnsigned() == 12) {
                    	msg = getText(R.string.txt_voice_edit_confirm).toString() + ws3Names[selectedIndex - 2] + getText(R.string.txt_voice_edit_confirm2).toString();
                    }
                    else if (getDevice ().getSequenceUnsigned() == 13 ||
                   		     getDevice ().getSequenceUnsigned() == 14) {
                    	msg = getText(R.string.txt_voice_edit_confirm).toString() + ws4Names[selectedIndex - 2] + getText(R.string.txt_voice_edit_confirm2).toString();
                    }
                    

                    multiChoiceDialog.setMessage(msg);
                    // OK is the negative button; its handler rewrites the device's stored list for
                    // this command and then sends it.
                    multiChoiceDialog.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            //保存
                            Integer key = new Integer(selectedIndex);
                            // device.slots is keyed by the command number. The stored list is
                            // cleared and refilled in place, so the device's copy matches the new
                            // choice before the 318 reply arrives.
                            List<ArrayRecord> list = getDevice ().slots.get(key);

                            for (ArrayRecord val : list) {
                            	
                            }
                            
                            list.clear();

                            // Only ticked slots become records, and codeA is always the command
                            // number. A card (kind 0) stores its serial cut to a short and its
                            // option byte in tag[0]. A scene (kind 1) stores minorVersion with no
                            // tag, and a mode (kind 2) stores getMode() and its option byte.
                            for (CardSlot slot : items) {
                                if (!slot.flagOne) {
                                    continue;
                                }

                                //data
                                ArrayRecord val = new ArrayRecord ();
                                if (slot.index == 0) {
                                    // card
                                	val.codeB = (short)((CardRecord2)slot.owner).getSerial();
                                    val.codeA = (short)selectedIndex;
                                    val.tag[0] = slot.dataA[0];
                                }
                                else if (slot.index == 1) {
                                    // scene
                                	val.codeB = (short)((NameRecord)slot.owner).minorVersion;
                                	val.codeA = (short)selectedIndex;
                                }
                                else if (slot.index == 2) {
                                    // mode
                                	val.codeB = (short)((CardState)slot.owner).getMode();
                                    val.codeA = (short)selectedIndex;
                                    val.tag[0] = slot.dataA[0];
                                }
                                else {
                                	continue;
                                }

                                list.add(val);
                            }

                            // The buffer has a 12-byte header plus 12 bytes per record. With 3
                            // ticked rows that is 12 + 3 * 12 = 48 bytes, with records at offsets
                            // 12, 24 and 36. Each toBytes result must fit in its 12-byte slot.
                            int len = 12 + list.size() * 12;
                            byte[] buf = new byte[len];
                            
                            //header
                            ShortIntRecord head = new ShortIntRecord ();
                            // The header carries the device serial, the command number cut to a
                            // short, and the record count cut to a short.
                            head.total = getDevice ().getSerial();
                            head.checksum = (short)(selectedIndex);
                            head.codeB = (short)list.size();
                            
                            byte[] temp = head.toBytes();
                            System.arraycopy (temp, 0, buf, 0, temp.length);
                            
                            //data
                            int index = 12;
                            for (ArrayRecord rec : list) {
                            	temp = rec.toBytes();
                            	System.arraycopy (temp, 0, buf, index, temp.length);
           	                    index += 12;
                            }
                            
                            //发送
                            int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(317, buf, len);

                            // A negative return from the send opens IOS_Dialog and stops
                            // listening. Otherwise the outcome arrives later as message 318.
                            if (ret < 0)
                            {
                                Intent intent = new Intent();
                                intent.setClass(IPCSettingVoiceEdit2.this, IOS_Dialog.class);
                                startActivity(intent);
                                unregisterListener();
                            }
                        }
                    });

                    multiChoiceDialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });

                    AlertDialog dlg = multiChoiceDialog.create();
                    dlg.show();
                }
				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * Caches the two views of a command name row. The check box exists in the shared layout but is
	 * hidden in this list.
	 */
	public final class VoiceViewHolder {
		public TextView nameView;
		public CheckBox enableBox;
	}
	
	/**
	 * Shows the command names for the device's family and highlights the last tapped row. A tap
	 * converts the position into a command number and hands it to setSelectedIndex.
	 */
	private class VoiceAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		/**
		 * The highlighted list position. It differs from the activity's selectedIndex, which adds
		 * a per-family offset.
		 */
		private int selectedPosition = -1;	
		private int anchorPosition = -1;
		private VoiceViewHolder lastHolder = null;
		private Context context = null;
		
		public VoiceAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}
	
		public void setSelected(int position) {
			selectedPosition = position;
		}
		
		/**
		 * The row count follows the same family test as the name lists and is 0 for any other
		 * sequence value, which leaves the list empty. For sequence 2 the count comes from wsNames
		 * while getItem reads groupNames.
		 */
		@Override
		public int getCount() {
			if (getDevice ().getSequenceUnsigned() == 0) {
				return voiceCmdNames.length;
			}
			else if (getDevice ().getSequenceUnsigned() == 1) {
				return wsNames.length;
			}
			else if (getDevice ().getSequenceUnsigned() == 2) {
				return wsNames.length;
			}
			else if (getDevice ().getSequenceUnsigned() == 6) {
				return ws2Names.length;
			}
			else if (getDevice ().getSequenceUnsigned() == 9 ||
					 getDevice ().getSequenceUnsigned() == 11||
					 getDevice ().getSequenceUnsigned() == 10||
					 getDevice ().getSequenceUnsigned() == 12) {
				return ws3Names.length;
			}
			else if (getDevice ().getSequenceUnsigned() == 13 ||
					 getDevice ().getSequenceUnsigned() == 14) {
				return ws4Names.length;
			}
			
			return 0;
		}

		/**
		 * Returns the name at that position, or null past the end of the array. The final return 0
		 * is only reached when getCount is 0, so getView never casts it.
		 */
		@Override
		public Object getItem(int position) {
			if (getDevice ().getSequenceUnsigned() == 0)
			{
				return position >= voiceCmdNames.length ? null : voiceCmdNames[position];
			}
			else if (getDevice ().getSequenceUnsigned() == 1)
			{
				return position >= wsNames.length ? null : wsNames[position];
			}
			else if (getDevice ().getSequenceUnsigned() == 2)
			{
				return position >= groupNames.length ? null : groupNames[position];
			}
			else if (getDevice ().getSequenceUnsigned() == 6)
			{
				return position >= ws2Names.length ? null : ws2Names[position];
			}
			else if (getDevice ().getSequenceUnsigned() == 9 ||
					 getDevice ().getSequenceUnsigned() == 11||
					 getDevice ().getSequenceUnsigned() == 10||
					 getDevice ().getSequenceUnsigned() == 12) {
				return position >= ws3Names.length ? null : ws3Names[position];
			}
			else if (getDevice ().getSequenceUnsigned() == 13 ||
					 getDevice ().getSequenceUnsigned() == 14) {
				return position >= ws4Names.length ? null : ws4Names[position];
			}
			
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String item = (String)getItem(position);
			VoiceViewHolder holder;
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ipc_setting_voice_cmd_item, null);
				holder = new VoiceViewHolder ();
				holder.nameView = (TextView)convertView.findViewById(R.id.tv_name);
				holder.enableBox = (CheckBox)convertView.findViewById(R.id.cb_enable);
				holder.enableBox.setVisibility(View.INVISIBLE);
				
				convertView.setTag(holder);
			}
			else {
				holder = (VoiceViewHolder)convertView.getTag();
			}
			
			holder.nameView.setText (item);
			lastHolder = holder;
			
			// Only the highlighted row gets def_blue_base. Every other row is reset to colour 0,
			// so a recycled view does not keep an old highlight.
			if (position == selectedPosition) {
				convertView.setBackgroundColor(getResources().getColor(R.color.def_blue_base));
			}
			else {
				convertView.setBackgroundColor(0);
			}
			
			// The position is stored on the view, so the listener reads the row the recycled view
			// shows at click time rather than a captured value.
			holder.nameView.setTag(position);	
			holder.nameView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int click = (Integer)v.getTag();
					
					// Moves the highlight, then turns the position into a command number. Example:
					// on a sequence 13 device, row 0 becomes command 2, which setSelectedIndex
					// accepts there and answers with one kind 6 row. notifyDataSetChanged then
					// redraws the highlight.
					setSelected(click);
					if (getDevice ().getSequenceUnsigned() == 0) {
						setSelectedIndex(click);
					}
					else if (getDevice ().getSequenceUnsigned() == 1) {
						setSelectedIndex (click + 1);
					}
					else if (getDevice ().getSequenceUnsigned() == 2) {
						setSelectedIndex (click + 1);
					}
					else if (getDevice ().getSequenceUnsigned() == 6) {
						setSelectedIndex(click);
					}
					else if (getDevice ().getSequenceUnsigned() == 9 ||
							 getDevice ().getSequenceUnsigned() == 11||
							 getDevice ().getSequenceUnsigned() == 10||
							 getDevice ().getSequenceUnsigned() == 12 ||
							 getDevice ().getSequenceUnsigned() == 13 ||
	    					 getDevice ().getSequenceUnsigned() == 14) {
						setSelectedIndex (click + 2);
					}
					
					notifyDataSetChanged();
				}

			});
			
			return convertView;
		}
	}
	
	/**
	 * Caches a command row: its name, its enable box, an on/off panel and an advanced panel that
	 * holds either fan/speed choices or light colour choices.
	 */
	public final class CmdViewHolder {
		public TextView nameView;
		public CheckBox enableBox;
		public RelativeLayout advanceLayout;
		public RelativeLayout onOffLayout;
		public RelativeLayout fanLayout;
		public RelativeLayout rgbLayout;
		
		public CheckBox fanCheck;
		public CheckBox speedCheck;
		public CheckBox onCheck;
		public CheckBox offCheck;
		
		public CheckBox rgbOffCheck;
		public CheckBox coldCheck;
		public CheckBox warmCheck;
		public CheckBox rgbCheck;
		public TextView rgbOffText;
	}
		
	/**
	 * Draws items. A row's look depends on the slot kind, the device family, the chosen command
	 * and, for cards, the card type and sequence. Its check boxes write straight into the slot and
	 * redraw.
	 */
	private class CmdAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private int selectedIndex = 0;
		private Context context = null;
		
		public CmdAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return position >= items.size() ? null : items.get (position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The row's contents come from the slot at this position. getSelectedIndex() below
			// reads the activity's field, not the selectedIndex declared in this adapter.
			CardSlot item = (CardSlot)getItem(position);
			Integer key = new Integer(getSelectedIndex());
			CmdViewHolder holder;
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ipc_setting_voice_cmd_item2, null);
				holder = new CmdViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.enableBox = (CheckBox) convertView.findViewById(R.id.cb_enable);
				
				holder.advanceLayout 	= (RelativeLayout) convertView.findViewById(R.id.rl_advance);
				holder.onOffLayout 	= (RelativeLayout) convertView.findViewById(R.id.rl_onOff);
				holder.fanLayout 	= (RelativeLayout) convertView.findViewById(R.id.rl_fan);
				holder.rgbLayout 	= (RelativeLayout) convertView.findViewById(R.id.rl_rgb);
				
				holder.fanCheck 	= (CheckBox) convertView.findViewById(R.id.checkbox_fan);
				holder.speedCheck 	= (CheckBox) convertView.findViewById(R.id.checkbox_speed);
				holder.onCheck 	= (CheckBox) convertView.findViewById(R.id.cb_on);
				holder.offCheck 	= (CheckBox) convertView.findViewById(R.id.cb_off);
				
				holder.rgbOffCheck 	= (CheckBox) convertView.findViewById(R.id.cb_rgbOff);
				holder.coldCheck 	= (CheckBox) convertView.findViewById(R.id.cb_cold);
				holder.warmCheck 	= (CheckBox) convertView.findViewById(R.id.cb_warm);
				holder.rgbCheck 	= (CheckBox) convertView.findViewById(R.id.cb_rgb);
				holder.rgbOffText 	= (TextView) convertView.findViewById(R.id.tv_rgbOff);
				
				convertView.setTag(holder);
			}
			else {
				holder = (CmdViewHolder)convertView.getTag();
			}
			
			// Both optional panels are hidden first, so a recycled row never keeps the previous
			// row's panel. The branches below show only what they need.
			holder.onOffLayout.setVisibility(View.GONE);
			holder.advanceLayout.setVisibility(View.GONE);

			// Kinds 3 to 6 are single placeholder rows with fixed text and no enable box.
			if (item.index == 3) {
				holder.nameView.setText(getResources().getText(R.string.scene_cant_modify2));
				holder.enableBox.setVisibility(View.GONE);
			}
			else if (item.index == 4)
			{
				holder.nameView.setText(getResources().getText(R.string.voicecmd_ac_free));
				holder.enableBox.setVisibility(View.GONE);
			}
			else if (item.index == 5)
			{
				holder.nameView.setText(getResources().getText(R.string.voicecmd_tv_free));
				holder.enableBox.setVisibility(View.GONE);
			}
			else if (item.index == 6)
			{
				holder.nameView.setText(getResources().getText(R.string.voicecmd_cmd_free));
				holder.enableBox.setVisibility(View.GONE);
			}
			else if (item.index == 0)
			{
				// card
				holder.enableBox.setVisibility(View.VISIBLE);
				
				CardRecord2 card = (CardRecord2)item.owner;
				
				holder.nameView.setText (card.getLabel());

				// On sequence 9 to 12 devices, commands 41 to 43 give a card an extra panel. A
				// type 4, sequence 0 card gets fan and speed. Any card that is not type 20, or has
				// sequence 1, gets on/off. A type 20 card with another sequence gets the colour
				// panel with its off choice.
				if (getDevice ().getSequenceUnsigned() == 9 ||
					getDevice ().getSequenceUnsigned() == 11||
					getDevice ().getSequenceUnsigned() == 10||
					getDevice ().getSequenceUnsigned() == 12)
				{
					if (getSelectedIndex() == 43 ||
						getSelectedIndex() == 41 ||
                        getSelectedIndex() == 42)
					{
						if (card.getCardTypeUnsigned () == 4 &&
								card.getSequenceUnsigned() == 0)
	                    {
	                        holder.advanceLayout.setVisibility(View.VISIBLE);
	                        //风扇
	                        holder.fanLayout.setVisibility(View.VISIBLE);
	                        holder.rgbLayout.setVisibility(View.GONE);
	                        // 0x14 is the value the speed box writes. Any other value shows as
	                        // fan, including 0, which the fan box writes.
	                        if (item.dataA[0] == 0x14)
	                        {
	                            holder.speedCheck.setChecked(true);
	                            holder.fanCheck.setChecked(false);
	                        }
	                        else
	                        {
	                            holder.speedCheck.setChecked(false);
	                            holder.fanCheck.setChecked(true);
	                        }
	                    }
	                    else if (card.getCardTypeUnsigned () != 20 ||
	                    		card.getSequenceUnsigned() == 1)
	                    {
	                        holder.onOffLayout.setVisibility(View.VISIBLE);
	                        // Any non-zero option byte shows as on; only 0 shows as off.
	                        if (item.dataA[0] != 0)
	                        {
	                            holder.onCheck.setChecked(true);
	                            holder.offCheck.setChecked(false);
	                        }
	                        else
	                        {
	                            holder.onCheck.setChecked(false);
	                            holder.offCheck.setChecked(true);
	                        }
	                    }
	                    else
	                    {
	                        holder.advanceLayout.setVisibility(View.VISIBLE);
	                        //灯
	                        holder.fanLayout.setVisibility(View.GONE);
	                        holder.rgbLayout.setVisibility(View.VISIBLE);
	                        
	                        holder.rgbOffCheck.setVisibility(View.VISIBLE);
	                        holder.rgbOffText.setVisibility(View.VISIBLE);
	                        
	                        // The option byte selects the colour box: 1 is cold, 2 is warm, 3 is
	                        // rgb, and any other value, 0 included, ticks the off box. These are
	                        // the values the colour listeners write.
	                        if (item.dataA[0] == 0x01)
	                        {
	                            holder.rgbOffCheck.setChecked(false);
	                            holder.coldCheck.setChecked(true);
	                            holder.warmCheck.setChecked(false);
	                            holder.rgbCheck.setChecked(false);
	                        }
	                        else if (item.dataA[0] == 0x02)
	                        {
	                            holder.rgbOffCheck.setChecked(false);
	                            holder.coldCheck.setChecked(false);
	                            holder.warmCheck.setChecked(true);
	                            holder.rgbCheck.setChecked(false);
	                        }
	                        else if (item.dataA[0] == 0x03)
	                        {
	                            holder.rgbOffCheck.setChecked(false);
	                            holder.coldCheck.setChecked(false);
	                            holder.warmCheck.setChecked(false);
	                            holder.rgbCheck.setChecked(true);
	                        }
	                        else
	                        {
	                            holder.rgbOffCheck.setChecked(true);
	                            holder.coldCheck.setChecked(false);
	                            holder.warmCheck.setChecked(false);
	                            holder.rgbCheck.setChecked(false);
	                        }
	                    }
	                }
	                else if (getSelectedIndex() == 21)
	                {
	                    if (card.getCardTypeUnsigned () == 4 &&
	                    		card.getSequenceUnsigned() == 0)
	                    {
	                        holder.advanceLayout.setVisibility(View.VISIBLE);
	                        //风扇
	                        holder.fanLayout.setVisibility(View.VISIBLE);
	                        holder.rgbLayout.setVisibility(View.GONE);
	                        if (item.dataA[0] == 0x14)
	                        {
	                            holder.speedCheck.setChecked(true);
	                            holder.fanCheck.setChecked(false);
	                        }
	                        else
	                        {
	                            holder.speedCheck.setChecked(false);
	                            holder.fanCheck.setChecked(true);
	                        }
	                    }
	                }
	                else if (getSelectedIndex() == 35)
	                {
	                    if (card.getCardTypeUnsigned () == 20 &&
	                    		card.getSequenceUnsigned() != 1)
	                    {
	                        holder.advanceLayout.setVisibility(View.VISIBLE);
	                        //灯
	                        holder.fanLayout.setVisibility(View.GONE);
	                        holder.rgbLayout.setVisibility(View.VISIBLE);
	                        
	                        holder.rgbOffCheck.setVisibility(View.INVISIBLE);
		                    holder.rgbOffText.setVisibility(View.INVISIBLE);
		                        
	                        if (item.dataA[0] == 0x02)
	                        {
	                        	holder.rgbOffCheck.setChecked(false);
		                        holder.coldCheck.setChecked(false);
		                        holder.warmCheck.setChecked(true);
		                        holder.rgbCheck.setChecked(false);
	                        }
	                        else if (item.dataA[0] == 0x03)
	                        {
	                        	holder.rgbOffCheck.setChecked(false);
		                        holder.coldCheck.setChecked(false);
		                        holder.warmCheck.setChecked(false);
		                        holder.rgbCheck.setChecked(true);
	                        }
	                        else
	                        {
	                        	holder.rgbOffCheck.setChecked(false);
		                        holder.coldCheck.setChecked(true);
		                        holder.warmCheck.setChecked(false);
		                        holder.rgbCheck.setChecked(false);
	                        }
	                    }
	                }
	            }
	            else if (getDevice ().getSequenceUnsigned() == 6 ||
	            		 getDevice ().getSequenceUnsigned() == 7)
	            {
	            	if (getSelectedIndex() == 9)
	            	{
	            		if (card.getCardTypeUnsigned () == 20 &&
	            				card.getSequenceUnsigned() != 1)
	            		{
	            			holder.advanceLayout.setVisibility(View.VISIBLE);
	            			//灯
	            			holder.fanLayout.setVisibility(View.GONE);
	            			holder.rgbLayout.setVisibility(View.VISIBLE);

	            			holder.rgbOffCheck.setVisibility(View.INVISIBLE);
	            			holder.rgbOffText.setVisibility(View.INVISIBLE);

	            			if (item.dataA[0] == 0x02)
	            			{
	            				holder.rgbOffCheck.setChecked(false);
	            				holder.coldCheck.setChecked(false);
	            				holder.warmCheck.setChecked(true);
	            				holder.rgbCheck.setChecked(false);
	            			}
	            			else if (item.dataA[0] == 0x03)
	            			{
	            				holder.rgbOffCheck.setChecked(false);
	            				holder.coldCheck.setChecked(false);
	            				holder.warmCheck.setChecked(false);
	            				holder.rgbCheck.setChecked(true);
	            			}
	            			else
	            			{
	            				holder.rgbOffCheck.setChecked(false);
	            				holder.coldCheck.setChecked(true);
	            				holder.warmCheck.setChecked(false);
	            				holder.rgbCheck.setChecked(false);
	            			}
	            		}
	            	}
	            	else if (getSelectedIndex() == 15 &&
	            			card.getCardTypeUnsigned () == 4 &&
	            			card.getSequenceUnsigned() == 0)
	            	{
	            		holder.advanceLayout.setVisibility(View.VISIBLE);
	            		//风扇
	            		holder.fanLayout.setVisibility(View.VISIBLE);
	            		holder.rgbLayout.setVisibility(View.GONE);
	            		if (item.dataA[0] == 0x14)
	            		{
	            			holder.speedCheck.setChecked(true);
	            			holder.fanCheck.setChecked(false);
	            		}
	            		else
	            		{
	            			holder.speedCheck.setChecked(false);
	            			holder.fanCheck.setChecked(true);
	            		}
	            	}
	            }
	        }
	        else if (item.index == 1)
	        {
	            // scene
	            holder.enableBox.setVisibility(View.VISIBLE);
	            // A scene row shows the NameRecord name and an enable box only.
	            NameRecord obj = (NameRecord)item.owner;
	            holder.nameView.setText (obj.getName());
	        }
	        else if (item.index == 2)
	        {
	            // mode
	        	if (getSelectedIndex() == 43)
                {
                    if (item.dataA[0] != 0)
                    {
                        holder.onCheck.setChecked(true);
                        holder.offCheck.setChecked(false);
                    }
                    else
                    {
                        holder.onCheck.setChecked(false);
                        holder.offCheck.setChecked(true);
                    }
                    holder.onOffLayout.setVisibility(View.VISIBLE);
                }
	        	
	            holder.enableBox.setVisibility(View.VISIBLE);
	            holder.nameView.setText (((CardState)item.owner).getName());
	        }
			
			// The enable box always mirrors flagOne, so a recycled view shows the state of its
			// current slot.
			if (item.flagOne) {
				holder.enableBox.setChecked(true);
			}
			else {
				holder.enableBox.setChecked(false);
			}
			
			// Every check box is tagged with the slot's group rather than the position. The
			// listeners find the slot by that counter, which is unique within one rebuild of
			// items.
			holder.enableBox.setTag(item.group);
			holder.speedCheck.setTag(item.group);
			holder.fanCheck.setTag(item.group);
			
			holder.offCheck.setTag(item.group);
			holder.onCheck.setTag(item.group);

			holder.rgbCheck.setTag(item.group);
			holder.warmCheck.setTag(item.group);
			holder.coldCheck.setTag(item.group);
			holder.rgbOffCheck.setTag(item.group);
			
			// The listeners capture this holder to flip the sibling boxes of the same row at once.
			// notifyDataSetChanged then redraws every row from the slot data.
			final CmdViewHolder cmdHolder = holder;
			holder.speedCheck.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                	// Each listener finds its slot with a linear search on group and does nothing
                	// if no slot matches, for example after items was rebuilt.
                	int click = (Integer)v.getTag();
    				
    				CardSlot slot = null;
    				
    				for (CardSlot cx : items) {
    					if (cx.group == click) {
    						slot = cx;
    						break;
    					}
    				}

    				if (slot == null)	return;
    				
                    cmdHolder.fanCheck.setChecked(false);
                    cmdHolder.speedCheck.setChecked(true);

                    // Choosing speed stores 0x14 and also ticks the row, so picking an option
                    // enables the row for Save.
                    slot.dataA[0] = (byte)0x14;
                    slot.flagOne = true;
                    notifyDataSetChanged ();
                }
            });
			holder.fanCheck.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                	int click = (Integer)v.getTag();
    				
    				CardSlot slot = null;
    				
    				for (CardSlot cx : items) {
    					if (cx.group == click) {
    						slot = cx;
    						break;
    					}
    				}

    				if (slot == null)	return;
                	
                    cmdHolder.speedCheck.setChecked(false);
                    cmdHolder.fanCheck.setChecked(true);

                    // Choosing fan stores 0 and ticks the row. getView shows any byte other than
                    // 0x14 as fan.
                    slot.dataA[0] = (byte)0x00;
                    slot.flagOne = true;
                    notifyDataSetChanged ();
                }
            });
			
			//开
            holder.onCheck.setOnClickListener(new View.OnClickListener()
            {
                // Stores 1, which getView and Save both treat as on, and ticks the row.
                public void onClick(View v)
                {
                	int click = (Integer)v.getTag();
    				
    				CardSlot slot = null;
    				
    				for (CardSlot cx : items) {
    					if (cx.group == click) {
    						slot = cx;
    						break;
    					}
    				}

    				if (slot == null)	return;
                	
                    cmdHolder.offCheck.setChecked(false);
                    cmdHolder.onCheck.setChecked(true);

                    //开
                    slot.dataA[0] = (byte)1;
                    slot.flagOne = true;
                    notifyDataSetChanged ();
                }
            });
            //关
            holder.offCheck.setOnClickListener(new View.OnClickListener()
            {
                // Stores 0 and ticks the row, so a row set to off is still sent by Save with tag
                // 0.
                public void onClick(View v)
                {
                	int click = (Integer)v.getTag();
    				
    				CardSlot slot = null;
    				
    				for (CardSlot cx : items) {
    					if (cx.group == click) {
    						slot = cx;
    						break;
    					}
    				}

    				if (slot == null)	return;
                	
                    cmdHolder.onCheck.setChecked(false);
                    cmdHolder.offCheck.setChecked(true);

                    //关
                    slot.dataA[0] = (byte)0;
                    slot.flagOne = true;
                    notifyDataSetChanged ();
                }
            });

            // 关闭RGB
            holder.rgbOffCheck.setOnClickListener(new View.OnClickListener()
            {
                // Clears the three colour boxes and stores 0. In the command 35 and command 9
                // panels this box is invisible, so 0 cannot be chosen there.
                public void onClick(View v)
                {
                	int click = (Integer)v.getTag();
    				
    				CardSlot slot = null;
    				
    				for (CardSlot cx : items) {
    					if (cx.group == click) {
    						slot = cx;
    						break;
    					}
    				}

    				if (slot == null)	return;

    				cmdHolder.coldCheck.setChecked(false);
    				cmdHolder.warmCheck.setChecked(false);
    				cmdHolder.rgbCheck.setChecked(false);
    				cmdHolder.rgbOffCheck.setChecked(true);

                    //关闭
                    slot.dataA[0] = (byte)0;
                    slot.flagOne = true;
                    notifyDataSetChanged ();
                }
            });
            // 冷光
            holder.coldCheck.setOnClickListener(new View.OnClickListener()
            {
                // Cold stores 1 and ticks the row.
                public void onClick(View v)
                {
                	int click = (Integer)v.getTag();
    				
    				CardSlot slot = null;
    				
    				for (CardSlot cx : items) {
    					if (cx.group == click) {
    						slot = cx;
    						break;
    					}
    				}

    				if (slot == null)	return;

    				cmdHolder.rgbOffCheck.setChecked(false);
    				cmdHolder.warmCheck.setChecked(false);
    				cmdHolder.rgbCheck.setChecked(false);
    				cmdHolder.coldCheck.setChecked(true);

                    slot.dataA[0] = (byte)1;
                    slot.flagOne = true;
                    notifyDataSetChanged ();
                }
            });
            // 暖光
            holder.warmCheck.setOnClickListener(new View.OnClickListener()
            {
                // Warm stores 2 and ticks the row.
                public void onClick(View v)
                {
                	int click = (Integer)v.getTag();
    				
    				CardSlot slot = null;
    				
    				for (CardSlot cx : items) {
    					if (cx.group == click) {
    						slot = cx;
    						break;
    					}
    				}

    				if (slot == null)	return;

    				cmdHolder.rgbOffCheck.setChecked(false);
    				cmdHolder.coldCheck.setChecked(false);
    				cmdHolder.rgbCheck.setChecked(false);
    				cmdHolder.warmCheck.setChecked(true);

                    slot.dataA[0] = (byte)2;
                    slot.flagOne = true;
                    notifyDataSetChanged ();
                }
            });
            // rgb模式
            holder.rgbCheck.setOnClickListener(new View.OnClickListener()
            {
                // Rgb stores 3 and ticks the row.
                public void onClick(View v)
                {
                	int click = (Integer)v.getTag();
    				
    				CardSlot slot = null;
    				
    				for (CardSlot cx : items) {
    					if (cx.group == click) {
    						slot = cx;
    						break;
    					}
    				}

    				if (slot == null)	return;

    				cmdHolder.rgbOffCheck.setChecked(false);
    				cmdHolder.coldCheck.setChecked(false);
    				cmdHolder.warmCheck.setChecked(false);
    				cmdHolder.rgbCheck.setChecked(true);

                    slot.dataA[0] = (byte)3;
                    slot.flagOne = true;
                    notifyDataSetChanged ();
                }
            });

            //选择的CheckBox
            holder.enableBox.setOnClickListener(new View.OnClickListener()
            {
                // The enable box changes only flagOne. dataA[0] is left alone, so a row unticked
                // and ticked again keeps its option.
                public void onClick(View v)
                {
                    CheckBox c = (CheckBox)v;
                    int click = (Integer)c.getTag();
    				
    				CardSlot slot = null;
    				
    				for (CardSlot cx : items) {
    					if (cx.group == click) {
    						slot = cx;
    						break;
    					}
    				}

    				if (slot == null)	return;

                    slot.flagOne = c.isChecked();
                    notifyDataSetChanged ();
                }
            });

			return convertView;
		}
	}
	
	private int getSelectedIndex () {
		return selectedIndex;
	}
	
	/**
	 * Stores the command and rebuilds items for it. The device family and the command number pick
	 * which currentDevice2 collections feed the rows, and each rebuild clears items and counts
	 * groups from 0. Rows whose key appears in device.slots for this command are then ticked and
	 * get the stored tag. A command that is not listed for the family returns early: selectedIndex
	 * changes, but items keep the previous command's rows and the list is not refreshed.
	 */
	private void setSelectedIndex (int index) {
		selectedIndex = index;

		if (getDevice ().getSequenceUnsigned() == 0)
        {	
			// Sequence 0 devices: commands 0 to 14 and 19 fill items with cards or scenes, and 16
			// to 18 leave the list empty.
			switch (selectedIndex)
            {
            case 0:
            case 1:
                {
                	if (!items.isEmpty())
                    {
                        for (CardSlot val : items) {
                        }
                        // Old rows are dropped before the new list is built; every branch below
                        // starts the same way.
                        items.clear();
                    }

                	// One counter runs across all four collections so that groups stay unique.
                	// Example: 2 kept live cards, 1 kept live sub card and 3 main cards give
                	// groups 0 to 5. Card types 190, 191 and 192 are dropped from the two live
                	// lists only.
                	int habc = 0;
                	if (!ActivityLiveView_v3.currentDevice2.liveChannels.isEmpty()) 
                	{
                		for (CardRecord2 rec: ActivityLiveView_v3.currentDevice2.liveChannels)
                		{
                			if (rec.getCardTypeUnsigned () != 190 &&
                            	rec.getCardTypeUnsigned () != 191 &&
                            	rec.getCardTypeUnsigned () != 192)
                            {
                                CardSlot val = new CardSlot (habc++, 0, rec);
                                items.add(val);
                            }
                		}
                	}	
                	
                	if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty()) 
                	{
                		for (CardRecord2 rec: ActivityLiveView_v3.currentDevice2.liveSubChannels)
                		{
                			if (rec.getCardTypeUnsigned () != 190 &&
                            	rec.getCardTypeUnsigned () != 191 &&
                            	rec.getCardTypeUnsigned () != 192)
                            {
                                CardSlot val = new CardSlot (habc++, 0, rec);
                                items.add(val);
                            }
                		}
                	}	
                	
                	if (!ActivityLiveView_v3.currentDevice2.mainChannels.isEmpty()) 
                	{
                		for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.mainChannels)
                		{
                			CardSlot val = new CardSlot (habc++, 0, rec);
                			items.add(val);
                		}
                	}
                	
                	if (!ActivityLiveView_v3.currentDevice2.subChannels.isEmpty()) 
                	{
                		for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.subChannels)
                		{
                			CardSlot val = new CardSlot (habc++, 0, rec);
                			items.add(val);
                		}
                	}
                	
                	Integer key = new Integer(selectedIndex);
                    // The stored records for this command are read back. A card is ticked when a
                    // record's codeB equals its serial. codeB is a short, so this can only match
                    // serials from -32768 to 32767, and the first matching record gives dataA[0].
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
                
            case 2:
            case 3:
            case 4:
            case 5:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val : items) {
                        }
                        items.clear();
                    }

                    // Queued cards are only added when the cache list is not empty, and the
                    // counter continues from the cache rows.
                    if (!ActivityLiveView_v3.currentDevice2.cacheChannels.isEmpty())
                    {
                    	int faw = 0;
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.cacheChannels)
                        {
                            CardSlot val = new CardSlot (faw++, 0, rec);
                            items.add (val);
                        }
                        
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.queuedChannels)
                        {
                            CardSlot val = new CardSlot (faw++, 0, rec);
                            items.add (val);
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
                
            case 6:
            case 7:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val : items) {
                        }
                        items.clear();
                    }

                    // Commands 6 and 7 list only the playback cards.
                    if (!ActivityLiveView_v3.currentDevice2.playbackChannels.isEmpty())
                    {
                    	int faw = 0;
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.playbackChannels)
                        {
                            CardSlot val = new CardSlot (faw++, 0, rec);
                            items.add (val);
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
                
            case 8:
            case 9:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val : items) {
                        }
                        items.clear();
                    }

                    // Commands 8 and 9 list only the failed cards.
                    if (!ActivityLiveView_v3.currentDevice2.failedChannels.isEmpty())
                    {
                    	int habc = 0;
                		for (CardRecord2 rec: ActivityLiveView_v3.currentDevice2.failedChannels)
                		{
                			CardSlot val = new CardSlot (habc++, 0, rec);
                			items.add(val);
                		}
                	}

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
                
            case 10:
            case 11:
            case 12:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val : items) {
                        }
                        items.clear();
                    }

                    // Commands 10 to 12 list only the pending cards.
                    if (!ActivityLiveView_v3.currentDevice2.pendingChannels.isEmpty())
                    {
                    	int faw = 0;
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.pendingChannels)
                        {
                            CardSlot val = new CardSlot (faw++, 0, rec);
                            items.add (val);
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
                
            case 13:
            case 14:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val : items) {
                        }
                        items.clear();
                    }

                    // Commands 13 and 14 list only the record cards.
                    if (!ActivityLiveView_v3.currentDevice2.recordChannels.isEmpty())
                    {
                    	int faw = 0;
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.recordChannels)
                        {
                            CardSlot val = new CardSlot (faw++, 0, rec);
                            items.add (val);
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
                
            case 15:
            case 19:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val : items) {
                        }
                        items.clear();
                    }

                    // Commands 15 and 19 list every scene entry as kind 1, matched on
                    // minorVersion. Within this method this is the only branch that checks for a
                    // missing slots entry; with none, all scenes start unticked.
                    if (!sceneEntries.isEmpty())
                    {
                    	int faw = 0;
                        for (NameRecord rec : sceneEntries)
                        {
                            CardSlot val = new CardSlot (faw++, 1, rec);
                            items.add (val);
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    if (temp != null)
                    {
                        for (CardSlot slot : items)
                        {
                            NameRecord scene = (NameRecord)slot.owner;
                            for (ArrayRecord val : temp)
                            {
                                if (val.codeB == scene.minorVersion)
                                {
                                    slot.flagOne = true;
                                    slot.dataA[0] = val.tag[0];
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
                
            case 16:
            case 17:
            case 18:
                // Commands 16 to 18 leave the list empty, which Save's size check rejects.
                if (!items.isEmpty())
                {
                    for (CardSlot val : items) {
                    }
                    items.clear();
                }
                break;
                
            default:
                return;
            }
        }
        else if (getDevice ().getSequenceUnsigned() == 1 ||
        		 getDevice ().getSequenceUnsigned() == 2) {
        	// Sequence 1 and 2 devices: commands 1 to 9 get one kind 3 row, which blocks Save. 10
        	// and 11 list the live and main cards, 12 to 14 the pending cards, and 15 and 16 the
        	// cache and queued cards. Command 0 is never set here, because the tap offset is +1.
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
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    // A single kind 3 row with no owner; getView shows fixed text for it and Save
                    // refuses while it is first.
                    CardSlot slot = new CardSlot (0, 3, null);
                    items.add (slot);
                }
                break;
            case 10:
            case 11:
                {
                	if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                	// Same four-list build as sequence 0 commands 0 and 1, including the drop of
                	// card types 190 to 192 from the live lists.
                	int habc = 0;
                	if (!ActivityLiveView_v3.currentDevice2.liveChannels.isEmpty()) 
                	{
                		for (CardRecord2 rec: ActivityLiveView_v3.currentDevice2.liveChannels)
                		{
                			if (rec.getCardTypeUnsigned () != 190 &&
                            	rec.getCardTypeUnsigned () != 191 &&
                            	rec.getCardTypeUnsigned () != 192)
                            {
                                CardSlot val = new CardSlot (habc++, 0, rec);
                                items.add(val);
                            }
                		}
                	}	
                	
                	if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty()) 
                	{
                		for (CardRecord2 rec: ActivityLiveView_v3.currentDevice2.liveSubChannels)
                		{
                			if (rec.getCardTypeUnsigned () != 190 &&
                            	rec.getCardTypeUnsigned () != 191 &&
                            	rec.getCardTypeUnsigned () != 192)
                            {
                                CardSlot val = new CardSlot (habc++, 0, rec);
                                items.add(val);
                            }
                		}
                	}	
                	
                	if (!ActivityLiveView_v3.currentDevice2.mainChannels.isEmpty()) 
                	{
                		for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.mainChannels)
                		{
                			CardSlot val = new CardSlot (habc++, 0, rec);
                			items.add(val);
                		}
                	}
                	
                	if (!ActivityLiveView_v3.currentDevice2.subChannels.isEmpty()) 
                	{
                		for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.subChannels)
                		{
                			CardSlot val = new CardSlot (habc++, 0, rec);
                			items.add(val);
                		}
                	}
                	
                	Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
            case 12:
            case 13:
            case 14:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    // Pending cards only, matched by serial.
                    if (!ActivityLiveView_v3.currentDevice2.pendingChannels.isEmpty())
                    {
                    	int faw = 0;
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.pendingChannels)
                        {
                        	CardSlot val = new CardSlot (faw++, 0, rec);
                            items.add (val);
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
            case 15:
            case 16:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    // Cache cards, then queued cards, both only when the cache list is not empty.
                    if (!ActivityLiveView_v3.currentDevice2.cacheChannels.isEmpty())
                    {
                        int ftx = 0;
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.cacheChannels)
                        {
                            CardSlot val = new CardSlot (ftx++, 0, rec);
                            items.add (val);
                        }
                        
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.queuedChannels)
                        {
                            CardSlot val = new CardSlot (ftx++, 0, rec);
                            items.add (val);
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
            default:
                return;
            }
        }
        else if (getDevice ().getSequenceUnsigned() == 6) {
        	// Sequence 6 devices: commands 0 to 8 get the kind 3 placeholder, and 9 to 23 each
        	// list one or more card collections. Any higher command returns early.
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
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    CardSlot slot = new CardSlot (0, 3, null);
                    items.add (slot);
                }
                break;
            case 9:
            case 10:
                {
                	if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                	// Commands 9 and 10 list the live, live sub, main and sub cards, in that
                	// order.
                	int habc = 0;
                	if (!ActivityLiveView_v3.currentDevice2.liveChannels.isEmpty()) 
                	{
                		for (CardRecord2 rec: ActivityLiveView_v3.currentDevice2.liveChannels)
                		{
                			if (rec.getCardTypeUnsigned () != 190 &&
                            	rec.getCardTypeUnsigned () != 191 &&
                            	rec.getCardTypeUnsigned () != 192)
                            {
                                CardSlot val = new CardSlot (habc++, 0, rec);
                                items.add(val);
                            }
                		}
                	}	
                	
                	if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty()) 
                	{
                		for (CardRecord2 rec: ActivityLiveView_v3.currentDevice2.liveSubChannels)
                		{
                			if (rec.getCardTypeUnsigned () != 190 &&
                            	rec.getCardTypeUnsigned () != 191 &&
                            	rec.getCardTypeUnsigned () != 192)
                            {
                                CardSlot val = new CardSlot (habc++, 0, rec);
                                items.add(val);
                            }
                		}
                	}	
                	
                	if (!ActivityLiveView_v3.currentDevice2.mainChannels.isEmpty()) 
                	{
                		for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.mainChannels)
                		{
                			CardSlot val = new CardSlot (habc++, 0, rec);
                			items.add(val);
                		}
                	}
                	
                	if (!ActivityLiveView_v3.currentDevice2.subChannels.isEmpty()) 
                	{
                		for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.subChannels)
                		{
                			CardSlot val = new CardSlot (habc++, 0, rec);
                			items.add(val);
                		}
                	}
                	
                	Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
                
			case 11:
			case 12:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    // Commands 11 and 12 list the pending cards.
                    if (!ActivityLiveView_v3.currentDevice2.pendingChannels.isEmpty())
                    {
                    	int faw = 0;
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.pendingChannels)
                        {
                        	CardSlot val = new CardSlot (faw++, 0, rec);
                            items.add (val);
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
                
			case 13:
			case 14:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    // Commands 13 and 14 list the cache cards and then the queued cards.
                    if (!ActivityLiveView_v3.currentDevice2.cacheChannels.isEmpty())
                    {
                    	int faw = 0;
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.cacheChannels)
                        {
                            CardSlot val = new CardSlot (faw++, 0, rec);
                            items.add (val);
                        }
                        
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.queuedChannels)
                        {
                            CardSlot val = new CardSlot (faw++, 0, rec);
                            items.add (val);
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
                
			case 15:
			case 16:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    // Commands 15 and 16 list live sub before live, each without card types 190 to
                    // 192, and then every failed card.
                    int faw = 0;
                    if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty())
                    {
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.liveSubChannels)
                        {
                            if (rec.getCardTypeUnsigned () != 190 &&
                            	rec.getCardTypeUnsigned () != 191 &&
                            	rec.getCardTypeUnsigned () != 192)
                            {
                                CardSlot val = new CardSlot (faw++, 0, rec);
                                items.add (val);
                            }
                        }
                    }
                    
                    if (!ActivityLiveView_v3.currentDevice2.liveChannels.isEmpty())
                    {
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.liveChannels)
                        {
                            if (rec.getCardTypeUnsigned () != 190 &&
                            	rec.getCardTypeUnsigned () != 191 &&
                            	rec.getCardTypeUnsigned () != 192)
                            {
                                CardSlot val = new CardSlot (faw++, 0, rec);
                                items.add (val);
                            }
                        }
                    }
                    
                    if (!ActivityLiveView_v3.currentDevice2.failedChannels.isEmpty())
                    {
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.failedChannels)
                        {
                        	CardSlot val = new CardSlot (faw++, 0, rec);
                            items.add (val);	
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
                
			case 17:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    // Command 17 lists the busy cards.
                    if (!ActivityLiveView_v3.currentDevice2.busyChannels.isEmpty())
                    {
                    	int faw = 0;
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.busyChannels)
                        {
                            CardSlot val = new CardSlot (faw++, 0, rec);
                            items.add (val);
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
                
			case 18:
			case 19:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    // Commands 18 and 19 list the standby cards.
                    if (!ActivityLiveView_v3.currentDevice2.standbyChannels.isEmpty())
                    {
                    	int faw = 0;
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.standbyChannels)
                        {
                        	CardSlot val = new CardSlot (faw++, 0, rec);
                            items.add (val);
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
                
			case 20:
			case 21:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    // Commands 20 and 21 list the kept live sub cards, then the alarm cards.
                    int faw = 0;
                    if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty())
                    {
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.liveSubChannels)
                        {
                            if (rec.getCardTypeUnsigned () != 190 &&
                            	rec.getCardTypeUnsigned () != 191 &&
                            	rec.getCardTypeUnsigned () != 192)
                            {
                                CardSlot val = new CardSlot (faw++, 0, rec);
                                items.add (val);
                            }
                        }
                    }
                    
                    if (!ActivityLiveView_v3.currentDevice2.alarmChannels.isEmpty())
                    {
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.alarmChannels)
                        {
                        	CardSlot val = new CardSlot (faw++, 0, rec);
                            items.add (val);
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
                
			case 22:
			case 23:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    // Commands 22 and 23 list the main cards, then the sub cards.
                    int faw = 0;
                    if (!ActivityLiveView_v3.currentDevice2.mainChannels.isEmpty())
                    {
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.mainChannels)
                        {
                        	CardSlot val = new CardSlot (faw++, 0, rec);
                            items.add (val);
                        }
                    }
                    
                    if (!ActivityLiveView_v3.currentDevice2.subChannels.isEmpty())
                    {
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.subChannels)
                        {
                        	CardSlot val = new CardSlot (faw++, 0, rec);
                            items.add (val);
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
			default:
				return;
			}
        }
        else if (getDevice ().getSequenceUnsigned() == 13 ||
    			 getDevice ().getSequenceUnsigned() == 14) {
        	// Sequence 13 and 14 devices accept only commands 2 to 6. The two-step tap offset
        	// makes rows 0 to 4 map there, and each of them gets a single kind 6 row.
        	if (selectedIndex != 2 && selectedIndex != 3 && selectedIndex != 4 &&
        		selectedIndex != 5 && selectedIndex != 6) {
        		return;
        	}
        	
        	if (!items.isEmpty())
            {
                for (CardSlot val1 : items) {
                }
                items.clear();
            }

            CardSlot slot = new CardSlot (0, 6, null);
            items.add (slot);
        }
        else if (getDevice ().getSequenceUnsigned() == 9 ||
   				 getDevice ().getSequenceUnsigned() == 11||
   				 getDevice ().getSequenceUnsigned() == 10||
   				 getDevice ().getSequenceUnsigned() == 12) {
        	// Sequence 9 to 12 devices have the widest range: placeholder kinds 3, 4, 5 and 6 for
        	// fixed commands, card lists for most others, and cards plus modes for 41 to 43. Any
        	// unlisted command, such as 0, 1 or anything past 57, returns early.
        	switch (selectedIndex)
            {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 54:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    // Commands 2 to 9 and 54 get the kind 3 row that blocks Save.
                    CardSlot slot = new CardSlot (0, 3, null);
                    items.add (slot);
                }
                break;
            case 10:
            case 11:
            case 12:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    // Commands 10 to 12 list the pending cards.
                    if (!ActivityLiveView_v3.currentDevice2.pendingChannels.isEmpty())
                    {int faw = 0;
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.pendingChannels)
                        {
                        	CardSlot val = new CardSlot (faw++, 0, rec);
                            items.add (val);
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
            case 13:
            case 14:
                {
                	if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                	// Commands 13 and 14 list the query cards, but only when sceneItems is not
                	// empty. With no scene items the list stays empty even if queryChannels has
                	// entries.
                	if (!ActivityLiveView_v3.currentDevice2.sceneItems.isEmpty()) 
                	{
                		int atx = 0;
                		for (CardRecord2 rec: ActivityLiveView_v3.currentDevice2.queryChannels)
                		{
                            CardSlot val = new CardSlot (atx++, 0, rec);
                            items.add(val);
                		}
                	}	
                	
                	Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
            case 15:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    // Command 15 lists the playback cards.
                    if (!ActivityLiveView_v3.currentDevice2.playbackChannels.isEmpty())
                    {
                    	int alr = 0;
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.playbackChannels)
                        {
                        	CardSlot val = new CardSlot (alr++, 0, rec);
                            items.add (val);
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    // Commands 16 to 20 get one kind 5 row. It passes Save's guard but saves no
                    // records.
                    CardSlot slot = new CardSlot (0, 5, null);
                    items.add (slot);
                }
                break;
            case 21:
            case 22:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    // Commands 21 and 22 list the kept live sub and live cards, then every failed
                    // card.
                    int faw = 0;
                    if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty())
                    {
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.liveSubChannels)
                        {
                            if (rec.getCardTypeUnsigned () != 190 &&
                            	rec.getCardTypeUnsigned () != 191 &&
                            	rec.getCardTypeUnsigned () != 192)
                            {
                                CardSlot val = new CardSlot (faw++, 0, rec);
                                items.add (val);
                            }
                        }
                    }
                    
                    if (!ActivityLiveView_v3.currentDevice2.liveChannels.isEmpty())
                    {
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.liveChannels)
                        {
                            if (rec.getCardTypeUnsigned () != 190 &&
                            	rec.getCardTypeUnsigned () != 191 &&
                            	rec.getCardTypeUnsigned () != 192)
                            {
                                CardSlot val = new CardSlot (faw++, 0, rec);
                                items.add (val);
                            }
                        }
                    }
                    
                    if (!ActivityLiveView_v3.currentDevice2.failedChannels.isEmpty())
                    {
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.failedChannels)
                        {
                        	CardSlot val = new CardSlot (faw++, 0, rec);
                            items.add (val);	
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
            case 23:
            case 24:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    // Commands 23 and 24 list the alarm cards, then the closed cards.
                    int edf = 0;
                    if (!ActivityLiveView_v3.currentDevice2.alarmChannels.isEmpty())
                    {
                    	for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.alarmChannels)
                    	{
                    		CardSlot val = new CardSlot (edf++, 0, rec);
                    		items.add(val);
                    	}
                    }
                    
                    if (!ActivityLiveView_v3.currentDevice2.closedChannels.isEmpty())
                    {
                    	for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.closedChannels)
                    	{
                    		CardSlot val = new CardSlot (edf++, 0, rec);
                    		items.add(val);
                    	}
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 39:
            case 40:
            case 53:
            case 55:
            case 56:
            case 57:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    // These fixed commands get one kind 6 row; Save would send a header with a
                    // count of 0.
                    CardSlot slot = new CardSlot (0, 6, null);
                    items.add (slot);
                }
                break;
            case 35:
            case 36:
                {
                	if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                	// Commands 35 and 36 list the live, live sub, main and sub cards. getView
                	// shows the colour panel for type 20 cards on 35.
                	int habc = 0;
                	if (!ActivityLiveView_v3.currentDevice2.liveChannels.isEmpty()) 
                	{
                		for (CardRecord2 rec: ActivityLiveView_v3.currentDevice2.liveChannels)
                		{
                			if (rec.getCardTypeUnsigned () != 190 &&
                            	rec.getCardTypeUnsigned () != 191 &&
                            	rec.getCardTypeUnsigned () != 192)
                            {
                                CardSlot val = new CardSlot (habc++, 0, rec);
                                items.add(val);
                            }
                		}
                	}	
                	
                	if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty()) 
                	{
                		for (CardRecord2 rec: ActivityLiveView_v3.currentDevice2.liveSubChannels)
                		{
                			if (rec.getCardTypeUnsigned () != 190 &&
                            	rec.getCardTypeUnsigned () != 191 &&
                            	rec.getCardTypeUnsigned () != 192)
                            {
                                CardSlot val = new CardSlot (habc++, 0, rec);
                                items.add(val);
                            }
                		}
                	}	
                	
                	if (!ActivityLiveView_v3.currentDevice2.mainChannels.isEmpty()) 
                	{
                		for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.mainChannels)
                		{
                			CardSlot val = new CardSlot (habc++, 0, rec);
                			items.add(val);
                		}
                	}
                	
                	if (!ActivityLiveView_v3.currentDevice2.subChannels.isEmpty()) 
                	{
                		for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.subChannels)
                		{
                			CardSlot val = new CardSlot (habc++, 0, rec);
                			items.add(val);
                		}
                	}
                	
                	Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
            case 37:
            case 38:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    // Commands 37 and 38 list the standby cards.
                    if (!ActivityLiveView_v3.currentDevice2.standbyChannels.isEmpty())
                    {
                    	int atx = 0;
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.standbyChannels)
                        {
                        	CardSlot val = new CardSlot (atx++, 0, rec);
                            items.add (val);
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
            case 41:
            case 42:
            case 43:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    // Commands 41 to 43 take cards from ActivityMain.pendingMessages, leaving out
                    // types 29, 35 and 37, and then modes from sceneItems as kind 2 rows. The
                    // counter runs across both, so modes get groups after the cards.
                    int alridy = 0;
                    if (!ActivityMain.pendingMessages.isEmpty())
                    {
                        for (CardRecord2 rec : ActivityMain.pendingMessages)
                        {
                        	if (rec.getCardTypeUnsigned () == 29 ||
                                rec.getCardTypeUnsigned () == 35 ||
                                rec.getCardTypeUnsigned () == 37)
                            {
                                continue;
                            }
                            CardSlot val = new CardSlot (alridy++, 0, rec);
                            items.add (val);
                        }
                    }

                    if (ActivityLiveView_v3.currentDevice2.sceneItems != null &&
                        !ActivityLiveView_v3.currentDevice2.sceneItems.isEmpty())
                    {
                        for (CardState val : ActivityLiveView_v3.currentDevice2.sceneItems)
                        {
                            // && binds tighter than ||, so a mode is kept for protocol 102 with a
                            // kind other than 2, or for protocol 101, 113 or 180 whatever its
                            // kind.
                            if (val.getProtocol() == 102 && val.getKind() != 2
                                || val.getProtocol() == 101
                                || val.getProtocol() == 113
                                || val.getProtocol() == 180)
                            {
                                CardSlot slot = new CardSlot(alridy++, 2, val);
                                items.add (slot);
                            }
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                    	// The match key depends on the kind: the serial for a card, getMode() for
                    	// a mode. Both are compared against the same codeB values in one stored
                    	// list, so a card serial equal to a mode number ticks both rows.
                    	int ftx = 0;
                        if (slot.index == 0) ftx = ((CardRecord2)slot.owner).getSerial();
                        else if (slot.index == 2)	ftx = ((CardState)slot.owner).getMode();

                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == ftx)
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
            case 44:
            case 45:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    int faw = 0;
                	// Commands 44 and 45 list the kept live and live sub cards, then only failed
                	// cards whose sequence is 1.
                	if (!ActivityLiveView_v3.currentDevice2.liveChannels.isEmpty() )
                	{
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.liveChannels)
                        {
                            if (rec.getCardTypeUnsigned () != 190 &&
                            	rec.getCardTypeUnsigned () != 191 &&
                            	rec.getCardTypeUnsigned () != 192)
                            {
                                CardSlot val = new CardSlot (faw++, 0, rec);
                                items.add (val);
                            }
                        }
                	}
                	
                	if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty() )
                	{
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.liveSubChannels)
                        {
                            if (rec.getCardTypeUnsigned () != 190 &&
                            	rec.getCardTypeUnsigned () != 191 &&
                            	rec.getCardTypeUnsigned () != 192)
                            {
                                CardSlot val = new CardSlot (faw++, 0, rec);
                                items.add (val);
                            }
                        }
                	}
                    
                    if (!ActivityLiveView_v3.currentDevice2.failedChannels.isEmpty())
                    {
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.failedChannels)
                        {
                            if (rec.getSequenceUnsigned() == 1)
                            {
                                CardSlot val = new CardSlot (faw++, 0, rec);
                                items.add (val);
                            }
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
            case 46:
            case 47:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    // Commands 46 and 47 list the busy cards.
                    if (!ActivityLiveView_v3.currentDevice2.busyChannels.isEmpty())
                    {
                    	int atx = 0;
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.busyChannels)
                        {
                        	CardSlot val = new CardSlot (atx++, 0, rec);
                            items.add (val);
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
            case 48:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    // Command 48 lists the cache cards and then the queued cards, the latter only
                    // when the cache list is not empty.
                    if (!ActivityLiveView_v3.currentDevice2.cacheChannels.isEmpty())
                    {
                        int ftx = 0;
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.cacheChannels)
                        {
                            CardSlot val = new CardSlot (ftx++, 0, rec);
                            items.add (val);
                        }
                        
                        for (CardRecord2 rec : ActivityLiveView_v3.currentDevice2.queuedChannels)
                        {
                            CardSlot val = new CardSlot (ftx++, 0, rec);
                            items.add (val);
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> temp = getDevice ().slots.get(key);
                    
                    for (CardSlot slot : items)
                    {
                        CardRecord2 mapId = (CardRecord2)slot.owner;
                        for (ArrayRecord val : temp)
                        {
                            if (val.codeB == mapId.getSerial())
                            {
                                slot.flagOne = true;
                                slot.dataA[0] = val.tag[0];
                                break;
                            }
                        }
                    }
                }
                break;
            case 49:
            case 50:
            case 51:
            case 52:
                {
                    if (!items.isEmpty())
                    {
                        for (CardSlot val1 : items) {
                        }
                        items.clear();
                    }

                    // Commands 49 to 52 get one kind 4 row, shown with fixed text.
                    CardSlot slot = new CardSlot (0, 4, null);
                    items.add (slot);
                }
                break;
            default:
                return;
            }
        }
        else {
        	// Other sequence values, 7 included, return without touching items.
        	return;
        }
        
        // Reached only after a rebuild, so the command list redraws the new rows.
        cmdAdapter.notifyDataSetChanged ();
	}
	
	/**
	 * getDevice() returns device as set by loadDevice; it may be null.
	 */
	private CardRecord2 getDevice () {
		return device;
	}
	
	/**
	 * Reads "intent_device_id", with -1 when the extra is missing. A negative id leaves device
	 * null. Otherwise the first pollChannels entry with that serial is kept, and device stays null
	 * when none matches.
	 */
	protected void loadDevice() {
		device = null;
		
		int deviceId = getIntent().getIntExtra("intent_device_id", -1);
		
		if (deviceId < 0)	return;
		
		for(CardRecord2 local : ActivityLiveView_v3.currentDevice2.pollChannels) {	
			if (local.getSerial() != deviceId)	continue;
			device = local;
			break;
		}
	}
	
	/**
	 * Both methods do nothing when currentDevice2 is null, so neither needs the device to exist.
	 */
	protected void registerListener() {
		if(null == ActivityLiveView_v3.currentDevice2)	return;
		ActivityLiveView_v3.currentDevice2.addDataListener(this);
	}
	
	protected void unregisterListener() {
		if(null == ActivityLiveView_v3.currentDevice2)	return;
		ActivityLiveView_v3.currentDevice2.removeDataListener(this);
	}
}
