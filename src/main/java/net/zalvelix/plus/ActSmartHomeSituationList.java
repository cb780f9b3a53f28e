/*
 * Shows the situations stored for one room section of a remote device as a grid, and lets the user
 * start, edit or delete each one. onCreate picks a DeviceSession from ActivityMain.devices using
 * the "index" extra, registers this activity as its data listener and sends a 0x1014 request for
 * the section. Device replies arrive in onDataReceived and are passed to messageHandler. On 0x1014
 * the handler rebuilds the shared situations list and rebinds the adapter; on 0x1016 it shows
 * progress text in the run dialog opened by startListener. Start, cancel and delete send 0x1114,
 * 0x1115 and 0x1116 with a 4-byte little-endian id, and a delete or a return from the settings
 * screen requests the list again.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ActSmartHomeSituationList extends Activity implements DataCallback {
	private SituationAdapter adapter;
	/**
	 * Raw records from the 0x1014 reply, each split on "##" with field 0 a numeric situation id
	 * and field 1 its name; the adapter reads this list directly and the handler replaces its
	 * contents on every reply.
	 */
	private ArrayList<String> situations = new ArrayList<String>();
	private ProgressDialog progressDialog = null;
	/**
	 * roomIndex stays -1 when no device was chosen, and the "section_id" extra defaults to -1,
	 * which blocks the initial request.
	 */
	private int roomIndex = -1, sectionId = 0;
	private String roomName = "";
	/**
	 * Stays null unless onCreate finds a device at roomIndex; every send below goes through it.
	 */
	private DeviceSession remote = null;
	private GridView gridView;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_situ_list);
		
		Intent intent;
		intent = getIntent();
		roomIndex = intent.getIntExtra("index", -1);
		sectionId = intent.getIntExtra("section_id", -1);
		roomName = intent.getStringExtra("roomName");
		
		// request situations
		if (roomIndex >= 0) remote = ActivityMain.devices.get(roomIndex);
		if (remote != null && sectionId != -1) {
			remote.addDataListener(this);
			requestSituations(sectionId);
		}
		
		setTitle(roomName + " " + getString(R.string.txt_sit_list));
		
		// The adapter is not attached to the grid here; the first 0x1014 reply attaches it.
		adapter = new SituationAdapter(this);
		gridView = (GridView) findViewById(R.id.gridview);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.action_bar_situ_list, menu);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		situations.clear();
		// Unregistering stops the session from delivering replies to this destroyed activity.
		remote.removeDataListener(this);
		// These fields are static, so they are reset here rather than left for the next instance.
		pendingIndex = -1;
		reconnectRequested = 0;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		if (item.getItemId() == R.id.Add) {
			intent.setClass(this, ActSituationSetting.class);
			intent.putExtra("index", roomIndex);
			intent.putExtra("section_id", sectionId);
			
			startActivityForResult(intent, 0);
		}
		
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// intent from ActSituationSetting
        requestSituations(sectionId);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Static, so every instance of this activity shares them; dismissTask reads pendingIndex and
	 * dialogClickListener sets reconnectRequested.
	 */
	public static int pendingIndex = -1, reconnectRequested = 0;
	/**
	 * A no-argument Handler attaches to the looper of the thread that builds the activity, so list
	 * and view updates run there. Each message carries its payload in the bundle under "data".
	 */
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			byte[] byteData = null;
			Bundle bundle = msg.getData();
			if (bundle != null) 
				byteData = bundle.getByteArray("data");
			
			// Messages without a payload are dropped, whatever their type.
			if (byteData == null) return;
			String data = new String(byteData);
			System.out.println("***** LiveView, handler, msg.what=" + msg.what);
			switch (msg.what)
			{
			// The reply is a list of records separated by "&&". For example, "3##Movie&&
			// &&7##Sleep" splits into three parts, the blank middle one is skipped, and two
			// records remain.
			case 0x1014:
			{
				Log.v("test", data);
				String parts[] = data.trim().split("&&");
				// split always returns at least one element, so every reply clears the list, and
				// an empty reply leaves the grid empty.
				if (parts.length > 0) {
					situations.clear();
					for (int i=0; i < parts.length; i++) {
						if (parts[i].trim().length() == 0) continue;
						Log.v("situation", parts[i]);	
						situations.add(parts[i]);
					}
					
					// The adapter is set again on every reply, which also covers the first reply,
					// when it is not yet attached.
					gridView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				
				break;
			}
			// Step-by-step progress of a running situation. "finish" closes the run dialog; any
			// other message is a "##"-separated step that becomes a readable line in that dialog.
			case 0x1016:
			{
				String killerStr = data;
				
				// finished
				if (data.equalsIgnoreCase("finish")) {
					dialog.dismiss();
					return;
				}
				
				String parts[] = data.split("##");
				if (parts.length > 0) {
					if (parts[0].equalsIgnoreCase("sw")) {
						// sw##265##on##0	
						// sw##^33##on##0	
						// sw##841##off##0	
						
						boolean inGroup = false;
						// A leading caret marks a group number and is removed for display. For
						// example, "sw##^33##on##0" becomes the switch label, then "[ 33 ] " and
						// the localized "on" text.
						if (parts[1].indexOf("^") == 0) inGroup = true;
						
						killerStr = getString(R.string.func_sw) + "\n" + "[ ";
						killerStr += (inGroup == false) ? parts[1].trim() : parts[1].trim().replace("^", "");	
						killerStr += " ] ";
						// Only "on" and "off" are translated; any other state is shown as it
						// arrives.
						killerStr += (parts[2].equalsIgnoreCase("on") || parts[2].equalsIgnoreCase("off")) ? 
								(parts[2].equalsIgnoreCase("on") ? getString(R.string.txt_on) : getString(R.string.txt_off)) 
								: parts[2];
					} else if (parts[0].equalsIgnoreCase("zs")) {
						// zs##neg##on
						
						killerStr = getString(R.string.func_zsw) + "\n"
										+ "[ " + parts[1] + " ] ";
						killerStr += (parts[2].equalsIgnoreCase("on")) ? getString(R.string.txt_on) : getString(R.string.txt_off);
					} else if (parts[0].equalsIgnoreCase("cu")) {
						// cu##neg##on##0
						// cu##neg##stop
						
						killerStr = getString(R.string.func_curtain) + "\n"
								+ "[ " + parts[1] + " ] ";
						if (parts[2].equalsIgnoreCase("on") || parts[2].equalsIgnoreCase("off")) {
							killerStr += (parts[2].equalsIgnoreCase("on")) ? (getString(R.string.txt_on)) : (getString(R.string.txt_off));
							killerStr += " ";
							// A duration of "0" shows the localized "all" text; otherwise the
							// number is parsed, so "cu##neg##on##5" adds "on 5" and the seconds
							// label. A non-numeric value throws NumberFormatException.
							killerStr += (parts[3].equalsIgnoreCase("0")) ? (getString(R.string.txt_all)) : (Integer.valueOf(parts[3]));
							killerStr += getString(R.string.txt_second);
						} else {
							killerStr += getString(R.string.txt_stop);
						}
					} else if (parts[0].equalsIgnoreCase("ac")) {
						// ac##on
						// ac##off
						// ac##wait##3
						// ac##func##2
						// ac##temp##2
						killerStr = getString(R.string.func_ac) + "\n";
						if (parts[1].equalsIgnoreCase("on") || parts[1].equalsIgnoreCase("off")) {
							killerStr += (parts[1].equalsIgnoreCase("on")) ? (getString(R.string.txt_on)) : (getString(R.string.txt_off));
						} else if (parts[1].equalsIgnoreCase("wait")) {
							killerStr += getString(R.string.txt_wait) + " " + parts[2] + " " + getString(R.string.txt_second);
						} else if (parts[1].equalsIgnoreCase("func")) {
							String selectedFunc = null;
							String[] funcStr = getResources().getStringArray(R.array.ac_func);
							// parts[2] is used directly as an index into the ac_func resource
							// array, so a value outside the array throws.
							selectedFunc = funcStr[Integer.valueOf(parts[2])];
							killerStr += getString(R.string.btn_start) + " " + selectedFunc;
						} else if (parts[1].equalsIgnoreCase("temp")) {
							String selectedTemp = null;
							String[] tempStr = getResources().getStringArray(R.array.ac_temp);
							// The temperature code indexes the ac_temp array in the same way,
							// followed by the degree label.
							selectedTemp = tempStr[Integer.valueOf(parts[2])];
							killerStr += getString(R.string.func_setting) + " " + selectedTemp + " " + getString(R.string.txt_degree);
						}
					} else if (parts[0].equalsIgnoreCase("tv")) {
						// tv##on
						// tv##off
						// tv##wait##3
						// tv##chan##10
						
						killerStr = getString(R.string.func_tv) + "\n";
						if (parts[1].equalsIgnoreCase("on") || parts[1].equalsIgnoreCase("off")) {
							killerStr += (parts[1].equalsIgnoreCase("on")) ? (getString(R.string.txt_on)) : (getString(R.string.txt_off));
						} else if (parts[1].equalsIgnoreCase("wait")) {
							killerStr += getString(R.string.txt_wait) + " " + parts[2] + " " + getString(R.string.txt_second);
						} else if (parts[1].equalsIgnoreCase("chan")) {
							killerStr += getString(R.string.txt_channel) + " " + parts[2];
						}
					} else if (parts[0].equalsIgnoreCase("dv")) {
						// dv##on|off|wait|play
						// dv##wait##3
						killerStr = getString(R.string.func_dvd) + "\n";
						if (parts[1].equalsIgnoreCase("on") || parts[1].equalsIgnoreCase("off")) {
							killerStr += (parts[1].equalsIgnoreCase("on")) ? (getString(R.string.txt_on)) : (getString(R.string.txt_off));
						} else if (parts[1].equalsIgnoreCase("wait")) {
							killerStr += getString(R.string.txt_wait) + " " + parts[2] + " " + getString(R.string.txt_second);
						} else if (parts[1].equalsIgnoreCase("play")) {
							killerStr += "Play Now.";
						}
					} else if (parts[0].equalsIgnoreCase("st")) {
						// st##on|off|wait|chan
						// st##wait##2
						// st##chan##1
						killerStr = getString(R.string.func_stb) + "\n";
						if (parts[1].equalsIgnoreCase("on") || parts[1].equalsIgnoreCase("off")) {
							killerStr += (parts[1].equalsIgnoreCase("on")) ? (getString(R.string.txt_on)) : (getString(R.string.txt_off));
						} else if (parts[1].equalsIgnoreCase("wait")) {
							killerStr += getString(R.string.txt_wait) + " " + parts[2] + " " + getString(R.string.txt_second);
						} else if (parts[1].equalsIgnoreCase("chan")) {
							killerStr += getString(R.string.txt_channel) + " " + parts[2];
						}
					} else if (parts[0].equalsIgnoreCase("sp")) {
						// sp##on|off
						killerStr = getString(R.string.func_speaker) + "\n";
						if (parts[1].equalsIgnoreCase("on") || parts[1].equalsIgnoreCase("off")) {
							killerStr += (parts[1].equalsIgnoreCase("on")) ? (getString(R.string.txt_on)) : (getString(R.string.txt_off));
						} 
					} else if (parts[0].equalsIgnoreCase("pr")) {
						// pr##on|off|wait|func
						// pr##wait##2
						// pr##func##1
						killerStr = getString(R.string.func_projector) + "\n";
						if (parts[1].equalsIgnoreCase("on") || parts[1].equalsIgnoreCase("off")) {
							killerStr += (parts[1].equalsIgnoreCase("on")) ? (getString(R.string.txt_on)) : (getString(R.string.txt_off));
						} else if (parts[1].equalsIgnoreCase("wait")) {
							killerStr += getString(R.string.txt_wait) + " " + parts[2] + " " + getString(R.string.txt_second);
						} else if (parts[1].equalsIgnoreCase("func")) {
							String selectedFunc = null;
							String[] funcStr = getResources().getStringArray(R.array.proj_func);
							// The projector function code indexes the proj_func array, just as the
							// AC branch does.
							selectedFunc = funcStr[Integer.valueOf(parts[2])];
							killerStr += getString(R.string.btn_start) + " " + selectedFunc;
						}
					} else {
						// An unrecognized device code clears the dialog text instead of showing
						// the raw step.
						killerStr = "";
					}
				}
				
				// Each step replaces the previous message, so only the latest step is visible.
				dialog.setMessage(killerStr);
				break;
			}
			}
		}
	};
	
	/**
	 * Encodes the section id low byte first. For example, 258 becomes {2, 1, 0, 0}. The reply
	 * comes back as type 0x1014 through onDataReceived.
	 */
	public void requestSituations(int sectionId)
	{
		
		final byte[] byteData = new byte[4];
        for (int i = 0; i < 4; i++) {
        	byteData[i] = (byte) (sectionId >>> (8 * i));
        }
        
		remote.sendIoCtrlRaw(0x1014, byteData, byteData.length);
	}
	
	/**
	 * Closes the progress dialog, then calls reload only while pendingIndex is zero or more.
	 */
	private Runnable dismissTask = new Runnable() {
		@Override
		public void run() {
			progressDialog.dismiss();
			if (pendingIndex >= 0) reload();
		}
	};
	
	public void reload() {}
	/**
	 * The button tag is the situation id that getView set. Sends the start command, then opens the
	 * dialog whose text the 0x1016 branch updates.
	 */
	private Button.OnClickListener startListener = new Button.OnClickListener() {
		public void onClick(View v) {
			int sectionId;
			sectionId = (Integer) v.getTag();
			
			final byte[] byteData = new byte[4];
	        for (int i = 0; i < 4; i++) {
	        	byteData[i] = (byte) (sectionId >>> (8 * i));
	        }
			
	        remote.sendIoCtrlRaw(0x1114, byteData, byteData.length);
	        
	        dialog = new AlertDialog.Builder(ActSmartHomeSituationList.this).create();
	        dialog.setTitle(getText(R.string.txt_sit_running));
	        dialog.setMessage("Go!");
	        dialog.setButton(DialogInterface.BUTTON1, getText(R.string.txt_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The cancel handler reuses the captured array, overwriting the id bytes with
					// zeros, so the 0x1115 stop command carries a zero payload.
					byteData[0] = 0;
					byteData[1] = 0;
					byteData[2] = 0;
					byteData[3] = 0;
					remote.sendIoCtrlRaw(0x1115, byteData, byteData.length);
					dialog.dismiss();
				}
			});
	        
	        dialog.show();
		}
	};
	/**
	 * Holds the most recently opened run dialog; startListener and messageHandler both use it.
	 */
	AlertDialog dialog;
	
	private Button.OnClickListener editListener = new Button.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(ActSmartHomeSituationList.this, ActSituationSetting.class);
			intent.putExtra("index", roomIndex);
			intent.putExtra("section_id", sectionId);
			// situ_serial carries the situation id, so the settings screen edits an existing
			// entry; the result comes back to onActivityResult, which refreshes the list.
			intent.putExtra("situ_serial", (Integer) v.getTag());
			
			startActivityForResult(intent, 0);
		}
	};
	
	private Button.OnClickListener deleteListener = new Button.OnClickListener() {
		public void onClick(View v) {
			final int situId;
			situId = (Integer) v.getTag();
			
			// situation name
			String[] name = null;
			String strData;
			// Finds the record whose id matches the button tag, to show its name in the
			// confirmation; name stays null only when the list is empty.
			for (int i = 0; i < situations.size(); i++) {
				strData = situations.get(i);
				name = strData.split("##");
				if (Integer.valueOf(name[0]) == situId) { // situ_id
					break;
				}
			}
			
			StringBuffer msg;
			if (name == null) return;
			
			msg = new StringBuffer()
			.append(getText(R.string.tips_del2)).append(" '").append(name[1]).append("' ?");
			
			new AlertDialog.Builder(ActSmartHomeSituationList.this)
				.setTitle(getText(R.string.tips_del1))
				.setMessage(msg.toString())
				.setNegativeButton(getText(R.string.btn_yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							byte[] byteData = new byte[4];
					        for (int i = 0; i < 4; i++) {
					        	byteData[i] = (byte) (situId >>> (8 * i));
					        }
							remote.sendIoCtrlRaw(0x1116, byteData, byteData.length);
							// The refresh is requested right after the delete command is sent,
							// without waiting for any reply.
							requestSituations(sectionId);
						}
					})
				.setPositiveButton(getText(R.string.btn_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
		}
	};

	private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		// Positive calls onResume directly, negative flags a reconnect and calls reload, and
		// neutral closes the activity.
		public void onClick(DialogInterface dialog, int button) {
            switch (button) {
            case DialogInterface.BUTTON_POSITIVE:
            	onResume();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
            	reconnectRequested = 1;
            	reload();
            	break;
            	
            case DialogInterface.BUTTON_NEUTRAL:
            	finish();
            	break;
            }
        }
    };
	
	private Button.OnClickListener roomClickListener = new Button.OnClickListener() {
		public void onClick(View v) {
			// These tags are list positions (set on the layout and name views), not situation ids,
			// so the lookup below uses the position.
			int sectionId = (Integer) v.getTag();
			if (sectionId < 0) return;

			String strData = situations.get(sectionId);
			String parts[] = strData.split("##");
			
			Intent intent = new Intent();
			intent.putExtra("index", roomIndex);
			intent.putExtra("section_id", sectionId);
			intent.putExtra("roomName", parts[1]);
		}
	};
	
	/**
	 * Caches a cell's child views so that a recycled cell skips the findViewById lookups.
	 */
	private final class ViewHolder {
    	public TextView nameView;
		public LinearLayout layout;
		public Button modifyButton, deleteButton, startButton;
    }
	
	private class SituationAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Context context = null;
		
		public SituationAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		
		public int getCount() {
			return situations.size();
		}

		public Object getItem(int position) {
			return situations.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Each record's name fills the cell, and its id becomes the tag on all three buttons. For
		 * example, "12##Party" shows "Party" and tags each button with 12.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			String strData = (String) getItem(position);
			String parts[] = strData.split("##");
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.grid_situ_view, null);
				viewHolder = new ViewHolder();
				viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.linearLayout1);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.roomName);
				viewHolder.modifyButton = (Button) convertView.findViewById(R.id.btnSituListMod);
				viewHolder.deleteButton = (Button) convertView.findViewById(R.id.btnSituListDel);
				viewHolder.startButton = (Button) convertView.findViewById(R.id.btnStartSitu);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			viewHolder.layout.setTag(new Integer(position));
			viewHolder.nameView.setTag(new Integer(position));
			// The first field must be numeric, or Integer.valueOf throws NumberFormatException and
			// the row cannot be drawn.
			int sectionId = Integer.valueOf(parts[0]);
			viewHolder.startButton.setTag(new Integer(sectionId));
			viewHolder.modifyButton.setTag(new Integer(sectionId));
			viewHolder.deleteButton.setTag(new Integer(sectionId));
			viewHolder.nameView.setText(parts[1]);	// situation name
			
			// Listeners are set on every call, because a recycled cell may still hold the
			// listeners of its earlier row.
			viewHolder.modifyButton.setOnClickListener(editListener);
			viewHolder.deleteButton.setOnClickListener(deleteListener);	
			viewHolder.startButton.setOnClickListener(startListener);
			
			// The same layout parameters are read and set back unchanged.
			ViewGroup.LayoutParams layoutParams = viewHolder.layout.getLayoutParams();
			viewHolder.layout.setLayoutParams(layoutParams);
			
			return convertView;
		}

	}
	
	@Override
	public void onDataReceived(int ioType, Object info, byte[] data) {
		Message msgObj = null;
		msgObj = messageHandler.obtainMessage();
		msgObj.what = ioType;
		msgObj.obj = info;
		if (data != null) {
			String strData = new String(data);
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msgObj.setData(bundle);
		}
		messageHandler.sendMessage(msgObj);
	}

}
