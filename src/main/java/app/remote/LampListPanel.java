/*
 * Shows the session's main channel records as a list of lamp rows and turns row gestures into
 * device commands. The constructor binds the list, title and sync box, and the box's checked state
 * is passed straight to the live view as its muted flag. createAdapter builds the row adapter and
 * registers it with the live view. Each row is drawn from a record, but every control stores only
 * the record's serial in its tag and looks the record up again in mainChannels when used, so a
 * gesture whose serial is no longer there does nothing. Toggle and brightness changes go out as
 * 20-byte raw io-ctrl packets of type 0x9a; all-on and all-off go through AcPowerCommander, and
 * while a scene is active the brightness bar uses VoiceCommandSender instead.
 */
package app.remote;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.CardRecord2;

public class LampListPanel {
    private Context context;
    private DeviceSession connection;
    private ActivityLiveView_v3 liveView;
    private Vibrator vibrator;
    private ListView listView;
    private CheckBox synchBox;
    private TextView nameView;

    public LampListPanel(Context context, ActivityLiveView_v3 liveView, DeviceSession connection, View panelView) {
        this.context = context;
        this.liveView = liveView;
        this.connection = connection;
        // Row taps vibrate through this instance, fetched once from the system service.
        vibrator = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
        bindViews(panelView);
    }

    private void bindViews(View panelView) {
        listView = panelView.findViewById(R.id.list_view);
        nameView = panelView.findViewById(R.id.tv_list_name);
        if (nameView != null) {
            nameView.setText(context.getText(R.string.fsk_light_list));
        }
        synchBox = panelView.findViewById(R.id.adjlight_synch);
        if (synchBox != null) {
            synchBox.setVisibility(View.VISIBLE);
            // The box always starts unchecked and the live view is unmuted to match, so the two
            // agree before the first click.
            synchBox.setChecked(false);
            liveView.setMuted(false);
            synchBox.setOnClickListener(synchListener);
        }
    }

