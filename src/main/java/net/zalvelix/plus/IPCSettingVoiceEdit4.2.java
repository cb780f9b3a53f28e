package net.zalvelix.plus;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import protocol.CardInfo;
import protocol.CardRecord2;
import protocol.ChannelRecord;
import protocol.NameRecord;

public class IPCSettingVoiceEdit4 extends Activity implements DataCallback {
	
	// activity assets
	private ListView	cmdListView 		= null;
	private ListView	cmdItemList 		= null;

	public Button	saveButton 			= null;
	
	// data models
	private VoiceCommandAdapter cmdStore 	= null;
	private CommandAdapter 	adapter 		= null;
	
	private int	     selectedIndex 	= -1;
	
	// dialogs
	private ProgressDialog deletingDialog 	= null;

	public ProgressDialog progressDialog;
	
	// edit model & data
	private CardRecord2 selectedDevice 		= null;
	public List<NameRecord> cmdNameList 	= new ArrayList<NameRecord>();
	private List<CardInfo> items = new ArrayList<CardInfo>();
	private Runnable timeoutTask 			= null;
	private Handler timeoutHandler;	
	private boolean busy = false;

	static void callSendPacket(IPCSettingVoiceEdit4 edit) {
		edit.sendPacket();
	}

	static void callPopulateItems(IPCSettingVoiceEdit4 edit, int index) {
		edit.populateItems(index);
	}

	static void callJoinOrQuitRegion(IPCSettingVoiceEdit4 edit) {
		edit.joinOrQuitRegion();
	}

	//保存时，配置机型是否允许录入该类型命令的判别
	private boolean isCodeAllowed(int index){
		int  realIndex = index;
		// convert the list position to the command index of the selected model
		if(selectedDevice.getSequenceUnsigned() != 0){
      		if(selectedDevice.getSequenceUnsigned() == 1 || selectedDevice.getSequenceUnsigned() == 2){
					realIndex += 1;
				}
      		else if(selectedDevice.getSequenceUnsigned() == 9 || selectedDevice.getSequenceUnsigned() == 11 || selectedDevice.getSequenceUnsigned() == 10 || selectedDevice.getSequenceUnsigned() == 12){
      			realIndex = fromProtocolIndex(realIndex);
			}
      		else if(selectedDevice.getSequenceUnsigned() == 13 || selectedDevice.getSequenceUnsigned() == 14){
				realIndex += 2;
			}
		}
		// For models 9 to 12, only even indices from 77 to 171 pass in that band; outside it, only
		// the listed indices pass, and everything else is refused.
		if(selectedDevice.getSequenceUnsigned() == 9 || selectedDevice.getSequenceUnsigned() == 11 || selectedDevice.getSequenceUnsigned() == 10 || selectedDevice.getSequenceUnsigned() == 12){
			if(realIndex >= 77 && realIndex <= 171){
				if(realIndex % 2 == 0){
					return true;
				}
			}
			else{
				switch(realIndex){
					case 10:
					case 13:
					case 15:
					case 21:
					case 23:
					case 35:
					case 37:
					case 56:
					case 58:
					case 60:
					case 62:
					case 64:
					case 66:
					case 68:
					case 70:
					case 73:
					case 76:
					case 172:
					case 174:
					case 176:
					case 188:
					case 190:
						return true;
					case 39:
					case 40:
					case 41:
					case 42:
					case 43:
					case 44:
					case 45:
					case 46:
					case 47:
					case 48:
						return true;
					case 180:
					case 181:
					case 182:
					case 183:
						return true;
				}
			}
		}
		else if(selectedDevice.getSequenceUnsigned() == 0){
			switch(realIndex)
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
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 19:
					return true;
			}	
		}
		else if(selectedDevice.getSequenceUnsigned() == 1 || selectedDevice.getSequenceUnsigned() == 2){
			switch(realIndex)
			{
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
					return true;
			}	
		}		
		else if(selectedDevice.getSequenceUnsigned() == 6 || selectedDevice.getSequenceUnsigned() == 7){
			// This branch tests selectedIndex, not realIndex, so models 6 and 7 are judged by the
			// stored selection rather than by the index argument.
			switch(selectedIndex)
			{
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					return true;
			}	
		}

