/*
 * Shows one list panel of curtain, door, window and similar channel rows taken from a
 * DeviceSession and turns taps on those rows into device commands. createAdapter builds a
 * DeviceAdapter whose numeric type (8, 27, 701, 702 or 703) picks which of the session's five
 * channel lists it reads: pendingChannels, closedChannels, idleChannels, queryChannels or
 * staleChannels. getView fills a recycled row and stores each channel's serial in the tags of its
 * buttons. The two click listeners read that serial back, find the same record in the same list
 * again, and send a raw ioctl through the session. Which ioctl they send depends on the button:
 * open, close and stop send 154, and the duration picker sends 245.
 */
package app.remote;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import picker.TimePickerBuilder;
import picker.TimePickerView;
import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;
import protocol.CardRecord2;
import protocol.DeviceStatusFrame;

/**
 * Binds one device list panel to a DeviceSession; each adapter it creates shows one channel list
 * of that session, chosen by a numeric type.
 */
public class DeviceListView
{
	/**
	 * Used for inflating rows, reading resources and building the duration dialog.
	 */
	private Context context;
	/**
	 * Supplies the view mode and scene filter state that getCount and getItem read, and is also
	 * the parent for settings pages and time pickers.
	 */
	private ActivityLiveView_v3 liveView;
	private ListView listView;
	private TextView nameText;

	/**
	 * Gives a 150 ms buzz on every open, close or stop press.
	 */
	private Vibrator vibrator;

	/**
	 * Shared source of all five channel lists; every adapter method returns early or empty when it
	 * is null.
	 */
	private DeviceSession deviceHub;

	/**
	 * Captures the collaborators, then finds the list and title views inside outer. It does not
	 * set an adapter on the list; callers get one from createAdapter and attach it through
	 * getListView.
	 */
	public DeviceListView(Context context, ActivityLiveView_v3 liveView, DeviceSession client, View outer, String device_name)
	{
		this.context = context;
		this.liveView = liveView;
		this.deviceHub = client;

		vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

		bindViews(outer, device_name);
	}

	/**
	 * The title view may be absent from the given layout, so the name is only set when it is
	 * found; listView is stored as found, even when it is null.
	 */
	private void bindViews(View v, String device_name)
    {
		listView = (ListView) v.findViewById(R.id.list_view);
		nameText = (TextView) v.findViewById(R.id.tv_list_name);
		if(nameText != null)
        {
            nameText.setText(device_name);
        }
    }

	/**
	 * Each call makes an independent adapter; adapters of different types can share one session
	 * and show different lists of it.
	 */
	public BaseAdapter createAdapter(int inType){
		DeviceAdapter newInstance = new DeviceAdapter(inType);
		return newInstance;
	}

	public ListView getListView()
	{
		return listView;
	}

	/**
	 * Adapter for one channel list. Every lookup branches on type in the same order of cases, so a
	 * new list type has to be added to getCount, getItem, getView and both click listeners
	 * together. A type outside the five known values yields an empty list.
	 */
	class DeviceAdapter extends BaseAdapter {
		private TimePickerView timePicker;
		private LayoutInflater inflater = null;
		/**
		 * The default is always replaced by the constructor argument.
		 */
		private int type = 8;

		public DeviceAdapter(int inType){
			type = inType;

			inflater = LayoutInflater.from(context);
		}

        /**
         * Inflates a fresh picker view and keeps its TimePickerView in the timePicker field, where
         * the dialog's confirm callback later reads the chosen value. The picker works in seconds
         * minus one: an initial 15 seconds starts it at index 14, and an initial 0 or less is
         * clamped to index 0. Calling this again replaces the field, so only the most recently
         * opened picker is read.
         */
        public View createTimePicker(int ini_sec, int max_sec) {
            View timepickerview;
            LayoutInflater inflater = LayoutInflater.from(liveView);
            timepickerview = inflater.inflate(R.layout.timepicker, null);

            TimePickerBuilder tpb = new TimePickerBuilder(liveView);

            timePicker = new TimePickerView(timepickerview);
            TimePickerView timePicker1 = timePicker;
            // Picker height comes from the builder, which measures against the live view activity
            // rather than the adapter's context.
            timePicker.screenheight = tpb.getHeight();
            timePicker1.initNumberPicker(ini_sec > 0 ? ini_sec - 1 : 0,
                    context.getString(R.string.txt_sec_label), 1, max_sec);

            return timepickerview;
        }

		/**
		 * Handles taps on a row's duration label, whose plain tag holds the channel serial set in
		 * getView.
		 */
		class TimeClickListener implements OnClickListener {

			// 保存时间
			public void saveTime(CardRecord2 device_inst, int new_time) {
				// A missing session or record drops the change silently, and the record is left as
				// it was.
				if (deviceHub == null)
					return;

				if (device_inst == null)
					return;

				device_inst.setPairYFirst((byte) new_time);
				// 上传修改内容给设备
				DeviceStatusFrame devsta_frame = new DeviceStatusFrame();
				devsta_frame.sequence = device_inst.getSerial();
				devsta_frame.version = (byte) new_time;
				devsta_frame.type = 0;
				byte[] msg_buf = devsta_frame.toBytes();
				deviceHub.sendIoCtrlRaw(245, msg_buf, msg_buf.length);
			}

