/*
 * Edits one device scene: its name, weekday mask, schedule, a monitor or private level and, unless
 * the scene type is 3 or 4, a list of device actions with per-action delay and duration. onCreate
 * maps the intent's scene index to a scene type, then asks the device for stored action settings
 * (code 158) and for the action list (code 116). Replies enter through onDataReceived and are
 * reposted to messageHandler, which parses them on the UI thread into the static subItemList and
 * itemList. Saving packs a header plus one 76-byte GridRecord per action. When region actions
 * changed, their join or quit requests go out first, one at a time with an 8-second timeout each,
 * and saveSceneSilently writes the scene afterwards.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import my.android.control.segment.SegmentedGroup;

import picker.TimePickerBuilder;
import picker.TimePickerView;

import protocol.CardInfo;
import protocol.CardRecord2;
import protocol.CommandMessage;
import protocol.GridRecord;
import protocol.TimeRange;
import protocol.TimedFlags;

public class IPCSettingSceneEdit extends Activity implements AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener, DataCallback {
    /**
     * Action records parsed from the 0x0075 reply, in list order. The field is static, so it
     * outlives this activity, and requestSceneList clears it. Its indexes line up with nameList,
     * keyList and enabledList. saveScene reads each entry's lastIndex and prevIndex, and pairs
     * entry i with the adapter's delay and duration for row i.
     */
    public static List<CardRecord2>              itemList        = new ArrayList<>();
    /**
     * Stored per-action settings parsed from the 0x009F reply. The 0x0075 handler matches each
     * record to an action by id equal to the serial and count equal to the card type, and restores
     * delay, duration and the selected option from it. The field is static and requestSceneItems
     * clears it.
     */
    public static List<GridRecord>               subItemList     = new ArrayList<>();

    /**
     * Position of the scene in IPCSettingScene's arrays, read from the intent extra
     * intent_scene_index, or -1 when the extra is absent. It indexes sceneModeItems for the name
     * and sceneSetFlags for the choice between write codes.
     */
    private int                                  sceneIndex      = -1;
    /**
     * Scene id derived from sceneIndex by mapSceneType, or -1 for an unmapped index. Ids 3 and 4
     * mark scenes without an action list: no adapter is created, no action list is requested, and
     * their save buffer carries a count of 0.
     */
    private int                                  sceneType       = -1;
    private boolean                              exitWithoutSave = false;
    private EditText                             sceneWordEdit   = null;

    /**
     * Row labels for the action list, index-aligned with itemList and handed to SceneEditAdapter
     * in bindViews. The sort methods and the 0x0075 handler rebuild it together with keyList and
     * enabledList.
     */
    private List<String>                         nameList        = null;
    /**
     * Row keys built as two comma-separated numbers from the record's unsigned card type, one per
     * itemList entry.
     */
    private List<String>                         keyList         = null;
    /**
     * Per-row enabled state: false when the record's status byte is 0, true for any other value.
     */
    private List<Boolean>                        enabledList     = null;

    /**
     * Action list view. It has a SceneEditAdapter only when sceneType is neither 3 nor 4, which is
     * why the save, back and parsing paths check sceneType before casting its adapter.
     */
    private ListView                             actionListView  = null;

    /**
     * Layouts and lines for the weekday mask and the time control, looked up in bindViews.
     */
    private LinearLayout                         weekDayMaskLayout = null;
    private LinearLayout                         timeCtrlLayout  = null;
    private View                                 weekDayMaskLine = null;
    private View                                 timeCtrlLine    = null;
    private TextView                             timeText        = null;

    private TextView                             saveButton      = null;
    private TextView                             deleteButton    = null;
    private TextView                             ascendText      = null;
    private TextView                             descendText     = null;
    private CheckBox                             weekBox0        = null;
    private CheckBox                             weekBox1        = null;
    private CheckBox                             weekBox2        = null;
    private CheckBox                             weekBox3        = null;
    private CheckBox                             weekBox4        = null;
    private CheckBox                             weekBox5        = null;
    private CheckBox                             weekBox6        = null;
    private CheckBox                             monitorCheck    = null;
    private CheckBox                             privateCheck    = null;
    private RadioButton                          schedule1Radio  = null;
    private RadioButton                          schedule2Radio  = null;
    private RadioButton                          schedule3Radio  = null;

    /**
     * Stored scene found in IPCSettingScene.sceneList by id equal to sceneType. onCreate reads the
     * initial level, weekday mask and schedule from it. It stays null when no entry matches, and
     * the controls then keep their defaults.
     */
    private CommandMessage                       currentScene    = null;
    /**
     * Schedule mode from the segmented control: 0, 1 or 2. The save methods write it as category
     * 2, 0 and 1 respectively, and onCreate decodes it the reverse way. Mode 1 sends
     * scheduleTimeMillis and mode 2 sends intervalValue.
     */
    private int                                  scheduleType    = 0;
    /**
     * Interval in seconds for scheduleType 2. The picker's OK computes it as hour*3600 +
     * minute*60, so 01:30 gives 5400. onCreate loads it from the stored timestamp.
     */
    private int                                  intervalValue    = 0;
    private Button                               backButton      = null;

    /**
     * Scene name as loaded from sceneModeItems. Both the click handler and onKeyDown compare the
     * name field to it, character by character, to decide dataChanged.
     */
    private String                               originalName    = "";

    /**
     * Labels from R.array.DATE_TIME_STR, handed to every TimePickerView that is built.
     */
    private String[]                             dateTimeStrings = null;
    /**
     * Chosen date and time in epoch milliseconds. The save methods send it divided by 1000 as
     * whole seconds, and onCreate restores it as seconds * 1000L.
     */
    private long                                 scheduleTimeMillis = 0;

    /**
     * Progress dialog shown for one second after a save or delete. The worker thread dismisses it
     * just before finish.
     */
    private ProgressDialog                       savingDialog    = null;
    /**
     * Progress dialog for the region join and quit sequence. startRegionProgress creates it,
     * startRegionWait retitles it for each later entry, and it is dismissed when the queue empties
     * or the user stops.
     */
    public ProgressDialog                        waitDialog;
    /**
     * Set when the name differs from originalName or the time picker was opened. Both save methods
     * clear it. Together with the adapter's modified flag it decides whether leaving asks for
     * confirmation.
     */
    public boolean                               dataChanged     = false;

    private boolean                              enabledFlag     = true;

    private Locale                               locale          = null;
    /**
     * Queue of region requests built by saveScene: expiry 0 means join, expiry 1 means quit. The
     * head entry is the one in flight. Each entry is removed when its reply, failure or timeout is
     * handled.
     */
    private List<CardInfo>                  pendingRegionList = new ArrayList<>();
    /**
     * Watchdog for the in-flight region request. It posts 0x999B to messageHandler after 8
     * seconds. It is removed when a matching reply arrives first, or cleared once it has fired.
     */
    private Runnable                             timeoutTask     = null;
    /**
     * Handler created in onCreate that runs the watchdog delays.
     */
    private Handler                              delayHandler;
    /**
     * True once a region request failed or timed out while more requests remained. A later success
     * on the last entry then shows the timed-out dialog instead of saving silently. It is reset
     * whenever the final decision is offered.
     */
    private boolean                              timedOut        = false;

    /**
     * Picker rebuilt on every click of the time text; the dialog's OK listener reads the chosen
     * values back from it.
     */
    private TimePickerView                      timePicker;

    private int                                  pickerMode;

    /**
     * Sorts itemList in place, then rebuilds nameList, keyList and enabledList from it so they
     * stay index-aligned with itemList. Order: region actions (card type 8 with sequence 8 or 9)
     * first, then labels whose first character is not a CJK ideograph, then CJK labels, with each
     * group in Chinese-locale collation order.
     */
    private void sortAscending() {
        Comparator<Object> comparator = new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                CardRecord2 info1 = (CardRecord2) o1;
                CardRecord2 info2 = (CardRecord2) o2;
                // Same region-action test that saveScene uses when it collects join and quit
                // requests.
                boolean flag1 = (info1.getCardTypeUnsigned() == 8) &&
                        ((info1.getSequenceUnsigned() == 8) || (info1.getSequenceUnsigned() == 9));
                boolean flag2 = (info2.getCardTypeUnsigned() == 8) &&
                        ((info2.getSequenceUnsigned() == 8) || (info2.getSequenceUnsigned() == 9));

                // Region actions sort ahead of every other action, whatever their labels.
                if (flag1 && !flag2) {
                    return -1;
                } else if (!flag1 && flag2) {
                    return 1;
                }

                // Only the first character decides the script group, so every label must have at
                // least one character.
                String str1 = info1.getLabel().substring(0, 1);
                String str2 = info2.getLabel().substring(0, 1);

                // True when the character lies in U+4E00..U+9FA5, the main CJK unified ideograph
                // block.
                boolean heb1 = str1.matches("[\\u4E00-\\u9FA5]+");
                boolean heb2 = str2.matches("[\\u4E00-\\u9FA5]+");

                // Non-CJK labels come before CJK ones. A label starting with a Latin letter
                // therefore precedes one starting with an ideograph, whatever the collator would
                // say.
                if (!heb1 && heb2) {
                    return -1;
                } else if (heb1 && !heb2) {
                    return 1;
                }

                // Ties within a group fall back to the Locale.CHINA collator, which orders
                // ideographs by Chinese collation rules rather than by raw code point.
                Comparator<Object> cmp = Collator.getInstance(java.util.Locale.CHINA);

                if (cmp.compare(info1.getLabel(), info2.getLabel()) < 0) {
                    return -1;
                } else if (cmp.compare(info1.getLabel(), info2.getLabel()) > 0) {
                    return 1;
                }

                // Equal labels in the same group compare as 0, and Collections.sort is stable, so
                // their previous relative order is kept.
                return 0;
            }
        };

        // An empty itemList is left alone and the adapter is not notified.
        if (itemList.size() > 0) {
            Collections.sort(itemList, comparator);

            // The three lists are rebuilt from scratch so that their order follows the freshly
            // sorted itemList.
            keyList.clear();
            nameList.clear();
            enabledList.clear();

            for (CardRecord2 item : itemList) {
                nameList.add(item.getLabel());

                // The key repeats the unsigned card type in both fields, in the same format as the
                // keys built in the 0x0075 handler.
                String key = String.format("%d,%d", item.getCardTypeUnsigned(),
                        item.getCardTypeUnsigned());

                keyList.add(key);
                // A status byte of 0 makes the row disabled; any other value makes it enabled.
                if (item.getStatusByte() == 0) {
                    enabledList.add(Boolean.valueOf(false));
                } else {
                    enabledList.add(Boolean.valueOf(true));
                }
            }

            ((SceneEditAdapter) actionListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Mirror of sortAscending. Every comparison result is inverted, so region actions end up last,
     * CJK labels come before the others, and each group is in reverse collation order. The
     * parallel lists are rebuilt the same way.
     */
    private void sortDescending() {
        Comparator<Object> comparator = new Comparator<Object>() {
            public int compare(Object first, Object second) {
                CardRecord2 info1 = (CardRecord2) first;
                CardRecord2 info2 = (CardRecord2) second;

                boolean flag1 = (info1.getCardTypeUnsigned() == 8) &&
                        ((info1.getSequenceUnsigned() == 8) || (info1.getSequenceUnsigned() == 9));
                boolean flag2 = (info2.getCardTypeUnsigned() == 8) &&
                        ((info2.getSequenceUnsigned() == 8) || (info2.getSequenceUnsigned() == 9));

                // Region actions sink to the bottom in this order.
                if (flag1 && !flag2) {
                    return 1;
                } else if (!flag1 && flag2) {
                    return -1;
                }

                String str1 = info1.getLabel().substring(0, 1);
                String str2 = info2.getLabel().substring(0, 1);

                boolean heb1 = str1.matches("[\\u4E00-\\u9FA5]+");
                boolean heb2 = str2.matches("[\\u4E00-\\u9FA5]+");

                // CJK labels now come before non-CJK labels.
                if (!heb1 && heb2) {
                    return 1;
                } else if (heb1 && !heb2) {
                    return -1;
                }

                // The collator result is inverted, so labels run from last to first within a
                // group.
                Comparator<Object> cmp = Collator.getInstance(java.util.Locale.CHINA);
                if (cmp.compare(info1.getLabel(), info2.getLabel()) < 0) {
                    return 1;
                } else if (cmp.compare(info1.getLabel(), info2.getLabel()) > 0) {
                    return -1;
                }

                return 0;
            }
        };

        // As in sortAscending, nothing happens for an empty list.
        if (itemList.size() > 0) {
            Collections.sort(itemList, comparator);

            keyList.clear();
            nameList.clear();
            enabledList.clear();

            for (CardRecord2 item : itemList) {
                nameList.add(item.getLabel());

                String key = String.format("%d,%d", item.getCardTypeUnsigned(),
                        item.getCardTypeUnsigned());

                keyList.add(key);
                if (item.getStatusByte() == 0) {
                    enabledList.add(Boolean.valueOf(false));
                } else {
                    enabledList.add(Boolean.valueOf(true));
                }
            }

            ((SceneEditAdapter) actionListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Sends the request at the head of pendingRegionList and arms a fresh 8-second watchdog for
     * it. It is called after a reply or a timeout prompt when more entries remain, so it only
     * retitles the wait dialog already on screen; waitDialog must still be non-null here.
     */
    private void startRegionWait() {
        // An empty queue means nothing is left to send.
        if (this.pendingRegionList.size() == 0) {
            return;
        }

        CardInfo lnf = this.pendingRegionList.get(0);
        String msg;

        // expiry 0 marks a join request and any other value a quit, the same split saveScene used
        // when it filled the queue.
        if (lnf.expiry == 0) {
            sendRegionJoin(lnf);
            msg = lnf.holder + this.getString(R.string.txt_region_join)
                    + this.getString(R.string.txt_region_please_wait);
            this.waitDialog.setMessage(msg);
            this.waitDialog.setTitle(this.getString(R.string.txt_region_join));
        } else {
            sendRegionQuit(lnf);
            msg = lnf.holder + this.getString(R.string.txt_region_quit)
                    + this.getString(R.string.txt_region_please_wait);
            this.waitDialog.setMessage(msg);
            this.waitDialog.setTitle(this.getString(R.string.txt_region_quit));
        }

        // The watchdog posts 0x999B, which messageHandler routes to showRegionTimeout.
        // onRegionResult removes the task if the reply wins the race.
        this.timeoutTask = new Runnable() {
            public void run() {
                Message msg = new Message();
                msg.what = 0x999B;
                messageHandler.sendMessage(msg);
            }
        };

        // Each request gets its own 8000 ms window, counted from the moment it is sent.
        this.delayHandler.postDelayed(this.timeoutTask, 8000);
    }

    /**
     * Handles a join reply (isJoinOperation true) or a quit reply. It finds the queued entry of
     * the same kind whose serial, sequenceNo and timeLimit match the reply, removes it and cancels
     * the watchdog. Then it prompts after a failure, saves and closes when the queue is empty, or
     * sends the next entry.
     */
    private void onRegionResult(CardInfo result, boolean isJoinOperation) {
        if (this.pendingRegionList.size() == 0) {
            return;
        }

        CardInfo lnf = null;
        String holder = "";

        // Join replies are compared only with expiry-0 entries and quit replies only with expiry-1
        // entries. The first match wins.
        for (CardInfo v : this.pendingRegionList) {
            if (isJoinOperation && (v.expiry == 0)) {
                if ((v.serial == result.serial) && (v.sequenceNo == result.sequenceNo) &&
                        (v.timeLimit == result.timeLimit)) {
                    lnf = v;
                    holder = v.holder;
                    break;
                }
            } else if (!isJoinOperation && (v.expiry == 1)) {
                if ((v.serial == result.serial) && (v.sequenceNo == result.sequenceNo) &&
                        (v.timeLimit == result.timeLimit)) {
                    lnf = v;
                    holder = v.holder;
                    break;
                }
            }
        }

        // A reply that matches no entry is ignored, for instance one arriving after the timeout
        // already dropped its entry.
        if (lnf == null) {
            return;
        } else {
            this.pendingRegionList.remove(lnf);
        }

        // The watchdog must be removed here. Otherwise it would fire later and drop the next
        // queued entry as timed out.
        if (this.timeoutTask != null) {
            this.delayHandler.removeCallbacks(this.timeoutTask);
            this.timeoutTask = null;
        }

        // A positive flagA is handled as a failure; both dialogs below use the failed strings.
        if (result.flagA > 0) {
            String msg;
            DialogInterface.OnClickListener cancelListener;
            DialogInterface.OnClickListener okListener;

            AlertDialog.Builder dlgSaving;
            // Marks the run as having a failure. If more entries remain and all later ones
            // succeed, the user is still asked before the scene is saved.
            this.timedOut = true;

            // The last entry failed. The progress dialog closes and the user may save the scene
            // anyway; timedOut is reset because the decision is made right here.
            if (this.pendingRegionList.size() == 0) {
                if (this.waitDialog != null) {
                    this.waitDialog.dismiss();
                    this.waitDialog = null;
                }

                this.timedOut = false;

                dlgSaving = new AlertDialog.Builder(this);
                dlgSaving.setTitle(getText(R.string.txt_save));

                if (isJoinOperation) {
                    msg = holder + getString(R.string.txt_region_join_failed_continue_save);
                } else {
                    msg = holder + getString(R.string.txt_region_quit_failed_continue_save);
                }

                dlgSaving.setMessage(msg);

                // OK writes the scene without further region checks, then closes with
                // RESULT_CANCELED, the same result code used by the other save paths in this
                // class.
                okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        saveSceneSilently();

                        Intent data = new Intent();
                        setResult(Activity.RESULT_CANCELED, data);
                        finish();
                    }
                };

                // OK sits on the negative button and Cancel on the positive one, as in the other
                // confirmation dialogs here.
                dlgSaving.setNegativeButton(getText(R.string.btn_ok), okListener);

                // Cancel only closes the prompt. The scene is not written and the activity stays
                // open.
                cancelListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                };

                dlgSaving.setPositiveButton(R.string.btn_cancel, cancelListener);

                dlgSaving.create().show();

            } else {
                // More entries remain, so the user chooses whether to go on with the next request.
                // The wait dialog stays up in the meantime.
                dlgSaving = new AlertDialog.Builder(this);
                dlgSaving.setTitle(getText(R.string.txt_region_join));

                if (isJoinOperation) {
                    msg = holder + getString(R.string.txt_region_join_failed_continue);
                } else {
                    msg = holder + getString(R.string.txt_region_quit_failed_continue);
                }

                dlgSaving.setMessage(msg);

                // Continue sends the next queued request through startRegionWait, which reuses the
                // still-visible wait dialog.
                okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        startRegionWait();
                    }
                };
                dlgSaving.setNegativeButton(getText(R.string.btn_ok), okListener);

                // Stopping dismisses the wait dialog. No further request is sent and the scene is
                // not written.
                cancelListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (waitDialog != null) {
                            waitDialog.dismiss();
                            waitDialog = null;
                        }
                    }
                };
                dlgSaving.setPositiveButton(R.string.btn_cancel, cancelListener);

                dlgSaving.create().show();
            }

            return;
        }

        // Success. With the queue empty, the scene can now be written.
        if (this.pendingRegionList.size() == 0) {
            if (this.waitDialog != null) {
                this.waitDialog.dismiss();
                this.waitDialog = null;
            }

            // An earlier entry failed or timed out, so the user confirms before the scene is
            // written.
            if (this.timedOut) {
                this.timedOut = false;

                AlertDialog.Builder dlgSaving = new AlertDialog.Builder(this);
                dlgSaving.setTitle(getText(R.string.txt_save));
                dlgSaving.setMessage(getText(R.string.txt_region_timeouted_failed));

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        saveSceneSilently();

                        Intent data = new Intent();
                        setResult(Activity.RESULT_CANCELED, data);
                        finish();
                    }
                };

                dlgSaving.setNegativeButton(getText(R.string.btn_ok), okListener);

                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                };

                dlgSaving.setPositiveButton(R.string.btn_cancel, cancelListener);

                dlgSaving.create().show();
            } else {
                // Every request succeeded: write the scene and close without a prompt.
                saveSceneSilently();

                Intent data = new Intent();

                setResult(Activity.RESULT_CANCELED, data);

                finish();
            }

        } else {
            // More entries are queued: send the next one.
            startRegionWait();
        }
    }

    /**
     * Runs when the watchdog fires for the head entry. It drops that entry and asks the user what
     * to do. If that was the last entry, the choices are to save anyway or stay; otherwise they
     * are to continue with the next entry or stop. It returns at once on an empty queue.
     */
    private void showRegionTimeout() {
        if (this.pendingRegionList.size() == 0) {
            return;
        }

        AlertDialog dialog = null;
        // Kept only while further entries remain; the single-entry branch resets it below.
        this.timedOut = true;

        // messageHandler already nulls timeoutTask before calling this method, so this branch only
        // runs when the method is reached with a task still set.
        if (this.timeoutTask != null) {
            if (this.delayHandler != null) {
                this.delayHandler.removeCallbacks(this.timeoutTask);
            }
            this.timeoutTask = null;
        }

        // Only the timed-out entry is left.
        if (this.pendingRegionList.size() == 1) {
            if (this.waitDialog != null) {
                this.waitDialog.dismiss();
                this.waitDialog = null;
            }

            this.timedOut = false;

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(getText(R.string.txt_save));

            // The message names the holder and says whether a join (expiry 0) or a quit timed out.
            // The entry is read here before it is removed just below.
            if (this.pendingRegionList.get(0).expiry == 0) {
                dialogBuilder.setMessage(this.pendingRegionList.get(0).holder
                        + getString(R.string.txt_region_join_timeouted_continue_save));
            } else {
                dialogBuilder.setMessage(this.pendingRegionList.get(0).holder
                        + getString(R.string.txt_region_quit_timeouted_continue_save));
            }

            // Removed now, so a reply arriving later finds no match in onRegionResult and is
            // ignored.
            this.pendingRegionList.remove(0);

            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();

                    saveSceneSilently();

                    Intent data = new Intent();
                    setResult(Activity.RESULT_CANCELED, data);
                    finish();
                }
            };

            // OK on this dialog saves the scene anyway and closes the activity, like the failure
            // path in onRegionResult.
            dialogBuilder.setNegativeButton(getText(R.string.btn_ok), okListener);

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            };

            dialogBuilder.setPositiveButton(R.string.btn_cancel, cancelListener);

            dialog = dialogBuilder.create();
        } else {
            // Several entries remain: drop the timed-out head and offer to continue with the next.
            CardInfo info = this.pendingRegionList.get(0);
            if (info.expiry == 0) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(getText(R.string.txt_region_join));
                dialogBuilder.setMessage(info.holder
                        + getString(R.string.txt_region_join_timeouted_continue));

                // Removed before the prompt shows, so startRegionWait sends the following entry.
                this.pendingRegionList.remove(0);

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        startRegionWait();
                    }
                };

                dialogBuilder.setNegativeButton(getText(R.string.btn_ok), okListener);

                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (waitDialog != null) {
                            waitDialog.dismiss();
                            waitDialog = null;
                        }
                    }
                };

                dialogBuilder.setPositiveButton(R.string.btn_cancel, cancelListener);

                dialog = dialogBuilder.create();
            } else {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(getText(R.string.txt_region_quit));
                dialogBuilder.setMessage(this.pendingRegionList.get(0).holder
                        + getString(R.string.txt_region_quit_timeouted_continue));

                // Same handling for a timed-out quit: remove it, then either continue or stop.
                this.pendingRegionList.remove(0);

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        startRegionWait();
                    }
                };

                dialogBuilder.setNegativeButton(getText(R.string.btn_ok), okListener);

                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (waitDialog != null) {
                            waitDialog.dismiss();
                            waitDialog = null;
                        }
                    }
                };

                dialogBuilder.setPositiveButton(R.string.btn_cancel, cancelListener);

                dialog = dialogBuilder.create();
            }
        }

        // dialog is set on every branch, since the queue held at least one entry when the method
        // started.
        dialog.show();
    }

    /**
     * Starts the region sequence once the user accepts the long-running warning from saveScene. It
     * arms the watchdog, sends the head request and creates the wait dialog that startRegionWait
     * later reuses.
     */
    private void startRegionProgress() {
        if (this.pendingRegionList.size() == 0) {
            return;
        }

        String msg = null;
        // Same 0x999B watchdog as in startRegionWait, armed here before the first request is sent.
        this.timeoutTask = new Runnable() {
            public void run() {
                Message msg = new Message();
                msg.what = 0x999B;
                messageHandler.sendMessage(msg);
            }
        };
        this.delayHandler.postDelayed(this.timeoutTask, 8000);

        CardInfo lnf = this.pendingRegionList.get(0);
        // Same join or quit split as startRegionWait; the difference is that this method creates
        // waitDialog rather than retitling it.
        if (lnf.expiry == 0) {
            sendRegionJoin(lnf);
            msg = lnf.holder + getString(R.string.txt_region_join)
                    + getString(R.string.txt_region_please_wait);

            this.waitDialog = ProgressDialog.show(this, getString(R.string.txt_region_join), msg);
        } else {
            sendRegionQuit(lnf);
            msg = lnf.holder + getString(R.string.txt_region_quit)
                    + getString(R.string.txt_region_please_wait);

            this.waitDialog = ProgressDialog.show(this, getString(R.string.txt_region_quit), msg);
        }
    }

    /**
     * Reads year, month (1-12 as written), day, hour and minute into result[0..4] from fixed
     * positions 0-4, 5-7, 8-10, 11-13 and 14-16 of text laid out as yyyy-MM-dd HH:mm; the
     * separators are not checked. str must be at least 16 characters long and result must hold
     * five ints. It returns false for null or a non-numeric field.
     */
    private boolean parseDateTime(String str, int[] result) {
        boolean success = false;
        if (str == null) {
            return success;
        }

        // Fixed offsets, so any other layout yields wrong fields or an index exception.
        String yearString = str.substring(0, 4);
        String monthString = str.substring(5, 7);
        String dayString = str.substring(8, 10);
        String hourString = str.substring(11, 13);
        String minuteString = str.substring(14, 16);

        // If a later field fails to parse, earlier slots of result are already written, so callers
        // must use result only when the method returns true.
        try {
            result[0] = Integer.parseInt(yearString);
            result[1] = Integer.parseInt(monthString);
            result[2] = Integer.parseInt(dayString);
            result[3] = Integer.parseInt(hourString);
            result[4] = Integer.parseInt(minuteString);

            success = true;
        } catch (NumberFormatException ex) {

        }

        return success;
    }

    /**
     * Vibrates for 150 ms, then sorts the list ascending; bound to the ascend label in bindViews.
     */
    private View.OnClickListener                 ascendListener  = new View.OnClickListener() {
                                                                     @Override
                                                                     public void onClick(View v) {
                                                                         ActivityMain.vibrator
                                                                                 .vibrate(150);
                                                                         sortAscending();
                                                                     }

                                                                 };

    /**
     * Vibrates for 150 ms, then sorts the list descending; bound to the descend label.
     */
    private View.OnClickListener                 descendListener = new View.OnClickListener() {
                                                                     @Override
                                                                     public void onClick(View v) {
                                                                         ActivityMain.vibrator
                                                                                 .vibrate(150);
                                                                         sortDescending();
                                                                     }

                                                                 };

    /**
     * Keeps the monitor and private boxes exclusive: checking one unchecks the other. Both may be
     * unchecked, and the save methods then write level 0.
     */
    private View.OnClickListener                 checkListener   = new View.OnClickListener() {

                                                                     @Override
                                                                     public void onClick(View v) {
                                                                         CheckBox cb = (CheckBox) v;

                                                                         switch (cb.getId()) {
                                                                             case R.id.cb_monitor:
                                                                                 if (cb
                                                                                         .isChecked()) {
                                                                                     privateCheck
                                                                                             .setChecked(false);
                                                                                 }
                                                                                 break;
                                                                             case R.id.cb_private:
                                                                                 if (cb
                                                                                         .isChecked()) {
                                                                                     monitorCheck
                                                                                             .setChecked(false);
                                                                                 }
                                                                                 break;
                                                                         }
                                                                     }

                                                                 };

    /**
     * Shared click handler for the delete and save labels, the time text and the back button.
     * Before dispatching on the view id it sets dataChanged whenever the name field no longer
     * equals originalName, so any of these clicks records a name edit.
     */
    private View.OnClickListener                 clickListener   = new View.OnClickListener() {
                                                                     @Override
                                                                     public void onClick(View v) {
                                                                         String text = sceneWordEdit
                                                                                 .getText()
                                                                                 .toString();
                                                                         char[] sChars = text
                                                                                 .toCharArray();
                                                                         char[] oldChars = originalName
                                                                                 .toCharArray();

                                                                         // A different length alone marks the data changed.
                                                                         // For equal lengths, every position must match.
                                                                         if (sChars.length ==
                                                                                 oldChars.length) {
                                                                             int cnt = 0;
                                                                             for (int i = 0; i < oldChars.length; i++) {
                                                                                 if (oldChars[i] == sChars[i]) {
                                                                                     cnt++;
                                                                                 }
                                                                             }

                                                                             if (cnt != oldChars.length) {
                                                                                 dataChanged = true;
                                                                             }
                                                                         } else {
                                                                             dataChanged = true;
                                                                         }

                                                                         // Dispatch on the id of the clicked view.
                                                                         switch (v.getId()) {
                                                                             // Delete asks for confirmation first; Cancel does
                                                                             // nothing.
                                                                             case R.id.tv_btn_del:
                                                                                 ActivityMain.vibrator
                                                                                         .vibrate(150);
                                                                                 AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(
                                                                                         IPCSettingSceneEdit.this);

                                                                                 confirmBuilder
                                                                                         .setTitle(getText(R.string.fsk_scene_del_title));
                                                                                 confirmBuilder
                                                                                         .setMessage(getText(R.string.fsk_scene_del_content));

                                                                                 // OK shows the saving dialog, starts a thread that
                                                                                 // dismisses it and finishes the activity one second
                                                                                 // later, and then sends the removal request and sets
                                                                                 // the result on the UI thread.
                                                                                 DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                                                                                     public void onClick(
                                                                                             DialogInterface dialog,
                                                                                             int whichButton) {
                                                                                         savingDialog = ProgressDialog
                                                                                                 .show(IPCSettingSceneEdit.this,
                                                                                                         null,
                                                                                                         getString(R.string.settings_saving));

                                                                                         // The worker thread only waits; the activity
                                                                                         // finishes one second after the removal is sent,
                                                                                         // whatever the outcome.
                                                                                         new Thread() {
                                                                                             public void run() {
                                                                                                 try {
                                                                                                     Thread
                                                                                                             .sleep(1000);
                                                                                                 } catch (Exception e) {
                                                                                                     e
                                                                                                             .printStackTrace();
                                                                                                 } finally {
                                                                                                     savingDialog
                                                                                                             .dismiss();
                                                                                                     finish();
                                                                                                 }
                                                                                             }
                                                                                         }
                                                                                                 .start();

                                                                                         // Sends code 176 with the scene type. A failure
                                                                                         // result opens the device error dialog.
                                                                                         sendSceneRemove();

                                                                                         Intent data = new Intent();

                                                                                         setResult(
                                                                                                 Activity.RESULT_CANCELED,
                                                                                                 data);
                                                                                     }
                                                                                 };
                                                                                 confirmBuilder
                                                                                         .setNegativeButton(
                                                                                                 getText(R.string.btn_ok),
                                                                                                 okListener);

                                                                                 DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                                                                                     public void onClick(
                                                                                             DialogInterface dialog,
                                                                                             int whichButton) {
                                                                                     }
                                                                                 };
                                                                                 confirmBuilder
                                                                                         .setPositiveButton(
                                                                                                 R.string.btn_cancel,
                                                                                                 cancelListener);

                                                                                 AlertDialog confirmDlg = confirmBuilder
                                                                                         .create();
                                                                                 confirmDlg.show();
                                                                                 break;
                                                                             // Save validates the name, then writes the scene.
                                                                             case R.id.tv_btn_save:
                                                                                 ActivityMain.vibrator
                                                                                         .vibrate(150);

                                                                                 // sceneName is a field assigned only here, before
                                                                                 // validation.
                                                                                 sceneName = sceneWordEdit
                                                                                         .getText()
                                                                                         .toString();

                                                                                 // An empty or whitespace-only name is rejected
                                                                                 // first, then any name longer than 28 characters
                                                                                 // after trimming; a 29-character name shows the
                                                                                 // shorten message and nothing is sent.
                                                                                 if (sceneName
                                                                                         .replaceAll(
                                                                                                 "\\s",
                                                                                                 "")
                                                                                         .trim()
                                                                                         .equals(""))
                                                                                     showMessageDialog(getResources()
                                                                                             .getString(R.string.scene_name_cannot_be_all_space));
                                                                                 else if (sceneName
                                                                                         .trim()
                                                                                         .equals(""))
                                                                                     showMessageDialog(getResources()
                                                                                             .getString(R.string.please_name_the_scene));
                                                                                 else if (sceneName
                                                                                         .trim()
                                                                                         .length() > 28)
                                                                                     showMessageDialog(getResources()
                                                                                             .getString(R.string.please_shortCut_the_name));
                                                                                 else {

                                                                                     // 1 means the buffer was handed to the device. For 0
                                                                                     // the screen stays open, and when region requests
                                                                                     // are queued the region dialogs decide when it
                                                                                     // closes.
                                                                                     if (saveScene() == 1) {
                                                                                         Intent data2 = new Intent();

                                                                                         setResult(
                                                                                                 Activity.RESULT_CANCELED,
                                                                                                 data2);
                                                                                         // The activity closes one second after the send,
                                                                                         // from the worker thread.
                                                                                         savingDialog = ProgressDialog
                                                                                                 .show(IPCSettingSceneEdit.this,
                                                                                                         null,
                                                                                                         getString(R.string.settings_saving));

                                                                                         new Thread() {
                                                                                             public void run() {
                                                                                                 try {
                                                                                                     Thread
                                                                                                             .sleep(1000);
                                                                                                 } catch (Exception e) {
                                                                                                     e
                                                                                                             .printStackTrace();
                                                                                                 } finally {
                                                                                                     savingDialog
                                                                                                             .dismiss();
                                                                                                     finish();
                                                                                                 }
                                                                                             }
                                                                                         }
                                                                                                 .start();
                                                                                     }
                                                                                 }
                                                                                 break;

                                                                             // Opens the time picker, preset from the current
                                                                             // text of the time field.
                                                                             case R.id.txt_timectrl: {
                                                                                 
                                                                                 // For scheduleType 0 neither branch below runs, and
                                                                                 // all five values reach the picker as -1.
                                                                                 int tYear = -1;
                                                                                 int tMonth = -1;
                                                                                 int tDay = -1;
                                                                                 int tHour = -1;
                                                                                 int tMinute = -1;
                                                                                 
                                                                                 int intArray[] = new int[5];
                                                                                 Calendar calendar = Calendar.getInstance();
                                                                                 String timeStr = timeText.getText().toString();
                                                                                 
                                                                                 // Date-time mode reuses the shown text when it
                                                                                 // starts with a digit and parses; otherwise it
                                                                                 // starts from the current time.
                                                                                 if (scheduleType == 1) {
                                                                                     boolean timeStrCorrect = false;
                                                                                     // A placeholder text that does not start with a
                                                                                     // digit skips parsing. The text must not be empty
                                                                                     // here.
                                                                                     char firstChar = timeStr.charAt(0);
                                                                                     if (firstChar >= '0' && firstChar <= '9'){
                                                                                         timeStrCorrect = parseDateTime(timeStr, intArray);
                                                                                     }
                                                                                     if(timeStrCorrect){
                                                                                         tYear = intArray[0];
                                                                                         // Calendar months are zero-based while the text
                                                                                         // holds 1-12, so a written month of 3 becomes 2.
                                                                                         tMonth = intArray[1] - 1;
                                                                                         tDay = intArray[2];
                                                                                         tHour = intArray[3];
                                                                                         tMinute = intArray[4];
                                                                                     } else{
                                                                                         tYear = calendar.get(Calendar.YEAR);
                                                                                         tMonth = calendar.get(Calendar.MONTH);
                                                                                         tDay = calendar.get(Calendar.DAY_OF_MONTH);
                                                                                         tHour = calendar.get(Calendar.HOUR_OF_DAY);
                                                                                         tMinute = calendar.get(Calendar.MINUTE);
                                                                                     }
                                                                                 } else if (scheduleType == 2){
                                                                                     int hour = -1;
                                                                                     int minute = -1;
                                                                                     boolean timeStrCorrect = false;
                                                                                     char firstChar = timeStr.charAt(0);
                                                                                     if (firstChar >= '0' && firstChar <= '9') {
                                                                                         // The text must be at least five characters long
                                                                                         // once its first character is a digit.
                                                                                         String h = timeStr.substring(0, 2);
                                                                                         String m = timeStr.substring(3, 5);

                                                                                         timeStrCorrect = true;
                                                                                         
                                                                                         try {
                                                                                             hour = Integer.parseInt(h);
                                                                                             minute = Integer.parseInt(m);
                                                                                         } catch (NumberFormatException e) {
                                                                                             e.printStackTrace();
                                                                                             timeStrCorrect = false;
                                                                                         }
                                                                                     }

                                                                                     // Unparseable or placeholder text falls back to the
                                                                                     // current time of day.
                                                                                     if (!timeStrCorrect) {
                                                                                         hour = calendar.get(Calendar.HOUR_OF_DAY);
                                                                                         minute = calendar.get(Calendar.MINUTE);
                                                                                     }

                                                                                     tHour = hour;
                                                                                     tMinute = minute;   
                                                                                 }

                                                                                 LayoutInflater inflater = LayoutInflater
                                                                                         .from(IPCSettingSceneEdit.this);
                                                                                 View v2 = inflater
                                                                                         .inflate(
                                                                                                 R.layout.timepicker,
                                                                                                 null);
                                                                                 
                                                                                 TimePickerBuilder timePickerBuilder = new TimePickerBuilder(IPCSettingSceneEdit.this);
                                                                                 // Picker type 0 serves date-time mode; every other
                                                                                 // mode uses type 3.
                                                                                 int pType = 0;
                                                                                 if (scheduleType != 1) {
                                                                                     pType = 3;
                                                                                 }
                                                                                 
                                                                                 // The picker is built around the inflated layout and
                                                                                 // the localized labels, then shown inside an
                                                                                 // AlertDialog.
                                                                                 timePicker = new TimePickerView(v2, pType, dateTimeStrings);

                                                                                 // The builder serves only to supply the screen
                                                                                 // height to the picker.
                                                                                 timePicker.screenheight = timePickerBuilder.getHeight();

                                                                                 // Presets the picker. In interval mode the date
                                                                                 // parts are -1.
                                                                                 timePicker.setTime(tYear, tMonth, tDay, tHour, tMinute);

                                                                                 String title = getResources().getString(R.string.yc_scene_time_select);
                                                                                 String ok = getResources().getString(R.string.btn_ok);
                                                                                 String cancel = getResources().getString(R.string.btn_cancel);

                                                                                 new AlertDialog.Builder(IPCSettingSceneEdit.this)
                                                                                         .setTitle(title)
                                                                                         .setView(v2)
                                                                                         .setNegativeButton(
                                                                                                 ok,
                                                                                                 new DialogInterface.OnClickListener() {

                                                                                                     public void onClick(
                                                                                                             DialogInterface dialog,
                                                                                                             int which) {
                                                                                                     // OK copies the picked text into the time field. In
                                                                                                     // interval mode it also recomputes intervalValue,
                                                                                                     // for example 02:15 giving 8100 seconds.
                                                                                                     timeText.setText(timePicker.getTime());
                                                                                                     if (scheduleType == 2) {
                                                                                                         intervalValue = timePicker.getHour() * 3600 + timePicker.getMinute() * 60;
                                                                                                     }

                                                                                                         // Parses the picked text as yyyy-MM-dd HH:mm in the
                                                                                                         // default time zone. Text that does not fit this
                                                                                                         // pattern throws, the exception is ignored, and
                                                                                                         // scheduleTimeMillis keeps its previous value.
                                                                                                         SimpleDateFormat format;
                                                                                                         format = new SimpleDateFormat(
                                                                                                                 "yyyy-MM-dd HH:mm");
                                                                                                         try
                                                                                                         {
                                                                                                             Date date = format
                                                                                                                     .parse(timePicker.getTime());
                                                                                                             scheduleTimeMillis = date
                                                                                                                     .getTime();

                                                                                                             format
                                                                                                                     .format(new Date(
                                                                                                                             scheduleTimeMillis));
                                                                                                             
                                                                                                             scheduleTimeMillis = date
                                                                                                                     .getTime();
                                                                                                         }
                                                                                                         catch(Exception ex)
                                                                                                         {
                                                                                                         }                                                                                                       

                                                                                                     }
                                                                                                 })
                                                                                         .setPositiveButton(
                                                                                                 cancel,
                                                                                                 null)
                                                                                         .show();

                                                                                 // Set as soon as the picker opens, whether the user
                                                                                 // then picks OK or Cancel.
                                                                                 dataChanged = true;

                                                                             }

                                                                                 break;

                                                                             // The back button follows the same rule as
                                                                             // onKeyDown.
                                                                             case R.id.yc_btn_back:
                                                                                 ActivityMain.vibrator
                                                                                         .vibrate(150);

                                                                                 // Scene types 3 and 4 have no adapter, so only
                                                                                 // dataChanged counts for them.
                                                                                 if (sceneType == 3 ||
                                                                                         sceneType == 4) {
                                                                                     if (dataChanged == true) {
                                                                                         confirmGiveUp();
                                                                                     } else {
                                                                                         releaseSceneSession();
                                                                                         finish();
                                                                                     }
                                                                                 } else {
                                                                                     // Other types also ask for confirmation when an
                                                                                     // action row was edited.
                                                                                     if ((((SceneEditAdapter) actionListView
                                                                                             .getAdapter()).modified == true) ||
                                                                                             (dataChanged == true)) {
                                                                                         confirmGiveUp();
                                                                                     } else {
                                                                                         // Nothing changed: stop receiving replies and close
                                                                                         // without asking.
                                                                                         releaseSceneSession();
                                                                                         finish();
                                                                                     }
                                                                                 }

                                                                                 break;
                                                                         }
                                                                     }
                                                                 };

    /**
     * Handles every device reply that onDataReceived posts, plus the 0x999B watchdog message, on
     * the UI thread. The raw payload, when present, is read from the Bundle key data.
     */
    private Handler                              messageHandler  = new Handler() {

                                                                     @Override
                                                                     public void handleMessage(
                                                                             Message msg) {
                                                                         Bundle data = msg
                                                                                 .getData();
                                                                         // Stays null for the watchdog message and for
                                                                         // replies posted without a payload.
                                                                         byte[] dataBytes = null;
                                                                         if (data != null) {
                                                                             dataBytes = data
                                                                                     .getByteArray("data");
                                                                         }

                                                                         switch (msg.what) {
                                                                             // Handled as the result of a region quit request.
                                                                             case 0x019D: {
                                                                                 CardInfo result = new CardInfo(
                                                                                         dataBytes, 0);

                                                                                 onRegionResult(result,
                                                                                         false);
                                                                             }
                                                                                 break;

                                                                             // Handled as the result of a region join request.
                                                                             case 0x019B: {
                                                                                 CardInfo result = new CardInfo(
                                                                                         dataBytes, 0);

                                                                                 onRegionResult(result,
                                                                                         true);
                                                                             }
                                                                                 break;

                                                                             // Result of the add or edit write. Only the int at
                                                                             // offset 4 is kept, and only for the log.
                                                                             case 0x00AD:
                                                                             case 0x00AF:
                                                                             {
                                                                                 ByteConverter
                                                                                         .readInt(
                                                                                                 dataBytes,
                                                                                                 0);
                                                                                 int retFlag = ByteConverter
                                                                                         .readInt(
                                                                                                 dataBytes,
                                                                                                 4);

                                                                                 Log.i("IPCSettingSceneEdit",
                                                                                         "ADD or Edit return " +
                                                                                                 retFlag);
                                                                             }
                                                                                 break;

                                                                             // Stored action settings: a 16-byte header followed
                                                                             // by records of 4+8+64 = 76 bytes, the same size
                                                                             // saveScene writes per action.
                                                                             case 0x009F:
                                                                             {
                                                                                 // A reply shorter than the header is dropped.
                                                                                 if ((dataBytes == null) || (dataBytes.length < 16)) {
                                                                                     break;
                                                                                 }

                                                                                 TimeRange tr = new TimeRange(
                                                                                         dataBytes);

                                                                                 // Accepted when the first header field is 2 or the
                                                                                 // second equals sceneType, the two values
                                                                                 // requestSceneItems sends.
                                                                                 if ((tr.getStartTime() == 2) ||
                                                                                         (tr.getEndTime() == sceneType)) {
                                                                                     System.out
                                                                                             .println("IOCTRL_TYPE_GET_SMART_SUBGROUP_ITEM_RESP, getGroupId()="
                                                                                                     + tr.getStartTime()
                                                                                                     + ",getSubGroupId()="
                                                                                                     +
                                                                                                     tr
                                                                                                             .getEndTime()
                                                                                                     + ",getItemCount()="
                                                                                                     +
                                                                                                     tr
                                                                                                             .getInterval());

                                                                                     // getInterval gives the record count.
                                                                                     for (int i = 0; i <
                                                                                             tr
                                                                                                     .getInterval(); i++) {
                                                                                         // Record i starts at i*76+16, so record 2 starts at
                                                                                         // byte 168 and needs 244 bytes in total.
                                                                                         int pos = i *
                                                                                                 (4 + 8 +
                                                                                                         64) +
                                                                                                 16;
                                                                                         // A buffer shorter than the announced count stops
                                                                                         // the loop at the last complete record.
                                                                                         if (pos + (4 + 8 + 64) > dataBytes.length) {
                                                                                             break;
                                                                                         }
                                                                                         GridRecord gr = new GridRecord(
                                                                                                 dataBytes,
                                                                                                 pos);

                                                                                         // Scene types 3 and 4 keep no settings, although the
                                                                                         // records are still parsed.
                                                                                         if ((sceneType != 3) &&
                                                                                                 (sceneType != 4)) {
                                                                                             subItemList
                                                                                                     .add(gr);
                                                                                         }
                                                                                     }

                                                                                     // The adapter is refreshed only when it exists and
                                                                                     // there is something to show.
                                                                                     if ((sceneType != 3) &&
                                                                                             (sceneType != 4)) {
                                                                                         if (subItemList
                                                                                                 .size() > 0) {
                                                                                             ((SceneEditAdapter) actionListView
                                                                                                     .getAdapter())
                                                                                                     .notifyDataSetChanged();
                                                                                         }
                                                                                     }
                                                                                 }
                                                                             }
                                                                                 break;

                                                                             // Action list: an 8-byte header followed by one
                                                                             // record per action.
                                                                             case 0x0075: {
                                                                                 if ((dataBytes == null) ||
                                                                                         (dataBytes.length < 8)) {
                                                                                     break;
                                                                                 }

                                                                                 // Scene types 3 and 4 have no action list.
                                                                                 if ((sceneType == 3) ||
                                                                                         (sceneType == 4)) {
                                                                                     break;
                                                                                 }

                                                                                 // In the 8-byte header, getTimestamp gives the
                                                                                 // record count, and getFlags()==1 means every record
                                                                                 // carries 16 extra bytes.
                                                                                 TimedFlags tf = new TimedFlags(
                                                                                         dataBytes);
                                                                                 // Records are 76 bytes, or 92 bytes with the extra
                                                                                 // part. Record i starts at i*dlen+8, so with 92-byte
                                                                                 // records record 3 starts at byte 284.
                                                                                 int dlen = 4 + 8 +
                                                                                         64;

                                                                                 if (tf.getFlags() == 1) {
                                                                                     dlen += 16;
                                                                                 }

                                                                                 // Counts the actions actually added; the adapter is
                                                                                 // refreshed only when it is positive.
                                                                                 int cnt = 0;
                                                                                 if (tf.getTimestamp() > 0) {
                                                                                     for (int i = 0; i < tf
                                                                                             .getTimestamp(); i++) {
                                                                                         int pos = i *
                                                                                                 dlen +
                                                                                                 8;
                                                                                         // Stops at the first record that would run past the
                                                                                         // buffer.
                                                                                         if (pos + dlen > dataBytes.length) {
                                                                                             break;
                                                                                         }
                                                                                         CardRecord2 cr = null;
                                                                                         cr = new CardRecord2(
                                                                                                 dataBytes,
                                                                                                 pos,
                                                                                                 false);

                                                                                         // Records of these card types are skipped before
                                                                                         // they reach any list, so they never appear on this
                                                                                         // screen and are never saved from it.
                                                                                         if ((cr
                                                                                                 .getCardTypeUnsigned() == 192) ||
                                                                                                 (cr.getCardTypeUnsigned() == 191) ||
                                                                                                 (cr.getCardTypeUnsigned() == 0x1D) ||
                                                                                                 (cr.getCardTypeUnsigned() == 0x01F8) ||
                                                                                                 (cr.getCardTypeUnsigned() == 0x23) ||
                                                                                                 (cr.getCardTypeUnsigned() == 0x22) ||
                                                                                                 (cr.getCardTypeUnsigned() == 0x25))
                                                                                         {
                                                                                             continue;
                                                                                         }

                                                                                         // Appends the row label, key and enabled flag in the
                                                                                         // same order as itemList.
                                                                                         nameList
                                                                                                 .add(cr
                                                                                                         .getLabel());

                                                                                         String key = String
                                                                                                 .format("%d,%d",
                                                                                                         cr.getCardTypeUnsigned(),
                                                                                                         cr.getCardTypeUnsigned());
                                                                                         keyList.add(key);
                                                                                         if (cr.getStatusByte() == 0) {
                                                                                             enabledList
                                                                                                     .add(Boolean
                                                                                                             .valueOf(false));
                                                                                         } else {
                                                                                             enabledList
                                                                                                     .add(Boolean
                                                                                                             .valueOf(true));
                                                                                         }

                                                                                         // Restores the stored settings from the first
                                                                                         // subItemList record whose id equals the serial and
                                                                                         // whose count equals the card type; the break after
                                                                                         // a match stops the search. subItemList must already
                                                                                         // be filled when this reply is parsed, otherwise
                                                                                         // nothing is restored.
                                                                                         for (GridRecord sr : subItemList) {
                                                                                             if ((sr.getId() != cr
                                                                                                     .getSerial()) ||
                                                                                                     (sr.getCount() != cr
                                                                                                             .getCardTypeUnsigned())) {
                                                                                                 continue;
                                                                                             } else {
                                                                                                 // Mode 0 means nothing was stored. Slot 0 holds the
                                                                                                 // delay.
                                                                                                 if (sr.getMode() > 0) {
                                                                                                     cr.pending = sr
                                                                                                             .getSlot(0);
                                                                                                     if (sr.getMode() > 1) {
                                                                                                         // With mode 2 or higher, slot 1 holds
                                                                                                         // delay+duration, so slots of 5 and 35 give a
                                                                                                         // duration of 30.
                                                                                                         cr.retries = sr.getSlot(1) - sr.getSlot(0);
                                                                                                     }

                                                                                                     // Decodes the selected option from the stored bytes,
                                                                                                     // the inverse of the encoding in saveScene.
                                                                                                     if (cr.getCardTypeUnsigned() == 1) {
                                                                                                         // For mode 2, byte 0 equal to 0 means option 1 and 1
                                                                                                         // means option 2; other values give -1.
                                                                                                         if (cr.getMode() == 2) {
                                                                                                             if ((sr.getCell(
                                                                                                                     0,
                                                                                                                     0) & 0xFF) == 0) {
                                                                                                                 cr.lastIndex = 1;
                                                                                                             } else if ((sr
                                                                                                                     .getCell(
                                                                                                                             0,
                                                                                                                             0) & 0xFF) == 1) {
                                                                                                                 cr.lastIndex = 2;
                                                                                                             } else {
                                                                                                                 cr.lastIndex = -1;
                                                                                                             }
                                                                                                         } else {
                                                                                                             // In other modes, byte 4 equal to 1 means option 1,
                                                                                                             // and anything else means option 2.
                                                                                                             if ((sr
                                                                                                                     .getCell(
                                                                                                                             0,
                                                                                                                             4) & 0xFF) == 0x01) {
                                                                                                                 cr.lastIndex = 1;
                                                                                                             } else {
                                                                                                                 cr.lastIndex = 2;
                                                                                                             }
                                                                                                         }
                                                                                                     } else if (cr
                                                                                                             .getCardTypeUnsigned() == 0) {
                                                                                                         if ((sr.getCell(0, 0) & 0xFF) == 5) {
                                                                                                             cr.lastIndex = 1;
                                                                                                         } else {
                                                                                                             cr.lastIndex = -1;
                                                                                                         }
                                                                                                     } else if (cr
                                                                                                             .getCardTypeUnsigned() == 2) {
                                                                                                         if ((sr.getCell(0, 0) & 0xFF) == 5) {
                                                                                                             cr.lastIndex = 1;
                                                                                                         } else {
                                                                                                             cr.lastIndex = -1;
                                                                                                         }
                                                                                                     } else if (cr
                                                                                                             .getCardTypeUnsigned() == 4) {
                                                                                                         if ((sr
                                                                                                                 .getCell(
                                                                                                                         0,
                                                                                                                         0) & 0xFF) == 0) {
                                                                                                             cr.lastIndex = 2;
                                                                                                         } else if ((sr
                                                                                                                 .getCell(
                                                                                                                         0,
                                                                                                                         0) & 0xFF) == 19 ||
                                                                                                                 (sr.getCell(
                                                                                                                         0,
                                                                                                                         0) & 0xFF) == 20 ||
                                                                                                                 (sr.getCell(
                                                                                                                         0,
                                                                                                                         0) & 0xFF) == 21) {
                                                                                                             cr.lastIndex = 1;
                                                                                                         } else {
                                                                                                             cr.lastIndex = -1;
                                                                                                         }
                                                                                                     } else {
                                                                                                         // Every other type stores the option number itself
                                                                                                         // in byte 0.
                                                                                                         cr.lastIndex = (sr
                                                                                                                 .getCell(
                                                                                                                         0,
                                                                                                                         0) & 0xFF);

                                                                                                         // Type 0x14 also keeps the whole stored grid;
                                                                                                         // saveScene copies its first five bytes back.
                                                                                                         if ((cr.getCardTypeUnsigned() == 0x14)) {
                                                                                                             System.arraycopy(
                                                                                                                     sr.grid,
                                                                                                                     0,
                                                                                                                     cr.buffer,
                                                                                                                     0,
                                                                                                                     sr.grid.length);
                                                                                                         }
                                                                                                     }

                                                                                                     // prevIndex keeps the stored option, so saveScene
                                                                                                     // can tell which region actions changed.
                                                                                                     cr.prevIndex = cr.lastIndex;
                                                                                                 }
                                                                                             }
                                                                                             break;
                                                                                         }
                                                                                         // Every listed action is appended, whether or not a
                                                                                         // stored record matched it.
                                                                                         itemList
                                                                                                 .add(cr);
                                                                                         cnt++;
                                                                                     }
                                                                                 }

                                                                                 // One refresh after the whole reply is parsed.
                                                                                 if (cnt > 0) {
                                                                                     ((SceneEditAdapter) actionListView
                                                                                             .getAdapter())
                                                                                             .notifyDataSetChanged();
                                                                                 }
                                                                             }
                                                                                 break;

                                                                             // Opens the device error dialog and stops receiving
                                                                             // replies, the same response as a failed send.
                                                                             case 0x0065: {
                                                                                 Intent intent = new Intent(
                                                                                         IPCSettingSceneEdit.this,
                                                                                         IOS_Dialog.class);
                                                                                 startActivity(intent);
                                                                                 releaseSceneSession();
                                                                             }
                                                                                 break;

                                                                             // The watchdog fired. It marks the timeout, forgets
                                                                             // the task that has just run, and lets
                                                                             // showRegionTimeout drop the entry and prompt the
                                                                             // user.
                                                                             case 0x999B: {
                                                                                 timedOut = true;
                                                                                 timeoutTask = null;

                                                                                 showRegionTimeout();
                                                                             }
                                                                                 break;
                                                                         }

                                                                         // Every case falls through to the base handler after
                                                                         // its own work.
                                                                         super.handleMessage(msg);
                                                                     }

                                                                 };

	/**
	 * Converts dp to pixels with rounding to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
	 * 0.5, which truncates to 5 px.
	 */
	public static int dpToPx(Context context, float dp) {
		return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

    /**
     * Yes closes the activity without saving; No only closes the prompt.
     */
    private void confirmGiveUp() {
        AlertDialog.Builder b = new AlertDialog.Builder(IPCSettingSceneEdit.this);
        String title = getResources().getString(R.string.confirm_giveUp_modify_data);
        b.setMessage(title).setNegativeButton(
                getResources().getString(R.string.btn_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitWithoutSave = false;
                        finish();
                    }
                }).setPositiveButton(getResources().getString(R.string.btn_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        b.create().show();
    }

    /**
     * Shows the message as the dialog title with a single OK button that only closes it.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(message.toString());
        b.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        b.create().show();
    }

    /**
     * Sends the entry bytes from CardInfo.toBytes with code 410. Without a current device nothing
     * is sent, and only the watchdog will end the wait.
     */
    protected void sendRegionJoin(CardInfo item) {
        if (ActivityLiveView_v3.currentDevice2 == null) {
            return;
        }

        byte[] lnfBytes = item.toBytes();

        ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(410,
                lnfBytes, lnfBytes.length);
    }

    /**
     * Quit counterpart of sendRegionJoin, sent with code 412.
     */
    protected void sendRegionQuit(CardInfo item) {
        if (ActivityLiveView_v3.currentDevice2 == null) {
            return;
        }

        byte[] lnfBytes = item.toBytes();

        ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(412,
                lnfBytes, lnfBytes.length);
    }

    /**
     * Builds and sends the whole scene in one buffer. It returns 1 only when the buffer was sent.
     * It returns 0 when there is no device, or no items for a scene type other than 3 and 4 (those
     * carry no actions and are sent with a count of 0). It also returns 0 when region join/quit
     * requests must go out first: the confirmation dialog is shown and the send is deferred to
     * startRegionProgress.
     */
    protected int saveScene() {
        if (ActivityLiveView_v3.currentDevice2 == null) {
            return 0;
        }

        // Scene types 3 and 4 send only the header, with a count of 0.
        boolean noActions = (sceneType == 3) || (sceneType == 4);
        int cnt = noActions ? 0 : itemList.size();
        if ((cnt == 0) && !noActions) {
            return 0;
        }

        // Any watchdog left from an earlier region run is cleared before a new run may start.
        this.timedOut = false;
        if (this.timeoutTask != null) {
            this.delayHandler.removeCallbacks(this.timeoutTask);
            this.timeoutTask = null;
        }

        // 56 header bytes (the count, an 8-byte gap and the encoded CommandMessage) plus 76 bytes
        // per action, so 3 actions give 284 bytes.
        int len = cnt * 76 + 56;

        byte[] dataBuffer = new byte[len];
        // The count is written first, at offset 0.
        byte[] countBytes = ByteConverter.intToBytes(cnt); // item count
        System.arraycopy(countBytes, 0, dataBuffer, 0, countBytes.length);

        int pos = 0;
        pos += countBytes.length;
        // Skips 8 bytes, which stay zero, before the command part.
        pos += 8; // place holder.

        CommandMessage cmd = new CommandMessage();
        // In the command, id is the scene type and type is 1.
        cmd.setId(sceneType);
        cmd.setType((byte) 1);

        // Weekday bits from the seven boxes; see buildWeekMask.
        byte wd = buildWeekMask();
        cmd.setKind(wd);

        // scheduleType 0 saves category 2 with the timestamp, sequence and weekday mask all
        // zeroed, overriding the mask set just above.
        if (scheduleType == 0) {
            cmd.setCategory((byte) 2);
            cmd.setTimestamp(0);
            cmd.setKind((byte) 0);
            cmd.setSequence(0);
        } else if (scheduleType == 1) {
            cmd.setCategory((byte) 0);
            // Whole seconds since the epoch, stored as an int.
            int tmp_time = (int) (scheduleTimeMillis / 1000);
            cmd.setTimestamp(tmp_time);
        } else if (scheduleType == 2) {
            cmd.setCategory((byte) 1);
            // Interval mode uses the same timestamp field for the interval in seconds.
            cmd.setTimestamp(intervalValue);
        }

        cmd.setFlagBits((byte) 0, (byte) 0, (byte) 0);
        cmd.setName(sceneWordEdit.getText().toString());

        // The shared name list in IPCSettingScene is updated here, as soon as the buffer is built,
        // even when the region path below defers the send.
        IPCSettingScene.sceneModeItems[sceneIndex] = sceneWordEdit.getText().toString();

        // Level 1 for monitor, 2 for private, 0 for neither. Monitor is tested first, although
        // checkListener keeps the two boxes exclusive.
        if (monitorCheck.isChecked()) {
            cmd.setLevel(1);
        } else if (privateCheck.isChecked()) {
            cmd.setLevel(2);
        } else {
            cmd.setLevel(0);
        }

        // The encoded command follows the gap; pos then points at the first action slot.
        byte[] dstBuffer = cmd.toBytes();

        System.arraycopy(dstBuffer, 0, dataBuffer, pos, dstBuffer.length);
        pos += dstBuffer.length;

        // One GridRecord is filled and serialized for each action in turn.
        GridRecord gr = new GridRecord();

        // dataChanged is cleared here, before it is known whether the send happens now or after
        // the region sequence.
        dataChanged = false;
        // A fresh queue for each save, so entries from an earlier run never carry over.
        pendingRegionList = new ArrayList<>();

        if ((sceneType != 3) && (sceneType != 4)) {
            for (int i = 0; i < itemList.size(); i++) {
                CardRecord2 ci = itemList.get(i);

                // Only region actions can need a join or quit request.
                if ((ci.getCardTypeUnsigned() == 8) &&
                        ((ci.getSequenceUnsigned() == 8) || (ci.getSequenceUnsigned() == 9))) {

                    // A request is needed only when the option changed since loading. -1 means
                    // quit; any other option means join, with that option as mode. serial, scene
                    // type and timeLimit 0 are the fields onRegionResult matches replies against.
                    if (itemList.get(i).lastIndex != itemList.get(i).prevIndex) {
                        if (itemList.get(i).lastIndex == -1) {
                            CardInfo itm = new CardInfo();
                            itm.serial = itemList.get(i).getSerial();
                            itm.sequenceNo = (short) sceneType;
                            itm.timeLimit = 0;
                            itm.cardType = 0;
                            itm.expiry = 1;
                            itm.holder = itemList.get(i).getLabel();
                            pendingRegionList.add(itm);
                        } else {
                            CardInfo itm = new CardInfo();
                            itm.serial = itemList.get(i).getSerial();
                            itm.sequenceNo = (short) sceneType;
                            itm.timeLimit = 0;
                            itm.cardType = 0;
                            itm.mode = (byte) itemList.get(i).lastIndex;
                            itm.holder = itemList.get(i).getLabel();
                            itm.expiry = 0;
                            pendingRegionList.add(itm);
                        }
                    }
                }
            }
        }

        // With any request queued, the scene write waits. The user confirms a long-running
        // warning, startRegionProgress works through the queue, and saveSceneSilently writes the
        // scene at the end.
        if (pendingRegionList.size() > 0) {
            AlertDialog.Builder dlgSaving = new AlertDialog.Builder(this);
            dlgSaving.setTitle(getText(R.string.txt_save));
            dlgSaving.setMessage(R.string.txt_region_long_time_warning);

            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    startRegionProgress();
                }
            };

            dlgSaving.setNegativeButton(getText(R.string.btn_ok), okListener);

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            };

            dlgSaving.setPositiveButton(R.string.btn_cancel, cancelListener);

            dlgSaving.create().show();

            // The buffer built so far is discarded; saveSceneSilently builds it again later.
            return 0;
        }

        // Action records are packed only for scenes that have an action list.
        if ((sceneType != 3) && (sceneType != 4)) {
            SceneEditAdapter adapter = (SceneEditAdapter) actionListView.getAdapter();

            // Cleared before the send, so back navigation no longer counts the rows as modified.
            adapter.modified = false;

            for (int i = 0; i < itemList.size(); i++) {
                CardRecord2 ci = itemList.get(i);

                // lastIndex is the option selected for the row; a negative value leaves the action
                // out of the scene.
                int ctl = itemList.get(i).lastIndex;
                if (ctl < 0) {
                    continue;
                }

                // These keys are what the 0x0075 handler matches on: id is the serial and count is
                // the card type. Row count is 2 and column count is the scene type.
                gr.setId(ci.getSerial());
                gr.setRowCount(2);
                gr.setColCount(sceneType);
                gr.setCount(ci.getCardTypeUnsigned());

                // Delay and duration come from the adapter row with the same index, which is why
                // sorting rebuilds its lists in itemList order.
                int timer = adapter.getDelay(i);
                int duration = adapter.getWorkTime(i);

                // Default record: mode 1, with only the delay in slot 0. Some types below raise
                // the mode.
                gr.setMode((byte) 1);
                gr.setSlot(0, timer);

                if (ci.getCardTypeUnsigned() == 1) {
                    // Type 1 in mode 2 stores option 1 as byte 0 and option 2 as byte 1.
                    if (ci.getMode() == 2) {
                        if (ctl == 1) {
                            gr.setCell(0, 0, (byte) 0);
                        } else if (ctl == 2) {
                            gr.setCell(0, 0, (byte) 1);
                        }
                    } else {
                        // Other type-1 actions send a seven-byte payload in row 0.
                        gr.setMode((byte) 1);

                        byte[] payload = ci.getPayload();
                        // When the first payload byte is between 16 and 30, the payload is kept
                        // and only bytes 4 and 5 are rewritten: byte 4 becomes 1 for option 1 and
                        // 0 for any other option.
                        if ((payload[0] >= 16) && (payload[0] <= 30)) {
                            if (ctl == 1) {
                                payload[4] = 1;
                            } else {
                                payload[4] = 0;
                            }
                            payload[5] = 1;
                        } else {
                            // no usable payload: fall back to default values
                            payload[0] = 25;
                            payload[1] = 1;
                            payload[2] = 2;
                            payload[3] = 1;
                            if (ctl == 1) {
                                payload[4] = 1;
                            } else {
                                payload[4] = 0;
                            }
                            payload[5] = 1;
                            payload[6] = 1;
                        }

                        // Row 0 receives payload bytes 0 to 6, so the payload must hold at least
                        // seven bytes.
                        for (int j = 0; j < 7; j++) {
                            gr.setCell(0, j, payload[j]);
                        }
                    }

                } else if (ci.getCardTypeUnsigned() == 0) {
                    // Types 0 and 2 always store 5, which the 0x0075 handler reads back as option
                    // 1.
                    gr.setCell(0, 0, (byte) 5);
                } else if (ci.getCardTypeUnsigned() == 2) {
                    gr.setCell(0, 0, (byte) 5);
                } else if (ci.getCardTypeUnsigned() == 4) {
                    // Sequence 1 stores the option as it is. Other sequences store 0 for options 0
                    // and 2 and 0x14 for any other, which the loader reads back as option 2 and
                    // option 1.
                    if (ci.getSequenceUnsigned() == 1) {
                        gr.setCell(0, 0, (byte) ctl);
                    } else {
                        if ((ctl == 2) || (ctl == 0)) {
                            gr.setCell(0, 0, (byte) 0);
                        } else {
                            gr.setCell(0, 0, (byte) 0x14);
                        }
                    }
                } else if (ci.getCardTypeUnsigned() == 23) {
                    gr.setCell(0, 0, (byte) ctl);
                } else {
                    // Remaining types store the option number directly, and a few add a timed
                    // second step.
                    gr.setCell(0, 0, (byte) ctl);

                    switch (ci.getCardTypeUnsigned()) {
                        case 0x06: {
                            // With a duration, the record gets a second step. Mode becomes 2, row
                            // 1 byte 0 becomes 1 after option 0 or 2 and 2 otherwise, and slot 1
                            // holds delay+duration: a delay of 10 with a duration of 60 puts slot
                            // 1 at 70.
                            if (duration > 0) {
                                gr.setMode((byte) 2);

                                if ((ctl == 0) || (ctl == 2)) {
                                    gr.setCell(1, 0, (byte) 1);
                                } else {
                                    gr.setCell(1, 0, (byte) 2);
                                }

                                gr.setSlot(1, timer + duration);
                            }
                        }
                            break;

                        case 0x07:
                        // Same two-step layout as type 0x06.
                        case 0x15: {
                            if (duration > 0) {
                                gr.setMode((byte) 2);

                                if ((ctl == 0) || (ctl == 2)) {
                                    gr.setCell(1, 0, (byte) 1);
                                } else {
                                    gr.setCell(1, 0, (byte) 2);
                                }

                                gr.setSlot(1, timer + duration);
                            }
                        }
                            break;

                        case 0x14: {
                            // Sequence 0 or 2 replaces row 0 with the first five bytes of the
                            // action's buffer, overwriting the option byte set above.
                            if ((ci.getSequenceUnsigned() == 0) || (ci.getSequenceUnsigned() == 2)) {
                                gr.setCell(0, 0, ci.buffer[0]);
                                gr.setCell(0, 1, ci.buffer[1]);
                                gr.setCell(0, 2, ci.buffer[2]);
                                gr.setCell(0, 3, ci.buffer[3]);
                                gr.setCell(0, 4, ci.buffer[4]);
                            }

                            // Sequence 0 selects mode 4 and sequence 2 selects mode 5; other
                            // sequences keep mode 1.
                            if (ci.getSequenceUnsigned() == 0) {
                                gr.setMode((byte) 4);
                            } else if (ci.getSequenceUnsigned() == 2) {
                                gr.setMode((byte) 5);
                            }
                        }
                            break;

                        case 0x0010:
                        case 0x0016: {
                            if (duration > 0) {
                                gr.setMode((byte) 2);

                                // With a duration, options below 5 end with 0xFF in row 1 and
                                // options 5 and up end with 0, both at slot delay+duration.
                                if (ctl < 5) {
                                    gr.setCell(1, 0, (byte) 0xFF);
                                    gr.setSlot(1, timer + duration);
                                } else {
                                    gr.setCell(1, 0, (byte) 0);
                                    gr.setSlot(1, timer + duration);
                                }
                            }
                        }
                            break;

                        default:
                            break;
                    }
                }

                // Records are packed back to back, 76 bytes apart, the same stride the 0x009F
                // parser reads.
                byte[] item = gr.toBytes();
                System.arraycopy(item, 0, dataBuffer, pos, item.length);
                pos += 76;
            }
        }

        int ret = 0;
        // Code 172 is used while the scene's flag in sceneSetFlags is 0, and code 174 after that.
        if (IPCSettingScene.sceneSetFlags[sceneIndex] == 0) {
            ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(172,
                    dataBuffer, dataBuffer.length);
        } else {
            ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(174,
                    dataBuffer, dataBuffer.length);
        }
        // From here on, later saves of this scene use code 174.
        IPCSettingScene.sceneSetFlags[sceneIndex] = 1;

        // A negative send result opens the device error dialog and stops receiving replies.
        if (ret < 0) {
            Intent intent = new Intent(IPCSettingSceneEdit.this, IOS_Dialog.class);
            startActivity(intent);
            releaseSceneSession();
        }

        return 1;
    }

    /**
     * Writes the scene the same way as saveScene, but without the region step and without any
     * confirmation. It runs once the region queue has been worked through, or after the user chose
     * to save despite a failure or timeout. Changed region actions go out with their new option,
     * like any other action.
     */
    protected void saveSceneSilently() {
        if (ActivityLiveView_v3.currentDevice2 == null) {
            return;
        }

        // Same guard as saveScene: no device, or no actions for a type that needs them, means
        // nothing is sent.
        boolean noActions = (sceneType == 3) || (sceneType == 4);
        int cnt = noActions ? 0 : itemList.size();
        if ((cnt == 0) && !noActions) {
            return;
        }

        // Same layout: 56 header bytes plus 76 per action.
        int len = cnt * 76 + 56;

        byte[] dataBuffer = new byte[len];
        byte[] countBytes = ByteConverter.intToBytes(cnt); // item count
        System.arraycopy(countBytes, 0, dataBuffer, 0, countBytes.length);

        int pos = 0;
        pos += countBytes.length;
        pos += 8; // place holder

        // The command part is built exactly as in saveScene.
        CommandMessage cmd = new CommandMessage();
        cmd.setId(sceneType);
        cmd.setType((byte) 1);

        byte wd = buildWeekMask();
        cmd.setKind(wd);

        // Same schedule encoding: mode 0 becomes category 2 with zeroed fields, mode 1 the epoch
        // seconds, mode 2 the interval seconds.
        if (scheduleType == 0) {
            cmd.setCategory((byte) 2);
            cmd.setTimestamp(0);
            cmd.setKind((byte) 0);
            cmd.setSequence(0);
        } else if (scheduleType == 1) {
            cmd.setCategory((byte) 0);
            int tmp_time = (int) (scheduleTimeMillis / 1000);
            cmd.setTimestamp(tmp_time);
        } else if (scheduleType == 2) {
            cmd.setCategory((byte) 1);
            cmd.setTimestamp(intervalValue);
        }

        cmd.setFlagBits((byte) 0, (byte) 0, (byte) 0);
        cmd.setName(sceneWordEdit.getText().toString());
        // Updates the shared name list before sending.
        IPCSettingScene.sceneModeItems[sceneIndex] = sceneWordEdit.getText().toString();

        if (monitorCheck.isChecked()) {
            cmd.setLevel(1);
        } else if (privateCheck.isChecked()) {
            cmd.setLevel(2);
        } else {
            cmd.setLevel(0);
        }

        byte[] dstBuffer = cmd.toBytes();

        System.arraycopy(dstBuffer, 0, dataBuffer, pos, dstBuffer.length);
        pos += dstBuffer.length;

        GridRecord gr = new GridRecord();

        // Resets the unsaved flag and the region queue; this path never fills the queue.
        dataChanged = false;
        pendingRegionList = new ArrayList<>();

        if ((sceneType != 3) && (sceneType != 4)) {
            // The adapter exists here because scene types 3 and 4 skip this block.
            SceneEditAdapter adapter = (SceneEditAdapter) actionListView.getAdapter();

            adapter.modified = false;

            for (int i = 0; i < itemList.size(); i++) {
                CardRecord2 ci = itemList.get(i);

                // Rows with a negative option are left out, as in saveScene.
                int ctl = itemList.get(i).lastIndex;
                if (ctl < 0) {
                    continue;
                }

                gr.setId(ci.getSerial());
                gr.setRowCount(2);
                gr.setColCount(sceneType);
                gr.setCount(ci.getCardTypeUnsigned());

                // Delay and duration for row i come from the adapter, matched to itemList by
                // index.
                int timer = adapter.getDelay(i);
                int duration = adapter.getWorkTime(i);

                gr.setMode((byte) 1);
                gr.setSlot(0, timer);

                // Type-1 encoding is identical to saveScene: a single byte in mode 2, otherwise
                // the seven-byte payload.
                if (ci.getCardTypeUnsigned() == 1) {
                    if (ci.getMode() == 2) {
                        if (ctl == 1) {
                            gr.setCell(0, 0, (byte) 0);
                        } else if (ctl == 2) {
                            gr.setCell(0, 0, (byte) 1);
                        }
                    } else {
                        gr.setMode((byte) 1);

                        // A payload whose first byte lies outside 16..30 is replaced by the fixed
                        // values below.
                        byte[] payload = ci.getPayload();
                        if ((payload[0] >= 16) && (payload[0] <= 30)) {
                            if (ctl == 1) {
                                payload[4] = 1;
                            } else {
                                payload[4] = 0;
                            }
                            payload[5] = 1;
                        } else {
                            // no usable payload: fall back to default values
                            payload[0] = 25;
                            payload[1] = 1;
                            payload[2] = 2;
                            payload[3] = 1;
                            if (ctl == 1) {
                                payload[4] = 1;
                            } else {
                                payload[4] = 0;
                            }
                            payload[5] = 1;
                            payload[6] = 1;
                        }

                        for (int j = 0; j < 7; j++) {
                            gr.setCell(0, j, payload[j]);
                        }
                    }

                } else if (ci.getCardTypeUnsigned() == 0) {
                    // Types 0 and 2 store the constant 5.
                    gr.setCell(0, 0, (byte) 5);
                } else if (ci.getCardTypeUnsigned() == 2) {
                    gr.setCell(0, 0, (byte) 5);
                } else if (ci.getCardTypeUnsigned() == 4) {
                    // Type 4 uses the same sequence-dependent encoding as saveScene.
                    if (ci.getSequenceUnsigned() == 1) {
                        gr.setCell(0, 0, (byte) ctl);
                    } else {
                        if ((ctl == 2) || (ctl == 0)) {
                            gr.setCell(0, 0, (byte) 0);
                        } else {
                            gr.setCell(0, 0, (byte) 0x14);
                        }
                    }
                } else if (ci.getCardTypeUnsigned() == 23) {
                    gr.setCell(0, 0, (byte) ctl);
                } else {
                    // The option number goes directly into byte 0; the switch adds the second step
                    // for the timed types.
                    gr.setCell(0, 0, (byte) ctl);

                    // Same per-type extras as in saveScene: a second step for 0x06, 0x07, 0x15,
                    // 0x10 and 0x16 when a duration is set, and buffer bytes with mode 4 or 5 for
                    // 0x14.
                    switch (ci.getCardTypeUnsigned()) {
                        case 0x06: {
                            if (duration > 0) {
                                gr.setMode((byte) 2);

                                if ((ctl == 0) || (ctl == 2)) {
                                    gr.setCell(1, 0, (byte) 1);
                                } else {
                                    gr.setCell(1, 0, (byte) 2);
                                }

                                gr.setSlot(1, timer + duration);
                            }
                        }
                            break;

                        case 0x07:
                        case 0x15: {
                            if (duration > 0) {
                                gr.setMode((byte) 2);

                                if ((ctl == 0) || (ctl == 2)) {
                                    gr.setCell(1, 0, (byte) 1);
                                } else {
                                    gr.setCell(1, 0, (byte) 2);
                                }

                                gr.setSlot(1, timer + duration);
                            }
                        }
                            break;

                        case 0x14: {
                            if ((ci.getSequenceUnsigned() == 0) || (ci.getSequenceUnsigned() == 2)) {
                                gr.setCell(0, 0, ci.buffer[0]);
                                gr.setCell(0, 1, ci.buffer[1]);
                                gr.setCell(0, 2, ci.buffer[2]);
                                gr.setCell(0, 3, ci.buffer[3]);
                                gr.setCell(0, 4, ci.buffer[4]);
                            }

                            if (ci.getSequenceUnsigned() == 0) {
                                gr.setMode((byte) 4);
                            } else if (ci.getSequenceUnsigned() == 2) {
                                gr.setMode((byte) 5);
                            }
                        }
                            break;

                        case 0x0010:
                        case 0x0016: {
                            if (duration > 0) {
                                gr.setMode((byte) 2);

                                if (ctl < 5) {
                                    gr.setCell(1, 0, (byte) 0xFF);
                                    gr.setSlot(1, timer + duration);
                                } else {
                                    gr.setCell(1, 0, (byte) 0);
                                    gr.setSlot(1, timer + duration);
                                }
                            }
                        }
                            break;

                        default:
                            break;
                    }
                }

                // Appended at the next 76-byte slot.
                byte[] item = gr.toBytes();
                System.arraycopy(item, 0, dataBuffer, pos, item.length);
                pos += 76;
            }
        }

        int ret = 0;
        // Same choice between codes 172 and 174, keyed by sceneSetFlags for this scene.
        if (IPCSettingScene.sceneSetFlags[sceneIndex] == 0) {
            ret = ActivityLiveView_v3.currentDevice2
                    .sendIoCtrlRaw(172, dataBuffer, dataBuffer.length);
        } else {
            ret = ActivityLiveView_v3.currentDevice2
                    .sendIoCtrlRaw(174, dataBuffer, dataBuffer.length);
        }
        IPCSettingScene.sceneSetFlags[sceneIndex] = 1;

        // Failure handling matches saveScene.
        if (ret < 0) {
            Intent intent = new Intent(IPCSettingSceneEdit.this, IOS_Dialog.class);
            startActivity(intent);
            releaseSceneSession();
        }
    }

    /**
     * Looks up every view, wires the listeners and creates the action adapter. It must run after
     * sceneType and originalName are set, because both are read here.
     */
    protected void bindViews() {
        this.backButton = (Button) findViewById(R.id.yc_btn_back);
        this.sceneWordEdit = (EditText) findViewById(R.id.sceneword);
        this.actionListView = (ListView) findViewById(R.id.sc_dev_action_item);

        this.saveButton = (TextView) findViewById(R.id.tv_btn_save);
        this.saveButton.setTypeface(ActivityMain.typeface);
        this.saveButton.setOnClickListener(this.clickListener);

        this.deleteButton = (TextView) findViewById(R.id.tv_btn_del);
        this.deleteButton.setTypeface(ActivityMain.typeface);
        this.deleteButton.setOnClickListener(this.clickListener);

        this.backButton.setOnClickListener(this.clickListener);

        // The device area is shown only when a current device exists.
        RelativeLayout deviceLayout = (RelativeLayout) findViewById(R.id.rl_smart_device);

        this.weekDayMaskLayout = (LinearLayout) findViewById(R.id.linear_weekDayMask);
        this.timeCtrlLayout = (LinearLayout) findViewById(R.id.linear_timectrl);
        this.weekDayMaskLine = findViewById(R.id.linear_weekDayMask_line);
        this.timeCtrlLine = findViewById(R.id.linear_timectrl_line);

        this.weekBox0 = (CheckBox) findViewById(R.id.chkbox0);
        this.weekBox1 = (CheckBox) findViewById(R.id.chkbox1);
        this.weekBox2 = (CheckBox) findViewById(R.id.chkbox2);
        this.weekBox3 = (CheckBox) findViewById(R.id.chkbox3);
        this.weekBox4 = (CheckBox) findViewById(R.id.chkbox4);
        this.weekBox5 = (CheckBox) findViewById(R.id.chkbox5);
        this.weekBox6 = (CheckBox) findViewById(R.id.chkbox6);
        this.monitorCheck = (CheckBox) findViewById(R.id.cb_monitor);
        this.monitorCheck.setOnClickListener(this.checkListener);

        this.privateCheck = (CheckBox) findViewById(R.id.cb_private);
        this.privateCheck.setOnClickListener(this.checkListener);

        this.timeText = (TextView) findViewById(R.id.txt_timectrl);
        this.timeText.setOnClickListener(this.clickListener);

        // The segmented control reports schedule changes to onCheckedChanged.
        SegmentedGroup segmented = (SegmentedGroup) findViewById(R.id.segment_ctrl);
        segmented.setOnCheckedChangeListener(this);

        this.schedule1Radio = (RadioButton) findViewById(R.id.btn_sch1);
        this.schedule2Radio = (RadioButton) findViewById(R.id.btn_sch2);
        this.schedule3Radio = (RadioButton) findViewById(R.id.btn_sch3);

        // Schedule mode starts at 0; onCreate switches the radio later when the stored scene
        // carries a schedule.
        this.schedule1Radio.setChecked(true);
        this.scheduleType = 0;

        // The action list and device area become visible only with a current device.
        if (ActivityLiveView_v3.currentDevice2 != null) {
            this.actionListView.setVisibility(View.VISIBLE);
            deviceLayout.setVisibility(View.VISIBLE);
        }

        // Fills the name field with the stored name, the same text the change checks compare
        // against.
        this.sceneWordEdit.setText(this.originalName);

        this.ascendText = (TextView) findViewById(R.id.tv_lv_ascend);
        this.ascendText.setTypeface(ActivityMain.typeface);
        this.descendText = (TextView) findViewById(R.id.tv_lv_descend);
        this.descendText.setTypeface(ActivityMain.typeface);
        this.ascendText.setOnClickListener(this.ascendListener);
        this.descendText.setOnClickListener(this.descendListener);

        // The parallel lists are created here, before the adapter that receives them.
        this.keyList = new ArrayList<>();
        this.nameList = new ArrayList<>();
        this.enabledList = new ArrayList<>();
        TimePickerBuilder pb = new TimePickerBuilder(this);

        // Scene types 3 and 4 get no adapter. The save, back and parsing paths check sceneType
        // before casting it.
        if ((sceneType != 3) && (sceneType != 4)) {
            SceneEditAdapter sceneEditAdapter = new SceneEditAdapter(IPCSettingSceneEdit.this, this.nameList,
                    this.keyList, this.enabledList,
                    this.getString(R.string.fsk_second_unit), pb.getHeight());
            this.actionListView.setAdapter(sceneEditAdapter);
        }
    }

    /**
     * Maps the list position to a scene id: 0 to 3, 1 to 4, 2 to 10, 3 to 11, 4 to 0, 5 to 7, 6 to
     * 8, 7 to 9 and 8 to 1. Any other index gives -1, for which onCreate requests nothing.
     */
    protected int mapSceneType(int index) {
        int retval = -1;
        switch (index) {
            case 0:
                retval = 3;
                break;

            case 1:
                retval = 4;
                break;

            case 2:
                retval = 10;
                break;

            case 3:
                retval = 11;
                break;

            case 4:
                retval = 0;
                break;

            case 5:
                retval = 7;
                break;

            case 6:
                retval = 8;
                break;

            case 7:
                retval = 9;
                break;

            case 8:
                retval = 1;
                break;
        }

        return retval;
    }

    /**
     * Box n sets bit n, so boxes 0, 2 and 6 give 0x01|0x04|0x40 = 0x45. Bit 7 is never set.
     */
    protected byte buildWeekMask() {
        byte wd = 0;
        int x = 0;

        if (weekBox0.isChecked()) {
            x |= 0x01;
        }

        if (weekBox1.isChecked()) {
            x |= 0x02;
        }

        if (weekBox2.isChecked()) {
            x |= 0x04;
        }

        if (weekBox3.isChecked()) {
            x |= 0x08;
        }

        if (weekBox4.isChecked()) {
            x |= 0x10;
        }

        if (weekBox5.isChecked()) {
            x |= 0x20;
        }

        if (weekBox6.isChecked()) {
            x |= 0x40;
        }

        // The int fits in a byte because only bits 0 to 6 can be set.
        wd = (byte) x;
        return wd;
    }

    /**
     * Reads the scene position from the intent and the stored name for it.
     */
    protected void readSceneIndex() {
        Intent intent = this.getIntent();
        this.sceneIndex = intent.getIntExtra("intent_scene_index", -1);

        // Without the extra, sceneIndex stays -1 and originalName stays empty.
        if (this.sceneIndex > -1) {
            this.originalName = IPCSettingScene.sceneModeItems[this.sceneIndex];
        }
    }

    /**
     * Sends code 176 with a 12-byte buffer that starts with the scene type, the rest left zero.
     * Nothing is sent without a current device.
     */
    protected void sendSceneRemove() {
        if (ActivityLiveView_v3.currentDevice2 == null) {
            return;
        }

        // Fixed 12-byte body, zero beyond the scene type.
        byte[] dataBuffer = new byte[12];
        byte[] temp = ByteConverter.intToBytes(sceneType);
        System.arraycopy(temp, 0, dataBuffer, 0, temp.length);

        int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(
                176, dataBuffer, 12);

        // A negative result opens the device error dialog and stops receiving replies.
        if (ret < 0) {
            Intent intent = new Intent(IPCSettingSceneEdit.this, IOS_Dialog.class);
            startActivity(intent);
            releaseSceneSession();
        }
    }

    /**
     * Clears the stored settings and the row lists, registers this activity for replies from the
     * selected device, and sends code 158 with an 8-byte body: the int 2 followed by groupId. The
     * 0x009F case accepts records tagged with these same two values.
     */
    protected void requestSceneItems(int groupId) {
        int i = ActivityMain.selectedDevIndex;
        // A negative selectedDevIndex only shows a toast; nothing is cleared or sent.
        if (i < 0) {
            MessageUtils.showToast(IPCSettingSceneEdit.this,
                    this.getResources().getString(R.string.yc_err_invalid_index));
        } else {
            // The row lists are emptied before new data arrives, so the 0x0075 handler appends to
            // empty lists.
            this.keyList.clear();
            this.nameList.clear();
            this.enabledList.clear();
            for (GridRecord gr : subItemList) {
            }
            subItemList.clear();

            // Replies from this device reach onDataReceived once the listener is added.
            DeviceSession currentDevice = ActivityMain.devices.get(i);
            currentDevice.addDataListener(this);

            // Body: the int 2 at offset 0 and groupId right after it.
            byte[] byteBuffer = new byte[8];
            Arrays.fill(byteBuffer, (byte) 0);
            int msg = 2;
            byte[] tmpBuffer = ByteConverter.intToBytes(msg);
            byte[] groupBuffer = ByteConverter.intToBytes(groupId);
            System.arraycopy(tmpBuffer, 0, byteBuffer, 0, tmpBuffer.length);
            System.arraycopy(groupBuffer, 0, byteBuffer, tmpBuffer.length, groupBuffer.length);

            int ret = currentDevice.sendIoCtrlRaw(158,
                    byteBuffer, 8);
            // A send failure opens the device error dialog and stops receiving replies.
            if (ret < 0) {
                Intent intent = new Intent(IPCSettingSceneEdit.this,
                        IOS_Dialog.class);
                startActivity(intent);
                releaseSceneSession();
            }
        }
    }

    /**
     * Only registers for replies from the current device; it sends nothing.
     */
    protected void requestSceneInfo() {
        if (ActivityLiveView_v3.currentDevice2 == null) {
            return;
        }

        ActivityLiveView_v3.currentDevice2.addDataListener(this);
    }

    /**
     * Empties itemList and the name and key lists, registers for replies, and sends code 116 with
     * four zero bytes. The 0x0075 case parses the action list.
     */
    protected void requestSceneList() {
        for (CardRecord2 c : itemList) {
        }
        itemList.clear();

        // With an invalid device index a toast is shown and nothing is sent, though itemList has
        // already been cleared.
        int i = ActivityMain.selectedDevIndex;
        if (i < 0) {
            MessageUtils.showToast(IPCSettingSceneEdit.this,
                    this.getResources().getString(R.string.yc_err_invalid_index));
        } else {
            this.keyList.clear();
            this.nameList.clear();
            DeviceSession currentDevice = ActivityMain.devices.get(i);
            currentDevice.addDataListener(this);

            // The request body is four zero bytes.
            byte[] byteBuffer = new byte[4];
            Arrays.fill(byteBuffer, (byte) 0);

            int ret = currentDevice.sendIoCtrlRaw(116, byteBuffer,
                    4);
            if (ret < 0) {
                Intent intent = new Intent(IPCSettingSceneEdit.this,
                        IOS_Dialog.class);
                startActivity(intent);
                releaseSceneSession();
            }
        }
    }

    /**
     * Inverse of buildWeekMask: bit n checks box n and bit 7 is ignored, so 0x45 checks boxes 0, 2
     * and 6.
     */
    protected void applyWeekMask(byte wds) {
        // Masking with 0xFF keeps a negative byte from sign-extending into higher bits.
        int wd = wds & 0xFF;

        if ((wd & 0x01) == 0x01) {
            this.weekBox0.setChecked(true);
        } else {
            this.weekBox0.setChecked(false);
        }

        if ((wd & 0x02) == 0x02) {
            this.weekBox1.setChecked(true);
        } else {
            this.weekBox1.setChecked(false);
        }

        if ((wd & 0x04) == 0x04) {
            this.weekBox2.setChecked(true);
        } else {
            this.weekBox2.setChecked(false);
        }

        if ((wd & 0x08) == 0x08) {
            this.weekBox3.setChecked(true);
        } else {
            this.weekBox3.setChecked(false);
        }

        if ((wd & 0x10) == 0x10) {
            this.weekBox4.setChecked(true);
        } else {
            this.weekBox4.setChecked(false);
        }

        if ((wd & 0x20) == 0x20) {
            this.weekBox5.setChecked(true);
        } else {
            this.weekBox5.setChecked(false);
        }

        if ((wd & 0x40) == 0x40) {
            this.weekBox6.setChecked(true);
        } else {
            this.weekBox6.setChecked(false);
        }
    }

    /**
     * Stops reply delivery from the current device; it does nothing when there is none.
     */
    protected void releaseSceneSession() {
        if (ActivityLiveView_v3.currentDevice2 == null) {
            return;
        }

        ActivityLiveView_v3.currentDevice2.removeDataListener(this);
    }

    /**
     * Name text captured by the save click for validation.
     */
    private String sceneName;

    /**
     * Maps the three segments to scheduleType 0, 1 and 2; pickerMode follows as -1, 0 and 1.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.btn_sch1:
                scheduleType = 0;
                pickerMode = -1;
                break;
            case R.id.btn_sch2:
                scheduleType = 1;
                pickerMode = 0;
                break;
            case R.id.btn_sch3:
                scheduleType = 2;
                pickerMode = 1;
                break;
        }
    }

    /**
     * The order of steps matters. The scene index and type must be known before bindViews decides
     * on the adapter, and settings are requested before the action list so that the 0x0075 handler
     * can match list records against them. The stored scene then presets the level, weekday mask
     * and schedule.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); // 去掉Activity上面的状态栏

        // The fullscreen flag is set both before and after the base onCreate, together with
        // keep-screen-on.
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.setting_scene_edit);

        // The configuration locale is stored; nothing else in this class reads it.
        this.locale = this.getResources().getConfiguration().locale;
        // Must run before mapSceneType, which needs sceneIndex.
        this.readSceneIndex();

        // -1 for an index outside 0..8.
        this.sceneType = this.mapSceneType(this.sceneIndex);

        this.timedOut = false;
        this.timeoutTask = null;
        // The watchdog handler exists before any save can arm it.
        this.delayHandler = new Handler();

        // Needs sceneType and originalName, both set above.
        this.bindViews();

        // An unmapped index gets no data requests and no stored scene.
        if (this.sceneType >= 0) {
            this.requestSceneItems(this.sceneType);

            // Finds the stored scene with the same id; the first match wins.
            for (int i = 0; i < IPCSettingScene.sceneList.size(); i++) {
                if (IPCSettingScene.sceneList.get(i).getId() == sceneType) {
                    currentScene = IPCSettingScene.sceneList.get(i);
                    break;
                }
            }
        }

        // Labels for the time picker, loaded before any click can open it.
        this.dateTimeStrings = getResources().getStringArray(R.array.DATE_TIME_STR);

        // Level 1 checks monitor, 2 checks private, and 0 clears both; other values leave the
        // boxes as they are.
        if (this.currentScene != null) {
            int level = this.currentScene.getLevel();
            switch (level) {
                case 0:
                    this.monitorCheck.setChecked(false);
                    this.privateCheck.setChecked(false);
                    break;
                case 1:
                    this.monitorCheck.setChecked(true);
                    this.privateCheck.setChecked(false);
                    break;
                case 2:
                    this.monitorCheck.setChecked(false);
                    this.privateCheck.setChecked(true);
                    break;
            }
        }

        // Every id mapSceneType can return is listed here, so the name field is editable only for
        // an unmapped index.
        if ((this.sceneType == 3) || (this.sceneType == 4) ||
                (this.sceneType == 10) || (this.sceneType == 11) ||
                (this.sceneType == 0) || (this.sceneType == 7) ||
                (this.sceneType == 8) || (this.sceneType == 9) || (this.sceneType == 1)) {
            this.sceneWordEdit.setEnabled(false);
        } else {
            this.sceneWordEdit.setEnabled(true);
        }

        // Scenes with an action list ask the device for it.
        if ((this.sceneType != 3) && (this.sceneType != 4)) {
            this.requestSceneList();
        }

        // The weekday mask and schedule come from the stored scene.
        if (this.currentScene != null) {
            this.applyWeekMask(currentScene.getKind());

            byte category = currentScene.getCategory();
            int timestamp = currentScene.getTimestamp();
            // Reset here; only interval mode loads a value below.
            intervalValue = 0;

            // Type 0 means mode 0 whatever the category. Otherwise categories 2, 0 and 1 give
            // modes 0, 1 and 2, the inverse of the save mapping, and an unknown category falls
            // back to 0.
            if (this.currentScene.getType() == 0) {
                scheduleType = 0;
            } else {
                if (category == 2) {
                    scheduleType = 0;
                } else if (category == 0) {
                    scheduleType = 1;
                } else if (category == 1) {
                    scheduleType = 2;
                } else {
                    scheduleType = 0;
                }
            }

            // Mode 1 selects the second segment and restores the epoch time.
            if (this.scheduleType == 1) {
                this.schedule2Radio.setChecked(true);
                new SimpleDateFormat("dd/MM/yyyy");
                // Multiplying by 1000L keeps the product in long range; an int product would
                // overflow for any timestamp above 2,147,483 seconds.
                this.scheduleTimeMillis = timestamp * 1000L;
            } else if (this.scheduleType == 2) {
                // Mode 2 restores the interval in seconds and selects the third segment.
                intervalValue = timestamp;
                this.schedule3Radio.setChecked(true);
            }
        }

        // Registers for replies from the current device last, after all requests were sent.
        this.requestSceneInfo();
    }

    /**
     * Detaches from the device selected in ActivityMain.devices, or shows a toast when no device
     * is selected.
     */
    @Override
    protected void onDestroy() {
        int i = ActivityMain.selectedDevIndex;
        if (i < 0) {
            MessageUtils.showToast(IPCSettingSceneEdit.this,
                    this.getResources().getString(R.string.yc_err_invalid_index));
        } else {
            DeviceSession currentDevice = ActivityMain.devices.get(i);
            currentDevice.removeDataListener(this);
        }

        super.onDestroy();
    }

    /**
     * Clicks from the setting_item list do nothing, and clicks from other lists are not handled.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int parentId = parent.getId();

        switch (parentId) {
            case R.id.setting_item:
                break;

        }
    }

    /**
     * The hardware back key follows the same rule as the back button: compare the name, then ask
     * for confirmation only if something changed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            String text = this.sceneWordEdit.getText().toString();
            char[] sChars = text.toCharArray();
            char[] oldChars = originalName.toCharArray();

            // Same character comparison as in the click handler.
            if (sChars.length == oldChars.length) {
                int cnt = 0;
                for (int i = 0; i < oldChars.length; i++) {
                    if (oldChars[i] == sChars[i]) {
                        cnt++;
                    }
                }

                if (cnt != oldChars.length) {
                    this.dataChanged = true;
                }
            } else {
                this.dataChanged = true;
            }

            // Scene types 3 and 4 have no adapter, so only dataChanged is checked.
            if ((sceneType == 3) || (sceneType == 4)) {
                if (this.dataChanged == true) {
                    confirmGiveUp();
                } else {
                    releaseSceneSession();
                    finish();
                }
            } else {
                if ((((SceneEditAdapter) actionListView.getAdapter()).modified == true) ||
                        (this.dataChanged == true)) {
                    confirmGiveUp();
                } else {
                    releaseSceneSession();
                    finish();
                }
            }

            // Returning true consumes the key, so the default back handling does not finish the
            // activity on its own.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called by the device session. It only repackages the reply and posts it, so all parsing and
     * UI updates happen in messageHandler.
     */
    @Override
    public void onDataReceived(int businessId, Object obj, byte[] data) {
        Message msg = this.messageHandler.obtainMessage();
        msg.what = businessId;
        msg.obj = obj;

        // A null payload leaves the Bundle unset, and handleMessage then reads a null array.
        if (data != null) {
            Bundle b = new Bundle();
            b.putByteArray("data", data);
            msg.setData(b);
        }

        // Queued behind any earlier replies, so messageHandler processes replies in the order they
        // were posted.
        this.messageHandler.sendMessage(msg);
    }
}
