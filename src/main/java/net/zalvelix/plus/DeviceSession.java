/*
 * Keeps one PPCS session with a device and the worker threads that use it. connect starts
 * ConnectThread, which opens the handle and starts RecvIoCtrlThread; that reader answers the auth
 * challenge to get aesKey and passes decrypted control replies to DataCallback listeners.
 * startAV's StartAvThread waits for auth, then starts RecvAvDataThread, whose packets go by stream
 * type into queues for an H.264 decoder feeding BitmapConsumer listeners, a G.711 player and an
 * AVI recorder. Requests leave through sendIoCtrl and encryptPacket; clearing running ends the
 * loops, and disconnect or reset close the handle, join the workers and empty the per-device
 * lists.
 */
package net.zalvelix.plus;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Log;

import com.decoder.util.AESCodec;
import com.decoder.util.AviRecord;
import com.decoder.util.G711;
import com.decoder.util.H264Codec;
import com.p2p.pppp_api.AVFrameHead;
import com.p2p.pppp_api.AVIOCtrlHead;
import com.p2p.pppp_api.AVStreamIOHead;
import com.p2p.pppp_api.Ex_AuthHead;
import com.p2p.pppp_api.Ex_IOCTRLAVStream;
import com.p2p.pppp_api.Ex_IOCTRLPlayRecord;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_WiFly_Session;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import app.auth.AuthHelper;
import app.auth.LoginGate;
import network.NetworkChecker;
import listener.ResultListener;
import app.network.PushSubscribeTask;
import camera.control.AuthPresenter;
import camera.control.AuthPresenterImpl;
import net.zalvelix.signin.model.AuthUser;
import net.zalvelix.signin.model.Result;
import protocol.BasicRecord;
import protocol.BlockPayload;
import protocol.BufferRecord;
import protocol.CardRecord2;
import protocol.CardState;
import protocol.CommandMessage;
import protocol.ExtendedRecord;
import protocol.HeaderRecord;
import protocol.HeaderRecord3;
import protocol.LabelRecord;
import protocol.Message2;
import protocol.NamedRecord;
import protocol.PairWithValues;
import protocol.StatusRecord3;

/**
 * As a ResultListener, onResult acts on result codes 11 and 8 and onStatus does nothing; the
 * constructor builds cameraControl with this session.
 */
public class DeviceSession implements ResultListener
{
  /**
   * Static, so one switch covers every session: when false, startAudio, startIntercom and the
   * motion-alarm methods return -5000, and a StartAvThread dispatches status 2102 and stops
   * waiting.
   */
  public static boolean liveViewEnabled;
  /**
   * Static flag kept by startAudioTrack and closeAudioTrack: while one session's track is open,
   * startAudioTrack refuses in every session, and closeAudioTrack does nothing while it is false.
   */
  static boolean audioPlaying = false;
  /**
   * Process-wide recording flag: RecvAvDataThread reads it to decide whether to copy stream type 2
   * packets into recordFifo, and RecordThread uses it as its loop condition.
   */
  private static volatile boolean recording = false;
  /**
   * Lock shared by every session around the recording flag changes and the AviRecord open, write
   * and close calls, so only one AVI file is written at a time.
   */
  private static Object recordLock = new Object();
  private TimerTask pendingTask;
  private Timer pendingTimer;
  long userId = 0L;
  String userName = "";
  String deviceUid = "";
  int sessionState;
  /**
   * Starts at 99, becomes 99 again after a successful reply 11, 0 after a successful reply 8 and
   * 999 when either fails; 999 makes ConnectThread skip connecting, 100 and 101 choose addHost or
   * addIdleHost after auth, and its low byte goes into the record sent during the challenge.
   */
  public int deviceType;
  int lastError;
  int retryCount;
  String password;
  public int channelIndex;
  public String deviceName;
  public Bitmap snapshot;
  public String streamCodec;
  public String alias;
  public String location;
  public int quality;
  /**
   * UID that connect and ConnectThread use, copied from deviceUid by syncUid; connect does nothing
   * while it is empty, and its first three or four characters choose how ConnectThread connects.
   */
  String connectUid;
  public int camIndex;
  /**
   * Start position for playback, passed with camIndex and an action code to Ex_IOCTRLPlayRecord;
   * startAV sets it for mode 2 and zeroes it for mode 1.
   */
  long playbackTime;
  /**
   * 1 for live view and 3 for playback, set by startAV; it is also the PPCS channel
   * RecvAvDataThread reads, and playbackRecord and stopAV check it to choose playback or live
   * requests.
   */
  byte streamType;
  /**
   * Last status this session broadcast, starting at 2100; RecvIoCtrlThread keeps an existing 2107
   * or 2108 instead of replacing it with 2106 on timeout, remote close or own close.
   */
  int statusCode;
  /**
   * Connection mode PPCS_Check reports after connecting, -1 until then; PlayVideoThread sends it
   * along with each status 65536.
   */
  int sessionMode;
  /**
   * Milliseconds ConnectThread sleeps before connecting; 0 or less means no wait.
   */
  int connectDelay;
  /**
   * Counts type 12 replies that carried at least 24 payload bytes.
   */
  int ioCtrlCount;
  /**
   * These three are set from payload bytes 0, 1 and 2 of a type 18 reply, any non-zero byte
   * meaning true, and cleared when setOnOff is called with defaultvalue true.
   */
  boolean emailAlarm;
  boolean eventAlarm;
  boolean motionAlarm;
  boolean notifyEnabled;
  /**
   * Rolling XOR keys for outgoing control (stream type 4) and frame (stream type 3) packets;
   * encryptPacket writes the current key into each packet and derives the next one from it, so
   * every such packet sent changes the key.
   */
  byte ioCtrlXorKey;
  byte frameXorKey;
  /**
   * PPCS session handle, -1 when no session is open; every send path checks it, and ConnectThread
   * sets it from PPCS_Connect or PPCS_ConnectByServer.
   */
  int sessionHandle;
  /**
   * Session key: zeroed at each connect attempt and filled during auth (auth type 3) by decrypting
   * the device's block with the password; encryptPacket and decryptPacket pass it with key length
   * 16.
   */
  byte[] aesKey;
  /**
   * sessionReady becomes true only once the session key is decrypted and gates every socket-4
   * send; authDone marks that some auth result arrived and releases StartAvThread; running is the
   * shared stop flag of the worker loops.
   */
  volatile boolean sessionReady;
  volatile boolean authDone;
  volatile boolean running;
  /**
   * Per-session output track, opened by startAudioTrack when PlayAudioThread pops its first chunk
   * and released by closeAudioTrack.
   */
  private AudioTrack audioTrack;
  public BlockPayload pppoeInfo;
  /**
   * Each listener list is guarded by synchronizing on the list itself; dispatch, add, remove and
   * trim all take that lock, so callbacks run with it held, on the worker thread that dispatched
   * them.
   */
  private LinkedList<BitmapConsumer> frameListeners;
  private LinkedList<DataCallback> dataListeners;
  /**
   * Each worker field is null while its thread is not running; ConnectThread, StartAvThread and
   * RecvAvDataThread null their own field on exit, and the start methods use a null check to avoid
   * starting a second copy.
   */
  private ConnectThread connectThread;
  private StartAvThread startThread;
  private RecvAvDataThread recvAvThread;
  private RecvIoCtrlThread recvIoCtrlThread;
  private PlayAudioThread playAudioThread;
  private PlayVideoThread playVideoThread;
  private IntercomThread intercomThread;
  private RecordThread recordThread;
  /**
   * Loop flag of IntercomThread; the thread sets it when it starts and stopIntercomThread clears
   * it.
   */
  volatile boolean intercomActive;
  /**
   * Queues between RecvAvDataThread and its consumers: videoFifo receives stream type 3 packets
   * and is drained by PlayAudioThread, audioFifo receives stream type 2 packets and is drained by
   * PlayVideoThread's decoder, and recordFifo gets a copy of each type 2 packet while recording.
   */
  private ByteChunkQueue videoFifo;
  private ByteChunkQueue audioFifo;
  private ByteChunkQueue recordFifo;
  public int mainCount;
  public int subCount;
  public int pendingCount;
  public int idleCount;
  public int staleCount;
  public int liveCount;
  public int closedCount;
  public int alarmCount;
  public int motionCount;
  public int playbackCount;
  public int downloadCount;
  public List<CardRecord2> mainChannels;
  public List<CardRecord2> subChannels;
  public List<CardRecord2> pendingChannels;
  public List<CardRecord2> closedChannels;
  public List<CardRecord2> idleChannels;
  public List<CardRecord2> staleChannels;
  public List<CardRecord2> liveChannels;
  public List<CardRecord2> liveSubChannels;
  public List<CardRecord2> recordChannels;
  public List<CardRecord2> alarmChannels;
  public List<CardRecord2> motionChannels;
  public List<CardRecord2> playbackChannels;
  public List<CardRecord2> downloadChannels;
  public List<CardRecord2> snapshotChannels;
  public Vector<CommandMessage> groupInfos;
  public List<CardState> sceneItems;
  public List<CardState> pendingScenes;
  public List<Message2> eventItems;
  /**
   * reset and disconnect clear authFlagC to authFlagH but leave authFlagA and authFlagB as they
   * are.
   */
  public boolean authFlagA;
  public boolean authFlagB;
  public boolean authFlagC;
  public boolean authFlagD;
  public boolean authFlagE;
  public boolean authFlagF;
  public boolean authFlagG;
  public boolean authFlagH;
  public List<CardRecord2> cacheChannels;
  public List<CardRecord2> queuedChannels;
  public List<CardRecord2> retryChannels;
  public List<CardRecord2> timedChannels;
  public List<CardRecord2> doneChannels;
  public List<CardRecord2> failedChannels;
  public List<CardRecord2> readyChannels;
  public List<CardRecord2> busyChannels;
  public List<CardRecord2> waitingChannels;
  public List<CardRecord2> syncChannels;
  public List<CardRecord2> resumeChannels;
  public List<CardRecord2> listenChannels;
  public List<CardRecord2> pollChannels;
  public List<CardRecord2> queryChannels;
  public List<CardRecord2> notifyChannels;
  public List<CardRecord2> pushChannels;
  /**
   * Zeroed together with the role lists in clearRoleLists.
   */
  public int cardType16Count, cardType19Count, cardType20Count;
  // Lists by role that the voice screens read. The alarm zones (reply 202,
  // IPCSettingAlarm.parseAlarmZones) fill ioStates and guardStates; for the others no reader says
  // which devices they hold, so they stay empty (the smart-device list, reply 117, fills the
  // channel lists above: IPCSettingSwitch.parseSmartDevices).
  public List<CardRecord2> primaryStations = new ArrayList<>(), secondaryStations = new ArrayList<>(),
      pirSensors = new ArrayList<>(), sirens = new ArrayList<>(), auxChannels = new ArrayList<>(),
      devices = new ArrayList<>(), groupChannels = new ArrayList<>(), linkedChannels = new ArrayList<>(),
      remoteChannels = new ArrayList<>(), standbyChannels = new ArrayList<>(), extraChannels = new ArrayList<>();
  public List<CardState> ioStates = new ArrayList<>(), guardStates = new ArrayList<>(), deviceStates = new ArrayList<>();
  // State ActivitySmartHome keeps per device: the RFID it read, the security password and mode,
  // and whether listening is on.
  public String rfid;
  public String securityPassword;
  public int securityMode;
  public boolean isListening;
  public List<NamedRecord> recordItems;
  StatusRecord3 smartConfig;
  public int frameRate;
  public int bitRate;
  public int maxFrameSize;
  public List<LabelRecord> taskList;
  public int brightness;
  public int contrast;
  public int saturation;
  /**
   * In this class the fields from sdFreeSpace to scheduleConfig are set only by loadSortOrders,
   * which puts one view mode's sort order in each byte array and that mode's database row id in
   * each long.
   */
  public long sdFreeSpace;
  public byte[] sdCardInfo;
  public long sdTotalSpace;
  public byte[] timeZoneInfo;
  public long wifiTime;
  public byte[] wifiInfo;
  public long motionTime;
  public byte[] motionConfig;
  public long alarmTime;
  public byte[] alarmConfig;
  public long scheduleTime;
  public byte[] scheduleConfig;
  /**
   * Set from the first payload byte of a type 300 reply before the reply is dispatched.
   */
  public int ledState;
  Map<Integer, Integer> cmdCache;
  Map<Integer, Integer> statusCache;
  /**
   * Keys 2 and 4 of featureFlags default to 1 here and are restored after reset or disconnect
   * empties the map, so readers find them after those calls; the other three maps are only cleared
   * in this class.
   */
  Map<Integer, Integer> featureFlags;
  Map<Integer, Integer> settingCache;
  /**
   * deviceInfo is replaced by each type 6 reply of 56 or more bytes and alarmSettings by each type
   * 219 reply of 52 or more bytes.
   */
  public HeaderRecord deviceInfo;
  public HeaderRecord3 alarmSettings;
  public PairWithValues cameraStatus;
  public ExtendedRecord deviceSettings;
  /**
   * Running byte count added to in readAvData.
   */
  int totalBytesRead;
  private int pendingIoCtrl;
  private boolean intercomOn;
  AuthPresenter cameraControl;
  /**
   * Users keyed by mobile number; addAuthUser keeps at most one entry per number.
   */
  public List<AuthUser> authUsers;
  private Application app;

  public DeviceSession(Application application)
  {
    this.sessionState = 1;
    this.deviceType = 99;
    this.lastError = -1;
    this.retryCount = 0;
    this.password = "";
    this.channelIndex = 0;
    this.deviceName = "";
    this.snapshot = null;
    this.streamCodec = "c";
    this.alias = "";
    this.location = "";
    this.quality = 0;
    this.connectUid = "";
    this.camIndex = 0;
    this.playbackTime = 0L;
    this.streamType = 1;
    this.statusCode = 2100;
    this.sessionMode = -1;
    this.connectDelay = 0;
    this.ioCtrlCount = 0;
    this.emailAlarm = false;
    this.eventAlarm = false;
    this.motionAlarm = false;
    this.notifyEnabled = true;
    this.ioCtrlXorKey = 2;
    this.frameXorKey = 3;
    this.sessionHandle = -1;
    this.aesKey = new byte[32];
    this.sessionReady = false;
    this.authDone = false;
    this.running = false;
    this.audioTrack = null;
    this.pppoeInfo = new BlockPayload();
    this.frameListeners = new LinkedList<>();
    this.dataListeners = new LinkedList<>();
    this.connectThread = null;
    this.startThread = null;
    this.recvAvThread = null;
    this.recvIoCtrlThread = null;
    this.playAudioThread = null;
    this.playVideoThread = null;
    this.intercomThread = null;
    this.recordThread = null;
    this.intercomActive = false;
    this.videoFifo = new ByteChunkQueue();
    this.audioFifo = new ByteChunkQueue();
    this.recordFifo = new ByteChunkQueue();
    this.mainCount = 0;
    this.subCount = 0;
    this.pendingCount = 0;
    this.idleCount = 0;
    this.staleCount = 0;
    this.liveCount = 0;
    this.closedCount = 0;
    this.alarmCount = 0;
    this.motionCount = 0;
    this.playbackCount = 0;
    this.downloadCount = 0;
    this.mainChannels = new ArrayList<>();
    this.subChannels = new ArrayList<>();
    this.pendingChannels = new ArrayList<>();
    this.closedChannels = new ArrayList<>();
    this.idleChannels = new ArrayList<>();
    this.staleChannels = new ArrayList<>();
    this.liveChannels = new ArrayList<>();
    this.liveSubChannels = new ArrayList<>();
    this.recordChannels = new ArrayList<>();
    this.alarmChannels = new ArrayList<>();
    this.motionChannels = new ArrayList<>();
    this.playbackChannels = new ArrayList<>();
    this.downloadChannels = new ArrayList<>();
    this.snapshotChannels = new ArrayList<>();
    this.groupInfos = new Vector<>();
    this.sceneItems = new ArrayList<>();
    this.pendingScenes = new ArrayList<>();
    this.eventItems = new ArrayList<>();
    this.authFlagA = false;
    this.authFlagB = false;
    this.authFlagC = false;
    this.authFlagD = false;
    this.authFlagE = false;
    this.authFlagF = false;
    this.authFlagG = false;
    this.authFlagH = false;
    this.cacheChannels = new ArrayList<>();
    this.queuedChannels = new ArrayList<>();
    this.retryChannels = new ArrayList<>();
    this.timedChannels = new ArrayList<>();
    this.doneChannels = new ArrayList<>();
    this.failedChannels = new ArrayList<>();
    this.readyChannels = new ArrayList<>();
    this.busyChannels = new ArrayList<>();
    this.waitingChannels = new ArrayList<>();
    this.syncChannels = new ArrayList<>();
    this.resumeChannels = new ArrayList<>();
    this.listenChannels = new ArrayList<>();
    this.pollChannels = new ArrayList<>();
    this.queryChannels = new ArrayList<>();
    this.notifyChannels = new ArrayList<>();
    this.pushChannels = new ArrayList<>();
    this.recordItems = new ArrayList<>();
    this.smartConfig = null;
    this.frameRate = 0;
    this.bitRate = 0;
    this.maxFrameSize = 64;
    this.taskList = new ArrayList<>();
    this.brightness = 0;
    this.contrast = 0;
    this.saturation = 0;
    this.sdFreeSpace = 0L;
    this.sdCardInfo = null;
    this.sdTotalSpace = 0L;
    this.timeZoneInfo = null;
    this.wifiTime = 0L;
    this.wifiInfo = null;
    this.motionTime = 0L;
    this.motionConfig = null;
    this.alarmTime = 0L;
    this.alarmConfig = null;
    this.scheduleTime = 0L;
    this.scheduleConfig = null;
    this.ledState = 0;
    this.cmdCache = new HashMap<>();
    this.statusCache = new HashMap<>();
    this.featureFlags = new HashMap<>();
    this.settingCache = new HashMap<>();
    this.deviceInfo = null;
    this.alarmSettings = null;
    this.cameraStatus = null;
    this.deviceSettings = null;
    this.totalBytesRead = 0;
    this.pendingIoCtrl = 0;
    this.intercomOn = false;
    this.cameraControl = null;
    this.authUsers = new ArrayList<>();
    this.app = application;
    // cameraControl was set to null just above, so an AuthPresenterImpl is always created here,
    // with this session and ActivityMain.instance.
    if (this.cameraControl == null) {
      this.cameraControl = new AuthPresenterImpl(this, ActivityMain.instance);
    }
    // featureFlags is new and empty here, so keys 2 and 4 always start at 1; reset and disconnect
    // repeat these checks after clearing the map.
    if (this.featureFlags.get(Integer.valueOf(2)) == null) {
      this.featureFlags.put(Integer.valueOf(2), Integer.valueOf(1));
    }
    if (this.featureFlags.get(Integer.valueOf(4)) == null) {
      this.featureFlags.put(Integer.valueOf(4), Integer.valueOf(1));
    }
  }

