// Stand-in for the vendor codec library's G711 (JNI): G.711 mu-law in Java (nothing in the app says
// A-law). One byte per 16-bit sample; sizes as DeviceSession uses them.
package com.decoder.util;

public class G711 {
  /** Decodes len mu-law bytes into out; returns the PCM size in bytes (2 per sample). */
  public static int g711_decode(byte[] in, short[] out, int len) {
    int n = Math.min(len, out.length);
    for (int i = 0; i < n; i++) {
      int x = ~in[i] & 0xFF;
      int t = (((x & 0x0F) << 3) + 0x84) << ((x & 0x70) >> 4);
      out[i] = (short) ((x & 0x80) != 0 ? 0x84 - t : t - 0x84);
    }
    return n * 2;
  }

  /** Encodes pcmBytes bytes of PCM (pcmBytes / 2 samples) from in into out; returns the bytes written. */
  public static int g711_encode(short[] in, byte[] out, int pcmBytes) {
    int n = Math.min(pcmBytes / 2, Math.min(in.length, out.length));
    for (int i = 0; i < n; i++) {
      int pcm = in[i];
      int mask = 0xFF;
      if (pcm < 0) {
        pcm = -pcm;
        mask = 0x7F;
      }
      pcm = Math.min(pcm, 32635) + 0x84;
      int seg = 7;
      while (seg > 0 && (pcm & (0x80 << seg)) == 0) seg--;
      out[i] = (byte) (((seg << 4) | ((pcm >> (seg + 3)) & 0x0F)) ^ mask);
    }
    return n;
  }
}