	    // Any model not matched above, and any index not listed for its model, is refused.
	    return false;
	}
	//界面的命令的序号与数据结构里预按键的序号之间的转换
	private int  toProtocolIndex(int i) {
		int i1;
		
		// Positions from 76 up map linearly to the device key array, two lower: position 80
		// becomes key 78. Below 76 the order is a fixed table, and positions 0 to 2 and any
		// unlisted value fall to key 0.
		if (i >= 76)
			i1 = 74 + i - 76;
		else  {
			switch (i) {
			case 3:
				i1 = 1;
				break;
			case 4:
				i1 = 2;
				break;
			case 5:
				i1 = 3;
				break;
			case 6:
				i1 = 4;
				break;
			case 7:
				i1 = 5;
				break;
			case 8:
				i1 = 8;
				break;
			case 9:
				i1 = 9;
				break;
			case 10:
				i1 = 22;
				break;
			case 11:
				i1 = 23;
				break;
			case 12:
				i1 = 24;
				break;
			case 13:
				i1 = 25;
				break;
			case 14:
				i1 = 26;
				break;
			case 15:
				i1 = 39;
				break;
			case 16:
				i1 = 40;
				break;
			case 17:
				i1 = 42;
				break;
			case 18:
				i1 = 41;
				break;
			case 19:
				i1 = 43;
				break;
			case 20:
				i1 = 44;
				break;
			case 21:
				i1 = 37;
				break;
			case 22:
				i1 = 38;
				break;
			case 23:
				i1 = 33;
				break;
			case 24:
				i1 = 34;
				break;
			case 25:
				i1 = 20;
				break;
			case 26:
				i1 = 21;
				break;
			case 27:
				i1 = 12;
				break;
			case 28:
				i1 = 13;
				break;
			case 29:
				i1 = 14;
				break;
			case 30:
				i1 = 15;
				break;
			case 31:
				i1 = 16;
				break;
			case 32:
				i1 = 17;
				break;
			case 33:
				i1 = 18;
				break;
			case 34:
				i1 = 19;
				break;
			case 35:
				i1 = 27;
				break;
			case 36:
				i1 = 28;
				break;
			case 37:
				i1 = 29;
				break;
			case 38:
				i1 = 30;
				break;
			case 39:
				i1 = 50;
				break;
			case 40:
				i1 = 52;
				break;
			case 41:
				i1 = 10;
				break;
			case 42:
				i1 = 11;
				break;
			case 43:
				i1 = 7;
				break;
			case 44:
				i1 = 31;
				break;
			case 45:
				i1 = 32;
				break;
			case 46:
				i1 = 35;
				break;
			case 47:
				i1 = 36;
				break;
			case 48:
				i1 = 45;
				break;
			case 49:
				i1 = 46;
				break;
			case 50:
				i1 = 47;
				break;
			case 51:
				i1 = 48;
				break;
			case 52:
				i1 = 49;
				break;
			case 53:
				i1 = 53;
				break;
			case 54:
				i1 = 6;
				break;
			case 55:
				i1 = 51;
				break;
			case 56:
				i1 = 54;
				break;
			case 57:
				i1 = 55;
				break;
			case 58:
				i1 = 56;
				break;
			case 59:
				i1 = 57;
				break;
			case 60:
				i1 = 58;
				break;
			case 61:
				i1 = 59;
				break;
			case 62:
				i1 = 60;
				break;
			case 63:
				i1 = 61;
				break;
			case 64:
				i1 = 62;
				break;
			case 65:
				i1 = 63;
				break;
			case 66:
				i1 = 64;
				break;
			case 67:
				i1 = 65;
				break;
			case 68:
				i1 = 66;
				break;
			case 69:
				i1 = 67;
				break;
			case 70:
				i1 = 68;
				break;
			case 71:
				i1 = 69;
				break;
			case 72:
				i1 = 70;
				break;
			case 73:
				i1 = 71;
				break;
			case 74:
				i1 = 72;
				break;
			case 75:
				i1 = 73;
				break;
			default:
				i1 = 0;
				break;
			}
		}
		return i1;
	}
	//界面的命令的序号与数据结构里预按键的序号之间的转换
	private int fromProtocolIndex(int i) {
		int i1;

		// Inverse of toProtocolIndex: keys from 74 up shift two higher, so key 78 gives position
		// 80. Keys 0 and 1 map to positions 2 and 3, which toProtocolIndex sends to key 0 and 1
		// only for position 3, so a round trip is not exact for every value.
		if (i >= 74)
			i1 = 76 + i - 74;
		else {
			switch (i) {
			case 0:
				i1 = 2;
				break;
			case 1:
				i1 = 3;
				break;
			case 2:
				i1 = 4;
				break;
			case 3:
				i1 = 5;
				break;
			case 4:
				i1 = 6;
				break;
			case 5:
				i1 = 7;
				break;
			case 6:
				i1 = 54;
				break;
			case 7:
				i1 = 43;
				break;
			case 8:
				i1 = 8;
				break;
			case 9:
				i1 = 9;
				break;
			case 10:
				i1 = 41;
				break;
			case 11:
				i1 = 42;
				break;
			case 12:
				i1 = 27;
				break;
			case 13:
				i1 = 28;
				break;
			case 14:
				i1 = 29;
				break;
			case 15:
				i1 = 30;
				break;
			case 16:
				i1 = 31;
				break;
			case 17:
				i1 = 32;
				break;
			case 18:
				i1 = 33;
				break;
			case 19:
				i1 = 34;
				break;
			case 20:
				i1 = 25;
				break;
			case 21:
				i1 = 26;
				break;
			case 22:
				i1 = 10;
				break;
			case 23:
				i1 = 11;
				break;
			case 24:
				i1 = 12;
				break;
			case 25:
				i1 = 13;
				break;
			case 26:
				i1 = 14;
				break;
			case 27:
				i1 = 35;
				break;
			case 28:
				i1 = 36;
				break;
			case 29:
				i1 = 37;
				break;
			case 30:
				i1 = 38;
				break;
			case 31:
				i1 = 44;
				break;
			case 32:
				i1 = 45;
				break;
			case 33:
				i1 = 23;
				break;
			case 34:
				i1 = 24;
				break;
			case 35:
				i1 = 46;
				break;
			case 36:
				i1 = 47;
				break;
			case 37:
				i1 = 21;
				break;
			case 38:
				i1 = 22;
				break;
			case 39:
				i1 = 15;
				break;
			case 40:
				i1 = 16;
				break;
			case 41:
				i1 = 18;
				break;
			case 42:
				i1 = 17;
				break;
			case 43:
				i1 = 19;
				break;
			case 44:
				i1 = 20;
				break;
			case 45:
				i1 = 48;
				break;
			case 46:
				i1 = 49;
				break;
			case 47:
				i1 = 50;
				break;
			case 48:
				i1 = 51;
				break;
			case 49:
				i1 = 52;
				break;
			case 50:
				i1 = 39;
				break;
			case 51:
				i1 = 55;
				break;
			case 52:
				i1 = 40;
				break;
			case 53:
				i1 = 53;
				break;
			case 54:
				i1 = 56;
				break;
			case 55:
				i1 = 57;
				break;
			case 56:
				i1 = 58;
				break;
			case 57:
				i1 = 59;
				break;
			case 58:
				i1 = 60;
				break;
			case 59:
				i1 = 61;
				break;
			case 60:
				i1 = 62;
				break;
			case 61:
				i1 = 63;
				break;
			case 62:
				i1 = 64;
				break;
			case 63:
				i1 = 65;
				break;
			case 64:
				i1 = 66;
				break;
			case 65:
				i1 = 67;
				break;
			case 66:
				i1 = 68;
				break;
			case 67:
				i1 = 69;
				break;
			case 68:
				i1 = 70;
				break;
			case 69:
				i1 = 71;
				break;
			case 70:
				i1 = 72;
				break;
			case 71:
				i1 = 73;
				break;
			case 72:
				i1 = 74;
				break;
			case 73:
				i1 = 75;
				break;
			default:
				i1 = 0;
				break;
			}
		}
		return i1;
	}
	
	/**
	 * Sends a join or quit request for the head of the pending list only; onRegionResult removes
	 * that card and calls back here, so cards are handled one at a time in list order. An empty
	 * list does nothing.
	 */
	private void processNextRegion() {
		if(this.items.size() == 0) return;
		
		int resId;
		String msg;
		
		CardInfo item = this.items.get(0);
		// An expiry of 0 marks a card waiting to join; any other value sends a quit.
		// onRegionResult matches quits only on expiry 1.
		if(item.expiry == 0) {
			sendJoinRegion(item);

			resId = R.string.txt_region_join;
			msg = this.getString(R.string.txt_region_join);
		}
		else {
			sendQuitRegion(item);

			resId = R.string.txt_region_quit;
			msg = this.getString(R.string.txt_region_quit);
		}
		msg = item.holder + msg;
		msg += this.getString(R.string.txt_region_please_wait);
		progressDialog.setMessage(msg);
		progressDialog.setTitle(this.getString(resId));
		
		// If no reply arrives within 8000 ms, message 39323 marks the run busy and moves on, so
		// one silent device cannot stall the whole list.
		this.timeoutTask = new Runnable() {
			
			@Override
			public void run() {
				Message msg = new Message();
    			msg.what = 39323;
    			IPCSettingVoiceEdit4.getHandler(IPCSettingVoiceEdit4.this).sendMessage(msg); 
			}
		};
		timeoutHandler.postDelayed(timeoutTask, 8000);
	}
	
	/**
	 * Reply for one join or quit. A reply that matches no pending card of the same kind by serial,
	 * sequence number and time limit is ignored and leaves the timeout running.
	 */
	private void onRegionResult(CardInfo item, boolean isJoin) {
		if(this.items.size() == 0) return;
		
		boolean hasItem = false;
		String holder = "";
		
		Iterator<CardInfo> iter = this.items.iterator();
		while(iter.hasNext()) {
			CardInfo card = iter.next();
			
			if(isJoin) {
				if(card.expiry != 0) {
					continue;
				}
				if(card.serial == item.serial && card.sequenceNo == item.sequenceNo && card.timeLimit == item.timeLimit) {
					hasItem = true;
					holder = card.holder;
					// Removing inside the iterator loop is only sound because the loop breaks at
					// once; continuing to iterate would throw a concurrent modification error.
					this.items.remove(card);
					break;
				}
			}
			else {
				if(card.expiry != 1) {
					continue;
				}
				if(card.serial == item.serial && card.sequenceNo == item.sequenceNo && card.timeLimit == item.timeLimit) {
					hasItem = true;
					holder = card.holder;
					this.items.remove(card);
					break;
				}
			}
		}
		
		if(!hasItem) {
			return;
		}
		
		// Cancel the timeout first, so a late 39323 cannot mark this card as failed after its
		// reply has come in.
		if(timeoutTask != null) {
			timeoutHandler.removeCallbacks(timeoutTask);
			timeoutTask = null;
		}
		
		// A positive flagA means the device refused. busy stays true after a failure on a card
		// that is not the last, so a later success on the last card still shows the
		// timeout/failure prompt rather than saving silently.
		if(item.flagA > 0) {
			// Join or quit failed
			busy = true;
			
			AlertDialog.Builder builder = null;

			// Last card: the user chooses whether to save the command packet despite the failure.
			if(this.items.size() == 0) {
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;					
				}
				busy = false;
				// Last item.
				builder = new AlertDialog.Builder(this);
				builder.setTitle(this.getText(R.string.txt_save));
				if(isJoin) {
					builder.setMessage(holder + this.getString(R.string.txt_region_join_failed_continue_save));
				}
				else {
					builder.setMessage(holder + this.getString(R.string.txt_region_quit_failed_continue_save));
				}
				builder.setNegativeButton(this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						IPCSettingVoiceEdit4.callSendPacket(IPCSettingVoiceEdit4.this);
					}
				});
				builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
			else {
				// More cards remain: OK refreshes and goes on, Cancel drops the progress dialog
				// and leaves the remaining cards unsent.
				builder = new AlertDialog.Builder(this);
				builder.setTitle(this.getText(R.string.txt_region_join));
				if(isJoin) {
					builder.setMessage(holder + this.getString(R.string.txt_region_join_failed_continue));
				}
				else {
					builder.setMessage(holder + this.getString(R.string.txt_region_quit_failed_continue));
				}
				builder.setNegativeButton(this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						IPCSettingVoiceEdit4.refreshCommandList(IPCSettingVoiceEdit4.this);
					}
				});
				builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface  dialog, int which) {
						dialog.dismiss();
						if(progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
				});
				builder.create().show();
			}
		}
		else {
			// Join or quit succeeded.
			if(this.items.size() == 0) {
				// Last item.
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				// busy means some earlier card failed or timed out, so the user must confirm
				// before the packet is sent; with no failures the save goes ahead directly.
				if(busy) {
					busy = false;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(this.getText(R.string.txt_save));
					builder.setMessage(R.string.txt_region_timeouted_failed);
					builder.setNegativeButton(this.getText(R.string.btn_ok), new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							IPCSettingVoiceEdit4.callSendPacket(IPCSettingVoiceEdit4.this);
						}
					});
					
					builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					
					builder.create().show();
				}
				else {
					this.sendPacket();
				}
			}
			else {
				// Process next item.
				this.processNextRegion();
			}
		}
	}
	
	/**
	 * Dispatches device replies on the main thread: 411 and 413 are join and quit results, 318 the
	 * store result, 39323 the local timeout and 101 opens IOS_Dialog. The payload comes from the
	 * "data" byte array and may be null.
	 */
	private Handler messageHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b =msg.getData();
			byte[] bdata = null;
			if(b!=null){
				bdata = b.getByteArray("data"); 	
			}
			
			switch (msg.what) {
			
				case 413: {
					// CardInfo is built from bdata without a length check, unlike case 318, which
					// needs at least 8 bytes.
					CardInfo item = new CardInfo(bdata, 0);
					IPCSettingVoiceEdit4.updateRegion(IPCSettingVoiceEdit4.this, item, false);
					break;
				}
				
				case 411: {
					CardInfo item = new CardInfo(bdata, 0);
					IPCSettingVoiceEdit4.updateRegion(IPCSettingVoiceEdit4.this, item, true);
					break;
				}
				
				case 318:
					if(bdata!=null && bdata.length>=8){
						ChannelRecord rc = new ChannelRecord(bdata,0);
						AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingVoiceEdit4.this);
						// A flagA of 0 in the store reply means success; any other value is shown
						// as a failure.
						builder.setMessage(rc.flagA==0 ? R.string.Store_Success : R.string.Store_Failed);
						builder.setNeutralButton(IPCSettingVoiceEdit4.this.getText(R.string.btn_ok),new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						});
						builder.show();
					}
					break;
				case 39323:
				{
					// Timeout path: mark the run as having a failure and clear the task before
					// refreshing, so onRegionResult does not try to cancel a task that has already
					// fired.
					IPCSettingVoiceEdit4.setBusy(IPCSettingVoiceEdit4.this, true);
					IPCSettingVoiceEdit4.setTimeoutTask(IPCSettingVoiceEdit4.this, null);
					IPCSettingVoiceEdit4.refreshRegions(IPCSettingVoiceEdit4.this);
				}
					break;
				case 101:	
					Intent intent = new Intent(IPCSettingVoiceEdit4.this, IOS_Dialog.class);
					IPCSettingVoiceEdit4.this.startActivity(intent);
					IPCSettingVoiceEdit4.this.detachListener();
					break;
			default:
				break;
			}
			super.handleMessage(msg);

		}
		
	};
   
}
