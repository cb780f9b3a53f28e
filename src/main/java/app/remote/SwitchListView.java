/*
 * Builds the switch list in the live view. SwitchListView binds the list widgets, and
 * createAdapter makes a SwitchAdapter that draws one row per CardRecord2 from the session's
 * liveChannels (type 0) or liveSubChannels (type 1), filtered by scene while view mode is 5. Row
 * buttons keep the record serial in their view tag, and their listeners look the record up again
 * at tap time. They then open a settings page through the live view or send a 20-byte command with
 * code 154 through sendIoCtrlRaw. Duration dialog positions and raw duration bytes are converted
 * in both directions here.
 */
package app.remote;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.CardRecord2;

public class SwitchListView {
    /**
     * Supplies the view mode and scene state used for filtering, receives the adapter, and opens
     * settings pages from row buttons.
     */
    private ActivityLiveView_v3 liveView ;

    /**
     * Gives the 150 ms buzz on row button taps.
     */
    private Vibrator vibrator;
    /**
     * Holds the record lists that rows are drawn from and sends commands. When it is null the
     * adapter reports no rows, and the handlers that check it return early.
     */
    private DeviceSession controller;
    private Context context ;
    private ListView listView;
    /**
     * Applied to the power and scene labels when a row view is first inflated.
     */
    private Typeface typeface ;
    private TextView nameView;

    /**
     * This accessor and the two that follow let DurationClickListener and
     * DurationItemClickListener reach private state of the owning list from the same package.
     */
    static DeviceSession getController(SwitchListView view) {
        return view.controller;
    }

    static Context getContext(SwitchListView view) {
        return view.context;
    }

    static int toRawDuration(SwitchListView view, int index) {
        return view.indexToRaw(index);
    }

    /**
     * Positions 0 to 2 map to the special raw values 0, 251 and 252. From position 3 onward the
     * raw value counts 15-second steps; for example, position 9 gives 40, and 40 × 15 = 600 s.
     * Positions outside 0 to 15 return 0.
     */
    private int indexToRaw(final int index) {
        switch (index) {
            case 0:
                return 0;
            case 1:
                return 251;
            case 2:
                return 252;
            case 3: // 15s
                return 1;
            case 4: // 30s
                return 2;
            case 5: // 45s
                return 3;
            case 6: // 60s
                return 4;
            case 7: // 3min
                return 12;
            case 8: // 5min
                return 20;
            case 9: // 10 min
                return 40;
            case 10: // 15 min
                return 60;
            case 11: // 20 min
                return 80;
            case 12: // 30 min
                return 120;
            case 13: // 40 min
                return 160;
            case 14: // 50 min
                return 200;
            case 15: // 60 min
                return 240;
        }

        return 0;
    }
    /**
     * Reverses indexToRaw when a row is drawn. Raw values that fall between list steps round up to
     * the next longer step. Example: raw 13 gives 195 s, which is above 180 and at most 300, so it
     * maps to index 8; raw 20 gives 300 s, also index 8.
     */
    private int rawToIndex(final byte raw) {
        int index = 0;

        // Masking undoes sign extension, so a byte that holds 251 compares as 251 and not as -5.
        int raw_int = (int) (raw&0x00ff);
        if (raw_int == 0) {
            index = 0;
            return index;
        }

        if (raw_int == 251) {
            index = 1;
            return index;
        }

        if (raw_int == 252) {
            index = 2;
            return index;
        }

        // raw value counts 15-second steps
        int display_seconds = raw_int*15;
        if (display_seconds==0) {
            index = 0;
            return index;
        } else if (display_seconds == 15) {
            index = 3;
            return index;
        } else if (display_seconds == 30) {
            index = 4;
            return index;
        } else if (display_seconds == 45) {
            index = 5;
            return index;
        } else if (display_seconds == 60) {
            index = 6;
            return index;
        } else if (display_seconds <= 3*60) {
            index = 7;
            return index;
        } else if (display_seconds <= 5*60) {
            index = 8;
            return index;
        } else if (display_seconds <= 10*60) {
            index = 9;
            return index;
        } else if (display_seconds <= 15*60) {
            index = 10;
            return index;
        } else if (display_seconds <= 20*60) {
            index = 11;
            return index;
        } else if (display_seconds <= 30*60) {
            index = 12;
            return index;
        } else if (display_seconds <= 40*60) {
            index = 13;
            return index;
        } else if (display_seconds <= 50*60) {
            index = 14;
            return index;
        } else if (display_seconds <= 60*60) {
            index = 15;
            return index;
        }
        // Raw values above 240, other than 251 and 252, exceed 3600 s and fall through to index 0.
        // For example, raw 241 gives 3615 s.
        return index;
    }


