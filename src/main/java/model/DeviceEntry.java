package model;

/** One slot of ActivitySettingAdvanced's device table. */
public class DeviceEntry {
}
