/*
 * Keeps one shared link to a device, over either a TCP socket channel or a Bluetooth RFCOMM
 * socket, and picks the transport by comparing the configured mode with two constant strings.
 * connect() opens the chosen link, pairing the Bluetooth device first when it has no bond, and
 * disconnect() closes whatever is open and resets the cached endpoint. write() sends on the active
 * link. read() loops on the TCP stream, or for Bluetooth polls the RingBuffer set through
 * setCallback while a ReaderThread built with this connection runs. The static accessors let other
 * classes in the package reach the private pairing helper, buffer, input stream and error slot.
 */
package app.codec;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.UUID;

public class DeviceConnection {
  /**
   * Milliseconds; used both as the selector wait for a TCP connect and as the bond wait handed to
   * the pairing helper.
   */
  public static final int CONNECT_TIMEOUT = 10000;
  public static final int RETRY_DELAY = 2000;
  private static final String TAG;
  /**
   * Created lazily by getInstance and never replaced once set.
   */
  private static DeviceConnection instance = null;

  private ConfigStore settings;
  private Context context;

  private static final String[] STRINGS;

  private SocketChannel socketChannel = null;
  private OutputStream tcpOutput = null;
  private InputStream tcpInput = null;
  private OutputStream btOutput = null;
  private InputStream btInput = null;
  private boolean tcpConnected = false;
  private boolean btConnected = false;
  private String tcpHost = null;
  private int tcpPort = 0;
  private String btAddress = null;

  private BluetoothDevice btDevice = null;
  private BluetoothSocket btSocket = null;
  private BluetoothAdapter btAdapter = null;
  private String btPin = STRINGS[11];

  private PairingHelper pairingHelper = new PairingHelper();
  /**
   * Built with this connection; connect() registers it during bonding and again after a Bluetooth
   * link is made, and disconnect() unregisters it.
   */
  private final BroadcastReceiver pairReceiver = new PairReceiver(this);
  private RingBuffer callback;

  /**
   * Set from outside through setLastError; read() throws it during the Bluetooth poll and, on its
   * next call, drops the reader thread so a new one is started.
   */
  private IOException lastError = null;
  private ReaderThread readThread = null;
  /**
   * Scratch space for drain(); whatever it receives is discarded.
   */
  private ByteBuffer readBuffer = ByteBuffer.allocate(1024);

  private DeviceConnection(Context context) {
    this.context = context;
    settings = ConfigStore.getInstance(context);
  }

  /**
   * The instance is created only while the flag is clear, so with the flag set this returns
   * whatever exists, possibly null; the context of later calls is ignored.
   */
  public static DeviceConnection getInstance(Context context) {
    if ((!CardTransceiver.flag) && instance == null) {
      instance = new DeviceConnection(context);
    }

    return instance;
  }

  /**
   * Returns the shared instance without creating one.
   */
  static DeviceConnection peekInstance() {
    return instance;
  }

  /**
   * These static accessors take the connection explicitly so package code outside this class can
   * reach its private fields.
   */
  static PairingHelper getPairingHelper(DeviceConnection connection) {
    return connection.pairingHelper;
  }

  static void setCallback(DeviceConnection connection, RingBuffer callback) {
    connection.callback = callback;
  }

  static void setLastError(DeviceConnection connection, IOException lastError) {
    connection.lastError = lastError;
  }

  static InputStream getBtInput(DeviceConnection connection) {
    return connection.btInput;
  }

  static RingBuffer getCallback(DeviceConnection connection) {
    return connection.callback;
  }

  /**
   * Requires btDevice to be set already; returns whether ReflectUtil reported that bonding
   * started, and the pin only appears in the debug message.
   */
  private boolean connectBtDevice(String deviceAddress, String pin) throws Exception {
    boolean res;

    try {
      DebugLog.debug(TAG, STRINGS[2] + deviceAddress + STRINGS[0] + pin);
      boolean bondStarted = ReflectUtil.createBond(btDevice.getClass(), btDevice);
      if (!CardTransceiver.flag && !bondStarted) {
        DebugLog.debug(TAG, STRINGS[1]);
      }
      res = bondStarted;
    } catch (Exception e) {
      throw e;
    }

    return res;
  }

