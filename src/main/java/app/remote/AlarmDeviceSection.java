/*
 * Builds one section of an alarm-device list screen. The constructor binds the header views and
 * picks the section label. createAdapter supplies a list adapter that shows only those cards in
 * the hub's sceneItems whose protocol matches a filter code. Each row shows an icon, a name, a
 * signal level and toggles. Clicks on those views look up the card again by its mode value, which
 * is stored as the view tag, and then either send a command through the hub with sendIoCtrlRaw or
 * open a settings page through liveView. The picker field is shared state: a create...Picker call
 * must run before the confirm callback that reads picker.getValue().
 */
package app.remote;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.CreateAlarmEmbed;
import net.zalvelix.plus.R;

import picker.TimePickerBuilder;
import picker.TimePickerView;
import protocol.CardState;
import protocol.FlaggedRecord;
import protocol.TwoIdRecord;

/**
 * 控制器网关控制警报
 */
public class AlarmDeviceSection {

    /**
     * Section index. It selects the header label from zoneTypes, and the add button is shown and
     * wired only when it is 0.
     */
    private int position;
    private ActivityLiveView_v3 liveView;
    private Context context;
    /**
     * Source of the cards listed by the adapter. When it is null, the adapter reports no rows and
     * every click listener returns without acting.
     */
    private DeviceSession hub;

    private ListView zoneListView;
    private TextView typeNameView;
    private TextView addButtonView;

    /**
     * Labels from a string array resource, indexed by position, so position must be below the
     * array's length.
     */
    private String[] zoneTypes;
    /**
     * Picker built by the most recent createPercentPicker or createTemperaturePicker call. The
     * digital-value dialog's confirm handler reads this field, so each new picker replaces the one
     * that an earlier dialog would read.
     */
    private TimePickerView picker;

    /**
     * Stores its collaborators, loads the section labels and then binds views. rootView must
     * contain list_view, and in section 0 also tv_new; position must index the label array.
     */
    public AlarmDeviceSection(int position, ActivityLiveView_v3 liveView,
                              Context context, DeviceSession hub, View rootView) {
        this.position = position;
        this.liveView = liveView;
        this.context = context;
        this.hub = hub;
        // Loaded before bindViews runs, because bindViews indexes this array with position.
        zoneTypes = context.getResources()
                .getStringArray(R.array.ENUM_ALARM_DEVICE_TYPE_LIST);
        bindViews(rootView);
    }

