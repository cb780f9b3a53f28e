package net.zalvelix.plus;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import protocol.ArrayRecord;
import protocol.CardRecord2;
import protocol.CardSlot;
import protocol.CardState;
import protocol.Message2;
import protocol.NameRecord;

/**
 * Activity that lists the devices, states or names that can be linked to one entry of the selected
 * device. It receives responses through DataCallback.
 */
public class IPCSettingVoiceEdit4 extends Activity implements DataCallback {

    /**
     * Backing list for the adapter. populateItems rebuilds it in place rather than replacing it,
     * so the adapter keeps pointing at the same list object.
     */
    private List<CardSlot> itemList = new ArrayList<CardSlot>();
    private CommandAdapter adapter = null;

    /**
     * Starts at -1 so no entry counts as selected until populateItems runs. After that it always
     * holds the last index passed in, even when that index leads to an early return.
     */
    private int selectedIndex = -1;
    /**
     * Device whose slots map supplies the stored entries. populateItems reads it without a null
     * check, so it must be set before the first call.
     */
    private CardRecord2 selectedDevice = null;
    /**
     * Source list for the name-based entries (sequence 0, index 15 or 19). Those rows match stored
     * entries by NameRecord.code, not by a device serial.
     */
    public List<NameRecord> nameRecords = new ArrayList<NameRecord>();

    // Fills the list for the selected index; what it holds depends on the sequence type of the selected device.
    // Items that already have a stored entry for this index are marked and take over its value.
    private void populateItems(final int index) {
        // Stored before the sequence checks, so an index the switch rejects still replaces the
        // previous selection. In that case the list keeps its old rows and the adapter is not
        // notified.
        selectedIndex = index;
        // Sequence type 0 uses index numbers 0 to 19. The other sequence groups below reuse the
        // same numbers for different lists, so an index only has meaning together with the
        // sequence type.
        if (selectedDevice.getSequenceUnsigned() == 0) {
            switch (selectedIndex) {
                case 0:
                case 1: {
                    // The item loop is empty, so clearing is the only effect. Each case clears
                    // first so that rows from the previous index never mix with the new ones.
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    // One counter runs across all four source lists, so row positions stay
                    // continuous. For example, 2 monitors kept, 1 slave device, 3 master stations
                    // and 0 slave stations give positions 0 to 5.
                    int i = 0;

                    // Order matters: indoor monitors, then slave devices, then master stations,
                    // then slave stations. Positions and display order follow this sequence.
                    if (!ActivityLiveView_v3.currentDevice2.indoorMonitors.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.indoorMonitors) {
                            // exclude card types 190 to 192
                            if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                    && item.getCardTypeUnsigned() != 192) {
                                // A slot whose owner is a CardRecord2 gets 0 as its second
                                // argument. The matching loop below casts every owner in this
                                // branch to CardRecord2.
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                    }

                    // Slave devices use the same card-type exclusion as the monitors. Master and
                    // slave stations below are added without any card-type filter.
                    if (!ActivityLiveView_v3.currentDevice2.slaveDevices.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.slaveDevices) {
                            if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                    && item.getCardTypeUnsigned() != 192) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                    }

                    if (!ActivityLiveView_v3.currentDevice2.masterStations.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.masterStations) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    if (!ActivityLiveView_v3.currentDevice2.slaveStations.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.slaveStations) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    // Stored entries for this index are keyed by the boxed index number in
                    // selectedDevice.slots.
                    Integer key = new Integer(selectedIndex);
                    // This branch iterates the result without a null check, so a slots entry for
                    // this index has to exist.
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    // Marks each row that already has a stored entry and copies that entry's first
                    // tag into both dataA[0] and dataB[0]. Having the same value in both arrays
                    // and both flags set means the row starts out unchanged.
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            // Rows match stored entries by the owner's serial. Only the first
                            // matching entry is used because of the break. Rows with no match keep
                            // their flags and data as the constructor left them.
                            if (rec.codeB == dev.getSerial()) {
                                item.dataA[0] = rec.tag[0];
                                item.flagOne = true;
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    // The adapter is notified once, after the switch, and only for indices that
                    // reach a break.
                    break;
                }
                case 2:
                case 3:
                case 4:
                case 5: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }

                    // linkedEventSources is appended only when eventSources is non-empty. If
                    // eventSources is empty, the linked list is skipped even if it has entries.
                    if (!ActivityLiveView_v3.currentDevice2.eventSources.isEmpty()) {
                        // The counter continues from the event sources into the linked event
                        // sources, so the two lists share one sequence of positions. For example,
                        // 3 event sources and 2 linked ones give positions 0 to 4.
                        int i = 0;
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.eventSources) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.linkedEventSources) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.dataA[0] = rec.tag[0];
                                item.flagOne = true;
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 6:
                case 7: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }

