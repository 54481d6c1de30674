/*
 * Wraps an EMV kernel on the terminal behind one instance for the whole process. Most methods pack
 * their arguments into a small request byte array and send it with a command code through
 * TerminalProtocol.transceive. The reply is read from one static 10240-byte buffer that every call
 * shares. Configuration calls throw CodedException on any non-OK status, while transaction and
 * query calls return the status, a boolean or null instead. Replies with variable-length data
 * carry a length that is checked against the buffer size before copying. startTrans and
 * processTrans save the ConfigStore timeout and put it back afterwards.
 */
package app.codec;

import android.content.Context;

import java.io.IOException;

public class EmvKernel {
    /**
     * Message and log texts that the static initializer fills once into 42 slots. getErrorText
     * reads them by fixed index, and setAmount, startTrans and processTrans use slots 0, 1 and 2
     * for their log lines.
     */
    private static final String[] strings;
    /**
     * One reply area shared by every transceive call from every caller, so its contents are valid
     * only until the next command. Methods that return data copy out of it or parse it before they
     * return, and its length is the bound used by every length check below.
     */
    private static final byte[] buffer;

    /**
     * Error codes are negative, and RESULT_OK and STATUS_SUCCESS are 0. The option groups reuse
     * small values such as 0, 1 and 2, so a value has meaning only together with the call that
     * takes or returns it.
     */
    public static final int ERR_INVALID_TAG = -26;
    public static final int SWITCH_OFF = 0;
    public static final int ERR_NOT_FOUND = -27;
    public static final int SWITCH_ON = 1;
    public static final int ERR_INVALID_PARAM = -30;
    /**
     * ERR_AMOUNT_TOO_LONG has the same value as ERR_INVALID_PARAM, so getErrorText gives it the
     * text of the ERR_INVALID_PARAM case.
     */
    public static final int ERR_AMOUNT_TOO_LONG = -30;
    public static final int ERR_CANCEL_USER = -31;
    public static final int ERR_CANCEL_SYSTEM = -32;
    public static final int ERR_OFFLINE_DECLINED = -33;
    public static final int ERR_CARD_REMOVED = -34;
    public static final int ERR_CRC = -35;
    public static final int ERR_PIN = -36;
    public static final int ERR_UNKNOWN_COMMAND = -37;
    public static final int ERR_DATA_MISSING = -38;
    public static final int ERR_NOT_SUPPORTED = -39;
    public static final int ERR_NO_RESPONSE = -40;
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_ALT = 1;
    public static final int FLAG_CLEAR = 0;
    public static final int FLAG_SET = 1;
    public static final int RESULT_OK = 0;
    /**
     * ERR_RESOURCE and ERR_BUSY equal ERR_INVALID_DATA and ERR_BUFFER_OVERFLOW, so getErrorText
     * reports them with the texts of those cases.
     */
    public static final int ERR_RESOURCE = -10;
    public static final int ERR_BUSY = -11;
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_WAITING = 2;
    public static final int STATE_DONE = 3;
    public static final int TYPE_ONE = 1;
    public static final int STATUS_SUCCESS = 0;
    /**
     * Each of the values 2 through 128 in this group is a single bit, and 144 is 128 and 16
     * combined.
     */
    public static final int PROC_TYPE_TWO = 2;
    public static final int STATUS_FAILED = -1;
    public static final int PROC_TYPE_FOUR = 4;
    public static final int ERR_ICC_INIT = -2;
    public static final int PROC_TYPE_EIGHT = 8;
    public static final int ERR_ICC_POWER = -3;
    public static final int PROC_TYPE_SIXTEEN = 16;
    public static final int ERR_LENGTH_EXCEEDED = -4;
    public static final int PROC_TYPE_THIRTY_TWO = 32;
    public static final int ERR_CANCELLED = -5;
    public static final int PROC_TYPE_SIXTY_FOUR = 64;
    public static final int ERR_CHECKSUM = -6;
    public static final int PROC_TYPE_ONE_TWENTY_EIGHT = 128;
    public static final int ERR_RESP_FORMAT = -7;
    public static final int PROC_TYPE_ONE_FORTY_FOUR = 144;
    public static final int ERR_SIGNATURE = -8;
    public static final int OPT_ONE = 1;
    public static final int ERR_EXPIRED = -9;
    public static final int OPT_TWO = 2;
    public static final int ERR_INVALID_DATA = -10;
    public static final int OPT_FOUR = 4;
    public static final int ERR_BUFFER_OVERFLOW = -11;
    public static final int CONFIG_OPT_NONE = 0;
    public static final int ERR_AID_MISMATCH = -12;
    public static final int CONFIG_OPT_ONE = 1;
    public static final int ERR_INVALID_LENGTH = -13;
    public static final int CONFIG_OPT_TWO = 2;
    public static final int ERR_CERT_INVALID = -14;
    public static final int SCRIPT_OPT_ONE = 1;
    public static final int ERR_REVOKED = -15;
    public static final int SCRIPT_OPT_TWO = 2;
    public static final int ERR_LIMIT_EXCEEDED = -16;
    public static final int SCRIPT_OPT_THREE = 3;
    public static final int ERR_NO_CAPK = -17;
    public static final int CAPK_OPT_ONE = 1;
    public static final int ERR_NO_APP = -18;
    public static final int CAPK_OPT_TWO = 2;
    public static final int ERR_TRANS_ABORTED = -19;
    public static final int CAPK_OPT_NONE = 0;
    public static final int ERR_ONLINE_REQUIRED = -20;
    public static final int CAPK_OPT_ONE_ALT = 1;
    public static final int ERR_MISSING_TLV = -21;
    public static final int CAPK_OPT_TWO_ALT = 2;
    public static final int ERR_UNSUPPORTED_CMD = -22;
    public static final int CAPK_OPT_THREE = 3;
    public static final int ERR_SEQUENCE = -23;
    public static final int CAPK_OPT_FOUR = 4;
    public static final int ERR_LOG_FULL = -24;
    public static final int LOG_OPT_NONE = 0;
    public static final int ERR_LOG_EMPTY = -25;
    public static final int LOG_OPT_ALL = -1;
    private static final String logTag;
    /**
     * Created lazily by getInstance and then kept for the rest of the process.
     */
    private static EmvKernel instance;
    /**
     * Carries each request to the terminal and fills in the result status and the shared buffer
     * that the methods read afterwards.
     */
    private final TerminalProtocol transport;
    /**
     * Only its timeout field is used here: it is saved and restored around the two transaction
     * calls.
     */
    private final ConfigStore state;

