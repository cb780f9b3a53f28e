package net.zalvelix.plus;

/**
 * The older hub's DVD tab: ActivitySmartHome opens it for a tab labelled func_dvd, with the hub's
 * "index" and "section_rfid". Its power, mute and volume keys are sent, or learned in learning
 * mode, as ActSpeakerControl sends and learns them.
 */
public class ActDVDControl extends ActSpeakerControl {
}
