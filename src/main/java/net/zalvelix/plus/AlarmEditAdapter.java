/*
 * Turns a list of strings into rows of a settings list, inflating one row layout per new view and
 * keeping its child views in an AlarmEditHolder stored as the view's tag. getView chooses each
 * row's look by position alone. Position 2 becomes a single button row. Positions 0 and 1 show a
 * name with the subtitle at the same index of subtitles. The show and enable flags are plain state
 * held with getters and setters.
 */
package net.zalvelix.plus;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

public class AlarmEditAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private List<String> items = null;
	private List<String> subtitles = null;
	
	private boolean enableBtn = false;
	private boolean showCheck = false;
	private boolean showEdit = false;
	private boolean showName = false;
	private boolean showColor = false;
	private Context context;
	
	public boolean isEnableBtn() {
		return enableBtn;
	}
	public boolean isShowName() {
		return showName;
	}
	public boolean isShowColor() {
		return showColor;
	}
	
	public boolean isShowEdit() {
		return showEdit;
	}
	
	public boolean isShowCheck() {
		return showCheck;
	}
	public void setEnableBtn(boolean enableBtn) {
		this.enableBtn = enableBtn;
	}
	public void setShowName(boolean showName) {
		this.showName = showName;
	}
	

	/**
	 * Keeps the row's child views so that a recycled row skips the findViewById lookups.
	 */
	public final class AlarmEditHolder {
		//选项是一个TextView ListView显示的外形
		public TextView nameView;
		public CheckBox checkBox;
		public TextView subtitleView;
		public EditText editText;
		public TextView buttonView;
	}
	
	/**
	 * Keeps the caller's lists by reference. The size of items sets the row count, and subtitles
	 * needs at least two entries once rows 0 and 1 are drawn.
	 */
	public AlarmEditAdapter(Context context, List<String> items, List<String> subtitles) {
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
	public View getView(final int nPos, View subView, ViewGroup viewparent) {
		AlarmEditHolder holder = null;
		if (subView == null) {
			holder = new AlarmEditHolder();
			subView = inflater.inflate(R.layout.setting_alarm_edit_item, null);
			holder.buttonView = (TextView)subView.findViewById(R.id.item_btn);
			holder.editText = (EditText)subView.findViewById(R.id.item_edit);
			holder.nameView = (TextView)subView.findViewById(R.id.item_name);
			holder.subtitleView = (TextView)subView.findViewById(R.id.item_subtitle);
			holder.checkBox = (CheckBox)subView.findViewById(R.id.item_chk);
			subView.setTag(holder);
			Log.d("Orsik", "nPos="+nPos+", item_subtitle="+holder.subtitleView);
		} else {
			holder = (AlarmEditHolder)subView.getTag();
		}
		
		// These are reset on every call because a recycled view keeps the visibility, text and
		// colour its last position gave it. For example, a view last used for row 1 would
		// otherwise keep its blue subtitle.
		subView.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
		holder.checkBox.setVisibility(View.GONE);
		holder.buttonView.setVisibility(View.GONE);
		holder.nameView.setText(items.get(nPos));
		holder.buttonView.setText("");
		holder.subtitleView.setTextColor(Color.BLACK); 
		
		// Row 2 hides the name, subtitle and edit field and shows only the button, labelled with
		// items.get(2).
		if (nPos == 2) {
			holder.subtitleView.setVisibility(View.GONE);
			holder.nameView.setVisibility(View.GONE);
			holder.subtitleView.setVisibility(View.GONE);
			holder.editText.setVisibility(View.GONE);
			holder.buttonView.setVisibility(View.VISIBLE);
			holder.buttonView.setText(items.get(nPos));
		} else {
			// Rows other than 2 show the name and subtitle, and the edit field stays hidden at
			// every position. For example, nPos = 1 gives items.get(1) over subtitles.get(1) in
			// blue, while nPos = 0 keeps the black set above.
			holder.subtitleView.setVisibility(View.VISIBLE);
			holder.nameView.setVisibility(View.VISIBLE);
			holder.editText.setVisibility(View.GONE);
			
			if (nPos == 0)
			{
				holder.editText.setVisibility(View.GONE);
			}
			
			if (nPos == 1)
			{
				holder.editText.setVisibility(View.GONE);
				holder.subtitleView.setTextColor(Color.BLUE); 
			}
			
			// Only rows 0 and 1 take subtitle text, so with three items index 2 of subtitles is
			// never read.
			if (nPos == 0) {
				holder.subtitleView.setText(subtitles.get(0));
			} else if (nPos == 1) {
				holder.subtitleView.setText(subtitles.get(1));
			}
		}
		return subView;
	}

	public void setShowEdit(boolean showEdit) {
		this.showEdit = showEdit;
	}
	public void setShowColor(boolean showColor) {
		this.showColor = showColor;
	}
	public void setShowCheck(boolean showCheck) {
		this.showCheck = showCheck;
	}
}