    /**
     * The context must provide the vibrator service. The passed view must contain R.id.list_view
     * and may contain R.id.tv_list_name. The session may be null, and the adapter copes with that.
     */
    public SwitchListView(Context context, ActivityLiveView_v3 main, DeviceSession controller, View listView, Typeface typeface) {
        this.context = context ;
        this.liveView = main;
        this.controller = controller;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.typeface = typeface;
        bindViews(listView);
    }

    /**
     * The title view is optional and is left alone when the layout lacks it.
     */
    private void bindViews(View listView) {
        this.listView = (ListView) listView.findViewById(R.id.list_view);

        nameView = (TextView) listView.findViewById(R.id.tv_list_name);
        if (nameView != null)
            nameView.setText(context.getText(R.string.fsk_switch_list));
    }

    /**
     * channel becomes the adapter's list type: 0 draws liveChannels and 1 draws liveSubChannels.
     * The adapter is registered with the live view through setEventAdapter before it is returned.
     */
    public BaseAdapter createAdapter(int channel) {
        BaseAdapter adapter = new SwitchAdapter(channel);

        liveView.setEventAdapter(adapter);

        return adapter;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Keeps no copy of the records. Counts and items are read from the session's lists on every
     * call, so a redraw reflects their current contents.
     */
    class SwitchAdapter extends BaseAdapter {
        /**
         * Exposes the outer list to the duration listeners in the same package.
         */
        final SwitchListView list = SwitchListView.this;
        private int listType = 0;
        private LayoutInflater myInflater;
        private int selectedIndex = -1;
        private int pendingIndex = -1;

        private String[] labels = null;
        /**
         * One listener serves the duration label of every row. Rows are told apart by the serial
         * in the label's tag.
         */
        private View.OnClickListener durationClickListener = new DurationClickListener(this);

        public SwitchAdapter(int channel) {
            this.listType = channel;
            myInflater = LayoutInflater.from(context);
        }

        int getListType() {
            return listType;
        }

        /**
         * In view mode 5 with a scene state of 0 or more, only records whose unsigned index equals
         * that state are counted; otherwise the whole list is counted. Example: with scene state 2
         * and records indexed 2, 0, 2 the count is 2. List types other than 0 and 1 give 0.
         */
        @Override
        public int getCount() {
            if (controller == null) return 0;

            if (liveView.getViewMode() == 5 && liveView.getSceneModeState() >= 0) {
                int count = 0;
                if (listType == 0) {
                    for (CardRecord2 zi : controller.liveChannels) {
                        if (zi.getIndexUnsigned() == liveView.getSceneModeState())
                            count++;
                    }
                }

                if (listType == 1) {
                    for (CardRecord2 zi : controller.liveSubChannels) {
                        if (zi.getIndexUnsigned() == liveView.getSceneModeState())
                            count++;
                    }
                }

                return count;

            } else {
                if (listType == 0) {
                    return controller.liveChannels.size();
                }

                if (listType == 1) {
                    return controller.liveSubChannels.size();
                }
            }

            return 0;
        }

        /**
         * Walks the same filter as getCount, so position n is the n-th matching record. Outside
         * filter mode it indexes the list directly. Returns null when there is no session, when
         * the list type is unknown, or when the position passes the last match.
         */
        @Override
        public Object getItem(int position) {
            if (controller == null) return null;

            if (listType == 0) {
                if (liveView.getViewMode() == 5 && liveView.getSceneModeState() >= 0) {
                    int index = 0;

                    for (CardRecord2 zi : controller.liveChannels) {
                        if (zi.getIndexUnsigned() == liveView.getSceneModeState()) {
                            if (index == position) return zi;
                            index++;
                        }
                    }

                } else {
                    return controller.liveChannels.get(position);
                }

            }

            if (listType == 1) {
                if (liveView.getViewMode() == 5 && liveView.getSceneModeState() >= 0) {
                    int index = 0;

                    for (CardRecord2 zi : controller.liveSubChannels) {
                        if (zi.getIndexUnsigned() == liveView.getSceneModeState()) {
                            if (index == position) return zi;
                            index++;
                        }
                    }

                } else {
                    return controller.liveSubChannels.get(position);
                }
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses a recycled row view through the ViewHolder kept in its tag, then rebinds every
         * view and listener from the record at this position. The row layout depends on the
         * record: card types 190 to 192, type 7 with sequence 100 to 111, or the standard switch
         * row.
         */
        @Override
        @TargetApi(16)
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            CardRecord2 record = (CardRecord2) getItem(position);

            // Child views are looked up, styled and given the shared duration listener once per
            // inflated row. Everything below the else is rebound on every call.
            if (convertView == null) {
                convertView = myInflater.inflate(R.layout.lv_switch_ctrl_item3, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
                holder.secondaryNameView = (TextView) convertView.findViewById(R.id.item_name1);
                holder.powerOnView = (TextView) convertView.findViewById(R.id.item_power_on);
                holder.powerOnView.setTypeface(typeface);
                holder.powerOffView = (TextView) convertView.findViewById(R.id.item_power_off);
                holder.powerOffView.setTypeface(typeface);
                holder.signalIcon = (ImageView) convertView.findViewById(R.id.item_icon_signal);
                holder.timeIcon = (ImageView) convertView.findViewById(R.id.item_icon_time);
                holder.sceneOnView = (TextView) convertView.findViewById(R.id.item_icon_scene_on);
                holder.sceneOnView.setTypeface(typeface);
                holder.sceneOffView = (TextView) convertView.findViewById(R.id.item_icon_scene_off);
                holder.sceneOffView.setTypeface(typeface);

                holder.durationView = (TextView) convertView.findViewById(R.id.tv_duration);
                holder.durationView.setOnClickListener(durationClickListener);

                holder.iconsLayout = (LinearLayout) convertView.findViewById(R.id.ll_icons);
                holder.iconsLayout.setVisibility(View.GONE);

                // The seek bar area is hidden whenever the layout has one.
                RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.rl_lamp_item_seekbar);
                if (rl != null) rl.setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // These two views are reset on every bind because a recycled view may still show the
            // state of an earlier row. Only the standard branch makes the icons visible again, and
            // only type 7 with sequence 25 shows the duration label.
            holder.durationView.setVisibility(View.INVISIBLE);
            holder.iconsLayout.setVisibility(View.GONE);

            // Card types 190, 191 and 192 put the label in the secondary name view and show both
            // power buttons. Their power taps go to AcPowerCommander instead of the generic
            // command.
            if (record.getCardTypeUnsigned() == 190 || record.getCardTypeUnsigned()==191 || record.getCardTypeUnsigned()==192) {
                holder.secondaryNameView.setVisibility(View.VISIBLE);
                holder.powerOnView.setVisibility(View.VISIBLE);
                holder.powerOffView.setVisibility(View.VISIBLE);
                holder.powerOnView.setText(R.string.ifont_lv_switch_all_on);
                holder.powerOffView.setText(R.string.ifont_lv_switch_all_off);
                holder.nameView.setVisibility(View.INVISIBLE);
                holder.icon.setVisibility(View.INVISIBLE);
                holder.signalIcon.setVisibility(View.INVISIBLE);
                holder.timeIcon.setVisibility(View.VISIBLE);

                holder.icon.setImageResource(R.drawable.switch_on);
                holder.secondaryNameView.setText(record.getLabel());
            }
            else if (record.getCardTypeUnsigned() == 7 && (record.getSequenceUnsigned()==100 || record.getSequenceUnsigned()==101 ||
                        record.getSequenceUnsigned()==102 || record.getSequenceUnsigned()==103 || record.getSequenceUnsigned()==104 ||
                        record.getSequenceUnsigned()==105 || record.getSequenceUnsigned()==106 || record.getSequenceUnsigned()==107 ||
                        record.getSequenceUnsigned()==108 || record.getSequenceUnsigned()==109 || record.getSequenceUnsigned()==110 ||
                        record.getSequenceUnsigned()==111)) {
                // Type 7 records with sequence 100 to 111 use the same two-button layout with
                // selected and unselected texts. Their power taps also set the local status to 1
                // or 2 when they send.
                holder.secondaryNameView.setVisibility(View.VISIBLE);
                holder.powerOnView.setVisibility(View.VISIBLE);
                holder.powerOffView.setVisibility(View.VISIBLE);
                holder.powerOnView.setText(R.string.ifont_lv_switch_selected);
                holder.powerOffView.setText(R.string.ifont_lv_switch);
                holder.signalIcon.setVisibility(View.INVISIBLE);
                holder.secondaryNameView.setText(record.getLabel());
                holder.nameView.setVisibility(View.INVISIBLE);
                holder.icon.setVisibility(View.INVISIBLE);
                holder.timeIcon.setVisibility(View.VISIBLE);
            }
            else {
                // Standard switch row: the name, icon and signal icon are shown, and the icon
                // image follows the record's on or off state.
                holder.secondaryNameView.setVisibility(View.INVISIBLE);
                holder.powerOnView.setVisibility(View.INVISIBLE);
                holder.powerOffView.setVisibility(View.INVISIBLE);
                holder.nameView.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.iconsLayout.setVisibility(View.VISIBLE);
                holder.signalIcon.setVisibility(View.VISIBLE);
                holder.timeIcon.setVisibility(View.VISIBLE);
                holder.nameView.setText(record.getLabel());

                // Status 2 or 0, or a last-result low byte of 0, shows sw_on. Status 1 shows
                // sw_off only when that low byte is not 0.
                if (record.getStatusByte() == 2 || record.getStatusByte() == 0 || (byte) (record.getLastResult()) == 0) {
                    holder.icon.setImageResource(R.drawable.sw_on);
                }
                else if (record.getStatusByte() == 1) {
                    holder.icon.setImageResource(R.drawable.sw_off);
                }

                // Scene label text size steps with screen width in pixels. Below 720 it uses 50
                // px, below 1080 it uses 70 px, and at 1080 or wider it uses 100 px.
                if (ActivityMain.screenWidth < 720) {
                    holder.sceneOnView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50);
                    holder.sceneOffView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50);
                }
                else if (ActivityMain.screenWidth < 1080) {
                    holder.sceneOnView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 70);
                    holder.sceneOffView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 70);
                }
                else {
                    holder.sceneOnView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 100);
                    holder.sceneOffView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 100);
                }

