/*
 * Shows a sortable list of item types for the live view's current view mode, and lets the user
 * move the selected entry up or down with two buttons. Each view mode from 0 to 5 maps to one byte
 * array on the DeviceSession, and that array's bytes are the type codes in display order.
 * SortListAdapter reads the array to draw rows, and the two click listeners swap neighbouring
 * bytes in it. After each move, saveData writes the whole array through CameraDatabase and the
 * adapter is told to redraw. The activity owns the view mode and the selected row index, so this
 * panel reads both through the activity on every call instead of keeping copies.
 */
package app.remote;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.CameraDatabase;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

public class SceneSortPanel {
    /**
     * Session whose byte arrays are reordered in place. When it is null, both buttons stop right
     * after vibrating, and the adapter reports no rows.
     */
    private DeviceSession scene;
    /**
     * Supplies the view mode and the selected row index. It also receives the setSceneModeIndex,
     * showNextPage2 and getEmptyFragment calls made from this panel.
     */
    private ActivityLiveView_v3 activity;
    /**
     * Used for resources, the inflater, the vibrator service and the database call. It must be
     * assigned before the adapter is built, because SortListAdapter's constructor reads it.
     */
    private Context context;
    private ListView listView;
    /**
     * Assigned only in bindViews, and left null when the layout has no tv_list_name view.
     */
    private TextView titleView;
    /**
     * Display names from the scene_mode_item array. getView reads entries 4 to 8 for mode 5, so
     * the array needs at least nine entries.
     */
    private String[] modeItems;
    /**
     * Created once in the constructor and then shared with the activity through registerAdapter.
     * The listeners test it for null because they exist before it is assigned.
     */
    private SortListAdapter adapter;
    /**
     * Gives a 150 ms buzz at the start of each button click, before any check decides whether
     * anything moves.
     */
    private Vibrator vibrator;

    /**
     * Wires the panel to an already inflated layout. The two listener fields are instance
     * initializers, so they exist before this body runs and bindViews can attach them. The adapter
     * is built last, after context is set.
     */
    public SceneSortPanel(Context context, ActivityLiveView_v3 liveView, DeviceSession session, View rootView) {
        this.context = context;
        activity = liveView;
        scene = session;
        // Loaded once here. Later resource changes are not picked up until a new panel is made.
        modeItems = context.getResources().getStringArray(R.array.scene_mode_item);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Must follow the context assignment, because bindViews reads strings through context.
        bindViews(rootView);
        adapter = new SceneSortPanel.SortListAdapter();
    }

    /**
     * Looks up the list, the title and the two buttons in rootView. The title and each button are
     * skipped when the layout lacks them, while listView is stored even if the lookup returns
     * null.
     */
    private void bindViews(View rootView) {
        listView = ((ListView) rootView.findViewById(R.id.list_view));
        titleView = ((TextView) rootView.findViewById(R.id.tv_list_name));
        if (titleView != null) titleView.setText(context.getText(R.string.txt_ctrl_btn_sort));
        // The view with id tv_scene_on becomes the ascend button. Its text becomes an icon-font
        // glyph drawn with ActivityMain.typeface, and it is forced visible in case the layout
        // hides it.
        TextView ascendButton = (TextView) rootView.findViewById(R.id.tv_scene_on);
        if (ascendButton != null) {
            ascendButton.setText(R.string.ifont_ctrl_btn_ascend);
            ascendButton.setVisibility(View.VISIBLE);
            ascendButton.setTypeface(ActivityMain.typeface);
            ascendButton.setOnClickListener(ascendListener);
        }
        // Same set-up for tv_scene_off, which becomes the descend button.
        TextView descendButton = (TextView) rootView.findViewById(R.id.tv_scene_off);
        if (descendButton != null) {
            descendButton.setText(R.string.ifont_ctrl_btn_descend);
            descendButton.setVisibility(View.VISIBLE);
            descendButton.setTypeface(ActivityMain.typeface);
            descendButton.setOnClickListener(descendListener);
        }
    }

    /**
     * Hands the single shared adapter to the activity's showNextPage2 and also returns it. The
     * caller, the activity and the listeners' notifyDataSetChanged calls therefore all use the
     * same instance.
     */
    public BaseAdapter registerAdapter() {
        activity.showNextPage2(adapter);
        return adapter;
    }

