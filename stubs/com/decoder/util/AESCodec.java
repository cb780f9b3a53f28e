// Stand-in for the vendor codec library's AESCodec (JNI): AES through javax.crypto, ECB without
// padding on 16-byte blocks. The key is the first keyLen bytes of key, zero-padded or cut to bits/8
// bytes (DeviceSession passes bits 128, and a 16-byte session key or the device password).
package com.decoder.util;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESCodec {
  public static int AES_Init() {
    return 0;
  }

  public static int AES_Deinit() {
    return 0;
  }

  /** Encrypts inLen bytes (a multiple of 16) of in into out; returns the bytes written, or -1. */
  public static int AES_Encrypt(int bits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
    return run(Cipher.ENCRYPT_MODE, bits, in, inLen, key, keyLen, out);
  }

  /** Decrypts inLen bytes (a multiple of 16) of in into out; returns the bytes written, or -1. */
  public static int AES_Decrypt(int bits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
    return run(Cipher.DECRYPT_MODE, bits, in, inLen, key, keyLen, out);
  }

  private static int run(int mode, int bits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
    if (inLen <= 0 || inLen % 16 != 0) return -1;
    byte[] k = new byte[bits / 8];
    System.arraycopy(key, 0, k, 0, Math.min(keyLen, k.length));
    try {
      Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
      c.init(mode, new SecretKeySpec(k, "AES"));
      return c.doFinal(in, 0, inLen, out, 0);
    } catch (GeneralSecurityException e) {
      return -1;
    }
  }
}
