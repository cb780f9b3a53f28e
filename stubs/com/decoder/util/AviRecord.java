// Stand-in for the vendor codec library's AviRecord (JNI): a small AVI (RIFF) writer of its own, one
// file at a time. One video stream; each AVI_write is one '00dc' frame chunk, indexed in idx1 (key
// frames flagged). The picture size is read from the first frame's SPS through jcodec; frame
// count, sizes and index are written by AVI_close.
package com.decoder.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.VideoCodecMeta;

public class AviRecord {
  private static final int HEADER_SIZE = 224; // RIFF, hdrl list, and the movi list head
  private static RandomAccessFile file;
  private static float fps;
  private static byte[] fourcc;
  private static int width, height, frames, maxChunk;
  private static long moviBytes; // bytes of frame chunks after the 'movi' tag
  private static ByteArrayOutputStream index;

  /** Starts a new file; format is the codec FourCC (e.g. "h264"). Returns 0, or -1 on an I/O error. */
  public static synchronized int AVI_open(String path, float frameRate, byte[] format) {
    AVI_close();
    fps = frameRate > 0 ? frameRate : 25;
    fourcc = Arrays.copyOf(format, 4);
    width = height = frames = maxChunk = 0;
    moviBytes = 0;
    index = new ByteArrayOutputStream();
    try {
      file = new RandomAccessFile(path, "rw");
      file.setLength(0);
      file.write(header());
      return 0;
    } catch (IOException e) {
      file = null;
      return -1;
    }
  }

  /** Appends one frame (an H.264 access unit); returns len, or -1. */
  public static synchronized int AVI_write(byte[] data, int len) {
    if (file == null) return -1;
    if (frames == 0) {
      VideoCodecMeta meta = new H264Decoder().getCodecMeta(ByteBuffer.wrap(data, 0, len));
      if (meta != null) {
        width = meta.getSize().getWidth();
        height = meta.getSize().getHeight();
      }
    }
    boolean key = H264Utils.iFrame(ByteBuffer.wrap(data, 0, len));
    ByteBuffer entry = le(16).put("00dc".getBytes()).putInt(key ? 0x10 : 0).putInt((int) (4 + moviBytes)).putInt(len);
    index.write(entry.array(), 0, 16);
    try {
      file.write(le(8).put("00dc".getBytes()).putInt(len).array());
      file.write(data, 0, len);
      if ((len & 1) != 0) file.write(0);
    } catch (IOException e) {
      return -1;
    }
    moviBytes += 8 + len + (len & 1);
    frames++;
    maxChunk = Math.max(maxChunk, len);
    return len;
  }

  /** Writes the index and the final headers and closes the file. Returns 0, or -1. */
  public static synchronized int AVI_close() {
    if (file == null) return -1;
    try {
      file.write(le(8).put("idx1".getBytes()).putInt(index.size()).array());
      file.write(index.toByteArray());
      file.seek(0);
      file.write(header());
      file.close();
      return 0;
    } catch (IOException e) {
      return -1;
    } finally {
      file = null;
    }
  }

  private static ByteBuffer le(int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }

  private static byte[] header() {
    long fileSize = HEADER_SIZE + moviBytes + 8 + index.size();
    ByteBuffer b = le(HEADER_SIZE);
    b.put("RIFF".getBytes()).putInt((int) (fileSize - 8)).put("AVI ".getBytes());
    b.put("LIST".getBytes()).putInt(192).put("hdrl".getBytes());
    b.put("avih".getBytes()).putInt(56);
    b.putInt((int) (1000000 / fps)).putInt(0).putInt(0).putInt(0x10); // microseconds per frame, max rate, padding, HASINDEX
    b.putInt(frames).putInt(0).putInt(1).putInt(maxChunk).putInt(width).putInt(height);
    b.putInt(0).putInt(0).putInt(0).putInt(0);
    b.put("LIST".getBytes()).putInt(116).put("strl".getBytes());
    b.put("strh".getBytes()).putInt(56).put("vids".getBytes()).put(fourcc);
    b.putInt(0).putShort((short) 0).putShort((short) 0).putInt(0); // flags, priority, language, initial frames
    b.putInt(1000).putInt(Math.round(fps * 1000)).putInt(0).putInt(frames); // scale, rate, start, length
    b.putInt(maxChunk).putInt(-1).putInt(0); // buffer size, quality, sample size
    b.putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
    b.put("strf".getBytes()).putInt(40).putInt(40).putInt(width).putInt(height);
    b.putShort((short) 1).putShort((short) 24).put(fourcc).putInt(width * height * 3);
    b.putInt(0).putInt(0).putInt(0).putInt(0);
    b.put("LIST".getBytes()).putInt((int) (4 + moviBytes)).put("movi".getBytes());
    return b.array();
  }
}
