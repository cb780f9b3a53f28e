// Stand-in for the vendor P2P SDK's PPCS_APIs (JNI libPPCS_API.so): a plain in-memory camera/hub
// device. Connecting succeeds on any device id; what the app writes is kept per handle and channel;
// a read returns what the device side queued for that handle and channel, else the time-out code.
// Tests play the device through the device*() methods at the end.
package com.p2p.pppp_api;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class PPCS_APIs {
  /** Shown by AboutDialog as four bytes, high byte first: V1.0.0.0. */
  public static int ms_verAPI = 0x01000000;

  public static final int ERROR_PPCS_SUCCESSFUL = 0;
  /** Read: the requested size did not arrive within the timeout (size out-param = bytes read). */
  public static final int ERROR_PPCS_TIME_OUT = -3;
  /** Connect: the device id is not valid (the app shows "wrong DID"). */
  public static final int ERROR_PPCS_INVALID_ID = -5;
  /** Connect: no device answers to this id (the app shows "wrong DID" too). Not produced here. */
  public static final int ERROR_PPCS_NO_SUCH_DEVICE = -8;
  public static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
  public static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;
  /** Session dropped for lack of traffic. Not produced here. */
  public static final int ERROR_PPCS_SESSION_CLOSED_TIMEOUT = -13;
  /** The app itself called PPCS_Close / PPCS_ForceClose on the handle. */
  public static final int ERROR_PPCS_SESSION_CLOSED_CALLED = -14;

  private static final Object LOCK = new Object();
  private static final Map<Integer, Session> sessions = new HashMap<>();
  private static final Map<String, Integer> handles = new HashMap<>();
  private static int nextHandle = 1;

  /** Bytes in flight on one channel of one session, in one direction, kept as written chunks. */
  private static final class Pipe {
    final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
    int head; // bytes of the first chunk already read
    int size; // bytes not yet read

    void put(byte[] data, int off, int len) {
      byte[] c = new byte[len];
      System.arraycopy(data, off, c, 0, len);
      chunks.addLast(c);
      size += len;
    }

    int read(byte[] dst, int len) {
      int n = 0;
      while (n < len) {
        byte[] c = chunks.peekFirst();
        int k = Math.min(len - n, c.length - head);
        System.arraycopy(c, head, dst, n, k);
        n += k;
        head += k;
        if (head == c.length) {
          chunks.removeFirst();
          head = 0;
        }
      }
      size -= n;
      return n;
    }
  }

  private static final class Session {
    final Map<Integer, Pipe> toApp = new HashMap<>();
    final Map<Integer, Pipe> fromApp = new HashMap<>();
    int closed; // 0 while open, else the code reads and writes return

    static Pipe pipe(Map<Integer, Pipe> m, int channel) {
      Pipe p = m.get(channel);
      if (p == null) m.put(channel, p = new Pipe());
      return p;
    }
  }

  public static int PPCS_Initialize(byte[] initString) {
    return ERROR_PPCS_SUCCESSFUL;
  }

  public static int PPCS_DeInitialize() {
    synchronized (LOCK) {
      for (int h : sessions.keySet().toArray(new Integer[0])) close(h);
    }
    return ERROR_PPCS_SUCCESSFUL;
  }

  /** Returns a new positive session handle, or ERROR_PPCS_INVALID_ID for a null or empty id. */
  public static int PPCS_Connect(String devId, byte enableLanSearch, int udpPort) {
    if (devId == null || devId.isEmpty()) return ERROR_PPCS_INVALID_ID;
    synchronized (LOCK) {
      int h = nextHandle++;
      sessions.put(h, new Session());
      handles.put(devId, h);
      LOCK.notifyAll();
      return h;
    }
  }

  public static int PPCS_ConnectByServer(String devId, byte enableLanSearch, int udpPort, String serverString) {
    return PPCS_Connect(devId, enableLanSearch, udpPort);
  }

  /** Fills info with the session's mode (0 = P2P, as the app labels it). */
  public static int PPCS_Check(int handle, st_WiFly_Session info) {
    synchronized (LOCK) {
      int err = state(handle);
      if (err == 0 && info != null) info.mode = 0;
      return err;
    }
  }

  /** writeSize: bytes the app wrote that the device has not taken; readSize: bytes queued for the app. */
  public static int PPCS_Check_Buffer(int handle, byte channel, int[] writeSize, int[] readSize) {
    synchronized (LOCK) {
      int err = state(handle);
      if (err != 0) return err;
      Session s = sessions.get(handle);
      if (writeSize != null) writeSize[0] = Session.pipe(s.fromApp, channel).size;
      if (readSize != null) readSize[0] = Session.pipe(s.toApp, channel).size;
      return ERROR_PPCS_SUCCESSFUL;
    }
  }

  /**
   * Waits until size[0] bytes are queued for the app on this channel, or timeoutMs passes (a
   * negative timeout waits without limit), and copies them into buf. Returns 0 when all arrived;
   * on time-out, ERROR_PPCS_TIME_OUT with the bytes that did arrive copied and counted in size[0].
   */
  public static int PPCS_Read(int handle, byte channel, byte[] buf, int[] size, int timeoutMs) {
    synchronized (LOCK) {
      Session s = sessions.get(handle);
      if (s == null) {
        size[0] = 0;
        return ERROR_PPCS_INVALID_SESSION_HANDLE;
      }
      Pipe p = Session.pipe(s.toApp, channel);
      int want = Math.max(0, Math.min(size[0], buf.length));
      long deadline = System.currentTimeMillis() + timeoutMs;
      try {
        while (p.size < want && s.closed == 0) {
          if (timeoutMs < 0) {
            LOCK.wait();
          } else {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) break;
            LOCK.wait(left);
          }
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      size[0] = p.read(buf, Math.min(want, p.size));
      if (size[0] == want) return ERROR_PPCS_SUCCESSFUL;
      return s.closed != 0 ? s.closed : ERROR_PPCS_TIME_OUT;
    }
  }

  /** Returns the number of bytes written, or an error code. */
  public static int PPCS_Write(int handle, byte channel, byte[] data, int size) {
    synchronized (LOCK) {
      int err = state(handle);
      if (err != 0) return err;
      Session.pipe(sessions.get(handle).fromApp, channel).put(data, 0, size);
      LOCK.notifyAll();
      return size;
    }
  }

  public static int PPCS_Close(int handle) {
    synchronized (LOCK) {
      return close(handle);
    }
  }

  public static int PPCS_ForceClose(int handle) {
    return PPCS_Close(handle);
  }

  private static int state(int handle) {
    Session s = sessions.get(handle);
    return s == null ? ERROR_PPCS_INVALID_SESSION_HANDLE : s.closed;
  }

  private static int close(int handle) {
    Session s = sessions.get(handle);
    if (s == null) return ERROR_PPCS_INVALID_SESSION_HANDLE;
    if (s.closed == 0) {
      s.closed = ERROR_PPCS_SESSION_CLOSED_CALLED;
      s.toApp.clear();
      LOCK.notifyAll();
    }
    return ERROR_PPCS_SUCCESSFUL;
  }

  // ---- Device side, for tests: the camera/hub end of the link. ----

  /**
   * The newest handle the app opened for devId and has not closed, waiting up to timeoutMs for one;
   * -1 if none. A closed one is skipped: the app may not yet have reopened a link it closed before.
   */
  public static int deviceHandle(String devId, long timeoutMs) {
    long deadline = System.currentTimeMillis() + timeoutMs;
    synchronized (LOCK) {
      try {
        while (!handles.containsKey(devId) || state(handles.get(devId)) != 0) {
          long left = deadline - System.currentTimeMillis();
          if (left <= 0) return -1;
          LOCK.wait(left);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return -1;
      }
      return handles.get(devId);
    }
  }

  /** Queues bytes the app will get from PPCS_Read on this handle and channel. */
  public static void deviceQueue(int handle, int channel, byte[] data) {
    synchronized (LOCK) {
      Session s = sessions.get(handle);
      if (s == null) throw new IllegalArgumentException("no session " + handle);
      if (s.closed != 0) return;
      Session.pipe(s.toApp, channel).put(data, 0, data.length);
      LOCK.notifyAll();
    }
  }

  /**
   * Takes the oldest packet (one PPCS_Write call) the app sent on this handle and channel, waiting
   * up to timeoutMs for one; null if none came.
   */
  public static byte[] deviceTake(int handle, int channel, long timeoutMs) {
    long deadline = System.currentTimeMillis() + timeoutMs;
    synchronized (LOCK) {
      Session s = sessions.get(handle);
      if (s == null) return null;
      Pipe p = Session.pipe(s.fromApp, channel);
      try {
        while (p.chunks.isEmpty()) {
          long left = deadline - System.currentTimeMillis();
          if (left <= 0) return null;
          LOCK.wait(left);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return null;
      }
      byte[] c = p.chunks.removeFirst();
      p.size -= c.length;
      return c;
    }
  }

  /** The device ends the session: once the queued bytes are read, reads return SESSION_CLOSED_REMOTE. */
  public static void deviceClose(int handle) {
    synchronized (LOCK) {
      Session s = sessions.get(handle);
      if (s != null && s.closed == 0) {
        s.closed = ERROR_PPCS_SESSION_CLOSED_REMOTE;
        LOCK.notifyAll();
      }
    }
  }
}
