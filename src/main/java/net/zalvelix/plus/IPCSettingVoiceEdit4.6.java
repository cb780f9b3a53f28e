package net.zalvelix.plus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import protocol.CardInfo;
import protocol.CardRecord2;
import protocol.CardSlot;
import protocol.CardState;
import protocol.NameRecord;

public class IPCSettingVoiceEdit4 extends Activity implements DataCallback
{
    
	private ListView cmdListView = null;
	private ListView cmdItemList = null;
	private TextView backText = null;
	public Button closeButton = null;
	public Button saveButton = null;
	public Button addButton = null;
	
	private VoiceCommandAdapter cmdStore = null;
	private CommandAdapter adapter = null;
	
	private String[] cmdNames = null;
	private String[] cmdDescriptions = null;
	private String[] cmdKeys = null;
	private String[] cmdValues = null;
	private String[] cmdIcons = null;
	private String[] cmdGroups = null;
	private String[] cmdTips = null;
	private String[] cmdUnits = null;
	
	private int selectedIndex = -1;
	
	private List<CardInfo> items = new ArrayList<CardInfo>();
	/**
	 * Adapter for the card list. Each row is bound to a CardSlot, and every control writes its
	 * choice into that slot's dataA[0] and flagOne. Rows are then re-rendered from the slot, so
	 * the slot is the source of truth and the checkboxes only mirror it.
	 */
	private class CommandAdapter extends BaseAdapter			// 卡片列表Adapter
	{
		private LayoutInflater inflater = null;
		private Context context;
		private int itemIndex = 0;
		
		/**
		 * Caches the row's child views in the row's tag, so a recycled row skips the findViewById
		 * lookups.
		 */
		public final class ViewHolder
		{
		    public LinearLayout contentLayout;
		    public LinearLayout expandLayout;
		    public RelativeLayout advanceLayout;
		    public RelativeLayout fanLayout;
		    public TextView nameText;
		    public CheckBox enableBox;
		    public CheckBox onBox;
		    public CheckBox offBox;
		    public CheckBox notifyCheck;
		    public CheckBox defaultCheck;
		    public CheckBox enableCheck;
		    public CheckBox autoCheck;
		    public CheckBox muteCheck;
		    public CheckBox coldBox;
		    public CheckBox lockCheck;
		    
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public View getView(int position, View convertView, ViewGroup parent) 
	    {
			// item.index selects the slot kind, and each kind casts item.owner to a different
			// type: 0 is CardRecord2, 1 is NameRecord, 2 is CardState, and 3 to 7 are fixed
			// placeholder text. A slot whose owner does not match its index fails the cast here.
			CardSlot item = (CardSlot) getItem(position);
			ViewHolder holder;
			View vi;
			new Integer(IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this));
		    // A null convertView means a fresh row must be inflated and its holder attached.
		    // Otherwise the recycled row's holder is reused as is.
		    if (convertView == null)
		    {
		    	vi = inflater.inflate(R.layout.ipc_setting_voice_cmd_item4, null);
		        holder = new ViewHolder();
		        holder.nameText = (TextView)vi.findViewById(R.id.tv_name);
		        holder.enableBox = (CheckBox)vi.findViewById(R.id.cb_enable);
		        holder.advanceLayout = (RelativeLayout)vi.findViewById(R.id.rl_advance);
		        holder.expandLayout = (LinearLayout)vi.findViewById(R.id.ll_onOff);
		        holder.fanLayout = (RelativeLayout)vi.findViewById(R.id.rl_fan);
		        holder.contentLayout = (LinearLayout)vi.findViewById(R.id.ll_rgb);
		        
		        holder.enableCheck = (CheckBox)vi.findViewById(R.id.checkbox_fan);
		        holder.muteCheck = (CheckBox)vi.findViewById(R.id.checkbox_speed);
		        
		        holder.onBox = (CheckBox)vi.findViewById(R.id.cb_on);
		        holder.offBox = (CheckBox)vi.findViewById(R.id.cb_off);
		        holder.notifyCheck = (CheckBox)vi.findViewById(R.id.cb_stop);
		        holder.lockCheck = (CheckBox)vi.findViewById(R.id.cb_rgbOff);
		        holder.coldBox = (CheckBox)vi.findViewById(R.id.cb_cold);
		        holder.autoCheck = (CheckBox)vi.findViewById(R.id.cb_warm);
		        holder.defaultCheck = (CheckBox)vi.findViewById(R.id.cb_rgb);
		        
		        vi.setTag(holder);
		    }
		    else
		    {
		        holder = (ViewHolder)convertView.getTag();
		        vi = convertView;
		    }
		    
