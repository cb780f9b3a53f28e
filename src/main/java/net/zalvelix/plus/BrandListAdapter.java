/*
 * Shows pairs of strings as rows with a name line and a brand line, read from two parallel lists
 * at the same position. getCount uses items only, so brands must hold at least as many entries or
 * getView throws IndexOutOfBoundsException for the missing row. Views are inflated once per row
 * and cached in a holder kept in the row's tag, and every bind resets the pressed background.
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

public class BrandListAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private Context context = null;
    private List<String> items = new ArrayList<String>();
    private List<String> brands = new ArrayList<String>();

    public BrandListAdapter(Context context, List<String> items, List<String> brands) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Both lists are kept by reference, not copied, so later changes to either show on the
        // next refresh.
        this.items = items;
        this.brands = brands;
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
    	BrandListHolder info = null;
        if (convertView == null) {
        	info = new BrandListHolder();
            convertView = inflater.inflate(R.layout.setting_item_two_string,
                    null);
            info.nameView = (TextView) convertView.findViewById(R.id.item_name);
            info.brandView = (TextView) convertView.findViewById(R.id.brand_name);
            info.nextIcon = (ImageView) convertView.findViewById(R.id.item_img_next);
            convertView.setTag(info);
        } else {
            info = (BrandListHolder) convertView.getTag();
        }
        convertView.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
        info.nameView.setText(items.get(position));
        info.brandView.setText(brands.get(position));
        return convertView;
    }

    public final class BrandListHolder {
        public TextView nameView;
        public TextView brandView;
        public ImageView nextIcon;
    }
}
