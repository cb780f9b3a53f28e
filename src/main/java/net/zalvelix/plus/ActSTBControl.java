package net.zalvelix.plus;

/**
 * The older hub's set-top box tab: ActivitySmartHome opens it for a tab labelled func_stb, with
 * the hub's "index" and "section_rfid". Its power, mute and volume keys are sent, or learned in
 * learning mode, as ActSpeakerControl sends and learns them.
 */
public class ActSTBControl extends ActSpeakerControl {
}