		    // Recycled rows keep whatever sections the previous item showed. Both option sections
		    // are hidden first, and only the branches below turn one back on.
		    holder.expandLayout.setVisibility(View.GONE);
            holder.advanceLayout.setVisibility(View.GONE);
		    switch(item.index)
			{
			case 0:
			{
				holder.enableBox.setVisibility(View.VISIBLE);
				CardRecord2 record = (CardRecord2)item.owner;
		        holder.nameText.setText(record.getLabel());
				// Which options a record row offers depends on the selected device's sequence
				// number and the selected command index. Combinations not listed below show only
				// the name and the enable box.
				if(IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 9 || IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 11 ||
						IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 10 || IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 12)
				{
					// For these command indices the row's options are chosen by the record's card
					// type and sequence.
					if (IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 43 || IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 41 || IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 42
							|| IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 180 || IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 181
							|| IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 182 || IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 183)
					{
						// Card type 12 with sequence 1, or any record with sequence 9, gets no
						// option controls. Its value is forced to 1 during rendering, so the
						// stored value changes just by being displayed.
						if((record.getCardTypeUnsigned() == 12 && record.getSequenceUnsigned() == 1) || record.getSequenceUnsigned() == 9)
						{
							item.dataA[0] = 1;
						}
						else if(record.getCardTypeUnsigned() == 4 && record.getSequenceUnsigned() == 0)
						{
							// fan speed option
					        holder.advanceLayout.setVisibility(View.VISIBLE);
					        holder.fanLayout.setVisibility(View.VISIBLE);
					        holder.contentLayout.setVisibility(View.GONE);
					        // Fan speed uses two values. 20 checks muteCheck, and any other value
					        // checks enableCheck; the enableCheck listener writes 0.
					        if(item.dataA[0] == 20)
					        {
					        	holder.muteCheck.setChecked(true);
					        	holder.enableCheck.setChecked(false);
					        }
					        else
					        {
					        	holder.muteCheck.setChecked(false);
					        	holder.enableCheck.setChecked(true);
					        }
						}
						else if(record.getCardTypeUnsigned() != 20 || record.getSequenceUnsigned() == 1)
						{
							// on / off (/ stop) options
					        holder.expandLayout.setVisibility(View.VISIBLE);
					        // Card type 27 has three states: 1 is on, 2 is off, and anything else
					        // is stop.
					        if(record.getCardTypeUnsigned() == 27)
					        {
					        	holder.notifyCheck.setVisibility(View.VISIBLE);
					        	if(item.dataA[0] == 1)
					        	{
					        		holder.onBox.setChecked(true);
					        		holder.offBox.setChecked(false);
					        		holder.notifyCheck.setChecked(false);
					        	}
					        	else if(item.dataA[0] == 2)
					        	{
					        		holder.onBox.setChecked(false);
					        		holder.offBox.setChecked(true);
					        		holder.notifyCheck.setChecked(false);
					        	}
					        	else
					        	{
					        		holder.onBox.setChecked(false);
					        		holder.offBox.setChecked(false);
					        		holder.notifyCheck.setChecked(true);
					        	}
					        }
					        else
					        {
					        	// INVISIBLE rather than GONE keeps the on and off boxes in the
					        	// same positions as in the three-state layout.
					        	holder.notifyCheck.setVisibility(View.INVISIBLE);
					        	if(record.getCardTypeUnsigned() == 8)
					        	{
					        		// Card type 8 treats any value other than 1 as off and
					        		// rewrites it to 2 during rendering. This matches what the off
					        		// listener stores for this type.
					        		if(item.dataA[0] == 1)
					        		{
					        			holder.onBox.setChecked(true);
					        			holder.offBox.setChecked(false);
					        		}
					        		else
					        		{	// anything but "on" is stored as 2
					        			item.dataA[0] = 2;
					        			holder.onBox.setChecked(false);
					        			holder.offBox.setChecked(true);
					        		}
					        	}
					        	else if(item.dataA[0] != 0)
					        	{
					        		holder.onBox.setChecked(true);
					        		holder.offBox.setChecked(false);
					        	}
					        	else
					        	{
					        		holder.onBox.setChecked(false);
					        		holder.offBox.setChecked(true);
					        	}
					        }
						}
						else
						{
							// mode options: off, cold, warm, RGB
					        holder.advanceLayout.setVisibility(View.VISIBLE);
					        holder.fanLayout.setVisibility(View.GONE);
					        holder.contentLayout.setVisibility(View.VISIBLE);
					        holder.lockCheck.setVisibility(View.VISIBLE);
					        // Mode values are 1 for cold, 2 for auto, 3 for default, and anything
					        // else for lock, which the lock listener stores as 0.
					        if(item.dataA[0] == 1)
					        {
					        	holder.lockCheck.setChecked(false);
					        	holder.coldBox.setChecked(true);
					        	holder.autoCheck.setChecked(false);
					        	holder.defaultCheck.setChecked(false);
					        }
					        else if(item.dataA[0] == 2)
					        {
					        	holder.lockCheck.setChecked(false);
					        	holder.coldBox.setChecked(false);
					        	holder.autoCheck.setChecked(true);
					        	holder.defaultCheck.setChecked(false);
					        }
					        else if(item.dataA[0] == 3)
					        {
					        	holder.lockCheck.setChecked(false);
					        	holder.coldBox.setChecked(false);
					        	holder.autoCheck.setChecked(false);
					        	holder.defaultCheck.setChecked(true);
					        }
					        else
					        {
					        	holder.lockCheck.setChecked(true);
					        	holder.coldBox.setChecked(false);
					        	holder.autoCheck.setChecked(false);
					        	holder.defaultCheck.setChecked(false);
					        }
						}
					}
					else if(IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 21 || IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 22)
					{
						if(record.getCardTypeUnsigned() == 4 && record.getSequenceUnsigned() == 0)
						{
					        holder.advanceLayout.setVisibility(View.VISIBLE);
					        holder.fanLayout.setVisibility(View.VISIBLE);
					        holder.contentLayout.setVisibility(View.GONE);
					        if(item.dataA[0] == 20)
					        {
					        	holder.muteCheck.setChecked(true);
					        	holder.enableCheck.setChecked(false);
					        }
					        else
					        {
					        	holder.muteCheck.setChecked(false);
					        	holder.enableCheck.setChecked(true);
					        }
						}
					}
					else if((IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 35 || (IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) >= 76
							&& IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) <= 170 && IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) % 2 == 0))
							&& record.getCardTypeUnsigned() == 20 && record.getSequenceUnsigned() != 1)
					{
				        holder.advanceLayout.setVisibility(View.VISIBLE);
				        holder.fanLayout.setVisibility(View.GONE);
				        holder.contentLayout.setVisibility(View.VISIBLE);
				        // Index 76 offers only the default option, so auto and cold are hidden.
				        // Any other index shows them again, because a recycled row may have hidden
				        // them.
				        if(IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 76)
				        {
				        	holder.autoCheck.setVisibility(View.GONE);
				        	holder.coldBox.setVisibility(View.GONE);
				        }
				        else
				        {
				        	holder.autoCheck.setVisibility(View.VISIBLE);
				        	holder.coldBox.setVisibility(View.VISIBLE);
				        }
				        // The lock option is not offered here. It stays INVISIBLE so the other
				        // boxes keep their layout positions.
				        holder.lockCheck.setVisibility(View.INVISIBLE);
				        // With no lock option, any value other than 2 or 3, including 0, is
				        // displayed as cold.
				        if(item.dataA[0] == 2)
				        {
				        	holder.lockCheck.setChecked(false);
				        	holder.coldBox.setChecked(false);
				        	holder.autoCheck.setChecked(true);
				        	holder.defaultCheck.setChecked(false);
				        }
				        else if(item.dataA[0] == 3)
				        {
				        	holder.lockCheck.setChecked(false);
				        	holder.coldBox.setChecked(false);
				        	holder.autoCheck.setChecked(false);
				        	holder.defaultCheck.setChecked(true);
				        }
				        else
				        {
				        	holder.lockCheck.setChecked(false);
				        	holder.coldBox.setChecked(true);
				        	holder.autoCheck.setChecked(false);
				        	holder.defaultCheck.setChecked(false);
				        }
					}
				}
				else if(IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 6 || IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 7)
				{
					if(IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 9)
					{
						if(record.getCardTypeUnsigned() == 20 && record.getSequenceUnsigned() != 1)
						{
					        holder.advanceLayout.setVisibility(View.VISIBLE);
					        holder.fanLayout.setVisibility(View.GONE);
					        holder.contentLayout.setVisibility(View.VISIBLE);
					        holder.lockCheck.setVisibility(View.INVISIBLE);
					        // As in the branch above, any value other than 2 or 3 shows as cold.
					        if(item.dataA[0] == 2)
					        {
					        	holder.lockCheck.setChecked(false);
					        	holder.coldBox.setChecked(false);
					        	holder.autoCheck.setChecked(true);
					        	holder.defaultCheck.setChecked(false);
					        }
					        else if(item.dataA[0] == 3)
					        {
					        	holder.lockCheck.setChecked(false);
					        	holder.coldBox.setChecked(false);
					        	holder.autoCheck.setChecked(false);
					        	holder.defaultCheck.setChecked(true);
					        }
					        else
					        {
					        	holder.lockCheck.setChecked(false);
					        	holder.coldBox.setChecked(true);
					        	holder.autoCheck.setChecked(false);
					        	holder.defaultCheck.setChecked(false);
					        }
						}
					}
					else if(IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 15 && record.getCardTypeUnsigned() == 4 && record.getSequenceUnsigned() == 0)
					{
				        holder.advanceLayout.setVisibility(View.VISIBLE);
				        holder.fanLayout.setVisibility(View.VISIBLE);
				        holder.contentLayout.setVisibility(View.GONE);
				        if(item.dataA[0] == 20)
				        {
				        	holder.muteCheck.setChecked(true);
				        	holder.enableCheck.setChecked(false);
				        }
				        else
				        {
				        	holder.muteCheck.setChecked(false);
				        	holder.enableCheck.setChecked(true);
				        }
					}
				}
				break;
			}
			case 1:
			{
				holder.enableBox.setVisibility(View.VISIBLE);
				NameRecord nameRecord = (NameRecord)item.owner;
		        holder.nameText.setText(nameRecord.getName());
		        break;
			}
			case 2:
			{
				// State rows get plain on/off for these indices: non-zero is on and 0 is off, with
				// no stop option.
				if(IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 43 || IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 180 || IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 181
						|| IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 182 || IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 183)
				{
					if(item.dataA[0] != 0)
					{
						holder.onBox.setChecked(true);
			        	holder.offBox.setChecked(false);
					}
					else
					{
						holder.onBox.setChecked(false);
			       		holder.offBox.setChecked(true);
					}
					holder.expandLayout.setVisibility(View.VISIBLE);
					// GONE here, unlike the INVISIBLE used for record rows, because no
					// record-style alignment is needed.
					holder.notifyCheck.setVisibility(View.GONE);
				}
				holder.enableBox.setVisibility(View.VISIBLE);
				CardState cardState = (CardState)item.owner;
		        holder.nameText.setText(cardState.getName());
		        break;
			}
			// slot types 3-7 only show a fixed text and cannot be selected
			case 3:
				holder.nameText.setText(getResources().getText(R.string.scene_cant_modify2));
				holder.enableBox.setVisibility(View.GONE);
				break;
			case 4:
				holder.nameText.setText(getResources().getText(R.string.voicecmd_ac_free));
				holder.enableBox.setVisibility(View.GONE);
				break;
			case 5:
				holder.nameText.setText(getResources().getText(R.string.voicecmd_tv_free));
				holder.enableBox.setVisibility(View.GONE);
				break;
			case 6:
				holder.nameText.setText(getResources().getText(R.string.voicecmd_cmd_free));
				holder.enableBox.setVisibility(View.GONE);
				break;
			case 7:
				holder.nameText.setText(getResources().getText(R.string.voicecmd_dev_free));
				holder.enableBox.setVisibility(View.GONE);
				break;
			}
		    
		    // The enable box always reflects flagOne, whatever the slot kind.
		    if (item.flagOne)
		    {
		    	holder.enableBox.setChecked(true);
		    }
		    else 
		    {
		        holder.enableBox.setChecked(false);
		    }
		    // Every control is tagged with the slot's group. The click handlers use that group to
		    // find the slot again, because the row view may be rebound to another item. Groups are
		    // assumed unique; the first slot with a matching group is the one updated.
		    holder.enableBox.setTag(Integer.valueOf(item.group));
		    holder.muteCheck.setTag(Integer.valueOf(item.group));
		    holder.enableCheck.setTag(Integer.valueOf(item.group));
		    
		    holder.offBox.setTag(Integer.valueOf(item.group));
		    holder.onBox.setTag(Integer.valueOf(item.group));
		    holder.notifyCheck.setTag(Integer.valueOf(item.group));
		    
		    holder.defaultCheck.setTag(Integer.valueOf(item.group));
		    
		    holder.autoCheck.setTag(Integer.valueOf(item.group));
		    
		    holder.coldBox.setTag(Integer.valueOf(item.group));
		    
		    holder.lockCheck.setTag(Integer.valueOf(item.group));
		    
		    // Listeners are reattached on every bind so each one captures this row's holder. They
		    // replace the ones left from the view's previous item.
		    holder.muteCheck.setOnClickListener(new View.OnClickListener()
	       	{
		 		@Override
		 		public void onClick(View v)
	         	{
		 			// The lookup walks the whole item list, so each click costs time proportional
		 			// to the list length.
		 			int checkedIndex = (Integer) ((CheckBox) v).getTag();
		 			CardSlot checkedSlot = null;
		 			Iterator iterator = IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).iterator();
		 			while(iterator.hasNext()) 
		 			{
		 				CardSlot tempCardSlot = (CardSlot) iterator.next();
		 				if(tempCardSlot.group == checkedIndex)
		 				{
		 					checkedSlot = tempCardSlot;
		 					break;
		 				}
		        	}
		 			// If no slot has this group, the click changes nothing, and not even the
		 			// checkboxes are toggled.
		 			if(checkedSlot == null)
		        	{
		 				return;
		        	}
		 			holder.enableCheck.setChecked(false);
		 			holder.muteCheck.setChecked(true);
		 			// Picking any option also sets flagOne, so choosing a value enables the slot
		 			// without touching the enable box.
		 			checkedSlot.dataA[0] = 20;
		 			checkedSlot.flagOne = true;
		 			// Redraws the list from the slots. The checkbox states set just above are then
		 			// overwritten by getView's rendering of dataA[0].
		 			CommandAdapter.this.notifyDataSetChanged();
		         }
	         });
		    holder.enableCheck.setOnClickListener(new View.OnClickListener()
	       	{
		 		@Override
		 		public void onClick(View v)
	         	{
		 			int checkedIndex = (Integer) ((CheckBox) v).getTag();
		 			CardSlot checkedSlot = null;
		 			Iterator iterator = IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).iterator();
		 			while(iterator.hasNext()) 
		 			{
		 				CardSlot tempCardSlot = (CardSlot) iterator.next();
		 				if(tempCardSlot.group == checkedIndex)
		 				{
		 					checkedSlot = tempCardSlot;
		 					break;
		 				}
		        	}
		 			if(checkedSlot == null)
		        	{
		 				return;
		        	}
		 			holder.muteCheck.setChecked(false);
		 			holder.enableCheck.setChecked(true);
		 			// 0 is the fan value that displays as enableCheck; only 20 displays as
		 			// muteCheck.
		 			checkedSlot.dataA[0] = 0;
		 			checkedSlot.flagOne = true;
		 			CommandAdapter.this.notifyDataSetChanged();
		         }
	         });
		    
		    holder.onBox.setOnClickListener(new View.OnClickListener()
	       	{
		 		@Override
		 		public void onClick(View v)
	         	{
		 			int checkedIndex = (Integer) ((CheckBox) v).getTag();
		 			CardSlot checkedSlot = null;
		 			Iterator iterator = IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).iterator();
		 			while(iterator.hasNext()) 
		 			{
		 				CardSlot tempCardSlot = (CardSlot) iterator.next();
		 				if(tempCardSlot.group == checkedIndex)
		 				{
		 					checkedSlot = tempCardSlot;
		 					break;
		 				}
		        	}
		 			if(checkedSlot == null)
		        	{
		 				return;
		        	}
		 			holder.offBox.setChecked(false);
		 			holder.onBox.setChecked(true);
		 			holder.notifyCheck.setChecked(false);
		 			
		 			checkedSlot.dataA[0] = 1;
		 			checkedSlot.flagOne = true;
		 			CommandAdapter.this.notifyDataSetChanged();
		         }
	         });
		    holder.offBox.setOnClickListener(new View.OnClickListener()
	       	{
		 		@Override
		 		public void onClick(View v)
	         	{
		 			int checkedIndex = (Integer) ((CheckBox) v).getTag();
		 			CardSlot checkedSlot = null;
		 			Iterator iterator = IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).iterator();
		 			while(iterator.hasNext()) 
		 			{
		 				CardSlot tempCardSlot = (CardSlot) iterator.next();
		 				if(tempCardSlot.group == checkedIndex)
		 				{
		 					checkedSlot = tempCardSlot;
		 					break;
		 				}
		        	}
		 			if(checkedSlot == null)
		        	{
		 				return;
		        	}
		 			holder.onBox.setChecked(false);
		 			holder.offBox.setChecked(true);
		 			holder.notifyCheck.setChecked(false);
		 			
		 			// The stored "off" value depends on the slot. Record slots with card type 8,
		 			// 27 or 30 use 2, because 27 distinguishes off (2) from stop (other values).
		 			// Every other slot uses 0.
		 			if(checkedSlot.index == 0)
					{
						// these card types store "off" as 2
						CardRecord2 cardRecord2 = (CardRecord2)checkedSlot.owner;
						if(cardRecord2.getCardTypeUnsigned() != 8 && cardRecord2.getCardTypeUnsigned() != 27 
								&& cardRecord2.getCardTypeUnsigned() != 30)
						{
							checkedSlot.dataA[0] = 0;
						}
						else
						{
							checkedSlot.dataA[0] = 2;
						}
					}
					else
					{
						checkedSlot.dataA[0] = 0;
					}
		 			
		 			checkedSlot.flagOne = true;
		 			CommandAdapter.this.notifyDataSetChanged();
		        }
	         });
		    
		    holder.notifyCheck.setOnClickListener(new View.OnClickListener()
	       	{
		 		@Override
		 		public void onClick(View v)
	         	{
		 			int checkedIndex = (Integer) ((CheckBox) v).getTag();
		 			CardSlot checkedSlot = null;
		 			Iterator iterator = IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).iterator();
		 			while(iterator.hasNext()) 
		 			{
		 				CardSlot tempCardSlot = (CardSlot) iterator.next();
		 				if(tempCardSlot.group == checkedIndex)
		 				{
		 					checkedSlot = tempCardSlot;
		 					break;
		 				}
		        	}
		 			if(checkedSlot == null)
		        	{
		 				return;
		        	}
		 			holder.onBox.setChecked(false);
		 			holder.offBox.setChecked(false);
		 			holder.notifyCheck.setChecked(true);
		 			
		 			// Stop is stored as 0. For card type 27, any value other than 1 or 2 is
		 			// rendered as stop.
		 			checkedSlot.dataA[0] = 0;
		 			checkedSlot.flagOne = true;
		 			CommandAdapter.this.notifyDataSetChanged();
		        }
	         });
	    	
		    holder.lockCheck.setOnClickListener(new View.OnClickListener()
	       	{
		 		@Override
		 		public void onClick(View v)
	         	{
		 			int checkedIndex = (Integer) ((CheckBox) v).getTag();
		 			CardSlot checkedSlot = null;
		 			Iterator iterator = IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).iterator();
		 			while(iterator.hasNext()) 
		 			{
		 				CardSlot tempCardSlot = (CardSlot) iterator.next();
		 				if(tempCardSlot.group == checkedIndex)
		 				{
		 					checkedSlot = tempCardSlot;
		 					break;
		 				}
		        	}
		 			if(checkedSlot == null)
		        	{
		 				return;
		        	}
		 			holder.coldBox.setChecked(false);
		 			holder.autoCheck.setChecked(false);
		 			holder.defaultCheck.setChecked(false);
		 			holder.lockCheck.setChecked(true);
		 			// Lock is stored as 0, the value the mode renderer treats as lock. In branches
		 			// without a lock option, 0 shows as cold.
		 			checkedSlot.dataA[0] = 0;		 			
		 			checkedSlot.flagOne = true;
		 			CommandAdapter.this.notifyDataSetChanged();
		        }
	         });
	    	
	    	holder.coldBox.setOnClickListener(new View.OnClickListener()
	       	{
		 		@Override
		 		public void onClick(View v)
	         	{
		 			int checkedIndex = (Integer) ((CheckBox) v).getTag();
		 			CardSlot checkedSlot = null;
		 			Iterator iterator = IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).iterator();
		 			while(iterator.hasNext()) 
		 			{
		 				CardSlot tempCardSlot = (CardSlot) iterator.next();
		 				if(tempCardSlot.group == checkedIndex)
		 				{
		 					checkedSlot = tempCardSlot;
		 					break;
		 				}
		        	}
		 			if(checkedSlot == null)
		        	{
		 				return;
		        	}
		 			holder.lockCheck.setChecked(false);
		 			holder.autoCheck.setChecked(false);
		 			holder.defaultCheck.setChecked(false);
		 			holder.coldBox.setChecked(true);
		 			
		 			// Cold is 1, auto is 2 and default is 3. These must stay in step with the mode
		 			// rendering in getView.
		 			checkedSlot.dataA[0] = 1;
		 			checkedSlot.flagOne = true;
		 			CommandAdapter.this.notifyDataSetChanged();
		        }
	         });
		    
	    	holder.autoCheck.setOnClickListener(new View.OnClickListener()
	       	{
		 		@Override
		 		public void onClick(View v)
	         	{
		 			int checkedIndex = (Integer) ((CheckBox) v).getTag();
		 			CardSlot checkedSlot = null;
		 			Iterator iterator = IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).iterator();
		 			while(iterator.hasNext()) 
		 			{
		 				CardSlot tempCardSlot = (CardSlot) iterator.next();
		 				if(tempCardSlot.group == checkedIndex)
		 				{
		 					checkedSlot = tempCardSlot;
		 					break;
		 				}
		        	}
		 			if(checkedSlot == null)
		        	{
		 				return;
		        	}
		 			holder.lockCheck.setChecked(false);
		 			holder.coldBox.setChecked(false);
		 			holder.defaultCheck.setChecked(false);
		 			holder.autoCheck.setChecked(true);
		 			
		 			checkedSlot.dataA[0] = 2;		 			
		 			checkedSlot.flagOne = true;
		 			CommandAdapter.this.notifyDataSetChanged();
		        }
	         });
	    	
	    	holder.defaultCheck.setOnClickListener(new View.OnClickListener()
	       	{
		 		@Override
		 		public void onClick(View v)
	         	{
		 			int checkedIndex = (Integer) ((CheckBox) v).getTag();
		 			CardSlot checkedSlot = null;
		 			Iterator iterator = IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).iterator();
		 			while(iterator.hasNext()) 
		 			{
		 				CardSlot tempCardSlot = (CardSlot) iterator.next();
		 				if(tempCardSlot.group == checkedIndex)
		 				{
		 					checkedSlot = tempCardSlot;
		 					break;
		 				}
		        	}
		 			if(checkedSlot == null)
		        	{
		 				return;
		        	}
		 			holder.lockCheck.setChecked(false);
		 			holder.coldBox.setChecked(false);
		 			holder.autoCheck.setChecked(false);
		 			holder.defaultCheck.setChecked(true);
		 			
		 			checkedSlot.dataA[0] = 3;		 			
		 			checkedSlot.flagOne = true;
		 			CommandAdapter.this.notifyDataSetChanged();
		        }
	         });
		    
		    holder.enableBox.setOnClickListener(new View.OnClickListener()
		 	{
	            @Override     
	            public void onClick(View v) 
	            {   
	            	CheckBox box = (CheckBox) v;
	            	int checkedIndex = (Integer) box.getTag();
	            	CardSlot checkedSlot = null;
	            	Iterator iterator = IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).iterator();
	 				while(iterator.hasNext()) 
	 				{
	 					CardSlot tempCardSlot = (CardSlot) iterator.next();
	 					if(tempCardSlot.group == checkedIndex)
	 					{
	 						checkedSlot = tempCardSlot;
	 						break;
	 					}
	            	}
	 				if(checkedSlot == null)
	            	{
	 					return;
	            	}
        			
        			// Only the enable box can clear flagOne. It copies the checkbox's new state,
        			// already toggled by the click, into the slot.
        			checkedSlot.flagOne = box.isChecked();
        			CommandAdapter.this.notifyDataSetChanged();
	            }   
		 	});
		    
			return vi;
	    }
	}
	
}
