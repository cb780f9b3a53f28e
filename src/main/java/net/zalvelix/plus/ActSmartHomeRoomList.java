/*
 * Shows the rooms of one device, picked from ActivityMain.devices by the "index" extra, as a grid
 * and lets the user rename them. onCreate registers the activity as the device's data listener and
 * sends request 4113. onDataReceived wraps each reply in a Message, and messageHandler parses a
 * 4113 reply into the rooms list and binds RoomAdapter to the grid. Buttons in each cell open the
 * situation list or an edit dialog. Saving the dialog goes through updateRoom, which rewrites the
 * local record and sends command 4369. onDestroy detaches the listener and resets the static
 * flags.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class ActSmartHomeRoomList extends Activity implements DataCallback {

	private GridView gridView;
	/**
	 * Room records as "id##name##description" strings, filled only by a 4113 reply. getView and
	 * the listeners read field 1 as the name, so each record needs at least two fields.
	 */
	public ArrayList<String> rooms = new ArrayList<String>();

	private RoomAdapter roomAdapter;
	private ProgressDialog progressDialog = null;
	/**
	 * Holds the device's position in ActivityMain.devices, passed on as the "index" extra. The
	 * parameter of the same name in updateRoom shadows it and means a room position.
	 */
	private int roomIndex = -1;
	private DeviceSession device = null;
	/**
	 * This Handler is built as a field while the activity is created on the main thread, so it
	 * binds to the main Looper and handleMessage may update the grid.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			byte[] byteArray = null;
			int i;

			if (data != null)
				byteArray = data.getByteArray("data");

			switch (msg.what) {
			case 4113:

				String returnedString = new String(byteArray);
				// The reply text is split on "&&". The first piece becomes the device location and
				// the rest become room records. For example, "L1&&0##Hall##Ground&&1##Bed" gives
				// location "L1" and the two rooms "0##Hall##Ground" and "1##Bed".
				String[] lcdString = returnedString.trim().split("&&");
				device.location = lcdString[0];
				Log.v("RFID", "Got RFID:" + device.location);

				if (lcdString.length > 0) {
					// Reset Room data array
					rooms.clear();

					for (i = 1; i < lcdString.length; i++) {
						rooms.add(lcdString[i]);
					}

					// The adapter is attached only here, once a list has arrived, so the grid
					// stays empty until then.
					gridView.setAdapter(roomAdapter);
					roomAdapter.notifyDataSetChanged();
				}

				break;

			default:
				break;
			}
		}
	};

	/**
	 * These are static, so they outlive any one instance. onDestroy sets them back to -1 and 0.
	 */
	public static int pendingIndex = -1;
	public static int reloadFlag = 0;
	/**
	 * Dismisses progressDialog, then reloads only when pendingIndex is non-negative.
	 * progressDialog must already exist when this runs.
	 */
	private Runnable dismissTask = new Runnable() {

		@Override
		public void run() {
			progressDialog.dismiss();
			if (pendingIndex < 0)
				return;
			reloadRooms();
		}
	};

	public void reloadRooms() {
	}

	/**
	 * Each room record is "id##name##description"; a record with fewer fields is padded to three
	 * before the writes below.
	 */
	public void updateRoom(int roomIndex, String roomName, String roomDesc) {
		// Arrays.copyOf pads with null, so "2##Den" becomes {"2","Den",null}. Both padded slots
		// are overwritten next, so only the id in slot 0 survives from the old record.
		String[] components = Arrays.copyOf(rooms.get(roomIndex).split("##"), 3);
		components[1] = roomName;
		components[2] = roomDesc;

		StringBuilder s = new StringBuilder();
		s.append(components[0]).append("##").append(components[1]).append("##")
				.append(components[2]);
		rooms.set(roomIndex, s.toString());

		// The 4369 packet is one byte of room position, then the name and the description, each in
		// a zero-filled 64-byte field: 129 bytes when both fit. Lengths are default-charset byte
		// counts. A field longer than 64 bytes makes its loop run zero times, so that text is
		// written whole without padding.
		ByteArrayOutputStream array = new ByteArrayOutputStream();
		byte[] indexBuf = { (byte) roomIndex };
		array.write(indexBuf, 0, 1);
		byte[] zeroStr = { 0 };
		Log.v("setRoomitem", "name length=" + roomName.getBytes().length
				+ " location lengt=" + roomDesc.getBytes().length);
		// Name and location are each zero-padded up to 64 bytes
		array.write(roomName.getBytes(), 0, roomName.getBytes().length);
		for (int i = 0; i < ((64 - roomName.getBytes().length)); i++) {
			array.write(zeroStr, 0, 1);
		}
		array.write(roomDesc.getBytes(), 0, roomDesc.getBytes().length);
		for (int i = 0; i < ((64 - roomDesc.getBytes().length)); i++) {
			array.write(zeroStr, 0, 1);
		}
		device.sendIoCtrlRaw(4369,
				array.toByteArray(), array.toByteArray().length);
	}

	private android.content.DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				onResume();
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				reloadFlag = 1;
				reloadRooms();
				break;

			case DialogInterface.BUTTON_NEUTRAL:
				finish();
				break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_room);

		Intent intent = getIntent();
		roomIndex = intent.getIntExtra("index", -1);
		// Callers must pass a valid "index", because the title line below reads device.userName
		// without a null check.
		if (roomIndex >= 0)
			device = ActivityMain.devices.get(roomIndex);
		if (device != null) {

			byte[] reserve = new byte[1];
			Arrays.fill(reserve, (byte) 0);
			device.removeDataListener(this);
			device.addDataListener(this);
			// The same 4113 request is sent again after 500 ms. The sleep runs on the thread
			// calling onCreate, so the screen appears no sooner than that.
			device.sendIoCtrlRaw(4113,
					reserve, 1);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			device.sendIoCtrlRaw(4113,
					reserve, 1);

		}

		this.setTitle(device.userName + " " + getString(R.string.room_list));

		// The adapter is created now but set on the grid only when a 4113 reply arrives.
		roomAdapter = new RoomAdapter(this);
		gridView = (GridView) findViewById(R.id.gridview);

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		Log.i("ActSmartHomeRoomList", "onDestroy()");
		// Trims the device queue with argument 1 and removes the listener so replies stop reaching
		// this instance. It then clears rooms and resets the statics for the next launch.
		device.trimDataQueue(1);
		device.removeDataListener(this);

		rooms.clear();
		pendingIndex = -1;
		reloadFlag = 0;
		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	public void onPause() {

		Log.v("roomlist", "onPause");
		super.onPause();

	}

	protected void onResume() {
		Log.v("roomlist", "onResume");
		super.onResume();
		device.trimDataQueue(2);

	}

	@Override
	public void onDataReceived(int commandType, Object id, byte[] data) {
		// Copies the command into msg.what and the payload into a Bundle under "data", so parsing
		// happens in messageHandler on the main thread. A null payload yields a Message with no
		// data.
		Message msg = messageHandler.obtainMessage();
		msg.what = commandType;
		msg.obj = id;
		if (data != null) {
			String name = new String(data);
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		messageHandler.sendMessage(msg);
	}

	/**
	 * Serves up to four cells from the outer rooms list. Every child view is tagged with its
	 * position as an Integer, which the listeners read back.
	 */
	private class RoomAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Context context = null;

		public RoomAdapter(Context context) {

			this.context = context;
			inflater = LayoutInflater.from(this.context);
		}

		private View.OnClickListener situationClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the Integer position set in getView; a negative one is ignored.
				int position = (Integer) v.getTag();
	
				if (position < 0)
					return;

				// Field 1 becomes the "roomName" extra. The reply to request code 2 reaches the
				// empty onActivityResult.
				String[] components = rooms.get(position).split("##");
				Intent intent = new Intent();

				intent.putExtra("index", roomIndex);
				intent.putExtra("section_id", position);
				intent.putExtra("roomName", components[1]);
				intent.setClass(ActSmartHomeRoomList.this, ActSmartHomeSituationList.class);
				startActivityForResult(intent, 2);

			}
		};
		
		private View.OnClickListener editClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Integer tag is turned into text and parsed back in showRoomEditDialog, so 2
				// becomes "2" and then position 2.
				showRoomEditDialog(v.getTag().toString());
			}
		};

		private View.OnClickListener enterClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	
				int position = (Integer) v.getTag();

				if (position < 0)
					return;

				String[] components = rooms.get(position).split("##");

				Intent intent = new Intent();

				intent.putExtra("index", roomIndex);
				intent.putExtra("section_id", position);
				intent.putExtra("roomName", components[1]);

			}
		};

		/**
		 * Kept in the cell's tag so a recycled cell skips the findViewById lookups.
		 */
		public final class RoomViewHolder {
			public LinearLayout linearLayout;
			public TextView name;
			public TextView location;
			public Button mod;
			public Button situation;
			public Button enter;
		}

		void showRoomEditDialog(String data) {
			LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View deleteCameraView = factory.inflate(R.layout.roomsetview,null);
			final EditText edittext_room_name = (EditText)deleteCameraView.findViewById(R.id.roomname);
			final EditText edittext_room_location = (EditText)deleteCameraView.findViewById(R.id.roomlocation);
			final int pos = Integer.parseInt(data);
			String[] room = rooms.get(pos).split("##");
			// The name field is required; the description is optional and shown blank when absent.
			edittext_room_name.setText(room[1].trim());
			edittext_room_location.setText(room.length > 2 ? room[2].trim() : "");
			final AlertDialog alertDialog = new AlertDialog.Builder(ActSmartHomeRoomList.this).create();
			alertDialog.setTitle(ActSmartHomeRoomList.this.getText(R.string.txt_room_name_set));
			alertDialog.setView(deleteCameraView,4,0,4,0);
			// Save is on BUTTON_NEGATIVE and cancel on BUTTON_POSITIVE. Only save calls
			// updateRoom.
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					ActSmartHomeRoomList.this.getText(R.string.txt_save),
					new android.content.DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,int which){
							final String name = edittext_room_name.getText().toString();
							final String location =edittext_room_location.getText().toString();
							 updateRoom(pos,name,location);
							 Log.v("alertDialog", name+location);
	    						
						}
					});
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, 
							ActSmartHomeRoomList.this.getText(R.string.txt_cancel), 
							new android.content.DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									
								}
							});
			alertDialog.show();
		}

		@Override
		public int getCount() {
			// Shows at most four cells, and no more than the records that arrived.
			return Math.min(4, rooms.size());
		}

		@Override
		public Object getItem(int index) {
			return rooms.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View view, ViewGroup arg2) {
			RoomViewHolder holder;

			String[] components = ((String) getItem(index)).split("##");
			// A cell is inflated only when the grid has none to reuse; otherwise its holder comes
			// back from the tag.
			if (view == null) {
				view = inflater.inflate(R.layout.roomlistview, null);
				holder = new RoomViewHolder();

				holder.linearLayout = (LinearLayout) view
						.findViewById(R.id.linearLayout1);
				holder.name = (TextView) view.findViewById(R.id.roomName);
				holder.location = (TextView) view
						.findViewById(R.id.roomLocation);
				holder.mod = (Button) view.findViewById(R.id.btnHomeListMod);
				holder.situation = (Button) view
						.findViewById(R.id.btnSituation);
				holder.enter = (Button) view.findViewById(R.id.btnIntoRoom);

				view.setTag(holder);
			} else {
				holder = (RoomViewHolder) view.getTag();
			}

			// Every bind re-tags all six views, since a recycled cell may still carry another
			// position.
			holder.linearLayout.setTag(new Integer(index));
			holder.name.setTag(new Integer(index));
			holder.location.setTag(new Integer(index));
			holder.mod.setTag(new Integer(index));
			holder.situation.setTag(new Integer(index));
			holder.enter.setTag(new Integer(index));

			holder.name.setText(components[1]);
			if(components.length>2){
				holder.location.setText(components[2]);
			}else{
				holder.location.setText("");
			}
			
			

			// The whole cell and the enter button share one listener; the edit and situation
			// buttons get their own.
			holder.linearLayout
					.setOnClickListener(enterClickListener);
			holder.enter.setOnClickListener(enterClickListener);
			holder.mod.setOnClickListener(editClickListener);

			holder.situation.setOnClickListener(situationClickListener);
			ViewGroup.LayoutParams lp = holder.linearLayout
					.getLayoutParams();

			
			holder.linearLayout.setLayoutParams(lp);

			return view;
		}

	}
}
