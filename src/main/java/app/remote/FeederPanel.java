/*
 * Builds the feeder list for the live view: the constructor looks up the list and its title, and
 * createAdapter hands a new adapter to the live view. The adapter reads rows straight from the
 * session's playbackChannels, optionally filtered by the scene-mode index, and binds one row
 * layout per record. Row taps send raw IO-control packets through the session (feed, sound),
 * change a record's quantity in memory through a number picker, or open the timer settings page.
 * Listeners find their record again by serial, and the feed and quantity handlers share the
 * selectedId and picker fields between the tap and the dialog's OK button.
 */
package app.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import picker.TimePickerBuilder;
import picker.TimePickerView;
import protocol.CardRecord2;
import protocol.ConfigRecord;

public class FeederPanel {

	private ListView listView;
	private TextView nameView;
	private Context context;
	private DeviceSession session;
	private Vibrator vibrator;
	private ActivityLiveView_v3 liveView;
	
	public FeederPanel(Context context, ActivityLiveView_v3 liveView, DeviceSession session, View contentView){
		this.context = context;
		this.liveView = liveView;
		this.session = session;
		
		// Fetched once here and reused by every row listener for the 150 ms tap vibration.
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		bindViews(contentView);
	}

	private void bindViews(View contentView){
		listView = (ListView) contentView.findViewById(R.id.list_view);
		
		// The title view is optional in the layout; when it is absent the list still works and
		// only the label is skipped.
		nameView = (TextView) contentView.findViewById(R.id.tv_list_name);
		if(nameView != null){
			nameView.setText(context.getText(R.string.fsk_valve_feed_list));
		}
	}
	
	/**
	 * Each call makes a fresh adapter and registers it with the live view through setAdapter4, so
	 * the list shows whichever adapter was created last; the same instance is returned to the
	 * caller.
	 */
	public BaseAdapter createAdapter(){
		BaseAdapter adapter = new FeederAdapter();
		liveView.setAdapter4(adapter);
		return adapter;
	}
	
	public ListView getListView(){
		return listView;
	}
	
	private class FeederAdapter extends BaseAdapter{		
		private LayoutInflater inflater=null;		
		/**
		 * Serial of the last tapped row, written by the feed, sound and quantity listeners and
		 * read again inside the dialog callbacks, so a dialog acts on whatever serial is current
		 * when its OK is pressed.
		 */
		private int selectedId;
		private ViewHolder holder;
		
		public FeederAdapter(){
			inflater=LayoutInflater.from(context);
		}

		public final class ViewHolder{
			public TextView iconView;
			public TextView nameView;
			public ImageView signalView;
			public ImageView timerView;
			public TextView feedView,soundView;
			public TextView quantityView;
		}

        /**
         * Most recent picker built by createPickerView; the quantity dialog's OK handler reads its
         * value, so it must be created before that dialog opens.
         */
        TimePickerView picker;

        /**
         * Inflates the time-picker layout against the live view activity, sizes the picker from
         * the builder's height, and initialises it with the current value, the quantity unit text
         * and the bounds 1 and 20, returning the view for use as a dialog body.
         */
        public View createPickerView(int value) {

            LayoutInflater inflater = LayoutInflater.from(ActivityLiveView_v3.instance);
            View contentView = inflater.inflate(R.layout.timepicker, null);

            TimePickerBuilder builder = new TimePickerBuilder(liveView);
            picker = new TimePickerView(contentView);
            picker.screenheight = builder.getHeight();
            picker.initNumberPicker(value, context.getString(R.string.fsk_food_quantity_unit), 1, 20);

            return contentView;
        }

		@Override
		public int getCount() {		
			if(session == null)
				return 0;
			
			if(liveView.getViewMode() == 5 && liveView.getSceneModeState() >= 0){
				int count = 0;
				for(CardRecord2 record : session.playbackChannels){
					if(record.getIndexUnsigned() == liveView.getSceneModeState()) count++;
				}
				return count;
			}else{
				return session.playbackChannels.size();
			}
		}

