package net.zalvelix.plus;

/**
 * The older hub's curtain tab: ActivitySmartHome opens it for a tab labelled func_curtain, with
 * the hub's "index" and the "section_id". It lists that section's curtains and opens, closes and
 * renames them as ActListSwitch does its switches.
 */
public class ActListCurtain extends ActListSwitch {
}