    /**
     * May be null when the layout has no list_view id.
     */
    public ListView getListView() {
        return listView;
    }

    // Stores the current order of the given view mode's list.
    public void saveData(DeviceSession session, int i) {
        // A null session saves nothing and raises nothing.
        if (session == null) {
            return;
        }
        // Builds one row for the database. set_id holds the mode number, and data holds that
        // mode's whole byte array in its current order.
        ContentValues values = new ContentValues();
        // Row id passed to the database. It is read from a long session field chosen by mode and
        // narrowed to int at the call, so values beyond int range wrap.
        long l = 0;
        values.put("set_id", Integer.valueOf(i));
        // Mode to array and id field: 0 uses sdCardInfo with sdFreeSpace, 1 timeZoneInfo with
        // sdTotalSpace, 2 motionConfig with motionTime, 3 alarmConfig with alarmTime, 4 wifiInfo
        // with wifiTime, 5 scheduleConfig with scheduleTime. Any other mode returns before the
        // database is touched.
        switch (i) {
            default:
                return;
            case 0:
                values.put("data", session.sdCardInfo);
                l = session.sdFreeSpace;
                break;
            case 1:
                values.put("data", session.timeZoneInfo);
                l = session.sdTotalSpace;
                break;
            case 2:
                values.put("data", session.motionConfig);
                l = session.motionTime;
                break;
            case 3:
                values.put("data", session.alarmConfig);
                l = session.alarmTime;
                break;
            case 4:
                values.put("data", session.wifiInfo);
                l = session.wifiTime;
                break;
            // Last case, so it ends the switch without needing a break.
            case 5:
                values.put("data", session.scheduleConfig);
                l = session.scheduleTime;
        }

        // Any exception from the update is printed and swallowed. The caller gets no signal either
        // way, and the in-memory array keeps its new order.
        try {
            CameraDatabase.updateSortSettingById(context, values, (int) l);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Swaps the selected entry with the one above it and moves the selection along.
    private View.OnClickListener ascendListener = new View.OnClickListener() {
        // Reads the selection through activity.getSelectedId() at every use instead of caching it.
        // After setSceneModeIndex runs, the later indexes follow whatever that call makes
        // getSelectedId() return.
        @Override
        public void onClick(View v) {
            // Vibrates first, so every press buzzes even when the checks below stop the move.
            vibrator.vibrate(150L);
            if (scene == null) return;
            // -1 means no row is selected, and 0 is the top row, which has nothing above it. In
            // both cases the list stays as it is.
            if ((activity.getSelectedId() == -1) || (activity.getSelectedId() == 0)) {
                return;
            }
            // Only modes 0 to 5 are handled. Any other mode returns without saving or redrawing.
            switch (activity.getViewMode()) {
                default:
                    return;
                // Each case copies the bytes at sel and sel-1, calls setSceneModeIndex(sel-1),
                // then writes them back at getSelectedId() and getSelectedId()+1. Example: sel 3
                // on [a,b,c,d] gives b2=d and b3=c. If the selection then reads 2, index 2 gets d
                // and index 3 gets c, giving [a,b,d,c].
                case 5:
                    Log.i("ListAdapter_Sort", "CTRL_BTN_SCENE");
                    byte b1 = scene.scheduleConfig[activity.getSelectedId()];
                    byte b2 = scene.scheduleConfig[activity.getSelectedId()];
                    byte b3 = scene.scheduleConfig[(activity.getSelectedId() - 1)];
                    activity.setSceneModeIndex(activity.getSelectedId() - 1);
                    scene.scheduleConfig[activity.getSelectedId()] = b2;
                    scene.scheduleConfig[(activity.getSelectedId() + 1)] = b3;
                    // Persists the full reordered array for the current mode, then requests a
                    // redraw through the shared adapter.
                    saveData(scene, activity.getViewMode());
                    // Modes 5 and 2 return here, so they skip the getEmptyFragment call after the
                    // switch, unlike modes 4, 3, 1 and 0.
                    if (adapter == null) return;
                    adapter.notifyDataSetChanged();
                    return;
                // Same swap applied to wifiInfo. This case breaks, so getEmptyFragment runs
                // afterwards.
                case 4:
                    b1 = scene.wifiInfo[activity.getSelectedId()];
                    b2 = scene.wifiInfo[activity.getSelectedId()];
                    b3 = scene.wifiInfo[(activity.getSelectedId() - 1)];
                    activity.setSceneModeIndex(activity.getSelectedId() - 1);
                    scene.wifiInfo[activity.getSelectedId()] = b2;
                    scene.wifiInfo[(activity.getSelectedId() + 1)] = b3;
                    saveData(scene, activity.getViewMode());
                    if (adapter != null) adapter.notifyDataSetChanged();
                    break;
                // alarmConfig uses two temporaries instead of three, with the same effect: b1 is
                // the selected byte and b2 the one above it.
                case 3:
                    b1 = scene.alarmConfig[activity.getSelectedId()];
                    b2 = scene.alarmConfig[(activity.getSelectedId() - 1)];
                    activity.setSceneModeIndex(activity.getSelectedId() - 1);
                    scene.alarmConfig[activity.getSelectedId()] = b1;
                    scene.alarmConfig[(activity.getSelectedId() + 1)] = b2;
                    saveData(scene, activity.getViewMode());
                    if (adapter != null) adapter.notifyDataSetChanged();
                    break;
                // Same swap applied to motionConfig. Like mode 5, it returns instead of breaking.
                case 2:
                    b1 = scene.motionConfig[activity.getSelectedId()];
                    b2 = scene.motionConfig[activity.getSelectedId()];
                    b3 = scene.motionConfig[(activity.getSelectedId() - 1)];
                    activity.setSceneModeIndex(activity.getSelectedId() - 1);
                    scene.motionConfig[activity.getSelectedId()] = b2;
                    scene.motionConfig[(activity.getSelectedId() + 1)] = b3;
                    saveData(scene, activity.getViewMode());
                    if (adapter == null) return;
                    adapter.notifyDataSetChanged();
                    return;
                // Same swap applied to timeZoneInfo. It breaks out to the getEmptyFragment call.
                case 1:
                    b1 = scene.timeZoneInfo[activity.getSelectedId()];
                    b2 = scene.timeZoneInfo[activity.getSelectedId()];
                    b3 = scene.timeZoneInfo[(activity.getSelectedId() - 1)];
                    activity.setSceneModeIndex(activity.getSelectedId() - 1);
                    scene.timeZoneInfo[activity.getSelectedId()] = b2;
                    scene.timeZoneInfo[(activity.getSelectedId() + 1)] = b3;
                    saveData(scene, activity.getViewMode());
                    if (adapter != null) adapter.notifyDataSetChanged();
                    break;
                // Same swap applied to sdCardInfo. It breaks out to the getEmptyFragment call.
                case 0:
                    b1 = scene.sdCardInfo[activity.getSelectedId()];
                    b2 = scene.sdCardInfo[activity.getSelectedId()];
                    b3 = scene.sdCardInfo[(activity.getSelectedId() - 1)];
                    activity.setSceneModeIndex(activity.getSelectedId() - 1);
                    scene.sdCardInfo[activity.getSelectedId()] = b2;
                    scene.sdCardInfo[(activity.getSelectedId() + 1)] = b3;
                    saveData(scene, activity.getViewMode());
                    if (adapter != null) adapter.notifyDataSetChanged();
                    break;
            }
            // Reached only by modes 4, 3, 1 and 0, after their save and redraw request.
            activity.getEmptyFragment();
        }
    };

    // Swaps the selected entry with the one below it and moves the selection along.
    private View.OnClickListener descendListener = new View.OnClickListener() {
        // Mirror of the ascend listener. It copies the bytes at sel and sel+1, calls
        // setSceneModeIndex(sel+1), then writes them at getSelectedId() and getSelectedId()-1.
        // Example: sel 1 on [a,b,c,d] gives b3=b and b4=c. If the selection then reads 2, index 2
        // gets b and index 1 gets c, giving [a,c,b,d].
        @Override
        public void onClick(View v) {
            // Buzzes before any check, like the ascend button.
            vibrator.vibrate(150L);
            if (scene == null) return;
            // Only the no-selection case is caught here. The bottom-row check is made per mode,
            // because each mode has its own row count.
            if (activity.getSelectedId() == -1) return;
            switch (activity.getViewMode()) {
                default:
                    return;
                case 5:
                    // 9 is the last index of mode 5's ten rows, matching getCount, so the bottom
                    // row cannot move further down.
                    if (activity.getSelectedId() == 9) return;
                    byte b1 = scene.scheduleConfig[activity.getSelectedId()];
                    byte b2 = scene.scheduleConfig[(activity.getSelectedId() + 1)];
                    byte b3 = scene.scheduleConfig[activity.getSelectedId()];
                    byte b4 = scene.scheduleConfig[(activity.getSelectedId() + 1)];
                    activity.setSceneModeIndex(activity.getSelectedId() + 1);
                    scene.scheduleConfig[activity.getSelectedId()] = b3;
                    scene.scheduleConfig[(activity.getSelectedId() - 1)] = b4;
                    saveData(scene, activity.getViewMode());
                    if (adapter != null) adapter.notifyDataSetChanged();
                    break;
                case 4:
                    // 4 is the last index of mode 4's five rows.
                    if (activity.getSelectedId() == 4) return;
                    b1 = scene.wifiInfo[activity.getSelectedId()];
                    b2 = scene.wifiInfo[(activity.getSelectedId() + 1)];
                    b3 = scene.wifiInfo[activity.getSelectedId()];
                    b4 = scene.wifiInfo[(activity.getSelectedId() + 1)];
                    activity.setSceneModeIndex(activity.getSelectedId() + 1);
                    scene.wifiInfo[activity.getSelectedId()] = b3;
                    scene.wifiInfo[(activity.getSelectedId() - 1)] = b4;
                    saveData(scene, activity.getViewMode());
                    if (adapter != null) adapter.notifyDataSetChanged();
                    break;
                case 3:
                    // 3 is the last of mode 3's four rows. As in the ascend case, two temporaries
                    // are enough here.
                    if (activity.getSelectedId() == 3) return;
                    b1 = scene.alarmConfig[activity.getSelectedId()];
                    b2 = scene.alarmConfig[(activity.getSelectedId() + 1)];
                    activity.setSceneModeIndex(activity.getSelectedId() + 1);
                    scene.alarmConfig[activity.getSelectedId()] = b1;
                    scene.alarmConfig[(activity.getSelectedId() - 1)] = b2;
                    saveData(scene, activity.getViewMode());
                    if (adapter != null) adapter.notifyDataSetChanged();
                    break;
                case 2:
                    // 7 is the last of mode 2's eight rows.
                    if (activity.getSelectedId() == 7) return;
                    b1 = scene.motionConfig[activity.getSelectedId()];
                    b2 = scene.motionConfig[(activity.getSelectedId() + 1)];
                    b3 = scene.motionConfig[activity.getSelectedId()];
                    b4 = scene.motionConfig[(activity.getSelectedId() + 1)];
                    activity.setSceneModeIndex(activity.getSelectedId() + 1);
                    scene.motionConfig[activity.getSelectedId()] = b3;
                    scene.motionConfig[(activity.getSelectedId() - 1)] = b4;
                    saveData(scene, activity.getViewMode());
                    if (adapter != null) adapter.notifyDataSetChanged();
                    break;
                case 1:
                    // 12 is the last of the 13 rows that modes 1 and 0 both show.
                    if (activity.getSelectedId() == 12) return;
                    b1 = scene.timeZoneInfo[activity.getSelectedId()];
                    b2 = scene.timeZoneInfo[(activity.getSelectedId() + 1)];
                    b3 = scene.timeZoneInfo[activity.getSelectedId()];
                    b4 = scene.timeZoneInfo[(activity.getSelectedId() + 1)];
                    activity.setSceneModeIndex(activity.getSelectedId() + 1);
                    scene.timeZoneInfo[activity.getSelectedId()] = b3;
                    scene.timeZoneInfo[(activity.getSelectedId() - 1)] = b4;
                    saveData(scene, activity.getViewMode());
                    if (adapter != null) adapter.notifyDataSetChanged();
                    break;
                case 0:
                    // Same bottom-row limit of 12 as mode 1.
                    if (activity.getSelectedId() == 12) return;
                    b1 = scene.sdCardInfo[activity.getSelectedId()];
                    b2 = scene.sdCardInfo[(activity.getSelectedId() + 1)];
                    b3 = scene.sdCardInfo[activity.getSelectedId()];
                    b4 = scene.sdCardInfo[(activity.getSelectedId() + 1)];
                    activity.setSceneModeIndex(activity.getSelectedId() + 1);
                    scene.sdCardInfo[activity.getSelectedId()] = b3;
                    scene.sdCardInfo[(activity.getSelectedId() - 1)] = b4;
                    saveData(scene, activity.getViewMode());
                    if (adapter != null) adapter.notifyDataSetChanged();
                    // Mode 0 returns instead of breaking, so it is the only mode in this listener
                    // that skips getEmptyFragment.
                    return;
            }
            // Runs for modes 5, 4, 3, 2 and 1 after their move.
            activity.getEmptyFragment();
        }
    };

    /**
     * Draws the current mode's byte array as rows. It keeps no copy and reads scene and the
     * activity's mode on each call, so calling notifyDataSetChanged is enough after a swap or a
     * mode change.
     */
    private class SortListAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public SortListAdapter() {
            // Uses the outer panel's context, which the panel constructor sets before creating
            // this adapter.
            inflater = LayoutInflater.from(context);
        }

        // Returns the item type stored at the given position of the current mode's order, or -1.
        public int getValueAt(int position) {
            // A null session yields -1 for every position.
            if (scene == null) return -1;

            // Bounds per mode match getCount: 10, 5, 4, 8, 13 and 13 bytes for modes 5 down to 0.
            // A null array returns -1 at once. A position at or past the bound breaks out to the
            // final -1, as does an unknown mode.
            switch (activity.getViewMode()) {
                default:
                    break;
                case 5:
                    if (scene.scheduleConfig == null) return -1;
                    if (position >= 10) break;
                    // The byte is widened to int with its sign, so a stored value from -128 to 127
                    // comes back unchanged.
                    return scene.scheduleConfig[position];
                case 4:
                    if (scene.wifiInfo == null) return -1;
                    if (position >= 5) break;
                    return scene.wifiInfo[position];
                case 3:
                    if (scene.alarmConfig == null) return -1;
                    if (position >= 4) break;
                    return  scene.alarmConfig[position];
                case 2:
                    if (scene.motionConfig == null) return -1;
                    if (position >= 8) break;
                    return scene.motionConfig[position];
                case 1:
                    if (scene.timeZoneInfo == null) return -1;
                    if (position >= 13) break;
                    return scene.timeZoneInfo[position];
                case 0:
                    if (scene.sdCardInfo == null) return -1;
                    if (position >= 13) break;
                    return scene.sdCardInfo[position];
            }
            return -1;
        }

        @Override
        public int getCount() {
            if (scene == null) return 0;
            switch (activity.getViewMode()) {
                case 0:
                case 1:
                    return 13;
                case 2:
                    return 8;
                case 3:
                    return 4;
                case 4:
                    return 5;
                case 5:
                    return 10;
                default:
                    break;
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Same lookup as getValueAt, except that the byte is boxed as a Byte and every miss
            // returns null instead of -1.
            if (scene == null) return null;

            switch (activity.getViewMode()) {
                default:
                    break;
                case 5:
                    if (scene.scheduleConfig == null) return null;
                    if (position >= 10) break;
                    return scene.scheduleConfig[position];
                case 4:
                    if (scene.wifiInfo == null) return null;
                    if (position >= 5) break;
                    return scene.wifiInfo[position];
                case 3:
                    if (scene.alarmConfig == null) return null;
                    if (position >= 4) break;
                    return  scene.alarmConfig[position];
                case 2:
                    if (scene.motionConfig == null) return null;
                    if (position >= 8) break;
                    return scene.motionConfig[position];
                case 1:
                    if (scene.timeZoneInfo == null) return null;
                    if (position >= 13) break;
                    return scene.timeZoneInfo[position];
                case 0:
                    if (scene.sdCardInfo == null) return null;
                    if (position >= 13) break;
                    return scene.sdCardInfo[position];
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so rows are told apart only by position.
            return 0L;
        }

        /**
         * Reuses convertView through a ViewHolder kept in its tag and colours the row by whether
         * its position is the activity's selected index. It then sets the icon glyph and the name
         * from the row's byte value, using one table per mode. Example: in mode 3 a byte of 2
         * shows the snapshot glyph and text, and in mode 1 a byte of 9 shows the curtain entry.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Looked up before the view is built. A -1 from a failed lookup matches no case in the
            // tables below.
            int value = getValueAt(position);
            if (convertView == null) {
                // Inflated with a null parent, so the layout root's XML layout parameters are not
                // resolved against the list.
                convertView = inflater.inflate(R.layout.lv_scene_item, null);
                holder = new ViewHolder();
                holder.icon = ((TextView) convertView.findViewById(R.id.item_icon));
                holder.icon.setTypeface(ActivityMain.typeface);
                holder.name = ((TextView) convertView.findViewById(R.id.item_name));
                holder.timeIcon = ((ImageView) convertView.findViewById(R.id.item_icon_time));
                // The time icon is hidden only when a row view is first created, and nothing in
                // this adapter makes it visible again.
                holder.timeIcon.setVisibility(View.INVISIBLE);
                convertView.setTag(holder);
            } else {
                // A recycled row already carries the holder stored in its tag when it was created.
                holder = (ViewHolder) convertView.getTag();
            }
            // The selected row gets the blue highlight. Every other row is set back to gray and
            // black, so a recycled view that was highlighted does not keep its blue.
            if (activity.getSelectedId() == position) {
                Log.i("ListAdapter_Sort", "m_curTypeIndex " + activity.getSelectedId() + " position " + position + " highlighted");
                holder.icon.setTextColor(context.getResources().getColor(R.color.blue_base));
                holder.name.setTextColor(context.getResources().getColor(R.color.blue_base));
            } else {
                holder.icon.setTextColor(context.getResources().getColor(R.color.gray));
                holder.name.setTextColor(context.getResources().getColor(R.color.black));
            }
            // Each mode has its own table from byte value to glyph and text. Text comes either
            // from string resources or from modeItems.
            switch (activity.getViewMode()) {
                default:
                    break;
                case 5:
                    // Values 4 to 8 take their names from modeItems at the same index, while the
                    // other values use fixed strings.
                    switch (value) {
                        default:
                            break;
                        case 9:
                            holder.icon.setText(context.getString(R.string.ifont_lv_sce_list));
                            holder.name.setText(context.getString(R.string.txt_scene_lst));
                            break;
                        case 5:
                            holder.icon.setText(context.getString(R.string.ifont_lv_sce_cust2));
                            holder.name.setText(modeItems[5]);
                            break;
                        case 6:
                            holder.icon.setText(context.getString(R.string.ifont_lv_sce_cust3));
                            holder.name.setText(modeItems[6]);
                            break;
                        case 7:
                            holder.icon.setText(context.getString(R.string.ifont_lv_sce_cust4));
                            holder.name.setText(modeItems[7]);
                            break;
                        case 8:
                            holder.icon.setText(context.getString(R.string.ifont_lv_sce_cust5));
                            holder.name.setText(modeItems[8]);
                            break;
                        case 2:
                            holder.icon.setText(context.getString(R.string.ifont_lv_sce_allon));
                            holder.name.setText(context.getString(R.string.txt_scene_allon));
                            break;
                        case 3:
                            holder.icon.setText(context.getString(R.string.ifont_lv_sce_alloff));
                            holder.name.setText(context.getString(R.string.txt_scene_alloff));
                            break;
                        case 4:
                            holder.icon.setText(context.getString(R.string.ifont_lv_sce_cust1));
                            holder.name.setText(modeItems[4]);
                            break;
                        case 0:
                            holder.icon.setText(context.getString(R.string.ifont_lv_alarm_arm_out));
                            holder.name.setText(context.getString(R.string.txt_alarm_arm));
                            break;
                        case 1:
                            holder.icon.setText(context.getString(R.string.ifont_lv_alarm_disarm));
                            holder.name.setText(context.getString(R.string.txt_alarm_disarm));
                            break;
                    }
                    break;
                case 4:
                    switch (value) {
                        case 999:
                            holder.icon.setText(context.getString(R.string.ifont_health_hospital));
                            holder.name.setText(context.getString(R.string.txt_health_hospital));
                            break;
                        case 998:
                            holder.icon.setText(context.getString(R.string.ifont_health_online_doctor));
                            holder.name.setText(context.getString(R.string.txt_health_online_doctor));
                            break;
                        case 0:
                            holder.icon.setText(context.getString(R.string.ifont_health_baby));
                            holder.name.setText(context.getString(R.string.txt_health_bed_wet));
                            break;
                        case 1:
                            holder.icon.setText(context.getString(R.string.ifont_health_cry_detect));
                            holder.name.setText(context.getString(R.string.txt_health_cry));
                            break;
                        case 2:
                            holder.icon.setText(context.getString(R.string.ifont_health_medicine_notify));
                            holder.name.setText(context.getString(R.string.txt_health_medicine));
                            break;
                        case 3:
                            holder.icon.setText(context.getString(R.string.ifont_health_old));
                            holder.name.setText(context.getString(R.string.txt_health_motion));
                            break;
                        case 4:
                            holder.icon.setText(context.getString(R.string.ifont_health_schedule));
                            holder.name.setText(context.getString(R.string.txt_health_schedule));
                            break;
                    }
                    break;
                case 3:
                    switch (value) {
                        case 0:
                            holder.icon.setText(context.getString(R.string.ifont_lv_multimedia_listen));
                            holder.name.setText(context.getString(R.string.txt_multimedia_listen));
                            break;
                        case 1:
                            holder.icon.setText(context.getString(R.string.ifont_lv_multimedia_speak));
                            holder.name.setText(context.getString(R.string.txt_multimedia_speak));
                            break;
                        case 2:
                            holder.icon.setText(context.getString(R.string.ifont_lv_multimedia_snapshot));
                            holder.name.setText(context.getString(R.string.txt_multimedia_snapshot));
                            break;
                        case 3:
                            holder.icon.setText(context.getString(R.string.ifont_lv_multimedia_record));
                            holder.name.setText(context.getString(R.string.txt_multimedia_record));
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    // Mode 1 passes resource ids straight to setText and covers values 0 to 12,
                    // one for each of its 13 rows.
                    switch (value) {
                        case 0:
                            holder.icon.setText(R.string.ifont_lv_switch_light);
                            holder.name.setText(R.string.txt_switch_adjlight);
                            break;
                        case 1:
                            holder.icon.setText(R.string.ifont_lv_switch_colorlight);
                            holder.name.setText(R.string.txt_switch_clr_adjlight);
                            break;
                        case 2:
                            holder.icon.setText(R.string.ifont_lv_switch_outlet);
                            holder.name.setText(R.string.txt_switch_outlet);
                            break;
                        case 3:
                            holder.icon.setText(R.string.ifont_lv_switch_window);
                            holder.name.setText(R.string.txt_switch_roll_gate);
                            break;
                        case 4:
                            holder.icon.setText(R.string.ifont_lv_switch_feed);
                            holder.name.setText(R.string.txt_switch_feed);
                            break;
                        case 5:
                            holder.icon.setText(R.string.ifont_window_control);
                            holder.name.setText(R.string.txt_switch_window_control);
                            break;
                        case 6:
                            holder.icon.setText(R.string.ifont_lv_switch_eco);
                            holder.name.setText(R.string.txt_lv_eco);
                            break;
                        case 7:
                            holder.icon.setText(R.string.ifont_lv_switch_lock);
                            holder.name.setText(R.string.txt_switch_lock);
                            break;
                        case 8:
                            holder.icon.setText(R.string.ifont_lv_switch_switch);
                            holder.name.setText(R.string.txt_switch_lift);
                            break;
                        case 9:
                            holder.icon.setText(R.string.ifont_lv_switch_curtain);
                            holder.name.setText(R.string.txt_switch_curtain);
                            break;
                        case 10:
                            holder.icon.setText(R.string.ifont_lv_switch_valve);
                            holder.name.setText(R.string.txt_switch_valve);
                            break;
                        case 11:
                            holder.icon.setText(R.string.ifont_vocreg);
                            holder.name.setText(R.string.txt_switch_voice_reg);
                            break;
                        case 12:
                            holder.icon.setText(R.string.ifont_other_type);
                            holder.name.setText(R.string.txt_switch_other);
                            break;
                    }
                    break;
                case 2:
                    // Values 4 and 7 share the generic other-type glyph and read their names from
                    // ELECTRIC_TYPE_LIST_TRAIN at the same index, so that array needs at least
                    // eight entries.
                    switch (value) {
                        case 0:
                            holder.icon.setText(R.string.ifont_lv_appl_tv);
                            holder.name.setText(R.string.txt_appliance_tv);
                            break;
                        case 1:
                            holder.icon.setText(R.string.ifont_lv_appl_ac);
                            holder.name.setText(R.string.txt_appliance_ac);
                            break;
                        case 2:
                            holder.icon.setText(R.string.ifont_lv_appl_dvd);
                            holder.name.setText(R.string.txt_appliance_dvd);
                            break;
                        case 3:
                            holder.icon.setText(R.string.ifont_lv_appl_fan);
                            holder.name.setText(R.string.txt_appliance_fan);
                            break;
                        case 4:
                            holder.icon.setText(R.string.ifont_other_type);
                            holder.name.setText(context.getResources().getStringArray(R.array.ELECTRIC_TYPE_LIST_TRAIN)[4]);
                            break;
                        case 5:
                            holder.icon.setText(R.string.ifont_lv_appl_droid_sweep);
                            holder.name.setText(R.string.txt_appliance_droid_sweep);
                            break;
                        case 6:
                            holder.icon.setText(R.string.ifont_lv_appl_humidity);
                            holder.name.setText(R.string.txt_appliance_humiditier);
                            break;
                        case 7:
                            holder.icon.setText(R.string.ifont_other_type);
                            holder.name.setText(context.getResources().getStringArray(R.array.ELECTRIC_TYPE_LIST_TRAIN)[7]);
                            break;
                        default:
                            break;
                    }
                    break;
                case 0:
                    // Values 5 and 10 share the door-magnetic glyph but show different names.
                    switch (value) {
                        case 0:
                            holder.icon.setText(R.string.ifont_alm_temp);
                            holder.name.setText(R.string.txt_alarm_temperature);
                            break;
                        case 1:
                            holder.icon.setText(R.string.ifont_lock_s);
                            holder.name.setText(R.string.txt_alarm_smart_lock);
                            break;
                        case 2:
                            holder.icon.setText(R.string.ifont_alm_doorbell);
                            holder.name.setText(R.string.txt_alarm_doorbell);
                            break;
                        case 3:
                            holder.icon.setText(R.string.ifont_alm_remote);
                            holder.name.setText(R.string.txt_alarm_remote);
                            break;
                        case 4:
                            holder.icon.setText(R.string.ifont_alm_pir);
                            holder.name.setText(R.string.txt_alarm_pir);
                            break;
                        case 5:
                            holder.icon.setText(R.string.ifont_alm_doormagnetic);
                            holder.name.setText(R.string.txt_alarm_doormagnetic);
                            break;
                        case 6:
                            holder.icon.setText(R.string.ifont_alm_smoke);
                            holder.name.setText(R.string.txt_alarm_smoke);
                            break;
                        case 7:
                            holder.icon.setText(R.string.ifont_alm_gas);
                            holder.name.setText(R.string.txt_alarm_gas);
                            break;
                        case 8:
                            holder.icon.setText(R.string.ifont_alm_co);
                            holder.name.setText(R.string.txt_alarm_co);
                            break;
                        case 9:
                            holder.icon.setText(R.string.ifont_alm_water);
                            holder.name.setText(R.string.txt_alarm_water);
                            break;
                        case 10:
                            holder.icon.setText(R.string.ifont_alm_doormagnetic);
                            holder.name.setText(R.string.txt_alarm_sound_generator);
                            break;
                        case 11:
                            holder.icon.setText(R.string.ifont_lv_alarm_sos_alarm);
                            holder.name.setText(R.string.txt_alarm_sos_mobile);
                            break;
                        case 12:
                            holder.icon.setText(R.string.ifont_lv_alarm_sos_button);
                            holder.name.setText(R.string.txt_alarm_sos_alarm);
                            break;
                    }
                    break;
            }

            return convertView;
        }

        /**
         * Caches a row's three child views, so findViewById runs only when the row is first
         * inflated and not on every scroll.
         */
        public final class ViewHolder {
            public TextView icon;
            public TextView name;
            public ImageView timeIcon;

            public ViewHolder() {
            }
        }
    }
}
