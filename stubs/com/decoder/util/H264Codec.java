// Stand-in for the vendor codec library's H264Codec (JNI): H.264 decoding handed on to jcodec's
// H264Decoder (org.jcodec:jcodec:0.2.5), one decoder per handle. H264Decode takes one Annex B access
// unit, consumes all of it, and when a picture comes out writes it to out as RGB565, 2 bytes per
// pixel, low byte first (the raw layout Bitmap.copyPixelsFromBuffer reads for Config.RGB_565),
// rows top to bottom, no padding. param[0] = 1 if a picture was written, else 0; param[1] = bytes
// written; param[2] = width; param[3] = height.
package com.decoder.util;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

public class H264Codec {
  private static final Map<Integer, Decoder> decoders = new ConcurrentHashMap<>();
  private static final AtomicInteger nextHandle = new AtomicInteger(1);

  private static final class Decoder {
    final H264Decoder decoder = new H264Decoder();
    // Picture planes jcodec decodes into, large enough for 1920x1088.
    final byte[][] planes = Picture.create(1920, 1088, ColorSpace.YUV420J).getData();
  }

  /** Opens a decoder; its handle (positive) goes to handle[0]. codecType is not read. */
  public static int InitCodec(byte codecType, int[] handle) {
    int h = nextHandle.getAndIncrement();
    decoders.put(h, new Decoder());
    handle[0] = h;
    return 0;
  }

  public static int UninitCodec(int handle) {
    decoders.remove(handle);
    return 0;
  }

  /** Returns the bytes of in consumed (inLen), or -1 on a decoding error or a picture too big for out. */
  public static int H264Decode(int handle, byte[] out, byte[] in, int inLen, int[] param) {
    Decoder d = decoders.get(handle);
    if (d == null) return -1;
    param[0] = 0;
    Picture pic;
    try {
      pic = d.decoder.decodeFrame(ByteBuffer.wrap(Arrays.copyOf(in, inLen)), d.planes);
    } catch (RuntimeException e) {
      return -1;
    }
    if (pic == null) return inLen;
    pic = pic.cropped();
    int w = pic.getWidth(), h = pic.getHeight();
    if (2 * w * h > out.length) return -1;
    Picture rgb = Picture.create(w, h, ColorSpace.RGB);
    ColorUtil.getTransform(pic.getColor(), ColorSpace.RGB).transform(pic, rgb);
    byte[] px = rgb.getPlaneData(0); // R, G, B per pixel, each stored as value - 128
    for (int i = 0; i < w * h; i++) {
      int r = px[3 * i] + 128, g = px[3 * i + 1] + 128, b = px[3 * i + 2] + 128;
      int v = (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
      out[2 * i] = (byte) v;
      out[2 * i + 1] = (byte) (v >> 8);
    }
    param[0] = 1;
    param[1] = 2 * w * h;
    param[2] = w;
    param[3] = h;
    return inLen;
  }
}
