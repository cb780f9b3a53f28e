/*
 * Lists alarm records from the device session, lets the user delete one, and opens a screen to add
 * another. Only records with a nonzero code are shown, so getCount, getItem and removeItem each
 * walk recordItems the same way, skipping code 0, to map a row position to a record. Deleting
 * removes the record from the shared list, refreshes the list, and sends the removed record's
 * bytes through sendIoCtrlRaw. createAdapter also registers the adapter with the activity through
 * setRightAdapter.
 */
package app.remote;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.IPCSettingScheduleAdd;
import net.zalvelix.plus.R;

import protocol.NamedRecord;

// 闹铃表
public class MedicationListView {
	private Context context = null;
	private DeviceSession data;
	private ActivityLiveView_v3 activity;

	public MedicationListView(Context _context, ActivityLiveView_v3 _activity, DeviceSession __data, View _v, String _name) {
		context = _context;
		data = __data;
		activity = _activity;

		bindViews(_v, _name);
	}

	private TextView title, addButton;

	private void bindViews(View _v, String _name) {
		listView = (ListView) _v.findViewById(R.id.list_view);
		title = (TextView) _v.findViewById(R.id.tv_list_name);
		addButton = (TextView) _v.findViewById(R.id.tv_new);
		addButton.setTypeface(ActivityMain.typeface);
		addButton.setOnClickListener(addClickListener);

		if (title != null) {
			title.setText(_name);
		}
	}

	private ListView listView;