  /**
   * Static teardown of the PPCS library and the AES codec; returns only the PPCS_DeInitialize
   * result.
   */
  public static int deinitNetwork()
  {
    int ret = PPCS_APIs.PPCS_DeInitialize();
    AESCodec.AES_Deinit();
    return ret;
  }

  /**
   * Static setup of the PPCS library with a fixed init string and of the AES codec; the
   * PPCS_Initialize result is returned and AES_Init's is not checked.
   */
  public static int initNetwork()
  {
    int ret = 0;
    ret = PPCS_APIs.PPCS_Initialize("CAACEIAGLPJLDOJFBNGFAKEMCBMJHFIOGPBKELBKCANGPIPAHMAPHAOICOLNMLKAEIJCLDHGPJMLGPFPILMDJGBOJHPAEICAFJDDGAACNGLJEADNAL".getBytes());
    AESCodec.AES_Init();

    return ret;
  }

  private boolean isBlank(String str) {
    return (str == null) || (str.length() == 0);
  }

  /**
   * Frames a payload as stream type 3 and writes it on PPCS channel 0; IntercomThread uses it for
   * each encoded audio block with cmdCode 2. The packet is a 4-byte length field holding size +
   * 16, a 16-byte head and the payload from byte 20, so a 160-byte block gives a 180-byte packet.
   * A null cmd writes nothing and returns -1; otherwise the PPCS_Write result comes back.
   */
  private int writeCmdPacket(int sessionHandle, byte[] cmd, int size, byte cmdCode)
  {
    int chunkSize = 4;
    int CMD_HEAD_SIZE = 16;
    int PACKET_HEADER_SIZE = size + chunkSize + CMD_HEAD_SIZE;
    byte[] packet = new byte[PACKET_HEADER_SIZE];
    Arrays.fill(packet, (byte)0);
    System.arraycopy(ByteConverter.intToBytes(size + 16), 0, packet, 0, 4);
    // Byte 3 of the length field carries the stream type, as sendIoCtrl does with socketId, and
    // encryptPacket reads it to pick the frame XOR key.
    packet[3] = 3;
    if (cmd != null) {
      // Head byte 0 is set to 0xFF, byte 1 to 4 and byte 3 to cmdCode, and head bytes 8 to 11 hold
      // the payload size; packet byte 8 stays free for the XOR key encryptPacket writes there.
      packet[4] = -1;
      packet[5] = 4;
      packet[7] = cmdCode;
      System.arraycopy(ByteConverter.intToBytes(size), 0, packet, 
        12, 4);
      System.arraycopy(cmd, 0, packet, 20, size);
      // Encryption has to follow the copy, because it XORs the payload in place and then replaces
      // the 16 head bytes with their AES form.
      encryptPacket(packet, PACKET_HEADER_SIZE);
      int ret = PPCS_APIs.PPCS_Write(sessionHandle, (byte)0, packet, PACKET_HEADER_SIZE);
      return ret;
    }
    return -1;
  }

  /**
   * Builds one request and writes it on PPCS channel 2, returning the PPCS_Write result, -5000 for
   * a negative size or ioType, or -5001 when the session is not ready. Socket 1 is the auth path:
   * it is allowed before sessionReady and sent unencrypted, while any other socket needs
   * sessionReady and goes through encryptPacket. In this class only doAuth uses socket 1; every
   * other call uses 4.
   */
  private int sendIoCtrl(int sessionHandle, int ioType, byte[] cmd, int size, int socketId) {
    if ((size < 0) || (ioType < 0)) {
      return -5000;
    }
    if ((socketId != 1) && (!this.sessionReady)) {
      return -5001;
    }
    int CMD_HEAD_SIZE = 16;
    int DATA_OFFSET = 4;
    int headerSize = size + DATA_OFFSET + CMD_HEAD_SIZE;
    byte[] packet = new byte[headerSize];
    Arrays.fill(packet, (byte)0);
    // The length field holds size + 16 and its byte 3 is then replaced by socketId, so the
    // receiver learns the stream type from the same four bytes.
    System.arraycopy(ByteConverter.intToBytes(size + 16), 0, packet, 0, 4);
    packet[3] = (byte)socketId;
    // ioType and size are stored little-endian in 16 bits each, so ioType 299 becomes 0x2B, 0x01
    // and a size above 65535 keeps only its low 16 bits in the head; with a null cmd the size
    // bytes stay 0 and nothing is copied.
    packet[4] = (byte)ioType;
    packet[5] = (byte)(ioType >>> 8);
    if (cmd != null) {
      packet[6] = (byte)size;
      packet[7] = (byte)(size >>> 8);
      System.arraycopy(cmd, 0, packet, 20, size);
    }

    if (socketId != 1) {
      encryptPacket(packet, headerSize);
    }
    return PPCS_APIs.PPCS_Write(sessionHandle, (byte)2, packet, headerSize);
  }

  /**
   * Calls update on each frame listener with a code and two values whose meaning depends on the
   * code: 65536 carries the online count and session mode, 65537 width and height, 65538 the
   * pushed camera index, and the 2100-range codes a handle, read result or 0.
   */
  private void dispatchStatus(int ecode, int sessionHandle, int mode)
  {
    synchronized (this.frameListeners) {
      for (int i = 0; i < this.frameListeners.size(); i++) {
        this.frameListeners.get(i).update(ecode, this, sessionHandle, mode);
      }
    }
  }

  /**
   * PlayVideoThread hands over the same Bitmap object for every frame and overwrites it with the
   * next one, so a listener that keeps a frame must copy it.
   */
  private void dispatchSnapshot(Bitmap bitmap)
  {
    synchronized (this.frameListeners) {
      for (int i = 0; i < this.frameListeners.size(); i++) {
        this.frameListeners.get(i).consume(bitmap);
      }
    }
  }

  /**
   * The type is a control reply type, or 22 for a failed connect with the status code as four
   * bytes, or 101 for a lost session; type 18 arrives with a null payload.
   */
  private void dispatchData(int dataType, byte[] payload)
  {
    synchronized (this.dataListeners) {
      for (int i = 0; i < this.dataListeners.size(); i++) {
        this.dataListeners.get(i).onDataReceived(dataType, this, payload);
      }
    }
  }

