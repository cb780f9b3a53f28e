/*
 * Lets the user choose, for each of four modes, which listed items a mode acts on and with what
 * setting. It reads and writes those choices as binary key records over the connection in
 * ActivityLiveView_v3.currentDevice2. On create it finds the optional target device from the
 * intent, fills the rows, registers for data and sends a status request. Replies come in through
 * onDataReceived and are posted to a Handler; a 381 reply refills the four per-mode key lists and
 * rebuilds the rows. Rows are CardSlot objects shared by the adapter, its checkbox listeners and
 * the save action, which turns the flagged rows of the selected mode into key records sent as
 * command 382.
 */
package net.zalvelix.plus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import protocol.CardRecord2;
import protocol.CardSlot;
import protocol.CardState;
import protocol.KeyRecord2;
import protocol.MixedRecord;
import protocol.NameRecord;
import protocol.StatusRecord2;

/**
 * Implements DataCallback so the current connection can deliver replies here; registration happens
 * in onCreate and is undone on close, on a failed send, on a 101 reply and in onDestroy.
 */
public class IPCSettingRemoteCustom extends Activity implements DataCallback
{
    private TextView		backView	= null;
    private Button			closeButton	= null;
    private Button			saveButton	= null;
    private ListView		listView;
    private CommandAdapter	adapter		= null;
    /**
     * Device picked by loadDevice from the intent id; null when no id is given or none matches. In
     * that case rebuildRows also lists scene items, and the status request and save header are
     * sent without a device mode.
     */
    private CardState		device		= null;

    /**
     * The four mode buttons, each wired to clickListener; their ids decide which of the values 6
     * to 9 goes into mode.
     */
    private RadioButton		mode1Radio;
    private RadioButton		mode2Radio;
    private RadioButton		mode3Radio;
    private RadioButton		mode4Radio;

    private LinearLayout	cmdListLayout;

    /**
     * One key list per mode, filled with four empty lists in onCreate before any reply can be
     * handled; the index is mode minus 6, so mode 6 uses list 0 and mode 9 uses list 3.
     */
    private List<List<KeyRecord2>> cmdLists = new ArrayList<List<KeyRecord2>>();
    /**
     * Set only by the four radio buttons; the default 6 selects the first list until a button is
     * pressed.
     */
    private int				mode		= 6;									//6~9

    /**
     * Rows shown by the list, shared by the adapter, every checkbox listener and the save action;
     * flagOne marks a row as part of the current mode and dataA[0] holds its chosen setting.
     */
    private List<CardSlot> rows = new ArrayList<CardSlot>();

