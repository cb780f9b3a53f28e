/*
 * Edits what a device does for one action slot (actionId 0 to 3): nothing, a scene code chosen by
 * radio button, or a custom list of per-device commands shown in a ListView. onCreate resolves the
 * target from the intent, builds rows, registers for device data and sends a status request.
 * Replies reach messageHandler through onDataReceived, and its 381 branch fills commandList and
 * rebuilds the rows with loadActionItems. In custom mode, saving may first run queued region join
 * or quit requests one at a time, each with an 8 second timeout, before sendActionSettings packs
 * and sends the commands.
 */
package net.zalvelix.plus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import protocol.CardInfo;
import protocol.CardRecord2;
import protocol.CardSlot;
import protocol.CardState;
import protocol.KeyRecord2;
import protocol.Message2;
import protocol.MixedRecord;
import protocol.NameRecord;
import protocol.SimpleControlBlock;
import protocol.StatusRecord2;

/**
 * Implements DataCallback so the shared device object can push raw replies into onDataReceived.
 * Replies arrive once registerListener has added this activity to the device's listeners, and
 * unregisterListener removes it. onCreate registers; close, failed sends, message 101 and
 * onDestroy unregister.
 */
public class IPCSettingActionEdit extends Activity implements DataCallback {

    /**
     * Containers switched by the mode radios: cmdListLayout is hidden as a whole in none mode,
     * customListView holds the custom rows, sceneLayout the scene radios, and ptzLayout the
     * monitor/private choice offered for a card of type 0x1D.
     */
    private ListView customListView;
    private LinearLayout sceneLayout;
    private LinearLayout ptzLayout;
    private LinearLayout cmdListLayout;
    /**
     * Three mode radios kept mutually exclusive by hand: clickListener and bindViews set all three
     * whenever one changes. sendActionSettings tests rbCustom and rbSystem to pick the payload and
     * treats anything else as none.
     */
    private RadioButton rbCustom;
    private RadioButton rbSystem;
    private RadioButton rbNone;
    /**
     * Choices inside ptzLayout, used only for a device of type 0x1D: a loaded key with serial[0]
     * 0x09 and serial[1] 0 or 1 selects rbMonitor or rbPrivate, and rbIdle is the fallback.
     */
    private RadioButton rbMonitor;
    private RadioButton rbPrivate;
    private RadioButton rbIdle;
    /**
     * Scene radios. getCheckedCode turns the checked one into a scene code and checkRadioForCode
     * does the reverse, so both tables must stay in step: home 0, office 1, arm 3, disarm 4, out
     * 7, sleep 8, meeting 9, all on 10, all off 11.
     */
    private RadioButton rbArm;
    private RadioButton rbDisarm;
    private RadioButton rbAllOn;
    private RadioButton rbAllOff;
    private RadioButton rbHome;
    private RadioButton rbOut;
    private RadioButton rbSleep;
    private RadioButton rbMeeting;
    private RadioButton rbOffice;
    private TextView backView = null;
    private TextView selectTipView = null;
    private Button closeButton = null;
    private Button saveButton = null;
    private CommandAdapter cmdAdapter = null;
    private ProgressDialog loadingDialog = null;
    /**
     * Target of the edit: device is used for actionId 0 and 1, alarmDevice for 2 and 3.
     * readIntentTargets sets at most one of them, and it must be resolved before bindViews reads
     * it.
     */
    private CardRecord2 device = null;
    private CardState alarmDevice = null;
    /**
     * Action slot from the intent extra intent_action_id, -1 when absent. Values 0 to 3 pick the
     * on, off, alarm and idle tips in bindViews, and the value is copied into the codeA, checksum,
     * status and timeLimit fields of outgoing records.
     */
    private int actionId = -1;
    /**
     * Custom command keys for this action. They are filled from the 381 reply and read by
     * loadActionItems to preselect rows, then cleared and rebuilt from the enabled rows when
     * saving.
     */
    private List<KeyRecord2> commandList = new ArrayList<>();
    /**
     * One row per selectable target, shown by CommandAdapter. Index 0 rows own a CardRecord2 and
     * index 2 rows a CardState. flagOne and dataA[0] hold the current choice, while flagTwo and
     * dataB[0] keep what was loaded, so the save path can see what changed.
     */
    private List<CardSlot> actionItems = new ArrayList<>();
    private String[] labels = null;
    /**
     * Queue of region join (expiry 0) or quit (expiry 1) requests built by the save button. The
     * head is the one sent next; entries leave when a matching result arrives or their request
     * times out.
     */
    private List<CardInfo> pendingRegions = new ArrayList<>();
    /**
     * The 8 second timeout runnable currently posted on handler, or null. It is cleared when a
     * matching result cancels it or when the timeout fires.
     */
    private Runnable timeoutTask = null;
    private Handler handler;
    /**
     * Set when a region request fails or times out while others remain, so the final successful
     * result asks before saving instead of saving at once. It is reset when the last prompt is
     * shown.
     */
    private boolean timedOut = false;
    /**
     * Progress dialog kept open across the whole region queue. startRegionRequest creates it,
     * sendNextRegionRequest only changes its text, and the paths that end or cancel the queue
     * dismiss it and set it to null.
     */
    public ProgressDialog progressDialog;

    /**
     * ListView adapter over actionItems. It reads the list directly, so callers change actionItems
     * and then call notifyDataSetChanged to redraw.
     */
    private class CommandAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        private Context context = null;
        private int counter = 0;

