package sortlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.zalvelix.plus.R;

/**
 * The sorted list's rows: each shows its name, and the first row of each letter also shows the
 * letter as a group title.
 */
public class SortAdapter extends BaseAdapter {
	private List<CityEntry> list = null;
	private Context context;

	public SortAdapter(Context context, List<CityEntry> list) {
		this.context = context;
		this.list = list;
	}

	/** Shows a new (for example filtered) list. */
	public void setCities(List<CityEntry> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return list.size();
	}

	public CityEntry getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		CityEntry entry = list.get(position);
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.sortlistview_item, null);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.letter = (TextView) view.findViewById(R.id.catalog);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// The letter title shows only above the first row of its group.
		if (position == getPositionForSection(entry.getSortLetters().charAt(0))) {
			holder.letter.setVisibility(View.VISIBLE);
			holder.letter.setText(entry.getSortLetters());
		} else {
			holder.letter.setVisibility(View.GONE);
		}
		holder.title.setText(entry.getName());
		return view;
	}

	/** The position of the first row under the given letter, or -1 when no row has it. */
	public int getPositionForSection(char section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getSortLetters();
			if (sortStr.toUpperCase().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	static final class ViewHolder {
		TextView letter;
		TextView title;
	}
}
