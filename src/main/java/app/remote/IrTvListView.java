/*
 * Shows a fixed-length list of infrared TV command rows for one channel and sends a control packet
 * when a row is tapped. The constructor resolves the channel from the handle and binds the list
 * and title views, and createAdapter supplies the rows. Each tap offsets the row position, places
 * it with the channel serial in a ControlBlock, and passes the bytes to sendIoCtrlRaw.
 */
package app.remote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.CardRecord2;
import protocol.ControlBlock;

public class IrTvListView {
	private Context context = null;
	private DeviceSession data;
	private CardRecord2 selected;
	private ActivityLiveView_v3 activity;

	public IrTvListView(Context _context, ActivityLiveView_v3 _activity, DeviceSession __data, View _v, int handle) {
		context = _context;
		activity = _activity;
		data = __data;
		selected = null;

		// A handle of zero or less skips the search. Otherwise the first pushChannels entry with
		// an equal serial becomes the channel, and no match leaves selected null.
		if (handle > 0) {
			for (CardRecord2 tmp : data.pushChannels) {
				if (tmp.getSerial() == handle) {
					selected = tmp;
					break;
				}
			}
		}

		bindViews(_v);
	}

	private ListView listView;
	private TextView nameView;

	private void bindViews(View _v) {
		listView = (ListView) _v.findViewById(R.id.list_view);
		nameView = (TextView) _v.findViewById(R.id.tv_list_name);

		// The label is shown only if the title view exists and a channel was resolved.
		if (nameView != null && selected != null) {
			nameView.setText(selected.getLabel());
		}
	}

	public BaseAdapter createAdapter() {
		IrTvAdapter adapter = new IrTvAdapter();
		return adapter;
	}

	public android.widget.ListView getListView() {
		return listView;
	}

	private class IrTvAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		String[] labels = null;

		public IrTvAdapter() {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return 46;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			IrTvViewHolder holder;
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.liveview_voc_ir_item2, null);

				holder = new IrTvViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.icon = (TextView) convertView.findViewById(R.id.tv_icon);
				holder.icon.setTypeface(ActivityMain.typeface);
				holder.container = (LinearLayout) convertView.findViewById(R.id.ll_main_item);

				convertView.setTag(holder);

			} else {

				holder = (IrTvViewHolder) convertView.getTag();
			}

			holder.icon.setVisibility(View.VISIBLE);
			// The label array is fetched on the first getView call and reused after that. Each row
			// shows the entry at its own position.
			if (labels == null) {
				labels = context.getResources().getStringArray(R.array.VOC_IR_CMD_TV_ARRAY);
			}
			holder.name.setText(labels[position]);
			convertView.setTag(holder);
			holder.icon.setVisibility(View.INVISIBLE);


			// Storing the position on the container lets the shared click code know which row was
			// tapped, even on a recycled view.
			holder.container.setTag(position);
			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (selected == null) {
						return;
					}
					int id = (int) view.getTag();

					activity.vibrator.vibrate(150);

					// The command code is the position plus 1385, split high byte first into the
					// two padding bytes. For example, position 0 gives 1385, stored as 0x05 then
					// 0x69.
					id += 1385;

					ControlBlock ctl = new ControlBlock();
					// Requires a selected channel; with no matching handle the tap does nothing.
					ctl.id = selected.getSerial();
					ctl.flags = 2;
					ctl.padding[0] = (byte) (id >> 8 & 0xFF);
					ctl.padding[1] = (byte) (id & 0xFF);

					byte[] cmds = ctl.toBytes();
					data.sendIoCtrlRaw(154, cmds, cmds.length);
				}
			});

			return convertView;
		}

		/*
		 * 封装型类布局
		 */
		public final class IrTvViewHolder {
			public TextView name;
			public TextView icon;
			public LinearLayout container;
		}
	}
}