    /**
     * Each call builds a fresh adapter and hands it to the live view as its scene adapter before
     * returning it for the list.
     */
    public BaseAdapter createAdapter() {
        LampListAdapter adapter = new LampListAdapter();
        liveView.setSceneAdapter(adapter);
        return adapter;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Mirrors the box after the click: checked mutes the live view, unchecked unmutes it.
     */
    private OnClickListener synchListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckBox cb = (CheckBox)v;
            liveView.setMuted(cb.isChecked());
        }
    };

    /**
     * Reads connection.mainChannels on every call rather than keeping its own copy of the records.
     */
    private class LampListAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public LampListAdapter() {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Brightness state lives on the adapter, not on a row, so every bar in the list shares it;
         * lastSentLevel is -1 until a level has been sent.
         */
        private int lastSentLevel = -1;
        private int currentLevel = -1;

        @Override
        public int getCount() {
            // With no session the list is empty, and getItem likewise returns null.
            if (connection == null) return 0;
            // In view mode 5 with a non-negative scene state, only records whose unsigned index
            // equals that state are rows; indices 2, 1, 2 with state 2 give 2 rows. Otherwise
            // every main channel is a row.
            if(liveView.getViewMode() == 5 && liveView.getSceneModeState() >= 0) {
                int count = 0;
                for (CardRecord2 record : connection.mainChannels) {
                    if(record.getIndexUnsigned() == liveView.getSceneModeState()) {
                        count++;
                    }
                }
                return count;
            }
            return connection.mainChannels.size();
        }

        @Override
        public Object getItem(int position) {
            if (connection == null) return null;
            // Walks the same filter as getCount and returns the position-th match, so positions
            // agree between the two; with indices 2, 1, 2 and state 2, position 1 is the third
            // record. Past the last match it returns null.
            if(liveView.getViewMode() == 5 && liveView.getSceneModeState() >= 0) {
                int count = 0;
                for (CardRecord2 record : connection.mainChannels) {
                    if (record.getIndexUnsigned() == liveView.getSceneModeState()) {
                        if(count == position){
                            return record;
                        }
                        count++;
                    }
                }
                return null;
            }
            return connection.mainChannels.get(position);
        }

        @Override
        public long getItemId(int index) {
            // Every row reports id 0, so rows are told apart by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CardRecord2 record = (CardRecord2) getItem(position);
            final ItemHolder itemHolder;
            // Rows are recycled: a new view is inflated and its children cached in an ItemHolder
            // tag once, and later calls reuse that holder. Because of reuse, every visibility,
            // image, tag and listener below is set again on each call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.liveview_ctrl_lamp_item_v1, null);
                itemHolder = new ItemHolder();
                itemHolder.iconView = (ImageView) convertView
                        .findViewById(R.id.item_icon);
                itemHolder.allOnView = (TextView) convertView
                        .findViewById(R.id.item_all_on);
                itemHolder.allOffView = (TextView) convertView
                        .findViewById(R.id.item_all_off);
                itemHolder.nameLabel = (TextView) convertView
                        .findViewById(R.id.item_device_name);
                itemHolder.nameLabelAlt = (TextView) convertView.findViewById(R.id.item_device_name1);
                itemHolder.brightnessBar = (SeekBar) convertView.findViewById(R.id.seekbar);
                itemHolder.timerIcon = (ImageView) convertView.findViewById(R.id.item_icon_time);
                itemHolder.signalIcon = ((ImageView) convertView.findViewById(R.id.item_icon_signal));
                itemHolder.allOnView.setTypeface(ActivityMain.typeface);
                itemHolder.allOffView.setTypeface(ActivityMain.typeface);
                convertView.setTag(itemHolder);
            } else {
                itemHolder = (ItemHolder) convertView.getTag();
            }

            // Type 0xC0 rows show the on/off buttons and the alternate name; the signal icon is
            // INVISIBLE, keeping its space, while the bar, lamp icon and main name are removed.
            if(record.getCardTypeUnsigned() == 0xC0) {
                itemHolder.allOnView.setVisibility(View.VISIBLE);
                itemHolder.allOffView.setVisibility(View.VISIBLE);
                itemHolder.signalIcon.setVisibility(View.INVISIBLE);
                itemHolder.timerIcon.setVisibility(View.VISIBLE);
                itemHolder.brightnessBar.setVisibility(View.GONE);
                itemHolder.iconView.setVisibility(View.GONE);
                itemHolder.nameLabel.setVisibility(View.GONE);
                itemHolder.nameLabelAlt.setVisibility(View.VISIBLE);
            } else {
                // Types 0x10 and 0x16 are dimmable: they show the bar instead of the on/off
                // buttons. Other types hide the bar, so a recycled row does not keep a bar from an
                // earlier record.
                if(record.getCardTypeUnsigned() != 0x10 && record.getCardTypeUnsigned() != 0x16) {
                    itemHolder.allOnView.setVisibility(View.VISIBLE);
                    itemHolder.allOffView.setVisibility(View.VISIBLE);
                    itemHolder.brightnessBar.setVisibility(View.GONE);
                } else {
                    itemHolder.allOnView.setVisibility(View.GONE);
                    itemHolder.allOffView.setVisibility(View.GONE);
                    itemHolder.brightnessBar.setVisibility(View.VISIBLE);
                }
                itemHolder.signalIcon.setVisibility(View.VISIBLE);
                itemHolder.timerIcon.setVisibility(View.VISIBLE);
                itemHolder.iconView.setVisibility(View.VISIBLE);
                itemHolder.nameLabel.setVisibility(View.VISIBLE);
                itemHolder.nameLabelAlt.setVisibility(View.GONE);
            }

            itemHolder.nameLabel.setText(record.getLabel());
            itemHolder.nameLabelAlt.setText(record.getLabel());

            // The signal icon follows the record's last result: 0, 100 and 101 show the empty
            // icon, 1 to 3 show rising steps, and any other value shows full.
            switch (record.getLastResult()) {
                case 0:
                    itemHolder.signalIcon.setImageResource(R.drawable.wifi_00);
                    break;
                case 1:
                    itemHolder.signalIcon.setImageResource(R.drawable.wifi_20);
                    break;
                case 2:
                    itemHolder.signalIcon.setImageResource(R.drawable.wifi_40);
                    break;
                case 3:
                    itemHolder.signalIcon.setImageResource(R.drawable.wifi_80);
                    break;
                case 100:
                case 101:
                    itemHolder.signalIcon.setImageResource(R.drawable.wifi_00);
                    break;
                default:
                    itemHolder.signalIcon.setImageResource(R.drawable.wifi_full);
                    break;
            }

            // Masking gives 0 to 255, the same range as the brightness bar.
            int status = record.getStatusByte() & 0x0FF;
            if (status < 0) status = 0;

            // Type 0xC0 is lit whenever its status is nonzero; other types also need a last result
            // other than 0. A row shown off has status forced to 0, so a dimmable bar also starts
            // at 0.
            if(record.getCardTypeUnsigned() == 0xC0){
                if(status!=0) {
                    itemHolder.iconView.setImageResource(R.drawable.adjlight_on_v1);
                } else {
                    itemHolder.iconView.setImageResource(R.drawable.adjlight_off_v1);
                    status = 0;
                }
            } else {
                if (status != 0 && record.getLastResult() != 0) {
                    itemHolder.iconView.setImageResource(R.drawable.adjlight_on_v1);
                } else {
                    itemHolder.iconView.setImageResource(R.drawable.adjlight_off_v1);
                    status = 0;
                }
            }

            // Every control is tagged with the record's serial; its handler reads the serial back
            // and searches mainChannels for the record.
            itemHolder.timerIcon.setTag(Integer.valueOf(record.getSerial()));
            itemHolder.timerIcon.setOnClickListener(itemClickListener);
            itemHolder.iconView.setTag(Integer.valueOf(record.getSerial()));
            // A lamp icon tap toggles the record found by serial, choosing the byte from its
            // current cached status.
            itemHolder.iconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int serial = ((Integer) v.getTag()).intValue();
                    CardRecord2 record = null;
                    for (CardRecord2 r : connection.mainChannels) {
                        if (r.getSerial() == serial) {
                            record = r;
                            break;
                        }
                    }
                    if (record == null)
                        return;
                    vibrator.vibrate(150);
                    // Packet: serial as 4 little-endian bytes, the toggle byte chosen below, then
                    // 15 zero bytes, 20 bytes in all.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] serialBytes = ActivityMain.intToLeBytes(record.getSerial());
                    bos.write(serialBytes, 0, 4);
                    byte[] mt = new byte[1];
                    // Toggle: 0x00 when the lamp is currently on, 0xFF when it is off
                    int status = (int) (record.getStatusByte() & 0xFF);
                    if (status != 0) {
                        mt[0] = (byte) (0x00);
                    } else {
                        mt[0] = (byte) (0xff);
                    }
                    bos.write(mt, 0, 1);
                    mt = new byte[1];
                    mt[0] = 0x00;
                    for (int i = 0; i < 15; i++) {
                        bos.write(mt, 0, mt.length);
                    }
                    connection.sendIoCtrlRaw(0x9a, bos.toByteArray(), bos.toByteArray().length);
                }
            });
            // Only types 0x10 and 0x16 get a working bar on 0 to 255, started at the row's status;
            // status 128 puts the thumb midway.
            if (record.getCardTypeUnsigned() == 0x10 || record.getCardTypeUnsigned() == 0x16) {
                // Enable seek bar for adjustable lights; ranges from 0 to 255.
                itemHolder.brightnessBar.setEnabled(true);
                itemHolder.brightnessBar.setMax(255);
                itemHolder.brightnessBar.setProgress(status);
                itemHolder.brightnessBar.setTag(Integer.valueOf(record.getSerial()));
                itemHolder.brightnessBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Changes made in code, such as setProgress above, are ignored; only user
                        // drags can send.
                        if(!fromUser) return;
                        int serial = ((Integer) seekBar.getTag()).intValue();
                        CardRecord2 target = null;
                        for (CardRecord2 r : connection.mainChannels) {
                            if (r.getSerial() == serial) {
                                target = r;
                                break;
                            }
                        }
                        if (target == null)
                            return;

                        // During a drag a level is sent only once the bar has moved at least 10
                        // from the last sent level: from 100, progress 108 sends nothing, while
                        // 112 sends 112 and becomes the new reference. While lastSentLevel is
                        // still -1, inc stays 0 and nothing is sent until release.
                        int inc = 0;
                        if(lastSentLevel>=0) {
                            inc = Math.abs(progress - lastSentLevel);
                        }

                        currentLevel = progress;
                        if(inc>=10) {
                            lastSentLevel = progress;
                            if(!liveView.isSceneActive()) {
                                // Drag packet: serial as 4 little-endian bytes, the level, 0,
                                // 0x80, then 13 zero bytes, 20 bytes in all; the release packet
                                // carries 0 in the 0x80 position.
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                byte[] serialBytes = ActivityMain.intToLeBytes(target.getSerial());
                                bos.write(serialBytes, 0, 4);
                                Log.i("ActivityListView_v3", "SeekBar onProgressChanged, play adjlamp " + lastSentLevel);
                                byte[] mt = {(byte) (lastSentLevel)};
                                bos.write(mt, 0, 1);
                                byte[] mt1 = {0};
                                bos.write(mt1, 0, 1);
                                mt1 = new byte[]{(byte) (0x80)};
                                bos.write(mt1, 0, 1);
                                mt1 = new byte[]{0};
                                for (int i = 0; i < 13; i++) {
                                    bos.write(mt1, 0, mt1.length);
                                }
                                connection.sendIoCtrlRaw(0x9a, bos.toByteArray(), bos.toByteArray().length);
                            } else {
                                // With a scene active, the level goes out twice through
                                // VoiceCommandSender, once with type byte 0x10 and once with 0x16,
                                // third byte 0 while dragging.
                                record.setStatusFromShort((short) (byte) currentLevel);
                                VoiceCommandSender s = null;
                                s = new VoiceCommandSender(connection);
                                s.sendCommand((byte)(0x10), (byte)(lastSentLevel), (byte)(0), (byte)(0));
                                s = new VoiceCommandSender(connection);
                                s.sendCommand((byte)(0x16), (byte)(lastSentLevel), (byte)(0), (byte)(0));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // The pager's scan scroll is off from the start of a drag until
                        // onStopTrackingTouch turns it back on, which it does on both of its
                        // exits.
                        if(liveView.isSceneActive()) {
                            vibrator.vibrate(150);
                        }
                        liveView.getLiveViewPager().setScanScroll(false);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        int serial = ((Integer) seekBar.getTag()).intValue();
                        CardRecord2 record = null;
                        for (CardRecord2 r : connection.mainChannels) {
                            if (r.getSerial() == serial) {
                                record = r;
                                break;
                            }
                        }
                        if (record == null) {
                            liveView.getLiveViewPager().setScanScroll(true);
                            return;
                        }

                        // Takes this bar's own position, so the level sent on release is always the
                        // final one.
                        currentLevel = seekBar.getProgress();
                        // Setting lastSentLevel as well makes the next drag's throttle measure
                        // from this final level.
                        lastSentLevel = currentLevel;

                        liveView.getLiveViewPager().setScanScroll(true);
                        // Release packet: serial, final level, then 15 zero bytes, 20 bytes; in a
                        // scene the same two VoiceCommandSender calls run with third byte 1
                        // instead of 0.
                        if(!liveView.isSceneActive()) {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            byte[] serialBytes = ActivityMain.intToLeBytes(record.getSerial());
                            bos.write(serialBytes, 0, 4);
                            Log.i("ActivityListView_v3", "SeekBar onStopTrackingTouch, play adjlamp " + currentLevel);
                            byte[] mt = {(byte) (currentLevel)};
                            bos.write(mt, 0, 1);
                            byte[] mt1 = {0};
                            for (int i = 0; i < 15; i++) {
                                bos.write(mt1, 0, mt1.length);
                            }
                            connection.sendIoCtrlRaw(0x9a, bos.toByteArray(), bos.toByteArray().length);
                        } else {
                            VoiceCommandSender s = null;
                            s = new VoiceCommandSender(connection);
                            s.sendCommand((byte)(0x10), (byte)(lastSentLevel), (byte)(1), (byte)(0));
                            s = new VoiceCommandSender(connection);
                            s.sendCommand((byte)(0x16), (byte)(lastSentLevel), (byte)(1), (byte)(0));
                        }
                    }
                });
                // Dimmable rows also get the timer image; the listener is the same one already set
                // for every row above.
                itemHolder.timerIcon.setImageResource(R.drawable.timer);
                itemHolder.timerIcon.setTag(Integer.valueOf(record.getSerial()));
                itemHolder.timerIcon.setOnClickListener(itemClickListener);
            }
            itemHolder.allOffView.setTag(Integer.valueOf(record.getSerial()));
            // All-off clears the cached status to 0 before asking an AcPowerCommander for the
            // serial to power off.
            itemHolder.allOffView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int serial = ((Integer) v.getTag()).intValue();
                    CardRecord2 record = null;
                    for (CardRecord2 r : connection.mainChannels) {
                        if (r.getSerial() == serial) {
                            record = r;
                            break;
                        }
                    }
                    if (record == null)
                        return;
                    vibrator.vibrate(150);
                    record.setStatusFromShort((short) 0);
                    AcPowerCommander s = new AcPowerCommander(connection, record.getSerial());
                    s.powerOff();
                }
            });
            itemHolder.allOnView.setTag(Integer.valueOf(record.getSerial()));
            // All-on also clears the cached status to 0, then calls reset on an AcPowerCommander
            // for the serial.
            itemHolder.allOnView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int serial = ((Integer) v.getTag()).intValue();
                    CardRecord2 record = null;
                    for (CardRecord2 r : connection.mainChannels) {
                        if (r.getSerial() == serial) {
                            record = r;
                            break;
                        }
                    }
                    if (record == null)
                        return;

                    vibrator.vibrate(150);
                    record.setStatusFromShort((short) 0);
                    AcPowerCommander s = new AcPowerCommander(connection, record.getSerial());
                    s.reset();
                }
            });

            return convertView;
        }

        /**
         * Shared by every timer icon: it finds the record by the icon's serial tag and, for the
         * timer id only, opens the live view's settings page with arguments 3, 5, 0, 0 and that
         * record.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int serial = ((Integer) v.getTag()).intValue();
                CardRecord2 record = null;
                for (CardRecord2 r : connection.mainChannels) {
                    if (r.getSerial() == serial) {
                        record = r;
                        break;
                    }
                }
                if (record == null)
                    return;

                switch (v.getId()) {
                case R.id.item_icon_time:
                    liveView.openSettingsPage(context, liveView, 3, 5, 0, 0, record);
                    break;
                default:
                    break;
                }
            }
        };

        /**
         * Child views of one row, found once per inflated view and stored as its tag.
         */
        public final class ItemHolder {
            public ImageView iconView;
            public TextView allOnView;
            public TextView allOffView;
            public TextView nameLabel;
            public TextView nameLabelAlt;
            public SeekBar brightnessBar;
            public ImageView timerIcon;
            public ImageView signalIcon;
        }
    }
}
