/*
 * Lists the defense scene modes from a string-array resource and opens IPCSettingDefenseSceneEdit
 * for the tapped row, passing the row position as "intent_scene_index". While open, the activity
 * registers itself as a data listener on the device at ActivityMain.selectedDevIndex. Device
 * callbacks are repacked as Handler messages, so they are handled on the thread that created the
 * activity. A message of type 101 opens IOS_Dialog and detaches the listener; the back button and
 * onDestroy also detach it.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class IPCSettingSceneDefense extends Activity implements AdapterView.OnItemClickListener, DataCallback 
{
	/**
	 * Static, so the resource array is read by the first instance only and then reused by every
	 * later instance in the same process.
	 */
	public static String[] modeItems = null;
	private List<String> modeList = null;

	private ListView itemListView = null;
	private ImageButton backButton = null;

	private View.OnClickListener backClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) {
			int i = v.getId();
			if (i == R.id.btn_back) {
				unregisterSelf();
				finish();
			}
		}
	};

	protected void initViews()
	{
		backButton = (ImageButton) this.findViewById(R.id.btn_back);
		itemListView = (ListView) findViewById(R.id.scene_items);

		backButton.setOnClickListener(backClickListener);

		if (modeItems == null)
		{
			modeItems = this.getResources().getStringArray(R.array.defense_mode_item);
		}

		// Copied into a new list for each instance, so the adapter gets its own List rather than
		// the shared static array.
		modeList = new ArrayList<String>();
		for (int i=0; i<modeItems.length; i++)
		{
			modeList.add(modeItems[i]);
		}

		IpcSettingAdapter adapter = new IpcSettingAdapter(this,modeList);
		adapter.notifyDataSetChanged();
		itemListView.setAdapter(adapter);
		itemListView.setOnItemClickListener(this);
	}

	protected void registerSelf()
	{
		int i = ActivityMain.selectedDevIndex;
		// A negative selectedDevIndex is treated as no device selected: nothing is registered and
		// an error toast is shown instead.
		if ( i >= 0 )
		{
			DeviceSession dev = ActivityMain.devices.get(i);
			dev.addDataListener(this);
		}
		else
		{
			MessageUtils.showToast(IPCSettingSceneDefense.this, this.getResources().getString(R.string.yc_err_invalid_index));
		}
	}

	protected void unregisterSelf()
	{
		int i = ActivityMain.selectedDevIndex;
		if ( i >= 0 )
		{
			DeviceSession dev = ActivityMain.devices.get(i);
			dev.removeDataListener(this);
		}
		else
		{
			MessageUtils.showToast(IPCSettingSceneDefense.this, this.getResources().getString(R.string.yc_err_invalid_index));
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.setting_scene);

		this.initViews();
		this.registerSelf();
	}

	@Override
	protected void onDestroy() 
	{
		// Repeats the removal done by unregisterSelf so the session stops calling this activity
		// once it is destroyed; it runs even if the back button already removed the listener.
		int i = ActivityMain.selectedDevIndex;
		if ( i >= 0 )
		{
			DeviceSession dev = ActivityMain.devices.get(i);
			dev.removeDataListener(this);
		}
		else
		{
			MessageUtils.showToast(IPCSettingSceneDefense.this, this.getResources().getString(R.string.yc_err_invalid_index));
		}
		
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
	{
		Intent it = new Intent(this,IPCSettingDefenseSceneEdit.class);
		// The 0-based row position is the only value passed, so the order of the defense_mode_item
		// array decides which index each row sends.
		it.putExtra("intent_scene_index", arg2);
		this.startActivity(it);
	}

	/**
	 * Built as a field with the no-argument constructor, so it binds to the Looper of the thread
	 * that constructs the activity, and handleMessage runs on that thread.
	 */
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			byte[] msgBody = null;
			Bundle bd = msg.getData();
			if (bd != null)
			{
				msgBody = bd.getByteArray("data");
			}

			switch (msg.what) 
			{
				case 101:
				{
					// show the error dialog and stop listening
					IPCSettingSceneDefense.this.startActivity(new Intent(IPCSettingSceneDefense.this, IOS_Dialog.class));

					unregisterSelf();
					
					break;
				}

				default:
				{
					break;
				}
			}

			super.handleMessage(msg);
		}
	};

	@Override
	public void onDataReceived(int type, Object object, byte[] data) 
	{
		// The callback type becomes what and the object becomes obj; the raw bytes travel in a
		// Bundle under "data" only when non-null, so handleMessage sees a null body otherwise.
		Message msg = messageHandler.obtainMessage();
		msg.what = type;
		msg.obj = object;

		if (data != null)
		{
			Bundle bd = new Bundle();
			bd.putByteArray("data", data);
			msg.setData(bd);
		}

		messageHandler.sendMessage(msg);
	}
}