    /**
     * Takes the transport and settings singletons for the given context, and keeps both for the
     * life of this instance.
     */
    private EmvKernel(Context ctx) {
        transport = TerminalProtocol.getInstance(ctx);
        state = ConfigStore.getInstance(ctx);
    }

    /**
     * The context matters only on the first call, which builds the instance. Later calls return
     * that same instance and ignore their argument.
     */
    public static EmvKernel getInstance(Context ctx) {
        if (instance == null) {
            instance = new EmvKernel(ctx);
        }
        return instance;
    }

    /**
     * Maps a result code to its text, with one case for each distinct value. A code with no case,
     * such as any positive number, returns the empty string that ret starts with. Names that share
     * a value can appear only once as case labels, so -10 returns the text of the ERR_INVALID_DATA
     * case.
     */
    public static String getErrorText(int code) {
        String ret = "";
        switch (code) {
            case ERR_NO_RESPONSE:
                ret = strings[14];
                break;
            case ERR_NOT_SUPPORTED:
                ret = strings[31];
                break;
            case ERR_DATA_MISSING:
                ret = strings[38];
                break;
            case ERR_UNKNOWN_COMMAND:
                ret = strings[32];
                break;
            case ERR_PIN:
                ret = strings[29];
                break;
            case ERR_CRC:
                ret = strings[9];
                break;
            case ERR_CARD_REMOVED:
                ret = strings[39];
                break;
            case ERR_OFFLINE_DECLINED:
                ret = strings[26];
                break;
            case ERR_CANCEL_SYSTEM:
                ret = strings[11];
                break;
            case ERR_CANCEL_USER:
                ret = strings[36];
                break;
            case ERR_INVALID_PARAM:
                ret = strings[10];
                break;
            case ERR_NOT_FOUND:
                ret = strings[22];
                break;
            case ERR_INVALID_TAG:
                ret = strings[5];
                break;
            case ERR_LOG_EMPTY:
                ret = strings[24];
                break;
            case ERR_LOG_FULL:
                ret = strings[33];
                break;
            case ERR_SEQUENCE:
                ret = strings[17];
                break;
            case ERR_UNSUPPORTED_CMD:
                ret = strings[6];
                break;
            case ERR_MISSING_TLV:
                ret = strings[30];
                break;
            case ERR_ONLINE_REQUIRED:
                ret = strings[12];
                break;
            case ERR_TRANS_ABORTED:
                ret = strings[23];
                break;
            case ERR_NO_APP:
                ret = strings[28];
                break;
            case ERR_NO_CAPK:
                ret = strings[34];
                break;
            case ERR_LIMIT_EXCEEDED:
                ret = strings[18];
                break;
            case ERR_REVOKED:
                ret = strings[3];
                break;
            case ERR_CERT_INVALID:
                ret = strings[16];
                break;
            case ERR_INVALID_LENGTH:
                ret = strings[25];
                break;
            case ERR_AID_MISMATCH:
                ret = strings[37];
                break;
            case ERR_BUFFER_OVERFLOW:
                ret = strings[20];
                break;
            case ERR_INVALID_DATA:
                ret = strings[27];
                break;
            case ERR_EXPIRED:
                ret = strings[21];
                break;
            case ERR_SIGNATURE:
                ret = strings[7];
                break;
            case ERR_RESP_FORMAT:
                ret = strings[41];
                break;
            case ERR_CHECKSUM:
                ret = strings[13];
                break;
            case ERR_CANCELLED:
                ret = strings[19];
                break;
            case ERR_LENGTH_EXCEEDED:
                ret = strings[40];
                break;
            case ERR_ICC_POWER:
                ret = strings[8];
                break;
            case ERR_ICC_INIT:
                ret = strings[15];
                break;
            case STATUS_FAILED:
                ret = strings[4];
                break;
            case STATUS_SUCCESS:
                ret = strings[35];
                break;
        }
        return ret;
    }

