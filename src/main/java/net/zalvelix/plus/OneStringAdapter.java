/*
 * Shows each string of a caller-supplied list as a one-line row. getView inflates a row once,
 * caches its views in a holder stored in the row's tag, and on each bind resets the pressed
 * background and the row text. The list is kept by reference, so getCount follows its current
 * size.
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

public class OneStringAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private Context context = null;
    private List<String> items = new ArrayList<String>();

    public OneStringAdapter(Context context, List<String> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OneStringHolder info = null;
        if (convertView == null) {
        	info = new OneStringHolder();
            convertView = inflater.inflate(R.layout.setting_item_one_string,
                    null);
            info.nameView = (TextView) convertView.findViewById(R.id.item_name);
            info.nextIcon = (ImageView) convertView.findViewById(R.id.item_img_next);
            convertView.setTag(info);
        } else {
            info = (OneStringHolder) convertView.getTag();
        }
        // Set on every bind, so recycled rows get the same background as new ones.
        convertView.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
        info.nameView.setText(items.get(position));
        return convertView;
    }

    public final class OneStringHolder {
        public TextView nameView;
        public ImageView nextIcon;
    }
}