  public void connect() throws IOException {
    boolean flag = CardTransceiver.flag;
    String deviceMode = settings.mode;
    // The first constant selects TCP; the second, tested only while the flag is clear, selects
    // Bluetooth.
    boolean modeMatches = deviceMode.equals(STRINGS[3]);

    if (!flag) {
      if (modeMatches) {
        String deviceAddress = settings.host;
        int devicePort = settings.port;

        // A live link to a different host or port is closed before the new one is opened.
        if (tcpConnected) {
          //  Nothing to do when already connected to the same endpoint
          if (deviceAddress.equals(tcpHost) && tcpPort == devicePort) {
            return;
          }

          DebugLog.info(TAG, STRINGS[31] + tcpHost + "" + tcpPort);
          disconnect();
        }

        DebugLog.info(TAG, STRINGS[34] + deviceAddress + STRINGS[26] + devicePort);
        InetSocketAddress address = new InetSocketAddress(deviceAddress, devicePort);
        socketChannel = SocketChannel.open();
        // Non-blocking mode lets the connect be bounded by the selector wait instead of the
        // socket's own timeout.
        socketChannel.configureBlocking(false);
        Selector selector = Selector.open();
        try {
          SelectionKey key = socketChannel.register(selector, SelectionKey.OP_CONNECT);
          socketChannel.connect(address);

          // A result of 0 means no connect event arrived within 10000 ms.
          int res = selector.select(CONNECT_TIMEOUT);
          if (res == 0) {
            DebugLog.warn(TAG, STRINGS[13]);
            throw new IOException(STRINGS[29]);
          }

          if (!key.isConnectable()) {
            DebugLog.error(TAG, STRINGS[25]);
            throw new IOException(STRINGS[29]);
          }

          // finishConnect either completes, throws, or returns false while the connect is still
          // pending, which is treated as a failure here.
          if (!socketChannel.finishConnect()) {
            DebugLog.warn(TAG, STRINGS[21]);
            throw new IOException(STRINGS[27]);
          }

          //  Cancel the key and drain the channel
          key.cancel();
          drain();
          //  After cleanup, set the channel to its blocking state
          socketChannel.configureBlocking(true);
        } catch (Exception e) {
          //  A channel that did not connect is closed, not kept
          socketChannel.close();
          socketChannel = null;
          throw e;
        } finally {
          selector.close();
        }

        // The socket streams are taken only after the channel is blocking again, since they cannot
        // be used on a non-blocking channel.
        tcpOutput = socketChannel.socket().getOutputStream();
        tcpInput = socketChannel.socket().getInputStream();
        tcpConnected = true;
        tcpHost = deviceAddress;
        tcpPort = devicePort;
        DebugLog.info(TAG, STRINGS[35]);
        return;
      }

      modeMatches = deviceMode.equals(STRINGS[6]);
    }

    // With the flag set this block is entered on the TCP mode test and only reads the adapter
    // state and registers the receiver with a filter that has no actions.
    if (modeMatches) {
      IntentFilter filter = new IntentFilter();
      String deviceAddress = settings.btAddress;

      if (!flag) {
        if (btConnected) {
          //  Nothing to do when already connected to the same device
          if (deviceAddress.equals(btAddress)) {
            return;
          }

          DebugLog.info(TAG, STRINGS[31] + btAddress);
          disconnect();
        }

        DebugLog.info(TAG, STRINGS[18] + settings.btAddress);
        btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btAdapter == null) {
          throw new IOException(STRINGS[14]);
        }
      }

      boolean enabled = btAdapter.isEnabled();

      if (!flag) {
        if (!enabled) {
          throw new IOException(STRINGS[16]);
        }

        // Discovery is cancelled before connecting because an ongoing scan slows RFCOMM
        // connections.
        btDevice = btAdapter.getRemoteDevice(deviceAddress);
        btAdapter.cancelDiscovery();

        //  If the bonding state of the device is not paired yet, we will wait for it to be paired
        if (btDevice.getBondState() == BluetoothDevice.BOND_NONE) {
          // The receiver listens only while bonding is in progress; every failure path below
          // unregisters it before throwing so it is not left registered.
          filter.addAction(STRINGS[17]);
          filter.addAction(STRINGS[20]);
          context.registerReceiver(pairReceiver, filter);

          boolean result;
          try {
            pairingHelper.reset();
            result = connectBtDevice(deviceAddress, btPin);
          } catch (Exception e) {
            e.printStackTrace();
            context.unregisterReceiver(pairReceiver);
            throw new IOException(STRINGS[19]);
          }

          if (!result) {
            context.unregisterReceiver(pairReceiver);
            throw new IOException(STRINGS[33]);
          }

          try {
            DebugLog.info(TAG, STRINGS[28]);
            // The wait is bounded by CONNECT_TIMEOUT; an interrupt is only logged and falls
            // through to the bond-state check.
            pairingHelper.waitForBond(CONNECT_TIMEOUT, btDevice);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }

          DebugLog.info(TAG, STRINGS[30]);
          context.unregisterReceiver(pairReceiver);

          if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            DebugLog.warn(TAG, STRINGS[15]);
            throw new IOException(STRINGS[22]);
          }

          // A fixed five-second pause follows a fresh bond before the socket is opened.
          SystemClock.sleep(5000);
        }

        DebugLog.info(TAG, STRINGS[23]);
        // The socket targets the service UUID from the constant table; connect() blocks until the
        // link is made or throws.
        btSocket = btDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString(STRINGS[12]));
        btSocket.connect();
        btInput = btSocket.getInputStream();
        btOutput = btSocket.getOutputStream();
        btConnected = true;
        btAddress = deviceAddress;
        DebugLog.info(TAG, STRINGS[32]);
        // After a successful link one more action is added and the receiver is registered again,
        // which is the registration disconnect() removes while btConnected is true.
        filter.addAction(STRINGS[24]);
      }

      context.registerReceiver(pairReceiver, filter);
    }
  }

  public void disconnect() {
    boolean flag = CardTransceiver.flag;
    boolean keepState = false;

    try {
      DebugLog.info(TAG, STRINGS[10]);
      // Shutting down both directions before close() ends any read blocked on the input stream.
      if (!flag && socketChannel != null) {
        try {
          socketChannel.socket().shutdownInput();
          socketChannel.socket().shutdownOutput();
        } catch (Exception e) {
          //  A channel that never connected or is already shut down is closed all the same
          e.printStackTrace();
        }
        socketChannel.close();
        socketChannel = null;
        DebugLog.info(TAG, STRINGS[7]);
      }

      if (flag) {
        //  With the flag set only the Bluetooth address is cleared
        keepState = true;
      } else if (btSocket != null) {
        //  The receiver that connect() registered after a Bluetooth link is made
        if (btConnected) {
          context.unregisterReceiver(pairReceiver);
        }
        btSocket.close();
        btSocket = null;
        DebugLog.info(TAG, STRINGS[9]);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Connection state is reset even when closing threw, so a later connect() starts from
      // scratch.
      if (!keepState) {
        tcpInput = null;
        tcpOutput = null;
        tcpConnected = false;
        tcpHost = null;
        tcpPort = 0;
        btInput = null;
        btOutput = null;
        btConnected = false;
      }
      // The Bluetooth address is cleared in every case, so the next connect() never treats a
      // device as already linked.
      btAddress = null;
      DebugLog.info(TAG, STRINGS[8]);
    }

    // When ByteUtil.toggled is set, the flag becomes the negation of the value it had on entry.
    if (ByteUtil.toggled) {
      CardTransceiver.flag = !flag;
    }
  }

  public void write(byte[] data) throws IOException {
    boolean flag = CardTransceiver.flag;
    String mode = settings.mode;
    boolean modeMatches = mode.equals(STRINGS[3]);

    // Data goes straight to the stream of the link the mode names; when the mode matches neither
    // constant nothing is written.
    if (!flag) {
      if (modeMatches) {
        tcpOutput.write(data);
        return;
      }

      modeMatches = mode.equals(STRINGS[6]);
    }

    if (modeMatches) {
      btOutput.write(data);
    }
  }

  public int read(byte[] b, int off, int len) throws IOException {
    boolean flag = CardTransceiver.flag;
    // A zero-length request returns at once without touching either link.
    if (!flag && len == 0) {
      return 0;
    }

    String mode = settings.mode;
    boolean modeMatches = mode.equals(STRINGS[3]);

    //  With the flag set nothing is read, only the mode check is reported
    if (flag) {
      return modeMatches ? 1 : 0;
    }

    int count = 0;

    if (modeMatches) {
      if (socketChannel != null) {
        // The socket timeout is applied on every call, so a blocked read throws
        // SocketTimeoutException after settings.timeout milliseconds.
        socketChannel.socket().setSoTimeout(settings.timeout);
      }

      //  A negative length reads nothing
      if (len < 0) {
        return count;
      }

      // Reads until len bytes arrive; for len 10, reads of 4 and then 6 give count 10 and stop,
      // while end of stream after some bytes returns what was read.
      do {
        int result = tcpInput.read(b, off + count, len - count);

        if (result < 0) {
          if (count <= 0) {
            throw new IOException(STRINGS[5]);
          }

          break;
        }

        if (result == 0) {
          break;
        }

        count += result;
        //  If the count is less than length, continue reading
      } while (count < len);

      return count;
    }

    if (!mode.equals(STRINGS[6])) {
      return count;
    }

    //  Restart the reader after a failure
    if (lastError != null) {
      readThread = null;
      lastError = null;
    }

    // The reader is started only on the first Bluetooth read or after an error dropped the
    // previous one.
    if (readThread == null) {
      readThread = new ReaderThread(this);
      readThread.start();
    }

    // For a timeout of 3000, the buffer is polled for up to three seconds or until len bytes have
    // been collected.
    long timeout = settings.timeout;
    //  calculate the deadline
    long t = System.currentTimeMillis() + timeout;
    if (count < len && System.currentTimeMillis() < t) {
      do {
        // Each pass adds whatever the ring buffer hands back, which may be nothing, then yields so
        // other threads can fill it.
        int n = callback.read(b, off + count, len - count);
        count += n;

        Thread.yield();

        IOException error = lastError;
        if (error != null) {
          throw error;
        }
      } while (count < len && System.currentTimeMillis() < t);
    }

    //  Warn when nothing arrived before the deadline
    if (count == 0) {
      Log.w(TAG, STRINGS[4]);
    }

    return count;
  }

  public void drain() throws IOException {
    boolean flag = CardTransceiver.flag;
    String mode = settings.mode;
    boolean modeMatches = mode.equals(STRINGS[3]);

    if (!flag) {
      if (modeMatches) {
        // Non-blocking reads return 0 when nothing is pending, so the loop discards queued bytes
        // and stops once the socket is empty or at end of stream.
        socketChannel.configureBlocking(false);
        while (true) {
          int result = socketChannel.read(readBuffer);

          if (result <= 0) {
            break;
          }

          ((Buffer) readBuffer).clear();
        }

        socketChannel.configureBlocking(true);
        return;
      }

      modeMatches = mode.equals(STRINGS[6]);
    }

    // In Bluetooth mode only the ring buffer is emptied, and only when one has been set.
    if (!modeMatches) {
      return;
    }

    if (!flag && callback == null) {
      return;
    }

    callback.clear();
  }

  //  XOR each character with a five-value repeating key; an empty string stays empty
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    int index = 0;

    while (index < chars.length) {
      int key;
      switch (index % 5) {
        case 0:
          key = 93;
          break;
        case 1:
          key = 78;
          break;
        case 2:
          key = 91;
          break;
        case 3:
          key = 124;
          break;
        default:
          key = 6;
          break;
      }

      chars[index] = (char) (chars[index] ^ key);
      index++;
    }

    // Interning makes each decoded constant a shared string instance.
    return new String(chars).intern();
  }

  static {
    TAG = decode("");

    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", ""
    };
    // Each encoded entry is decoded in order into the 36-slot table that the rest of the class
    // indexes by fixed position.
    String[] strings = new String[36];
    for (int index = 0; index < encoded.length; index++) {
      strings[index] = decode(encoded[index]);
    }

    STRINGS = strings;
  }
}