    /**
     * Starts the CreateAlarmEmbed activity with a plain intent carrying no extras. It is attached
     * only to the add button of section 0.
     */
    private View.OnClickListener newClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, CreateAlarmEmbed.class);
            context.startActivity(intent);
        }
    };

    /**
     * Looks up the list, label and add-button views inside rootView. For sections other than 0,
     * the add button keeps its layout visibility and gets no click listener.
     */
    private void bindViews(View rootView) {
        zoneListView = (ListView) rootView.findViewById(R.id.list_view);
        typeNameView = (TextView) rootView.findViewById(R.id.tv_list_name);
        addButtonView = (TextView) rootView.findViewById(R.id.tv_new);
        if (position == 0) {
            addButtonView.setVisibility(View.VISIBLE);
            addButtonView.setTypeface(ActivityMain.typeface);
            addButtonView.setOnClickListener(newClickListener);
        }
        // The label view may be absent from the layout; in that case no label text is set.
        if (typeNameView != null) {
            typeNameView.setText(zoneTypes[position]);
        }
    }

    /**
     * Creates a row adapter for one filter code and hands it to liveView through setAdapter10
     * before returning it, so the caller gets the same instance that liveView holds. Example:
     * filterType 101 lists only protocol-101 cards, while a code outside the adapter's case list
     * yields an empty list.
     */
    public BaseAdapter createAdapter(int filterType) {
        BaseAdapter adapter = new AlarmItemAdapter(filterType);
        liveView.setAdapter10(adapter);
        return adapter;
    }

    /**
     * Returns the list bound from rootView. createAdapter does not call setAdapter on this list
     * itself.
     */
    public ListView getListView() {
        return zoneListView;
    }

    /**
     * Inflates the timepicker layout and builds a picker with the percent unit and the numbers 10
     * and 90. The stored value is passed minus 10, and the confirm handler adds 10 back. So a
     * stored 50 is passed as 40, and a picker value of 40 is saved back as 50.
     */
    @SuppressLint("InflateParams")
    public View createPercentPicker(int timeout) {
        LayoutInflater layoutInflater = LayoutInflater.from(ActivityLiveView_v3.instance);
        // Inflated with a null parent; the view is later placed in an AlertDialog through setView.
        View view = layoutInflater.inflate(R.layout.timepicker, null);
        TimePickerBuilder builder = new TimePickerBuilder(liveView);
        picker = new TimePickerView(view);
        picker.screenheight = builder.getHeight();
        picker.initNumberPicker(timeout - 10, "%", 10, 90);
        return view;
    }

    /**
     * Works like createPercentPicker, but passes the stored value unchanged with the "˚c" unit and
     * the numbers 0 and 125. The confirm handler saves the picker value with no offset.
     */
    @SuppressLint("InflateParams")
    public View createTemperaturePicker(int timeout) {
        LayoutInflater layoutInflater = LayoutInflater.from(ActivityLiveView_v3.instance);
        View view = layoutInflater.inflate(R.layout.timepicker, null);
        TimePickerBuilder builder = new TimePickerBuilder(liveView);
        picker = new TimePickerView(view);
        picker.screenheight = builder.getHeight();
        picker.initNumberPicker(timeout, "˚c", 0, 125);
        return view;
    }

    /**
     * Adapter that filters the hub's cards by filterType and binds each one into a recycled row.
     * getCount and getItem repeat the same filter, so that row positions map to the same cards in
     * both.
     */
    private class AlarmItemAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private int filterType;
        /**
         * Holder of the row most recently bound by getView. The digital-value dialog writes its
         * new text into it when confirmed.
         */
        private ItemViews viewHolder;

        /**
         * Card chosen by the latest click on a row control. Dialog callbacks read it after the
         * dialog closes, so another click before confirmation changes which card they update.
         */
        private CardState selectedItem = null;
        private int selectedZoneId = -1;
        /**
         * Index of the clip selected in the external-sound dialog. It is preloaded from the card
         * and overwritten by each selection in the list.
         */
        private int audioIndex;

        private String[] audioClipNames = null;
        /**
         * Mode of the first protocol-34 card found by the last external-sound click. It is sent as
         * the second id and stored in reservedA.
         */
        private int extSoundZoneId = 0;

        public AlarmItemAdapter(int filterType) {
            this.filterType = filterType;
            // Inflater from the section's context, used only when a new row has to be created.
            inflater = LayoutInflater.from(context);
        }

        /**
         * Counts the hub cards that pass the filter for filterType. It must stay in step with
         * getItem, or positions up to the count would not all map to a card. Example: filterType
         * 102 counts cards with protocol 102 or 180 and kind 0, so a protocol-180 card with kind 1
         * is not counted.
         */
        @Override
        public int getCount() {
            if (hub == null) {
                return 0;
            }
            int count = 0;
            for (CardState card : hub.sceneItems) {
                // Each case either continues, which skips the card, or breaks, which counts it.
                // The default case skips every card, so an unlisted filter code gives 0.
                // Protocol-109 cards pass filters 100, 109 and 110.
                switch (filterType) {
                    case 100:
                        if (card.getProtocol() != 100 && card.getProtocol() != 109) continue;
                        break;
                    case 101:
                        if (card.getProtocol() != 101) continue;
                        break;
                    case 102:
                        if (card.getProtocol() != 102 && card.getProtocol() != 180) continue;
                        if (card.kind != 0) continue;
                        break;
                    case 103:
                        if (card.getProtocol() != 103) continue;
                        break;
                    case 104:
                        if (card.getProtocol() != 104) continue;
                        break;
                    case 105:
                        if (card.getProtocol() != 105) continue;
                        break;
                    case 106:
                        if (card.getProtocol() != 106) continue;
                        break;
                    case 107:
                        if (card.getProtocol() != 107) continue;
                        break;
                    case 110:
                        // Filter 110 accepts three protocols: 18, 110 and 109.
                        if (card.getProtocol() != 18 && card.getProtocol() != 110 && card.getProtocol() != 109)
                            continue;
                        break;
                    case 109:
                        if (card.getProtocol() != 109) continue;
                        break;
                    case 111:
                        if (card.getProtocol() != 111) continue;
                        break;
                    case 120:
                        if (card.getProtocol() != 120 && card.getProtocol() != 121) continue;
                        break;
                    case 121:
                        if (card.getProtocol() != 121) continue;
                        break;
                    case 129:
                        if (card.getProtocol() != 129) continue;
                        break;
                    default:
                        continue;
                }
                count++;
            }
            return count;
        }

        /**
         * Walks the cards with the same filter as getCount, counting only matches, and returns the
         * card whose match index equals position. Example: for filter 101 with cards of protocols
         * 101, 102 and 101, position 1 returns the third card. Returns null when hub is null or
         * position is at or past the count.
         */
        @Override
        public Object getItem(int position) {
            if (hub == null) {
                return null;
            }
            int count = 0;
            for (CardState card : hub.sceneItems) {
                switch (filterType) {
                    case 100:
                        if (card.getProtocol() != 100 && card.getProtocol() != 109) continue;
                        if (position == count) {
                            return card;
                        }
                        break;
                    case 101:
                        if (card.getProtocol() != 101) continue;
                        if (position == count) {
                            return card;
                        }
                        break;
                    case 102:
                        if (card.getProtocol() != 102 && card.getProtocol() != 180) continue;
                        // The kind check runs after the protocol check, as in getCount, so only
                        // kind-0 cards get an index here.
                        if (card.kind != 0) continue;
                        if (position == count) {
                            return card;
                        }
                        break;
                    case 103:
                        if (card.getProtocol() != 103) continue;
                        if (position == count) {
                            return card;
                        }
                        break;
                    case 104:
                        if (card.getProtocol() != 104) continue;
                        if (position == count) {
                            return card;
                        }
                        break;
                    case 105:
                        if (card.getProtocol() != 105) continue;
                        if (position == count) {
                            return card;
                        }
                        break;
                    case 106:
                        if (card.getProtocol() != 106) continue;
                        if (position == count) {
                            return card;
                        }
                        break;
                    case 107:
                        if (card.getProtocol() != 107) continue;
                        if (position == count) {
                            return card;
                        }
                        break;
                    case 110:
                        if (card.getProtocol() != 18 && card.getProtocol() != 110 && card.getProtocol() != 109)
                            continue;
                        if (position == count) {
                            return card;
                        }
                        break;
                    case 109:
                        if (card.getProtocol() != 109) continue;
                        if (position == count) {
                            return card;
                        }
                        break;
                    case 111:
                        if (card.getProtocol() != 111) continue;
                        if (position == count) {
                            return card;
                        }
                        break;
                    case 120:
                        if (card.getProtocol() != 120 && card.getProtocol() != 121) continue;
                        if (position == count) {
                            return card;
                        }
                        break;
                    case 121:
                        if (card.getProtocol() != 121) continue;
                        if (position == count) {
                            return card;
                        }
                        break;
                    case 129:
                        if (card.getProtocol() != 129) continue;
                        if (position == count) {
                            return card;
                        }
                        break;
                    default:
                        continue;
                }
                count++;
            }
            return null;
        }

        /**
         * Every row reports id 0, so rows cannot be told apart by id.
         */
        @Override
        public long getItemId(int id) {
            return 0;
        }

        @SuppressLint("StringFormatInvalid")
        @Override
        public View getView(int position, View view, ViewGroup group) {
            context.getResources().getStringArray(R.array.ENUM_ALARM_EMBED_TYPE);

            CardState card = (CardState) getItem(position);

            // A new row inflates the item layout, caches each child view in an ItemViews and sets
            // the icon font on the text views that draw glyphs. A recycled row takes the holder
            // from its tag instead.
            if (view == null) {
                view = inflater.inflate(R.layout.lv_alarm_item_v5, null);
                viewHolder = new ItemViews();
                viewHolder.icon = (TextView) view.findViewById(R.id.item_icon);
                viewHolder.icon.setTypeface(ActivityMain.typeface);
                viewHolder.name = (TextView) view.findViewById(R.id.item_name);
                viewHolder.digitalView = (TextView) view.findViewById(R.id.item_digital);
                viewHolder.digitalTypeView = (TextView) view.findViewById(R.id.item_digital_type);
                viewHolder.signalIcon = (ImageView) view.findViewById(R.id.item_icon_signal);
                viewHolder.powerIcon = (TextView) view.findViewById(R.id.item_icon_power);
                viewHolder.powerIcon.setTypeface(ActivityMain.typeface);
                viewHolder.sceneIcon = (TextView) view.findViewById(R.id.item_icon_scene);
                viewHolder.sceneIcon.setTypeface(ActivityMain.typeface);
                viewHolder.settingsIcon = (TextView) view.findViewById(R.id.item_icon_settings);
                viewHolder.settingsIcon.setTypeface(ActivityMain.typeface);
                viewHolder.armCheck = (CheckBox) view.findViewById(R.id.item_check_arm);
                viewHolder.audioCheck = (CheckBox) view.findViewById(R.id.item_check_audio);
                viewHolder.extSoundIcon = (TextView) view.findViewById(R.id.item_icon_ext_sound);
                viewHolder.extSoundIcon.setTypeface(ActivityMain.typeface);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ItemViews) view.getTag();
            }
            viewHolder.name.setText(card.getName());
            TextView powerIcon = viewHolder.powerIcon;
            // Chooses the glyph by protocol; a protocol not listed leaves the text the view
            // already had. Protocol 100 uses a separate glyph for kinds 5, 6 and 7. For 103, 104
            // and 107, kind 1 hides the power icon, and the chain below sets power visibility
            // again for 103 and 104.
            switch (card.getProtocol()) {
                case 100:
                    if (card.getKind() == 5 || card.getKind() == 6 || card.getKind() == 7) {
                        viewHolder.icon.setText(context.getString(R.string.ifont_alm_remote_ac));
                        break;
                    } else {
                        viewHolder.icon.setText(context.getString(R.string.ifont_alm_remote_s));
                    }
                    break;
                case 18:
                    viewHolder.icon.setText(context.getString(R.string.ifont_alm_doorbell_s));
                    break;
                case 101:
                    viewHolder.icon.setText(context.getString(R.string.ifont_alm_doormagnetic_s));
                    break;
                case 102:
                    viewHolder.icon.setText(context.getString(R.string.ifont_alm_pir_s));
                    break;
                case 103:
                    viewHolder.icon.setText(context.getString(R.string.ifont_alm_smoke_s));
                    if (card.kind == 1) {
                        viewHolder.powerIcon.setVisibility(View.INVISIBLE);
                    } else {
                        viewHolder.powerIcon.setVisibility(View.VISIBLE);
                    }
                    break;
                case 104:
                    viewHolder.icon.setText(context.getString(R.string.ifont_alm_gas_s));
                    if (card.kind == 1) {
                        viewHolder.powerIcon.setVisibility(View.INVISIBLE);
                    } else {
                        viewHolder.powerIcon.setVisibility(View.VISIBLE);
                    }
                    break;
                case 105:
                    viewHolder.icon.setText(context.getString(R.string.ifont_alm_water_s));
                    break;
                case 106:
                    viewHolder.icon.setText(context.getString(R.string.ifont_alm_pm25_s));
                    break;
                case 107:
                    viewHolder.icon.setText(context.getString(R.string.ifont_alm_co_s));
                    if (card.kind == 1) {
                        viewHolder.powerIcon.setVisibility(View.INVISIBLE);
                    } else {
                        viewHolder.powerIcon.setVisibility(View.VISIBLE);
                    }
                    break;
                case 110:
                    viewHolder.icon.setText(context.getString(R.string.ifont_alm_doorbell_s));
                    break;
                case 111:
                    viewHolder.icon.setText(context.getString(R.string.ifont_alm_watch_s));
                    break;
                case 120:
                    viewHolder.icon.setText(context.getString(R.string.ifont_alm_temp_s));
                    break;
                case 121:
                    viewHolder.icon.setText(context.getString(R.string.ifont_alm_temp_s));
                    break;
                case 123:
                    viewHolder.icon.setText(context.getString(R.string.ifont_alm_temp_s));
                    break;
                case 129:
                    viewHolder.icon.setText(context.getString(R.string.ifont_alm_oxygen_s));
                    break;
                case 180:
                    viewHolder.icon.setText(context.getString(R.string.ifont_alm_pir_s));
                    break;
            }
            // Hidden on every row first. Only protocol-100 rows with kind 6 show it again below.
            viewHolder.settingsIcon.setVisibility(View.GONE);
            viewHolder.armCheck.setEnabled(true);
            // The arm box is checked for any nonzero flagS. The audio box is checked only when
            // defaultOne is exactly 1, so a defaultOne of 2 shows unchecked.
            viewHolder.armCheck.setChecked(card.flagS != 0x00);
            viewHolder.audioCheck.setChecked(card.defaultOne == 0x01);
            // The card's mode is stored as each control's tag. The listeners read it back as an
            // int and search hub.sceneItems for the first card with that mode.
            viewHolder.armCheck.setTag(card.getMode());
            viewHolder.audioCheck.setTag(card.getMode());
            viewHolder.extSoundIcon.setTag(card.getMode());
            viewHolder.settingsIcon.setTag(card.getMode());

            // Visibility is set by protocol, and only the first matching branch runs. 120, 121 and
            // 123 hide signal and power. 100, 109 and 111 also hide both checkboxes and the scene
            // icon. The final branch, for any protocol not named, shows signal and power and makes
            // the digital value invisible.
            if (card.getProtocol() == 120 || card.getProtocol() == 121 || card.getProtocol() == 123) {
                viewHolder.signalIcon.setVisibility(View.GONE);
                viewHolder.powerIcon.setVisibility(View.GONE);
            } else if (card.getProtocol() == 100 || card.getProtocol() == 109 || card.getProtocol() == 111) {
                viewHolder.signalIcon.setVisibility(View.GONE);
                viewHolder.powerIcon.setVisibility(View.GONE);
                viewHolder.armCheck.setVisibility(View.GONE);
                viewHolder.audioCheck.setVisibility(View.GONE);
                viewHolder.sceneIcon.setVisibility(View.GONE);
            } else if (card.getProtocol() == 101 || card.getProtocol() == 102) {
                viewHolder.signalIcon.setVisibility(View.GONE);
                viewHolder.powerIcon.setVisibility(View.GONE);
            } else if (card.getProtocol() == 18) {
                viewHolder.armCheck.setVisibility(View.GONE);
                viewHolder.powerIcon.setVisibility(View.GONE);
                viewHolder.signalIcon.setVisibility(View.VISIBLE);
                viewHolder.audioCheck.setVisibility(View.VISIBLE);
            } else if (card.getProtocol() == 103 || card.getProtocol() == 104) {
                viewHolder.armCheck.setVisibility(View.GONE);
                viewHolder.powerIcon.setVisibility(View.GONE);
                viewHolder.signalIcon.setVisibility(View.VISIBLE);
            } else if (card.getProtocol() == 110) {
                viewHolder.armCheck.setVisibility(View.GONE);
                viewHolder.powerIcon.setVisibility(View.GONE);
                viewHolder.signalIcon.setVisibility(View.GONE);
            } else if (card.getProtocol() == 180) {
                powerIcon.setVisibility(View.GONE);
            } else if (card.getProtocol() == 34) {
                viewHolder.armCheck.setVisibility(View.GONE);
                viewHolder.powerIcon.setVisibility(View.GONE);
                viewHolder.signalIcon.setVisibility(View.GONE);
            } else {
                viewHolder.signalIcon.setVisibility(View.VISIBLE);
                powerIcon.setVisibility(View.VISIBLE);
                viewHolder.digitalView.setVisibility(View.INVISIBLE);
            }
            // Protocol-100 kinds 5, 6 and 7 show the signal icon that the chain above hid, and
            // kind 6 also shows the settings icon.
            if (card.getProtocol() == 100) {
                if (card.getKind() == 5 || card.getKind() == 6 || card.getKind() == 7) {
                    viewHolder.signalIcon.setVisibility(View.VISIBLE);
                    if (card.getKind() == 6) {
                        viewHolder.settingsIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Maps prefixA to a signal image. 0, 100 and 101 give wifi_00; 1, 2 and 3 give the 20,
            // 40 and 80 images; any other value, such as 4, gives wifi_full.
            switch (card.prefixA) {
                case 0:
                case 100:
                case 101:
                    viewHolder.signalIcon.setImageResource(R.drawable.wifi_00);
                    break;
                case 1:
                    viewHolder.signalIcon.setImageResource(R.drawable.wifi_20);
                    break;
                case 2:
                    viewHolder.signalIcon.setImageResource(R.drawable.wifi_40);
                    break;
                case 3:
                    viewHolder.signalIcon.setImageResource(R.drawable.wifi_80);
                    break;
                default:
                    viewHolder.signalIcon.setImageResource(R.drawable.wifi_full);
                    break;
            }
            // When authFlagG is set on the current device, both digital texts are set to size 12.
            // Otherwise the external-sound icon is hidden for this row.
            if (ActivityLiveView_v3.currentDevice2.authFlagG) {
                viewHolder.digitalTypeView.setTextSize(12.0f);
                viewHolder.digitalView.setTextSize(12.0f);
            } else {
                viewHolder.extSoundIcon.setVisibility(View.GONE);
            }
            // Toggling arm sets flagS to 1 or 0 on the first card whose mode matches the tag. It
            // then sends a FlaggedRecord through code 268 with flags 0. The audio toggle uses the
            // same code with flags 1, so flags tells which setting kind carries.
            viewHolder.armCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkbox = (CheckBox) v;
                    // The tag holds the Integer set from card.getMode() in getView; the cast
                    // unboxes it.
                    int zoneId = (int) checkbox.getTag();
                    if (hub == null) {
                        return;
                    }
                    for (CardState att : hub.sceneItems) {
                        if (att.getMode() != zoneId) continue;
                        // The card in memory is updated before the command is sent, so rebinding
                        // the row shows the toggled state.
                        att.flagS = checkbox.isChecked() ? (byte) 0x01 : (byte) 0x00;
                        FlaggedRecord command = new FlaggedRecord();
                        command.id = att.getMode();
                        command.flags = 0x00;
                        command.kind = att.flagS;
                        byte[] data = command.toBytes();
                        hub.sendIoCtrlRaw(268, data, data.length);
                        break;
                    }
                }
            });

            // Vibrates, then requires a protocol-34 card in hub.sceneItems; without one it shows
            // an info dialog with an OK button and stops. With one, it finds the row's card in
            // currentDevice2.sceneItems and offers the clip list with the stored clip preselected.
            viewHolder.extSoundIcon.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("InflateParams")
                @Override
                public void onClick(View v) {
                    int zoneId = (int) v.getTag();
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    if (hub == null) {
                        return;
                    }

                    // The first protocol-34 card found is used, and its mode becomes
                    // extSoundZoneId.
                    boolean hasSoundDevice = false;
                    for (CardState card : hub.sceneItems) {
                        if (card.getProtocol() == 34) {
                            hasSoundDevice = true;
                            extSoundZoneId = card.getMode();
                            break;
                        }
                    }
                    if (!hasSoundDevice) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                        dialog.setMessage(R.string.set_sound_err_no_ext_sound);
                        dialog.setNeutralButton(context.getText(R.string.btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int which) {
                                    }
                                });
                        dialog.show();
                        return;
                    }

                    selectedItem = null;
                    // This lookup reads ActivityLiveView_v3.currentDevice2 rather than hub, so the
                    // card edited here comes from that device's list.
                    for (CardState att : ActivityLiveView_v3.currentDevice2.sceneItems) {
                        if (att.getMode() == zoneId) {
                            selectedItem = att;
                            break;
                        }
                    }
                    if (selectedItem == null) {
                        return;
                    }
                    // Preselects the stored clip only when reservedA and reservedB are both
                    // nonzero and reservedA equals the current sound zone. Example: reservedA 5,
                    // reservedB 3 and sound zone 5 preselect index 3, while with sound zone 6
                    // index 0 is preselected.
                    audioIndex = 0;
                    if (selectedItem.reservedB != 0
                            && selectedItem.reservedA != 0
                            && selectedItem.reservedA == extSoundZoneId) {
                        audioIndex = selectedItem.reservedB;
                    }
                    String[] clipNames = context.getResources()
                            .getStringArray(R.array.audio_clip_group2);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.txt_audio_select));
                    builder.setSingleChoiceItems(clipNames, audioIndex,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Each selection only records the index; nothing is sent until
                                    // the OK button is pressed.
                                    audioIndex = (byte) which;
                                }
                            });
                    // OK sits in the negative button slot. It sends a TwoIdRecord with the card's
                    // mode, the sound zone and the chosen index through code 301. It also copies
                    // the zone and index into reservedA and reservedB, so the next opening
                    // preselects them.
                    builder.setNegativeButton(context.getText(R.string.btn_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int which) {
                                    TwoIdRecord twoIdRecord = new TwoIdRecord();
                                    twoIdRecord.firstId = selectedItem.getMode();
                                    twoIdRecord.secondId = extSoundZoneId;
                                    twoIdRecord.flagA = (byte) audioIndex;
                                    selectedItem.reservedB = (byte) audioIndex;
                                    selectedItem.reservedA = (byte) extSoundZoneId;
                                    byte[] data = twoIdRecord.toBytes();
                                    ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(301, data, data.length);
                                }
                            });
                    // Cancel sits in the positive slot and does nothing, so the card's stored clip
                    // stays as it was.
                    builder.setPositiveButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
            // Uses the same lookup as the arm toggle, but writes defaultOne and sends the command
            // with flags 1.
            viewHolder.audioCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    int zoneId = (int) checkBox.getTag();
                    if (hub == null) {
                        return;
                    }
                    for (CardState att : hub.sceneItems) {
                        if (att.getMode() != zoneId) continue;
                        att.defaultOne = checkBox.isChecked() ? (byte) 0x01 : (byte) 0x00;
                        FlaggedRecord command = new FlaggedRecord();
                        command.id = att.getMode();
                        command.flags = 0x01;
                        command.kind = att.defaultOne;
                        byte[] data = command.toBytes();
                        hub.sendIoCtrlRaw(268, data, data.length);
                        break;
                    }
                }
            });
            // The scene glyph follows getPage. Pages 0, 1, 3, 4, 7 to 11, 254 and 255 each have a
            // glyph, and any other page leaves the text unchanged.
            viewHolder.sceneIcon.setTag(card.getMode());
            switch (card.getPage()) {
                case 0:
                    viewHolder.sceneIcon.setText(R.string.ifont_lv_sce_cust1);
                    break;
                case 1:
                    viewHolder.sceneIcon.setText(R.string.ifont_lv_sce_cust5);
                    break;
                case 3:
                    viewHolder.sceneIcon.setText(R.string.ifont_lv_alarm_arm_out);
                    break;
                case 4:
                    viewHolder.sceneIcon.setText(R.string.ifont_lv_alarm_disarm);
                    break;
                case 7:
                    viewHolder.sceneIcon.setText(R.string.ifont_lv_sce_cust2);
                    break;
                case 8:
                    viewHolder.sceneIcon.setText(R.string.ifont_lv_sce_cust3);
                    break;
                case 9:
                    viewHolder.sceneIcon.setText(R.string.ifont_lv_sce_cust4);
                    break;
                case 10:
                    viewHolder.sceneIcon.setText(R.string.ifont_lv_sce_allon);
                    break;
                case 11:
                    viewHolder.sceneIcon.setText(R.string.ifont_lv_sce_alloff);
                    break;
                case 254:
                    viewHolder.sceneIcon.setText(R.string.ifont_lv_sce_cust6);
                    break;
                case 255:
                    viewHolder.sceneIcon.setText(R.string.ifont_lv_sce_unset);
                    break;
            }
            // Opens settings page type 1 for the matching card, passing 2 as the next argument.
            // The zone id comes from the tag set just above.
            viewHolder.sceneIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int zoneId = (int) v.getTag();
                    selectedItem = null;
                    if (hub == null) {
                        return;
                    }
                    for (CardState att : hub.sceneItems) {
                        if (att.getMode() == zoneId) {
                            selectedItem = att;
                            Log.i("ListAdapter_Alarm",
                                    "item_icon_scene zoneId " + zoneId);
                            break;
                        }
                    }
                    if (selectedItem == null) {
                        return;
                    }
                    liveView.openSettingsPage(context, liveView, 1, selectedItem.getMode(),
                            2, 0, null);
                }
            });
            // Only protocol-100 cards open a page here: kinds 6, 3 and 7 map to page types 6, 7
            // and 8. Other kinds do nothing.
            viewHolder.settingsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int zoneId = (int) v.getTag();
                    selectedItem = null;
                    if (hub == null) {
                        return;
                    }
                    for (CardState att : hub.sceneItems) {
                        if (att.getMode() == zoneId) {
                            selectedItem = att;
                            Log.i("ListAdapter_Alarm",
                                    "item_icon_settings zoneId " + zoneId);
                            break;
                        }
                    }
                    if (selectedItem == null) {
                        return;
                    }
                    if (selectedItem.getProtocol() == 100) {
                        if (selectedItem.getKind() == 6) {
                            liveView.openSettingsPage(context, liveView, 6, selectedItem.getMode(),
                                    0, 0, null);
                        } else if (selectedItem.getKind() == 3) {
                            liveView.openSettingsPage(context, liveView, 7, selectedItem.getMode(),
                                    0, 0, null);
                        } else if (selectedItem.getKind() == 7) {
                            liveView.openSettingsPage(context, liveView, 8, selectedItem.getMode(),
                                    0, 0, null);
                        }
                    }
                }
            });
            viewHolder.icon.setTag(card.getMode());
            // The main icon opens settings page type 2 for the matching card, whatever its
            // protocol.
            viewHolder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int zoneId = (int) v.getTag();
                    selectedItem = null;
                    if (hub == null) {
                        return;
                    }
                    for (CardState att : hub.sceneItems) {
                        if (att.getMode() == zoneId) {
                            selectedItem = att;
                            break;
                        }
                    }
                    if (selectedItem == null) {
                        return;
                    }
                    liveView.openSettingsPage(context, liveView, 2, selectedItem.getMode(),
                            0, 0, null);
                }
            });
            viewHolder.digitalView.setTag(card.getMode());
            // Opens a picker dialog only for protocols 120 and 121; for other protocols pickerView
            // stays null and nothing happens. The picker call also sets the shared picker field
            // that the confirm handler later reads.
            viewHolder.digitalView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int zoneId = (int) v.getTag();
                    selectedItem = null;
                    if (hub == null) {
                        return;
                    }
                    for (CardState att : hub.sceneItems) {
                        if (att.getMode() == zoneId) {
                            selectedItem = att;
                            break;
                        }
                    }
                    if (selectedItem == null) {
                        return;
                    }
                    View pickerView = null;
                    String pickerTitle = null;

                    if (selectedItem.getProtocol() == 120) {
                        pickerView = createTemperaturePicker(selectedItem
                                .getTimeout());
                        pickerTitle = context.getResources().getString(
                                R.string.txt_ac_temp);
                    } else if (selectedItem.getProtocol() == 121) {
                        pickerView = createPercentPicker(selectedItem.getTimeout());
                        pickerTitle = context.getResources().getString(
                                R.string.txt_humidity);
                    }
                    if (pickerView != null && pickerTitle != null) {
                        String positiveButton = context.getResources().getString(R.string.btn_ok);
                        String negativeButton = context.getResources().getString(
                                R.string.btn_cancel);
                        // OK goes in the negative slot. Cancel goes in the positive slot with no
                        // handler, so it only closes the dialog.
                        new AlertDialog.Builder(ActivityLiveView_v3.instance).setTitle(pickerTitle)
                                .setView(pickerView)
                                .setNegativeButton(
                                        positiveButton,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Proceeds only when the stored value differs from
                                                // the raw picker value. It then saves the new value,
                                                // rebuilds the name text as name, value, unit, zone
                                                // label and mode in brackets, sends the card and
                                                // refreshes the list.
                                                if (selectedItem.getTimeout() != picker.getValue()) {
                                                    String cardName = null;
                                                    if (selectedItem.getProtocol() == 120) {
                                                        selectedItem.setTimeout(picker.getValue());
                                                        // Example: a card named Room with value 26 and mode
                                                        // 3 gets its name text set to Room [26˚c followed by
                                                        // the zone label text, then 3].
                                                        cardName = selectedItem.getName() + " ["
                                                                + selectedItem.getTimeout() + "˚c "
                                                                + context.getString(R.string.txt_zone_label)
                                                                + selectedItem.getMode() + "]";
                                                    } else if (selectedItem.getProtocol() == 121) {
                                                        // Adds back the 10 subtracted in
                                                        // createPercentPicker; a picker value of 35 is
                                                        // stored as 45.
                                                        int timeout = picker.getValue() + 10;
                                                        selectedItem.setTimeout(timeout);
                                                        cardName = selectedItem.getName() + " ["
                                                                + selectedItem.getTimeout() + "% "
                                                                + context.getString(R.string.txt_zone_label)
                                                                + selectedItem.getMode() + "]";
                                                    }
                                                    // Writes to the viewHolder field, which holds the
                                                    // row most recently bound by getView.
                                                    if (cardName != null) {
                                                        viewHolder.digitalView.setText(Integer.toString(selectedItem.getTimeout()));
                                                    }
                                                    if (cardName != null) {
                                                        viewHolder.name.setText(cardName);
                                                    }
                                                    // Serializes the whole card with toBytes and sends
                                                    // it through code 205. notifyDataSetChanged then
                                                    // rebinds the rows from the updated cards.
                                                    byte[] data = selectedItem.toBytes();
                                                    hub.sendIoCtrlRaw(205, data, data.length);
                                                    Log.i("ActivityLiveView_v3",
                                                            "ListAdapter_Alarm item_digital to " + selectedItem.getTimeout());
                                                    notifyDataSetChanged();
                                                }
                                            }
                                        }).setPositiveButton(negativeButton, null)
                                .show();
                    }
                }
            });
            // Returns the bound row, whether newly inflated or recycled.
            return view;
        }
    }

    /**
     * Holder for one row's child views. It is kept in the row's tag so that recycled rows skip the
     * findViewById lookups.
     */
    public final class ItemViews {
        public TextView icon;
        public TextView name;
        public TextView digitalView;
        public TextView digitalTypeView;
        public ImageView signalIcon;
        public TextView powerIcon;
        public TextView sceneIcon;
        public CheckBox armCheck;
        public CheckBox audioCheck;
        public TextView extSoundIcon;

        /**
         * Hidden on every row except protocol-100 rows of kind 6. Its tag carries the card's mode,
         * like the other controls.
         */
        public TextView settingsIcon;
    }
}