    /**
     * Sends each value as one byte, so only the low eight bits of each reach the terminal. The
     * status is returned, not thrown, which leaves handling a failure to the caller.
     */
    public int selectLogApp(int type, int subtype) throws IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] req = new byte[2];
        req[0] = (byte) type;
        req[1] = (byte) subtype;
        transport.transceive(CommandCode.EMV_APP_SELECT_FOR_LOG, req, result, buffer);
        return result.status;
    }

    /**
     * The request is six bytes: the index byte, the four-byte priority at offsets 1 to 4, then the
     * param byte at offset 5. The status is returned, not thrown.
     */
    public int selectApp(int index, int priority, int param) throws IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] req = new byte[6];
        req[0] = (byte) index;
        ByteUtil.writeInt(priority, req, 1);
        req[5] = (byte) param;
        transport.transceive(CommandCode.EMV_APP_SELECT, req, result, buffer);
        return result.status;
    }

    /**
     * Asks for one tag's value and decodes the reply according to the status. OK gives the plain
     * bytes counted by transceive, and two special negative statuses select the two enciphered
     * layouts, each returned with its CipherMode. Any other status is thrown: as
     * TransportException when TransportException.isTransportError accepts it, otherwise as
     * CodedException.
     */
    public TlvResult getTlvData(int tag, CipherMode mode, byte option) throws IOException, CommandException, TransportException, CodedException {
        CommandResult result = new CommandResult();
        byte[] req = new byte[4];
        // The tag takes two bytes, so a tag above 0xFFFF loses its high bits. Byte 2 selects the
        // requested cipher mode and byte 3 carries option.
        ByteUtil.writeShort((short) tag, req, 0);
        // Any mode other than the three tested leaves byte 2 at its array default of zero, the
        // same as CLEAR.
        if (mode == CipherMode.CLEAR) {
            req[2] = 0;
        } else if (mode == CipherMode.SENSITIVE_CIPHER_DUKPTDES) {
            req[2] = 1;
        } else if (mode == CipherMode.SENSITIVE_CIPHER_MSKEY) {
            req[2] = 2;
        }
        req[3] = option;
        // The returned count is the reply length, and only the plain branch uses it. The
        // enciphered branches read their own length fields from the buffer.
        int count = transport.transceive(CommandCode.EMV_GET_TLV_DATA, req, result, buffer);
        if (result.status == RESULT_OK) {
            // Copies the bytes out of the shared buffer so the result survives later commands.
            byte[] data = new byte[count];
            System.arraycopy(buffer, 0, data, 0, count);
            return new TlvResult(CipherMode.CLEAR, data, null, null);
        } else if (result.status == -0x110000) {
            // 10-byte header, then length-prefixed data and a length-prefixed trailer
            if (buffer.length < 13) {
                throw new CommandException(ERR_LENGTH_EXCEEDED);
            }
            // Bytes 0 to 9 are kept whole as the header and returned alongside the data.
            byte[] header = new byte[10];
            System.arraycopy(buffer, 0, header, 0, 10);
            // The data length sits at offsets 10 and 11, and the data starts at offset 12.
            short dataLength = ByteUtil.readShort(buffer, 10);
            // Keeps the data and the one-byte trailer length that follows it inside the buffer,
            // since 12 + dataLength + 1 must not pass buffer.length. For example, dataLength 16
            // puts the data at offsets 12 to 27 and the trailer length at 28.
            if (dataLength < 0 || dataLength > buffer.length - 13) {
                throw new CommandException(ERR_LENGTH_EXCEEDED);
            }
            byte[] data = new byte[dataLength];
            System.arraycopy(buffer, 12, data, 0, data.length);
            // Read as a signed byte, so a stored value above 127 comes out negative and the next
            // check rejects it.
            int trailerLength = buffer[12 + dataLength];
            // The trailer must end within the buffer. In the example above it starts at offset 29.
            if (trailerLength < 0 || trailerLength > buffer.length - (12 + dataLength + 1)) {
                throw new CommandException(ERR_LENGTH_EXCEEDED);
            }
            byte[] trailer = new byte[trailerLength];
            System.arraycopy(buffer, 12 + dataLength + 1, trailer, 0, trailer.length);
            return new TlvResult(CipherMode.SENSITIVE_CIPHER_DUKPTDES, data, header, trailer);
        } else if (result.status == -0x110001) {
            // length-prefixed data, then a length-prefixed trailer
            if (buffer.length < 3) {
                throw new CommandException(ERR_LENGTH_EXCEEDED);
            }
            // The same layout without the header: the length at offsets 0 and 1, the data from
            // offset 2, then the trailer length byte and the trailer.
            int dataLength = ByteUtil.readShort(buffer, 0);
            // Leaves room for the two length bytes and the trailer length byte. For example,
            // dataLength 8 puts the data at offsets 2 to 9, the trailer length at 10 and the
            // trailer from 11.
            if (dataLength < 0 || dataLength > buffer.length - 3) {
                throw new CommandException(ERR_LENGTH_EXCEEDED);
            }
            byte[] data = new byte[dataLength];
            System.arraycopy(buffer, 2, data, 0, data.length);
            int trailerLength = buffer[2 + dataLength];
            if (trailerLength < 0 || trailerLength > buffer.length - (2 + dataLength + 1)) {
                throw new CommandException(ERR_LENGTH_EXCEEDED);
            }
            byte[] trailer = new byte[trailerLength];
            System.arraycopy(buffer, 2 + dataLength + 1, trailer, 0, trailer.length);
            // This layout has no header, so that part of the result is null.
            return new TlvResult(CipherMode.SENSITIVE_CIPHER_MSKEY, data, null, trailer);
        }
        if (TransportException.isTransportError(result.status)) {
            throw new TransportException(result.status);
        } else {
            throw new CodedException(result.status);
        }
    }

    /**
     * Sends an empty request and, on success, fills a new EmvParams from the shared buffer. Any
     * other status is thrown as CodedException.
     */
    public EmvParams getParams() throws CodedException, IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] req = new byte[0];
        EmvParams param = new EmvParams();
        transport.transceive(CommandCode.EMV_GET_PARAM, req, result, buffer);
        if (result.status == RESULT_OK) {
            param.parse(buffer);
            return param;
        }

        throw new CodedException(result.status);
    }

    /**
     * The request is a four-byte timeout, one length byte, then the password bytes, so a
     * four-character ASCII password gives a nine-byte request. getBytes uses the platform default
     * charset, and the length is stored in a single byte.
     */
    public void setPciMode(int timeout, String pwd) throws CodedException, IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] dat = pwd.getBytes();
        byte[] req = new byte[dat.length + 5];
        ByteUtil.writeInt(timeout, req, 0);
        req[4] = (byte) dat.length;
        System.arraycopy(dat, 0, req, 5, dat.length);
        transport.transceive(CommandCode.EMV_SET_PCI_MODE_PARAM, req, result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * The request is a two-byte tag, a four-byte value length, then the value. A three-byte value
     * gives nine bytes, and a zero-length array sends only the six-byte header.
     */
    public void setTlvData(int tag, byte[] data) throws CodedException, IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] req = new byte[data.length + 6];
        ByteUtil.writeShort((short) tag, req, 0);
        ByteUtil.writeInt(data.length, req, 2);
        System.arraycopy(data, 0, req, 6, data.length);
        transport.transceive(CommandCode.EMV_SET_TLV_DATA, req, result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * The record's own serialization forms the whole request, and nothing is read back on success.
     */
    public void addApp(TermParamRecord tpr) throws CodedException, IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] req = tpr.toBytes();
        transport.transceive(CommandCode.EMV_ADD_APP, req, result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * Sends the key exactly as CapkEntry.toBytes lays it out. If the terminal rejects it, the call
     * throws CodedException carrying the terminal status.
     */
    public void addCapk(CapkEntry emvCapk) throws CodedException, IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] req = emvCapk.toBytes();
        transport.transceive(CommandCode.EMV_ADD_CAPK, req, result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * The listener is handed straight to the transport and held there, not in this class.
     */
    public void setCallback(DeviceCallback callback) {
        transport.setListener(callback);
    }

    /**
     * Sends the serialized parameters and checks the status, but reads nothing back. getMckParam
     * parses the same McKParams type from a reply.
     */
    public void setMckParam(McKParams param) throws CodedException, IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] req = param.toBytes();
        transport.transceive(CommandCode.EMV_SET_MCK_PARAM, req, result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * Counterpart of getParams: the terminal receives the output of EmvParams.toBytes unchanged.
     */
    public void setParams(EmvParams terminalParam) throws CodedException, IOException, CommandException, TransportException {
        final CommandResult result = new CommandResult();
        byte[] parm = terminalParam.toBytes();
        transport.transceive(CommandCode.EMV_SET_PARAM, parm, result,
                buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * The whole revocation entry goes out as one request, and a non-OK status is thrown.
     */
    public void addRevocList(RevocList emvCaPublicKeyRevocationList) throws CodedException, IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] param = emvCaPublicKeyRevocationList.toBytes();
        transport.transceive(CommandCode.EMV_ADD_REVOC_LIST, param, result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * Sends the parameters exactly as TmEcpParams.toBytes lays them out, and throws on a non-OK
     * status.
     */
    public void setTmEcpParam(TmEcpParams param) throws CodedException, IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] req = param.toBytes();
        transport.transceive(CommandCode.EMV_SET_TM_ECP_PARAM, req, result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * The request is the kernel bytes, then each extra array behind its own two-byte length.
     * Kernel, data1 and data2 of 4, 3 and 0 bytes give 4 + 2 + 3 + 2 + 0 = 11 bytes. Both arrays
     * must be non-null, and a length above 0x7FFF does not fit the signed short.
     */
    public void switchClss(ClssParams kernelType, byte[] data1, byte[] data2) throws CodedException, IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] kernel = kernelType.toBytes();
        byte[] req = new byte[kernel.length + 2 + data1.length + 2 + data2.length];
        System.arraycopy(kernel, 0, req, 0, kernel.length);
        ByteUtil.writeShort((short) data1.length, req, kernel.length);
        System.arraycopy(data1, 0, req, kernel.length + 2, data1.length);
        // The second length goes right after data1, at offset kernel.length + 2 + data1.length.
        ByteUtil.writeShort((short) data2.length, req, kernel.length + 2 + data1.length);
        System.arraycopy(data2, 0, req, kernel.length + 2 + data1.length + 2, data2.length);
        transport.transceive(CommandCode.EMV_SWITCH_CLSS, req, result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * Converts both strings from hex and right-aligns each in its own six-byte field, zero-padded
     * on the left: the amount in bytes 0 to 5 and the cash in bytes 6 to 11.
     */
    public void setAmount(String amount, String cash) throws CodedException, IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] amt = ByteUtil.fromHexString(amount);
        byte[] cashback = ByteUtil.fromHexString(cash);
        // A value longer than six bytes would not fit its field, so it is logged and rejected
        // before anything is sent.
        if (amt.length > 6) {
            DebugLog.error(logTag, strings[0]);
            throw new CodedException(ERR_AMOUNT_TOO_LONG);
        }
        if (cashback.length > 6) {
            DebugLog.error(logTag, strings[1]);
            throw new CodedException(ERR_AMOUNT_TOO_LONG);
        }
        byte[] req = new byte[12];
        // Right-aligning pads on the left, so two amount bytes land at offsets 4 and 5 while
        // offsets 0 to 3 stay zero.
        System.arraycopy(amt, 0, req, 6 - amt.length, amt.length);
        System.arraycopy(cashback, 0, req, 12 - cashback.length, cashback.length);
        transport.transceive(CommandCode.EMV_SET_AMOUNT, req, result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * A null RID is sent as a single zero length byte; otherwise a length byte and the RID bytes
     * follow. The length byte keeps only the low eight bits of the array length.
     */
    public void deleteApp(byte[] rid) throws CodedException, IOException, CommandException, TransportException {
        final int len = (rid == null) ? 0 : rid.length;
        final CommandResult result = new CommandResult();

        byte[] request = new byte[1 + len];
        request[0] = (byte) len;
        if (len > 0) {
            System.arraycopy(rid, 0, request, 1, len);
        }
        transport.transceive(CommandCode.EMV_DEL_APP, request, result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * Each tag gets a slot the size of the first tag's serialization, so every tag must serialize
     * to that same size. Three 5-byte tags give 1 + 3 * 5 = 16 bytes.
     */
    public void addIccTags(IccTag[] iccTags) throws CodedException, IOException, CommandException, TransportException {
        final CommandResult result = new CommandResult();
        byte[] tag = null;
        final int count = iccTags.length;
        int size = count;
        // With no tags, size stays 0 and the request is the single count byte 0.
        if (count > 0) {
            size = iccTags[0].toBytes().length;
        }
        byte[] request = new byte[1 + count * size];
        request[0] = (byte) count;
        for (int i = 0; i < count; i++) {
            tag = iccTags[i].toBytes();
            // A longer tag would run into the next slot or past the array end and throw. A shorter
            // one leaves zero bytes at the end of its slot.
            System.arraycopy(tag, 0, request, 1 + i * size, tag.length);
        }
        transport.transceive(CommandCode.EMV_ADD_ICC_TAG, request, result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * Neither argument is sent. Both are outputs, filled only when the check fails: index gets one
     * byte and rid gets five, so a non-null rid must hold at least five bytes. Returns true on an
     * OK status and false on any other.
     */
    public boolean checkCapk(byte[] index, byte[] rid) throws IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] req = new byte[0];
        transport.transceive(CommandCode.EMV_CHECK_CAPK, req, result, buffer);
        if (result.status == RESULT_OK) {
            return true;
        }
        // On failure the terminal reports the index and RID of the offending key
        if (index != null) {
            // Byte 0 of the reply is the key index, and bytes 1 to 5 are the RID.
            index[0] = buffer[0];
        }
        if (rid != null) {
            System.arraycopy(buffer, 1, rid, 0, 5);
        }
        return false;
    }

    /**
     * Only the low eight bits of type are sent.
     */
    public void setScriptProcMethod(int type) throws CodedException, IOException, CommandException, TransportException {
        final CommandResult result = new CommandResult();

        byte[] request = new byte[1];
        request[0] = (byte) type;
        transport.transceive(CommandCode.EMV_SET_SCRIPT_PROC_METHOD, request, result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * The RID is copied only when it is exactly five bytes long. Any other array, or null, leaves
     * bytes 1 to 5 at zero.
     */
    public void deleteCapk(int index, byte[] rid) throws CodedException, IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] req = new byte[6];
        req[0] = (byte) index;
        if (rid != null && rid.length == 5) {
            System.arraycopy(rid, 0, req, 1, 5);
        }
        transport.transceive(CommandCode.EMV_DEL_CAPK, req, result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * Uses the same TermParamRecord layout that getFinalApp parses, and throws on a non-OK status.
     */
    public void modifyFinalApp(TermParamRecord termParamRecord) throws CodedException, IOException, CommandException, TransportException {
        final CommandResult result = new CommandResult();
        byte[] param = termParamRecord.toBytes();
        transport.transceive(CommandCode.EMV_MOD_FINAL_APP_PARA, param, result,
                buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * Returns null on a non-OK status instead of throwing. On OK, the reply is a four-byte length
     * followed by that many bytes.
     */
    public byte[] getScriptResult() throws IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] req = new byte[0];
        transport.transceive(CommandCode.EMV_GET_SCRIPT_RESULT, req, result, buffer);
        if (result.status != RESULT_OK) {
            return null;
        }
        final int len = ByteUtil.readInt(buffer, 0);
        // Rejects a negative length or one that would read past the buffer. The largest length
        // accepted is buffer.length - 4, which is 10236.
        if (len < 0 || len > buffer.length - 4) {
            throw new CommandException(ERR_LENGTH_EXCEEDED);
        }
        byte[] response = new byte[len];
        System.arraycopy(buffer, 4, response, 0, len);
        return response;
    }

    /**
     * The request is type, then index, four bytes each. Returns the status and the first reply
     * byte, sign-extended from byte to int, and reads buffer[0] whatever the status was.
     */
    public int[] startTrans(int type, int index) throws IOException, CommandException, TransportException {
        final CommandResult result = new CommandResult();

        byte[] request = new byte[8];
        ByteUtil.writeInt(type, request, 0);
        ByteUtil.writeInt(index, request, 4);
        // The transaction may change this value; restore it afterwards
        int old = state.timeout;
        // The finally block restores the timeout even when transceive throws, so a failed
        // transaction cannot leave the changed value behind.
        try {
            transport.transceive(CommandCode.EMV_START_TRANS, request, result, buffer);
        } finally {
            state.timeout = old;
            // Logs the value that was put back, after the text in slot 2.
            DebugLog.debug(logTag, strings[2] + old);
        }
        return new int[]{result.status, buffer[0]};
    }

    /**
     * Returns null on a non-OK status; otherwise returns a new CapkEntry parsed from the start of
     * the shared buffer.
     */
    public CapkEntry getCapk(int index) throws IOException, CommandException, TransportException {
        final CommandResult result = new CommandResult();
        byte[] request = new byte[1];
        request[0] = (byte) index;
        transport.transceive(CommandCode.EMV_GET_CAPK, request, result, buffer);
        CapkEntry emvCapk = null;
        if (result.status == RESULT_OK) {
            emvCapk = new CapkEntry();
            emvCapk.parse(buffer);
        }
        return emvCapk;
    }

    /**
     * Reply byte 0 is the length, and the text follows from byte 1, decoded with the platform
     * default charset. A length of 5 reads bytes 1 to 5.
     */
    public String readVersionInfo() throws CodedException, IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] req = new byte[0];
        transport.transceive(CommandCode.EMV_READ_VER_INFO, req, result, buffer);
        if (result.status == RESULT_OK) {
            return new String(buffer, 1, buffer[0]);
        } else {
            throw new CodedException(result.status);
        }
    }

    /**
     * The request is six bytes: the index, then a serial of at most five bytes from offset 1. A
     * shorter serial leaves zero bytes after it, while a longer or null serial makes arraycopy
     * throw before anything is sent.
     */
    public void deleteRevocList(int index, byte[] serial) throws CodedException, IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] param = new byte[6];
        param[0] = (byte) index;
        System.arraycopy(serial, 0, param, 1, serial.length);
        transport.transceive(CommandCode.EMV_DEL_REVOC_LIST, param, result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * Returns null when the terminal reports anything but OK for this index; otherwise parses the
     * record from offset 0.
     */
    public TermParamRecord getApp(int index) throws IOException, CommandException, TransportException {
        final CommandResult result = new CommandResult();
        byte[] request = new byte[1];
        request[0] = (byte) index;
        transport.transceive(CommandCode.EMV_GET_APP, request, result, buffer);
        TermParamRecord termParam = null;
        if (result.status == RESULT_OK) {
            termParam = new TermParamRecord();
            termParam.parse(buffer, 0);
        }
        return termParam;
    }

    /**
     * Sends an empty request and throws any non-OK status.
     */
    public void clearTransLog() throws CodedException, IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] request = new byte[0];
        transport.transceive(CommandCode.EMV_CLEAR_TRANS_LOG, request, result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * The request is the commandCode byte, a four-byte data length, then the data, so two data
     * bytes give seven. Like startTrans it returns the status and the sign-extended first reply
     * byte without throwing on failure, but it leaves the stored timeout alone.
     */
    public int[] completeTrans(int commandCode, byte[] data) throws IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] req = new byte[5 + data.length];
        req[0] = (byte) commandCode;
        ByteUtil.writeInt(data.length, req, 1);
        System.arraycopy(data, 0, req, 5, data.length);
        transport.transceive(CommandCode.EMV_COMPLETE_TRANS, req, result, buffer);
        return new int[]{result.status, buffer[0]};
    }

    /**
     * Sends an empty request and throws any non-OK status.
     */
    public void deleteAllCapk() throws CodedException, IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] req = new byte[0];
        transport.transceive(CommandCode.EMV_DEL_ALL_CAPK, req, result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * Sends the index as four bytes and reports only whether the terminal accepted it; no record
     * bytes are copied out here.
     */
    public boolean readLogRecord(int index) throws IOException, CommandException, TransportException {
        final CommandResult result = new CommandResult();
        byte[] request = new byte[4];
        ByteUtil.writeInt(index, request, 0);
        transport.transceive(CommandCode.EMV_READ_LOG_RECORD, request, result, buffer);
        return (result.status == RESULT_OK);
    }

    /**
     * Sends an empty request and throws any non-OK status.
     */
    public void deleteAllApp() throws CodedException, IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] request = new byte[0];
        transport.transceive(CommandCode.EMV_DEL_ALL_APP, request, result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * Uses the same reply format as getScriptResult: null on failure, otherwise a four-byte length
     * checked against the buffer and that many bytes copied out. The tag is sent in two bytes.
     */
    public byte[] getLogItem(int tag) throws IOException, CommandException, TransportException {
        final CommandResult result = new CommandResult();
        byte[] request = new byte[2];
        ByteUtil.writeShort((short) tag, request, 0);
        transport.transceive(CommandCode.EMV_GET_LOG_ITEM, request, result, buffer);
        if (result.status != RESULT_OK) {
            return null;
        }
        final int len = ByteUtil.readInt(buffer, 0);
        if (len < 0 || len > buffer.length - 4) {
            throw new CommandException(ERR_LENGTH_EXCEEDED);
        }
        byte[] data = new byte[len];
        System.arraycopy(buffer, 4, data, 0, len);
        return data;
    }

    /**
     * Parses the same way as getApp but sends no index. Returns null on a non-OK status.
     */
    public TermParamRecord getFinalApp() throws IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] req = new byte[0];
        transport.transceive(CommandCode.EMV_GET_FINAL_APP_PARA, req, result, buffer);
        TermParamRecord param = null;
        if (result.status == RESULT_OK) {
            param = new TermParamRecord();
            param.parse(buffer, 0);
        }
        return param;
    }

    /**
     * Only the low eight bits of flags are sent.
     */
    public void setConfigFlag(int flags) throws CodedException, IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] req = new byte[1];
        req[0] = (byte) flags;
        transport.transceive(CommandCode.EMV_SET_CONFIG_FLAG, req, result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * Like readLogRecord: the index goes out as four bytes, and only acceptance is reported.
     */
    public boolean readSingleLoadLog(int index) throws IOException, CommandException, TransportException {
        final CommandResult result = new CommandResult();
        byte[] request = new byte[4];
        ByteUtil.writeInt(index, request, 0);
        transport.transceive(CommandCode.EMV_READ_SINGLE_LOAD_LOG, request, result, buffer);
        return (result.status == RESULT_OK);
    }

    /**
     * Reply byte 0 is the entry count, and the entries follow at a fixed stride equal to the
     * serialized size of a default LabelEntry. With a 20-byte size, entry 2 starts at offset 1 + 2
     * * 20 = 41. Returns null on a non-OK status.
     */
    public LabelEntry[] getLabelList() throws IOException, CommandException, TransportException {
        final CommandResult result = new CommandResult();
        transport.transceive(CommandCode.EMV_GET_LABEL_LIST, new
                byte[0], result, buffer);
        if (result.status != RESULT_OK) {
            return null;
        }
        final int count = buffer[0];
        final LabelEntry[] labels = new LabelEntry[count];
        // The stride is measured from an empty entry, so it holds only if LabelEntry always
        // serializes to the same size.
        final int size = new LabelEntry().toBytes().length;
        for (int i = 0; i < count; i++) {
            labels[i] = new LabelEntry();
            labels[i].parse(buffer, 1 + i * size);
        }
        return labels;
    }

    /**
     * Sends an empty request and throws any non-OK status.
     */
    public void deleteAllRevocList() throws CodedException, IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] request = new byte[0];
        transport.transceive(CommandCode.EMV_DEL_ALL_REVOC_LIST, request, result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * Sends the tag in two bytes and reads the same length-prefixed reply as getLogItem, returning
     * null on failure.
     */
    public byte[] getSingleLoadLogItem(int tag) throws IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] req = new byte[2];
        ByteUtil.writeShort((short) tag, req, 0);
        transport.transceive(CommandCode.EMV_GET_SINGLE_LOAD_LOG_ITEM, req, result, buffer);
        if (result.status != RESULT_OK) {
            return null;
        }
        final int len = ByteUtil.readInt(buffer, 0);
        if (len < 0 || len > buffer.length - 4) {
            throw new CommandException(ERR_LENGTH_EXCEEDED);
        }
        byte[] data = new byte[len];
        System.arraycopy(buffer, 4, data, 0, len);
        return data;
    }

    /**
     * Sends an empty request and throws any non-OK status.
     */
    public void initTlvData() throws CodedException, IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] request = new byte[0];
        transport.transceive(CommandCode.EMV_INIT_TLV_DATA, request, result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * Sends an empty request and throws any non-OK status; the data stays on the terminal side.
     */
    public void readAppData() throws CodedException, IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] req = new byte[0];
        transport.transceive(CommandCode.EMV_READ_APP_DATA, req, result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
    }

    /**
     * Returns the status directly, so a failed authentication is not an exception here.
     */
    public int cardAuth() throws IOException, CommandException, TransportException {
        final CommandResult result = new CommandResult();
        transport.transceive(CommandCode.EMV_CARD_AUTH, new byte[0],
                result, buffer);
        return result.status;
    }

    /**
     * Like startTrans, it keeps the stored timeout across the call and restores it in finally,
     * even if transceive throws. It returns only the status.
     */
    public int processTrans() throws IOException, CommandException, TransportException {
        final CommandResult result = new CommandResult();
        // The transaction may change this value; restore it afterwards
        int old = state.timeout;
        try {
            transport.transceive(CommandCode.EMV_PROC_TRANS, new byte[0], result, buffer);
        } finally {
            state.timeout = old;
            DebugLog.debug(logTag, strings[2] + old);
        }
        return result.status;
    }

    /**
     * The McKParams object is built before the call but is parsed from the buffer only once the
     * status is OK.
     */
    public McKParams getMckParam() throws CodedException, IOException, CommandException, TransportException {
        final CommandResult result = new CommandResult();
        McKParams param = new McKParams();
        transport.transceive(CommandCode.EMV_GET_MCK_PARAM, new byte[0],
                result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
        param.parse(buffer);
        return param;
    }

    /**
     * The balance is the four-byte integer at the start of the reply.
     */
    public int getCardEcbBalance() throws CodedException, IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        transport.transceive(CommandCode.EMV_GET_CARD_ECB_BALANCE, new
                byte[0], result, buffer);
        if (result.status != RESULT_OK) {
            throw new CodedException(result.status);
        }
        return ByteUtil.readInt(buffer, 0);
    }

    /**
     * Reads the same length-prefixed reply as getScriptResult, with the same 10236-byte upper
     * bound, and returns null on failure.
     */
    public byte[] readAllLoadLogs() throws IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] req = new byte[0];
        transport.transceive(CommandCode.EMV_READ_ALL_LOAD_LOGS, req, result, buffer);
        if (result.status != RESULT_OK) {
            return null;
        }
        final int len = ByteUtil.readInt(buffer, 0);
        if (len < 0 || len > buffer.length - 4) {
            throw new CommandException(ERR_LENGTH_EXCEEDED);
        }
        byte[] data = new byte[len];
        System.arraycopy(buffer, 4, data, 0, len);
        return data;
    }

    /**
     * Reads the same length-prefixed reply as getScriptResult and returns null on a non-OK status.
     */
    public byte[] getLogData() throws IOException, CommandException, TransportException {
        CommandResult result = new CommandResult();
        byte[] request = new byte[0];
        transport.transceive(CommandCode.EMV_GET_LOG_DATA, request, result, buffer);
        if (result.status != RESULT_OK) {
            return null;
        }
        final int len = ByteUtil.readInt(buffer, 0);
        if (len < 0 || len > buffer.length - 4) {
            throw new CommandException(ERR_LENGTH_EXCEEDED);
        }
        byte[] data = new byte[len];
        System.arraycopy(buffer, 4, data, 0, len);
        return data;
    }

    // XOR-decodes an obfuscated string with a rolling five-value key
    private static String decode(String string) {
        // Each character is XORed with the key picked by its position modulo 5, so position 7 uses
        // the same key as position 2. Because XOR undoes itself, running the result through again
        // gives back the input.
        char[] chars = string.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    static {
        // Runs once when the class loads, before getInstance or any static method can run, so
        // logTag, strings and buffer are all set before first use.
        logTag = decode("");
        // 42 slots cover index 41, the highest that getErrorText reads.
        String[] strings_ = new String[42];
        strings_[0] = decode("");
        strings_[1] = decode("");
        strings_[2] = decode("");
        strings_[3] = decode("");
        strings_[4] = decode("");
        strings_[5] = decode("");
        strings_[6] = decode("");
        strings_[7] = decode("");
        strings_[8] = decode("");
        strings_[9] = decode("");
        strings_[10] = decode("");
        strings_[11] = decode("");
        strings_[12] = decode("");
        strings_[13] = decode("");
        strings_[14] = decode("");
        strings_[15] = decode("");
        strings_[16] = decode("");
        strings_[17] = decode("");
        strings_[18] = decode("");
        strings_[19] = decode("");
        strings_[20] = decode("");
        strings_[21] = decode("");
        strings_[22] = decode("");
        strings_[23] = decode("");
        strings_[24] = decode("");
        strings_[25] = decode("");
        strings_[26] = decode("");
        strings_[27] = decode("");
        strings_[28] = decode("");
        strings_[29] = decode("");
        strings_[30] = decode("");
        strings_[31] = decode("");
        strings_[32] = decode("");
        strings_[33] = decode("");
        strings_[34] = decode("");
        strings_[35] = decode("");
        strings_[36] = decode("");
        strings_[37] = decode("");
        strings_[38] = decode("");
        strings_[39] = decode("");
        strings_[40] = decode("");
        strings_[41] = decode("");
        strings = strings_;
        // 0x2800 is 10240 bytes, and every length check above is measured against this size.
        buffer = new byte[0x2800];
    }
}