    /**
     * One listener serves the back and close controls, the save button and the four mode radio
     * buttons, dispatching on view id; unknown ids fall to default and do nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.btn_back:
                case R.id.id_btn_close:
                    // Listening stops before finish so no reply is posted to the closing activity.
                    unregisterListener();
                    finish();
                    return;
                case R.id.id_btn_save:
                {
                    // With no rows there is nothing to save, so no confirmation dialog is shown.
                    if(rows.size() == 0)
                    {
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingRemoteCustom.this);
                    builder.setTitle(getText(R.string.txt_action_save));
                    builder.setMessage(getText(R.string.txt_action_save_confirm));
                    // The button labelled OK is set as the negative button and is the one that
                    // saves; the positive button is labelled cancel and does nothing. mode is read
                    // when OK is pressed, not when the dialog opened.
                    builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Saving replaces the selected mode's key list; for mode 8, pos is 2.
                            int pos = mode - 6;
                            for(KeyRecord2 key : cmdLists.get(pos))
                            {
                            }
                            // Clearing first makes the list mirror exactly the flagged rows, so
                            // rows that were unflagged drop out of the saved set.
                            cmdLists.get(pos).clear();
                            for(CardSlot slot : rows)
                            {
                                // Only rows with flagOne set become key records; only index 0 rows
                                // carry their setting byte into serial[0].
                                if(slot.flagOne)
                                {
                                    KeyRecord2 key = new KeyRecord2();
                                    // Each branch's cast relies on slot.index naming the owner's
                                    // type: 0 for CardRecord2, 1 for NameRecord, 2 for CardState;
                                    // any other index adds no key.
                                    if(slot.index == 0)
                                    {
                                        // codeB holds the row's identity and codeA the mode, the
                                        // same fields that rebuildRows and the 381 handler match
                                        // on; the short cast keeps only the low 16 bits.
                                        key.codeB = (short) (((CardRecord2) slot.owner).getSerial());
                                        key.codeA = (short) mode;
                                        key.serial[0] = slot.dataA[0];
                                    }
                                    else if(slot.index == 1)
                                    {
                                        key.codeB = (short) (((NameRecord) slot.owner).minorVersion);
                                        key.codeA = (short) mode;
                                    }
                                    else if(slot.index == 2)
                                    {
                                        key.codeB = (short) (((CardState) slot.owner).getMode());
                                        key.codeA = (short) mode;
                                    }
                                    else
                                    {
                                        continue;
                                    }

                                    cmdLists.get(pos).add(key);
                                }
                            }

                            // 16-byte header followed by one 16-byte record per key
                            int len = cmdLists.get(pos).size() * 16 + 16;
                            // For example, three flagged rows give 3 * 16 + 16 = 64 bytes. The
                            // header copy and each key copy assume toBytes yields no more than 16
                            // bytes, because System.arraycopy throws when the target range runs
                            // past the array.
                            byte[] msg = new byte[len];

                            // The header carries the loaded device's mode, the selected mode in
                            // checksum and the key count in codeB. The 381 handler reads codeB
                            // back as the number of records.
                            MixedRecord cmdState = new MixedRecord();
                            if(device != null)
                                cmdState.total = device.getMode();
                            cmdState.checksum = (short) mode;
                            cmdState.codeB = (short) cmdLists.get(pos).size();
                            byte[] header = cmdState.toBytes();
                            System.arraycopy(header, 0, msg, 0, header.length);

                            // Keys start right after the 16-byte header and take 16 bytes each, so
                            // the second key begins at byte 32.
                            int offset = 16;
                            for(KeyRecord2 key : cmdLists.get(pos))
                            {
                                byte[] array = key.toBytes();
                                System.arraycopy(array, 0, msg, offset, array.length);
                                offset += 16;
                            }

                            // A negative return from the send counts as failure: the IOS_Dialog
                            // activity opens and listening stops. Otherwise nothing is shown here;
                            // a store result is only reported when a 383 reply is handled.
                            if(ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(382, msg, len) < 0)
                            {
                                startActivity(new Intent(IPCSettingRemoteCustom.this, IOS_Dialog.class));
                                unregisterListener();
                            }
                        }
                    });
                    builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                    // show does not block, so the listener returns at once and the save runs later
                    // from the OK callback.
                    builder.create().show();
                    return;
                }
                // Each mode button sets mode to one of 6 to 9 and rebuilds the rows so the
                // checkboxes show that mode's saved keys.
                case R.id.rb_mode1:
                {
                    mode = 6;
                    rebuildRows();
                    return;
                }
                case R.id.rb_mode2:
                {
                    mode = 7;
                    rebuildRows();
                    return;
                }
                case R.id.rb_mode3:
                {
                    mode = 8;
                    rebuildRows();
                    return;
                }
                case R.id.rb_mode4:
                {
                    mode = 9;
                    rebuildRows();
                    return;
                }
                default:
                    return;
            }
        }
    };

    /**
     * Adapter over the shared rows list with no copy of its own, so changes to rows appear after
     * notifyDataSetChanged.
     */
    private class CommandAdapter extends BaseAdapter
    {
        private Context			context		= null;
        private LayoutInflater	inflater	= null;
        private int				selectedIndex	= 0;

