package net.zalvelix.plus;

/**
 * The older hub's door tab: ActivitySmartHome opens it for a tab labelled func_door, with the
 * hub's "index" and the "section_id". It lists that section's doors and opens, closes and renames
 * them as ActListSwitch does its switches.
 */
public class ActListDoor extends ActListSwitch {
}
