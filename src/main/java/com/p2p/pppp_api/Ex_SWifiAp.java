package com.p2p.pppp_api;

/**
 * 36-byte Wi-Fi access point record: a 32-byte SSID, then mode, encryption type, signal and status
 * bytes. Serializable, as ActivitySettingAdvanced hands its list to ActivityWifiList in an Intent.
 */
public class Ex_SWifiAp implements java.io.Serializable {
	public byte ssid[];
	public byte mode;
	public byte enctype;
	public byte signal;
	public byte status;

	public Ex_SWifiAp(byte[] para) {
		this.ssid = new byte[32];
		System.arraycopy(para, 0, this.ssid, 0, 32);
		int index = 32;
		this.mode = para[index++];
		this.enctype = para[index++];
		this.signal = para[index++];
		this.status = para[index++];
	}

	public Ex_SWifiAp(byte[] ssid, byte mode, byte enctype, byte signal,
			byte status) {
		this.ssid = new byte[32];
		// An ssid longer than 32 bytes throws. A shorter one leaves the rest zero-filled.
		System.arraycopy(ssid, 0, this.ssid, 0, ssid.length);
		this.mode = mode;
		this.enctype = enctype;
		this.signal = signal;
		this.status = status;
	}

	public static int getTotalSize() {
		return 36;
	}
}
