package net.zalvelix.plus;

/**
 * Adds a device to the hub by hand, started from the alarm and health sensor lists (IPCSettingAlarm, IPCSettingHealth) with
 * intent_alarm_device_type. It is CreateSwManual's screen: search the air for devices (240), pick
 * one, name it and add it (243); the list screen reads the new device back from the hub when it
 * returns. No screen reads intent_alarm_device_type.
 */
public class CreateAlarmManual extends CreateSwManual {
}
