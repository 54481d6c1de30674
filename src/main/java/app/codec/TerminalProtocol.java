/*
 * Runs one request-reply exchange at a time over the shared DeviceConnection; transceive is
 * synchronized, so two commands never interleave. Each call connects, writes the frame, and reads
 * the 5-byte header and then the rest of the reply with its checksum. It puts the status into the
 * caller's CommandResult and the data into the caller's buffer. A bad header or a short read drops
 * the link, so the next command starts on a fresh one.
 */
package app.codec;

import android.content.Context;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Sends one command to the terminal over {@link DeviceConnection} and reads its reply.
 * <p>
 * A command frame is STX, a 4-byte length (of what follows up to the checksum), the 2-byte
 * command code, the command data and a checksum. A reply frame is STX, a 4-byte length, the
 * 4-byte status, the reply data and a checksum. Numbers are big-endian; the checksum is the XOR
 * of every byte between STX and the checksum.
 */
public class TerminalProtocol {
    /**
     * First byte of every frame in both directions; the reply's first byte is checked before
     * anything else.
     */
    public static final byte STX = 0x02;

    private static TerminalProtocol instance = null;

    private final DeviceConnection connection;
    private DeviceCallback listener;

    private TerminalProtocol(Context context) {
        connection = DeviceConnection.getInstance(context);
    }

    public static TerminalProtocol getInstance(Context context) {
        if (instance == null) {
            instance = new TerminalProtocol(context);
        }
        return instance;
    }

    /**
     * Keeps the listener of the terminal's events.
     * @param listener The listener.
     */
    public void setListener(DeviceCallback listener) {
        this.listener = listener;
    }

    /**
     * Connects if needed, sends one command and reads its reply within the configured timeout.
     * @param code The command code, one of {@link CommandCode}.
     * @param data The command data.
     * @param result Receives the terminal's status.
     * @param out Receives the reply data.
     * @return The length of the reply data.
     * @throws IOException If the link fails.
     * @throws CommandException With {@link CommandException#CODE_TIMEOUT} when no whole reply
     * comes in time, {@link CommandException#CODE_CRC_ERROR} when the reply is malformed and
     * {@link CommandException#CODE_OVERFLOW} when its data is longer than {@code out}.
     */
    public synchronized int transceive(int code, byte[] data, CommandResult result, byte[] out)
            throws IOException, CommandException {
        connection.connect();

        // Eight bytes of framing (STX, length, code and checksum) surround the data, so one data
        // byte makes a 9-byte frame.
        byte[] frame = new byte[8 + data.length];
        frame[0] = STX;
        ByteUtil.writeInt(2 + data.length, frame, 1);
        ByteUtil.writeShort((short) code, frame, 5);
        System.arraycopy(data, 0, frame, 7, data.length);
        // XOR over the length, code and data, leaving out STX and the checksum slot. A
        // UI_BACKLIGHT frame with setting 1 is 02 00 00 00 03 06 01 01 05.
        frame[frame.length - 1] = checksum(frame, 1, frame.length - 2);
        connection.write(frame);

        byte[] header = new byte[5];
        readFully(header);
        int length = ByteUtil.readInt(header, 1);
        // Fewer than four bytes cannot hold the status. A length with its top bit set reads as
        // negative and is rejected here too.
        if (header[0] != STX || length < 4) {
            connection.disconnect();
            throw new CommandException(CommandException.CODE_CRC_ERROR);
        }
        byte[] body = new byte[length + 1];
        readFully(body);
        // XOR is associative, so combining the header's length checksum with the body's gives the
        // XOR of every byte after STX. A mismatch throws but leaves the link connected.
        if ((checksum(header, 1, 4) ^ checksum(body, 0, length)) != body[length]) {
            throw new CommandException(CommandException.CODE_CRC_ERROR);
        }

        // Stored before the overflow check, so the caller's status is set even when CODE_OVERFLOW
        // is thrown.
        result.status = ByteUtil.readInt(body, 0);
        int count = length - 4;
        // For example, a reply with 3 data bytes and a 2-byte out throws instead of truncating.
        if (count > out.length) {
            throw new CommandException(CommandException.CODE_OVERFLOW);
        }
        System.arraycopy(body, 4, out, 0, count);
        return count;
    }

    private void readFully(byte[] buffer) throws IOException, CommandException {
        int count;
        try {
            // A single read call must deliver the whole buffer. A SocketTimeoutException counts as
            // -1, and any short count is reported as CODE_TIMEOUT.
            count = connection.read(buffer, 0, buffer.length);
        } catch (SocketTimeoutException e) {
            count = -1;
        }
        if (count < buffer.length) {
            // A reply that comes later would be taken for the next one's: start again on a new link
            connection.disconnect();
            throw new CommandException(CommandException.CODE_TIMEOUT);
        }
    }

    /**
     * XOR of length bytes starting at offset: length 0 gives 0, and the bytes 03 and 06 give 05.
     */
    static byte checksum(byte[] data, int offset, int length) {
        byte sum = 0;
        for (int i = offset; i < offset + length; i++) {
            sum ^= data[i];
        }
        return sum;
    }
}
