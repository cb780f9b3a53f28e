/*
 * Builds an 8-byte stream request whose first byte carries the channel and whose other bytes stay
 * zero.
 */
package com.p2p.pppp_api;

import java.util.Arrays;

public class Ex_IOCTRLAVStream {
	int channel = 0;

	public Ex_IOCTRLAVStream() {
		super();
	}

	public Ex_IOCTRLAVStream(int c) {
		super();
		this.channel = c;
	}

	public byte[] getBytes() {
		byte data[] = new byte[8];
		Arrays.fill(data, (byte) 0);
		int index = 0;
		// Only the low 8 bits of the channel are kept; channel 257 is sent as 1.
		data[index++] = (byte) this.channel;
		return data;
	}
}
