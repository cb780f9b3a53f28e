/*
 * Shows the session's scene records in a list, gives known scene ids a fixed icon and name, and
 * opens a timer editor when a row's clock image is tapped. Rows map one-to-one onto groupInfos,
 * and the tap handler looks the scene up again by id rather than by position. createAdapter also
 * passes the adapter to the activity through setRightAdapterSlot.
 */
package app.remote;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.IPCSettingSceneTimerEdit;
import net.zalvelix.plus.R;

import protocol.CommandMessage;

public class SceneListView {
	private Context context = null;
	private DeviceSession sceneData;
	private Typeface typeface;
	private ActivityLiveView_v3 activity;

	public SceneListView(Context _context, ActivityLiveView_v3 _activity, DeviceSession __data, View _v, Typeface _typeface) {
		context = _context;
		activity = _activity;
		sceneData = __data;
		typeface = _typeface;
		bindViews(_v);
	}

	private ListView listView;
	private TextView nameView;

	private void bindViews(View _v) {
		listView = (ListView) _v.findViewById(R.id.list_view);
		nameView = (TextView) _v.findViewById(R.id.tv_list_name);

		if (nameView != null) {
			nameView.setText(context.getText(R.string.txt_scene_list));
		}
	}

	public BaseAdapter createAdapter() {
		SceneAdapter adapter = new SceneAdapter();
		activity.setRightAdapterSlot(adapter);
		return adapter;
	}

	public android.widget.ListView getListView() {
		return listView;
	}

	private class SceneAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private String[] labels;

		public SceneAdapter() {
			inflater = LayoutInflater.from(context);
			// The scene name array is read once here, and getView uses entries 4 to 8 of it.
			labels = context.getResources().getStringArray(R.array.scene_mode_item);
		}

		@Override
		public int getCount() {
			// A null session gives an empty list. Otherwise each entry of groupInfos is one row.
			return sceneData == null ? 0 : sceneData.groupInfos.size();
		}

		@Override
		public Object getItem(int idx) {
			return sceneData == null ? null : sceneData.groupInfos.get(idx);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@TargetApi(16)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			SceneViewHolder holder;
			CommandMessage cmd = (CommandMessage) getItem(position);

			// A new row inflates the layout and stores its holder in the tag, and recycled rows
			// reuse that holder.
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.lv_scene_item, null);

				holder = new SceneViewHolder();
				holder.icon = (TextView) convertView.findViewById(R.id.item_icon);
				holder.icon.setTypeface(typeface);
				holder.name = (TextView) convertView.findViewById(R.id.item_name);
				holder.iconTime = (ImageView) convertView.findViewById(R.id.item_icon_time);

				convertView.setTag(holder);

			} else {

				holder = (SceneViewHolder) convertView.getTag();
			}

			// 设置数据
			holder.name.setText(cmd.getName());

			switch (cmd.getId()) {
				case 0X00:
					holder.icon.setText(R.string.ifont_lv_sce_cust1);
					holder.name.setText(labels[4]);
					break;
				case 0X01:
					holder.icon.setText(R.string.ifont_lv_sce_cust5);
					holder.name.setText(labels[8]);
					break;
				case 3:
					holder.icon.setText(R.string.ifont_lv_alarm_arm_out);
					holder.name.setText(R.string.txt_scene_arm);
					break;
				case 4:
					holder.icon.setText(R.string.ifont_lv_alarm_disarm);
					holder.name.setText(R.string.txt_scene_disarm);
					break;
				case 7:
					holder.icon.setText(R.string.ifont_lv_sce_cust2);
					holder.name.setText(labels[5]);
					break;
				case 8:
					holder.icon.setText(R.string.ifont_lv_sce_cust3);
					holder.name.setText(labels[6]);
					break;
				case 9:
					holder.icon.setText(R.string.ifont_lv_sce_cust4);
					holder.name.setText(labels[7]);
					break;
				case 10:
					holder.icon.setText(R.string.ifont_lv_sce_allon);
					holder.name.setText(R.string.txt_scene_allon);
					break;
				case 11:
					holder.icon.setText(R.string.ifont_lv_sce_alloff);
					holder.name.setText(R.string.txt_scene_alloff);
					break;
				case -1:
					holder.icon.setText(R.string.ifont_lv_sce_unset);
					break;
			}

			// The tag holds the scene id, not the row position, so the handler finds the scene by
			// id at the moment of the tap.
			holder.iconTime.setTag(cmd.getId());

			holder.iconTime.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int id = (int) view.getTag();

					if (sceneData == null) {
						return;
					}

					// Takes the first record with the tapped id, and nothing opens if the session
					// is null or no record has that id. Otherwise the editor receives the id as
					// intent_scene_index under request code 12.
					CommandMessage com = null;
					for (CommandMessage tmp : sceneData.groupInfos) {
						if (tmp.getId() == id) {
							com = tmp;
							break;
						}
					}
					if (com == null) {
						return;
					}
					Intent intent = new Intent(context, IPCSettingSceneTimerEdit.class);
					intent.putExtra("intent_scene_index", com.getId());
					activity.startActivityForResult(intent, 12);
				}
			});

			return convertView;
		}

		/*
		 * 封装型类布局
		 */
		public final class SceneViewHolder {
			public TextView icon;
			public TextView name;
			public ImageView iconTime;
		}
	}
}
