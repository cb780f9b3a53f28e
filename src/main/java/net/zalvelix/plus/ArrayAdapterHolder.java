package net.zalvelix.plus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows one row per setting: its label from names and its current value from infos at the same
 * index (blank when infos is shorter). Keeps the caller's lists, so changes to them show up after
 * notifyDataSetChanged.
 */
public class ArrayAdapterHolder extends BaseAdapter {
	private LayoutInflater inflater = null;
	private List<String> names;
	private List<String> infos;

	public ArrayAdapterHolder(Context context, List<String> names, List<String> infos) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.names = names;
		this.infos = infos;
	}

	@Override
	public int getCount() {
		return names.size();
	}
	@Override
	public Object getItem(int position) {
		return names.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.setting_item_two_string, null);
		}
		convertView.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
		((TextView) convertView.findViewById(R.id.item_name)).setText(names.get(position));
		((TextView) convertView.findViewById(R.id.brand_name)).setText(position < infos.size() ? infos.get(position) : "");
		return convertView;
	}
}