        public CommandAdapter(Context context)
        {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount()
        {
            return rows.size();
        }

        @Override
        public Object getItem(int position)
        {
            // A position past the end yields null instead of throwing.
            if(position >= rows.size())
                return null;
            return rows.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0, so rows cannot be told apart by id.
            return 0;
        }

        /**
         * Caches a row's child views on the recycled view through setTag, so findViewById runs
         * only when a row view is first inflated.
         */
        public final class ViewHolder
        {
            public TextView		nameText;
            public CheckBox		enableBox;
            public RelativeLayout advanceLayout;
            public RelativeLayout fanLayout;
            public LinearLayout	onOffLayout;
            public LinearLayout	rgbLayout;
            public CheckBox		fanBox;
            public CheckBox		speedBox;
            public CheckBox		onBox;
            public CheckBox		offBox;
            public CheckBox		stopBox;
            public CheckBox		rgbOffBox;
            public CheckBox		coldBox;
            public CheckBox		warmBox;
            public CheckBox		rgbBox;
        }

        /**
         * Draws one row from its slot: the name, the enable box and, for index 0 rows, an option
         * group chosen by card type and sequence. Every checkbox state comes from flagOne and
         * dataA[0], and every click writes back to the slot and redraws.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final ViewHolder viewHolder;
            final CardSlot slot = (CardSlot) getItem(position);
            // A null convertView means no recycled view is available, so a new row is inflated and
            // its holder is stored as the view's tag.
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.ipc_setting_voice_cmd_item4, null);
                viewHolder = new ViewHolder();
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.enableBox = (CheckBox) convertView.findViewById(R.id.cb_enable);
                viewHolder.advanceLayout = (RelativeLayout) convertView.findViewById(R.id.rl_advance);
                viewHolder.onOffLayout = (LinearLayout) convertView.findViewById(R.id.ll_onOff);
                viewHolder.fanLayout = (RelativeLayout) convertView.findViewById(R.id.rl_fan);
                viewHolder.rgbLayout = (LinearLayout) convertView.findViewById(R.id.ll_rgb);
                viewHolder.fanBox = (CheckBox) convertView.findViewById(R.id.checkbox_fan);
                viewHolder.speedBox = (CheckBox) convertView.findViewById(R.id.checkbox_speed);
                viewHolder.onBox = (CheckBox) convertView.findViewById(R.id.cb_on);
                viewHolder.offBox = (CheckBox) convertView.findViewById(R.id.cb_off);
                viewHolder.stopBox = (CheckBox) convertView.findViewById(R.id.cb_stop);
                viewHolder.rgbOffBox = (CheckBox) convertView.findViewById(R.id.cb_rgbOff);
                viewHolder.coldBox = (CheckBox) convertView.findViewById(R.id.cb_cold);
                viewHolder.warmBox = (CheckBox) convertView.findViewById(R.id.cb_warm);
                viewHolder.rgbBox = (CheckBox) convertView.findViewById(R.id.cb_rgb);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A recycled view may still show the layouts of the row it last displayed, so both
            // option layouts are hidden first and each branch shows only what it needs.
            viewHolder.onOffLayout.setVisibility(View.GONE);
            viewHolder.advanceLayout.setVisibility(View.GONE);
            if(slot.index == 0)
            {
                viewHolder.enableBox.setVisibility(View.VISIBLE);
                CardRecord2 record = (CardRecord2) slot.owner;
                viewHolder.nameText.setText(record.getLabel());
                // These records get setting 1 with no option controls shown; the value is written
                // whenever the row is drawn, so it is in place for save without the user picking
                // anything.
                if((record.getCardTypeUnsigned() == 12 && record.getSequenceUnsigned() == 1) || (record.getSequenceUnsigned() == 9))
                {
                    slot.dataA[0] = 1;
                }
                else if(record.getCardTypeUnsigned() == 4 && record.getSequenceUnsigned() == 0)// fan
                {
                    viewHolder.advanceLayout.setVisibility(View.VISIBLE);
                    viewHolder.fanLayout.setVisibility(View.VISIBLE);
                    viewHolder.rgbLayout.setVisibility(View.GONE);

                    // An unflagged row shows neither choice checked, whatever dataA[0] holds.
                    if(slot.flagOne)
                    {
                        if(slot.dataA[0] != 20)
                        {
                            viewHolder.speedBox.setChecked(false);
                            viewHolder.fanBox.setChecked(true);
                        }
                        else
                        {
                            viewHolder.speedBox.setChecked(true);
                            viewHolder.fanBox.setChecked(false);
                        }
                    }
                    else
                    {
                        viewHolder.speedBox.setChecked(false);
                        viewHolder.fanBox.setChecked(false);
                    }
                }
                else if(record.getCardTypeUnsigned() == 20 && record.getSequenceUnsigned() != 1)// rgb
                {
                    viewHolder.advanceLayout.setVisibility(View.VISIBLE);
                    viewHolder.fanLayout.setVisibility(View.GONE);
                    viewHolder.rgbLayout.setVisibility(View.VISIBLE);
                    viewHolder.rgbOffBox.setVisibility(View.VISIBLE);
                    
                    if(slot.flagOne)
                    {
                        if(slot.dataA[0] == 1)//cold
                        {
                            viewHolder.rgbOffBox.setChecked(false);
                            viewHolder.coldBox.setChecked(true);
                            viewHolder.warmBox.setChecked(false);
                            viewHolder.rgbBox.setChecked(false);
                        }
                        else if(slot.dataA[0] == 2)//warm
                        {
                            viewHolder.rgbOffBox.setChecked(false);
                            viewHolder.coldBox.setChecked(false);
                            viewHolder.warmBox.setChecked(true);
                            viewHolder.rgbBox.setChecked(false);
                        }
                        else if(slot.dataA[0] == 3)//rgb
                        {
                            viewHolder.rgbOffBox.setChecked(false);
                            viewHolder.coldBox.setChecked(false);
                            viewHolder.warmBox.setChecked(false);
                            viewHolder.rgbBox.setChecked(true);
                        }
                        else//off
                        {
                            viewHolder.rgbOffBox.setChecked(true);
                            viewHolder.coldBox.setChecked(false);
                            viewHolder.warmBox.setChecked(false);
                            viewHolder.rgbBox.setChecked(false);
                        }
                    }
                    else
                    {
                        viewHolder.rgbOffBox.setChecked(false);
                        viewHolder.coldBox.setChecked(false);
                        viewHolder.warmBox.setChecked(false);
                        viewHolder.rgbBox.setChecked(false);
                    }
                }
                else
                {
                    // All other index 0 records use the on and off boxes; card type 27 also shows
                    // the stop box.
                    viewHolder.onOffLayout.setVisibility(View.VISIBLE);
                    // Here 1 checks on, 2 checks stop and any other value checks off, which its
                    // listener stores as 0.
                    if(record.getCardTypeUnsigned() == 27)
                    {
                        viewHolder.stopBox.setVisibility(View.VISIBLE);
                        if(slot.flagOne)
                        {
                            if(slot.dataA[0] == 1)// on
                            {
                                viewHolder.onBox.setChecked(true);
                                viewHolder.offBox.setChecked(false);
                                viewHolder.stopBox.setChecked(false);
                            }
                            else if(slot.dataA[0] == 2)// stop
                            {
                                viewHolder.onBox.setChecked(false);
                                viewHolder.offBox.setChecked(false);
                                viewHolder.stopBox.setChecked(true);
                            }
                            else
                            {
                                viewHolder.onBox.setChecked(false);
                                viewHolder.offBox.setChecked(true);
                                viewHolder.stopBox.setChecked(false);
                            }
                        }
                        else
                        {
                            viewHolder.onBox.setChecked(false);
                            viewHolder.offBox.setChecked(false);
                            viewHolder.stopBox.setChecked(false);
                        }
                    }
                    else
                    {
                        // INVISIBLE rather than GONE keeps the stop box's space, so on and off
                        // keep their positions; here 0 checks off and any other value checks on.
                        viewHolder.stopBox.setVisibility(View.INVISIBLE);
                        if(slot.flagOne)
                        {
                            if(slot.dataA[0] == 0)// off
                            {
                                viewHolder.onBox.setChecked(false);
                                viewHolder.offBox.setChecked(true);
                            }
                            else
                            {
                                viewHolder.onBox.setChecked(true);
                                viewHolder.offBox.setChecked(false);
                            }
                        }
                        else
                        {
                            viewHolder.onBox.setChecked(false);
                            viewHolder.offBox.setChecked(false);
                        }
                    }
                }
            }
            else if(slot.index == 2)
            {
                // Index 2 rows show only the CardState name and the enable box; none of the option
                // layouts, which stay hidden from the reset above.
                viewHolder.nameText.setText(((CardState) slot.owner).getName());
            }

            // The enable box always mirrors flagOne, including after an option click has set it.
            if(slot.flagOne)
            {
                viewHolder.enableBox.setChecked(true);
            }
            else
            {
                viewHolder.enableBox.setChecked(false);
            }

            // Each box is tagged with the row's group so its listener can find the slot again by
            // scanning rows; the tags are set again on every getView because recycled views move
            // between rows.
            viewHolder.enableBox.setTag(slot.group);
            viewHolder.speedBox.setTag(slot.group);
            viewHolder.fanBox.setTag(slot.group);
            viewHolder.offBox.setTag(slot.group);
            viewHolder.onBox.setTag(slot.group);
            viewHolder.stopBox.setTag(slot.group);
            viewHolder.rgbBox.setTag(slot.group);
            viewHolder.warmBox.setTag(slot.group);
            viewHolder.coldBox.setTag(slot.group);
            viewHolder.rgbOffBox.setTag(slot.group);

            // Listeners are rebuilt on every getView, so the captured viewHolder and tags belong
            // to the row now shown. Choosing any option also sets flagOne, so picking a setting
            // enables the row.
            viewHolder.speedBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CardSlot slot = null;
                    CheckBox ckBox = (CheckBox) v;
                    // The tag is unboxed from Integer; the first row with a matching group wins,
                    // and no match makes the click a no-op.
                    int group = (Integer) ckBox.getTag();
                    for(CardSlot it : rows)
                    {
                        if(it.group == group)
                        {
                            slot = it;
                            break;
                        }
                    }
                    if(slot == null)
                        return;
                    viewHolder.fanBox.setChecked(false);
                    viewHolder.speedBox.setChecked(true);
                    // 20 is the value the drawing code reads as the speed choice.
                    slot.dataA[0] = 20;
                    slot.flagOne = true;
                    // Redraws from the slot, so the boxes end up matching dataA[0] and flagOne,
                    // not just the direct setChecked calls above.
                    CommandAdapter.this.notifyDataSetChanged();
                }
            });

            viewHolder.fanBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CardSlot slot = null;
                    CheckBox ckBox = (CheckBox) v;
                    int group = (Integer) ckBox.getTag();
                    for(CardSlot it : rows)
                    {
                        if(it.group == group)
                        {
                            slot = it;
                            break;
                        }
                    }
                    if(slot == null)
                        return;

                    viewHolder.speedBox.setChecked(false);
                    viewHolder.fanBox.setChecked(true);
                    // Any value other than 20 draws as the fan choice; 0 is the value stored.
                    slot.dataA[0] = 0;
                    slot.flagOne = true;
                    CommandAdapter.this.notifyDataSetChanged();
                }
            });

            viewHolder.onBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CardSlot slot = null;
                    CheckBox ckBox = (CheckBox) v;
                    int group = (Integer) ckBox.getTag();
                    for(CardSlot it : rows)
                    {
                        if(it.group == group)
                        {
                            slot = it;
                            break;
                        }
                    }
                    if(slot == null)
                        return;

                    viewHolder.offBox.setChecked(false);
                    viewHolder.stopBox.setChecked(false);
                    viewHolder.onBox.setChecked(true);
                    // 1 draws as on for card type 27 rows and for other on/off rows alike.
                    slot.dataA[0] = 1;
                    slot.flagOne = true;
                    CommandAdapter.this.notifyDataSetChanged();
                }
            });

            viewHolder.offBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CardSlot slot = null;
                    CheckBox ckBox = (CheckBox) v;
                    int group = (Integer) ckBox.getTag();
                    for(CardSlot it : rows)
                    {
                        if(it.group == group)
                        {
                            slot = it;
                            break;
                        }
                    }
                    if(slot == null)
                        return;

                    viewHolder.onBox.setChecked(false);
                    viewHolder.offBox.setChecked(true);
                    viewHolder.stopBox.setChecked(false);
                    // 0 draws as off in both on/off variants.
                    slot.dataA[0] = 0;
                    slot.flagOne = true;
                    CommandAdapter.this.notifyDataSetChanged();
                }
            });

            viewHolder.stopBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CardSlot slot = null;
                    CheckBox ckBox = (CheckBox) v;
                    int group = (Integer) ckBox.getTag();
                    for(CardSlot it : rows)
                    {
                        if(it.group == group)
                        {
                            slot = it;
                            break;
                        }
                    }
                    if(slot == null)
                        return;

                    viewHolder.onBox.setChecked(false);
                    viewHolder.offBox.setChecked(false);
                    viewHolder.stopBox.setChecked(true);
                    // 2 draws as stop only for card type 27 rows; other rows would draw it as on.
                    slot.dataA[0] = 2;
                    slot.flagOne = true;
                    CommandAdapter.this.notifyDataSetChanged();
                }
            });

            viewHolder.rgbOffBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CardSlot slot = null;
                    CheckBox ckBox = (CheckBox) v;
                    int group = (Integer) ckBox.getTag();
                    for(CardSlot it : rows)
                    {
                        if(it.group == group)
                        {
                            slot = it;
                            break;
                        }
                    }
                    if(slot == null)
                        return;

                    viewHolder.coldBox.setChecked(false);
                    viewHolder.warmBox.setChecked(false);
                    viewHolder.rgbBox.setChecked(false);
                    viewHolder.rgbOffBox.setChecked(true);
                    // 0 falls to the off branch when drawn, as would any value outside 1 to 3.
                    slot.dataA[0] = 0;
                    slot.flagOne = true;
                    CommandAdapter.this.notifyDataSetChanged();
                }
            });

            viewHolder.coldBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CardSlot slot = null;
                    CheckBox ckBox = (CheckBox) v;
                    int group = (Integer) ckBox.getTag();
                    for(CardSlot it : rows)
                    {
                        if(it.group == group)
                        {
                            slot = it;
                            break;
                        }
                    }
                    if(slot == null)
                        return;

                    viewHolder.rgbOffBox.setChecked(false);
                    viewHolder.warmBox.setChecked(false);
                    viewHolder.rgbBox.setChecked(false);
                    viewHolder.coldBox.setChecked(true);
                    // 1 is the value the drawing code checks first in the four-way group.
                    slot.dataA[0] = 1;
                    slot.flagOne = true;
                    CommandAdapter.this.notifyDataSetChanged();
                }
            });

            viewHolder.warmBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CardSlot slot = null;
                    CheckBox ckBox = (CheckBox) v;
                    int group = (Integer) ckBox.getTag();
                    for(CardSlot it : rows)
                    {
                        if(it.group == group)
                        {
                            slot = it;
                            break;
                        }
                    }
                    if(slot == null)
                        return;

                    viewHolder.rgbOffBox.setChecked(false);
                    viewHolder.coldBox.setChecked(false);
                    viewHolder.rgbBox.setChecked(false);
                    viewHolder.warmBox.setChecked(true);
                    // 2 is read back as the second of the four choices.
                    slot.dataA[0] = 2;
                    slot.flagOne = true;
                    CommandAdapter.this.notifyDataSetChanged();
                }
            });

            viewHolder.rgbBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CardSlot slot = null;
                    CheckBox ckBox = (CheckBox) v;
                    int group = (Integer) ckBox.getTag();
                    for(CardSlot it : rows)
                    {
                        if(it.group == group)
                        {
                            slot = it;
                            break;
                        }
                    }
                    if(slot == null)
                        return;

                    viewHolder.rgbOffBox.setChecked(false);
                    viewHolder.coldBox.setChecked(false);
                    viewHolder.warmBox.setChecked(false);
                    viewHolder.rgbBox.setChecked(true);
                    // 3 is the last explicit value; anything above it draws as off.
                    slot.dataA[0] = 3;
                    slot.flagOne = true;
                    CommandAdapter.this.notifyDataSetChanged();
                }
            });

            viewHolder.enableBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CardSlot slot = null;
                    CheckBox ckBox = (CheckBox) v;
                    int group = (Integer) ckBox.getTag();
                    for(CardSlot it : rows)
                    {
                        if(it.group == group)
                        {
                            slot = it;
                            break;
                        }
                    }
                    if(slot == null)
                        return;

                    // A CheckBox toggles its own checked state before the click listener runs, so
                    // isChecked already holds the new choice. Unchecking keeps dataA[0], so
                    // re-enabling restores the last setting.
                    slot.flagOne = ckBox.isChecked();
                    CommandAdapter.this.notifyDataSetChanged();
                }
            });

            return convertView;
        }

    }

    /**
     * Builds the rows again from scratch and reapplies the selected mode's saved keys; runs on
     * every mode change and after each 381 reply.
     */
    private void rebuildRows()
    {
        if(!rows.isEmpty())
        {
            for(CardSlot slot : rows)
            {
            }
            // Clearing drops all flags and settings held in the old slots, so state comes back
            // only from cmdLists.
            rows.clear();
        }
        // A running counter shared by both sources, so every added row gets a distinct first
        // constructor argument.
        int index = 0;
        if(!ActivityMain.pendingMessages.isEmpty())
        {
            for(CardRecord2 it : ActivityMain.pendingMessages)
            {
                // Records of these card types never get a row; onCreate uses the same filter.
                if(it.getCardTypeUnsigned() == 29 || it.getCardTypeUnsigned() == 35 || it.getCardTypeUnsigned() == 41 || it.getCardTypeUnsigned() == 37
                        || it.getCardTypeUnsigned() == 190 || it.getCardTypeUnsigned() == 191 || it.getCardTypeUnsigned() == 192)
                {
                    continue;
                }
                rows.add(new CardSlot(index++, 0, it));
            }
 
        }
        // Scene items are listed only when no device was loaded from the intent.
        if(device == null)
        {
            if(ActivityLiveView_v3.currentDevice2.sceneItems != null && !ActivityLiveView_v3.currentDevice2.sceneItems.isEmpty())
            {
                for(CardState it : ActivityLiveView_v3.currentDevice2.sceneItems)
                {
                    // Protocol 102 items qualify only when their kind is not 2; protocols 101, 113
                    // and 180 qualify with any kind.
                    if((it.getProtocol() == 102 && it.getKind() != 2)
                            || it.getProtocol() == 101
                            || it.getProtocol() == 113
                            || it.getProtocol() == 180)
                    {
                        rows.add(new CardSlot(index++, 2, it));
                    }
                }
            }
        }
        
        for(CardSlot slot : rows)
        {

            // key is the identity that save stores in codeB: the serial for index 0 rows and
            // getMode for index 2 rows; other rows keep 0.
            int key = 0;
            if(slot.index == 0)
            {
                key = ((CardRecord2) slot.owner).getSerial();
            }
            else if(slot.index == 2)
            {
                key = ((CardState) slot.owner).getMode();
            }

            int pos = mode - 6;
            // The first match wins. For example, in mode 7 (list 1) a key with codeB 5 and
            // serial[0] 3 enables the row whose key is 5 with setting 3.
            for(KeyRecord2 it : cmdLists.get(pos))
            {
                if(it.codeB == key)
                {
                    slot.flagOne = true;
                    slot.dataA[0] = it.serial[0];
                    break;
                }
            }

        }

        // adapter is only set when initViews got past its early return.
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends command 380 with a StatusRecord2 whose status is -1 and whose recordId holds the
     * loaded device's mode when there is one. The send result is not checked; any reply arrives
     * through onDataReceived.
     */
    private void requestStatus()
    {
        StatusRecord2 info = new StatusRecord2();
        if(device != null)
            info.recordId = device.getMode();
        info.status = ((short) -1);
        byte[] msg = info.toBytes();
        ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(380, msg, msg.length);
    }

    /**
     * Looks up and wires the views of setting_remote_custom; the back control is always wired
     * first.
     */
    protected void initViews()
    {
        backView = (TextView) findViewById(R.id.btn_back);
        backView.setTypeface(ActivityMain.typeface);
        backView.setOnClickListener(clickListener);

        cmdListLayout = (LinearLayout) findViewById(R.id.ll_cmd_list);
        // Without ll_cmd_list the method returns here, before the list, radios, adapter and
        // buttons are set.
        if(cmdListLayout == null)
            return;

        listView = (ListView) findViewById(R.id.lv_custom);

        mode1Radio = (RadioButton) findViewById(R.id.rb_mode1);
        mode1Radio.setOnClickListener(clickListener);
        mode2Radio = (RadioButton) findViewById(R.id.rb_mode2);
        mode2Radio.setOnClickListener(clickListener);
        mode3Radio = (RadioButton) findViewById(R.id.rb_mode3);
        mode3Radio.setOnClickListener(clickListener);
        mode4Radio = (RadioButton) findViewById(R.id.rb_mode4);
        mode4Radio.setOnClickListener(clickListener);

        adapter = null;
        adapter = new CommandAdapter(this);
        // The adapter reads rows live, so rows filled after this call still show once the list
        // lays out or is notified.
        listView.setAdapter(adapter);

        closeButton = (Button) findViewById(R.id.id_btn_close);
        closeButton.setOnClickListener(clickListener);

        saveButton = (Button) findViewById(R.id.id_btn_save);
        saveButton.setOnClickListener(clickListener);
    }

    /**
     * Finds the scene item whose getMode equals the intent_device_id extra. The default -1, or any
     * id of 0 or less, skips the search and leaves device null, as does an id with no match.
     */
    protected void loadDevice()
    {
        device = null;
        int id = getIntent().getIntExtra("intent_device_id", -1);
        if(id > 0)
        {
            // Requires currentDevice2 and its sceneItems to be non-null whenever a positive id is
            // passed.
            for(CardState it : ActivityLiveView_v3.currentDevice2.sceneItems)
            {
                if(it.getMode() == id)
                {
                    device = it;
                    break;
                }
            }
        }
    }

    /**
     * Does nothing without a current device, so no callbacks arrive in that case.
     */
    protected void registerListener()
    {
        if(ActivityLiveView_v3.currentDevice2 == null)
            return;
        ActivityLiveView_v3.currentDevice2.addDataListener(this);
    }

    /**
     * Reached from close, a failed send, a 101 reply and onDestroy, so it can run more than once
     * per activity.
     */
    protected void unregisterListener()
    {
        if(ActivityLiveView_v3.currentDevice2 == null)
            return;
        ActivityLiveView_v3.currentDevice2.removeDataListener(this);
    }

    /**
     * loadDevice runs before anything reads device, and the four key lists exist before
     * registerListener. Registering before requestStatus means a reply to the request can be
     * received.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
            super.onCreate(savedInstanceState);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.setting_remote_custom);

            device = null;
            loadDevice();
            initViews();

            // Exactly four lists, matching modes 6 to 9; mode - 6 and the 381 handler index 0 to
            // 3.
            for(int i = 0; i < 4; ++i)
            {
                List<KeyRecord2> keys = new ArrayList<KeyRecord2>();
                cmdLists.add(keys);
            }

            // The initial rows hold only filtered pending records with no saved flags applied;
            // scene items and saved settings come through rebuildRows once a 381 reply arrives or
            // a mode button is pressed.
            rows.clear();
            if(!rows.isEmpty())
            {
                for(CardSlot slot : rows)
                {
                }
                rows.clear();
            }
            if(!ActivityMain.pendingMessages.isEmpty())
            {
                int index = 0;
                for(CardRecord2 it : ActivityMain.pendingMessages)
                {
                    if(it.getCardTypeUnsigned() == 29 || it.getCardTypeUnsigned() == 35 || it.getCardTypeUnsigned() == 41 || it.getCardTypeUnsigned() == 37
                            || it.getCardTypeUnsigned() == 190 || it.getCardTypeUnsigned() == 191 || it.getCardTypeUnsigned() == 192)
                    {
                        continue;
                    }
                    rows.add(new CardSlot(index++, 0, it));
                }
 
            }

            registerListener();
            requestStatus();
    }

    @Override
    protected void onDestroy()
    {
        // Listening stops before the activity goes away so the connection holds no callback to it.
        unregisterListener();
        super.onDestroy();
    }

    /**
     * Created while the activity is constructed, so the no-argument Handler runs on that thread's
     * Looper, the main thread, where views and the shared lists are touched.
     */
    private Handler messageHandler = new Handler()
                                   {
                                       @Override
                                       public void handleMessage(android.os.Message msg)
                                       {
                                           // The payload travels in the message bundle under
                                           // "data" and stays null when onDataReceived got no
                                           // bytes.
                                           byte[] data = null;
                                           Bundle bundle = msg.getData();
                                           if(bundle != null)
                                               data = bundle.getByteArray("data");

                                           switch (msg.what)
                                           {
                                               // Handled like a failed send: the IOS_Dialog
                                               // activity opens and listening stops.
                                               case 101:
                                               {
                                                   startActivity(new Intent(IPCSettingRemoteCustom.this, IOS_Dialog.class));
                                                   unregisterListener();
                                                   break;
                                               }
                                               case 381:
                                               {
                                                   // A reply shorter than the 16-byte header is
                                                   // ignored, and the key lists keep their old
                                                   // contents.
                                                   if(data == null || data.length < 16)
                                                       break;
                                                   MixedRecord cmdState = new MixedRecord(data, 0);

                                                   // All four lists are cleared because one reply
                                                   // carries the keys for every mode.
                                                   for(int i = 0; i < 4; ++i)
                                                   {
                                                       cmdLists.get(i).clear();
                                                   }

                                                   int index = 16;
                                                   // codeB from the header gives the record count, and
                                                   // the bounds check stops early on short data. For
                                                   // example, 48 bytes with codeB 3 yield two records,
                                                   // at offsets 16 and 32, since a third would need 64
                                                   // bytes.
                                                   for(int i = 0; i < cmdState.codeB; ++i)
                                                   {
                                                       if(index + 16 > data.length)
                                                           break;
                                                       KeyRecord2 keyInfo = new KeyRecord2(data, index);
                                                       index += 16;
                                                        
                                                        // codeA picks the list, with 6 to 9 going to lists 0
                                                        // to 3; records with any other codeA are dropped.
                                                        if(keyInfo.codeA == 6)
                                                        {
                                                            cmdLists.get(0).add(keyInfo);
                                                        }
                                                        else if(keyInfo.codeA == 7)
                                                        {
                                                            cmdLists.get(1).add(keyInfo);
                                                        }
                                                        else if(keyInfo.codeA == 8)
                                                        {
                                                            cmdLists.get(2).add(keyInfo);
                                                        }
                                                        else if(keyInfo.codeA == 9)
                                                        {
                                                            cmdLists.get(3).add(keyInfo);
                                                        }
                                                   }

                                                   // rebuildRows already notifies the adapter, so the
                                                   // next call only redraws again.
                                                   rebuildRows();
                                                   adapter.notifyDataSetChanged();

                                                   break;
                                               }
                                               case 383:
                                               {
                                                   StatusRecord2 info = null;
                                                   // Data shorter than 8 bytes shows no dialog.
                                                   if(data == null || data.length < 8)
                                                       break;

                                                   info = new StatusRecord2(data, 0);
                                                   AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingRemoteCustom.this);
                                                   // modeA 0 is reported as success and any other value
                                                   // as failure.
                                                   builder.setMessage(info.modeA == 0 ? R.string.Store_Success : R.string.Store_Failed);
                                                   builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
                                                   {
                                                       public void onClick(DialogInterface dialog, int which)
                                                       {
                                                       }
                                                   });
                                                   builder.show();
                                                   break;
                                               }
                                           }
                                           super.handleMessage(msg);
                                       }
                                   };

    /**
     * Forwards every callback to messageHandler so all handling runs on the handler's thread. what
     * and the sender go into the Message, and the bytes are attached only when non-null.
     */
    @Override
    public void onDataReceived(int what, Object sender, byte[] data)
    {
        android.os.Message msg = messageHandler.obtainMessage();
        msg.what = what;
        msg.obj = sender;
        if(data != null)
        {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        messageHandler.sendMessage(msg);
    }
}
