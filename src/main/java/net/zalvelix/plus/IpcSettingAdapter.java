/*
 * Lists setting names as rows with a text label and a next icon, inflating each row once and
 * reusing it through an IpcItemHolder stored in the view's tag.
 */
package net.zalvelix.plus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class IpcSettingAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private Context context = null;
	private List<String> items = new ArrayList<String>();

	public final class IpcItemHolder {
		//选项是一个TextView ListView显示的外形
		public TextView nameView;
		public ImageView nextIcon;
	}

	public IpcSettingAdapter(Context context, List<String> items) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	/**
	 * Clears the list it held, which is the caller's list by reference, and then adopts the new
	 * one. Passing the same list object again empties it first, leaving no rows. Callers must call
	 * notifyDataSetChanged afterwards, as this method does not.
	 */
	public void setItems(List<String> items) {
		this.items.clear();
		this.items = items;
	}

	@Override
	public int getCount() { //总数
		return items.size();
	}
	@Override
	public Object getItem(int arg0) {
		return null;
	}
	@Override
	public long getItemId(int arg0) {
		return 0;
	}


	/*
	 * 获得当前项目视图
	 * convertView方法有一个缓存的功能，也就是说，在进行渲染每一项的时候，会首先判断convertView是否为空，如果不为空的话，那么就不再进行转换，直接用这个convertView来显示，否则
	 * 就需要将layout取出来，然后进行转换，绑定数据
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IpcItemHolder holder = null;
		if (convertView == null) {
			holder = new IpcItemHolder();
			convertView = inflater.inflate(R.layout.ipc_setting_item, null);
			holder.nameView = (TextView)convertView.findViewById(R.id.item_name);
			holder.nextIcon = (ImageView)convertView.findViewById(R.id.item_img_next);
			
			convertView.setTag(holder);
		} else {
			holder = (IpcItemHolder)convertView.getTag();
		}

		// Background and label are set on every bind because the view may be recycled from another
		// row.
		convertView.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
		holder.nameView.setText(items.get(position));

		return convertView;
	}

}
