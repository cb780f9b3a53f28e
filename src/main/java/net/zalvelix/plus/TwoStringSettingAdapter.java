/*
 * Lists setting names in a two-text row layout whose second text, brand_name, is hidden, reusing
 * each inflated row through a TwoStringHolder kept in its tag.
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

public class TwoStringSettingAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private Context context = null;
	private List<String> items = new ArrayList<String>();

	public final class TwoStringHolder {
		//选项是一个TextView ListView显示的外形
		public TextView nameView;
		public ImageView nextIcon;
	}

	public TwoStringSettingAdapter(Context context, List<String> items) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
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
		TwoStringHolder holder = null;
		if (convertView == null) {
			holder = new TwoStringHolder();
			convertView = inflater.inflate(R.layout.setting_item_two_string, null);
			holder.nameView = (TextView)convertView.findViewById(R.id.item_name);
			//隐藏第2个textView
			TextView textView = (TextView)convertView.findViewById(R.id.brand_name);
			// The null check allows a layout without brand_name. INVISIBLE keeps the view's space,
			// so labels sit as if it were shown. Because this runs only at inflation and nothing
			// shows the view again, reused rows stay hidden.
			if (textView != null)
			{
				textView.setVisibility(View.INVISIBLE);
			}
			holder.nextIcon = (ImageView)convertView.findViewById(R.id.item_img_next);

			convertView.setTag(holder);
		} else {
			holder = (TwoStringHolder)convertView.getTag();
		}

		// Set on every bind, since a recycled row carries the previous row's background and label.
		convertView.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
		holder.nameView.setText(items.get(position));

		return convertView;
	}
}