        public CommandAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return actionItems.size();
        }

        @Override
        public Object getItem(int i) {
            if(i >= actionItems.size())
                return null;

            return actionItems.get(i);
        }

        @Override
        public long getItemId(int err_code) {
            // Every row reports id 0; the click listeners locate rows by their group tag instead.
            return 0;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(int idx, View view, ViewGroup group) {
            final CardSlot item = (CardSlot)getItem(idx);
            CardRecord2 card2 = null;
            ViewHolder holder;

            // A recycled row keeps its ViewHolder in the view tag, so findViewById runs once per
            // inflated row.
            if(view == null) {
                view = inflater.inflate(R.layout.ipc_setting_voice_cmd_item2, null);
                holder = new ViewHolder();
                holder.nameText = (TextView) view.findViewById(R.id.tv_name);
                holder.enableBox = (CheckBox)view.findViewById(R.id.cb_enable);
                holder.advanceLayout = (RelativeLayout)view.findViewById(R.id.rl_advance);
                holder.onOffLayout = (RelativeLayout)view.findViewById(R.id.rl_onOff);
                holder.fanLayout = (RelativeLayout)view.findViewById(R.id.rl_fan);
                holder.rgbLayout = (RelativeLayout)view.findViewById(R.id.rl_rgb);
                holder.fanBox = (CheckBox)view.findViewById(R.id.checkbox_fan);
                holder.speedBox = (CheckBox)view.findViewById(R.id.checkbox_speed);
                holder.onBox = (CheckBox)view.findViewById(R.id.cb_on);
                holder.offBox = (CheckBox)view.findViewById(R.id.cb_off);
                holder.rgbOffBox = (CheckBox)view.findViewById(R.id.cb_rgbOff);
                holder.coldBox = (CheckBox)view.findViewById(R.id.cb_cold);
                holder.warmBox = (CheckBox)view.findViewById(R.id.cb_warm);
                holder.rgbBox = (CheckBox)view.findViewById(R.id.cb_rgb);
                holder.rgbOffText = (TextView)view.findViewById(R.id.tv_rgbOff);
                view.setTag(holder);
            }
            else
                holder = (ViewHolder)view.getTag();

            // A recycled row may still show the sub-layouts of the card it last displayed. Both
            // are hidden here before the type checks reopen the one this card needs.
            holder.onOffLayout.setVisibility(View.GONE);
            holder.advanceLayout.setVisibility(View.GONE);
            // The do/while(false) block lets the on/off branches break out early while still
            // reaching the tag and listener setup below.
            do {
                // Card rows: the enable box shows whether a key will be sent for this card, and
                // the card's type and sequence pick which sub-controls appear.
                if(item.index == 0) {
                    holder.enableBox.setVisibility(View.VISIBLE);
                    if(item.flagOne)
                        holder.enableBox.setChecked(true);
                    else
                        holder.enableBox.setChecked(false);

                    card2 = (CardRecord2)item.owner;
                    holder.nameText.setText(card2.getLabel());
                    // Because && binds tighter than ||, this holds for type 0x0C with sequence 1,
                    // or for any card with sequence 0x09. Such rows get no sub-controls and their
                    // value is forced to 1, so an enabled one sends serial[0] = 1.
                    if(card2.getCardTypeUnsigned() == 0x0C && card2.getSequenceUnsigned() == 1 ||
                        card2.getSequenceUnsigned() == 0x09)
                        item.dataA[0] = 1;
                    else if(card2.getCardTypeUnsigned() == 0x04 && card2.getSequenceUnsigned() == 0) {
                        // Type 0x04 with sequence 0 shows the fan pair. dataA[0] 0x14 checks
                        // speedBox and any other value checks fanBox, which matches what the two
                        // listeners write.
                        holder.advanceLayout.setVisibility(View.VISIBLE);
                        holder.fanLayout.setVisibility(View.VISIBLE);
                        holder .rgbLayout.setVisibility(View.GONE);
                        if(item.flagOne) {
                            if(item.dataA[0] != 0x14) {
                                holder.speedBox.setChecked(false);
                                holder.fanBox.setChecked(true);
                            }
                            else {
                                holder.speedBox.setChecked(true);
                                holder.fanBox.setChecked(false);
                            }
                        }
                        else {
                            holder.speedBox.setChecked(false);
                            holder.fanBox.setChecked(false);
                        }
                    }
                    else if(card2.getCardTypeUnsigned() == 0x14 && card2.getSequenceUnsigned() != 1) {
                        // Type 0x14 with any sequence except 1 shows the four-way group: dataA[0]
                        // 1, 2 and 3 check cold, warm and rgb, and anything else checks off.
                        holder.advanceLayout.setVisibility(View.VISIBLE);
                        holder.fanLayout.setVisibility(View.GONE);
                        holder.rgbLayout.setVisibility(View.VISIBLE);
                        holder.rgbOffBox.setVisibility(View.VISIBLE);
                        holder.rgbOffText.setVisibility(View.VISIBLE);
                        if(item.flagOne) {
                            if(item.dataA[0] == 0x01) {
                                // cold
                                holder.rgbOffBox.setChecked(false);
                                holder.coldBox.setChecked(true);
                                holder.warmBox.setChecked(false);
                                holder.rgbBox.setChecked(false);
                            }
                            else if(item.dataA[0] == 0x02) {
                                // warm
                                holder.rgbOffBox.setChecked(false);
                                holder.coldBox.setChecked(false);
                                holder.warmBox.setChecked(true);
                                holder.rgbBox.setChecked(false);
                            }
                            else if(item.dataA[0] == 0x03) {
                                // rgb
                                holder.rgbOffBox.setChecked(false);
                                holder.coldBox.setChecked(false);
                                holder.warmBox.setChecked(false);
                                holder.rgbBox.setChecked(true);
                            }
                            else {
                                // off
                                holder.rgbOffBox.setChecked(true);
                                holder.coldBox.setChecked(false);
                                holder.warmBox.setChecked(false);
                                holder.rgbBox.setChecked(false);
                            }
                        }
                        else {
                            // A row that is not enabled shows the whole group unchecked, whatever
                            // value it stores.
                            holder.rgbOffBox.setChecked(false);
                            holder.coldBox.setChecked(false);
                            holder.warmBox.setChecked(false);
                            holder.rgbBox.setChecked(false);
                        }
                    }
                    else if(card2.getCardTypeUnsigned() == 0x08 || card2.getCardTypeUnsigned() == 0x1B ||
                            card2.getCardTypeUnsigned() == 0x1E) {

                        // Types 0x08, 0x1B and 0x1E use 1 for on and 2 for off; offBox writes 2
                        // for these types and 0 for all others.
                        holder.onOffLayout.setVisibility(View.VISIBLE);
                        // When the row is not enabled both boxes are cleared, and the break skips
                        // the value handling below.
                        if(!item.flagOne) {
                            holder.onBox.setChecked(false);
                            holder.offBox.setChecked(false);
                            break;
                        }

                        // Any stored value other than 1 is rewritten to 2 for these types. A
                        // loaded 0 therefore shows as off and is sent as 2 on the next save.
                        if(item.dataA[0] != 1) {
                            item.dataA[0] = 2;
                            holder.onBox.setChecked(false);
                            holder.offBox.setChecked(true);
                        }
                        else {
                            holder.onBox.setChecked(true);
                            holder.offBox.setChecked(false);
                        }
                    } else {
                        // All remaining card types use 0 for off and any non-zero value for on;
                        // for example a loaded 1 and a loaded 3 both show as on.
                        holder.onOffLayout.setVisibility(View.VISIBLE);
                        if (!item.flagOne) {
                            holder.onBox.setChecked(false);
                            holder.offBox.setChecked(false);
                            break;
                        }

                        if (item.dataA[0] == 0) {
                            holder.onBox.setChecked(false);
                            holder.offBox.setChecked(true);
                        } else {
                            holder.onBox.setChecked(true);
                            holder.offBox.setChecked(false);
                        }
                    }
                }
                else if(item.index == 2) {
                    // Scene rows only have the enable box and the CardState name. When keys are
                    // built, only the scene's mode goes out, as codeB, with no option value.
                    holder.enableBox.setChecked(item.flagOne);
                    holder.nameText.setText(((CardState)item.owner).getName());
                }
            } while(false);

            // Every box carries the row's group so a click can find its CardSlot, even after the
            // view has been recycled for another position.
            holder.enableBox.setTag(item.group);
            holder.speedBox.setTag(item.group);
            holder.fanBox.setTag(item.group);
            holder.offBox.setTag(item.group);
            holder.onBox.setTag(item.group);
            holder.rgbBox.setTag(item.group);
            holder.warmBox.setTag(item.group);
            holder.coldBox.setTag(item.group);
            holder.rgbOffBox.setTag(item.group);

            // The listeners capture this holder to flip sibling boxes at once. The
            // notifyDataSetChanged that follows redraws the rows from the updated CardSlot data
            // anyway.
            final ViewHolder row = holder;
            // Each listener below finds the first CardSlot with the clicked group and stores its
            // option in dataA[0]. It also sets flagOne, so picking any option enables the row.
            holder.speedBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    CheckBox btn = (CheckBox)view;
                    int index = (Integer)btn.getTag();
                    CardSlot item = null;

                    // Linear search by group. If no slot matches, for example because the list was
                    // rebuilt, the click is ignored.
                    for (CardSlot s : actionItems) {
                        if(s.group == index) {
                            item = s;
                            break;
                        }
                    }

                    if(item == null)
                        return;

                    row.fanBox.setChecked(false);
                    row.speedBox.setChecked(true);
                    // 0x14 is the value getView tests to check speedBox.
                    item.dataA[0] = 0x14;
                    item.flagOne = true;
                    notifyDataSetChanged();
                }
            });
            holder.fanBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    CheckBox btn = (CheckBox)view;
                    int index = (Integer)btn.getTag();
                    CardSlot item = null;

                    for (CardSlot s : actionItems) {
                        if(s.group == index) {
                            item = s;
                            break;
                        }
                    }

                    if(item == null)
                        return;

                    row.speedBox.setChecked(false);
                    row.fanBox.setChecked(true);
                    // 0x00, like any value other than 0x14, shows as fanBox in getView.
                    item.dataA[0] = 0x00;
                    item.flagOne = true;
                    notifyDataSetChanged();
                }
            });
            holder.onBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    CheckBox btn = (CheckBox)view;
                    int index = (Integer)btn.getTag();
                    CardSlot item = null;

                    for (CardSlot s : actionItems) {
                        if(s.group == index) {
                            item = s;
                            break;
                        }
                    }

                    if(item == null)
                        return;

                    row.offBox.setChecked(false);
                    row.onBox.setChecked(true);
                    // 1 means on for every card type that uses the on/off boxes.
                    item.dataA[0] = 0x01;
                    item.flagOne = true;
                    notifyDataSetChanged();
                }
            });
            holder.offBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    CheckBox btn = (CheckBox)view;
                    int index = (Integer)btn.getTag();
                    CardRecord2 card;
                    CardSlot item = null;

                    for (CardSlot s : actionItems) {
                        if(s.group == index) {
                            item = s;
                            break;
                        }
                    }

                    if(item == null)
                        return;

                    card = (CardRecord2)item.owner;
                    row.onBox.setChecked(false);
                    row.offBox.setChecked(true);
                    // The off value depends on the card type, as in getView: 2 for types 0x08,
                    // 0x1B and 0x1E, and 0 otherwise.
                    if((card.getCardTypeUnsigned() == 0x08 || card.getCardTypeUnsigned() == 0x1B ||
                        card.getCardTypeUnsigned() == 0x1E))
                        item.dataA[0] = 0x02;
                    else
                        item.dataA[0] = 0x00;

                    item.flagOne = true;
                    notifyDataSetChanged();
                }
            });
            holder.rgbOffBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    CheckBox btn = (CheckBox)view;
                    int index = (Integer)btn.getTag();
                    CardSlot item = null;

                    for (CardSlot s : actionItems) {
                        if(s.group == index) {
                            item = s;
                            break;
                        }
                    }

                    if(item == null)
                        return;

                    row.coldBox.setChecked(false);
                    row.warmBox.setChecked(false);
                    row.rgbBox.setChecked(false);
                    row.rgbOffBox.setChecked(true);
                    // 0 falls into getView's off case, which covers any value outside 1 to 3.
                    item.dataA[0] = 0x00;
                    item.flagOne = true;
                    notifyDataSetChanged();
                }
            });
            holder.coldBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    CheckBox btn = (CheckBox)view;
                    int index = (Integer)btn.getTag();
                    CardSlot item = null;

                    for (CardSlot s : actionItems) {
                        if(s.group == index) {
                            item = s;
                            break;
                        }
                    }

                    if(item == null)
                        return;

                    row.rgbOffBox.setChecked(false);
                    row.warmBox.setChecked(false);
                    row.rgbBox.setChecked(false);
                    row.coldBox.setChecked(true);
                    // Cold, warm and rgb store 1, 2 and 3, the values getView maps back to
                    // coldBox, warmBox and rgbBox.
                    item.dataA[0] = 0x01;
                    item.flagOne = true;
                    notifyDataSetChanged();
                }
            });
            holder.warmBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    CheckBox btn = (CheckBox)view;
                    int index = (Integer)btn.getTag();
                    CardSlot item = null;

                    for (CardSlot s : actionItems) {
                        if(s.group == index) {
                            item = s;
                            break;
                        }
                    }

                    if(item == null)
                        return;

                    row.rgbOffBox.setChecked(false);
                    row.coldBox.setChecked(false);
                    row.rgbBox.setChecked(false);
                    row.warmBox.setChecked(true);
                    item.dataA[0] = 0x02;
                    item.flagOne = true;
                    notifyDataSetChanged();
                }
            });
            holder.rgbBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    CheckBox btn = (CheckBox)view;
                    int index = (Integer)btn.getTag();
                    CardSlot item = null;

                    for (CardSlot s : actionItems) {
                        if(s.group == index) {
                            item = s;
                            break;
                        }
                    }

                    if(item == null)
                        return;

                    row.rgbOffBox.setChecked(false);
                    row.coldBox.setChecked(false);
                    row.warmBox.setChecked(false);
                    row.rgbBox.setChecked(true);
                    item.dataA[0] = 0x03;
                    item.flagOne = true;
                    notifyDataSetChanged();
                }
            });
            holder.enableBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    CheckBox btn = (CheckBox)view;
                    int index = (Integer)btn.getTag();
                    CardSlot item = null;

                    for (CardSlot s : actionItems) {
                        if(s.group == index) {
                            item = s;
                            break;
                        }
                    }

                    if(item == null)
                        return;

                    // Unchecking keeps dataA[0], so enabling the row again restores its last
                    // option. An unchecked row is skipped when keys are built.
                    item.flagOne = btn.isChecked();
                    notifyDataSetChanged();
                }
            });

            return view;
        }

        /**
         * Cached child views of one row, stored in the row's tag.
         */
        public final class ViewHolder {

            public TextView nameText;
            public CheckBox enableBox;
            public RelativeLayout advanceLayout;
            public RelativeLayout onOffLayout;
            public RelativeLayout fanLayout;
            public RelativeLayout rgbLayout;
            public CheckBox fanBox;
            public CheckBox speedBox;
            public CheckBox onBox;
            public CheckBox offBox;
            public CheckBox rgbOffBox;
            public CheckBox coldBox;
            public CheckBox warmBox;
            public CheckBox rgbBox;
            public TextView rgbOffText;
        }
    }

    /**
     * Sends the request at the head of pendingRegions, changes the open progress dialog's text and
     * arms a new 8 second timeout. It runs after a previous request has finished, failed or timed
     * out, and needs progressDialog still open from startRegionRequest.
     */
    private void sendNextRegionRequest() {

        String title;
        int titleId;

        if(pendingRegions.size() == 0)
            return;

        CardInfo region = pendingRegions.get(0);

        // expiry 0 is a join for a card that is enabled now; anything else is a quit. The dialog
        // text is the card label followed by the matching messages.
        if(region.expiry == 0) {
            sendRegionJoin(region);
            titleId = R.string.txt_region_join;
            title = getString(titleId);
            title = region.holder + title + getString(R.string.txt_region_please_wait);
        } else {
            sendRegionQuit(region);
            titleId = R.string.txt_region_quit;
            title = getString(titleId);
            title = region.holder + title + getString(R.string.txt_region_please_wait);
        }

        progressDialog.setMessage(title);
        progressDialog.setTitle(getString(titleId));
        // The timeout does not act directly: it posts 0x999B, so the expiry is handled in
        // messageHandler like any reply.
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 0x999B;
                messageHandler.sendMessage(msg);
            }
        };

        handler.postDelayed(timeoutTask, 8000);

    }

    /**
     * Handles a join (join true) or quit result. It finds the pending entry with the same serial,
     * sequenceNo and timeLimit and the matching direction, removes it and cancels its timeout. A
     * result with no matching entry is ignored, such as one arriving after its request timed out
     * and was dropped.
     */
    private void onRegionResult(CardInfo region, boolean join) {

        boolean flag = false;
        String label = "";

        if(pendingRegions.size() == 0)
            return;

        for(CardInfo s : pendingRegions) {
            if(join && s.expiry == 0) {
                if(s.serial == region.serial && s.sequenceNo == region.sequenceNo &&
                    s.timeLimit == region.timeLimit) {
                    label = s.holder;
                    // Removing inside the for-each works because the break ends the loop straight
                    // away; iterating on would throw ConcurrentModificationException.
                    pendingRegions.remove(s);
                    flag = true;
                    break;
                }
            } else if(!join && s.expiry == 1) {
                if(s.serial == region.serial && s.sequenceNo == region.sequenceNo &&
                        s.timeLimit == region.timeLimit) {
                    label = s.holder;
                    pendingRegions.remove(s);
                    flag = true;
                    break;
                }
            }
        }

        if(!flag)
            return;

        // The matched request is done, so its timeout must not fire later.
        if(timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }

        // A positive flagA is treated as failure and leads to the failed messages below.
        if(region.flagA > 0) {

            // timedOut is set so that, if later requests succeed, the final one asks before saving
            // rather than saving without a prompt.
            timedOut = true;
            AlertDialog.Builder dlg;

            // Last request failed: close the progress dialog and offer to save the other settings
            // anyway. OK runs sendActionSettings; cancel drops the save.
            if(pendingRegions.size() == 0) {

                if(progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                timedOut = false;
                dlg = new AlertDialog.Builder(IPCSettingActionEdit.this);
                dlg.setTitle(getText(R.string.txt_save));
                if(join)
                    dlg.setMessage(label + getString(R.string.txt_region_join_failed_continue_save));
                else
                    dlg.setMessage(label + getString(R.string.txt_region_quit_failed_continue_save));

                dlg.setNegativeButton(getText(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                sendActionSettings();
                            }
                        });

            } else {
                // More requests remain: OK sends the next one while the progress dialog stays
                // open.
                dlg = new AlertDialog.Builder(IPCSettingActionEdit.this);
                dlg.setTitle(getText(R.string.txt_region_join));

                if(join)
                    dlg.setMessage(label + getString(R.string.txt_region_join_failed_continue));
                else
                    dlg.setMessage(label + getString(R.string.txt_region_quit_failed_continue));


                dlg.setNegativeButton(getText(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                sendNextRegionRequest();
                            }
                        });
            }

            // Cancel differs by case. With requests left it also closes the progress dialog and
            // leaves the rest unsent; with none left that dialog is already gone.
            if(pendingRegions.size() == 0) {
                dlg.setPositiveButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            } else {
                dlg.setPositiveButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if(progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                            }
                        });
            }

            dlg.create().show();
            return;
        }

        // Success: with nothing left, save now, unless an earlier request failed or timed out, in
        // which case the user confirms first. With more left, send the next one.
        if(pendingRegions.size() == 0) {
            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if(timedOut) {

                timedOut = false;
                AlertDialog.Builder dlg = new AlertDialog.Builder(IPCSettingActionEdit.this);
                dlg.setTitle(getText(R.string.txt_save));
                dlg.setMessage(R.string.txt_region_timeouted_failed);
                dlg.setNegativeButton(getText(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                sendActionSettings();
                            }
                        });

                dlg.setPositiveButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                dlg.create().show();
            }
            else
                sendActionSettings();
        }
        else
            sendNextRegionRequest();
    }

    /**
     * Runs when the in-flight request's 8 seconds expire. It drops the head of pendingRegions,
     * which is the request that was sent. It then asks whether to save, if that was the last
     * request, or whether to continue with the next.
     */
    private void showTimeoutDialog() {

        AlertDialog.Builder dlg;

        if(pendingRegions.size() == 0)
            return;

        timedOut = true;
        // The 0x999B branch already sets timeoutTask to null before calling here, so this removal
        // only matters if the method is reached with a timeout still posted.
        if(timeoutTask != null) {
            if(handler != null)
                handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }

        if(pendingRegions.size() == 1) {
            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The expired request ended the queue, so the flag is reset; this save prompt replaces
            // the one a final success would show.
            timedOut = false;

            dlg = new AlertDialog.Builder(IPCSettingActionEdit.this);

            dlg.setTitle(getText(R.string.txt_save));
            if(pendingRegions.get(0).expiry == 0)
                dlg.setMessage(pendingRegions.get(0).holder + getString(R.string.txt_region_join_timeouted_continue_save));
            else
                dlg.setMessage(pendingRegions.get(0).holder + getString(R.string.txt_region_quit_timeouted_continue_save));

            // Removed after its holder and expiry were read for the message. A result arriving
            // later no longer matches anything in onRegionResult.
            pendingRegions.remove(0);
            dlg.setNegativeButton(getText(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            sendActionSettings();
                        }
                    });

            dlg.setPositiveButton(R.string.btn_cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            dlg.create().show();
        }
        else {

            // Join and quit differ only in title and message. OK sends the new head; cancel closes
            // the progress dialog and stops without saving.
            CardInfo region = pendingRegions.get(0);

            if(region.expiry == 0) {
                dlg = new AlertDialog.Builder(IPCSettingActionEdit.this);

                dlg.setTitle(getText(R.string.txt_region_join));
                dlg.setMessage(region.holder + getString(R.string.txt_region_join_timeouted_continue));
                pendingRegions.remove(0);
                dlg.setNegativeButton(getText(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            sendNextRegionRequest();
                        }
                    });

                dlg.setPositiveButton(R.string.btn_cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if(progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                    });

                dlg.create().show();
            }
            else {
                dlg = new AlertDialog.Builder(IPCSettingActionEdit.this);

                dlg.setTitle(getText(R.string.txt_region_quit));
                dlg.setMessage(region.holder + getString(R.string.txt_region_quit_timeouted_continue));
                pendingRegions.remove(0);
                dlg.setNegativeButton(getText(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            sendNextRegionRequest();
                        }
                    });

                dlg.setPositiveButton(R.string.btn_cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if(progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                    });

                dlg.create().show();
            }
        }
    }

    /**
     * Starts the queue built by the save button: arms the 8 second timeout, sends the head request
     * and opens the progress dialog that later steps update and finally dismiss.
     */
    private void startRegionRequest() {


        if(pendingRegions.size() == 0)
            return;

        // Here the timeout is posted before sending, whereas sendNextRegionRequest posts it after.
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 0x999B;
                messageHandler.sendMessage(msg);
            }
        };

        handler.postDelayed(timeoutTask, 8000);

        CardInfo region = pendingRegions.get(0);
        String title;

        if(region.expiry == 0) {
            sendRegionJoin(region);
            title = getString(R.string.txt_region_join);
            title = region.holder + title + getString(R.string.txt_region_please_wait);
            progressDialog = ProgressDialog.show(IPCSettingActionEdit.this, getString(R.string.txt_region_join), title);
        } else {
            sendRegionQuit(region);
            title = getString(R.string.txt_region_quit);
            title = region.holder + title + getString(R.string.txt_region_please_wait);
            progressDialog = ProgressDialog.show(IPCSettingActionEdit.this, getString(R.string.txt_region_quit), title);
        }
    }

    /**
     * Builds and sends the setting for the current mode. Custom mode sends a header plus one
     * 16-byte key per enabled row as 0x17E. Otherwise a SimpleControlBlock goes out as 0x0108 for
     * actions 0 and 1, or the alarm record as 0xCD for 2 and 3. The region queue calls this after
     * its last request.
     */
    private void sendActionSettings() {

        byte[] buffer;
        if(rbCustom.isChecked()) {

            for(KeyRecord2 key : commandList) {}
            commandList.clear();
            // For a 0x1D device with monitor or private chosen, an extra key addressed to the
            // device itself carries serial[0] 0x09 and serial[1] 0 or 1. This is the form the 381
            // branch recognises when loading.
            if(device != null && device.getCardTypeUnsigned() == 0x1D &&
                    (rbMonitor.isChecked() || rbPrivate.isChecked())) {

                KeyRecord2 key = new KeyRecord2();

                key.codeB = (short)device.getSerial();
                key.codeA = (short)actionId;
                key.serial[0] = 0x09;

                if(rbMonitor.isChecked())
                    key.serial[1] = 0;
                else if(rbPrivate.isChecked())
                    key.serial[1] = 1;

                commandList.add(key);
            }

            // One key per enabled row: codeB addresses the target (card serial, NameRecord
            // minorVersion or scene mode) and codeA the action. Card rows also carry their option
            // in serial[0]. Rows with any other index are skipped.
            for(CardSlot item : actionItems) {
                do {

                    if(!item.flagOne)
                        break;

                    KeyRecord2 key = new KeyRecord2();
                    if(item.index == 0) {
                        key.codeB = (short)((CardRecord2)item.owner).getSerial();
                        key.codeA = (short)actionId;
                        key.serial[0] = item.dataA[0];
                    }
                    else if(item.index == 1) {
                        key.codeB = (short)((NameRecord)item.owner).minorVersion;
                        key.codeA = (short)actionId;
                    }
                    else if(item.index == 2) {
                        key.codeB = (short)((CardState)item.owner).getMode();
                        key.codeA = (short)actionId;
                    }
                    else
                        break;

                    commandList.add(key);
                } while(false);
            }

            // The target's stored marker is updated locally to match. With no keys it becomes off
            // (false with 0, or 0xFF); with keys it becomes 0xFE, which bindViews reads back as
            // custom mode.
            if(commandList.isEmpty()) {
                if (actionId == 0)
                    device.setAltIndexB(false, (byte)0x00);
                else if (actionId == 1)
                    device.setAltIndexA(false, (byte)0x00);
                else if (actionId == 2)
                    alarmDevice.setPage(0xFF);
                else if (actionId == 3)
                    alarmDevice.setSlot(0xFF);
            } else {
                if (actionId == 0)
                    device.setAltIndexB(true, (byte)0xFE);
                else if (actionId == 1)
                    device.setAltIndexA(true, (byte)0xFE);
                else if (actionId == 2)
                    alarmDevice.setPage(0xFE);
                else if (actionId == 3)
                    alarmDevice.setSlot(0xFE);
            }

            // Fixed layout: a 16-byte header, then 16 bytes per key at offsets 16, 32 and so on.
            // For example, three keys give 16 + 3 × 16 = 64 bytes. Each toBytes block must fit its
            // 16-byte slot or arraycopy throws.
            int size = 16 + commandList.size() * 16;
            buffer = new byte[size];
            MixedRecord item = new MixedRecord();

            // The header's total names the target (device serial, or scene mode for an alarm
            // device), checksum the action and codeB the key count. These are the same fields the
            // 381 branch checks on the way in.
            if(device != null)
                item.total = device.getSerial();
            else if(alarmDevice != null)
                item.total = alarmDevice.getMode();

            item.checksum = (short)actionId;
            item.codeB = (short)commandList.size();

            byte[] block = item.toBytes();
            System.arraycopy(block, 0, buffer, 0, block.length);
            int pos = 16;
            for(KeyRecord2 key : commandList) {
                block = key.toBytes();
                System.arraycopy(block, 0, buffer, pos, block.length);
                pos += 16;
            }

            // A negative return from sendIoCtrlRaw opens IOS_Dialog and stops listening for
            // replies.
            if(ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(0x17E, buffer, size) < 0) {
                startActivity(new Intent(IPCSettingActionEdit.this, IOS_Dialog.class));
                unregisterListener();
            }

            return;
        }

        // Non-custom modes for actions 0 and 1: scene mode sends mode 1 with the chosen code as
        // level, and none sends mode 0. flags is 1 for action 0 and 0 for action 1. With no scene
        // radio checked, nothing is sent.
        if(actionId == 0 || actionId == 1) {

            if(device == null)
                return;

            SimpleControlBlock item = new SimpleControlBlock();

            item.id = device.getSerial();
            if(rbSystem.isChecked()) {
                int code = getCheckedCode();
                if(code < 0)
                    return;

                item.mode = 1;
                if(actionId == 0)
                    item.flags = 1;
                else
                    item.flags = 0;
                item.level = (byte)code;

                if(actionId == 0)
                    device.setAltIndexB(true, (byte)code);
                else if(actionId == 1)
                    device.setAltIndexA(true, (byte)code);
            } else {
                item.mode = 0;
                if(actionId == 0)
                    item.flags = 1;
                else
                    item.flags = 0;

                if(actionId == 0)
                    device.setAltIndexB(false, (byte)0x00);
                else if(actionId == 1)
                    device.setAltIndexA(false, (byte)0x00);
            }

            // The local marker was updated above before the packet is built, so the screen state
            // and the sent state agree.
            buffer = item.toBytes();
            ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(0x0108, buffer, buffer.length);

            return;
        }

        // Actions 2 and 3 have no separate packet: the scene code, or 0xFF for none, is written
        // into the alarm record's page or slot and the whole record is sent.
        if(actionId == 2 || actionId == 3) {

            if(alarmDevice == null)
                return;

            if(rbSystem.isChecked()) {
                int code = getCheckedCode();
                if(code < 0)
                    return;
                if(actionId == 2)
                    alarmDevice.setPage(code);
                else if(actionId == 3)
                    alarmDevice.setSlot(code);

            } else {
                if(actionId == 2)
                    alarmDevice.setPage(0xFF);
                else if(actionId == 3)
                    alarmDevice.setSlot(0xFF);
            }

            buffer = alarmDevice.toBytes();
            ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(0xCD, buffer, buffer.length);
        }
    }

    /**
     * Handles the back and close buttons, the three mode radios and save. Each mode radio sets all
     * three radios and the layouts itself.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch(view.getId()) {
                // Unregistering before finish stops the device from calling onDataReceived for a
                // closing activity.
                case R.id.btn_back:
                case R.id.id_btn_close:
                    unregisterListener();
                    finish();
                    break;

                case R.id.rb_custom:
                    rbCustom.setChecked(true);
                    rbSystem.setChecked(false);
                    rbNone.setChecked(false);
                    cmdListLayout.setVisibility(View.VISIBLE);
                    customListView.setVisibility(View.VISIBLE);
                    sceneLayout.setVisibility(View.GONE);
                    // The monitor/private choice appears only for a 0x1D device in custom mode.
                    if(device != null && device.getCardTypeUnsigned() == 0x1D)
                        ptzLayout.setVisibility(View.VISIBLE);
                    else
                        ptzLayout.setVisibility(View.GONE);
                    // Refresh so the rows redraw from their current CardSlot state once the list
                    // becomes visible.
                    cmdAdapter.notifyDataSetChanged();
                    break;

                // None hides the whole editing area. It does not clear the rows or keys; save
                // decides what is sent.
                case R.id.rb_none:
                    rbCustom.setChecked(false);
                    rbSystem.setChecked(false);
                    rbNone.setChecked(true);
                    cmdListLayout.setVisibility(View.GONE);
                    ptzLayout.setVisibility(View.GONE);
                    break;

                case R.id.rb_system:
                    int code = 0;
                    rbCustom.setChecked(false);
                    rbSystem.setChecked(true);
                    rbNone.setChecked(false);
                    cmdListLayout.setVisibility(View.VISIBLE);
                    customListView.setVisibility(View.GONE);
                    sceneLayout.setVisibility(View.VISIBLE);
                    ptzLayout.setVisibility(View.GONE);

                    // code starts at 0, so if the device's flag is off the home radio ends up
                    // checked. A stored 0xFE (custom) or higher leaves the radios as they were.
                    // Only actions 0 and 1 preselect anything.
                    do {

                        if(actionId != 0 && actionId != 1)
                            break;

                        if(actionId == 0) {
                            if(device.isBusyFlag())
                                code = device.getAltIndexA();
                        }
                        else if(actionId == 1) {
                            if(device.isAltIndexAFlag())
                                code = device.getAltIndexB();
                        }

                        if(code >= 0xFE)
                            break;

                        checkRadioForCode(code);
                    }while(false);

                    break;

                // Save asks for confirmation, then either starts the region queue or sends the
                // settings directly. With no rows at all it does nothing, even in scene mode.
                case R.id.id_btn_save: {

                    if(actionItems.size() == 0)
                        return;

                    AlertDialog.Builder dlg = new AlertDialog.Builder(IPCSettingActionEdit.this);

                    dlg.setTitle(getText(R.string.txt_action_save));
                    dlg.setMessage(getText(R.string.txt_action_save_confirm));
                    dlg.setNegativeButton(getText(R.string.btn_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    if (rbCustom.isChecked()) {

                                        // A fresh list per save, so entries left by a cancelled
                                        // queue are discarded.
                                        pendingRegions = new ArrayList<>();
                                        for(CardSlot s : actionItems) {
                                            if(s.index == 0) {
                                                CardRecord2 card = (CardRecord2)s.owner;
                                                // Only card rows of type 0x08 with sequence 0x08 or
                                                // 0x09 can need a region request, and only if their
                                                // state differs from what was loaded.
                                                if(card.getCardTypeUnsigned() == 0x08 &&
                                                (card.getSequenceUnsigned() == 0x08 ||
                                                card.getSequenceUnsigned() == 0x09)) {
                                                    // A request is needed when the enable state changed,
                                                    // or when the row is still enabled with a different
                                                    // option; the empty statements fall through to build
                                                    // it. Example: loaded on (flagTwo true, dataB 1) and
                                                    // now off (flagOne true, dataA 2) gives a join with
                                                    // mode 2. A row loaded enabled and now unchecked
                                                    // gives a quit.
                                                    if(s.flagOne != s.flagTwo)
                                                        ;
                                                    else if(s.flagOne && s.dataA[0] != s.dataB[0])
                                                        ;
                                                    else
                                                        continue;

                                                    CardInfo region = new CardInfo();
                                                    region.serial = card.getSerial();
                                                    // serial, sequenceNo and timeLimit form the key that
                                                    // onRegionResult matches results against, so they
                                                    // must be set the same way for join and quit.
                                                    if(alarmDevice != null)
                                                        region.sequenceNo = (short)alarmDevice.getMode();
                                                    else if(device != null)
                                                        region.sequenceNo = (short)device.getSerial();

                                                    region.timeLimit = (short)actionId;
                                                    region.cardType = 2;
                                                    region.mode = s.dataA[0];
                                                    // expiry 0 (join) when the card is enabled now, 1
                                                    // (quit) when it was enabled before and is not any
                                                    // more.
                                                    if(s.flagOne)
                                                        region.expiry = 0;
                                                    else
                                                        region.expiry = 1;

                                                    region.holder = card.getLabel();
                                                    pendingRegions.add(region);
                                                }
                                            }
                                        }

                                        // With requests queued the save is deferred. After the
                                        // warning, startRegionRequest runs them, and the last
                                        // result or timeout leads to sendActionSettings. The
                                        // return skips the direct send below.
                                        if(pendingRegions.size() > 0) {
                                            AlertDialog.Builder dlg = new AlertDialog.Builder(IPCSettingActionEdit.this);
                                            dlg.setTitle(getText(R.string.txt_save));
                                            dlg.setMessage(getText(R.string.txt_region_long_time_warning));
                                            dlg.setNegativeButton(getText(R.string.btn_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            startRegionRequest();
                                                        }
                                                    });

                                            dlg.setPositiveButton(R.string.btn_cancel,
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });

                                            dlg.create().show();
                                            return;
                                        }
                                    }

                                    // Direct save: this block repeats sendActionSettings step for
                                    // step, so any change to the packet layout or the markers must
                                    // be made in both places.
                                    if (rbCustom.isChecked()) {
                                        for(KeyRecord2 key : commandList) {

                                        }
                                        commandList.clear();
                                        if(device != null && device.getCardTypeUnsigned() == 0x1D &&
                                        (rbMonitor.isChecked() || rbPrivate.isChecked())) {

                                            KeyRecord2 key = new KeyRecord2();

                                            key.codeB = (short)device.getSerial();
                                            key.codeA = (short)actionId;
                                            key.serial[0] = 0x09;

                                            if(rbMonitor.isChecked())
                                                key.serial[1] = 0;
                                            else if(rbPrivate.isChecked())
                                                key.serial[1] = 1;

                                            commandList.add(key);
                                        }

                                        for(CardSlot item : actionItems) {
                                            do {

                                                if(!item.flagOne)
                                                    break;

                                                KeyRecord2 key = new KeyRecord2();
                                                if(item.index == 0) {
                                                    key.codeB = (short)((CardRecord2)item.owner).getSerial();
                                                    key.codeA = (short)actionId;
                                                    key.serial[0] = item.dataA[0];
                                                }
                                                else if(item.index == 1) {
                                                    key.codeB = (short)((NameRecord)item.owner).minorVersion;
                                                    key.codeA = (short)actionId;
                                                }
                                                else if(item.index == 2) {
                                                    key.codeB = (short)((CardState)item.owner).getMode();
                                                    key.codeA = (short)actionId;
                                                }
                                                else
                                                    break;

                                                commandList.add(key);
                                            } while(false);
                                        }

                                        if(commandList.isEmpty()) {
                                            if (actionId == 0)
                                                device.setAltIndexB(false, (byte)0x00);
                                            else if (actionId == 1)
                                                device.setAltIndexA(false, (byte)0x00);
                                            else if (actionId == 2)
                                                alarmDevice.setPage(0xFF);
                                            else if (actionId == 3)
                                                alarmDevice.setSlot(0xFF);
                                        }

                                        else {
                                            if (actionId == 0)
                                                device.setAltIndexB(true, (byte)0xFE);
                                            else if (actionId == 1)
                                                device.setAltIndexA(true, (byte)0xFE);
                                            else if (actionId == 2)
                                                alarmDevice.setPage(0xFE);
                                            else if (actionId == 3)
                                                alarmDevice.setSlot(0xFE);
                                        }

                                        int size = 16 + commandList.size() * 16;
                                        byte[] buffer = new byte[size];

                                        MixedRecord item = new MixedRecord();

                                        if(device != null)
                                            item.total = device.getSerial();
                                        else if(alarmDevice != null)
                                            item.total = alarmDevice.getMode();

                                        item.checksum = (short)actionId;
                                        item.codeB = (short)commandList.size();

                                        byte[] block = item.toBytes();
                                        System.arraycopy(block, 0, buffer, 0, block.length);
                                        int pos = 16;
                                        for(KeyRecord2 key : commandList) {
                                            block = key.toBytes();
                                            System.arraycopy(block, 0, buffer, pos, block.length);
                                            pos += 16;
                                        }

                                        if(ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(0x17E, buffer, size) < 0) {
                                            startActivity(new Intent(IPCSettingActionEdit.this, IOS_Dialog.class));
                                            unregisterListener();
                                        }

                                        return;
                                    }

                                    byte[] buffer;
                                    if (actionId == 0 || actionId == 1) {

                                        if (device == null)
                                            return;

                                        SimpleControlBlock item = new SimpleControlBlock();

                                        item.id = device.getSerial();
                                        if (rbSystem.isChecked()) {
                                            int code = getCheckedCode();
                                            if (code < 0)
                                                return;

                                            item.mode = 1;
                                            if (actionId == 0)
                                                item.flags = 1;
                                            else
                                                item.flags = 0;
                                            item.level = (byte) code;

                                            if (actionId == 0)
                                                device.setAltIndexB(true, (byte) code);
                                            else if (actionId == 1)
                                                device.setAltIndexA(true, (byte) code);
                                        } else {
                                            item.mode = 0;
                                            if (actionId == 0)
                                                item.flags = 1;
                                            else
                                                item.flags = 0;

                                            if (actionId == 0)
                                                device.setAltIndexB(false, (byte) 0x00);
                                            else if (actionId == 1)
                                                device.setAltIndexA(false, (byte) 0x00);
                                        }

                                        buffer = item.toBytes();
                                        ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(0x0108, buffer, buffer.length);

                                        return;
                                    }

                                    if (actionId == 2 || actionId == 3) {

                                        if (alarmDevice == null)
                                            return;

                                        if (rbSystem.isChecked()) {
                                            int code = getCheckedCode();
                                            if (code < 0)
                                                return;
                                            if (actionId == 2)
                                                alarmDevice.setPage(code);
                                            else if (actionId == 3)
                                                alarmDevice.setSlot(code);

                                        } else {
                                            if (actionId == 2)
                                                alarmDevice.setPage(0xFF);
                                            else if (actionId == 3)
                                                alarmDevice.setSlot(0xFF);
                                        }

                                        buffer = alarmDevice.toBytes();
                                        ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(0xCD, buffer, buffer.length);
                                    }
                                }
                            });

                    // Cancel only closes the dialog; nothing has been changed or sent at this
                    // point.
                    dlg.setPositiveButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                    dlg.create().show();
                }

                break;

            }
        }
    };

    /**
     * Rebuilds actionItems from the known cards and, when no alarm device is targeted, from
     * eligible scenes. It then marks each row that has a key in commandList as enabled with that
     * key's option. The option is copied into both the current and the loaded fields so later
     * changes can be detected.
     */
    private void loadActionItems() {

        if(!actionItems.isEmpty()) {
            for(CardSlot item : actionItems) {}
            actionItems.clear();
        }

        CardSlot item;
        int index = 0;
        CardRecord2 card;

        // Skips the target device itself and cards of types 0x1D, 0x23, 0x29, 0x25 and 190 to 192.
        // onCreate applies the same filter, so the two lists must be kept alike.
        if(!ActivityMain.pendingMessages.isEmpty()) {
            for(CardRecord2 s : ActivityMain.pendingMessages) {
                if(device != null && s.getSerial() == device.getSerial())
                    continue;
                if(s.getCardTypeUnsigned() == 0x1D || s.getCardTypeUnsigned() == 0x23)
                    continue;
                if(s.getCardTypeUnsigned() == 0x29)
                    continue;
                if(s.getCardTypeUnsigned() == 0x25)
                    continue;
                if(s.getCardTypeUnsigned() == 190 || s.getCardTypeUnsigned() == 191 || s.getCardTypeUnsigned() == 192)
                    continue;

                item = new CardSlot(index, 0, s);
                actionItems.add(item);
                ++index;
            }
        }

        // Scene rows are offered only when editing a device action. Protocols 0x65, 0x71 and 0xB4
        // qualify; 0x66 qualifies only when its kind is not 2.
        if(alarmDevice == null) {
            if (ActivityLiveView_v3.currentDevice2.sceneItems != null && !ActivityLiveView_v3.currentDevice2.sceneItems.isEmpty()) {
                for (CardState s : ActivityLiveView_v3.currentDevice2.sceneItems) {
                    if (s.getProtocol() == 0x66 && s.getKind() != 2 ||
                            s.getProtocol() == 0x65 ||
                            s.getProtocol() == 0x71 ||
                            s.getProtocol() == 0xB4) {
                        item = new CardSlot(index, 2, s);
                        actionItems.add(item);
                        ++index;
                    }
                }
            }
        }
        int devId;
        for(CardSlot cs : actionItems) {
            devId = 0;
            if(cs.index == 0)
                devId = ((CardRecord2)cs.owner).getSerial();
            else if(cs.index == 2)
                devId = ((CardState)cs.owner).getMode();

            // The first key whose codeB equals the row's id wins; rows without a matching key are
            // left as built.
            for(KeyRecord2 key : commandList) {
                if(key.codeB != devId)
                    continue;
                cs.flagOne = true;
                cs.flagTwo = true;
                cs.dataA[0] = key.serial[0];
                cs.dataB[0] = key.serial[0];
                break;
            }
        }

        // Redraw after both the rows and their loaded selections are in place.
        cmdAdapter.notifyDataSetChanged();
    }

    /**
     * Sends a StatusRecord2 with the target id as recordId and the action as status, as 0x17C. The
     * 381 branch of messageHandler accepts only a header whose target and action match.
     */
    private void requestActionStatus() {

        // Emptied first so keys from an earlier load cannot preselect rows before new data
        // arrives.
        commandList.clear();
        StatusRecord2 item = new StatusRecord2();

        if(actionId == 0 || actionId == 1) {
            if(device == null)
                return;
            item.recordId = device.getSerial();
        } else {
            // With no target for the action, or an action outside 0 to 3, nothing is sent.
            if(actionId != 2 && actionId != 3 || alarmDevice == null)
                return;

            item.recordId = alarmDevice.getMode();
        }

        item.status = (short)actionId;
        byte[] buffer = item.toBytes();
        ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(0x17C, buffer, buffer.length);
    }

    /**
     * Returns the scene code of the first checked radio in this order, or -1 when none is checked,
     * which makes the save paths return without sending.
     */
    private int getCheckedCode() {

        if(rbHome.isChecked())
            return 0;

        if(rbOut.isChecked())
            return 7;

        if(rbSleep.isChecked())
            return 8;

        if(rbMeeting.isChecked())
            return 9;

        if(rbOffice.isChecked())
            return 1;

        if(rbArm.isChecked())
            return 3;

        if(rbDisarm.isChecked())
            return 4;

        if(rbAllOn.isChecked())
            return 10;

        if(rbAllOff.isChecked())
            return 11;

        return -1;
    }

    /**
     * Checks the radio for a known scene code. Codes without a radio, such as 2, 5, 6 or anything
     * above 11, leave every radio as it is.
     */
    private void checkRadioForCode(int code) {

        RadioButton btn = null;
        switch(code) {
            case 0x00:
                btn = rbHome;
                break;

            case 0x01:
                btn = rbOffice;
                break;

            case 0x03:
                btn = rbArm;
                break;

            case 0x04:
                btn = rbDisarm;
                break;

            case 0x07:
                btn = rbOut;
                break;

            case 0x08:
                btn = rbSleep;
                break;

            case 0x09:
                btn = rbMeeting;
                break;

            case 0x0A:
                btn = rbAllOn;
                break;

            case 0x0B:
                btn = rbAllOff;
                break;

            default:
                return;
        }

        btn.setChecked(true);
    }

    /**
     * Receives everything onDataReceived queues, plus the 0x999B timeout message, on the main
     * thread. The payload, if any, is the byte array stored under the key "data".
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            int index = 0;
            Bundle bundle = msg.getData();
            byte[] data = null;

            if(bundle != null)
                data = bundle.getByteArray("data");

            do {

                // 101 opens IOS_Dialog and stops listening, like a failed send.
                if(msg.what == 101) {
                    Intent intent = new Intent(IPCSettingActionEdit.this, IOS_Dialog.class);
                    startActivity(intent);
                    unregisterListener();
                    break;
                }

                // 383 needs at least 8 bytes; modeA 0 shows the success message and any other
                // value the failure message.
                if(msg.what == 383) {
                    if(data == null || data.length < 8)
                        break;

                    StatusRecord2 item = new StatusRecord2(data, 0);
                    AlertDialog.Builder dlg = new AlertDialog.Builder(IPCSettingActionEdit.this);
                    dlg.setMessage(item.modeA == 0 ? R.string.Store_Success : R.string.Store_Failed);
                    dlg.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
                    dlg.show();
                    break;
                }

                // 411 and 413 carry a CardInfo result for a join and a quit and are passed to
                // onRegionResult with the matching direction.
                if(msg.what == 411) {
                    CardInfo cardInfo = new CardInfo(data, 0);
                    onRegionResult(cardInfo, true);
                    break;
                }

                if(msg.what == 413) {
                    CardInfo cardInfo = new CardInfo(data, 0);
                    onRegionResult(cardInfo, false);
                    break;
                }

                if(msg.what == 381) {
                    // 381 needs at least the 16-byte header. The list is cleared before the header
                    // is checked, so a reply for another target or action also leaves it empty.
                    if(data == null || data.length < 16)
                        break;

                    commandList.clear();
                    MixedRecord item = new MixedRecord(data, index);
                    boolean enabled = false;

                    do {
                        // Accept only a reply for this action and this target: the device serial
                        // for actions 0 and 1, the alarm mode for 2 and 3.
                        if(item.checksum != actionId)
                            break;

                        if(actionId == 0 || actionId == 1) {
                            if(device == null || device.getSerial() != item.total)
                                break;
                        } else if(actionId == 2 || actionId == 3) {
                            if(alarmDevice == null || alarmDevice.getMode() != item.total)
                              break;
                        } else
                            break;

                        if(device != null && device.getCardTypeUnsigned() == 0x1D)
                            enabled = true;

                        // Idle is the default. A 0x09 key addressed to the 0x1D device itself then
                        // switches to monitor (serial[1] 0) or private (serial[1] 1).
                        rbIdle.setChecked(true);
                        index += 16;
                        // Reads at most codeB keys and stops early once a full 16 bytes no longer
                        // remain. For example, 40 bytes with codeB 3 yield one key at offset 16,
                        // since the next one would end at 48.
                        for(int i = 0;i < item.codeB && index + 16 <= data.length;i ++) {
                            KeyRecord2 key = new KeyRecord2(data, index);
                            index += 16;
                            commandList.add(key);
                            if(device == null || key.codeB != device.getSerial())
                                continue;
                            if(enabled && key.serial[0] == 0x09) {
                                if(key.serial[1] == 0)
                                    rbMonitor.setChecked(true);
                                else if(key.serial[1] == 1)
                                    rbPrivate.setChecked(true);
                                else
                                    rbIdle.setChecked(true);
                            }
                        }

                        // Rows are rebuilt only after commandList is complete, because
                        // loadActionItems preselects rows from it.
                        loadActionItems();
                        cmdAdapter.notifyDataSetChanged();
                    } while(false);

                    break;
                }

                // a pending region request timed out
                if(msg.what == 0x999B) {
                    timedOut = true;
                    timeoutTask = null;
                    showTimeoutDialog();
                    break;
                }

            } while(false);

            super.handleMessage(msg);
        }

    };

    /**
     * Looks up the views, binds the listeners and sets the initial mode from the target's stored
     * marker. It reads device or alarmDevice for the chosen action, so readIntentTargets must have
     * run first. If the layout lacks ll_cmd_list or tv_select_tip, it returns before the adapter
     * and the close and save buttons are set up.
     */
    protected void bindViews() {

        backView = (TextView)findViewById(R.id.btn_back);
        backView.setTypeface(ActivityMain.typeface);
        backView.setOnClickListener(clickListener);
        cmdListLayout = (LinearLayout)findViewById(R.id.ll_cmd_list);
        if(cmdListLayout == null)
            return;

        customListView = (ListView)findViewById(R.id.lv_custom);
        sceneLayout = (LinearLayout)findViewById(R.id.ll_scene);
        ptzLayout = (LinearLayout)findViewById(R.id.ll_ptz);
        rbCustom = (RadioButton)findViewById(R.id.rb_custom);
        rbCustom.setOnClickListener(clickListener);
        rbSystem = (RadioButton)findViewById(R.id.rb_system);
        rbSystem.setOnClickListener(clickListener);
        rbNone = (RadioButton)findViewById(R.id.rb_none);
        rbNone.setOnClickListener(clickListener);
        rbMonitor = (RadioButton)findViewById(R.id.rb_monitor);
        rbPrivate = (RadioButton)findViewById(R.id.rb_private);
        rbIdle = (RadioButton)findViewById(R.id.rb_idle);
        rbArm = (RadioButton)findViewById(R.id.rb_arm);
        rbDisarm = (RadioButton)findViewById(R.id.rb_disarm);
        rbAllOn = (RadioButton)findViewById(R.id.rb_allon);
        rbAllOff = (RadioButton)findViewById(R.id.rb_alloff);
        rbHome = (RadioButton)findViewById(R.id.rb_home);
        rbOut = (RadioButton)findViewById(R.id.rb_out);
        rbSleep = (RadioButton)findViewById(R.id.rb_sleep);
        rbMeeting = (RadioButton)findViewById(R.id.rb_meeting);
        rbOffice = (RadioButton)findViewById(R.id.rb_office);
        selectTipView = (TextView)findViewById(R.id.tv_select_tip);
        if(selectTipView == null)
            return;

        cmdAdapter = null;
        cmdAdapter = new CommandAdapter(this);
        customListView.setAdapter(cmdAdapter);

        switch(actionId) {
            case 0: {
                selectTipView.setText(R.string.txt_action_on_setting);
                // Action 0 shows its state from getAltIndexA gated by isBusyFlag; action 1 uses
                // getAltIndexB gated by isAltIndexAFlag. In both, 0xFE means custom, and any other value
                // is a scene code.
                int slot = device.getAltIndexA();
                // Flag off means none: every radio except rbNone is cleared and the editing area
                // is hidden.
                if(!device.isBusyFlag()) {
                    rbCustom.setChecked(false);
                    rbSystem.setChecked(false);
                    rbNone.setChecked(true);
                    // INVISIBLE, unlike GONE, keeps the area's space in the layout while it is
                    // hidden.
                    cmdListLayout.setVisibility(View.INVISIBLE);
                    customListView.setVisibility(View.GONE);
                    sceneLayout.setVisibility(View.GONE);
                    ptzLayout.setVisibility(View.GONE);
                    break;
                }

                cmdListLayout.setVisibility(View.VISIBLE);
                if(slot != 0xFE) {
                    rbCustom.setChecked(false);
                    rbSystem.setChecked(true);
                    rbNone.setChecked(false);
                    customListView.setVisibility(View.GONE);
                    sceneLayout.setVisibility(View.VISIBLE);
                    ptzLayout.setVisibility(View.GONE);
                    checkRadioForCode(slot);
                } else {
                    rbCustom.setChecked(true);
                    rbSystem.setChecked(false);
                    rbNone.setChecked(false);
                    customListView.setVisibility(View.VISIBLE);
                    sceneLayout.setVisibility(View.GONE);
                    if(device.getCardTypeUnsigned() == 0x1D)
                        ptzLayout.setVisibility(View.VISIBLE);
                }

                break;
            }
            case 1: {
                selectTipView.setText(R.string.txt_action_off_setting);
                int slot = device.getAltIndexB();
                if(!device.isAltIndexAFlag()) {
                    rbCustom.setChecked(false);
                    rbSystem.setChecked(false);
                    rbNone.setChecked(true);
                    cmdListLayout.setVisibility(View.INVISIBLE);
                    customListView.setVisibility(View.GONE);
                    sceneLayout.setVisibility(View.GONE);
                    ptzLayout.setVisibility(View.GONE);
                    break;
                }

                // The marker is compared as one unsigned byte, so a value that comes back as -2
                // becomes 0xFE and selects custom mode.
                slot &= 0xFF;
                cmdListLayout.setVisibility(View.VISIBLE);
                if(slot != 0xFE) {
                    rbCustom.setChecked(false);
                    rbSystem.setChecked(true);
                    rbNone.setChecked(false);
                    customListView.setVisibility(View.GONE);
                    sceneLayout.setVisibility(View.VISIBLE);
                    ptzLayout.setVisibility(View.GONE);
                    checkRadioForCode(slot);
                } else {
                    rbCustom.setChecked(true);
                    rbSystem.setChecked(false);
                    rbNone.setChecked(false);
                    customListView.setVisibility(View.VISIBLE);
                    sceneLayout.setVisibility(View.GONE);
                    if(device.getCardTypeUnsigned() == 0x1D)
                        ptzLayout.setVisibility(View.VISIBLE);
                }

                break;
            }

            case 2: {
                selectTipView.setText(R.string.txt_action_alarm_setting);
                int slot = alarmDevice.getPage();
                // For the alarm and idle actions, 255 means none, 0xFE custom and anything else a
                // scene code. No monitor/private choice is offered for them.
                if(slot == 255) {
                    rbCustom.setChecked(false);
                    rbSystem.setChecked(false);
                    rbNone.setChecked(true);
                    cmdListLayout.setVisibility(View.INVISIBLE);
                    customListView.setVisibility(View.GONE);
                    sceneLayout.setVisibility(View.GONE);
                    ptzLayout.setVisibility(View.GONE);
                    break;
                }

                cmdListLayout.setVisibility(View.VISIBLE);
                if(slot != 0xFE) {
                    rbCustom.setChecked(false);
                    rbSystem.setChecked(true);
                    rbNone.setChecked(false);
                    customListView.setVisibility(View.GONE);
                    sceneLayout.setVisibility(View.VISIBLE);
                    ptzLayout.setVisibility(View.GONE);
                    checkRadioForCode(slot);
                } else {
                    rbCustom.setChecked(true);
                    rbSystem.setChecked(false);
                    rbNone.setChecked(false);
                    customListView.setVisibility(View.VISIBLE);
                    sceneLayout.setVisibility(View.GONE);
                }

                break;
            }

            case 3: {
                selectTipView.setText(R.string.txt_action_idle_setting);
                int slot = alarmDevice.getSlot();
                if(slot == 255) {
                    rbCustom.setChecked(false);
                    rbSystem.setChecked(false);
                    rbNone.setChecked(true);
                    cmdListLayout.setVisibility(View.INVISIBLE);
                    customListView.setVisibility(View.GONE);
                    sceneLayout.setVisibility(View.GONE);
                    ptzLayout.setVisibility(View.GONE);
                    break;
                }

                cmdListLayout.setVisibility(View.VISIBLE);
                if(slot != 0xFE) {
                    rbCustom.setChecked(false);
                    rbSystem.setChecked(true);
                    rbNone.setChecked(false);
                    customListView.setVisibility(View.GONE);
                    sceneLayout.setVisibility(View.VISIBLE);
                    ptzLayout.setVisibility(View.GONE);
                    checkRadioForCode(slot);
                } else {
                    rbCustom.setChecked(true);
                    rbSystem.setChecked(false);
                    rbNone.setChecked(false);
                    customListView.setVisibility(View.VISIBLE);
                    sceneLayout.setVisibility(View.GONE);
                }

                break;
            }

            default:
                break;
        }

        closeButton = (Button) findViewById(R.id.id_btn_close);
        closeButton.setOnClickListener(clickListener);
        saveButton = (Button) findViewById(R.id.id_btn_save);
        saveButton.setOnClickListener(clickListener);
    }

    /**
     * Reads the target id and action from the intent and takes the first object whose id matches.
     * Actions 0 and 1 search cards: liveChannels, then code-1 event payloads, then
     * liveSubChannels. Any other action searches scenes: sceneItems, pendingScenes, code-0 event
     * payloads, then pendingScenes again.
     */
    protected void readIntentTargets() {

        alarmDevice = null;
        device = null;
        Intent intent = getIntent();
        int devId = intent.getIntExtra("intent_device_id", -1);
        actionId = intent.getIntExtra("intent_action_id", -1);

        // Without an action, nothing is resolved and both targets stay null.
        if(actionId == -1)
            return;

        if(actionId == 1 || actionId == 0) {
            // An id of 0 or below is treated as absent, for either kind of target.
            if(devId > 0) {
                for (CardRecord2 ch : ActivityLiveView_v3.currentDevice2.liveChannels) {
                    if(ch.getSerial() == devId) {
                        device = ch;
                        break;
                    }
                }

                if(device == null) {
                    for(Message2 msg : ActivityLiveView_v3.currentDevice2.eventItems) {
                        if(msg.code == 1) {
                            CardRecord2 card = (CardRecord2)msg.payload;
                            if(card.getSerial() == devId) {
                                device = card;
                                break;
                            }
                        }
                    }
                }

                if(device == null) {
                    for(CardRecord2 ch : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                        if(ch.getSerial() == devId) {
                            device = ch;
                            break;
                        }
                    }
                }

                return;
            }

            return;
        }

        if(devId <= 0)
            return;

        for(CardState state : ActivityLiveView_v3.currentDevice2.sceneItems) {
            if(state.getMode() == devId) {
                alarmDevice = state;
                break;
            }
        }

        if(alarmDevice == null) {
            for (CardState state : ActivityLiveView_v3.currentDevice2.pendingScenes) {
                if (state.getMode() == devId) {
                    alarmDevice = state;
                    break;
                }
            }
        }

        if(alarmDevice == null) {
            for(Message2 msg : ActivityLiveView_v3.currentDevice2.eventItems) {
                if(msg.code == 0) {
                    CardState card = (CardState)msg.payload;
                    if(card.getMode() == devId) {
                        alarmDevice = card;
                        break;
                    }
                }
            }
        }

        if(alarmDevice == null) {
            for(CardState state : ActivityLiveView_v3.currentDevice2.pendingScenes) {
                if(state.getMode() == devId) {
                    alarmDevice = state;
                    break;
                }
            }
        }
    }

    /**
     * Adds this activity as a data listener of the current device, if there is one, so replies
     * reach onDataReceived.
     */
    protected void registerListener() {

        if(ActivityLiveView_v3.currentDevice2 == null)
            return;

        ActivityLiveView_v3.currentDevice2.addDataListener(this);
    }

    /**
     * Called on close, on a failed send, on message 101 and in onDestroy; it does nothing without
     * a current device.
     */
    protected void unregisterListener() {

        if(ActivityLiveView_v3.currentDevice2 == null)
            return;

        ActivityLiveView_v3.currentDevice2.removeDataListener(this);
    }

    /**
     * Sends the serialized CardInfo as 0x019A. Without a current device nothing is sent, and the
     * wait then ends only through the timeout.
     */
    protected void sendRegionJoin(CardInfo cardInfo) {

        if(ActivityLiveView_v3.currentDevice2 == null)
            return;

        byte[] buffer = cardInfo.toBytes();
        ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(0x019A, buffer, buffer.length);
    }

    /**
     * Same as sendRegionJoin but with command 0x019C.
     */
    protected void sendRegionQuit(CardInfo cardInfo) {

        if(ActivityLiveView_v3.currentDevice2 == null)
            return;

        byte[] buffer = cardInfo.toBytes();
        ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(0x019C, buffer, buffer.length);
    }


    /**
     * Setup order matters. The target must be resolved before bindViews reads it, and the content
     * view set before views are looked up. The handler must exist before any timeout is posted,
     * and the listener is registered before the status request so an early reply still reaches
     * onDataReceived.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        device = null;
        alarmDevice = null;
        readIntentTargets();
        setContentView(R.layout.setting_action2);

        timedOut = false;
        timeoutTask = null;
        handler = new Handler();
        bindViews();

        commandList.clear();
        CardSlot item;
        actionItems.clear();
        if(!actionItems.isEmpty()) {
            for(CardSlot s : actionItems) {}
            actionItems.clear();
        }

        int index;

        // The first rows are cards only; loadActionItems adds scenes and selections when the 381
        // data arrives. No redraw call is needed here because the adapter reads actionItems
        // directly and the list has not been drawn yet.
        if(!ActivityMain.pendingMessages.isEmpty()) {
            index = 0;
            for(CardRecord2 s : ActivityMain.pendingMessages) {
                if(device != null && s.getSerial() == device.getSerial())
                    continue;
                if(s.getCardTypeUnsigned() == 0x1D || s.getCardTypeUnsigned() == 0x23)
                    continue;
                if(s.getCardTypeUnsigned() == 0x29)
                    continue;
                if(s.getCardTypeUnsigned() == 0x25)
                    continue;
                if(s.getCardTypeUnsigned() == 190 || s.getCardTypeUnsigned() == 191 || s.getCardTypeUnsigned() == 192)
                    continue;

                item = new CardSlot(index, 0, s);
                actionItems.add(item);
                ++index;
            }
        }

        registerListener();
        requestActionStatus();
    }

    /**
     * Tears down what could outlive the activity: the listener, the posted timeout runnable, a
     * queued 0x999B message and the progress dialog, whose window would otherwise leak.
     */
    @Override
    protected void onDestroy(){

        unregisterListener();
        if(handler != null && timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        messageHandler.removeMessages(0x999B);
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Copies what and data into a Message so that all handling runs on messageHandler's thread,
     * whatever thread the device calls this from.
     */
    @Override
    public void onDataReceived(int what, Object offset, byte[] data){

        Message msg = messageHandler.obtainMessage();
        msg.what = what;
        msg.obj = offset;
        if(data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }

        messageHandler.sendMessage(msg);

    }

}