                // The scene button listeners read the serial back from these tags.
                holder.sceneOnView.setTag(record.getSerial());
                holder.sceneOffView.setTag(record.getSerial());

            }

            // Only type 7 records with sequence 25 show the duration label.
            if (record.getCardTypeUnsigned() == 7 && record.getSequenceUnsigned()==25)
                                holder.durationView.setVisibility(View.VISIBLE);

            // The signal icon follows the low byte of the last result. Values 0 to 3 pick rising
            // wifi levels, 0x64 and 0x65 also show the empty icon, and any other value shows the
            // full icon.
            if ((byte) record.getLastResult() == 0x00) {
                holder.signalIcon.setImageResource(R.drawable.wifi_00);
            }
            else if ((byte) record.getLastResult() == 0x01)
                holder.signalIcon.setImageResource(R.drawable.wifi_20);
            else if ((byte) record.getLastResult() == 0x02)
                holder.signalIcon.setImageResource(R.drawable.wifi_40);
            else if ((byte) record.getLastResult() == 0x03)
                holder.signalIcon.setImageResource(R.drawable.wifi_80);
            else if ((byte) record.getLastResult() == 0x64 ||(byte) record.getLastResult() == 0x65)
                holder.signalIcon.setImageResource(R.drawable.wifi_00);
            else
                holder.signalIcon.setImageResource(R.drawable.wifi_full);

            // The on-scene text comes from altIndexA only when the busy flag is set and the index
            // is not -1. Values without a case keep the label's current text.
            if (record.isBusyFlag() && record.getAltIndexA() != -1) {
                switch (record.getAltIndexA()) {
                    case 0: holder.sceneOnView.setText(R.string.ifont_lv_sce_cust1); break;
                    case 1: holder.sceneOnView.setText(R.string.ifont_lv_sce_cust5); break;
                    case 3: holder.sceneOnView.setText(R.string.ifont_lv_alarm_arm_out); break;
                    case 4: holder.sceneOnView.setText(R.string.ifont_lv_alarm_disarm); break;
                    case 7: holder.sceneOnView.setText(R.string.ifont_lv_sce_cust2); break;
                    case 8: holder.sceneOnView.setText(R.string.ifont_lv_sce_cust3); break;
                    case 9: holder.sceneOnView.setText(R.string.ifont_lv_sce_cust4); break;
                    case 10: holder.sceneOnView.setText(R.string.ifont_lv_sce_allon); break;
                    case 11: holder.sceneOnView.setText(R.string.ifont_lv_sce_alloff); break;
                    case 254: holder.sceneOnView.setText(R.string.ifont_lv_sce_cust6); break;
                    case 255: holder.sceneOnView.setText(R.string.ifont_lv_sce_unset); break;
                    default: break;
                }
            }
            else
                holder.sceneOnView.setText(R.string.ifont_lv_sce_unset);

            // The off-scene text uses the same table, reading altIndexB and gated by the altIndexA
            // flag.
            if (record.isAltIndexAFlag() && record.getAltIndexB() != -1) {
                switch (record.getAltIndexB()) {
                    case 0: holder.sceneOffView.setText(R.string.ifont_lv_sce_cust1); break;
                    case 1: holder.sceneOffView.setText(R.string.ifont_lv_sce_cust5); break;
                    case 3: holder.sceneOffView.setText(R.string.ifont_lv_alarm_arm_out); break;
                    case 4: holder.sceneOffView.setText(R.string.ifont_lv_alarm_disarm); break;
                    case 7: holder.sceneOffView.setText(R.string.ifont_lv_sce_cust2); break;
                    case 8: holder.sceneOffView.setText(R.string.ifont_lv_sce_cust3); break;
                    case 9: holder.sceneOffView.setText(R.string.ifont_lv_sce_cust4); break;
                    case 10: holder.sceneOffView.setText(R.string.ifont_lv_sce_allon); break;
                    case 11: holder.sceneOffView.setText(R.string.ifont_lv_sce_alloff); break;
                    case 254: holder.sceneOffView.setText(R.string.ifont_lv_sce_cust6); break;
                    case 255: holder.sceneOffView.setText(R.string.ifont_lv_sce_unset); break;
                    default: break;
                }
            }
            else
                holder.sceneOffView.setText(R.string.ifont_lv_sce_unset);

            // This tag carries the serial to DurationClickListener.
            holder.durationView.setTag(record.getSerial());
            // Converts the stored raw duration back to a dialog position. Positions 14 and 15 are
            // not taken from VALVE_DURATION_STR; they show txt_valve_water_no_dur instead.
            // Example: raw 200 gives 3000 s, which is index 14, so the no-duration text appears.
            int level =  rawToIndex(record.getPairYFirst());
            String display;
            if (level <= 13) {
                display = ActivityLiveView_v3.instance.getResources().getStringArray(R.array.VALVE_DURATION_STR)[level];
            } else {
                display = ActivityLiveView_v3.instance.getResources().getString(R.string.txt_valve_water_no_dur);
            }

            holder.durationView.setText(display);

            // Listeners are created on every bind. They find the record by the tagged serial at
            // tap time, so they act on the record that holds that serial at that moment.
            holder.sceneOnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int serial = (int) v.getTag();

                    if (controller == null) return;

                    CardRecord2 zi = null;
                    if (SwitchAdapter.this.listType == 0) {
                        for (CardRecord2 z : controller.liveChannels) {
                            if (z.getSerial() == serial) {
                                zi = z;
                                break;
                            }
                        }
                    }
                    else {
                        for (CardRecord2 z : controller.liveSubChannels) {
                            if (z.getSerial() == serial) {
                                zi = z;
                                break;
                            }
                        }
                    }

                    // A serial that is no longer in the list opens nothing. The on-scene button
                    // passes 0 where the off-scene button below passes 1.
                    if (zi == null) return;

                    liveView.openSettingsPage(context, liveView, 1, serial, 0, 0, null);
                }
            });

            holder.sceneOffView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int serial = (int) v.getTag();

                    CardRecord2 zi = null;
                    if (controller == null) return;

                    if (SwitchAdapter.this.listType == 0) {
                        for (CardRecord2 z : controller.liveChannels) {
                            if (z.getSerial() == serial) {
                                zi = z;
                                break;
                            }
                        }
                    }
                    else {
                        for (CardRecord2 z : controller.liveSubChannels) {
                            if (z.getSerial() == serial) {
                                zi = z;
                                break;
                            }
                        }
                    }

                    if (zi == null) return;

                    liveView.openSettingsPage(context, liveView, 1, serial, 1, 0, null);

                }
            });

            holder.icon.setTag(record.getSerial());
            // A long press toggles the switch directly: status 1 becomes 2, and any other status
            // becomes 1. The record is updated locally first, and the command is sent without the
            // confirm dialog that a short tap may use.
            holder.icon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    vibrator.vibrate(150);

                    int serial = (int) v.getTag();
                    CardRecord2 z = null;

                    if (controller == null)
                        return true;

                    if (SwitchAdapter.this.listType == 0) {
                        for (CardRecord2 zi : controller.liveChannels) {
                            if (zi.getSerial() == serial) {
                                z = zi;
                                break;
                            }
                        }
                    }
                    else {
                        for (CardRecord2 zi : controller.liveSubChannels) {
                            if (zi.getSerial() == serial) {
                                z = zi;
                                break;
                            }
                        }
                    }

                    if (z == null)
                        return true;

                    // The payload is 20 bytes: the four bytes from intToLeBytes of the serial, one
                    // status byte, then 15 zero bytes. Example: a toggle from status 1 writes
                    // those four bytes, then 0x02, then fifteen zeros.
                    ByteArrayOutputStream filter = new ByteArrayOutputStream();

                    filter.write(ActivityMain.intToLeBytes(z.getSerial()), 0, 4);
                    int status = z.getStatusByte() == 1 ? 2 : 1;
                    z.setStatusFromShort((short) status);
                    filter.write(new byte[]{(byte) status}, 0, 1);
                    byte n = (byte) 0x00;
                    for (int i=0; i<15; i++) {
                        filter.write(new byte[]{(byte) n}, 0, 1);
                    }
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    controller.sendIoCtrlRaw(154, filter.toByteArray(), filter.toByteArray().length);
                    return true;
                }
            });

            // A short tap computes the same toggled status but does not update the record; it only
            // logs the new status before sending.
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrator.vibrate(150);

                    int serial = (int) v.getTag();
                    CardRecord2 z = null;
                    if (controller == null)
                        return;

                    if (SwitchAdapter.this.listType == 0) {
                        for (CardRecord2 zi : controller.liveChannels) {
                            if (zi.getSerial() == serial) {
                                z = zi;
                                break;
                            }
                        }
                    }
                    else {
                        for (CardRecord2 zi : controller.liveSubChannels) {
                            if (zi.getSerial() == serial) {
                                z = zi;
                                break;
                            }
                        }
                    }

                    if (z == null)
                        return;

                    ByteArrayOutputStream filter = new ByteArrayOutputStream();

                    filter.write(ActivityMain.intToLeBytes(z.getSerial()), 0, 4);
                    int status = z.getStatusByte() == 1 ? 2 : 1;
                    Log.i("onClick", z.getLabel() + " set to " + status);
                    filter.write(new byte[]{(byte) status}, 0, 1);
                    byte n = (byte) 0x00;
                    for (int i=0; i<15; i++) {
                        filter.write(new byte[]{(byte) n}, 0, 1);
                    }
                    // When the last result is 0x64 or 0x65, the built payload goes to
                    // FskConfirmDialog instead of being sent straight away.
                    if (z.getLastResult() ==  0x64 ||(byte) z.getLastResult() == 0x65) {
                        FskConfirmDialog confirmDialog = new FskConfirmDialog(context, controller, liveView);
                        confirmDialog.showConfirmDialog(filter);
                    } else {
                        controller.sendIoCtrlRaw(154, filter.toByteArray(), filter.toByteArray().length);
                    }
                }
            });

            holder.powerOnView.setTag(record.getSerial());
            // Power on sends card types 190 and 191 to AcPowerCommander.powerOn and type 192 to
            // reset. Every other type sends status 1 in the 20-byte command.
            holder.powerOnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrator.vibrate(150);

                    int serial = (int) v.getTag();

                    if (vibrator == null) return;

                    CardRecord2 zi = null;
                    if (SwitchAdapter.this.listType == 0) {
                        for (CardRecord2 z : controller.liveChannels) {
                            if (z.getSerial() == serial) {
                                zi = z;
                                break;
                            }
                        }
                    }
                    else {
                        for (CardRecord2 z : controller.liveSubChannels) {
                            if (z.getSerial() == serial) {
                                zi = z;
                                break;
                            }
                        }
                    }

                    if (zi == null) return;

                    if (zi.getCardTypeUnsigned() == 190 || zi.getCardTypeUnsigned()==191) {
                        AcPowerCommander command = new AcPowerCommander(controller, serial);
                        command.powerOn();
                        return;
                    }
                    if (zi.getCardTypeUnsigned() == 192) {
                        AcPowerCommander command = new AcPowerCommander(controller, serial);
                        command.reset();
                        return;
                    }

                    ByteArrayOutputStream filter = new ByteArrayOutputStream();

                    filter.write(ActivityMain.intToLeBytes(serial), 0, 4);
                    int status = 0x01;
                    filter.write(new byte[]{(byte) status}, 0, 1);
                    byte n = (byte) 0x00;
                    for (int i=0; i<15; i++) {
                        filter.write(new byte[]{(byte) n}, 0, 1);
                    }
                    // Only type 7 records with sequence 100 to 111 store the new status locally
                    // before sending.
                    if (zi.getCardTypeUnsigned() == 7 && (zi.getSequenceUnsigned()==100 || zi.getSequenceUnsigned()==101 ||
                                zi.getSequenceUnsigned()==102 || zi.getSequenceUnsigned()==103 || zi.getSequenceUnsigned()==104 ||
                                zi.getSequenceUnsigned()==105 || zi.getSequenceUnsigned()==106 || zi.getSequenceUnsigned()==107 ||
                                zi.getSequenceUnsigned()==108 || zi.getSequenceUnsigned()==109 || zi.getSequenceUnsigned()==110 ||
                                zi.getSequenceUnsigned()==111))
                        zi.setStatusFromShort((short)0x1);
                    controller.sendIoCtrlRaw(154, filter.toByteArray(), filter.toByteArray().length);
                }
            });

            holder.powerOffView.setTag(record.getSerial());
            // Mirrors the power-on handler, but generic records are sent status 2.
            holder.powerOffView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrator.vibrate(150);

                    int serial = (int) v.getTag();

                    CardRecord2 zi = null;
                    if (controller == null) return;

                    if (SwitchAdapter.this.listType == 0) {
                        for (CardRecord2 z : controller.liveChannels) {
                            if (z.getSerial() == serial) {
                                zi = z;
                                break;
                            }
                        }
                    }
                    else {
                        for (CardRecord2 z : controller.liveSubChannels) {
                            if (z.getSerial() == serial) {
                                zi = z;
                                break;
                            }
                        }
                    }

                    if (zi == null) return;

                    // For AC card types, the off button maps to sleep (190 and 191) or power off (192).
                    if (zi.getCardTypeUnsigned() == 190 || zi.getCardTypeUnsigned()==191) {
                        AcPowerCommander command = new AcPowerCommander(controller, serial);
                        command.sleep();
                        return;
                    }
                    if (zi.getCardTypeUnsigned() == 192) {
                        AcPowerCommander command = new AcPowerCommander(controller, serial);
                        command.powerOff();
                        return;
                    }

                    ByteArrayOutputStream filter = new ByteArrayOutputStream();

                    filter.write(ActivityMain.intToLeBytes(serial), 0, 4);
                    int status = 0x02;
                    filter.write(new byte[]{(byte) status}, 0, 1);
                    byte n = (byte) 0x00;
                    for (int i=0; i<15; i++) {
                        filter.write(new byte[]{(byte) n}, 0, 1);
                    }
                    // As with power on, only type 7 records with sequence 100 to 111 store the
                    // status locally.
                    if (zi.getCardTypeUnsigned() == 7 && (zi.getSequenceUnsigned()==100 || zi.getSequenceUnsigned()==101 ||
                                zi.getSequenceUnsigned()==102 || zi.getSequenceUnsigned()==103 || zi.getSequenceUnsigned()==104 ||
                                zi.getSequenceUnsigned()==105 || zi.getSequenceUnsigned()==106 || zi.getSequenceUnsigned()==107 ||
                                zi.getSequenceUnsigned()==108 || zi.getSequenceUnsigned()==109 || zi.getSequenceUnsigned()==110 ||
                                zi.getSequenceUnsigned()==111))
                        zi.setStatusFromShort((short)0x2);
                    controller.sendIoCtrlRaw(154, filter.toByteArray(), filter.toByteArray().length);
                }
            });

            holder.timeIcon.setImageResource(R.drawable.timer);
            holder.timeIcon.setTag(record.getSerial());
            // The timer button opens settings page 3 and passes the found record along. Where the
            // scene buttons pass the serial, it passes a fixed 4.
            holder.timeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int serial = (int) v.getTag();
                    CardRecord2 z = null;
                    if (controller == null) return;

                    if (SwitchAdapter.this.listType == 0) {
                        for (CardRecord2 zi : controller.liveChannels) {
                            if (zi.getSerial() == serial) {
                                z = zi;
                                break;
                            }
                        }
                    }
                    else {
                        for (CardRecord2 zi : controller.liveSubChannels) {
                            if (zi.getSerial() == serial) {
                                z = zi;
                                break;
                            }
                        }
                    }

                    if (z == null)
                        return;

                    liveView.openSettingsPage(context, liveView, 3, 4, 0, 0, z);

                }
            });

            return convertView;
        }
        /**
         * Caches a row's child views in the row's tag, so rebinds skip findViewById.
         */
        public final class ViewHolder {
            public ImageView icon;
            public TextView nameView;
            public TextView secondaryNameView;
            public TextView sceneOnView;
            public TextView sceneOffView;
            public TextView powerOnView;
            public TextView powerOffView;
            public TextView durationView;
            public ImageView signalIcon;
            public ImageView timeIcon;
            public LinearLayout iconsLayout;
        }

    }

}
