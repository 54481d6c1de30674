// Stands in for the PAX D180 card terminal, a device that this machine does not have. It listens
// on a TCP port (default 10297, the SDK's default serverPort) and answers the frames that
// app.codec.TerminalProtocol writes as the terminal would, from what it is sent and what it holds.
// Its serial numbers, versions, battery level, keypad input and card come from
// stubs/terminal.properties or from key=value arguments. What it would show, it prints.
package terminal;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TerminalStandIn {
    static final int OK = 0, BAD_PARAMETER = 1, NO_KEY = 2, NO_CARD = 3, UNSUPPORTED = 4;
    // EmvKernel's codes
    static final int EMV_NOT_FOUND = -27, EMV_NO_APP = -18, EMV_EXPIRED = -9;
    // ParsException's codes
    static final int NO_TIK = -1, BAD_KEY_TYPE = -2, BAD_KEY_LEN = -3, BAD_INPUT_PARA = -8,
            BAD_DATA_LEN = -9, BAD_AMOUNT = -10, NO_PIN_KEY = -11, NO_MAC_KEY = -12, NO_DATA_KEY = -13;

    private final Properties settings;
    private final ServerSocket server;
    private final Map<Integer, String> keys = new HashMap<>();
    private byte[] dateTime;
    private final Map<Integer, byte[]> tlv = new HashMap<>();
    private final Map<String, byte[]> apps = new LinkedHashMap<>();
    private final Map<String, byte[]> capks = new LinkedHashMap<>();
    private final List<byte[]> revocations = new ArrayList<>();
    private final List<Map<Integer, byte[]>> log = new ArrayList<>();
    private byte[] emvParams, mckParams;
    private int logIndex = -1;
    private byte keypadLock;

    public TerminalStandIn(int port, Properties settings) throws IOException {
        this.settings = settings;
        server = new ServerSocket(port);
        Thread acceptor = new Thread(this::accept, "terminal");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    /**
     * Starts the stand-in: {@code [port] [key=value ...]}, with settings read first from
     * stubs/terminal.properties (or the file that -Dterminal.settings names).
     */
    public static void main(String[] args) throws Exception {
        Properties settings = loadSettings(System.getProperty("terminal.settings", "stubs/terminal.properties"));
        int port = 10297;
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq < 0)
                port = Integer.parseInt(arg);
            else
                settings.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
        }
        TerminalStandIn terminal = new TerminalStandIn(port, settings);
        System.out.println("Terminal stand-in listening on port " + terminal.getPort());
        Thread.currentThread().join();
    }

    public static Properties loadSettings(String path) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            settings.load(in);
        }
        return settings;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread link = new Thread(() -> serve(socket), "terminal-link");
                link.setDaemon(true);
                link.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        ByteBuffer exchange = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                if (in.read() != 0x02)
                    return;
                int length = in.readInt();
                byte[] body = new byte[length + 1];
                in.readFully(body);
                byte sum = checksum(ByteBuffer.allocate(4).putInt(length).array(), 0, 4);
                if ((sum ^ checksum(body, 0, length)) != body[length])
                    return;
                ByteBuffer command = ByteBuffer.wrap(body, 0, length);
                int code = command.getShort() & 0xFFFF;
                Reply reply = new Reply();
                if (code == 0x0201) {
                    // exchangeData: operation, total length, position, chunk length, chunk
                    byte operation = command.get();
                    int total = command.getInt(), position = command.getInt(), count = command.getInt();
                    if (position == 0)
                        exchange = ByteBuffer.allocate(total);
                    exchange.put(body, command.position(), count);
                    if (position + count == total) {
                        synchronized (this) {
                            exchange(operation, ByteBuffer.wrap(exchange.array()), reply);
                        }
                    }
                } else {
                    synchronized (this) {
                        handle(code, command, reply);
                    }
                }
                out.write(reply.frame());
                out.flush();
            }
        } catch (Exception e) {
            // the link closed
        }
    }

    private static byte checksum(byte[] data, int offset, int length) {
        byte sum = 0;
        for (int i = offset; i < offset + length; i++)
            sum ^= data[i];
        return sum;
    }

    /**
     * A reply: its status and data.
     */
    static class Reply {
        int status;
        final ByteBuffer data = ByteBuffer.allocate(0x1000);

        Reply fail(int status) {
            this.status = status;
            data.clear();
            return this;
        }

        Reply text(String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            data.put((byte) bytes.length).put(bytes);
            return this;
        }

        byte[] frame() {
            int length = 4 + data.position();
            ByteBuffer frame = ByteBuffer.allocate(6 + length);
            frame.put((byte) 0x02).putInt(length).putInt(status).put(data.array(), 0, data.position());
            frame.put(checksum(frame.array(), 1, 4 + length));
            return frame.array();
        }
    }

    private String setting(String name, String otherwise) {
        return settings.getProperty(name, otherwise);
    }

    private void handle(int code, ByteBuffer in, Reply reply) throws GeneralSecurityException {
        ByteBuffer out = reply.data;
        switch (code) {
            case 0x0101: // ping
            case 0x0104: // sleep
            case 0x0105: // reboot
                break;
            case 0x0102:
                // Only prints the line; nothing sounds.
                System.out.println("[terminal] beep");
                break;
            case 0x0103:
                // The parameter is printed, not stored, so no later command sees it.
                System.out.println("[terminal] parameter " + in.get() + " = " + (in.getShort() & 0xFFFF));
                break;
            case 0x0106:
                if (in.remaining() != 7) {
                    reply.fail(BAD_PARAMETER);
                    break;
                }
                dateTime = new byte[7];
                in.get(dateTime);
                break;
            case 0x0107:
                out.put(clock());
                break;
            case 0x0108:
                // Serial numbers come from the sn and exsn settings, empty when unset, rather than
                // from the device.
                reply.text(setting("sn", ""));
                break;
            case 0x0109:
                reply.text(setting("exsn", ""));
                break;
            case 0x010A:
                byte[] random = new byte[8];
                new SecureRandom().nextBytes(random);
                out.put(random);
                break;
            case 0x010B:
                out.put((byte) Integer.parseInt(setting("battery", "100")));
                break;
            case 0x010C:
                // The verInfo and termInfo settings are hex strings, padded with zero bytes or cut
                // to 8 and 30 bytes.
                out.put(Arrays.copyOf(hex(setting("verInfo", "")), 8));
                break;
            case 0x010D:
                out.put(Arrays.copyOf(hex(setting("termInfo", "")), 30));
                break;
            case 0x0202: {
                byte[] data = new byte[in.getShort()];
                in.get(data);
                if (!keys.containsKey(2)) {
                    reply.fail(NO_KEY);
                    break;
                }
                out.put(cmac(key(2), data));
                break;
            }
            case 0x0301:
                // Returns the key setting at once, without waiting for a press, and the same key
                // on every call; -1 when unset.
                out.put((byte) Integer.parseInt(setting("key", "-1")));
                break;
            case 0x0302:
            case 0x0303: {
                int max = code == 0x0302 ? in.get() & 0xFF : 0xFF;
                String typed = setting("string", "");
                // Every prompt returns the string setting at once, cut to the requested maximum
                // (255 for 0x0303), after a status byte that is always 0.
                typed = typed.substring(0, Math.min(max, typed.length()));
                out.put((byte) 0).put((byte) typed.length()).put(typed.getBytes(StandardCharsets.UTF_8));
                break;
            }
            case 0x0305:
                // Gives 0 whenever a key setting exists and 1 otherwise; reading a key never
                // changes the answer.
                out.put((byte) (settings.containsKey("key") ? 0 : 1));
                break;
            case 0x0308:
                // The lock byte is only stored and echoed back by 0x0309; the key readers above
                // ignore it.
                keypadLock = in.get();
                break;
            case 0x0309:
                out.put(keypadLock);
                break;
            case 0x0304: // mute
            case 0x0306: // flush
            case 0x0307: // backlight
            case 0x0601: // display backlight
                break;
            case 0x0401: {
                // The card is the atr setting: empty or unset means no card, otherwise the same
                // card answers every power-up.
                byte[] atr = hex(setting("atr", ""));
                if (atr.length == 0) {
                    reply.fail(NO_CARD);
                    break;
                }
                out.put((byte) atr.length).put(atr);
                break;
            }
            case 0x0403: {
                // The first request byte is skipped; the rest goes to the card as the command.
                in.get();
                byte[] apdu = new byte[in.remaining()];
                in.get(apdu);
                // Card answers are scripted: the setting named apdu. plus the command in
                // upper-case hex (command 00A40400 looks up apdu.00A40400), with 6D00 for any
                // command not listed.
                byte[] answer = hex(setting("apdu." + toHex(apdu), "6D00"));
                out.putShort((short) answer.length).put(answer);
                break;
            }
            case 0x0405:
                // Presence follows the same atr setting: 0 while it is non-empty, else 1.
                out.put((byte) (hex(setting("atr", "")).length > 0 ? 0 : 1));
                break;
            case 0x0402: // close
            case 0x0404: // auto response
                break;
            case 0x0701:
                reply.text(setting("pedVersion", ""));
                break;
            default:
                if (code >> 8 == 0x05)
                    emv(code, in, reply);
                else
                    reply.fail(UNSUPPORTED);
        }
    }

    private void emv(int code, ByteBuffer in, Reply reply) {
        ByteBuffer out = reply.data;
        byte[] request = new byte[in.remaining()];
        in.get(request);
        switch (code) {
            case 0x0501:
                emvParams = request;
                break;
            case 0x0502:
                if (emvParams == null)
                    reply.fail(EMV_NOT_FOUND);
                else
                    out.put(emvParams);
                break;
            case 0x0503:
            case 0x0523:
                apps.put(toHex(Arrays.copyOfRange(request, 1, 1 + request[0])), request);
                break;
            case 0x0504:
                answer(new ArrayList<>(apps.values()), request[0], reply);
                break;
            case 0x0505:
                if (apps.remove(toHex(Arrays.copyOfRange(request, 1, 1 + request[0]))) == null)
                    reply.fail(EMV_NOT_FOUND);
                break;
            case 0x0506:
                apps.clear();
                break;
            case 0x0507:
                capks.put(toHex(Arrays.copyOf(request, 6)), request);
                break;
            case 0x0508:
                answer(new ArrayList<>(capks.values()), request[0], reply);
                break;
            case 0x0509:
                if (capks.remove(toHex(new byte[] { request[1], request[2], request[3], request[4], request[5], request[0] })) == null)
                    reply.fail(EMV_NOT_FOUND);
                break;
            case 0x050A:
                capks.clear();
                break;
            case 0x050B: {
                String today = toHex(clock()).substring(2, 8);
                for (byte[] capk : capks.values()) {
                    if (toHex(Arrays.copyOfRange(capk, 6, 9)).compareTo(today) < 0) {
                        reply.fail(EMV_EXPIRED);
                        out.put(capk[5]).put(capk, 0, 5);
                        break;
                    }
                }
                break;
            }
            case 0x050C:
                revocations.add(request);
                break;
            case 0x050D:
                if (!revocations.removeIf(r -> r[0] == request[0] && Arrays.equals(Arrays.copyOfRange(r, 6, 9), Arrays.copyOfRange(request, 1, 4))))
                    reply.fail(EMV_NOT_FOUND);
                break;
            case 0x050E:
                revocations.clear();
                break;
            case 0x050F: {
                ByteBuffer data = ByteBuffer.wrap(request);
                int tag = data.getShort() & 0xFFFF;
                tlv.put(tag, Arrays.copyOfRange(request, 6, 6 + data.getInt()));
                break;
            }
            case 0x0510: {
                byte[] value = tlv.get(ByteBuffer.wrap(request).getShort() & 0xFFFF);
                if (value == null)
                    reply.fail(EMV_NOT_FOUND);
                else
                    out.put(value);
                break;
            }
            case 0x0511:
                tlv.clear();
                break;
            case 0x0513:
                mckParams = request;
                break;
            case 0x0514:
                if (mckParams == null)
                    reply.fail(EMV_NOT_FOUND);
                else
                    out.put(mckParams);
                break;
            case 0x051A:
                tlv.put(0x9F02, Arrays.copyOf(request, 6));
                tlv.put(0x9F03, Arrays.copyOfRange(request, 6, 12));
                System.out.println("[terminal] amount " + toHex(Arrays.copyOf(request, 6)));
                break;
            case 0x051B:
                if (apps.isEmpty())
                    reply.fail(EMV_NO_APP);
                break;
            case 0x051E:
            case 0x0520:
                // Always answers 0 without reading any card; 0x0520 also files a copy of the tags
                // set so far as a new log record.
                out.put((byte) 0);
                if (code == 0x0520)
                    log.add(new HashMap<>(tlv));
                break;
            case 0x0521:
                // A fixed zero, as 0x052D gives below.
                out.putInt(0);
                break;
            case 0x0522:
                if (apps.isEmpty())
                    reply.fail(EMV_NO_APP);
                else
                    out.put(apps.values().iterator().next());
                break;
            case 0x0524:
                out.put((byte) apps.size());
                for (byte[] app : apps.values())
                    out.put(Arrays.copyOf(app, 17)).put(new byte[16]);
                break;
            case 0x0525:
                // The balance is the ecBalance setting, 0 when unset; no transaction changes it.
                out.putInt(Integer.parseInt(setting("ecBalance", "0")));
                break;
            case 0x0527: {
                int index = ByteBuffer.wrap(request).getInt();
                if (index < 0 || index >= log.size())
                    reply.fail(EMV_NOT_FOUND);
                else
                    logIndex = index;
                break;
            }
            case 0x0528: {
                byte[] value = logIndex < 0 ? null : log.get(logIndex).get(ByteBuffer.wrap(request).getShort() & 0xFFFF);
                if (value == null)
                    reply.fail(EMV_NOT_FOUND);
                else
                    out.putInt(value.length).put(value);
                break;
            }
            case 0x0529: {
                ByteBuffer record = ByteBuffer.allocate(0x0F00);
                if (logIndex >= 0)
                    log.get(logIndex).forEach((tag, value) -> record.putShort((short) (int) tag).put((byte) value.length).put(value));
                out.putInt(record.position()).put(record.array(), 0, record.position());
                break;
            }
            case 0x052A:
                log.clear();
                logIndex = -1;
                break;
            case 0x052B:
            case 0x052C:
                // Both always answer not found.
                reply.fail(EMV_NOT_FOUND);
                break;
            case 0x052D:
                out.putInt(0);
                break;
            case 0x052E:
                reply.text(setting("emvVersion", ""));
                break;
            default:
                // the rest of the set-up and transaction steps succeed
                break;
        }
    }

    private static void answer(List<byte[]> records, int index, Reply reply) {
        if (index < 0 || index >= records.size())
            reply.fail(EMV_NOT_FOUND);
        else
            reply.data.put(records.get(index));
    }

    private byte[] clock() {
        // A clock set by 0x0106 stays frozen at the seven bytes sent and feeds both 0x0107 and the
        // CAPK expiry check. Until one is set, this machine's local time is used, as the hex
        // digits of yyyyMMddHHmmss.
        return dateTime != null ? dateTime
                : hex(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
    }

    // exchangeData's command classes: each answers [result][int reason] and its data
    private void exchange(byte operation, ByteBuffer in, Reply reply) throws GeneralSecurityException {
        ByteBuffer out = reply.data;
        int type = in.get();
        int reason = 0;
        int start = out.position();
        out.put((byte) 0).putInt(0);
        if (operation == 2) {
            reason = transaction(type, in, out);
        } else if (operation == 3) {
            reason = display(type, in);
        } else if (operation == 5 && type == 1) {
            // An int and three bytes are skipped unread; the prompt is printed and the digits
            // setting is returned as if typed.
            in.getInt();
            in.position(in.position() + 3);
            System.out.println("[terminal] " + string(in));
            String digits = setting("digits", "");
            out.putInt(digits.length()).put(digits.getBytes(StandardCharsets.US_ASCII));
        } else if (operation == 6 && (type == 1 || type == 2)) {
            // Both answers are the swVersion and swDate settings, empty when unset.
            reply.text(setting(type == 1 ? "swVersion" : "swDate", ""));
        } else {
            reason = BAD_INPUT_PARA;
        }
        if (reason != 0) {
            out.position(start);
            out.put((byte) 1).putInt(reason);
        }
    }

    private int transaction(int type, ByteBuffer in, ByteBuffer out) throws GeneralSecurityException {
        switch (type) {
            case 1: {
                int kind = in.get();
                String key = string(in);
                if (kind < 1 || kind > 4)
                    return BAD_KEY_TYPE;
                // a single, double or triple DES key in hex; the TIK comes with its KSN and KCV
                int length = kind == 4 ? key.length() - 20 - 6 : key.length();
                if (length != 16 && length != 32 && length != 48 || !key.matches("[0-9A-Fa-f]+"))
                    return BAD_KEY_LEN;
                keys.put(kind, key);
                return 0;
            }
            case 5:
                return !keys.containsKey(4) ? NO_TIK : !keys.containsKey(1) ? NO_PIN_KEY
                        : !keys.containsKey(2) ? NO_MAC_KEY : !keys.containsKey(3) ? NO_DATA_KEY : 0;
            case 3: {
                string(in); // processing code
                String amount = string(in);
                if (!amount.matches("[0-9]{1,12}") || Long.parseLong(amount) == 0)
                    return BAD_AMOUNT;
                if (!keys.containsKey(4))
                    return NO_TIK;
                if (!keys.containsKey(1))
                    return NO_PIN_KEY;
                // No card is read and no PIN is entered: once the amount and the TIK and PIN keys
                // pass, the step succeeds at once.
                System.out.println("[terminal] amount " + amount + ": insert card, enter PIN");
                // the member names that TrnManager reads are hidden strings, blank in this tree:
                // the answer stands under the one member they all name, ""
                out.put(("{\"\":\"" + amount + "\"}").getBytes(StandardCharsets.US_ASCII));
                return 0;
            }
            case 4: {
                String response = string(in);
                System.out.println("[terminal] host response " + response);
                // The host response is echoed back unchanged as the result.
                out.put(response.getBytes(StandardCharsets.US_ASCII));
                return 0;
            }
            case 6: {
                if (!keys.containsKey(2))
                    return NO_MAC_KEY;
                byte[] data = new byte[in.getInt()];
                in.get(data);
                byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
                byte[] mac = cipher("CBC", Cipher.ENCRYPT_MODE, key(2), padded);
                out.put(toHex(Arrays.copyOfRange(mac, mac.length - 8, mac.length)).getBytes(StandardCharsets.US_ASCII));
                return 0;
            }
            case 7: {
                int mode = in.get();
                byte[] input = new byte[in.getInt()];
                in.get(input);
                if (!keys.containsKey(3))
                    return NO_DATA_KEY;
                String text = new String(input, StandardCharsets.US_ASCII);
                if (text.length() % 16 != 0 || !text.matches("[0-9A-Fa-f]*"))
                    return BAD_DATA_LEN;
                byte[] result = cipher("ECB", mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key(3), hex(text));
                out.put(toHex(result).getBytes(StandardCharsets.US_ASCII));
                return 0;
            }
            default:
                return BAD_INPUT_PARA;
        }
    }

    private int display(int type, ByteBuffer in) {
        if (type == 1) {
            System.out.println("[terminal] language " + in.get());
            return 0;
        }
        if (type == 2)
            in.position(in.position() + 6);
        else if (type == 3)
            in.get();
        else
            return BAD_INPUT_PARA;
        int lines = in.get();
        for (int i = 0; i < lines; i++) {
            in.get();
            in.get();
            System.out.println((type == 2 ? "[terminal] message: " : "[terminal] idle: ") + string(in));
        }
        return 0;
    }

    private static String string(ByteBuffer in) {
        byte[] bytes = new byte[in.get() & 0xFF];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // the injected key as a DESede key: single and double length keys are repeated to 24 bytes
    private byte[] key(int kind) {
        byte[] key = hex(keys.get(kind));
        byte[] full = new byte[24];
        for (int i = 0; i < 24; i++)
            full[i] = key[i % key.length];
        return full;
    }

    private static byte[] cipher(String mode, int direction, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/" + mode + "/NoPadding");
        SecretKeySpec spec = new SecretKeySpec(key, "DESede");
        if (mode.equals("CBC"))
            cipher.init(direction, spec, new IvParameterSpec(new byte[8]));
        else
            cipher.init(direction, spec);
        return cipher.doFinal(data);
    }

    // CMAC (NIST SP 800-38B) with triple DES
    static byte[] cmac(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] k1 = shift(cipher("ECB", Cipher.ENCRYPT_MODE, key, new byte[8]));
        byte[] k2 = shift(k1);
        int blocks = Math.max(1, (data.length + 7) / 8);
        byte[] last = Arrays.copyOfRange(data, (blocks - 1) * 8, Math.min(data.length, blocks * 8));
        byte[] message = Arrays.copyOf(data, blocks * 8);
        byte[] subkey = k1;
        if (data.length == 0 || data.length % 8 != 0) {
            message[(blocks - 1) * 8 + last.length] = (byte) 0x80;
            subkey = k2;
        }
        for (int i = 0; i < 8; i++)
            message[(blocks - 1) * 8 + i] ^= subkey[i];
        byte[] mac = cipher("CBC", Cipher.ENCRYPT_MODE, key, message);
        return Arrays.copyOfRange(mac, mac.length - 8, mac.length);
    }

    private static byte[] shift(byte[] block) {
        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++)
            result[i] = (byte) (block[i] << 1 | (i < 7 ? (block[i + 1] & 0xFF) >>> 7 : 0));
        if (block[0] < 0)
            result[7] ^= 0x1B;
        return result;
    }

    static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    static String toHex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(String.format("%02X", b));
        return text.toString();
    }
}
