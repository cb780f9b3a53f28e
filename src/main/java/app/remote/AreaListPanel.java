/*
 * Shows the task list of a DeviceSession as rows in a ListView, each with an icon and a name, and
 * turns a tap on either part into a DeviceCallback.setLevel call with that row's record index. The
 * panel finds its list and title views in a given root view. createAdapter builds an adapter that
 * reads controller.taskList live on every call, so rows reflect whatever the session holds when
 * the ListView asks.
 */
package app.remote;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Iterator;

import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.LabelRecord;

public class AreaListPanel {
	
	/**
	 * Adapter over controller.taskList in which a position maps directly to a list position; it
	 * uses the outer panel's context and controller fields rather than holding copies of its own.
	 */
	private class AreaListAdapter extends BaseAdapter {
		
		private LayoutInflater inflater = null;
		/**
		 * Receives the tapped row's record index; one instance is shared by every row this adapter
		 * builds.
		 */
		private DeviceCallback model;
		
	    public AreaListAdapter(DeviceCallback _model) {
	    	inflater = LayoutInflater.from(context);
	    	model = _model;
	    }
	    
	    @Override  
	    public int getCount() {
	    	// With no session the list reports no rows, so getView is not asked for any.
	    	if (controller == null) return 0;
	        return controller.taskList.size();
	    }

	    @Override  
	    public Object getItem(int position) 
	    {
	    	if (controller == null) return null;
	        return controller.taskList.get(position);
	    }

	    @Override  
	    public long getItemId(int position) {
	        return 0;
	    } 

	    @TargetApi(16)
		@Override  
	    public View getView(final int position, final View convertView, ViewGroup parent)
	    {
	    	View _v = null;
	    	ViewHolder holder = null;
	    	LabelRecord _task = (LabelRecord)getItem(position);
	        // Row views are inflated once and then recycled; the ViewHolder stored as the view's
	        // tag avoids repeated findViewById calls. The time icon is hidden only at inflation,
	        // because recycled rows keep that state.
	        if(convertView == null)
	        {
	        	_v = inflater.inflate(R.layout.lv_scene_item, null);
		        holder = new ViewHolder();  
	          
	            holder.iconView = (TextView) _v.findViewById(R.id.item_icon);
	            holder.iconView.setTypeface(ActivityMain.typeface);
	            holder.iconView.setClickable(true);

	            holder.nameView = (TextView) _v.findViewById(R.id.item_name);
	            holder.nameView.setClickable(true);
	            
	            ImageView _icon_time = (ImageView)_v.findViewById(R.id.item_icon_time);
	            _icon_time.setVisibility(View.INVISIBLE);
	            
	            _v.setTag(holder);
	        } else {
	        	_v = convertView;
	        	holder = (ViewHolder) convertView.getTag();
	        }
	        
	        // A flag value of 1 shows the localized default room name instead of the record's own
	        // label.
	        if (_task.getFlags()==1) {
	        	holder.nameView.setText(R.string.fsk_room_default);
	        } else {
	        	holder.nameView.setText(_task.getLabel());
	        }
	        // The tag carries the record's index, not its list position, so the click handler
	        // still finds the right record if rows shift.
	        holder.nameView.setTag(Integer.valueOf(_task.getIndex()));
	        holder.nameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The record is looked up again at click time. If the session is gone or
					// taskList no longer holds a record with this index, the tap is ignored;
					// otherwise an index of 3, for example, leads to model.setLevel(3).
					Integer _tag = (Integer)v.getTag();
					
			        if (controller == null) return;
			        
			        LabelRecord _task = null;
			        for (Iterator<LabelRecord> i = controller.taskList.iterator(); i.hasNext();) {  
					    LabelRecord _r = i.next();
					    if (_r.getIndex()==_tag) {
					    	_task = _r;
					    	break;
					    }
			        }
			        
			        if (_task == null) return;	
			        
			        model.setLevel(_tag);
				}
	        });
	        
	        // Tapping the icon behaves exactly like tapping the name, so either part of the row
	        // selects it.
	        holder.iconView.setText(R.string.ifont_lv_sce_area);
	        holder.iconView.setTag(Integer.valueOf(_task.getIndex()));
	        holder.iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Integer _tag = (Integer)v.getTag();
					
			        if (controller == null) return;
			        
			        LabelRecord _task = null;
			        for (Iterator<LabelRecord> i = controller.taskList.iterator(); i.hasNext();) {  
					    LabelRecord _r = i.next();
					    if (_r.getIndex()==_tag) {
					    	_task = _r;
					    	break;
					    }
			        }
			        
			        if (_task == null) return;	
			        
			        model.setLevel(_tag);
	        	}
            });
	        
	        return _v;
	    }
	    
	    public final class ViewHolder {  
	        public TextView iconView;  
	        public TextView nameView;  
	    }

	}
	
	private Context context;
	private DeviceSession controller;
	
	private ListView listView;
	private TextView titleView;
	
	public AreaListPanel(Context _context, DeviceSession _controller, View _view) {
		context = _context;
		controller = _controller;
		
		bindViews(_view);
	}
	
	/**
	 * The title view is optional in the layout and is filled only when present; the list view is
	 * stored as found.
	 */
	private void bindViews(View _view) {
		listView = (ListView)_view.findViewById(R.id.list_view);
		titleView = (TextView)_view.findViewById(R.id.tv_list_name);
		if (titleView != null)
			titleView.setText(context.getText(R.string.txt_area_list));
	}
	
	/**
	 * Each call builds a fresh adapter tied to the given callback; this method does not attach it
	 * to the list view.
	 */
	public BaseAdapter createAdapter(DeviceCallback _model) { 
		BaseAdapter mAdapter = new AreaListAdapter(_model);

		return mAdapter;
	}
	
	public ListView getListView() {
		return listView;
	}

}