		@Override
		public Object getItem(int position) {
			if(session == null)
				return null;
			
			if(liveView.getViewMode() == 5 && liveView.getSceneModeState() >= 0){
				int count = 0;
				for(CardRecord2 record : session.playbackChannels){
					if(record.getIndexUnsigned() == liveView.getSceneModeState()){
						if(count == position) return record;
						count++;
					}					
				}
				return null;
			}else{
				return session.playbackChannels.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
					
			View v = contentView;
			ViewHolder holder;
			
			
			final CardRecord2 value = (CardRecord2) getItem(position);
			
			// New rows are inflated and their views cached in a holder stored as the view's tag,
			// so recycled rows skip the findViewById calls.
			if(contentView == null){
				v=inflater.inflate(R.layout.ipc_liveview_feeder_item_v3,null);
				holder = new ViewHolder();
				holder.iconView = (TextView)v.findViewById(R.id.tv_item_icon);
				holder.iconView.setTypeface(ActivityMain.typeface);
				holder.nameView = (TextView)v.findViewById(R.id.tv_name);
				holder.quantityView = (TextView) v.findViewById(R.id.tv_food_quantity);
				holder.signalView = (ImageView)v.findViewById(R.id.item_icon_signal);
				holder.timerView = (ImageView)v.findViewById(R.id.item_icon_time);
				holder.feedView = (TextView)v.findViewById(R.id.tv_feed);
				holder.feedView.setTypeface(ActivityMain.typeface);
				holder.soundView = (TextView)v.findViewById(R.id.tv_sound);
				holder.soundView.setTypeface(ActivityMain.typeface);
				v.setTag(holder);
			}else{
				holder=(ViewHolder)v.getTag();
			}
            // Remembers the holder bound most recently.
            this.holder = holder;
			holder.nameView.setText(value.getLabel());
			holder.nameView.setTextSize(15);


            // The stored byte picks the signal icon: 0 to 3 map to wifi_00, wifi_20, wifi_40 and
            // wifi_80, 100 and 101 also show wifi_00, and any other value shows wifi_full.
            byte result = value.getLastResult();

            if (result == 0)
                holder.signalView.setImageResource(R.drawable.wifi_00);
            else if (result == 1)
                holder.signalView.setImageResource(R.drawable.wifi_20);
            else if (result == 2)
                holder.signalView.setImageResource(R.drawable.wifi_40);
            else if (result == 3)
                holder.signalView.setImageResource(R.drawable.wifi_80);
            else if (result == 100 || result == 101)
                holder.signalView.setImageResource(R.drawable.wifi_00);
			else
                holder.signalView.setImageResource(R.drawable.wifi_full);


			// Sizes are in raw pixels, tiered by screen width: under 720 uses 50/50/40, under 1080
			// uses 70/70/60, and wider uses 100/100/90 for feed, sound and quantity; an 800 px
			// wide screen gets 70, 70 and 60.
			if(ActivityMain.screenWidth < 720){
				holder.feedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50);
				holder.soundView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50);
				holder.quantityView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
			}else if(ActivityMain.screenWidth < 1080){
				holder.feedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 70);
				holder.soundView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 70);
				holder.quantityView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);
			}else{
				holder.feedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 100);
				holder.soundView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 100);
				holder.quantityView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 90);
			}

			// Listeners are set again on every bind, and they read the serial from the view's tag
			// at tap time instead of capturing the row's record, then search playbackChannels for
			// it.
			holder.feedView.setTag(value.getSerial());
			holder.soundView.setTag(value.getSerial());

            //food setting .
            holder.quantityView.setTag(value.getSerial());
            // The record keeps a zero-based quantity and the row shows it plus one, so a pinA of 4
            // displays as 5.
            holder.quantityView.setText(Integer.toString(value.pinA + 1));


			holder.feedView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The tag was set from getSerial in getView; keeping it in selectedId lets the
					// OK callback below look the record up again when the dialog is confirmed.
					Integer value = (Integer)view.getTag();
					selectedId = value;
					vibrator.vibrate(150);
					
					if(session == null) return;
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);  //先得到构造器 
					builder.setTitle(context.getText(R.string.fsk_feed_title)); //设置标题 
					builder.setMessage(context.getText(R.string.fsk_feed_now)); 
					        
					//设置确定按钮
					        
					builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() { 

					          public void onClick(DialogInterface dialog, int which) {										  
									              
					        	CardRecord2 data = null;
								
								for(CardRecord2 channel : session.playbackChannels){
									if(channel.getSerial() == selectedId){
										data = channel;
										break;
									}
								}
								// The record may have left playbackChannels while the dialog was
								// open; in that case nothing is sent.
								if(data == null) return;
								
								
								// Feed packet: seqNo set to the serial, typeA 1, typeB 1, and a
								// single payload byte holding the record's current pinA,
								// serialised and sent raw with IO-control type 272.
								ConfigRecord record = new ConfigRecord();								
								record.seqNo = selectedId;
								record.typeA = 1;
								record.typeB = 1;
								record.setPayload(new byte[]{(byte) data.pinA});
								
								
								byte[] bytes = record.toBytes();
								session.sendIoCtrlRaw(272, bytes, bytes.length);
					        	  
					          }  
					          
					        }); 
					        
					builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() { 

					          public void onClick(DialogInterface dialog, int which) { 
					          }  
					          
					        }); 
					        
					builder.create().show(); //building AlertDialog object and show! 
				}
			});
			
			
			
			holder.soundView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Integer value = (Integer)view.getTag();
					selectedId = value;
					vibrator.vibrate(150);
					
					if(session == null) return;
					
					
					CardRecord2 data = null;
										
					for(CardRecord2 channel : session.playbackChannels){
						if(channel.getSerial() == selectedId){
							data = channel;
							break;
						}
					}
					if(data == null) return;
					
					
					ConfigRecord record = new ConfigRecord();						
					record.seqNo = selectedId;
					// The sound packet differs from the feed packet only in typeA 2 and a fixed
					// payload byte of 1, and it is sent at once without a confirmation dialog.
					record.typeA = 2;
					record.typeB = 1;
					record.setPayload(new byte[]{(byte) 1});
					
					byte[] bytes = record.toBytes();
					session.sendIoCtrlRaw(272, bytes, bytes.length);
					               
				}
			});


            // food set
            holder.quantityView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    selectedId = (Integer) view.getTag();
                    vibrator.vibrate(150);

                    if (session == null)
                        return;

                    CardRecord2 data = null;

                    for (CardRecord2 channel : session.playbackChannels) {
                        if (channel.getSerial() == selectedId) {
                            data = channel;
                            break;
                        }
                    }

                    if (data == null)
                        return;

                    // The picker starts at the stored zero-based pinA, and this call also replaces
                    // the shared picker field that the OK handler reads.
                    View contentView = createPickerView(data.pinA);
                    String title = context.getResources().getString(
                            R.string.fsk_food_quantity);
                    String ok = context.getResources().getString(
                            R.string.btn_ok);
                    String cancel = context.getResources().getString(
                            R.string.btn_cancel);
                    AlertDialog.Builder build = new AlertDialog.Builder(ActivityLiveView_v3.instance).setTitle(title)
                            .setView(contentView)
                            .setNegativeButton(
                                    ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            CardRecord2 data = null;

                                            for (CardRecord2 channel : session.playbackChannels) {
                                                if (channel.getSerial() == selectedId) {
                                                    data = channel;
                                                    break;
                                                }
                                            }

                                            if (data == null)
                                                return;


                                            // The picker value is stored into the record without
                                            // sending a packet; it reaches the device only as the
                                            // payload of a later feed command. The tapped view is
                                            // updated directly, showing the value plus one as
                                            // getView does.
                                            data.pinA = (byte) picker.getValue();
                                            // updates the tapped row's quantity
                                            ((TextView) view).setText(Integer.toString(data.pinA + 1));

                                        }

                                    }).setPositiveButton(cancel, null);

                    build.show();
                }

            });
			
			holder.timerView.setImageResource(R.drawable.timer);
			holder.timerView.setTag(value.getSerial());
			holder.timerView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					final int chId = (Integer)view.getTag();
					vibrator.vibrate(150);
				
					if(session == null) return;
					
					CardRecord2 data = null;
					
					for(CardRecord2 channel : session.playbackChannels){
						if(channel.getSerial() == chId){
							data = channel;
							break;
						}
					}
					if(data == null) return;
					
					// Opens settings page 5 for this record's serial; the lookup above only
					// confirms the serial is still in playbackChannels before navigating.
					liveView.openSettingsPage(context, liveView, 5, data.getSerial(), 0, 0, null);
				}
			});
				
			return v;
		}
		
	}
}
