package net.zalvelix.plus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows one text row per string in items. Keeps the caller's list itself, so later changes to that
 * list show up after notifyDataSetChanged.
 */
public class SettingAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private List<String> items;

	public SettingAdapter(Context context, List<String> items) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.ipc_setting_item, null);
		}
		convertView.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
		((TextView) convertView.findViewById(R.id.item_name)).setText(items.get(position));
		return convertView;
	}
}