	private View.OnClickListener addClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(activity, IPCSettingScheduleAdd.class);
			intent.putExtra("intent_alarm_type", 1);
			activity.startActivityForResult(intent, 27);
		}
	};

	public BaseAdapter createAdapter() {
		MedicationAdapter adapter = new MedicationAdapter();
		activity.setRightAdapter(adapter);
		return adapter;
	}

	public ListView getListView() {
		return listView;
	}

	private class MedicationAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private int selected = -1;
		private String[] labels = null;

		public MedicationAdapter() {

			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			// Counts only records with a nonzero code. For example, with three records whose codes
			// are 5, 0 and 2, the list shows two rows.
			if (data == null) {
				return 0;
			} else {

				int count = 0;
				for (NamedRecord tmp : data.recordItems) {
					if (tmp.code == 0) continue;
					count++;
				}
				return count;
			}
		}

		@Override
		public Object getItem(int idx) {

			if (data == null) {
				return null;
			} else {
				// idx counts only nonzero-code records, so in that same list idx 1 returns the
				// third record. An index past the last shown record returns null.
				int count = 0;
				for (NamedRecord tmp : data.recordItems) {
					if (tmp.code == 0) continue;
					if (idx == count) return tmp;
					count++;
				}
				return null;
			}
		}

		@Override
		public long getItemId(int i) {

			return 0;
		}

		/**
		 * Bit 0 is Sunday through bit 6 Saturday. The set days are joined with "|" in that order,
		 * so 0x03 gives the Sunday and Monday strings separated by "|". A value of 0 gives an
		 * empty string.
		 */
		private String weekdaysText(byte weekflag) {
			String weekday = "";

			if ((weekflag & 0x01) != 0) {
				weekday = activity.getString(R.string.sun);
			}
			if ((weekflag & 0x02) != 0) {
				if (weekday.isEmpty()) {
					weekday = activity.getString(R.string.mon);
				} else {
					weekday = weekday + "|" + activity.getString(R.string.mon);
				}
			}
			if ((weekflag & 0x04) != 0) {
				if (weekday.isEmpty()) {
					weekday = activity.getString(R.string.tue);
				} else {
					weekday = weekday + "|" + activity.getString(R.string.tue);
				}
			}
			if ((weekflag & 0x08) != 0) {
				if (weekday.isEmpty()) {
					weekday = activity.getString(R.string.wed);
				} else {
					weekday = weekday + "|" + activity.getString(R.string.wed);
				}
			}
			if ((weekflag & 0x10) != 0) {
				if (weekday.isEmpty()) {
					weekday = activity.getString(R.string.thu);
				} else {
					weekday = weekday + "|" + activity.getString(R.string.thu);
				}
			}
			if ((weekflag & 0x20) != 0) {
				if (weekday.isEmpty()) {
					weekday = activity.getString(R.string.fri);
				} else {
					weekday = weekday + "|" + activity.getString(R.string.fri);
				}
			}
			if ((weekflag & 0x40) != 0) {
				if (weekday.isEmpty()) {
					weekday = activity.getString(R.string.sat);
				} else {
					weekday = weekday + "|" + activity.getString(R.string.sat);
				}
			}

			return weekday;
		}

		/**
		 * Treats the value as seconds into the day, so 30600 becomes "8:30". Minutes are printed
		 * without padding, so 3660 gives "1:1".
		 */
		private String formatTime(int timeStamp) {
			int hour = timeStamp / 3600;
			int minute = timeStamp % 3600 / 60;

			return Integer.toString(hour) + ":" + Integer.toString(minute);
		}

		@Override
		@TargetApi(16)
		public View getView(int position, View convertView, ViewGroup parent) {

			MedicationViewHolder holder;
			NamedRecord item = (NamedRecord) getItem(position);

			if (convertView == null) {

				convertView = inflater.inflate(R.layout.lv_medication_v2, null);

				holder = new MedicationViewHolder();
				holder.icon = (TextView) convertView.findViewById(R.id.tv_icon);
				holder.icon.setTypeface(ActivityMain.typeface);
				holder.name = (TextView) convertView.findViewById(R.id.item_name);
				holder.time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.repeat = (TextView) convertView.findViewById(R.id.tv_repeat);
				holder.weekMask = (TextView) convertView.findViewById(R.id.tv_week_mask);
				holder.deleteButton = (TextView) convertView.findViewById(R.id.tv_delete);
				holder.deleteButton.setTypeface(ActivityMain.typeface);

				convertView.setTag(holder);

			} else {

				holder = (MedicationViewHolder) convertView.getTag();
			}

			// 设置数据
			holder.name.setText(item.getName());

			holder.time.setText(formatTime(item.size));

			// A flags value of 0 marks a one-time alarm and hides the weekday text. Any other
			// value shows the repeat label and the days taken from kind.
			if (item.flags == 0) {
				holder.repeat.setText(activity.getString(R.string.yc_sch_once));
				holder.weekMask.setVisibility(View.INVISIBLE);
			} else {
				holder.repeat.setText(activity.getString(R.string.yc_sch_repeat));
				holder.weekMask.setVisibility(View.VISIBLE);
				holder.weekMask.setText(weekdaysText(item.kind));
			}

			// Both tags hold the row position. The delete handler reads it back when tapped, so a
			// recycled row acts on the record it currently shows.
			holder.deleteButton.setTag(position);
			holder.icon.setTag(position);

			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int pos = (int) ((TextView) view).getTag();

					ActivityMain.vibrator.vibrate(150);

					// The record is fetched before removeItem runs, because after removal the same
					// position points at the next shown record. This fetched record's bytes are
					// what gets sent.
					NamedRecord tmp = (NamedRecord) getItem(pos);
					if (tmp == null) {
						return;
					}
					removeItem(pos);
					notifyDataSetChanged();

					byte[] cmds = tmp.toBytes();
					data.sendIoCtrlRaw(404, cmds, cmds.length);
				}
			});

			return convertView;
		}

		/**
		 * Uses the same skip-code-0 walk as getItem to find the record, then removes that object
		 * from recordItems. A null session or an out-of-range position changes nothing.
		 */
		private void removeItem(int pos) {
			if (data == null) {
				return;
			}

			int count = 0;
			NamedRecord item = null;

			for (NamedRecord tmp : data.recordItems) {
				if (tmp.code == 0) continue;
				if (pos == count) {
					item = tmp;
					break;
				}
				count++;
			}
			if (item != null) {
				data.recordItems.remove(item);
			}
		}

		/*
		 * 封装型类布局
		 */
		public final class MedicationViewHolder {
			public TextView icon;
			public TextView name;
			public TextView time;
			public TextView repeat;
			public TextView weekMask;
			public TextView deleteButton;
		}
	}
}