  /**
   * Stops the workers one by one, each stop waiting in join until its thread exits, then waits for
   * a ConnectThread still running. RecvIoCtrlThread's stop clears running, which also ends the
   * receive and playback loops stopped after it; its reader blocks in PPCS_Read with timeout -1,
   * and reset and disconnect close the handle before calling this so that read can return.
   */
  private synchronized void stopWorkers() {
    if (this.startThread != null) {
      this.startThread.stopStartAv();
      this.startThread = null;
    }
    if (this.recvIoCtrlThread != null) {
      this.recvIoCtrlThread.stopRecvIoCtrl();
      this.recvIoCtrlThread = null;
    }
    if (this.recvAvThread != null) {
      this.recvAvThread.stopRecvAv();
      this.recvAvThread = null;
    }
    if (this.playVideoThread != null) {
      this.playVideoThread.stopVideoPlayback();
      this.playVideoThread = null;
    }
    if (this.playAudioThread != null) {
      this.playAudioThread.stopAudioPlayback();
      this.playAudioThread = null;
    }
    try {
      if ((this.connectThread != null) && (this.connectThread.isAlive()))
        try {
          this.connectThread.join();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
    }
    catch (NullPointerException e) {
    }
    this.connectThread = null;
  }

  /**
   * Static accessors for the recording flag; setRecording takes no lock, and RecordThread calls it
   * when it starts and when it is stopped.
   */
  static boolean isRecording()
  {
    return recording;
  }

  static Object getRecordLock()
  {
    return recordLock;
  }

  static void setRecording(boolean record)
  {
    recording = record;
  }

  /**
   * Searches live, live-sub, main, sub, pending, record, idle and stale channels in that order and
   * returns the first card whose serial equals bin, so a serial present in two lists resolves to
   * the earlier list; null when none matches. The other channel lists are not searched.
   */
  public CardRecord2 findChannel(int bin) {
    for (CardRecord2 info : this.liveChannels) {
      if (info.getSerial() == bin) {
        return info;
      }
    }
    for (CardRecord2 info : this.liveSubChannels) {
      if (info.getSerial() == bin) {
        return info;
      }
    }

    for (CardRecord2 info : this.mainChannels) {
      if (info.getSerial() == bin) {
        return info;
      }
    }
    for (CardRecord2 info : this.subChannels) {
      if (info.getSerial() == bin) {
        return info;
      }
    }
    for (CardRecord2 info : this.pendingChannels) {
      if (info.getSerial() == bin) {
        return info;
      }
    }

    for (CardRecord2 info : this.recordChannels) {
      if (info.getSerial() == bin) {
        return info;
      }
    }
    for (CardRecord2 info : this.idleChannels) {
      if (info.getSerial() == bin) {
        return info;
      }
    }
    for (CardRecord2 info : this.staleChannels) {
      if (info.getSerial() == bin) {
        return info;
      }
    }
    return null;
  }

  /**
   * Tears the session down only when a handle is open: closes it, joins the workers, then empties
   * the per-device lists and zeroes their counters so the next connection starts from nothing.
   * Unlike disconnect it sends no stop requests, clears and nulls the entries of the cards in most
   * lists, and does nothing at all when the handle is already -1.
   */
  public void reset()
  {
    if (this.sessionHandle < 0) {
      return;
    }
    // Closing before stopWorkers lets RecvIoCtrlThread's blocking read return, so its join can
    // finish.
    PPCS_APIs.PPCS_Close(this.sessionHandle);
    stopWorkers();

    // Set to -1 once the workers are stopped, so no later send uses the closed handle.
    this.sessionHandle = -1;

    for (CardRecord2 i : this.mainChannels) {
      // A card's entries are cleared and set to null before the list is emptied, so any other
      // holder of the card sees no entries.
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.mainChannels.clear();
    this.mainCount = 0;

    for (CardRecord2 i : this.subChannels) {
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.subChannels.clear();
    this.subCount = 0;

    for (CardRecord2 i : this.pendingChannels) {
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.pendingChannels.clear();
    this.pendingCount = 0;

    for (CardRecord2 i : this.closedChannels) {
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.closedChannels.clear();

    for (CardRecord2 i : this.queryChannels) {
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.queryChannels.clear();
    this.closedCount = 0;

    for (CardRecord2 i : this.listenChannels)
    {
    }

    this.listenChannels.clear();

    for (CardRecord2 i : this.notifyChannels)
    {
    }

    this.notifyChannels.clear();

    // Poll cards are reset through clearSlots instead of through their entries.
    for (CardRecord2 i : this.pollChannels) {
      i.clearSlots();
    }
    this.pollChannels.clear();

    for (CardRecord2 i : this.pushChannels)
    {
    }

    this.pushChannels.clear();

    for (NamedRecord i : this.recordItems)
    {
    }

    this.recordItems.clear();

    for (CardRecord2 i : this.liveChannels) {
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.liveChannels.clear();
    this.idleCount = 0;

    for (CardRecord2 i : this.liveSubChannels) {
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.liveSubChannels.clear();
    this.liveCount = 0;

    for (CardRecord2 i : this.recordChannels) {
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.recordChannels.clear();
    this.staleCount = 0;

    for (CardRecord2 i : this.alarmChannels) {
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.alarmChannels.clear();
    this.alarmCount = 0;

    for (CardRecord2 i : this.motionChannels) {
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.motionChannels.clear();
    this.motionCount = 0;

    for (CardRecord2 i : this.snapshotChannels) {
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.snapshotChannels.clear();
    this.downloadCount = 0;

    for (CardRecord2 i : this.playbackChannels) {
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.playbackChannels.clear();
    this.playbackCount = 0;

    for (CardRecord2 i : this.downloadChannels) {
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.downloadChannels.clear();

    for (CommandMessage line : this.groupInfos)
    {
    }

    this.groupInfos.clear();

    for (CardState i : this.sceneItems)
    {
    }

    this.sceneItems.clear();
    // authFlagA and authFlagB keep their values across reset.
    this.authFlagE = false;
    this.authFlagD = false;
    this.authFlagC = false;
    this.authFlagH = false;
    this.authFlagG = false;
    this.authFlagF = false;

    for (CardState i : this.pendingScenes)
    {
    }

    this.pendingScenes.clear();

    for (Message2 i : this.eventItems)
    {
    }

    this.eventItems.clear();

    for (CardRecord2 i : this.cacheChannels) {
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.cacheChannels.clear();

    for (CardRecord2 i : this.queuedChannels)
    {
    }

    this.queuedChannels.clear();

    for (CardRecord2 i : this.retryChannels) {
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.retryChannels.clear();

    for (CardRecord2 i : this.timedChannels) {
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.timedChannels.clear();

    for (CardRecord2 i : this.doneChannels) {
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.doneChannels.clear();

    for (CardRecord2 i : this.failedChannels) {
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.failedChannels.clear();

    for (CardRecord2 i : this.readyChannels) {
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.readyChannels.clear();

    for (CardRecord2 i : this.busyChannels) {
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.busyChannels.clear();

    for (CardRecord2 i : this.waitingChannels) {
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.waitingChannels.clear();

    for (CardRecord2 i : this.syncChannels) {
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.syncChannels.clear();

    for (CardRecord2 i : this.resumeChannels) {
      if (i.entries != null) {
        for (BufferRecord buf : i.entries)
        {
        }
        i.entries.clear();
        i.entries = null;
      }
    }

    this.resumeChannels.clear();

    for (CardRecord2 i : this.idleChannels)
    {
    }

    this.idleChannels.clear();

    for (CardRecord2 i : this.staleChannels)
    {
    }

    this.staleChannels.clear();

    for (LabelRecord f : this.taskList)
    {
    }

    this.taskList.clear();
    // The role lists and their type counters go through clearRoleLists, which disconnect shares.
    clearRoleLists();
    this.cmdCache.clear();
    this.statusCache.clear();
    this.featureFlags.clear();
    this.settingCache.clear();
    // featureFlags was just emptied, so these checks always restore keys 2 and 4 to 1, as the
    // constructor does.
    if (this.featureFlags.get(Integer.valueOf(2)) == null) {
      this.featureFlags.put(Integer.valueOf(2), Integer.valueOf(1));
    }
    if (this.featureFlags.get(Integer.valueOf(4)) == null)
      this.featureFlags.put(Integer.valueOf(4), Integer.valueOf(1));
  }

  /**
   * Empties the fourteen role lists, eleven of cards and three of card states, and zeroes the
   * three card-type counters; a new role list has to be added here or it keeps the previous
   * device's data across reconnects.
   */
  private void clearRoleLists() {
    for (List<?> l : Arrays.asList(this.primaryStations, this.secondaryStations, this.pirSensors, this.sirens,
        this.auxChannels, this.devices, this.groupChannels, this.linkedChannels, this.remoteChannels,
        this.standbyChannels, this.extraChannels, this.ioStates, this.guardStates, this.deviceStates)) {
      l.clear();
    }
    this.cardType16Count = 0;
    this.cardType19Count = 0;
    this.cardType20Count = 0;
  }

  /**
   * connect returns early while connectUid is blank, so this has to run after deviceUid is set and
   * before connect; it also reloads this device's sort orders.
   */
  public void syncUid()
  {
    this.connectUid = this.deviceUid;
    loadSortOrders();
  }

  /**
   * The sort page's (SceneSortPanel) order of each view mode: this device's TabSettingSortWS row
   * with set_id = the mode holds it as data, one item type a byte, and its _id is the row
   * SceneSortPanel.saveData updates. A mode without a row gets one in the natural order (0, 1, 2, ...).
   */
  private void loadSortOrders()
  {
    // Item count of each view mode, indexed by set_id; a mode with no row gets a default order of
    // that length, for example mode 3 gets the bytes 0, 1, 2, 3.
    int[] sizes = { 13, 13, 8, 4, 5, 10 };
    byte[][] orders = new byte[6][];
    long[] ids = new long[6];
    try {
      CameraDatabase db = new CameraDatabase(this.app);
      // The cursor is read as column 0 the row id, column 1 the device uid, column 2 the mode
      // index and column 3 the blob; rows of other devices are skipped, and a later row with the
      // same mode replaces an earlier one.
      Cursor c = db.querySortSettings();
      while (c.moveToNext()) {
        if (this.deviceUid.equals(c.getString(1))) {
          ids[c.getInt(2)] = c.getLong(0);
          orders[c.getInt(2)] = c.getBlob(3);
        }
      }
      c.close();
      db.close();
      // Each missing mode is inserted at once, and the id insertSortSetting returns becomes the
      // row that later saves update.
      for (int i = 0; i < 6; i++) {
        if (orders[i] != null) continue;
        orders[i] = new byte[sizes[i]];
        for (int j = 0; j < sizes[i]; j++) orders[i][j] = (byte)j;
        ContentValues row = new ContentValues();
        row.put("dev_id", this.deviceUid);
        row.put("set_id", Integer.valueOf(i));
        row.put("data", orders[i]);
        ids[i] = CameraDatabase.insertSortSetting(this.app, row);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Mode 0 lands in sdCardInfo and sdFreeSpace, 1 in timeZoneInfo and sdTotalSpace, 2 in
    // motionConfig and motionTime, 3 in alarmConfig and alarmTime, 4 in wifiInfo and wifiTime, and
    // 5 in scheduleConfig and scheduleTime.
    this.sdCardInfo = orders[0];
    this.sdFreeSpace = ids[0];
    this.timeZoneInfo = orders[1];
    this.sdTotalSpace = ids[1];
    this.motionConfig = orders[2];
    this.motionTime = ids[2];
    this.alarmConfig = orders[3];
    this.alarmTime = ids[3];
    this.wifiInfo = orders[4];
    this.wifiTime = ids[4];
    this.scheduleConfig = orders[5];
    this.scheduleTime = ids[5];
  }

  /**
   * Starts the playback thread if none runs, then asks for stream audio on camIndex with request 3
   * and returns the send result; -5000 without a handle or with live view off. PlayAudioThread
   * waits until 25 chunks are queued before it opens the output track.
   */
  public int startAudio()
  {
    if (this.sessionHandle < 0) {
      return -5000;
    }
    if (!liveViewEnabled) {
      return -5000;
    }
    Log.v("audioStart", "audioStart");

    if (this.playAudioThread == null) {
      this.playAudioThread = new PlayAudioThread();
      this.playAudioThread.start();
    }

    Ex_IOCTRLAVStream stIO = new Ex_IOCTRLAVStream(this.camIndex);
    byte[] data = stIO.getBytes();
    return sendIoCtrl(this.sessionHandle, 3, data, data.length, 4);
  }

  /**
   * Sends request 4 for camIndex, then stops the playback thread, which waits for it to exit and
   * drains its queue; returns the send result, or -5000 without a handle or with a negative
   * camIndex.
   */
  public int stopAudio() {
    Log.v("audioStop", "audioStop");

    if (this.sessionHandle < 0) {
      return -5000;
    }
    if (this.camIndex < 0) {
      return -5000;
    }
    Ex_IOCTRLAVStream stIO = new Ex_IOCTRLAVStream(this.camIndex);
    byte[] data = stIO.getBytes();
    int ret = sendIoCtrl(this.sessionHandle, 4, data, data.length, 4);

    if (this.playAudioThread != null) {
      this.playAudioThread.stopAudioPlayback();
      this.playAudioThread = null;
    }
    return ret;
  }

  public void clearAuthUsers()
  {
    if (!this.authUsers.isEmpty()) {
      for (AuthUser a : this.authUsers)
      {
      }
      this.authUsers.clear();
    }
  }

  /**
   * Removes the first user whose mobile equals the argument; addAuthUser keeps numbers unique, so
   * there is at most one.
   */
  public void removeAuthUser(String mobile) {
    Iterator<AuthUser> iter = this.authUsers.iterator();
    while (iter.hasNext()) {
      AuthUser a = iter.next();
      if (a.mobile.equals(mobile)) {
        iter.remove();
        break;
      }
    }
  }

  /**
   * An existing entry keeps its earlier ecode, so adding the same number again with a new code
   * changes nothing.
   */
  public void addAuthUser(String mobile, int ecode) {
    Iterator<AuthUser> iter = this.authUsers.iterator();
    boolean exist = false;
    while (iter.hasNext()) {
      AuthUser a = iter.next();
      if (a.mobile.equals(mobile)) {
        exist = true;
        break;
      }
    }
    if (!exist) {
      AuthUser a = new AuthUser(mobile, ecode);
      this.authUsers.add(a);
    }
  }

  /**
   * Stops, flushes and releases this session's track while the static audioPlaying flag is set,
   * then clears the flag. Stop and flush happen only in play state 3 (PLAYSTATE_PLAYING); a track
   * in another state is released directly. If stop throws, the method returns with the track kept
   * and the flag still set.
   */
  public synchronized void closeAudioTrack() {
    if (!audioPlaying) {
      return;
    }

    if (this.audioTrack != null) {
      if (this.audioTrack.getPlayState() == 3) {
        try {
          this.audioTrack.stop();
        } catch (IllegalStateException e) {
          e.printStackTrace();
          return;
        }

        this.audioTrack.flush();
      }
      this.audioTrack.release();
      this.audioTrack = null;
    }

    audioPlaying = false;
  }

  public int getPendingIoCtrl()
  {
    return this.pendingIoCtrl;
  }

  // Parses a hex string into bytes, storing them in reverse order.
  public byte[] hexToBytes(String hex)
  {
    // Expects an even number of upper-case hex digits; each pair fills the result from the end, so
    // "0A1B" gives the bytes 0x1B, 0x0A.
    byte[] result = new byte[hex.length() / 2];
    int len = hex.length();
    for (int i = 0; i < len; i += 2) {
      int nibble1 = "0123456789ABCDEF".indexOf(hex.charAt(i));
      int nibble2 = "0123456789ABCDEF".indexOf(hex.charAt(i + 1));
      int j = result.length - 1 - i / 2;
      result[j] = (byte)(nibble1 << 4 | nibble2);
    }
    return result;
  }

  /**
   * Opens and starts a streaming output track and raises the music stream volume to its maximum;
   * false when audioPlaying is already set, when no buffer size can be computed or when the
   * AudioTrack constructor rejects the arguments. PlayAudioThread calls it with 8000, 0, 1, giving
   * 8 kHz mono 16-bit PCM.
   */
  public synchronized boolean startAudioTrack(int samples, int stereo, int audioEnc)
  {
    if (audioPlaying) {
      return false;
    }

    // stereo 1 selects CHANNEL_OUT_STEREO (12) and anything else CHANNEL_OUT_MONO (4); audioEnc 1
    // selects ENCODING_PCM_16BIT (2) and anything else ENCODING_PCM_8BIT (3).
    int ChUsed = stereo == 1 ? 
      12 : 
      4;

    int format = audioEnc == 1 ? 
      2 : 
      3;

    int minSize = AudioTrack.getMinBufferSize(samples, ChUsed, format);
    // getMinBufferSize returns ERROR_BAD_VALUE (-2) or ERROR (-1) for an unsupported combination,
    // and then no track is created.
    if ((minSize == -2) || (minSize == -1)) {
      return false;
    }
    try
    {
      // Stream type 3 is STREAM_MUSIC and mode 1 is MODE_STREAM, so samples are pushed with write
      // calls; the volume change uses flag 4, FLAG_PLAY_SOUND.
      this.audioTrack = new AudioTrack(3, samples, ChUsed, format, minSize, 1);

      AudioManager aMgr = (AudioManager)wiflyhome.getAppContext()
        .getSystemService("audio");
      int max = aMgr.getStreamMaxVolume(3);
      aMgr.setStreamVolume(3, max, 4);
    }
    catch (IllegalArgumentException e)
    {
      e.printStackTrace();
      return false;
    }

    // audioPlaying is set only after play, so a rejected constructor leaves it false and a later
    // call can try again.
    this.audioTrack.play();
    audioPlaying = true;

    return true;
  }

  /**
   * Sends request 19 for camIndex and starts IntercomThread only when that send succeeds; -5000
   * without a handle, with live view off or while an intercom thread exists.
   */
  public int startIntercom()
  {
    if (this.sessionHandle < 0) {
      return -5000;
    }
    if (!liveViewEnabled) {
      return -5000;
    }
    if (this.intercomThread != null) {
      return -5000;
    }
    Ex_IOCTRLAVStream stIO = new Ex_IOCTRLAVStream(this.camIndex);
    byte[] data = stIO.getBytes();
    int ret = sendIoCtrl(this.sessionHandle, 19, data, data.length, 4);

    if (ret >= 0) {
      this.intercomThread = new IntercomThread();
      this.intercomThread.start();
    }
    return ret;
  }

  /**
   * Sends request 20, then stops IntercomThread; that stop sleeps 800 ms before clearing the loop
   * flag and joining, so this call blocks at least that long when a thread runs.
   */
  public int stopIntercom() {
    if (this.sessionHandle < 0) {
      return -5000;
    }

    Ex_IOCTRLAVStream stIO = new Ex_IOCTRLAVStream(this.camIndex);
    byte[] data = stIO.getBytes();
    int ret = sendIoCtrl(this.sessionHandle, 20, data, data.length, 4);

    if (this.intercomThread != null) {
      this.intercomThread.stopIntercomThread();
      this.intercomThread = null;
    }
    return ret;
  }

  /**
   * True as soon as a handle exists, before auth; sessionReady tells whether requests can be sent.
   */
  public boolean isConnected() {
    return this.sessionHandle >= 0;
  }

  public boolean isEventAlarm() {
    return this.eventAlarm;
  }

  /**
   * Drops listeners from the end until at most nHasData remain, a negative value counting as 0;
   * with five listeners and nHasData 2 the last three go.
   */
  public void trimDataQueue(int nHasData)
  {
    synchronized (this.dataListeners) {
      if (!this.dataListeners.isEmpty())
        while (this.dataListeners.size() > Math.max(nHasData, 0))
          this.dataListeners.removeLast();
    }
  }

  /**
   * Sends request 41 for camIndex and returns the send result, or -5000 without a handle or with
   * live view off; disableMotionAlarm does the same with request 42.
   */
  public int enableMotionAlarm()
  {
    if (this.sessionHandle < 0) {
      return -5000;
    }
    if (!liveViewEnabled) {
      return -5000;
    }

    Ex_IOCTRLAVStream stIO = new Ex_IOCTRLAVStream(this.camIndex);
    byte[] data = stIO.getBytes();
    int ret = sendIoCtrl(this.sessionHandle, 41, data, data.length, 4);

    return ret;
  }

  public int disableMotionAlarm()
  {
    if (this.sessionHandle < 0) {
      return -5000;
    }
    if (!liveViewEnabled) {
      return -5000;
    }

    Ex_IOCTRLAVStream stIO = new Ex_IOCTRLAVStream(this.camIndex);
    byte[] data = stIO.getBytes();
    int ret = sendIoCtrl(this.sessionHandle, 42, data, data.length, 4);

    return ret;
  }

  /**
   * Appends the listener unless it is null or already registered, so frames reach listeners in
   * registration order.
   */
  public void addFrameListener(BitmapConsumer listener)
  {
    synchronized (this.frameListeners) {
      if ((listener != null) && (!this.frameListeners.contains(listener))) {
        this.frameListeners.addLast(listener);
      }
    }
  }

  /**
   * Any existing occurrence is removed before appending, so registering a listener again moves it
   * to the end of the call order instead of adding a second copy.
   */
  public void addDataListener(DataCallback listener) {
    synchronized (this.dataListeners) {
      if ((listener != null) && (!this.dataListeners.isEmpty())) {
        for (int i = 0; i < this.dataListeners.size(); i++)
          if (this.dataListeners.get(i) == listener)
            this.dataListeners.remove(i);
      }
      if ((listener != null) && (!this.dataListeners.contains(listener))) {
        this.dataListeners.addLast(listener);
      }
    }
  }

  /**
   * Builds the payload from the password's hex digits in reversed byte order, then the first two
   * bytes of cmd and of cmd2, and sends it as request 4401 through sendIoCtrlRaw. A password
   * "0A1B" gives six bytes: 0x1B, 0x0A, cmd[0], cmd[1], cmd2[0], cmd2[1]. Both arrays need at
   * least two bytes, or the write throws IndexOutOfBoundsException.
   */
  public void sendPasswordCmd(String password, byte[] cmd, byte[] cmd2)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    byte[] pwd = hexToBytes(password);
    baos.write(pwd, 0, pwd.length);
    baos.write(cmd, 0, 2);
    baos.write(cmd2, 0, 2);
    sendIoCtrlRaw(4401, baos.toByteArray(), baos.toByteArray().length);
  }

  /**
   * Acts on result codes 11 and 8 only. On success it subscribes the device for push and stores
   * deviceType (99 for 11, 0 for 8) in the camera's database row; on failure it marks the device
   * 999, broadcasts 2112 or 2111, deletes the camera row and shows an alert. Database errors are
   * swallowed either way.
   */
  @Override
  public void onResult(int ecode, Result result)
  {
    int stat = result.getRet();
    String msg = result.getMsg();

    switch (ecode)
    {
    case 11:
      if (stat >= 0) {
        PushSubscribeTask pushTask = new PushSubscribeTask(ActivityMain.instance, this.deviceUid, 1);
        pushTask.execute(new Void[0]);
        this.deviceType = 99;
        try {
          CameraDatabase.setCameraReserv4(ActivityMain.instance, (int)this.userId, this.deviceType);
        } catch (Exception e) {
        }
      }
      else {
        // deviceType 999 with status 2112, or 2111 below, makes ConnectThread skip the connect
        // call for this device from now on.
        this.deviceType = 999;
        this.statusCode = 2112;
        dispatchStatus(2112, this.sessionHandle, 0);
        try {
          CameraDatabase.deleteCameraById(ActivityMain.instance, (int)this.userId);
        } catch (Exception e) {
        }
        MessageUtils.showAlertDialog(
          ActivityMain.instance, 
          "", 
          ActivityMain.instance.getString(R.string.txt_auth_new_failed), 
          ActivityMain.instance.getString(R.string.btn_ok));
      }

      break;
    case 8:
      if (stat >= 0) {
        PushSubscribeTask pushTask = new PushSubscribeTask(ActivityMain.instance, this.deviceUid, 1);
        pushTask.execute(new Void[0]);
        this.deviceType = 0;
        try {
          CameraDatabase.setCameraReserv4(ActivityMain.instance, (int)this.userId, this.deviceType);
        } catch (Exception e) {
        }
      }
      else {
        this.deviceType = 999;
        this.statusCode = 2111;
        dispatchStatus(2111, this.sessionHandle, 0);
        try {
          CameraDatabase.deleteCameraById(ActivityMain.instance, (int)this.userId);
        } catch (Exception e) {
        }
        MessageUtils.showAlertDialog(
          ActivityMain.instance, 
          "", 
          ActivityMain.instance.getString(R.string.txt_auth_new_failed), 
          ActivityMain.instance.getString(R.string.btn_ok));
      }

    }
  }

  /**
   * Moves the stream from camIndex to camIndexNext: request 2 for the old index, plus 4 when
   * stop_av is set, then request 1 for the new one, plus 3 when stop_av is set, with 10 ms pauses
   * between sends. Without a ready session or with an unchanged index nothing happens; a negative
   * current index skips the stop half, and a negative next index only stops and leaves camIndex as
   * it was.
   */
  public void switchCamIndex(int camIndexNext, boolean stop_av) {
    if ((this.sessionHandle < 0) || (!this.sessionReady)) {
      return;
    }
    if (this.camIndex == camIndexNext) {
      return;
    }

    Ex_IOCTRLAVStream stIO = null;

    if (this.camIndex >= 0) {
      stIO = new Ex_IOCTRLAVStream(this.camIndex);
      byte[] data = stIO.getBytes();
      int ret = sendIoCtrl(this.sessionHandle, 2, data, data.length, 4);

      try
      {
        Thread.sleep(10L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      if (stop_av) {
        ret = sendIoCtrl(this.sessionHandle, 4, data, data.length, 4);

        try
        {
          Thread.sleep(10L);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }

    if (camIndexNext >= 0) {
      this.camIndex = camIndexNext;
      stIO = new Ex_IOCTRLAVStream(this.camIndex);
      byte[] data = stIO.getBytes();
      int ret = sendIoCtrl(this.sessionHandle, 1, data, data.length, 4);

      if (stop_av) {
        try {
          Thread.sleep(10L);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
        ret = sendIoCtrl(this.sessionHandle, 3, data, data.length, 4);
      }
    }
  }

  @Override
  public void onStatus(int type)
  {
  }

  /**
   * With defaultvalue true, clears the three alarm flags and sends request 17 with no payload; the
   * type 18 reply handled in doIOCtrl is what sets them. Otherwise sends on_off as request 13 and,
   * 4 ms later, smartLed as request 15, each in byte 0 of a 4-byte payload. -5000 without a ready
   * session.
   */
  public int setOnOff(boolean defaultvalue, byte on_off, byte smartLed)
  {
    if ((this.sessionHandle < 0) || (!this.sessionReady))
      return -5000;
    if (defaultvalue) {
      this.emailAlarm = false;
      this.eventAlarm = false;
      this.motionAlarm = false;
      return sendIoCtrl(this.sessionHandle, 17, null, 0, 4);
    }

    byte[] data = new byte[4];
    Arrays.fill(data, (byte)0);
    data[0] = on_off;
    int result = sendIoCtrl(this.sessionHandle, 13, data, data.length, 4);
    try
    {
      Thread.sleep(4L); } catch (InterruptedException e) {
      e.printStackTrace();
    }
    Arrays.fill(data, (byte)0);
    data[0] = smartLed;
    result &= sendIoCtrl(this.sessionHandle, 15, data, data.length, 4);
    return result;
  }

  /**
   * Entry point for requests from other screens: always socket 4, so the payload is encrypted, and
   * -5000 unless a handle is open and the session is ready.
   */
  public int sendIoCtrlRaw(int ioType, byte[] payload, int length)
  {
    if ((this.sessionHandle >= 0) && (this.sessionReady)) {
      return sendIoCtrl(this.sessionHandle, ioType, payload, length, 4);
    }
    return -5000;
  }

  /**
   * Sends a playback control (request 7) built from camIndex, the action code ecode and
   * playbackTime, only in playback mode; StartAvThread sends action 0 and stopAV action 3. -5000
   * without a ready session or outside playback.
   */
  public int playbackRecord(int ecode) {
    if ((this.sessionHandle < 0) || (!this.sessionReady)) {
      return -5000;
    }
    if (this.streamType != 3) {
      return -5000;
    }

    byte[] data = Ex_IOCTRLPlayRecord.parseConent(this.camIndex, ecode, this.playbackTime);
    int ret = sendIoCtrl(this.sessionHandle, 7, data, data.length, 4);

    return ret;
  }

  /**
   * Sends request 2, plus request 4 when stopAudio is set, with 10 ms pauses; the local threads
   * keep running, unlike with stopAV. Does nothing without a ready session or with a negative
   * camIndex.
   */
  public void stopLiveStream(boolean stopAudio) {
    if ((this.sessionHandle < 0) || (!this.sessionReady) || (this.camIndex < 0)) {
      return;
    }
    int ret = 0;
    Ex_IOCTRLAVStream stIO = new Ex_IOCTRLAVStream(this.camIndex);
    byte[] data = stIO.getBytes();
    ret = sendIoCtrl(this.sessionHandle, 2, data, data.length, 4);

    try
    {
      Thread.sleep(10L); } catch (InterruptedException e) {
      e.printStackTrace();
    }

    if (stopAudio) {
      ret = sendIoCtrl(this.sessionHandle, 4, data, data.length, 4);
      try {
        Thread.sleep(10L); } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Starts a new StartAvThread with the current camIndex, streamType and playbackTime, replacing
   * the field even when a thread is running; startAV is the variant that sets the mode and refuses
   * while a thread exists.
   */
  public void startStreamThread()
  {
    this.startThread = new StartAvThread();
    this.startThread.start();
  }

  /**
   * Stops the start thread, the audio playback thread and recording, leaving the receive and video
   * threads running; the result is -5000 on both paths.
   */
  public int stopSessionStart() {
    if (this.sessionHandle < 0) {
      return -5000;
    }
    int ret = -5000;

    if (this.startThread != null) {
      this.startThread.stopStartAv();
      this.startThread = null;
    }

    if (this.playAudioThread != null) {
      this.playAudioThread.stopAudioPlayback();
      this.playAudioThread = null;
    }

    stopRecording();

    return ret;
  }

  /**
   * modeStart 1 is live (streamType 1, playbackTime 0) and 2 is playback from ms (streamType 3);
   * any other mode, or a StartAvThread already running, leaves everything unchanged. The new
   * thread waits for auth before it starts receiving and requests the stream.
   */
  public void startAV(int modeStart, int camIndexFistStart, long ms) {
    System.out.println("P2PDev, startAV, camIndexFistStart=" + camIndexFistStart);

    if (this.startThread != null)
      return;
    if (modeStart != 1) {
      if (modeStart == 2) {
        this.camIndex = camIndexFistStart;
        this.streamType = 3;
        this.playbackTime = ms;
      }
      else {
        return;
      }
    } else {
      this.camIndex = camIndexFistStart;
      this.streamType = 1;
      this.playbackTime = 0L;
    }
    this.startThread = new StartAvThread();
    this.startThread.start();
  }

  /**
   * Starts ConnectThread when connectUid is set and no connect is under way, then cancels any
   * pending timer and task. ConnectThread clears its field when it ends, so a later call can
   * connect again; delay is stored even when a thread already runs.
   */
  public void connect(int delay) {
    if (isBlank(this.connectUid)) {
      return;
    }
    this.connectDelay = delay;

    if (this.connectThread == null) {
      this.connectThread = new ConnectThread();
      this.connectThread.start();
    }

    if (this.pendingTimer != null) {
      this.pendingTimer.cancel();
      this.pendingTimer.purge();
      this.pendingTimer = null;
    }
    if (this.pendingTask != null) {
      this.pendingTask.cancel();
      this.pendingTask = null;
    }
  }

  /**
   * Opens an AVI file in h264 format at the given frame rate and starts RecordThread, all under
   * recordLock so two calls cannot both start. Returns -1 while recording or while a record thread
   * object is still set, otherwise the AVI_open result; the thread starts only when that result is
   * 0 or more.
   */
  public int startRecording(String strFullFilename, float frameRate)
  {
    synchronized (recordLock) {
      if (recording) {
        return -1;
      }

      int ret = -1;

      if (this.recordThread == null) {
        System.out.println(" record, strFullFilename=" + strFullFilename);

        byte[] pFormat = "h264".getBytes();
        ret = AviRecord.AVI_open(strFullFilename, frameRate, pFormat);

        if (ret >= 0) {
          this.recordThread = new RecordThread(frameRate);
          this.recordThread.start();
          recording = true;
        }
      }

      return ret;
    }
  }

  /**
   * Clearing the playback and receive flags first lets those loops wind down while the stop
   * requests go out: playback mode sends action 3, live mode request 2 and, 4 ms later, request 4.
   * The start, receive, video and audio threads are then joined in that order and recording stops.
   * The result is request 4's send result in live mode, and -5000 in playback mode or without a
   * handle.
   */
  public int stopAV() {
    Log.v("stopAV", "stopAV");

    if (this.sessionHandle < 0) {
      return -5000;
    }
    int ret = -5000;

    if (this.playAudioThread != null) {
      this.playAudioThread.playing = false;
    }

    if (this.recvAvThread != null) {
      this.recvAvThread.recvActive = false;
    }
    if (this.streamType == 3) {
      playbackRecord(3);
    } else {
      Ex_IOCTRLAVStream stIO = new Ex_IOCTRLAVStream(this.camIndex);
      byte[] data = stIO.getBytes();

      sendIoCtrl(this.sessionHandle, 2, data, data.length, 4);

      try
      {
        Thread.sleep(4L); } catch (InterruptedException e) {
        e.printStackTrace();
      }
      ret = sendIoCtrl(this.sessionHandle, 4, data, data.length, 4);
    }

    if (this.startThread != null) {
      this.startThread.stopStartAv();
      this.startThread = null;
    }

    if (this.recvAvThread != null) {
      this.recvAvThread.stopRecvAv();
      this.recvAvThread = null;
    }

    if (this.playVideoThread != null) {
      this.playVideoThread.stopVideoPlayback();
      this.playVideoThread = null;
    }

    if (this.playAudioThread != null) {
      this.playAudioThread.stopAudioPlayback();
      this.playAudioThread = null;
    }

    stopRecording();
    return ret;
  }

  /**
   * Ends the session and clears its data. running is cleared first so the receive, playback,
   * intercom and record loops end; with a handle open it sends requests 4 and 2 for camIndex,
   * waits 10 ms, closes the handle and returns the PPCS_Close result, otherwise -5000. Unlike
   * reset it runs even without a handle and keeps the cards' entries.
   */
  public int disconnect() {
    int ret = -5000;
    this.running = false;

    if (this.sessionHandle >= 0)
    {
      Ex_IOCTRLAVStream stIO = new Ex_IOCTRLAVStream(this.camIndex);
      byte[] data = stIO.getBytes();
      sendIoCtrl(this.sessionHandle, 4, data, data.length, 4);
      sendIoCtrl(this.sessionHandle, 2, data, data.length, 4);
      try {
        Thread.sleep(10L); } catch (InterruptedException e) {
        e.printStackTrace();
      }
      ret = PPCS_APIs.PPCS_Close(this.sessionHandle);

      this.sessionHandle = -1;
    }
    if (this.pendingTimer != null) {
      this.pendingTimer.cancel();
      this.pendingTimer.purge();
      this.pendingTimer = null;
    }
    if (this.pendingTask != null) {
      this.pendingTask.cancel();
      this.pendingTask = null;
    }
    for (CardRecord2 i : this.mainChannels)
    {
    }

    this.mainChannels.clear();
    this.mainCount = 0;

    for (CardRecord2 i : this.subChannels)
    {
    }

    this.subChannels.clear();
    this.subCount = 0;

    for (CardRecord2 i : this.pendingChannels)
    {
    }

    this.pendingChannels.clear();
    this.pendingCount = 0;

    for (CardRecord2 i : this.queryChannels)
    {
    }

    this.queryChannels.clear();
    this.closedCount = 0;

    for (CardRecord2 i : this.closedChannels)
    {
    }

    this.closedChannels.clear();

    for (CardRecord2 i : this.listenChannels)
    {
    }

    this.listenChannels.clear();

    for (CardRecord2 i : this.notifyChannels)
    {
    }

    this.notifyChannels.clear();

    for (CardRecord2 i : this.pollChannels) {
      i.clearSlots();
    }
    this.pollChannels.clear();

    for (CardRecord2 i : this.pushChannels)
    {
    }

    this.pushChannels.clear();

    for (NamedRecord i : this.recordItems)
    {
    }

    this.recordItems.clear();

    for (CardRecord2 i : this.liveChannels)
    {
    }

    this.liveChannels.clear();
    this.idleCount = 0;

    for (CardRecord2 i : this.liveSubChannels)
    {
    }

    this.liveSubChannels.clear();
    this.liveCount = 0;

    for (CardRecord2 i : this.recordChannels)
    {
    }

    this.recordChannels.clear();
    this.staleCount = 0;

    for (CardRecord2 i : this.alarmChannels)
    {
    }

    this.alarmChannels.clear();
    this.alarmCount = 0;

    for (CardRecord2 i : this.motionChannels)
    {
    }

    this.motionChannels.clear();
    this.motionCount = 0;

    for (CardRecord2 i : this.snapshotChannels)
    {
    }

    this.snapshotChannels.clear();
    this.downloadCount = 0;

    for (CardRecord2 i : this.playbackChannels)
    {
    }

    this.playbackChannels.clear();
    this.playbackCount = 0;

    for (CardRecord2 i : this.downloadChannels)
    {
    }

    this.downloadChannels.clear();

    for (CommandMessage line : this.groupInfos)
    {
    }

    this.groupInfos.clear();

    for (CardState i : this.sceneItems)
    {
    }

    this.sceneItems.clear();
    // As in reset, authFlagA and authFlagB are not cleared.
    this.authFlagE = false;
    this.authFlagD = false;
    this.authFlagC = false;
    this.authFlagH = false;
    this.authFlagG = false;
    this.authFlagF = false;

    for (CardState i : this.pendingScenes)
    {
    }

    this.pendingScenes.clear();

    for (Message2 i : this.eventItems)
    {
    }

    this.eventItems.clear();

    for (CardRecord2 i : this.cacheChannels)
    {
    }

    this.cacheChannels.clear();

    for (CardRecord2 i : this.queuedChannels)
    {
    }

    this.queuedChannels.clear();

    for (CardRecord2 i : this.retryChannels)
    {
    }

    this.retryChannels.clear();

    for (CardRecord2 i : this.timedChannels)
    {
    }

    this.timedChannels.clear();

    for (CardRecord2 i : this.doneChannels)
    {
    }

    this.doneChannels.clear();

    for (CardRecord2 i : this.failedChannels)
    {
    }

    this.failedChannels.clear();

    for (CardRecord2 i : this.readyChannels)
    {
    }

    this.readyChannels.clear();

    for (CardRecord2 i : this.busyChannels)
    {
    }

    this.busyChannels.clear();

    for (CardRecord2 i : this.waitingChannels)
    {
    }

    this.waitingChannels.clear();

    for (CardRecord2 i : this.syncChannels)
    {
    }

    this.syncChannels.clear();

    for (CardRecord2 i : this.resumeChannels)
    {
    }

    this.resumeChannels.clear();

    for (CardRecord2 i : this.idleChannels)
    {
    }

    this.idleChannels.clear();

    for (CardRecord2 i : this.staleChannels)
    {
    }

    this.staleChannels.clear();

    for (LabelRecord f : this.taskList)
    {
    }

    this.taskList.clear();
    clearRoleLists();
    this.cmdCache.clear();
    this.statusCache.clear();
    this.featureFlags.clear();
    this.settingCache.clear();
    if (this.featureFlags.get(Integer.valueOf(2)) == null) {
      this.featureFlags.put(Integer.valueOf(2), Integer.valueOf(1));
    }
    if (this.featureFlags.get(Integer.valueOf(4)) == null) {
      this.featureFlags.put(Integer.valueOf(4), Integer.valueOf(1));
    }
    // The joins come last and also wait for a connect still in progress; the handle was closed
    // above so the control reader's blocked read can return.
    stopWorkers();

    return ret;
  }

  /**
   * Returns at once when not recording. The flag is cleared and the thread taken under recordLock,
   * but the thread is stopped outside the lock: RecordThread takes recordLock for each write, so
   * joining it while holding the lock could leave both waiting. AVI_close then runs under the lock
   * so it cannot fall in the middle of a write, and leftover packets are dropped from recordFifo.
   */
  public void stopRecording() {
    if (!recording) {
      return;
    }
    RecordThread thread;
    synchronized (recordLock) {
      recording = false;
      thread = this.recordThread;
      this.recordThread = null;
    }
    if (thread != null) {
      thread.stopRecord();
    }
    synchronized (recordLock) {
      AviRecord.AVI_close();
    }
    this.recordFifo.clear();
  }

  /**
   * Sends the phone clock as whole seconds of Unix epoch time in the first four bytes of an 8-byte
   * payload as request 327; a reading of 12,345 ms becomes 12. Called after each device-info
   * reply; the send result is ignored, and before auth the send returns -5001.
   */
  public void syncTime()
  {
    int CMD = 327;
    byte[] cmd = new byte[8];
    Arrays.fill(cmd, (byte)0);

    Calendar time = Calendar.getInstance();
    int ecode = (int)(time.getTimeInMillis() / 1000L);
    byte[] data2 = ByteConverter.intToBytes(ecode);
    System.arraycopy(data2, 0, cmd, 0, data2.length);
    sendIoCtrl(this.sessionHandle, CMD, cmd, cmd.length, 4);
  }

  /**
   * Removes the first entry identical to listener; a null listener or an empty list leaves the
   * list as it is.
   */
  public void removeFrameListener(BitmapConsumer listener) {
    synchronized (this.frameListeners) {
      if (listener != null) {
        if (this.frameListeners.isEmpty()) {
          return;
        }
        for (int i = 0; i < this.frameListeners.size(); i++)
          if (this.frameListeners.get(i) == listener) {
            this.frameListeners.remove(i);
            break;
          }
      }
    }
  }

  /**
   * Removes every entry identical to listener; addDataListener already keeps at most one.
   */
  public void removeDataListener(DataCallback listener)
  {
    synchronized (this.dataListeners) {
      if (listener != null) {
        if (this.dataListeners.isEmpty())
          return;
        for (int i = 0; i < this.dataListeners.size(); i++)
          if (this.dataListeners.get(i) == listener)
            this.dataListeners.remove(i);
      }
    }
  }

  /**
   * Decrypts a received packet in place and returns 0; -2 for a packet shorter than its 16-byte
   * head, a failed AES step or a size mismatch; -1 for a stream type other than 2, 3 or 4. The
   * head is AES-128 decrypted with aesKey, its data size plus 16 must equal size (36 bytes read
   * need a data size of 20), and the rest is XORed with the head's key. Callers pass data starting
   * at the head, the 4-byte stream field having been read separately.
   */
  int decryptPacket(int socketId, byte[] data, int size)
  {
    switch (socketId)
    {
    case 2:
    case 3: {
      if (size < 16) {
        return -2;
      }
      byte[] tempData = new byte[16];
      byte[] dest = new byte[32];

      System.arraycopy(data, 0, tempData, 0, tempData.length);
      if (AESCodec.AES_Decrypt(128, tempData, tempData.length, this.aesKey, 16, dest) <= 0) {
        return -2;
      }
      // The head is written back before the size check, so a -2 from a mismatch still leaves the
      // first 16 bytes decrypted.
      System.arraycopy(dest, 0, data, 0, 16);
      AVFrameHead stCtrl = new AVFrameHead();
      stCtrl.setData(dest, 0);
      byte xor = stCtrl.getXorKey();
      if (stCtrl.getDataSize() + 16 != size) {
        return -2;
      }
      for (int i = 16; i < size; i++) {
        data[i] = ((byte)(data[i] ^ xor & 0xFF));
      }
      break;
    }
    // Control packets take the same steps, with an AVIOCtrlHead supplying key and size.
    case 4: {
      if (size < 16) {
        return -2;
      }
      byte[] tempData = new byte[16];
      byte[] dest = new byte[32];

      System.arraycopy(data, 0, tempData, 0, tempData.length);
      if (AESCodec.AES_Decrypt(128, tempData, tempData.length, this.aesKey, 16, dest) <= 0) {
        return -2;
      }
      System.arraycopy(dest, 0, data, 0, 16);
      AVIOCtrlHead stCtrl = new AVIOCtrlHead();
      stCtrl.setData(dest, 0);
      byte xor = stCtrl.getXorKey();
      if (stCtrl.getDataSize() + 16 != size) {
        return -2;
      }
      for (int i = 16; i < size; i++) {
        data[i] = ((byte)(data[i] ^ xor));
      }
      break;
    }
    default:
      return -1;
    }

    return 0;
  }

  // XORs the payload with a rolling key, then AES-encrypts the 16 bytes after the stream head.
  void encryptPacket(byte[] packet, int packetSize) {
    // Packets shorter than the 4-byte stream field plus the 16-byte head are left untouched.
    if (packetSize < 20) {
      return;
    }
    // The stream type in the first four bytes picks the key: 3 uses frameXorKey, 4 uses
    // ioCtrlXorKey, and any other type only gets the AES step below.
    AVStreamIOHead AV = new AVStreamIOHead();
    AV.setData(packet);
    switch (AV.getStreamIOType())
    {
    case 3:
      AVFrameHead AVF = new AVFrameHead();
      AVF.setData(packet, 4);
      if (AVF.getDataSize() > 0) {
        // The current key goes into packet byte 8, and the next key becomes packet byte 0 XORed
        // with it; with key 3 and a first byte of 0x30 the next packet uses 0x33. Payload bytes
        // from 20 on are XORed with the key written here.
        packet[8] = this.frameXorKey;
        this.frameXorKey = ((byte)(packet[0] ^ packet[8] & 0xFF));
        for (int i = 20; i < AVF.getDataSize() + 20; i++) {
          packet[i] ^= packet[8] & 0xFF;
        }
      }
      break;
    case 4:
      AVIOCtrlHead AVIO = new AVIOCtrlHead();
      AVIO.setData(packet, 4);
      if (AVIO.getDataSize() > 0) {
        // The control key rolls the same way.
        packet[8] = this.ioCtrlXorKey;
        this.ioCtrlXorKey = ((byte)(packet[0] ^ packet[8] & 0xFF));
        for (int i = 20; i < AVIO.getDataSize() + 20; i++) {
          packet[i] ^= packet[8] & 0xFF;
        }
      }
      break;
    }

    // Bytes 4 to 19, the head including the key just written, are AES-128 encrypted with aesKey at
    // key length 16; if AES_Encrypt reports 0 or less, the head goes out as it is.
    byte[] dest = new byte[32];
    byte[] tempData = new byte[16];
    Arrays.fill(dest, (byte)0);
    System.arraycopy(packet, 4, tempData, 0, tempData.length);
    if (AESCodec.AES_Encrypt(128, tempData, tempData.length, this.aesKey, 16, dest) > 0)
      System.arraycopy(dest, 0, packet, 4, 16);
  }

  /**
   * Opens the session on its own thread and ends once the control reader is started or the connect
   * failed; it clears connectThread itself so connect can start another.
   */
  class ConnectThread extends Thread
  {
    ConnectThread()
    {
    }

    @Override
    public void run()
    {
      super.run();
      System.out.println("----ThreadConnect going...");
      // A new connection is opened only when no handle exists, the device is not marked 999 and
      // neither 2111 nor 2112 was reported; otherwise the thread goes straight to checking the
      // existing handle and starting the control reader.
      if ((DeviceSession.this.sessionHandle < 0) && (DeviceSession.this.deviceType != 999) &&
        (DeviceSession.this.statusCode != 2111) && (DeviceSession.this.statusCode != 2112))
      {
        DeviceSession.this.statusCode = 2101;
        DeviceSession.this.dispatchStatus(2101, 0, 0);

        // The old session key and auth flags are cleared before connecting, so StartAvThread and
        // the send paths wait for the new auth.
        Arrays.fill(DeviceSession.this.aesKey, (byte)0);
        DeviceSession.this.sessionReady = false;
        DeviceSession.this.authDone = false;

        if (DeviceSession.this.connectDelay > 0) {
          try {
            Thread.sleep(DeviceSession.this.connectDelay); } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        // The UID prefix picks the call: WSIT and FETT use PPCS_Connect, the other listed
        // four-letter prefixes PPCS_ConnectByServer with their own server string, a UID starting
        // FET but not FETT its own string, and any other UID the same string as WFLY. FETT has to
        // stay ahead of the three-letter FET test, or FETT UIDs would take that branch.
        if (DeviceSession.this.connectUid.substring(0, 4).equalsIgnoreCase("WSIT")) {
          DeviceSession.this.sessionHandle = PPCS_APIs.PPCS_Connect(DeviceSession.this.connectUid, (byte)1, 0);
        }
        else if (DeviceSession.this.connectUid.substring(0, 4).equalsIgnoreCase("WFLY")) {
          DeviceSession.this.sessionHandle = PPCS_APIs.PPCS_ConnectByServer(DeviceSession.this.connectUid, (byte)1, 0, "EFGBFFBJKFJJGFJDEFHPFBEMHMNGHFNFGPFJBDCBAHJALILKDGADCKPCGNLJIJLJAKMPKDDIOLMDBJCKJNNAJK");
        }
        else if (DeviceSession.this.connectUid.substring(0, 4).equalsIgnoreCase("UDYG")) {
          DeviceSession.this.sessionHandle = PPCS_APIs.PPCS_ConnectByServer(DeviceSession.this.connectUid, (byte)1, 0, "ECGAEIBIKBJMHNJNEIGFENENHLMNHDNJGFEPBMCMBDIGLGLNCGBGCCOEHPLDJMKHBDMJLKCGPMMMAJDCIENCIFBFNDPN");
        }
        else if (DeviceSession.this.connectUid.substring(0, 4).equalsIgnoreCase("BTSL")) {
          DeviceSession.this.sessionHandle = PPCS_APIs.PPCS_ConnectByServer(DeviceSession.this.connectUid, (byte)1, 0, "EEGGFCBNKHJMGAJPELGLFJEGHBMDHNNEGDEJBKCKBEIKLKLBCKBMCIONHBKJJLKNBJMDLICEOIMHAHDBJLNBICAI");
        }
        else if (DeviceSession.this.connectUid.substring(0, 4).equalsIgnoreCase("XDXC")) {
          DeviceSession.this.sessionHandle = PPCS_APIs.PPCS_ConnectByServer(DeviceSession.this.connectUid, (byte)1, 0, "EGGHFDBMKGJEGIJHEDGPFNECHFMAHONAGPFJBFCGBGJOLBLLCBALCAOHHJLFJNKOAGMDLDCBONMCAGDMJGNPIKBJML");
        }
        else if (DeviceSession.this.connectUid.substring(0, 4).equalsIgnoreCase("JYBC")) {
          DeviceSession.this.sessionHandle = PPCS_APIs.PPCS_ConnectByServer(DeviceSession.this.connectUid, (byte)1, 0, "ECGDEIBIKBJPHPJPEJGNEBEBHGNMHMNFGKFMBACFBPJHLLLBCDAJCHPPGELNJBLNAKMGLMDIODMEBOCNJPNAJK");
        }
        else if (DeviceSession.this.connectUid.substring(0, 4).equalsIgnoreCase("JDPC")) {
          DeviceSession.this.sessionHandle = PPCS_APIs.PPCS_ConnectByServer(DeviceSession.this.connectUid, (byte)1, 0, "EBGGENBNKNIJGKIKFIHLELFEGHNAGMMMGMEFBGCBBBJLLELJCKAACCPIGDKNIFLBBL");
        }
        else if (DeviceSession.this.connectUid.substring(0, 4).equalsIgnoreCase("ACTN")) {
          DeviceSession.this.sessionHandle = PPCS_APIs.PPCS_ConnectByServer(DeviceSession.this.connectUid, (byte)1, 0, "EBGIEABAKJJFHPJPEKGHEOEOHLMFGANEGLEEAMCDBCIMLMLPCKAACLOIGOLPJGKBAJMELODKOBMIBCCBJNMJ");
        }
        else if (DeviceSession.this.connectUid.substring(0, 4).equalsIgnoreCase("UDZC")) {
          DeviceSession.this.sessionHandle = PPCS_APIs.PPCS_ConnectByServer(DeviceSession.this.connectUid, (byte)1, 0, "EFGNFJBCKDIHGMIMFKHMFHFFGENKGGMLHMEKAOCBBLIPKJLPCMBBDJODHIKOIIKEBDNCKDCHPENJBIDG");
        }
        else if (DeviceSession.this.connectUid.substring(0, 4).equalsIgnoreCase("ZNEN")) {
          DeviceSession.this.sessionHandle = PPCS_APIs.PPCS_ConnectByServer(DeviceSession.this.connectUid, (byte)1, 0, "EFGBFFBJKEJPGDJMEAGHFFENHONEHDNPHPFGBDCEACJALMKIDLAMCCPKGFLBIBLLAINCKHDNPBNNBJCKIC");
        }
        else if (DeviceSession.this.connectUid.substring(0, 4).equalsIgnoreCase("TPMS")) {
          DeviceSession.this.sessionHandle = PPCS_APIs.PPCS_ConnectByServer(DeviceSession.this.connectUid, (byte)1, 0, "EFGNFJBOKPILGKJHFNHLFGFEGFNLGHMGHBEHAJDLBNIJKFLDCABNDFOPHEKCIEKIBPNNKICMPHNBAJ");
        }
        else if (DeviceSession.this.connectUid.substring(0, 4).equalsIgnoreCase("FETT")) {
          DeviceSession.this.sessionHandle = PPCS_APIs.PPCS_Connect(DeviceSession.this.connectUid, (byte)1, 0);
        }
        else if (DeviceSession.this.connectUid.substring(0, 3).equalsIgnoreCase("FET")) {
          DeviceSession.this.sessionHandle = PPCS_APIs.PPCS_ConnectByServer(DeviceSession.this.connectUid, (byte)1, 0, "ADHOAFAJPFJHCKIJAIDBFNECGIIIHPJDHDAOAHCIEOINOHPBCAEJDCLEGKOCJDPMBPMGPEGMKANIEJDPNFMINKFCMCKFAFCNFEDLGABOJAPEANHAAPFMKEJNGBMJEICIFKBBGBMJDFMIDCAG");
        }
        else {
          DeviceSession.this.sessionHandle = PPCS_APIs.PPCS_ConnectByServer(DeviceSession.this.connectUid, (byte)1, 0, "EFGBFFBJKFJJGFJDEFHPFBEMHMNGHFNFGPFJBDCBAHJALILKDGADCKPCGNLJIJLJAKMPKDDIOLMDBJCKJNNAJK");
        }

        System.out.println("*** Conn:" + DeviceSession.this.connectUid + ", m_handleSession:" + DeviceSession.this.sessionHandle);
        // On failure, -5 and -8 give status 2103; other results give 2105 plus a type 22 data
        // event carrying that code. The status is then broadcast and the thread ends without
        // starting the reader.
        if (DeviceSession.this.sessionHandle < 0) {
          if ((DeviceSession.this.sessionHandle == -5) || (DeviceSession.this.sessionHandle == -8)) {
            DeviceSession.this.statusCode = 2103;
          }
          else {
            if (DeviceSession.this.statusCode != 2107)
              DeviceSession.this.statusCode = 2105;
            byte[] data = ByteConverter.intToBytes(DeviceSession.this.statusCode);
            DeviceSession.this.dispatchData(22, data);
          }

          DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, DeviceSession.this.sessionHandle, 0);
          System.out.println("===ThreadConnect exit.");
          DeviceSession.this.connectThread = null;
          return;
        }
      }

      System.out.println("2, startConn:" + DeviceSession.this.connectUid + ", info:" + DeviceSession.this.statusCode);
      st_WiFly_Session stSInfo = new st_WiFly_Session();
      // Only a 0 result from PPCS_Check updates sessionMode.
      if (PPCS_APIs.PPCS_Check(DeviceSession.this.sessionHandle, stSInfo) == 0) {
        DeviceSession.this.sessionMode = stSInfo.getMode();
      }

      // running is set before the reader starts because its loop tests it; a reader already
      // present is kept.
      if (DeviceSession.this.recvIoCtrlThread == null) {
        DeviceSession.this.running = true;
        DeviceSession.this.recvIoCtrlThread = new RecvIoCtrlThread();
        DeviceSession.this.recvIoCtrlThread.start();
      }
      System.out.println("===ThreadConnect exit.");
      DeviceSession.this.connectThread = null;
    }
  }

  /**
   * Waits for the auth outcome and then starts the stream; it runs once per start call and clears
   * startThread when done.
   */
  class StartAvThread extends Thread {
    boolean startActive = false;

    StartAvThread() {  }

    public void stopStartAv() {
      this.startActive = false;
      try {
        if (isAlive()) {
          try {
            join();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        System.out.println(" ThreadStart, 2, stopThread()");
      } catch (NullPointerException e) {
      }
    }

    @Override
    public void run() {
      super.run();
      this.startActive = true;
      System.out.println("----ThreadStartAV going...");
      int countSleep = 0;
      // Polls every 10 ms. With a handle open it waits without counting, so it keeps waiting until
      // authDone or stopStartAv; without a handle it ends on a status from 2102 to 2105 or after
      // 1000 polls, roughly 10 seconds.
      while (this.startActive) {
        // With live view off it reports 2102 and leaves the loop.
        if (!DeviceSession.liveViewEnabled) {
          DeviceSession.this.dispatchStatus(2102, 0, 0);
          break;
        }
        if (DeviceSession.this.authDone) {
          break;
        }
        if (DeviceSession.this.sessionHandle >= 0) {
          try {
            Thread.sleep(10L);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          continue;
        }
        if ((DeviceSession.this.statusCode > 2101) && (DeviceSession.this.statusCode <= 2105)) {
          DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, 0, 0);
          break;
        }
        try
        {
          Thread.sleep(10L); } catch (InterruptedException e) {
          e.printStackTrace();
        }

        countSleep++;
        if (countSleep >= 1000) {
          break;
        }
      }

      // After the loop only sessionReady decides: the receive and decode threads are started if
      // absent, then playback mode sends action 0 and starts audio playback, while live mode asks
      // for video with request 1 and reports 2105 if that send fails. Live audio is left to
      // startAudio.
      if (DeviceSession.this.sessionReady) {
        System.out.println("====LiveView, startVideo] 1, m_threadRecvAVData=" + DeviceSession.this.recvAvThread);
        if (DeviceSession.this.recvAvThread == null) {
          DeviceSession.this.recvAvThread = new RecvAvDataThread();
          DeviceSession.this.recvAvThread.start();
        }
        if (DeviceSession.this.playVideoThread == null) {
          DeviceSession.this.playVideoThread = new PlayVideoThread();
          DeviceSession.this.playVideoThread.start();
        }
        if (DeviceSession.this.streamType == 3) {
          int ret = DeviceSession.this.playbackRecord(0);

          if (DeviceSession.this.playAudioThread == null) {
            DeviceSession.this.playAudioThread = new PlayAudioThread();
            DeviceSession.this.playAudioThread.start();
          }
        }
        else {
          Ex_IOCTRLAVStream stIO = new Ex_IOCTRLAVStream(DeviceSession.this.camIndex);
          byte[] data = stIO.getBytes();
          int ret = DeviceSession.this.sendIoCtrl(DeviceSession.this.sessionHandle, 1, data, data.length, 4);

          if (ret < 0) {
            DeviceSession.this.statusCode = 2105;
            DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, ret, 0);
          }
        }
      }
      else if (DeviceSession.this.sessionHandle >= 0) {
        DeviceSession.this.statusCode = 2104;
        DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, 0, 0);
      } else {
        DeviceSession.this.statusCode = 2105;
        DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, 0, 0);
      }
      System.out.println("===ThreadStartAV exit.");
      DeviceSession.this.startThread = null;
    }
  }
  /**
   * Reads media packets from the PPCS channel numbered by streamType and routes them to the
   * playback and record queues; the 307,200-byte buffers bound one packet body.
   */
  private class RecvAvDataThread extends Thread {
    long stop_since = 0L;
    volatile boolean recvActive = false;
    byte[] buff = new byte[307200];
    byte[] cache = new byte[307200];
    int[] outLen = new int[1];
    int[] tmpRecvSize = new int[1];
    int avStreamType = 0;
    int ret = 0;
    AVStreamIOHead streamIoHead = new AVStreamIOHead();

    private RecvAvDataThread()
    {
    }

    /**
     * Gathers readbufsize[0] bytes, copying each piece PPCS_Read leaves in cache into readbuf, and
     * returns the last read code, or -1000 when the next piece would overrun readbuf. While
     * recvActive, only -3 leads to another read; any other code, 0 included, returns at once. Once
     * inactive, 0 resets a counter and two non-zero codes in a row end with -3 after setting
     * tmpRecvSize[0] to -2; callers pass tmpRecvSize as readbufsize, so that packet is then
     * skipped.
     */
    int readAvData(int sessionHandle, byte channelId, byte[] readbuf, int[] readbufsize, int waittimeout)
    {
      int total_size = 0;
      int respCode = -1;
      int resetCount = 0;
      while (total_size < readbufsize[0]) {
        this.outLen[0] = (readbufsize[0] - total_size);
        respCode = PPCS_APIs.PPCS_Read(sessionHandle, channelId, this.cache, this.outLen, waittimeout);
        if (total_size + this.outLen[0] > readbuf.length) {
          respCode = -1000;
          break;
        }
        System.arraycopy(this.cache, 0, readbuf, total_size, this.outLen[0]);
        total_size += this.outLen[0];
        DeviceSession.this.totalBytesRead += total_size;
        if (this.recvActive) {
          if (respCode == -3) continue;
        }
        else {
          if (respCode == 0)
            resetCount = 0;
          else
            resetCount++;
          if (resetCount < 2) continue;
          this.tmpRecvSize[0] = -2;
          respCode = -3;
        }
        break;
      }

      return respCode;
    }

    /**
     * Clears recvActive, stamps the stop time the run loop uses for its 6-second force close, and
     * waits for the thread to exit.
     */
    public void stopRecvAv() {
      this.recvActive = false;
      this.stop_since = System.currentTimeMillis();

      try {
        if (isAlive()) {
          try {
            join();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        System.out.println(" ThreadRecvAVData, 2, stopThread()");
      } catch (NullPointerException e) {
      }
    }

    @Override
    public void run() {
      super.run();

      System.out.println("----ThreadRecvAVData going...");

      this.recvActive = true;
      // Each packet is a 4-byte stream field giving type and body size, then the body, both read
      // with a 500 ms timeout. Codes -13, -12, -14 and -11, logged as timeout, remote close, own
      // close and invalid session, report status 2106 and end the thread.
      while (DeviceSession.this.running) {
        this.tmpRecvSize[0] = 4;
        this.ret = readAvData(DeviceSession.this.sessionHandle, DeviceSession.this.streamType, this.buff, this.tmpRecvSize, 500);
        if (this.ret == -13) {
          DeviceSession.this.statusCode = 2106;
          DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, this.ret, 0);
          System.out.println("ThreadRecvAVData: Session TimeOUT! " + this.ret);
          break;
        }
        if (this.ret == -12) {
          DeviceSession.this.statusCode = 2106;
          DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, this.ret, 0);
          System.out.println("ThreadRecvAVData: Session Remote Close! " + this.ret);
          break;
        }
        if (this.ret == -14) {
          DeviceSession.this.statusCode = 2106;
          DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, this.ret, 0);
          System.out.println("ThreadRecvAVData: myself called WiFly_Close! " + this.ret);
          break;
        }if (this.ret == -11) {
          DeviceSession.this.statusCode = 2106;
          DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, this.ret, 0);
          System.out.println("ThreadRecvAVData: invalid_session! " + this.ret);
          break;
        }
        // tmpRecvSize holds -2 after an inactive read gave up, which skips parsing.
        if (this.tmpRecvSize[0] > 0) {
          this.streamIoHead.setData(this.buff);
          this.avStreamType = this.streamIoHead.getStreamIOType();
          this.tmpRecvSize[0] = this.streamIoHead.getDataSize();
          this.ret = readAvData(DeviceSession.this.sessionHandle, DeviceSession.this.streamType, this.buff, this.tmpRecvSize, 500);
          if (this.ret == -13) {
            DeviceSession.this.statusCode = 2106;
            DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, this.ret, 0);
            System.out.println("ThreadRecvAVData: Session TimeOUT!");
            break;
          }
          if (this.ret == -12) {
            DeviceSession.this.statusCode = 2106;
            DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, this.ret, 0);
            System.out.println("ThreadRecvAVData: Session Remote Close!");
            break;
          }
          if (this.ret == -14) {
            DeviceSession.this.statusCode = 2106;
            DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, this.ret, 0);
            System.out.println("ThreadRecvAVData: myself called WiFly_Close!");
            break;
          }
          if (this.ret == -11) {
            DeviceSession.this.statusCode = 2106;
            DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, this.ret, 0);
            System.out.println("ThreadRecvAVData: invalid_session! " + this.ret);
            break;
          }if ((this.tmpRecvSize[0] > 0) && (DeviceSession.this.running) && (this.recvActive)) {
            DeviceSession.this.decryptPacket(this.avStreamType, this.buff, this.tmpRecvSize[0]);

            if (this.tmpRecvSize[0] >= 307200) {
              System.out.println("====ThreadRecvAVData, nRecvSize>128*1024, nCurStreamIOType=" + this.avStreamType);
            }
            if (this.avStreamType == 3)
              DeviceSession.this.videoFifo.push(this.avStreamType, this.buff, this.tmpRecvSize[0]);
            else if (this.avStreamType == 2) {
              DeviceSession.this.audioFifo.push(this.avStreamType, this.buff, this.tmpRecvSize[0]);
              if (DeviceSession.isRecording()) {
                DeviceSession.this.recordFifo.push(this.avStreamType, this.buff, this.tmpRecvSize[0]);
              }
            }
          }
        }
        // Once stopped, the thread ends on the first negative read code, after logging the
        // channel's buffer state.
        if ((!this.recvActive) && (this.ret < 0)) {
          int[] writeSize = new int[1];
          int[] readSize = new int[1];
          int checkRet = PPCS_APIs.PPCS_Check_Buffer(DeviceSession.this.sessionHandle, DeviceSession.this.streamType, writeSize, readSize);

          System.out.println("   ThreadRecvAVData: WiFly_Check_Buffer] ReadSize[0]=" + readSize[0] + ", ret=" + checkRet);
          break;
        }
        // stop_since stays 0 until stopRecvAv runs; after that, if reads keep succeeding, the
        // session is force-closed 6 seconds later so the thread still ends.
        if (!this.recvActive)
        {
          if ((this.stop_since != 0L) && (System.currentTimeMillis() - this.stop_since >= 6000L))
          {
            PPCS_APIs.PPCS_ForceClose(DeviceSession.this.sessionHandle);
            System.out.println("....ThreadRecvAVData  ForceClose.");
            break;
          }
        }
      }

      // On exit the thread clears its own field and tells both playback loops to stop, without
      // waiting for them.
      DeviceSession.this.recvAvThread = null;
      try {
        if (DeviceSession.this.playAudioThread != null) {
          DeviceSession.this.playAudioThread.playing = false;
        }
        if (DeviceSession.this.playVideoThread != null) {
          DeviceSession.this.playVideoThread.decoding = false;
        }
      }
      catch (NullPointerException e) {
      }
      System.out.println("===ThreadRecvAVData exit.");
    }
  }

  /**
   * Decodes H.264 frames taken from audioFifo into RGB_565 Bitmaps, paces them by frame timestamps
   * and hands them to the frame listeners.
   */
  private class PlayVideoThread extends Thread
  {
    boolean decoding = false;
    long lastOnLine = 0L;
    AVFrameHead frame_head = new AVFrameHead();

    boolean isFirstH264Frame = true;
    int[] pnParam = new int[4];

    /**
     * Decoder output buffer: 1,843,200 bytes hold 2 bytes a pixel for up to 921,600 pixels, such
     * as 1280 by 720.
     */
    byte[] yuv = new byte[1843200];

    int t_width = 0;
    int t_height = 0;
    int raw_size = 0;
    /**
     * Starts at 640 by 480 and is rebuilt when the decoder reports a new width.
     */
    Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565);
    ByteBuffer buf = ByteBuffer.wrap(this.yuv);
    long base_stamp = 0L;
    long try_stamp = 0L;
    long base_video_stamp = 0L;

    private PlayVideoThread()
    {
    }

    /**
     * Handles one queued chunk, a 16-byte frame head followed by H.264 data. Every 3 seconds, and
     * on each call until a frame passes the checks below, it reports the head's online count with
     * the session mode (65536) and the current size (65537). Only codec ID 3 with a valid decoder
     * handle is decoded, and frames before the first one with flag 0 are skipped, so decoding
     * starts at a key frame.
     */
    private void renderVideoFrame(int sessionHandle, byte[] data, int decoderHandle) {
      this.frame_head.setData(data, 0);
      long now = System.currentTimeMillis();
      if ((now - this.lastOnLine > 3000L) || (this.isFirstH264Frame))
      {
        this.lastOnLine = now;
        DeviceSession.this.dispatchStatus(65536, this.frame_head.getOnlineNum(), DeviceSession.this.sessionMode);
        DeviceSession.this.dispatchStatus(65537, this.t_width, this.t_height);
      }
      if (this.frame_head.getCodecID() != 3)
      {
        return;
      }
      if (decoderHandle < 0) {
        return;
      }
      if ((this.isFirstH264Frame) && (this.frame_head.getFlag() != 0)) {
        return;
      }
      this.isFirstH264Frame = false;

      int dataLen = this.frame_head.getDataSize();
      // The head is removed by shifting the data down 16 bytes in place, so the decoder sees H.264
      // data from index 0.
      System.arraycopy(data, 16, data, 0, data.length - 16);
      while (dataLen > 0) {
        // H264Decode returns how many bytes it consumed; the loop feeds the rest again until the
        // chunk is used up, and stops on a negative result or when running is cleared.
        int ret = H264Codec.H264Decode(decoderHandle, this.yuv, data, dataLen, this.pnParam);
        if (ret < 0) {
          return;
        }

        if (!DeviceSession.this.running) return;

        // When pnParam[0] is above 0 the output is turned into a frame, with width in pnParam[2]
        // and height in pnParam[3]; only a change of width rebuilds the Bitmap, and raw_size
        // counts 2 bytes a pixel, 614,400 for 640 by 480.
        if (this.pnParam[0] > 0) {
          if (this.pnParam[2] > 0) {
            if (this.pnParam[2] != this.t_width) {
              if (this.t_width != 0)
              {
                // When a width was already known, the same data is decoded once more before the
                // new size is taken.
                H264Codec.H264Decode(decoderHandle, this.yuv, data, dataLen, this.pnParam);
              }

              this.t_width = this.pnParam[2];
              this.t_height = this.pnParam[3];
              this.raw_size = (2 * this.t_width * this.t_height);
              this.frame = null;
              this.frame = Bitmap.createBitmap(this.t_width, this.t_height, Bitmap.Config.RGB_565);
              DeviceSession.this.dispatchStatus(65537, this.t_width, this.t_height);
            }
          }
          long stamp = this.frame_head.getTimeStamp();
          this.try_stamp = System.currentTimeMillis();
          // The first frame, or a clock or timestamp that went backwards, sets new bases; each
          // frame then waits until its timestamp offset catches up with wall time. A frame stamped
          // 200 ms after the base that is ready 150 ms after the base time sleeps 50 ms; a lead of
          // 10 ms or less, or 500 ms or more, is not waited for.
          if ((this.base_stamp == 0L) || (this.base_video_stamp == 0L)) {
            this.base_video_stamp = stamp;
            this.base_stamp = this.try_stamp;
          }
          if ((this.try_stamp < this.base_stamp) || (stamp < this.base_video_stamp)) {
            this.base_video_stamp = stamp;
            this.base_stamp = this.try_stamp;
          }

          long expected = stamp - this.base_video_stamp;
          long elapsed = this.try_stamp - this.base_stamp;
          long balance = expected - elapsed;
          if ((balance > 10L) && (balance < 500L))
          {
            try
            {
              Thread.sleep(balance);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }

          }

          // Only raw_size bytes of the output buffer are copied, matching the Bitmap's size.
          this.buf = ByteBuffer.wrap(this.yuv, 0, this.raw_size);
          this.frame.copyPixelsFromBuffer(this.buf);
          DeviceSession.this.dispatchSnapshot(this.frame);
        }

        // Unconsumed bytes move to the front for the next decode call.
        dataLen -= ret;
        if (dataLen > 0) {
          System.arraycopy(data, ret, data, 0, dataLen);
        }
        else
          dataLen = 0;
      }
    }

    /**
     * Clears the decode flag, waits for the thread to exit and then drops whatever is left in
     * audioFifo, its input queue.
     */
    public void stopVideoPlayback()
    {
      this.decoding = false;
      try {
        if (isAlive()) {
          try {
            join();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
      catch (NullPointerException e) {
      }
      while (!DeviceSession.this.audioFifo.isEmpty()) {
        DeviceSession.this.audioFifo.pop();
      }
    }

    @Override
    public void run() {
      super.run();
      int[] hDec = new int[1];

      System.out.println("----ThreadPlayVideo going...");

      // The decoder is opened on this thread and closed when the loop ends; the queue is emptied
      // first so decoding starts with new packets.
      H264Codec.InitCodec((byte)1, hDec);
      int decoderHandle = hDec[0];
      DeviceSession.this.audioFifo.clear();
      ((Buffer) this.buf).clear();
      this.decoding = true;
      while (DeviceSession.this.running) {
        if (!this.decoding) break;
        // An empty queue is polled every 4 ms.
        if (DeviceSession.this.audioFifo.isEmpty()) {
          try
          {
            Thread.sleep(4L);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          continue;
        }
        if (this.lastOnLine == 0L)
          this.lastOnLine = System.currentTimeMillis();
        byte[] data = null;
        data = DeviceSession.this.audioFifo.pop();

        if (data != null) {
          renderVideoFrame(DeviceSession.this.sessionHandle, data, decoderHandle);
        }
      }

      H264Codec.UninitCodec(decoderHandle);
      System.out.println("===ThreadPlayVideo exit.");
    }
  }

  /**
   * Plays G.711 audio taken from videoFifo through this session's AudioTrack, writing silence
   * while the queue refills.
   */
  private class PlayAudioThread extends Thread
  {
    byte[] pcmbuffer = new byte[3200];
    /**
     * 640 bytes of silence, 40 ms at 8 kHz 16-bit mono.
     */
    byte[] zeroPCM = new byte[640];

    AVFrameHead frame_head = new AVFrameHead();
    boolean playing = false;
    long base_stamp = 0L;
    long try_stamp = 0L;
    long base_audio_stamp = 0L;
    int playFrameCount = 0;

    private PlayAudioThread()
    {
    }

    /**
     * Decodes a frame of codec 1279 with g711_decode into 16-bit samples and writes nOut / 2 of
     * them to the track; other codecs are ignored. Every 1000th frame is counted but not written:
     * frames 1 to 999 play, and the 1000th resets the count and is dropped.
     */
    private void playAudioFrame(int sessionHandle, int type, long pts, byte[] data, int length)
    {
      short[] pcmbufferDecoded = new short[1280];
      switch (type)
      {
      case 1279:
        int nOut = G711.g711_decode(data, pcmbufferDecoded, length);
        this.try_stamp = System.currentTimeMillis();
        if ((this.base_audio_stamp == 0L) || (this.base_stamp == 0L)) {
          this.base_audio_stamp = pts;
          this.base_stamp = this.try_stamp;
        }
        if ((this.try_stamp < this.base_stamp) || (pts < this.base_audio_stamp)) {
          this.base_audio_stamp = pts;
          this.base_stamp = this.try_stamp;
        }

        this.playFrameCount += 1;
        if (this.playFrameCount >= 1000) {
          this.playFrameCount = 0;
        }
        else {
          DeviceSession.this.audioTrack.write(pcmbufferDecoded, 0, nOut / 2);
        }
        break;
      }

    }

    /**
     * Clears the play flag, waits for the thread and drops what remains in videoFifo, its input
     * queue.
     */
    public void stopAudioPlayback()
    {
      this.playing = false;
      try {
        if (isAlive()) {
          try {
            join();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
      catch (NullPointerException e) {
      }
      while (!DeviceSession.this.videoFifo.isEmpty()) {
        DeviceSession.this.videoFifo.pop();
      }
    }

    @Override
    public void run()
    {
      // The queue is emptied at start so playback begins with new packets.
      DeviceSession.this.videoFifo.clear();
      System.out.println("----ThreadPlayAudio going...");

      this.playing = true;
      boolean first = true;
      int waitTime = 25;
      while (DeviceSession.this.running) {
        if (!this.playing) {
          break;
        }
        // Pre-buffering: nothing is popped until 25 chunks are queued, and silence is written
        // every 4 ms meanwhile; after each chunk played the threshold drops to 1, and once the
        // queue runs dry it returns to 25.
        if (DeviceSession.this.videoFifo.getCount() < waitTime) {
          if (waitTime == 1) {
            waitTime = 25;
          }
          try {
            Thread.sleep(4L); } catch (InterruptedException e) {
            e.printStackTrace();
          }
          Arrays.fill(this.zeroPCM, (byte)0);
          if ((DeviceSession.this.audioTrack != null) && (DeviceSession.this.audioTrack.getPlayState() == 3))
            DeviceSession.this.audioTrack.write(this.zeroPCM, 0, this.zeroPCM.length);
          continue;
         }
        else {
          byte[] data = null;
          data = DeviceSession.this.videoFifo.pop();

          if (data != null) {
            // The track is opened on the first chunk, after closing any track left by an earlier
            // thread, at 8 kHz mono 16-bit PCM.
            if (first) {
              DeviceSession.this.closeAudioTrack();
              boolean isOpenAudioDev = DeviceSession.this.startAudioTrack(8000, 0, 1);
              if (isOpenAudioDev) {
                DeviceSession.this.audioTrack.play();
              }
              first = false;
              System.out.println("--initAudioDev(.)=" + isOpenAudioDev);
            }
            // The 16-byte frame head supplies timestamp and codec ID and is shifted out before
            // decoding.
            this.frame_head.setData(data, 0);
            int len = data.length - 16;
            System.arraycopy(data, 16, data, 0, len);
            long pts = this.frame_head.getTimeStamp();
            int type = this.frame_head.getCodecID();
            playAudioFrame(DeviceSession.this.sessionHandle, type, pts, data, len);
          }
        }

        waitTime = 1;
      }

      // On exit the track is stopped and flushed but kept; closeAudioTrack releases it when the
      // next playback opens a new one.
      if ((DeviceSession.this.audioTrack != null) && (DeviceSession.this.audioTrack.getPlayState() == 3)) {
        try {
          DeviceSession.this.audioTrack.stop();
        } catch (IllegalStateException e) {
          e.printStackTrace();
          return;
        }
        DeviceSession.this.audioTrack.flush();
      }
      System.out.println("===ThreadPlayAudio exit.");
    }
  }

  /**
   * Records the microphone, encodes it with G.711 and sends each block to the device through
   * writeCmdPacket with command code 2.
   */
  private class IntercomThread extends Thread
  {
    int bufferSize = 0;
    int readBytes = 0;
    int outBytes = 0;
    int lastError = 0;

    short[] shotBuf = new short[320];
    byte[] lastBuf = new byte[640];

    byte oType = 2;
    int nRet = 0;

    private IntercomThread()
    {
    }

    /**
     * Waits 800 ms before clearing the loop flag, so capture and sending go on for that time, then
     * joins the thread.
     */
    public void stopIntercomThread() {
      try {
        Thread.sleep(800L); } catch (InterruptedException e) {
        e.printStackTrace();
      }
      DeviceSession.this.intercomActive = false;

      try {
        if (isAlive()) {
          try {
            join();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
      catch (NullPointerException e) {
      }
      System.out.println("===ThreadIntercom stopThread");
    }

    @Override
    public void run() {
      // Source 1 (MIC), 8000 Hz, channel 16 (CHANNEL_IN_MONO) and encoding 2 (ENCODING_PCM_16BIT);
      // the recorder is created only while running, and the loop below also needs running.
      this.bufferSize = AudioRecord.getMinBufferSize(8000, 16, 2);
      AudioRecord recorder = null;
      if (DeviceSession.this.running) {
        recorder = new AudioRecord(1, 8000, 16, 2, this.bufferSize);
        recorder.startRecording();
      }
      DeviceSession.this.intercomActive = true;
      int pcmNum = 0;
      while (DeviceSession.this.running) {
        if (!DeviceSession.this.intercomActive) {
          break;
        }
        // Reads up to 320 samples, 40 ms of audio; a read of 0 or less waits 20 ms and tries again
        // unless the flag was cleared.
        this.readBytes = recorder.read(this.shotBuf, 0, this.shotBuf.length);
        if (this.readBytes <= 0) {
          if (!DeviceSession.this.intercomActive) {
            break;
          }
          try {
            Thread.sleep(20L); } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        else
        {
          // The sample count times 2 is passed to g711_encode as a byte count, 320 samples being
          // 640 bytes; outBytes is the encoded length sent.
          this.readBytes *= 2;

          this.outBytes = G711.g711_encode(this.shotBuf, this.lastBuf, this.readBytes);

          pcmNum++;
          if (pcmNum % 100 == 0) {
            System.out.println(" recorder.read(..) ReadBytes=" + this.readBytes + ", OutBytes=" + this.outBytes);
          }

          // The send result is not checked, and a 20 ms pause follows each block.
          int nRet = DeviceSession.this.writeCmdPacket(DeviceSession.this.sessionHandle, this.lastBuf, this.outBytes, this.oType);

          if (!DeviceSession.this.intercomActive) {
            break;
          }
          try {
            Thread.sleep(20L); } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }

      // The recorder is stopped and released when the loop ends.
      if (recorder != null) {
        recorder.stop();
        recorder.release();
      }

      System.out.println("===ThreadIntercom exit.");
    }
  }

  /**
   * Writes frames from recordFifo into the open AVI file at a fixed pace derived from the frame
   * rate.
   */
  class RecordThread extends Thread {
    private float minFrameRate = 10.0F;
    private float frameRate;

    public RecordThread(float frameRate) { this.frameRate = frameRate; }

    /**
     * Sleeps 800 ms, clears the static recording flag so the loop ends, and waits for the thread;
     * stopRecording calls it outside recordLock.
     */
    public void stopRecord()
    {
      try {
        Thread.sleep(800L); } catch (InterruptedException e) {
        e.printStackTrace();
      }
      DeviceSession.setRecording(false);

      System.out.println("---ThreadRecord stopThread 1");
      try {
        if (isAlive()) {
          try {
            join();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
      catch (NullPointerException e) {
      }
      System.out.println("===ThreadRecord stopThread 2");
    }

    @Override
    public void run()
    {
      AVFrameHead head = new AVFrameHead();
      boolean firstEnc = false;

      // Rates below 10 are raised to 10, and the wait between writes is 1000 / rate ms: 40 ms at
      // 25 fps, and 100 ms for any rate of 10 or less.
      if (this.frameRate < this.minFrameRate) {
        this.frameRate = this.minFrameRate;
      }
      long intervalMillis = (long)(1000.0F / this.frameRate);

      // Packets queued before the thread started are discarded.
      DeviceSession.this.recordFifo.clear();
      DeviceSession.setRecording(true);
      System.out.println("---ThreadRecord going...");

      int waitTime = 25;
      while (DeviceSession.this.running) { if (!DeviceSession.isRecording()) break;
        int nVideoFifoCount = DeviceSession.this.recordFifo.getCount();

        System.out.println("nVideoFIFONum = " + nVideoFifoCount);

        // Same pre-buffering as audio playback: writing starts when 25 packets are queued,
        // continues one packet per interval until the queue is empty, then waits for 25 again.
        if (nVideoFifoCount < waitTime) {
          if (waitTime == 1) {
            waitTime = 25;
          }
          try {
            Thread.sleep(4L); } catch (InterruptedException e) {
            e.printStackTrace();
          }
          continue;
        }
        else
        {
          // The pop and the write run under recordLock, so stopRecording's AVI_close cannot fall
          // in the middle of a write.
          synchronized (DeviceSession.getRecordLock())
          {
            byte[] data = DeviceSession.this.recordFifo.pop();
            if (!firstEnc) {
              // Skip frames until the first key frame
              while (true) {
                head.setData(data, 0);
                int flag = head.getFlag();
                if (flag == 0) {
                  firstEnc = true;
                  break;
                }
                if (DeviceSession.this.recordFifo.isEmpty()) {
                  data = null;
                  break;
                }
                data = DeviceSession.this.recordFifo.pop();
                if ((!DeviceSession.this.running) || (!DeviceSession.isRecording())) {
                  break;
                }
              }
            }
            // The 16-byte frame head is dropped and only the payload goes to AVI_write.
            if (data != null) {
              int len = data.length - 16;
              System.arraycopy(data, 16, data, 0, len);

              AviRecord.AVI_write(data, len);
            }
          }
          try {
            Thread.sleep(intervalMillis); } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }

        waitTime = 1;
      }

      System.out.println("===ThreadRecord exit.");
    }
  }

  /**
   * Reads control channel 2 with no timeout, runs the auth exchange and passes decrypted replies
   * on; its stop also ends the other workers by clearing running.
   */
  private class RecvIoCtrlThread extends Thread
  {
    /**
     * Bodies larger than this 51,200-byte buffer are logged and not handled.
     */
    byte[] buff = new byte[51200];
    int[] recvSize = new int[1];
    int nCurStreamIOType = 0;
    int ret = 0;

    AVStreamIOHead streamIoHead = new AVStreamIOHead();
    AVIOCtrlHead ioCtrlHead = new AVIOCtrlHead();

    private RecvIoCtrlThread()
    {
    }

    /**
     * Handles a plain auth packet by its auth type: 1 is the device's challenge, 3 carries the
     * session key, and 4, 6 and 8 end the exchange with 2104, 2107 and 2108. The challenge replies
     * go on socket 1, the only socket allowed before sessionReady.
     */
    void doAuth(int sessionHandle, byte[] avIoCtrlData)
    {
      Ex_AuthHead stHead = new Ex_AuthHead();

      stHead.setData(avIoCtrlData);
      System.out.println("myDoAuth, AuthType=" + stHead.getAuthType());

      switch (stHead.getAuthType())
      {
      case 1: {
        String tokenString = ActivityMain.getPushToken();

        // The push token goes first as request 5; the phone record follows only in package type 0
        // when a phone number is known, with deviceType's low byte as its second kind.
        int ret = DeviceSession.this.sendIoCtrl(DeviceSession.this.sessionHandle, 5, tokenString.getBytes(), tokenString.length(), 1);
        if (wiflyhome.packageType == 0) {
          String phone = LoginGate.getInstance().getPhone();
          if (phone != null) {
            BasicRecord basicRecord = new BasicRecord();
            basicRecord.setTitle(phone);
            basicRecord.setKindA((byte)0);
            basicRecord.setKindB((byte)DeviceSession.this.deviceType);
            basicRecord.setDescription(AuthHelper.getInstallId());
            byte[] data = basicRecord.toBytes();

            ret = DeviceSession.this.sendIoCtrl(DeviceSession.this.sessionHandle, 7, data, data.length, 1);
          }

        }

        // Answer the challenge with the random block encrypted by the password
        byte[] bRandom = new byte[32];
        byte[] pwd_bytes = DeviceSession.this.password.getBytes();

        byte[] cache = new byte[20];
        Arrays.fill(bRandom, (byte)0);
        // The block is taken from offset 16, just past the packet head; 16 of the 32 output bytes
        // are sent, and nothing is sent when AES_Encrypt reports 0 or less.
        System.arraycopy(avIoCtrlData, 16, cache, 0, 16);

        if (AESCodec.AES_Encrypt(128, cache, 16, pwd_bytes, pwd_bytes.length, bRandom) > 0)
        {
          DeviceSession.this.sendIoCtrl(DeviceSession.this.sessionHandle, 2, bRandom, 16, 1);
        }
        break;
      }
      case 3: {
        System.out.println("AUTH_TYPE_OK, " + DeviceSession.this.connectUid);

        // The key block is used only when the payload has at least 16 bytes, and sessionReady with
        // status 2110 follows only a successful decrypt.
        if (stHead.getDataSize() >= 16) {
          byte[] pwd_bytes = DeviceSession.this.password.getBytes();
          byte[] avRet = new byte[20];
          System.arraycopy(avIoCtrlData, 16, avRet, 0, 16);
          // The session key is sent encrypted with the device password
          int avRet_len = AESCodec.AES_Decrypt(128, avRet, 16, pwd_bytes, pwd_bytes.length, DeviceSession.this.aesKey);
          if (avRet_len > 0) {
            DeviceSession.this.sessionReady = true;
            DeviceSession.this.statusCode = 2110;
            DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, DeviceSession.this.sessionHandle, 0);
            int packageType = wiflyhome.packageType;
            // In package type 0, when NetworkChecker.check returns false, the device is registered
            // through cameraControl as a host for deviceType 100 or an idle host for 101; other
            // types are not registered.
            if ((packageType == 0) && 
              (!NetworkChecker.check(wiflyhome.getAppContext()))) {
              if (DeviceSession.this.deviceType == 100) {
                DeviceSession.this.cameraControl.addHost("ipcam", DeviceSession.this.deviceUid, DeviceSession.this.userName, DeviceSession.this.password, 1);
              }
              else if (DeviceSession.this.deviceType == 101) {
                DeviceSession.this.cameraControl.addIdleHost("ipcam", DeviceSession.this.deviceUid, DeviceSession.this.userName, DeviceSession.this.password);
              }
            }
          }

        }

        // authDone is set whatever the decrypt result, so StartAvThread stops waiting; without a
        // key, setOnOff below returns -5000 and the three direct sends return -5001.
        // setOnOff(true) clears the alarm flags and asks for them again.
        DeviceSession.this.authDone = true;
        int ret = DeviceSession.this.setOnOff(true, (byte)0, (byte)0);
        System.out.println("  sendIOCtrl_on_off(get,.)=" + ret);

        ret = DeviceSession.this.sendIoCtrl(DeviceSession.this.sessionHandle, 299, null, 0, 4);

        byte[] date = new byte[8];
        Arrays.fill(date, (byte)0);
        ret = DeviceSession.this.sendIoCtrl(DeviceSession.this.sessionHandle, 218, date, 8, 4);

        ret = DeviceSession.this.sendIoCtrl(DeviceSession.this.sessionHandle, 5, null, 0, 4);
        break;
      }
      // A failed auth also clears running, so this reader and the other loops end.
      case 4:
        System.out.println("AUTH_TYPE_FAILED, " + DeviceSession.this.connectUid);
        DeviceSession.this.statusCode = 2104;
        DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, DeviceSession.this.sessionHandle, 0);
        DeviceSession.this.authDone = true;
        DeviceSession.this.running = false; break;
      // Types 8 and 6 leave running set, and the read loop keeps their 2108 or 2107 when the
      // session is later lost.
      case 8:
        System.out.println("AUTH_TYPE_PRI_LIMIT, " + DeviceSession.this.connectUid);
        DeviceSession.this.statusCode = 2108;
        DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, DeviceSession.this.sessionHandle, 0);
        DeviceSession.this.authDone = true;
        break;
      case 6:
        System.out.println("AUTH_TYPE_FULL, " + DeviceSession.this.connectUid);
        DeviceSession.this.statusCode = 2107;
        DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, DeviceSession.this.sessionHandle, 0);
        DeviceSession.this.authDone = true;
      }
    }

    /**
     * Dispatches a decrypted control reply by the type in its head. decryptPacket has already
     * checked that the head's data size plus 16 equals the bytes read, so copying that many bytes
     * from offset 16 stays inside the packet. Each listed type needs a minimum payload and is
     * dropped silently below it; any other type with at least 2 bytes is passed on under its own
     * number.
     */
    void doIOCtrl(int sessionHandle, byte[] avIoCtrlData) {
      this.ioCtrlHead.setData(avIoCtrlData, 0);
      switch (this.ioCtrlHead.getIOCtrlType())
      {
      // Type 0 carries a camera index in its first four payload bytes, reported as status 65538
      // with the index as the third value.
      case 0:
        if (this.ioCtrlHead.getDataSize() < 4) break;
        int i = ByteConverter.readInt(avIoCtrlData, 16);
        System.out.println("AUTH_AV_IO_Proto.IOCTRL_TYPE_PUSH_CamIndex, nCamIndex=" + i);
        DeviceSession.this.dispatchStatus(65538, 0, i);

        break;
      case 6:
        Log.i("P2PDev", "IOCTRL_TYPE_DEVINFO_RESP");
        // A device-info reply of 56 bytes or more replaces deviceInfo before it is dispatched;
        // syncTime is sent after every type 6 reply, short or not.
        if (this.ioCtrlHead.getDataSize() >= 56) {
          byte[] data = new byte[this.ioCtrlHead.getDataSize()];
          System.arraycopy(avIoCtrlData, 16, data, 0, this.ioCtrlHead.getDataSize());

          DeviceSession.this.deviceInfo = new HeaderRecord();

          DeviceSession.this.deviceInfo.load(data, 0);
          DeviceSession.this.dispatchData(6, data);
        }
        DeviceSession.this.syncTime();
        break;
      case 12:
        if ((this.ioCtrlHead.getDataSize() <= 0) || (this.ioCtrlHead.getDataSize() < 24)) break;
        byte[] data = new byte[this.ioCtrlHead.getDataSize()];
        System.arraycopy(avIoCtrlData, 16, data, 0, this.ioCtrlHead.getDataSize());

        DeviceSession.this.ioCtrlCount += 1;
        DeviceSession.this.dispatchData(12, data);

        break;
      case 46:
        if (this.ioCtrlHead.getDataSize() < 264) break;
        data = new byte[this.ioCtrlHead.getDataSize()];
        System.arraycopy(avIoCtrlData, 16, data, 0, this.ioCtrlHead.getDataSize());
        DeviceSession.this.dispatchData(46, data);

        break;
      case 11:
        System.out.println(" stIOCtrlHead.getDataSize()=" + this.ioCtrlHead.getDataSize());
        if ((this.ioCtrlHead.getDataSize() <= 0) || (this.ioCtrlHead.getDataSize() < 12)) break;
        data = new byte[this.ioCtrlHead.getDataSize()];
        System.arraycopy(avIoCtrlData, 16, data, 0, this.ioCtrlHead.getDataSize());
        DeviceSession.this.dispatchData(11, data);

        break;
      case 28:
        if (this.ioCtrlHead.getDataSize() < 4) break;
        data = new byte[this.ioCtrlHead.getDataSize()];
        System.arraycopy(avIoCtrlData, 16, data, 0, this.ioCtrlHead.getDataSize());
        DeviceSession.this.dispatchData(28, data);

        break;
      // Types 173 and 175 are only logged with the sub-group id and result read from their first
      // eight payload bytes; nothing is dispatched.
      case 173:
      case 175:
        if (this.ioCtrlHead.getDataSize() < 0) break;
        data = new byte[this.ioCtrlHead.getDataSize()];
        System.arraycopy(avIoCtrlData, 16, data, 0, this.ioCtrlHead.getDataSize());

        int nSubGroupId = ByteConverter.readInt(data, 0);
        int ret = ByteConverter.readInt(data, 4);

        System.out.println("IOCTRL_TYPE_ADD/EDIT_SMART_SUBGROUP_SCENE_RESP, subGroupId=" + nSubGroupId + ", ret=" + ret);

        break;
      case 34:
        if (this.ioCtrlHead.getDataSize() < 8) break;
        data = new byte[this.ioCtrlHead.getDataSize()];
        System.arraycopy(avIoCtrlData, 16, data, 0, this.ioCtrlHead.getDataSize());
        DeviceSession.this.dispatchData(34, data);

        break;
      case 300:
        if (this.ioCtrlHead.getDataSize() < 16) break;
        data = new byte[this.ioCtrlHead.getDataSize()];
        System.arraycopy(avIoCtrlData, 16, data, 0, this.ioCtrlHead.getDataSize());
        // ledState is taken from the first payload byte before listeners see the reply.
        DeviceSession.this.ledState = data[0];
        DeviceSession.this.dispatchData(300, data);

        break;
      case 30:
        if (this.ioCtrlHead.getDataSize() < 4) break;
        data = new byte[this.ioCtrlHead.getDataSize()];
        System.arraycopy(avIoCtrlData, 16, data, 0, this.ioCtrlHead.getDataSize());
        DeviceSession.this.dispatchData(30, data);

        break;
      case 219:
        if (this.ioCtrlHead.getDataSize() < 52) break;
        data = new byte[this.ioCtrlHead.getDataSize()];
        System.arraycopy(avIoCtrlData, 16, data, 0, this.ioCtrlHead.getDataSize());

        // Alarm settings are parsed straight from the buffer at offset 16 and stored; listeners
        // get no event for type 219.
        DeviceSession.this.alarmSettings = new HeaderRecord3(avIoCtrlData, 16);

        break;
      case 22:
        if (this.ioCtrlHead.getDataSize() < 8) break;
        data = new byte[this.ioCtrlHead.getDataSize()];
        System.arraycopy(avIoCtrlData, 16, data, 0, this.ioCtrlHead.getDataSize());
        DeviceSession.this.dispatchData(22, data);

        break;
      case 18:
        System.out.println(" IOCTRL_TYPE_GET_ON_OFF_VALUE_RESP, stIOCtrlHead.getDataSize()=" + this.ioCtrlHead.getDataSize());
        if ((this.ioCtrlHead.getDataSize() <= 0) || (this.ioCtrlHead.getDataSize() < 8)) break;
        // The first three payload bytes set the email, event and motion flags; listeners then get
        // type 18 with a null payload and read the flags from the session.
        DeviceSession.this.emailAlarm = (avIoCtrlData[16] != 0);
        DeviceSession.this.eventAlarm = (avIoCtrlData[17] != 0);
        DeviceSession.this.motionAlarm = (avIoCtrlData[18] != 0);
        System.out.println(" IOCTRL_TYPE_GET_ON_OFF_VALUE_RESP,email=" + DeviceSession.this.emailAlarm + ",event=" + DeviceSession.this.eventAlarm);

        DeviceSession.this.dispatchData(18, null);

        break;
      case 50:
        if (this.ioCtrlHead.getDataSize() < 8) break;
        data = new byte[this.ioCtrlHead.getDataSize()];
        System.arraycopy(avIoCtrlData, 16, data, 0, this.ioCtrlHead.getDataSize());
        DeviceSession.this.dispatchData(50, data);

        break;
      case 75:
        System.out.println("P2PDev - IOCTRL_TYPE_GET_PPPoE_RESP, stIOCtrlHead.getDataSize()=" + this.ioCtrlHead.getDataSize());
        if (this.ioCtrlHead.getDataSize() < 80) break;
        data = new byte[this.ioCtrlHead.getDataSize()];
        System.arraycopy(avIoCtrlData, 16, data, 0, this.ioCtrlHead.getDataSize());
        // PPPoE data is parsed into pppoeInfo before the payload is dispatched.
        DeviceSession.this.pppoeInfo.parse(data, 0);
        DeviceSession.this.dispatchData(75, data);

        break;
      case 26:
        if (this.ioCtrlHead.getDataSize() < 8) break;
        data = new byte[this.ioCtrlHead.getDataSize()];
        System.arraycopy(avIoCtrlData, 16, data, 0, this.ioCtrlHead.getDataSize());
        DeviceSession.this.dispatchData(26, data);

        break;
      case 40:
        if (this.ioCtrlHead.getDataSize() < 8) break;
        data = new byte[this.ioCtrlHead.getDataSize()];
        System.arraycopy(avIoCtrlData, 16, data, 0, this.ioCtrlHead.getDataSize());
        DeviceSession.this.dispatchData(40, data);

        break;
      case 71:
        if ((this.ioCtrlHead.getDataSize() <= 0) || (this.ioCtrlHead.getDataSize() < 12)) break;
        data = new byte[this.ioCtrlHead.getDataSize()];
        System.arraycopy(avIoCtrlData, 16, data, 0, this.ioCtrlHead.getDataSize());
        DeviceSession.this.dispatchData(71, data);

        break;
      case 8:
        if ((this.ioCtrlHead.getDataSize() <= 0) || (this.ioCtrlHead.getDataSize() < 12)) break;
        data = new byte[this.ioCtrlHead.getDataSize()];
        System.arraycopy(avIoCtrlData, 16, data, 0, this.ioCtrlHead.getDataSize());
        DeviceSession.this.dispatchData(8, data);

        break;
      case 69:
        if (this.ioCtrlHead.getDataSize() < 8) break;
        data = new byte[this.ioCtrlHead.getDataSize()];
        System.arraycopy(avIoCtrlData, 16, data, 0, this.ioCtrlHead.getDataSize());
        DeviceSession.this.dispatchData(69, data);

        break;
      // Types without their own case need at least 2 payload bytes; shorter ones are only logged.
      default:
        if (this.ioCtrlHead.getDataSize() >= 2) {
          data = new byte[this.ioCtrlHead.getDataSize()];
          System.arraycopy(avIoCtrlData, 16, data, 0, this.ioCtrlHead.getDataSize());
          DeviceSession.this.dispatchData(this.ioCtrlHead.getIOCtrlType(), data);
        }
        else {
          Log.v("IOCTL", "Data length too small, length=" + this.ioCtrlHead.getDataSize());
        }
        break;
      }
    }

    /**
     * Dispatches the given code as four bytes under data type 101; the run loop calls it with the
     * final status when the session was lost.
     */
    void sendTimeSync(int code)
    {
      byte[] data = ByteConverter.intToBytes(code);
      DeviceSession.this.dispatchData(101, data);
    }

    /**
     * Clears running, which ends this loop after its current read and also the receive, playback,
     * intercom and record loops, then waits for the thread; reset and disconnect close the handle
     * first so the blocked read can return.
     */
    public void stopRecvIoCtrl() {
      DeviceSession.this.running = false;
      try {
        if (isAlive()) {
          try {
            join();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        System.out.println(" ThreadRecvIOCtrl, stopThread()");
      } catch (NullPointerException e) {
      }
    }

    @Override
    public void run() {
      super.run();

      System.out.println("----ThreadRecvIOCtrl going...");

      boolean sessionLost = false;
      while (true) {
        // Each control packet is a 4-byte stream field and then a body of the size it gives, both
        // read with timeout -1. Timeout, remote close and own close report 2106 unless the status
        // is already 2107 or 2108; invalid session reports 2106 always; each marks the session
        // lost and ends the loop.
        this.recvSize[0] = 4;
        this.ret = PPCS_APIs.PPCS_Read(DeviceSession.this.sessionHandle, (byte)2, this.buff, this.recvSize, -1);
        if (this.ret == -13) {
          if ((DeviceSession.this.statusCode != 2107) && (DeviceSession.this.statusCode != 2108)) {
            DeviceSession.this.statusCode = 2106;
            DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, this.ret, 0);
          }
          System.out.println("ThreadRecvIOCtrl: Session TimeOUT!");
          sessionLost = true;
          break;
        }
        if (this.ret == -12) {
          if ((DeviceSession.this.statusCode != 2107) && (DeviceSession.this.statusCode != 2108)) {
            DeviceSession.this.statusCode = 2106;
            DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, this.ret, 0);
          }
          System.out.println("ThreadRecvIOCtrl: Session Remote Close!");
          sessionLost = true;
          break;
        }
        if (this.ret == -14) {
          if ((DeviceSession.this.statusCode != 2107) && (DeviceSession.this.statusCode != 2108)) {
            DeviceSession.this.statusCode = 2106;
            DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, this.ret, 0);
          }
          System.out.println("ThreadRecvIOCtrl: myself called WiFly_Close!");
          sessionLost = true;
          break;
        }if (this.ret == -11) {
          DeviceSession.this.statusCode = 2106;
          DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, this.ret, 0);
          System.out.println("ThreadRecvAVData: invalid_session! " + this.ret);
          sessionLost = true;
          break;
        }
        if (this.recvSize[0] > 0) {
          this.streamIoHead.setData(this.buff);

          this.nCurStreamIOType = this.streamIoHead.getStreamIOType();
          this.recvSize[0] = this.streamIoHead.getDataSize();

          this.ret = PPCS_APIs.PPCS_Read(DeviceSession.this.sessionHandle, (byte)2, this.buff, this.recvSize, -1);
          if (this.ret == -13) {
            if ((DeviceSession.this.statusCode != 2107) && (DeviceSession.this.statusCode != 2108)) {
              DeviceSession.this.statusCode = 2106;
              DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, this.ret, 0);
            }
            System.out.println("ThreadRecvIOCtrl: Session TimeOUT!");
            sessionLost = true;
            break;
          }
          if (this.ret == -12) {
            if ((DeviceSession.this.statusCode != 2107) && (DeviceSession.this.statusCode != 2108)) {
              DeviceSession.this.statusCode = 2106;
              DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, this.ret, 0);
            }
            System.out.println("ThreadRecvIOCtrl: Session Remote Close!");
            sessionLost = true;
            break;
          }
          if (this.ret == -14) {
            if ((DeviceSession.this.statusCode != 2107) && (DeviceSession.this.statusCode != 2108)) {
              DeviceSession.this.statusCode = 2106;
              DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, this.ret, 0);
            }
            System.out.println("ThreadRecvIOCtrl: myself called WiFly_Close!");
            sessionLost = true;
            break;
          }if (this.ret == -11) {
            DeviceSession.this.statusCode = 2106;
            DeviceSession.this.dispatchStatus(DeviceSession.this.statusCode, this.ret, 0);
            System.out.println("ThreadRecvAVData: invalid_session! " + this.ret);
            sessionLost = true;
            break;
          }

          // Auth packets, stream type 1, are handled without decryption; other bodies are
          // decrypted first and dropped when decryptPacket fails.
          if (this.recvSize[0] > 0) {
            if (this.recvSize[0] > 51200) {
              System.out.println("====ThreadRecvIOCtrl, nRecvSize>1*1024, nCurStreamIOType=" + this.nCurStreamIOType);
            }
            else if (this.nCurStreamIOType == 1) {
              doAuth(DeviceSession.this.sessionHandle, this.buff);
            } else {
              int n = DeviceSession.this.decryptPacket(this.nCurStreamIOType, this.buff, this.recvSize[0]);
              if (n < 0) {
                System.out.println("ThreadRecvIOCtrl, n=" + n);
              }
              else
              {
                doIOCtrl(DeviceSession.this.sessionHandle, this.buff);
              }
            }
          }
        }
        // running is checked only after a full pass, so a cleared flag takes effect once the
        // current read returns.
        if (!DeviceSession.this.running) {
          break;
        }
      }

      // Only a lost session sends the final status as a type 101 event; a stop through running
      // does not.
      if (sessionLost) {
        sendTimeSync(DeviceSession.this.statusCode);
      }
      try
      {
        // The receive and playback loops are told to stop but not joined here.
        if (DeviceSession.this.playAudioThread != null) {
          DeviceSession.this.playAudioThread.playing = false;
        }
        if (DeviceSession.this.playVideoThread != null) {
          DeviceSession.this.playVideoThread.decoding = false;
        }
        if (DeviceSession.this.recvAvThread != null) {
          DeviceSession.this.recvAvThread.recvActive = false;
        }
      }
      catch (NullPointerException e) {
      }
      System.out.println("===ThreadRecvIOCtrl exit.");
    }
  }
}