                    // Indices 6 and 7 list only PIR sensors. There is no card-type filter here.
                    if (!ActivityLiveView_v3.currentDevice2.pirSensors.isEmpty()) {
                        int i = 0;
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.pirSensors) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.dataA[0] = rec.tag[0];
                                item.flagOne = true;
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 8:
                case 9: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }

                    // Indices 8 and 9 list only analog inputs, with all of them included.
                    if (!ActivityLiveView_v3.currentDevice2.analogInputs.isEmpty()) {
                        int i = 0;
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.analogInputs) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.dataA[0] = rec.tag[0];
                                item.flagOne = true;
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 10:
                case 11:
                case 12: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }

                    // Indices 10 to 12 list IP cameras only.
                    if (!ActivityLiveView_v3.currentDevice2.ipcCameras.isEmpty()) {
                        int i = 0;
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.ipcCameras) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.dataA[0] = rec.tag[0];
                                item.flagOne = true;
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 13:
                case 14: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }

                    // Indices 13 and 14 list auxiliary devices only.
                    if (!ActivityLiveView_v3.currentDevice2.auxDevices.isEmpty()) {
                        int i = 0;
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.auxDevices) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.dataA[0] = rec.tag[0];
                                item.flagOne = true;
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 15:
                case 19: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }

                    // Name rows get 1 as their second argument and carry a NameRecord as owner.
                    // The cast in the matching loop below depends on every row in this case coming
                    // from nameRecords.
                    if (!nameRecords.isEmpty()) {
                        int i = 0;
                        for (NameRecord entry : nameRecords) {
                            CardSlot slot = new CardSlot(i, 1, entry);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    // This case checks for a missing slots entry before matching. With no stored
                    // entries, every row stays unmarked.
                    if (controls != null) {
                        for (CardSlot item : itemList) {
                            NameRecord entry = (NameRecord) item.owner;
                            for (ArrayRecord rec : controls) {
                                // Name rows match by NameRecord.code instead of a serial.
                                if (rec.codeB == entry.code) {
                                    item.flagOne = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.flagTwo = true;
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                case 16:
                case 17:
                case 18: {
                    // Indices 16 to 18 leave the list empty, but they still reach the notify call,
                    // so the view shows no rows.
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    break;
                }
                // Any index not handled for sequence 0 returns before the adapter is notified.
                default:
                    return;
            }
        } else if (selectedDevice.getSequenceUnsigned() == 1 || selectedDevice.getSequenceUnsigned() == 2) {
            // Sequence types 1 and 2 share this table. Index 0 is not handled here, so it returns
            // without changes.
            switch (selectedIndex) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    // Indices 1 to 9 show a single row with no owner and 3 as its second argument.
                    // Because there is no owner, no stored-entry matching is done.
                    CardSlot panelItem = new CardSlot(0, 3, null);
                    itemList.add(panelItem);
                    break;
                }
                case 10:
                case 11: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    // Same four-list build as sequence 0, index 0 and 1: monitors and slave
                    // devices with types 190 to 192 excluded, then master and slave stations.
                    int i = 0;

                    if (!ActivityLiveView_v3.currentDevice2.indoorMonitors.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.indoorMonitors) {
                            // exclude card types 190 to 192
                            if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                    && item.getCardTypeUnsigned() != 192) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                    }

                    if (!ActivityLiveView_v3.currentDevice2.slaveDevices.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.slaveDevices) {
                            if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                    && item.getCardTypeUnsigned() != 192) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                    }

                    if (!ActivityLiveView_v3.currentDevice2.masterStations.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.masterStations) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    if (!ActivityLiveView_v3.currentDevice2.slaveStations.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.slaveStations) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.dataA[0] = rec.tag[0];
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 12:
                case 13:
                case 14: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    // Indices 12 to 14 list IP cameras for this sequence group.
                    if (!ActivityLiveView_v3.currentDevice2.ipcCameras.isEmpty()) {
                        int i = 0;
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.ipcCameras) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.dataA[0] = rec.tag[0];
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 15:
                case 16: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    // Indices 15 and 16 list event sources followed by linked event sources. The
                    // linked ones are only added when eventSources is non-empty.
                    if (!ActivityLiveView_v3.currentDevice2.eventSources.isEmpty()) {
                        int i = 0;
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.eventSources) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.linkedEventSources) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.dataA[0] = rec.tag[0];
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                default:
                    return;
            }
        } else if (selectedDevice.getSequenceUnsigned() == 6 || selectedDevice.getSequenceUnsigned() == 7) {
            // Sequence types 6 and 7 have their own table running up to index 23.
            switch (selectedIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    // Indices 0 to 8 show a single row with no owner and 3 as its second argument.
                    CardSlot panelItem = new CardSlot(0, 3, null);
                    itemList.add(panelItem);
                    break;
                }
                case 9:
                case 10: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    // Indices 9 and 10 use the monitor, slave device and station build, with types
                    // 190 to 192 excluded from the first two lists.
                    int i = 0;

                    if (!ActivityLiveView_v3.currentDevice2.indoorMonitors.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.indoorMonitors) {
                            // exclude card types 190 to 192
                            if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                    && item.getCardTypeUnsigned() != 192) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                    }

                    if (!ActivityLiveView_v3.currentDevice2.slaveDevices.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.slaveDevices) {
                            if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                    && item.getCardTypeUnsigned() != 192) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                    }

                    if (!ActivityLiveView_v3.currentDevice2.masterStations.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.masterStations) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    if (!ActivityLiveView_v3.currentDevice2.slaveStations.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.slaveStations) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.dataA[0] = rec.tag[0];
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 11:
                case 12: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    // Indices 11 and 12 list IP cameras.
                    if (!ActivityLiveView_v3.currentDevice2.ipcCameras.isEmpty()) {
                        int i = 0;
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.ipcCameras) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.dataA[0] = rec.tag[0];
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 13:
                case 14: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    // Indices 13 and 14 list event sources and then linked event sources.
                    if (!ActivityLiveView_v3.currentDevice2.eventSources.isEmpty()) {
                        int i = 0;
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.eventSources) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.linkedEventSources) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.dataA[0] = rec.tag[0];
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 15:
                case 16: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    // The order here is different: slave devices come before indoor monitors, and
                    // analog inputs are added last with no filter. Positions follow that order.
                    int i = 0;

                    if (!ActivityLiveView_v3.currentDevice2.slaveDevices.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.slaveDevices) {
                            // exclude card types 190 to 192
                            if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                    && item.getCardTypeUnsigned() != 192) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                    }

                    if (!ActivityLiveView_v3.currentDevice2.indoorMonitors.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.indoorMonitors) {
                            if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                    && item.getCardTypeUnsigned() != 192) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                    }

                    if (!ActivityLiveView_v3.currentDevice2.analogInputs.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.analogInputs) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.dataA[0] = rec.tag[0];
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    // Index 17 lists AD sensors only.
                    if (!ActivityLiveView_v3.currentDevice2.adSensors.isEmpty()) {
                        int i = 0;
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.adSensors) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.dataA[0] = rec.tag[0];
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 18:
                case 19: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    // Indices 18 and 19 list data links only.
                    if (!ActivityLiveView_v3.currentDevice2.dataLinks.isEmpty()) {
                        int i = 0;
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.dataLinks) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.dataA[0] = rec.tag[0];
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 20:
                case 21: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    // Indices 20 and 21 list slave devices, with types 190 to 192 excluded,
                    // followed by all primary stations.
                    int i = 0;

                    if (!ActivityLiveView_v3.currentDevice2.slaveDevices.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.slaveDevices) {
                            // exclude card types 190 to 192
                            if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                    && item.getCardTypeUnsigned() != 192) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                    }

                    if (!ActivityLiveView_v3.currentDevice2.primaryStations.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.primaryStations) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.dataA[0] = rec.tag[0];
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 22:
                case 23: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    // Indices 22 and 23 list master stations followed by slave stations, with no
                    // filtering.
                    int i = 0;
                    if (!ActivityLiveView_v3.currentDevice2.masterStations.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.masterStations) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }

                    }
                    if (!ActivityLiveView_v3.currentDevice2.slaveStations.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.slaveStations) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.dataA[0] = rec.tag[0];
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                default:
                    return;
            }
        } else if (selectedDevice.getSequenceUnsigned() == 13 || selectedDevice.getSequenceUnsigned() == 14) {
            // Sequence types 13 and 14 accept only indices 2 to 6. Any other index returns before
            // the list is cleared.
            if (selectedIndex != 2 && selectedIndex != 3 && selectedIndex != 4 && selectedIndex != 5
                    && selectedIndex != 6) {
                return;
            }
            if (!itemList.isEmpty()) {
                for (CardSlot item : itemList) {
                }
                itemList.clear();
            }
            // A single row with no owner and 6 as its second argument.
            CardSlot panelItem = new CardSlot(0, 6, null);
            itemList.add(panelItem);
        } else if (selectedDevice.getSequenceUnsigned() == 9 || selectedDevice.getSequenceUnsigned() == 11
                || selectedDevice.getSequenceUnsigned() == 10 || selectedDevice.getSequenceUnsigned() == 12) {
            // For sequence types 9 to 12, indices 77 to 171 alternate. Even indices list devices,
            // and odd indices show a single row with 7 as its second argument. For example, 78
            // lists devices and 79 shows the single row.
            if (selectedIndex >= 77 && selectedIndex <= 171) {
                if (selectedIndex % 2 == 0) {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    int i = 0;
                    // Index 92 lists primary stations, skipping those with sequence 3 or 4,
                    // followed by all secondary stations.
                    if (selectedIndex == 92) {
                        if (!ActivityLiveView_v3.currentDevice2.primaryStations.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.primaryStations) {
                                if (item.getSequenceUnsigned() != 3 && item.getSequenceUnsigned() != 4) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }
                        if (!ActivityLiveView_v3.currentDevice2.secondaryStations.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.secondaryStations) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                    } else if (selectedIndex == 146) {
                        if (!ActivityLiveView_v3.currentDevice2.hybridDevices.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.hybridDevices) {
                                if (item.getCardTypeUnsigned() == 24
                                        || (item.getCardTypeUnsigned() == 27 && item.getSequenceUnsigned() == 6)) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }
                    } else {
                        // Every other even index in the range uses the monitor, slave device and
                        // station build.
                        if (!ActivityLiveView_v3.currentDevice2.indoorMonitors.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.indoorMonitors) {
                                // exclude card types 190 to 192
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }
                        if (!ActivityLiveView_v3.currentDevice2.slaveDevices.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.slaveDevices) {
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }
                        if (!ActivityLiveView_v3.currentDevice2.masterStations.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.masterStations) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                        if (!ActivityLiveView_v3.currentDevice2.slaveStations.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.slaveStations) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.flagTwo = true;
                                item.dataA[0] = rec.tag[0];
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                } else {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    CardSlot panelItem = new CardSlot(0, 7, null);
                    itemList.add(panelItem);
                }
            } else {
                // Indices outside 77 to 171 are looked up individually. Any number not listed
                // returns without notifying the adapter.
                switch (selectedIndex) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 54:
                    case 178:
                    case 179:
                    case 184:
                    case 185:
                    case 186:
                    case 187: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        // These indices show a single row with no owner and 3 as its second
                        // argument.
                        CardSlot panelItem = new CardSlot(0, 3, null);
                        itemList.add(panelItem);
                        break;
                    }
                    case 10:
                    case 70:
                    case 73: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        // Indices 10, 70 and 73 list IP cameras.
                        if (!ActivityLiveView_v3.currentDevice2.ipcCameras.isEmpty()) {
                            int i = 0;
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.ipcCameras) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 11:
                    case 12:
                    case 14:
                    case 22:
                    case 24:
                    case 36:
                    case 38:
                    case 53:
                    case 55:
                    case 57:
                    case 59:
                    case 61:
                    case 63:
                    case 65:
                    case 67:
                    case 69:
                    case 71:
                    case 72:
                    case 74:
                    case 75:
                    case 173:
                    case 175:
                    case 177:
                    case 189: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        // These indices show a single row with no owner and 7 as its second
                        // argument. Nothing is matched against stored entries.
                        CardSlot panelItem = new CardSlot(0, 7, null);
                        itemList.add(panelItem);
                        break;
                    }
                    case 13: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        List<CardRecord2> sirens = ActivityLiveView_v3.currentDevice2.sirens;
                        // sirens is checked for null before use. Most other device lists in this
                        // method are only checked for emptiness.
                        if (sirens != null && !sirens.isEmpty()) {
                            int i = 0;
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.sirens) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 15: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        // Index 15 lists PIR sensors in this sequence group.
                        if (!ActivityLiveView_v3.currentDevice2.pirSensors.isEmpty()) {
                            int i = 0;
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.pirSensors) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        // Indices 16 to 20 show a single row with no owner and 5 as its second
                        // argument.
                        CardSlot panelItem = new CardSlot(0, 5, null);
                        itemList.add(panelItem);
                        break;
                    }
                    case 21: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        int i = 0;

                        // Index 21 excludes types 16 and 22 as well as 190 to 192 from slave
                        // devices and monitors. Analog inputs are added after them without a
                        // filter.
                        if (!ActivityLiveView_v3.currentDevice2.slaveDevices.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.slaveDevices) {
                                // exclude card types 190 to 192, 22 and 16
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192 && item.getCardTypeUnsigned() != 22
                                        && item.getCardTypeUnsigned() != 16) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.indoorMonitors.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.indoorMonitors) {
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192 && item.getCardTypeUnsigned() != 22
                                        && item.getCardTypeUnsigned() != 16) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.analogInputs.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.analogInputs) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 23:
                    case 176:
                    case 190: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        int i = 0;

                        // Primary stations with sequence 3 or 4 are skipped, the same as for index
                        // 92.
                        if (!ActivityLiveView_v3.currentDevice2.primaryStations.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.primaryStations) {
                                if (item.getSequenceUnsigned() != 3 && item.getSequenceUnsigned() != 4) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.secondaryStations.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.secondaryStations) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        // Only index 190 also appends hybrid devices, and only those with card
                        // type 27 and sequence 6. Indices 23 and 176 stop after the secondary
                        // stations.
                        if (selectedIndex == 190 && !ActivityLiveView_v3.currentDevice2.hybridDevices.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.hybridDevices) {
                                if (item.getCardTypeUnsigned() == 27 && item.getSequenceUnsigned() == 6) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        // Indices 25 to 34 show a single row with no owner and 6 as its second
                        // argument.
                        CardSlot panelItem = new CardSlot(0, 6, null);
                        itemList.add(panelItem);
                        break;
                    }
                    case 35: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        // Index 35 uses the monitor, slave device and station build.
                        int i = 0;

                        if (!ActivityLiveView_v3.currentDevice2.indoorMonitors.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.indoorMonitors) {
                                // exclude card types 190 to 192
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.slaveDevices.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.slaveDevices) {
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.masterStations.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.masterStations) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.slaveStations.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.slaveStations) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 37: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }

                        // Index 37 lists data links only.
                        if (!ActivityLiveView_v3.currentDevice2.dataLinks.isEmpty()) {
                            int i = 0;
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.dataLinks) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 39:
                    case 56: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        // protocol 126 for index 39, 127 for index 56
                        int wantedProtocol = selectedIndex == 39 ? 126 : 127;
                        List<Message2> messages = ActivityLiveView_v3.currentDevice2.eventItems;
                        if (messages != null && !messages.isEmpty()) {
                            int i = 0;
                            for (Message2 item : ActivityLiveView_v3.currentDevice2.eventItems) {
                                if (item.code == 0) {
                                    CardState cs = (CardState) item.payload;
                                    if (cs.getProtocol() == wantedProtocol) {
                                        // These rows get 2 as their second argument and hold a
                                        // CardState instead of a CardRecord2.
                                        CardSlot slot = new CardSlot(i, 2, cs);
                                        itemList.add(slot);
                                        ++i;
                                    }
                                }
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            // Rows match stored entries by the CardState mode. A row where
                            // item.index is not 2 keeps id 0, so it would match a stored entry
                            // whose codeB is 0.
                            int id = 0;
                            if (item.index == 2) {
                                CardState cs = (CardState) item.owner;
                                id = cs.getMode();
                            }
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == id) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 40:
                    case 62: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }

                        List<CardState> ioStates = ActivityLiveView_v3.currentDevice2.ioStates;
                        if (ioStates != null && !ioStates.isEmpty()) {
                            int i = 0;
                            for (CardState item : ActivityLiveView_v3.currentDevice2.ioStates) {
                                // Index 40 keeps states with protocol 102 or 180 and kind 2. Index
                                // 62 keeps states with protocol 129.
                                if (selectedIndex == 40) {
                                    if ((item.getProtocol() == 102 || item.getProtocol() == 180)
                                            && item.getKind() == 2) {
                                        CardSlot slot = new CardSlot(i, 2, item);
                                        itemList.add(slot);
                                        ++i;
                                    }
                                } else if (selectedIndex == 62 && item.getProtocol() == 129) {
                                    CardSlot slot = new CardSlot(i, 2, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            // Matching works by mode, as for index 39 and 56. Id 0 is used when
                            // item.index is not 2.
                            int id = 0;
                            if (item.index == 2) {
                                CardState cs = (CardState) item.owner;
                                id = cs.getMode();
                            }

                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == id) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 41:
                    case 42:
                    case 43:
                    case 180:
                    case 181:
                    case 182:
                    case 183: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }

                        // Pending-message devices, other than card types 29, 35 and 37, come
                        // first. After them come IO states, sharing the same position counter.
                        int i = 0;
                        if (!ActivityMain.pendingMessages.isEmpty()) {
                            for (CardRecord2 item : ActivityMain.pendingMessages) {
                                if (item.getCardTypeUnsigned() != 29 && item.getCardTypeUnsigned() != 35
                                        && item.getCardTypeUnsigned() != 37) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }
                        List<CardState> ioStates = ActivityLiveView_v3.currentDevice2.ioStates;
                        if (ioStates != null && !ioStates.isEmpty()) {
                            for (CardState item : ActivityLiveView_v3.currentDevice2.ioStates) {
                                // && binds tighter than ||, so kind is tested only together with
                                // protocol 102. Protocols 101, 113 and 180 are kept whatever their
                                // kind.
                                if (item.getProtocol() == 102 && item.getKind() != 2
                                        || item.getProtocol() == 101
                                        || item.getProtocol() == 113
                                        || item.getProtocol() == 180) {
                                    CardSlot slot = new CardSlot(i, 2, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            // This list mixes two kinds of owner. item.index 0 matches by device
                            // serial, item.index 2 matches by state mode, and any other value uses
                            // id 0.
                            int id = 0;
                            if (item.index == 0) {
                                CardRecord2 dev = (CardRecord2) item.owner;
                                id = dev.getSerial();
                            } else if (item.index == 2) {
                                CardState cs = (CardState) item.owner;
                                id = cs.getMode();
                            }
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == id) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 44:
                    case 45: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        // Indices 44 and 45 exclude types 16 and 22 as well as 190 to 192. Only
                        // analog inputs with sequence 1 are appended.
                        int i = 0;

                        if (!ActivityLiveView_v3.currentDevice2.indoorMonitors.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.indoorMonitors) {
                                // exclude card types 190 to 192, 22 and 16
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192 && item.getCardTypeUnsigned() != 22
                                        && item.getCardTypeUnsigned() != 16) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.slaveDevices.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.slaveDevices) {
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192 && item.getCardTypeUnsigned() != 22
                                        && item.getCardTypeUnsigned() != 16) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.analogInputs.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.analogInputs) {
                                if (item.getSequenceUnsigned() == 1) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 46:
                    case 47: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        // Indices 46 and 47 list AD sensors.
                        if (!ActivityLiveView_v3.currentDevice2.adSensors.isEmpty()) {
                            int i = 0;
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.adSensors) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 48: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }

                        // Index 48 lists event sources, and then linked event sources only when
                        // event sources are present.
                        if (!ActivityLiveView_v3.currentDevice2.eventSources.isEmpty()) {
                            int i = 0;
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.eventSources) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.linkedEventSources) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 49:
                    case 50:
                    case 51:
                    case 52: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        // Indices 49 to 52 show a single row with no owner and 4 as its second
                        // argument.
                        CardSlot panelItem = new CardSlot(0, 4, null);
                        itemList.add(panelItem);
                        break;
                    }
                    case 58:
                    case 64: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }

                        List<CardState> guardStates = ActivityLiveView_v3.currentDevice2.guardStates;
                        if (guardStates != null && !guardStates.isEmpty()) {
                            int i = 0;
                            for (CardState item : ActivityLiveView_v3.currentDevice2.guardStates) {
                                // Index 58 keeps guard states with protocol 124, and index 64
                                // keeps those with protocol 122.
                                if (selectedIndex == 58) {
                                    if (item.getProtocol() == 124) {
                                        CardSlot slot = new CardSlot(i, 2, item);
                                        itemList.add(slot);
                                        ++i;
                                    }
                                } else if (selectedIndex == 64 && item.getProtocol() == 122) {
                                    CardSlot slot = new CardSlot(i, 2, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        // This case checks for a missing slots entry, so with none stored every
                        // row stays unmarked.
                        if (controls != null) {
                            for (CardSlot item : itemList) {
                                int id = 0;
                                if (item.index == 2) {
                                    CardState cs = (CardState) item.owner;
                                    id = cs.getMode();
                                }
                                for (ArrayRecord rec : controls) {
                                    if (rec.codeB == id) {
                                        item.flagOne = true;
                                        item.flagTwo = true;
                                        item.dataA[0] = rec.tag[0];
                                        item.dataB[0] = rec.tag[0];
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 60: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        // Index 60 leaves the list empty but still reaches the notify call.
                        break;
                    }
                    case 66:
                    case 68: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        int i = 0;

                        // Indices 66 and 68 take every monitor and slave device with no card-type
                        // filter.
                        if (!ActivityLiveView_v3.currentDevice2.indoorMonitors.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.indoorMonitors) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.slaveDevices.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.slaveDevices) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        // Only index 66 also appends hybrid devices with card type 24, or with
                        // card type 27 and sequence 6.
                        if (selectedIndex == 66 && !ActivityLiveView_v3.currentDevice2.hybridDevices.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.hybridDevices) {
                                if (item.getCardTypeUnsigned() == 24
                                        || (item.getCardTypeUnsigned() == 27 && item.getSequenceUnsigned() == 6)) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 76: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        // Index 76 lists slave stations only.
                        if (!ActivityLiveView_v3.currentDevice2.slaveStations.isEmpty()) {
                            int i = 0;
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.slaveStations) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 172: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        if (!ActivityLiveView_v3.currentDevice2.controlProcessors.isEmpty()) {
                            int i = 0;
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.controlProcessors) {
                                // Index 172 keeps control processors with card type 11 and
                                // sequence 4 only.
                                if (item.getCardTypeUnsigned() == 11 && item.getSequenceUnsigned() == 4) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 174: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        // Index 174 lists monitors and slave devices, excluding types 190 to 192,
                        // with no stations after them.
                        int i = 0;

                        if (!ActivityLiveView_v3.currentDevice2.indoorMonitors.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.indoorMonitors) {
                                // exclude card types 190 to 192
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.slaveDevices.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.slaveDevices) {
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 188: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        // Index 188 excludes types 16 and 22 as well as 190 to 192 from monitors
                        // and slave devices, then appends all data links.
                        int i = 0;

                        if (!ActivityLiveView_v3.currentDevice2.indoorMonitors.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.indoorMonitors) {
                                // exclude card types 190 to 192, 22 and 16
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192 && item.getCardTypeUnsigned() != 22
                                        && item.getCardTypeUnsigned() != 16) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.slaveDevices.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.slaveDevices) {
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192 && item.getCardTypeUnsigned() != 22
                                        && item.getCardTypeUnsigned() != 16) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.dataLinks.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.dataLinks) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return;
                }
            }
        } else {
            // Sequence types outside the handled groups leave the list unchanged.
            return;
        }
        // Reached only by paths that rebuilt the list. Every early return skips the notification,
        // so the view keeps showing the previous rows.
        adapter.notifyDataSetChanged();
    }
}
