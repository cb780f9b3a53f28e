/*
 * Builds list rows from parallel title and subtitle lists, reusing each inflated view through an
 * AlarmQrHolder kept in its tag. The first row is drawn as a lone button labelled with
 * items.get(0), and every later row shows its title over the subtitle at the same index.
 */
package net.zalvelix.plus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class AlarmQrcodeAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private List<String> items = null;
	private List<String> subtitles = null;
	private Context context;
	public final class AlarmQrHolder {
		//选项是一个TextView ListView显示的外形
		public TextView nameView;
		public TextView subtitleView;
		public TextView buttonView;
	}
	
	/**
	 * Both lists are kept by reference. subtitles must be at least as long as items, since row n
	 * reads subtitles.get(n) for every n above 0.
	 */
	public AlarmQrcodeAdapter(Context context, List<String> items, List<String> subtitles) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.subtitles = subtitles;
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
	public View getView(int nPos, View convertView, ViewGroup parent) {
		AlarmQrHolder holder = null;
		
		if (convertView == null) {
			holder = new AlarmQrHolder();
			convertView = inflater.inflate(R.layout.setting_alarm_qrcode_item, null);
			holder.buttonView = (TextView)convertView.findViewById(R.id.item_btn);
			holder.nameView = (TextView)convertView.findViewById(R.id.item_name);
			holder.subtitleView = (TextView)convertView.findViewById(R.id.item_subtitle);
			convertView.setTag(holder);
		} else {
			holder = (AlarmQrHolder)convertView.getTag();
		}
				
		// Both branches set all three visibilities because a recycled view may come from the other
		// kind of row, for example row 0's button-only view reused for row 3.
		if (nPos == 0) {
			holder.buttonView.setVisibility(View.VISIBLE);
			holder.nameView.setVisibility(View.GONE);
			holder.subtitleView.setVisibility(View.GONE);
			holder.buttonView.setText(items.get(nPos));
		} else {
			holder.buttonView.setVisibility(View.GONE);
			holder.nameView.setVisibility(View.VISIBLE);
			holder.subtitleView.setVisibility(View.VISIBLE);
			holder.nameView.setText(items.get(nPos));
			holder.subtitleView.setText(subtitles.get(nPos));
		}

		convertView.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
		
		return convertView;
	}

}