			@Override
			public void onClick(View v){
				// The cast only works because getView attaches this listener to the TextView
				// durationText alone.
				TextView label = (TextView) v;
				Integer devid =(Integer) v.getTag();
				if(deviceHub == null)return;

				CardRecord2 devinfo = null;
                // The serial is matched in the same list this adapter displays. An unknown type or
                // a serial that has since left the list leaves devinfo null, and the tap is
                // ignored.
                if (type == 8) {
                    for (CardRecord2 item : deviceHub.pendingChannels) {
                        if (item.getSerial() == devid) {
                            devinfo = item;
                            break;
                        }
                    }
                } else if (type == 27) {
                    for (CardRecord2 item : deviceHub.closedChannels) {
                        if (item.getSerial() == devid) {
                            devinfo = item;
                            break;
                        }
                    }
                } else if (type == 701) {
                    for (CardRecord2 item : deviceHub.idleChannels) {
                        if (item.getSerial() == devid) {
                            devinfo = item;
                            break;
                        }
                    }
                } else if (type == 703) {
                    for (CardRecord2 item : deviceHub.staleChannels) {
                        if (item.getSerial() == devid) {
                            devinfo = item;
                            break;
                        }
                    }
                } else if (type == 702) {
                    for (CardRecord2 item : deviceHub.queryChannels) {
                        if (item.getSerial() == devid) {
                            devinfo = item;
                            break;
                        }
                    }
                }
				
				if(devinfo == null)return;
				final CardRecord2 device_inst = devinfo;

                // A stored duration of 0 is shown as 15 seconds, the same default getView uses for
                // the label.
                byte mycurdelay_sec = devinfo.getPairYFirst();
                if (mycurdelay_sec == 0) {
                    mycurdelay_sec = 15;
                }
                // Records with sequence 8 or 9 cap the picker at 30 seconds; all others cap it at
                // 50.
                int max_curdelay_sec = 50;
                if ((devinfo.getSequenceUnsigned() == 8)
                        || (devinfo.getSequenceUnsigned() == 9)) {
                    max_curdelay_sec = 30;
                }

                // For example, a stored value of 20 on a sequence 3 record opens a picker at index
                // 19 with a cap of 50.
                View timelayout = createTimePicker(mycurdelay_sec,
						max_curdelay_sec );

				// time picker dialog
				String title=context.getResources().getString(R.string.yc_scene_time_select);
				String btnstr=context.getResources().getString(R.string.btn_ok);
				String btncstr=context.getResources().getString(R.string.btn_cancel);

                // The OK text sits on the negative button, and that button saves. The Cancel text
                // sits on the positive button, which has no listener, so it only closes the
                // dialog.
                new android.app.AlertDialog.Builder(context)
                        .setTitle(title)
                        .setView(timelayout)
                        .setNegativeButton(btnstr,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface arg0, int arg1) {
                                        // Adds 1 to the picker value to get back to seconds: index
                                        // 24 saves and shows 25s. The label is updated locally
                                        // without waiting for a reply.
                                        saveTime(device_inst,
                                                timePicker.getValue() + 1);

                                        label.setText((timePicker.getValue() + 1) + "s");
                                    }
                                }).setPositiveButton(btncstr, null).show();
			}
		}

		/**
		 * One instance per adapter is shared by every row's duration label.
		 */
		private OnClickListener durationClickListener = new TimeClickListener();

		/**
		 * Handles open, close and stop for both command sets, plus the time icon. Each row view
		 * carries the channel serial under tag_dev_id, and open and close also carry the row's
		 * icon TextView under tag_curtain_icon.
		 */
		private OnClickListener controlClickListener = new OnClickListener(){

			@Override
			public void onClick(View v) {
				Integer devid =(Integer) v.getTag(R.id.tag_dev_id);
                TextView iconView = null;
                CardRecord2 devinfo = null;

                if (deviceHub == null) {
                    return;
                }

                // The click sound plays before the lookup, so it is heard even when the channel is
                // no longer found.
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Same per-type lookup as the duration listener; an unmatched serial ends the tap
                // without vibration or command.
                if (type == 701) {
                    for (CardRecord2 item : deviceHub.idleChannels) {
                        if (item.getSerial() == devid) {
                            devinfo = item;
                            break;
                        }
                    }
                } else if (type == 8) {
                    for (CardRecord2 item : deviceHub.pendingChannels) {
                        if (item.getSerial() == devid) {
                            devinfo = item;
                            break;
                        }
                    }
                } else if (type == 27) {
                    for (CardRecord2 item : deviceHub.closedChannels) {
                        if (item.getSerial() == devid) {
                            devinfo = item;
                            break;
                        }
                    }
                } else if (type == 702) {
                    for (CardRecord2 item : deviceHub.queryChannels) {
                        if (item.getSerial() == devid) {
                            devinfo = item;
                            break;
                        }
                    }
                } else if (type == 703) {
                    for (CardRecord2 item : deviceHub.staleChannels) {
                        if (item.getSerial() == devid) {
                            devinfo = item;
                            break;
                        }
                    }
                }
                if (devinfo == null) {
                    return;
                }
				Log.i("devid", "devid="+devid);

                // Builds a 20-byte command: the four bytes of intToLeBytes(devid), then four bytes
                // chosen by the button, then twelve bytes of 1. For example, open1 gives the
                // serial bytes, then 1,0,0,0, then twelve 1s.
                ByteArrayOutputStream cmdStr = new ByteArrayOutputStream();

                byte[] zerobyte = {0};
                byte[] onebyte = {1};
                // The fixed length 4 relies on intToLeBytes returning at least four bytes.
                cmdStr.write(ActivityMain.intToLeBytes(devid), 0, 4);
                byte[] onethr = {1};
                byte[] twothr = {2};
                byte[] zerothr = {0};

				// The open1, close1 and stop1 ids are the buttons bound in getView. The open2,
				// close2 and stop2 ids differ from them only in having 1 as the third command
				// byte.
				switch (v.getId()){
					case R.id.tv_curtain_open1:
						vibrator.vibrate(150);
						Log.i("Curtain", "tv_curtain_open1");
                        cmdStr.write(onethr, 0, 1);
                        cmdStr.write(zerobyte, 0, 1);
                        cmdStr.write(zerobyte, 0, 1);
                        cmdStr.write(zerobyte, 0, 1);
                        // The record's status is changed locally before the command is built and
                        // sent, and it is not rolled back if sending fails.
                        devinfo.setStatusFromShort((short) 0x01);
                        iconView = (TextView) v.getTag(R.id.tag_curtain_icon);
                        // The icon only switches to the open glyph for sequences 0 to 2; other
                        // sequences keep the icon getView chose.
                        if (devinfo.getSequenceUnsigned() < 3) {
                            iconView.setText(R.string.ifont_lv_curtain_icon_open);
                        }
						break;
					case R.id.tv_curtain_close1:
						vibrator.vibrate(150);
						Log.i("Curtain", "tv_curtain_close1");
                        cmdStr.write(twothr, 0, 1);
                        cmdStr.write(zerobyte, 0, 1);
                        cmdStr.write(zerobyte, 0, 1);
                        cmdStr.write(zerobyte, 0, 1);
                        devinfo.setStatusFromShort((short) 0x02);
                        iconView = (TextView) v.getTag(R.id.tag_curtain_icon);
                        if (devinfo.getSequenceUnsigned() < 3) {
                            iconView.setText(R.string.ifont_lv_curtain_icon_close);
                        }
						break;
					// Stop writes 0,0,0,0 and leaves both the status and the icon unchanged.
					case R.id.tv_curtain_stop1:
						vibrator.vibrate(150);
						Log.i("Curtain", "tv_curtain_stop1");
                        Log.i("Curtain", "test");
                        cmdStr.write(zerobyte, 0, 1);
                        cmdStr.write(zerobyte, 0, 1);
                        cmdStr.write(zerobyte, 0, 1);
                        cmdStr.write(zerothr, 0, 1);
						break;
					// The icon is updated here whatever the sequence, unlike in open1, and it
					// needs a tag_curtain_icon tag on the clicked view.
					case R.id.tv_curtain_open2:
						vibrator.vibrate(150);
						Log.i("Curtain", "tv_curtain_open2");
                        cmdStr.write(onethr, 0, 1);
                        cmdStr.write(zerobyte, 0, 1);
                        cmdStr.write(onebyte, 0, 1);
                        cmdStr.write(zerobyte, 0, 1);
                        devinfo.setStatusFromShort((short) 0x01);
                        iconView = (TextView) v.getTag(R.id.tag_curtain_icon);
                        iconView.setText(R.string.ifont_lv_curtain_icon_open);
						break;
					case R.id.tv_curtain_close2:
						vibrator.vibrate(150);
						Log.i("Curtain", "tv_curtain_close2");
                        cmdStr.write(twothr, 0, 1);
                        cmdStr.write(zerobyte, 0, 1);
                        cmdStr.write(onebyte, 0, 1);
                        cmdStr.write(zerobyte, 0, 1);
                        devinfo.setStatusFromShort((short) 0x02);
                        iconView = (TextView) v.getTag(R.id.tag_curtain_icon);
                        iconView.setText(R.string.ifont_lv_curtain_icon_close);
						break;
					case R.id.tv_curtain_stop2:
						vibrator.vibrate(150);
						Log.i("Curtain", "tv_curtain_stop2");
                        cmdStr.write(zerothr, 0, 1);
                        cmdStr.write(zerobyte, 0, 1);
                        cmdStr.write(onebyte, 0, 1);
                        cmdStr.write(zerobyte, 0, 1);
						break;
					// Maps the list type to a settings page number and opens it for this record.
					// It returns before the padding and send steps, so nothing is sent. An unknown
					// type would pass page 0.
					case R.id.item_icon_time:
                        int page = 0;
                        if (type == 8) {
                            page = 7;
                        } else if (type == 27) {
                            page = 9;
                        } else if (type == 701) {
                            page = 25;
                        } else if (type == 702) {
                            page = 7;
                        } else if (type == 703) {
                            page = 30;
                        }
                        liveView.openSettingsPage(context, liveView,
                                        3, page, 0, 0, devinfo);
						return;
					// Ids not listed here end the tap without sending; the vibration and log lines
					// are only reached by the six command buttons.
					default:
						return;
				}

                byte[] ctrlBuf;

                // The twelve trailing bytes of 1 are written after every command button, which
                // keeps the length at 20.
                for (int i = 0; i < 12; i++) {
                    cmdStr.write(onebyte, 0, 1);
                }

                // Records whose last result is 100 or 101 do not send directly; the unsent stream
                // goes to FskConfirmDialog instead. Every other result is sent at once as ioctl
                // 154.
                if ((devinfo.getLastResult() == 100) ||
                        (devinfo.getLastResult() == 101)) {
					new FskConfirmDialog(context, deviceHub, liveView).showConfirmDialog(cmdStr);
                } else {
                    ctrlBuf = cmdStr.toByteArray();
                    deviceHub.sendIoCtrlRaw(154, ctrlBuf, ctrlBuf.length);
                }
			}
		};

		/**
		 * In view mode 5 with a scene state of 0 or more, only records whose unsigned index equals
		 * that state are counted. Otherwise the whole list's size is returned. This must stay in
		 * step with getItem, or the list asks for positions that have no matching record.
		 */
		@Override
		public int getCount() {
			if(deviceHub == null)return 0;
			if(liveView.getViewMode() == 5 && liveView.getSceneModeState() >= 0)
			{
                // For example, indexes [2,5,2,2] with scene state 2 give a count of 3.
                int count = 0;
                if (type == 8) {
                    for (CardRecord2 item : deviceHub.pendingChannels) {
                        if (item.getIndexUnsigned() == liveView.getSceneModeState()) {
                            count++;
                        }
                    }
                } else if (type == 27) {
                    for (CardRecord2 item : deviceHub.closedChannels) {
                        if (item.getIndexUnsigned() == liveView.getSceneModeState()) {
                            count++;
                        }
                    }
                } else if (type == 701) {
                    for (CardRecord2 item : deviceHub.idleChannels) {
                        if (item.getIndexUnsigned() == liveView.getSceneModeState()) {
                            count++;
                        }
                    }
                } else if (type == 702) {
                    for (CardRecord2 item : deviceHub.queryChannels) {
                        if (item.getIndexUnsigned() == liveView.getSceneModeState()) {
                            count++;
                        }
                    }
                } else if (type == 703) {
                    for (CardRecord2 item : deviceHub.staleChannels) {
                        if (item.getIndexUnsigned() == liveView.getSceneModeState()) {
                            count++;
                        }
                    }
                }
                return count;
			}
			else
			{
                if (type == 8) {
                    return deviceHub.pendingChannels.size();
                } else if (type == 27) {
                    return deviceHub.closedChannels.size();
                } else if (type == 701) {
                    return deviceHub.idleChannels.size();
                } else if (type == 702) {
                    return deviceHub.queryChannels.size();
                } else if (type == 703) {
                    return deviceHub.staleChannels.size();
                }
			}

			return 0;
		}

		/**
		 * Uses the same filter as getCount. It walks the list, counting only the matching records,
		 * and returns the one whose match number equals position. With indexes [2,5,2,2], state 2
		 * and position 1, it skips the first match and returns the record at list index 2. A
		 * position past the last match returns null.
		 */
		@Override
		public Object getItem(int position) {
			if(deviceHub == null)return null;
			if(liveView.getViewMode() == 5 && liveView.getSceneModeState() >= 0)
			{
				int idx = 0;
				if (type == 8) {
					for (CardRecord2 item : deviceHub.pendingChannels) {
						if (item.getIndexUnsigned() == liveView.getSceneModeState()) {
							if (idx == position) {
								return item;
							} else {
								idx++;
							}
						}
					}
			} else if (type == 27) {
				for(CardRecord2 item : deviceHub.closedChannels)
				{
					if(item.getIndexUnsigned() == liveView.getSceneModeState())
					{
						if(idx == position)
						{
							return item;
						}
						else
						{
							idx++;
						}
					}
				}

			} else if (type == 701) {
				for(CardRecord2 item : deviceHub.idleChannels)
				{
					if(item.getIndexUnsigned() == liveView.getSceneModeState())
					{
						if(idx == position)
						{
							return item;
						}
						else
						{
							idx++;
						}
					}
				}
			} else if (type == 702) {
				for(CardRecord2 item : deviceHub.queryChannels)
				{
					if(item.getIndexUnsigned() == liveView.getSceneModeState())
					{
						if(idx == position)
						{
							return item;
						}
						else
						{
							idx++;
						}
					}
				}

			} else if (type == 703) {
				for(CardRecord2 item : deviceHub.staleChannels)
				{
					if(item.getIndexUnsigned() == liveView.getSceneModeState())
					{
						if(idx == position)
						{
							return item;
						}
						else
						{
							idx++;
						}
					}
				}
			}

			return null;
		}
		else
		{
			// Without the filter, position indexes the list directly.
			if (type == 8) {
				return deviceHub.pendingChannels.get(position);
			} else if (type == 27) {
				return deviceHub.closedChannels.get(position);

			} else if (type == 701) {
				return deviceHub.idleChannels.get(position);

			} else if (type == 702) {
				return deviceHub.queryChannels.get(position);
			} else if (type == 703) {
				return deviceHub.staleChannels.get(position);
			}
		}

			return null;
		}

		/**
		 * The id is only the position, so it does not follow a record when the list order changes.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled. Listeners, typefaces and the initial type 27 visibility are set only
		 * when a row is inflated, while icons, labels, visibilities and tags are set again on
		 * every call. Any view a branch below does not set keeps whatever state it had for the
		 * previous record.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CardRecord2 device_inst = (CardRecord2) getItem(position);
			// This holder is only used for a new row; for a recycled row it is replaced by the one
			// stored in the row's tag.
			ItemViewHolder viewHolder = new ItemViewHolder();
			// 如果缓存convertView为空，则需要创建View
			if (convertView == null) {
				//根据自定义的Item布局加载布局
				convertView = inflater.inflate(R.layout.curtain_v5, null);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);
				viewHolder.iconText = (TextView) convertView.findViewById(R.id.tv_item_icon1);
				viewHolder.iconText.setTypeface(ActivityMain.typeface);

				viewHolder.openButton = (TextView) convertView.findViewById(R.id.tv_curtain_open1);
				viewHolder.openButton.setTypeface(ActivityMain.typeface);

				viewHolder.closeButton = (TextView) convertView.findViewById(R.id.tv_curtain_close1);
				viewHolder.closeButton.setTypeface(ActivityMain.typeface);

				viewHolder.stopButton = (TextView) convertView.findViewById(R.id.tv_curtain_stop1);
				viewHolder.stopButton.setTypeface(ActivityMain.typeface);

				viewHolder.durationText = (TextView) convertView.findViewById(R.id.tv_curt_duration1);
				viewHolder.signalIcon = (ImageView) convertView.findViewById(R.id.item_icon_signal);
				viewHolder.timeIcon = (ImageView) convertView.findViewById(R.id.item_icon_time);

				viewHolder.openButton.setOnClickListener(controlClickListener);
				viewHolder.closeButton.setOnClickListener(controlClickListener);
				viewHolder.stopButton.setOnClickListener(controlClickListener);
				viewHolder.durationText.setOnClickListener(durationClickListener);

				viewHolder.timeIcon.setOnClickListener(controlClickListener);
				// Only type 27 rows are made to show the time icon and duration label at
				// inflation; other types keep the layout's default visibility for these views.
				if (type == 27) {
					viewHolder.timeIcon.setVisibility(View.VISIBLE);
					viewHolder.durationText.setVisibility(View.VISIBLE);
				}

				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ItemViewHolder)convertView.getTag();
			}

            // The signal icon is shown for phases other than 0, 1 and 4, except for card type 8
            // records with sequence 8 or 9, where it stays hidden.
            if ((!(device_inst.getPhase() == 1))
                    && (device_inst.getPhase() != 0)
                    && (device_inst.getPhase() != 4)) {
                if ((device_inst.getCardTypeUnsigned() == 8) &&
                        ((device_inst.getSequenceUnsigned() == 8) ||
                        (device_inst.getSequenceUnsigned() == 9))) {
                    viewHolder.signalIcon.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.signalIcon.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.signalIcon.setVisibility(View.INVISIBLE);
            }

			// Last results 0 to 3 step through the signal images. Results 100 and 101, which also
			// send commands through the confirm dialog, show the same image as 0, and any other
			// value shows the full image.
			byte mylastret = device_inst.getLastResult();
			switch(mylastret)
			{
				case 0:
					viewHolder.signalIcon.setImageResource(R.drawable.wifi_00);
					break;
				case 1:
					viewHolder.signalIcon.setImageResource(R.drawable.wifi_20);
					break;
				case 2:
					viewHolder.signalIcon.setImageResource(R.drawable.wifi_40);
					break;
				case 3:
					viewHolder.signalIcon.setImageResource(R.drawable.wifi_80);
					break;
				case 100:
					viewHolder.signalIcon.setImageResource(R.drawable.wifi_00);
					break;
				case 101:
					viewHolder.signalIcon.setImageResource(R.drawable.wifi_00);
					break;
				default:
					viewHolder.signalIcon.setImageResource(R.drawable.wifi_full);
			}

            // For type 27, card type 27 chooses the layout by sequence: 0, 2 and 6 get two-way
            // buttons, 1 gets a single arrow plus stop, and 3 to 5 get a single open button. Card
            // type 30 shows open, close, stop and the duration.
            if (type == 27) {
				if (device_inst.getCardTypeUnsigned() == 27) {
					if ((device_inst.getSequenceUnsigned() == 0) ||
							(device_inst.getSequenceUnsigned() == 2) ||
                            (device_inst.getSequenceUnsigned() == 6)) {
						viewHolder.durationText.setVisibility(View.GONE);
						viewHolder.iconText.setTextSize(30);
						viewHolder.iconText.setText(R.string.ifont_volume_gate);
						viewHolder.openButton.setText(R.string.ifont_ctrl_btn_ascend);
						viewHolder.closeButton.setText(R.string.ifont_ctrl_btn_descend);
						viewHolder.closeButton.setVisibility(View.VISIBLE);
						viewHolder.stopButton.setVisibility(View.VISIBLE);

						// Sequence 6 swaps the two glyphs, so the open button shows descend. The
						// command bytes sent stay the same as for the other sequences.
						if (device_inst.getSequenceUnsigned() == 6) {
							viewHolder.openButton.setText(R.string.ifont_ctrl_btn_descend);
							viewHolder.closeButton.setText(R.string.ifont_ctrl_btn_ascend);
						}
					} else if (device_inst.getSequenceUnsigned() == 3
							|| device_inst.getSequenceUnsigned() == 4
							|| device_inst.getSequenceUnsigned() == 5) {
						viewHolder.closeButton.setVisibility(View.INVISIBLE);
						viewHolder.stopButton.setVisibility(View.INVISIBLE);
						viewHolder.durationText.setVisibility(View.GONE);

						if (device_inst.getSequenceUnsigned() == 3) {
							viewHolder.iconText.setTextSize(45);
							viewHolder.iconText.setText(R.string.ifont_automatic_door);
							viewHolder.openButton.setText(R.string.ifont_new_open);
                        } else if (device_inst.getSequenceUnsigned() == 4) {
                            viewHolder.iconText.setTextSize(45);
                            viewHolder.iconText.setText(R.string.ifont_coin_exchanger);
                            viewHolder.openButton.setText(R.string.ifont_new_open);
						} else if (device_inst.getSequenceUnsigned() == 5) {
							viewHolder.iconText.setTextSize(45);
							viewHolder.openButton.setText(R.string.ifont_new_open);
							viewHolder.iconText.setText(R.string.ifont_lifter);
						}
					} else if (device_inst.getSequenceUnsigned() == 1) {
						viewHolder.durationText.setVisibility(View.GONE);
						viewHolder.iconText.setTextSize(30);
						viewHolder.iconText.setText(
                            R.string.ifont_garage_door);
						viewHolder.openButton.setText(R.string.ifont_garage_arrow);
						viewHolder.closeButton.setVisibility(View.INVISIBLE);
						viewHolder.stopButton.setVisibility(View.VISIBLE);
					}
				} else if (device_inst.getCardTypeUnsigned() == 30) {
					viewHolder.durationText.setVisibility(View.VISIBLE);
					viewHolder.iconText.setText(R.string.ifont_retractable_door);
					viewHolder.iconText.setTextSize(40);
					viewHolder.openButton.setText(R.string.ifont_lv_curtain_open);
					viewHolder.closeButton.setText(R.string.ifont_lv_curtain_close);
					viewHolder.openButton.setVisibility(View.VISIBLE);
					viewHolder.closeButton.setVisibility(View.VISIBLE);
					viewHolder.stopButton.setVisibility(View.VISIBLE);

					// As in the duration dialog, 0 is shown as 15 followed by the seconds unit
					// string, for example "15" plus the unit.
					byte mytime = device_inst.getPairYFirst();
					if (mytime == 0)
                    {
                        mytime = 15;
                    }

                    String durationstr = String.format("%d%s",
                            mytime, ActivityLiveView_v3.instance.getResources().
                            getString(R.string.fsk_second_unit));
					viewHolder.durationText.setText(durationstr);
				}
			} else if (type == 8) {
				// Type 8 first makes all four controls visible, then each sequence branch hides
				// what it does not use.
				viewHolder.openButton.setVisibility(View.VISIBLE);
				viewHolder.stopButton.setVisibility(View.VISIBLE);
				viewHolder.closeButton.setVisibility(View.VISIBLE);
				viewHolder.durationText.setVisibility(View.VISIBLE);

				// Sequences 6, 7 and 9 hide stop and use window glyphs; 7 labels the buttons
				// ascend and descend, while 6 and 9 use open and close.
				if (device_inst.getSequenceUnsigned() == 6) {
                    viewHolder.iconText.setText(R.string.ifont_window_icon);
                    viewHolder.stopButton.setVisibility(View.GONE);
					viewHolder.openButton.setText(R.string.ifont_lv_curtain_open);
					viewHolder.closeButton.setText(R.string.ifont_lv_curtain_close);

					byte mytime = device_inst.getPairYFirst();
					if (mytime == 0)
                    {
                        mytime = 15;
                    }
					String durrationstr = String.format("%d%s", mytime
							,ActivityLiveView_v3.instance.getResources().getString(R.string.fsk_second_unit));
					viewHolder.durationText.setText(durrationstr);
                } else if (device_inst.getSequenceUnsigned() == 7) {
                    viewHolder.iconText.setText(R.string.ifont_window_icon);
                    viewHolder.stopButton.setVisibility(View.GONE);
                    viewHolder.openButton.setText(R.string.ifont_ctrl_btn_ascend);
					viewHolder.closeButton.setText(R.string.ifont_ctrl_btn_descend);

					byte mytime = device_inst.getPairYFirst();
					if (mytime == 0)
                    {
                        mytime = 15;
                    }

                    String durrationstr = String.format("%d%s", mytime
                            ,ActivityLiveView_v3.instance.getResources().getString(R.string.fsk_second_unit));
					viewHolder.durationText.setText(durrationstr);
				} else if (device_inst.getSequenceUnsigned() == 9) {
                    viewHolder.iconText.setText(R.string.ifont_window_icon);
                    viewHolder.stopButton.setVisibility(View.GONE);
                    viewHolder.openButton.setText(R.string.ifont_lv_curtain_open);
					viewHolder.closeButton.setText(R.string.ifont_lv_curtain_close);

					byte mytime = device_inst.getPairYFirst();
					if (mytime == 0)
                    {
                        mytime = 15;
                    }

                    String durrationstr = String.format("%d%s", mytime
                            ,ActivityLiveView_v3.instance.getResources().getString(R.string.fsk_second_unit));
					viewHolder.durationText.setText(durrationstr);
					// For sequence 9 the duration text is filled in but then hidden, which matches
					// the 30-second cap the duration dialog applies to it.
					viewHolder.durationText.setVisibility(View.INVISIBLE);
				}
				else{
		    		// Any other sequence gets the curtain layout; sequence 8 hides its duration
		    		// label, and the rest show it.
		    		if(device_inst.getSequenceUnsigned() == 8)
		    		{
					    viewHolder.durationText.setVisibility(View.INVISIBLE);
				    }
		        	else
		        	{
					    viewHolder.durationText.setVisibility(View.VISIBLE);
					}
					viewHolder.iconText.setText(R.string.ifont_lv_curtain_icon_open);
					viewHolder.openButton.setText(R.string.ifont_lv_curtain_open);
					viewHolder.closeButton.setText(R.string.ifont_lv_curtain_close);

					byte mytime = device_inst.getPairYFirst();
					if (mytime == 0)
                    {
                        mytime = 15;
                    }

                    String durrationstr = String.format("%d%s", mytime
                            ,ActivityLiveView_v3.instance.getResources().getString(R.string.fsk_second_unit));
					viewHolder.durationText.setText(durrationstr);
				}

			} else if (type == 702) {
				// Type 702 resets visibility like type 8, but it has no fallback branch. Sequences
				// other than 6, 7 and 9 keep the icon and labels left over from the recycled row.
				viewHolder.openButton.setVisibility(View.VISIBLE);
				viewHolder.stopButton.setVisibility(View.VISIBLE);
				viewHolder.closeButton.setVisibility(View.VISIBLE);
				viewHolder.durationText.setVisibility(View.VISIBLE);

				if(device_inst.getSequenceUnsigned() == 6)
                {
                    viewHolder.iconText.setText(R.string.ifont_window_icon);
                    viewHolder.stopButton.setVisibility(View.GONE);
					viewHolder.openButton.setText(R.string.ifont_lv_curtain_open);
					viewHolder.closeButton.setText(R.string.ifont_lv_curtain_close);

					byte mytime = device_inst.getPairYFirst();
					if (mytime == 0)
                    {
                        mytime = 15;
                    }

                    String durationstr = String.format("%d%s", mytime
                            ,ActivityLiveView_v3.instance.getResources().getString(R.string.fsk_second_unit));
					viewHolder.durationText.setText(durationstr);
                }
                else if(device_inst.getSequenceUnsigned() == 9) {
                    viewHolder.iconText.setText(R.string.ifont_window_icon);
                    viewHolder.stopButton.setVisibility(View.GONE);
					viewHolder.openButton.setText(R.string.ifont_lv_curtain_open);
					viewHolder.closeButton.setText(R.string.ifont_lv_curtain_close);

					byte mytime = device_inst.getPairYFirst();
					if (mytime == 0)
                    {
                        mytime = 15;
                    }

                    String durationstr = String.format("%d%s", mytime
                            ,ActivityLiveView_v3.instance.getResources().getString(R.string.fsk_second_unit));
					viewHolder.durationText.setText(durationstr);
				}
				else if(device_inst.getSequenceUnsigned() == 7) {
                    viewHolder.iconText.setText(R.string.ifont_window_icon);
                    viewHolder.stopButton.setVisibility(View.GONE);
                    viewHolder.openButton.setText(R.string.ifont_ctrl_btn_ascend);
					viewHolder.closeButton.setText(R.string.ifont_ctrl_btn_descend);

					byte mytime = device_inst.getPairYFirst();
					if (mytime == 0)
                    {
                        mytime = 15;
                    }

                    String durationstr = String.format("%d%s", mytime
                            ,ActivityLiveView_v3.instance.getResources().getString(R.string.fsk_second_unit));
					viewHolder.durationText.setText(durationstr);
				}
			} else if (type == 701) {
				// Type 701 only styles card 11 sequence 4, card 24, and card 27 sequence 6; other
				// records keep recycled settings.
				if(device_inst.getCardTypeUnsigned() == 11 && device_inst.getSequenceUnsigned() == 4)
                {
                    viewHolder.iconText.setText(R.string.ifont_elevator);
                    viewHolder.stopButton.setVisibility(View.INVISIBLE);
					viewHolder.openButton.setVisibility(View.VISIBLE);
					viewHolder.closeButton.setVisibility(View.INVISIBLE);

                    viewHolder.durationText.setVisibility(View.INVISIBLE);
					viewHolder.openButton.setText(R.string.ifont_ctrl_btn_ascend);
                }
                else if(device_inst.getCardTypeUnsigned() == 24)
                {
                    viewHolder.iconText.setText(R.string.ifont_automatic_door);
                    viewHolder.stopButton.setVisibility(View.VISIBLE);
					viewHolder.openButton.setVisibility(View.VISIBLE);
					viewHolder.closeButton.setVisibility(View.VISIBLE);

                    viewHolder.durationText.setVisibility(View.INVISIBLE);
					viewHolder.openButton.setText(R.string.ifont_ctrl_btn_ascend);
					viewHolder.closeButton.setText(R.string.ifont_ctrl_btn_descend);
                }
                else if (device_inst.getCardTypeUnsigned() == 27 &&
                        device_inst.getSequenceUnsigned() == 6)
                {
                    viewHolder.iconText.setText(R.string.ifont_lifter);
                    viewHolder.stopButton.setVisibility(View.VISIBLE);
                    viewHolder.openButton.setVisibility(View.VISIBLE);
                    viewHolder.closeButton.setVisibility(View.VISIBLE);

                    // The duration label is hidden here, but its text is still set below.
                    viewHolder.durationText.setVisibility(View.GONE);
					viewHolder.openButton.setText(R.string.ifont_ctrl_btn_descend);
					viewHolder.closeButton.setText(R.string.ifont_ctrl_btn_ascend);

					byte mytime = device_inst.getPairYFirst();
					if (mytime == 0)
                    {
                        mytime = 15;
                    }
					String startstr = String.format("%d%s", mytime,ActivityLiveView_v3.instance.getResources().getString(R.string.fsk_second_unit));
					viewHolder.durationText.setText(startstr);
                }
            } else if (type == 703) {
                // Type 703 styles only card type 11 with sequence 4, as a single ascend button.
                if((device_inst.getCardTypeUnsigned() == 11) &&
                        device_inst.getSequenceUnsigned() == 4)
                {
                    viewHolder.iconText.setText(R.string.ifont_elevator);
                    viewHolder.stopButton.setVisibility(View.GONE);
					viewHolder.openButton.setVisibility(View.VISIBLE);
					viewHolder.closeButton.setVisibility(View.INVISIBLE);
                    viewHolder.durationText.setVisibility(View.GONE);
					viewHolder.openButton.setText(R.string.ifont_ctrl_btn_ascend);
                }
            }

			viewHolder.nameText.setText(device_inst.getLabel());

			// Rewriting the tag is harmless for recycled rows and matches the inflation path.
			convertView.setTag(viewHolder);

			// These tags are what the listeners read. Open and close get both the serial and the
			// icon view, stop gets only the serial, and the duration label uses the untyped tag
			// that TimeClickListener reads. They are refreshed on every bind, so a recycled row
			// always points at its current record.
			viewHolder.openButton.setTag(R.id.tag_dev_id,device_inst.getSerial());
			viewHolder.openButton.setTag(R.id.tag_curtain_icon,viewHolder.iconText);
			viewHolder.openButton.setTypeface(ActivityMain.typeface);

			viewHolder.closeButton.setTag(R.id.tag_dev_id,device_inst.getSerial());
			viewHolder.closeButton.setTag(R.id.tag_curtain_icon,viewHolder.iconText);
			viewHolder.closeButton.setTypeface(ActivityMain.typeface);

			viewHolder.stopButton.setTag(R.id.tag_dev_id,device_inst.getSerial());
			viewHolder.stopButton.setTypeface(ActivityMain.typeface);

			viewHolder.durationText.setTag(device_inst.getSerial());
			viewHolder.timeIcon.setTag(R.id.tag_dev_id,device_inst.getSerial());

			return convertView;
		}

        /**
         * Caches one row's views so recycled rows skip findViewById; the holder is stored as the
         * row view's tag.
         */
        public final class ItemViewHolder{
            public TextView nameText;
            public TextView iconText;
            public TextView openButton;
            public TextView closeButton;
            public TextView stopButton;
			public TextView durationText;
			public ImageView signalIcon;
			public ImageView timeIcon;
		}
	}

}
