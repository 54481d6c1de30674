/*
 * Sends commands of class 2 to a card reader through ReaderController.exchangeData and reads the
 * replies. The commands inject session keys, check readiness, run a DES encrypt or decrypt, make a
 * MAC, fetch a transaction and pass back a host response. Each command buffer starts with a
 * one-byte command type followed by its fields, most of them length-prefixed. Each reply starts
 * with a response code and reason data, and when flowState is zero the payload starts at offset 5.
 * Every command method reads the static DeviceException.flowState once on entry and branches on
 * it. getTransaction and giveResponse raise the shared ConfigStore timeout during the exchange and
 * restore it in finally.
 */
package com.weltavel.mpos.pax.d180;

import android.content.Context;

import app.codec.ByteUtil;
import app.codec.ConfigStore;
import app.codec.ReaderController;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Only one instance exists, created through getInstance; the constructor is private.
 */
public class TrnManager {

    /**
     * Command-type bytes written at offset 0 of each command buffer.
     */
    private static final byte COMMAND_TYPE_INJECT_SESSION_KEY = 1;
    private static final byte COMMAND_TYPE_GET_TRANSACTION = 3;
    private static final byte COMMAND_TYPE_GIVE_RESPONSE = 4;
    private static final byte COMMAND_TYPE_CHECK_READY_FOR_TRN = 5;
    private static final byte COMMAND_TYPE_GENERATE_MAC = 6;
    private static final byte COMMAND_DES_OPERATION = 7;
    /**
     * Passed as the first argument of every exchangeData call and never written into a buffer.
     */
    private static final byte COMMAND_CLASS = 2;
    /**
     * Key kinds that callers pass as keyKind to injectSessionKey; the value is written unchanged
     * at offset 1 of the inject command and is not checked here.
     */
    public static final  byte KEY_TYPE_PIN_KEY = 1;
    public static final  byte KEY_TYPE_MAC_KEY = 2;
    public static final  byte KEY_TYPE_DATA_KEY = 3;
    public static final  byte KEY_TYPE_TIK_KSN_KCV_KEY = 4;
    /**
     * Values for the mode argument of desOperation, sent at offset 1 of its command.
     */
    public static final  byte DES_OPERATION_DECRYPT = 0;
    public static final  byte DES_OPERATION_ENCRYPT = 1;
    /**
     * getTransaction compares requestTrnParam.processingCode with these values with equals to pick
     * both the request layout and the reply parser; they are set in the static block.
     */
    public static final String PROCESSING_CODE_BALANCE;
    public static final String PROCESSING_CODE_BILL;
    public static final String PROCESSING_CODE_TOPUP;
    public static final String PROCESSING_CODE_GOODS_AND_SERVICE;
    /**
     * Eleven field names looked up in the JSON reply of getTransaction; each transaction kind
     * reads its own subset by index.
     */
    private static final String[] JSON_KEYS;
    /**
     * Every command goes through this controller.
     */
    private ReaderController base;
    /**
     * Created lazily by getInstance and never reset here.
     */
    private static TrnManager instance = null;
    /**
     * Used only to fetch the ConfigStore whose timeout getTransaction and giveResponse adjust.
     */
    Context context;

    static {
        // The static block runs once before any use of the class, so the codes and keys are set
        // before getTransaction compares or looks them up.
        PROCESSING_CODE_GOODS_AND_SERVICE = decode("");
        PROCESSING_CODE_TOPUP = decode("");
        PROCESSING_CODE_BILL = decode("");
        PROCESSING_CODE_BALANCE = decode("");
        JSON_KEYS = new String[]{
                decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode("")
        };
    }

    // Strings are stored XOR-encoded and decoded once when the class is loaded.
    private static String decode(String value) {
        // Works on a copy of the chars, so the argument is not changed.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The XOR key depends on the position modulo 5. Index 1, 6, 11 use 81, and index 2, 7,
            // 12 use 127. All other positions use 107; for example index 8 gives 8 % 5 = 3, so key
            // 107.
            switch (i % 5) {
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 127;
                    break;
                default:
                    key = 107;
                    break;
            }
            // XOR with the same key undoes itself, so applying this loop twice gives back the
            // input.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled String instance; callers still compare with equals.
        return new String(chars).intern();
    }

    private TrnManager(Context context) {
        // The reader controller is fetched once here and reused by every command.
        base = ReaderController.getInstance(context);
        this.context = context;
    }

    public static TrnManager getInstance(Context context) {
        // The instance is created only on a first call made while flowState is zero. Later calls
        // return that instance and ignore their context. A first call made while flowState is
        // nonzero returns null.
        if (DeviceException.flowState == 0 && instance == null) {
            instance = new TrnManager(context);
        }
        return instance;
    }

    /**
     * Sends the single byte 5 and returns normally when the reply code is accepted; there is no
     * payload to read.
     */
    public void checkReadyForTrn() throws IOException, ParsException, DeviceException {
        int flowState = DeviceException.flowState;
        // One byte only: this command has no fields.
        byte[] cmdBuff = new byte[]{COMMAND_TYPE_CHECK_READY_FOR_TRN};
        try {
            byte[] respData = base.exchangeData(COMMAND_CLASS, cmdBuff);

            // A reply needs at least the code byte and the reason data after it; a shorter one
            // makes these reads fail and goes to the generic catch.
            byte respCode = respData[0];

            int reasonData = ByteUtil.readInt(respData, 1);
            // Response code 1 reports a parameter error, 2 a device error.
            if (flowState == 0) {
                if (respCode == 1) {
                    throw new ParsException(reasonData);
                }
                if (respCode == 2) {
                    throw new DeviceException(respCode, reasonData);
                }
            } else if (respCode == 1) {
                throw new DeviceException(respCode, reasonData);
            }
        } catch (IOException e) {
            throw e;
        } catch (ParsException e) {
            throw e;
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            ExceptionUtil.convertException(e);
        }
    }

    /**
     * Frames the mode and the input bytes behind a four-byte length, and returns as many reply
     * bytes as were sent, as a String.
     */
    public String desOperation(String inputData, byte mode) throws IOException, ParsException, DeviceException {
        int flowState = DeviceException.flowState;
        // With flowState zero, a mode other than 0 or 1 is rejected before anything is sent. With
        // a nonzero flowState, only mode 1 passes.
        if ((flowState != 0 || mode != DES_OPERATION_DECRYPT) && mode != DES_OPERATION_ENCRYPT) {
            throw new ParsException(ParsException.PARS_ERR_INVALID_INPUT_PARA);
        }
        // getBytes uses the platform default charset, so the length field counts bytes, not chars.
        byte[] inputDataBuff = inputData.getBytes();
        byte[] cmdBuff = new byte[inputDataBuff.length + 6];
        cmdBuff[0] = COMMAND_DES_OPERATION;
        cmdBuff[1] = mode;
        // Big-endian length in offsets 2 to 5; for example 300 bytes gives 0x00, 0x00, 0x01, 0x2C,
        // and the data starts at offset 6.
        cmdBuff[2] = (byte) (inputDataBuff.length >> 24);
        cmdBuff[3] = (byte) (inputDataBuff.length >> 16);
        cmdBuff[4] = (byte) (inputDataBuff.length >> 8);
        cmdBuff[5] = (byte) inputDataBuff.length;
        System.arraycopy(inputDataBuff, 0, cmdBuff, 6, inputDataBuff.length);
        try {
            byte[] respData = base.exchangeData(COMMAND_CLASS, cmdBuff);

            byte respCode = respData[0];

            int reasonData = ByteUtil.readInt(respData, 1);
            int index = respCode;
            if (flowState == 0) {
                if (respCode == 1) {
                    throw new ParsException(reasonData);
                }
                if (respCode == 2) {
                    throw new DeviceException(respCode, reasonData);
                }
                // Payload follows the response code and the 4-byte reason data.
                index = 5;
            }
            // The result has the same byte count as the input, so the reply must hold at least 5
            // plus that many bytes; a 16-byte input needs a 21-byte reply.
            byte[] result = new byte[inputDataBuff.length];
            System.arraycopy(respData, index, result, 0, inputDataBuff.length);
            return new String(result, 0, inputDataBuff.length);
        } catch (IOException e) {
            throw e;
        } catch (ParsException e) {
            throw e;
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            ExceptionUtil.convertException(e);
        }
        // Reached only when convertException returns without throwing.
        return "";
    }

    /**
     * Frames the input behind a four-byte length and returns 16 bytes of the reply as a String.
     */
    public String generateMac(String inputData) throws IOException, ParsException, DeviceException {
        int flowState = DeviceException.flowState;
        byte[] inputDataBuff = inputData.getBytes();
        byte[] cmdBuff = new byte[inputDataBuff.length + 5];
        cmdBuff[0] = COMMAND_TYPE_GENERATE_MAC;
        // Big-endian length in offsets 1 to 4, with the data copied from offset 5; a 10-byte input
        // makes a 15-byte command.
        cmdBuff[1] = (byte) (inputDataBuff.length >> 24);
        cmdBuff[2] = (byte) (inputDataBuff.length >> 16);
        cmdBuff[3] = (byte) (inputDataBuff.length >> 8);
        cmdBuff[4] = (byte) inputDataBuff.length;
        System.arraycopy(inputDataBuff, 0, cmdBuff, 5, inputDataBuff.length);
        try {
            byte[] respData = base.exchangeData(COMMAND_CLASS, cmdBuff);

            byte respCode = respData[0];

            int reasonData = ByteUtil.readInt(respData, 1);
            int index = respCode;
            if (flowState == 0) {
                if (respCode == 1) {
                    throw new ParsException(reasonData);
                }
                if (respCode == 2) {
                    throw new DeviceException(respCode, reasonData);
                }
                index = 5;
            }
            // The MAC length is fixed at 16 whatever the input size, so with the header at 5 the
            // reply must be at least 21 bytes long.
            int resultLength = 16;
            byte[] result = new byte[resultLength];
            System.arraycopy(respData, index, result, 0, resultLength);
            return new String(result, 0, resultLength);
        } catch (IOException e) {
            throw e;
        } catch (ParsException e) {
            throw e;
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            ExceptionUtil.convertException(e);
        }
        return "";
    }

    /**
     * Builds one of several request layouts from the processing code, appends the timeout and
     * language, sends it and parses the JSON reply into a GetMposResponse. Returns null when the
     * code matches no branch.
     */
    public GetMposResponse getTransaction(RequestTrnParam requestTrnParam) throws IOException, ParsException, DeviceException {
        int flowState = DeviceException.flowState;
        // The timeout goes to the device as decimal text; 60000 becomes the five bytes "60000"
        // with a length byte of 5.
        byte[] timeout = String.valueOf(requestTrnParam.timeOutMs).getBytes();
        byte[] processingCode;
        byte[] amount;
        byte[] traceNo;
        byte[] currency;
        byte[] cmdBuff;
        int index;

        // Goods-and-service layout: processing code, amount, tip, trace number and currency, each
        // behind a one-byte length, so each field must fit in 255 bytes.
        if (flowState == 0 && requestTrnParam.processingCode.equals(PROCESSING_CODE_GOODS_AND_SERVICE)) {
            processingCode = requestTrnParam.processingCode.getBytes();
            amount = requestTrnParam.amount.getBytes();
            byte[] hasTip = requestTrnParam.hasTip.getBytes();
            traceNo = requestTrnParam.traceNO.getBytes();
            currency = requestTrnParam.currency.getBytes();
            // 8 fixed bytes: command, five field lengths, timeout length and language. With field
            // sizes 6, 4, 1, 6 and 3 and a 5-byte timeout, the size is 33 and the language lands
            // at index 32.
            int size = processingCode.length + 8 + amount.length + hasTip.length + traceNo.length + currency.length + timeout.length;
            cmdBuff = new byte[size];
            cmdBuff[0] = COMMAND_TYPE_GET_TRANSACTION;
            index = 1;
            cmdBuff[index++] = (byte) processingCode.length;
            System.arraycopy(processingCode, 0, cmdBuff, index, processingCode.length);
            index += processingCode.length;
            cmdBuff[index++] = (byte) amount.length;
            System.arraycopy(amount, 0, cmdBuff, index, amount.length);
            index += amount.length;
            cmdBuff[index++] = (byte) hasTip.length;
            System.arraycopy(hasTip, 0, cmdBuff, index, hasTip.length);
            index += hasTip.length;
            cmdBuff[index++] = (byte) traceNo.length;
            System.arraycopy(traceNo, 0, cmdBuff, index, traceNo.length);
            index += traceNo.length;
            cmdBuff[index++] = (byte) currency.length;
            System.arraycopy(currency, 0, cmdBuff, index, currency.length);
            index += currency.length;

        } else if (flowState == 0 && requestTrnParam.processingCode.equals(PROCESSING_CODE_BALANCE)) {
            processingCode = requestTrnParam.processingCode.getBytes();
            traceNo = requestTrnParam.traceNO.getBytes();
            currency = requestTrnParam.currency.getBytes();
            // 6 fixed bytes: command, three field lengths, timeout length and language.
            int size = processingCode.length + 6 + traceNo.length + currency.length + timeout.length;
            cmdBuff = new byte[size];
            cmdBuff[0] = COMMAND_TYPE_GET_TRANSACTION;
            index = 1;
            cmdBuff[index++] = (byte) processingCode.length;
            System.arraycopy(processingCode, 0, cmdBuff, index, processingCode.length);
            index += processingCode.length;
            cmdBuff[index++] = (byte) traceNo.length;
            System.arraycopy(traceNo, 0, cmdBuff, index, traceNo.length);
            index += traceNo.length;
            cmdBuff[index++] = (byte) currency.length;
            System.arraycopy(currency, 0, cmdBuff, index, currency.length);
            index += currency.length;

        } else if (flowState == 0 && requestTrnParam.processingCode.equals(PROCESSING_CODE_BILL)) {
            processingCode = requestTrnParam.processingCode.getBytes();
            traceNo = requestTrnParam.traceNO.getBytes();
            currency = requestTrnParam.currency.getBytes();
            // A manualFlag of zero adds the bill ID, payment ID and amount. Any other value sends
            // only the processing code, the flag, the trace number and the currency.
            if (requestTrnParam.manualFlag == 0) {
                byte[] billId = requestTrnParam.billID.getBytes();
                byte[] paymentId = requestTrnParam.paymentID.getBytes();
                amount = requestTrnParam.amount.getBytes();
                // 10 fixed bytes: command, flag, six field lengths, timeout length and language.
                cmdBuff = new byte[processingCode.length + 10 + traceNo.length + currency.length + billId.length + paymentId.length + amount.length + timeout.length];
                cmdBuff[0] = COMMAND_TYPE_GET_TRANSACTION;
                index = 1;
                cmdBuff[index++] = (byte) processingCode.length;
                System.arraycopy(processingCode, 0, cmdBuff, index, processingCode.length);
                index += processingCode.length;
                // The flag is sent as a raw byte with no length prefix.
                cmdBuff[index++] = requestTrnParam.manualFlag;
                cmdBuff[index++] = (byte) traceNo.length;
                System.arraycopy(traceNo, 0, cmdBuff, index, traceNo.length);
                index += traceNo.length;
                cmdBuff[index++] = (byte) currency.length;
                System.arraycopy(currency, 0, cmdBuff, index, currency.length);
                index += currency.length;
                cmdBuff[index++] = (byte) billId.length;
                System.arraycopy(billId, 0, cmdBuff, index, billId.length);
                index += billId.length;
                cmdBuff[index++] = (byte) paymentId.length;
                System.arraycopy(paymentId, 0, cmdBuff, index, paymentId.length);
                index += paymentId.length;
                cmdBuff[index++] = (byte) amount.length;
                System.arraycopy(amount, 0, cmdBuff, index, amount.length);
                index += amount.length;
            } else {
                // 7 fixed bytes: command, processing-code length, flag, trace length, currency
                // length, timeout length and language.
                cmdBuff = new byte[processingCode.length + 7 + traceNo.length + currency.length + timeout.length];
                cmdBuff[0] = COMMAND_TYPE_GET_TRANSACTION;
                index = 1;
                cmdBuff[index++] = (byte) processingCode.length;
                System.arraycopy(processingCode, 0, cmdBuff, index, processingCode.length);
                index += processingCode.length;
                cmdBuff[index++] = requestTrnParam.manualFlag;
                cmdBuff[index++] = (byte) traceNo.length;
                System.arraycopy(traceNo, 0, cmdBuff, index, traceNo.length);
                index += traceNo.length;
                cmdBuff[index++] = (byte) currency.length;
                System.arraycopy(currency, 0, cmdBuff, index, currency.length);
                index += currency.length;
            }

        } else if (flowState == 0
                ? requestTrnParam.processingCode.equals(PROCESSING_CODE_TOPUP)
                : requestTrnParam.processingCode.equals(PROCESSING_CODE_GOODS_AND_SERVICE)) {
            // With flowState zero this branch serves top-up requests; only this branch ends with
            // the receipt byte written below.
            processingCode = requestTrnParam.processingCode.getBytes();
            traceNo = requestTrnParam.traceNO.getBytes();
            currency = requestTrnParam.currency.getBytes();
            if (flowState == 0 && requestTrnParam.manualFlag == 0) {
                byte[] mobileNo = requestTrnParam.mobileNo.getBytes();
                amount = requestTrnParam.amount.getBytes();
                byte[] operatorType = requestTrnParam.operatorType.getBytes();
                // 11 fixed bytes: command, flag, six field lengths, the receipt byte, timeout
                // length and language.
                cmdBuff = new byte[processingCode.length + 11 + traceNo.length + currency.length + mobileNo.length + amount.length + operatorType.length + timeout.length];
                cmdBuff[0] = COMMAND_TYPE_GET_TRANSACTION;
                index = 1;
                cmdBuff[index++] = (byte) processingCode.length;
                System.arraycopy(processingCode, 0, cmdBuff, index, processingCode.length);
                index += processingCode.length;
                cmdBuff[index++] = requestTrnParam.manualFlag;
                cmdBuff[index++] = (byte) traceNo.length;
                System.arraycopy(traceNo, 0, cmdBuff, index, traceNo.length);
                index += traceNo.length;
                cmdBuff[index++] = (byte) currency.length;
                System.arraycopy(currency, 0, cmdBuff, index, currency.length);
                index += currency.length;
                cmdBuff[index++] = (byte) mobileNo.length;
                System.arraycopy(mobileNo, 0, cmdBuff, index, mobileNo.length);
                index += mobileNo.length;
                cmdBuff[index++] = (byte) amount.length;
                System.arraycopy(amount, 0, cmdBuff, index, amount.length);
                index += amount.length;
                cmdBuff[index++] = (byte) operatorType.length;
                System.arraycopy(operatorType, 0, cmdBuff, index, operatorType.length);
                index += operatorType.length;
            } else {
                // With flowState zero the 8 fixed bytes are command, processing-code length, flag,
                // trace length, currency length, receipt byte, timeout length and language.
                int size = flowState == 0
                        ? processingCode.length + 8 + traceNo.length + currency.length + timeout.length
                        : requestTrnParam.manualFlag;
                cmdBuff = new byte[size];
                cmdBuff[0] = COMMAND_TYPE_GET_TRANSACTION;
                index = 1;
                cmdBuff[index++] = (byte) processingCode.length;
                System.arraycopy(processingCode, 0, cmdBuff, index, processingCode.length);
                index += processingCode.length;
                cmdBuff[index++] = requestTrnParam.manualFlag;
                cmdBuff[index++] = (byte) traceNo.length;
                System.arraycopy(traceNo, 0, cmdBuff, index, traceNo.length);
                index += traceNo.length;
                cmdBuff[index++] = (byte) currency.length;
                System.arraycopy(currency, 0, cmdBuff, index, currency.length);
                index += currency.length;
            }
            // Every size in this branch reserves one byte for this flag, between the fields and
            // the timeout.
            cmdBuff[index++] = requestTrnParam.enableReceiptMobile;
        } else {
            // Returns null for an unmatched code before anything is sent and before the
            // ConfigStore timeout is changed.
            return null;
        }
        // Common tail for all layouts: timeout length, timeout digits, then the language byte.
        // index is not advanced past the digits, so the language goes at index plus the timeout
        // length, the last byte of the buffer.
        cmdBuff[index++] = (byte) timeout.length;
        System.arraycopy(timeout, 0, cmdBuff, index, timeout.length);
        cmdBuff[index + timeout.length] = requestTrnParam.language;
        ConfigStore cfg = ConfigStore.getInstance(context);
        // The shared timeout is raised by the request's own timeout for this exchange only. For
        // example, 30000 plus 60000 gives 90000 during the call, and finally puts back 30000 on
        // every exit path.
        int oldTimeout = cfg.timeout;
        cfg.timeout += requestTrnParam.timeOutMs;

        try {
            byte[] respData = base.exchangeData(COMMAND_CLASS, cmdBuff);

            byte respCode = respData[0];

            int reasonData = ByteUtil.readInt(respData, 1);
            index = respCode;
            if (flowState == 0) {
                if (respCode == 1) {
                    throw new ParsException(reasonData);
                }
                if (respCode == 2) {
                    throw new DeviceException(respCode, reasonData);
                }
                index = 5;
            }
            // The payload is the rest of the reply after the header, decoded with the default
            // charset as JSON text; the array is larger than needed, but only the payload bytes
            // are used.
            byte[] result = new byte[respData.length];
            System.arraycopy(respData, index, result, 0, respData.length - index);
            String resultStr = new String(result, 0, respData.length - index);

            GetMposResponse getMposResponse;
            // Malformed JSON or a missing key makes JSONObject throw, and that ends in the generic
            // catch.
            JSONObject jsonResponse = new JSONObject(resultStr);
            // The request-side tests are repeated so that each kind reads its own keys. Indices 1,
            // 4, 9, 3, 6 and 8 are read for every kind; goods adds 7 and 2, bill adds 0, 5 and 2,
            // and top-up adds 2 and 10.
            if (flowState == 0 && requestTrnParam.processingCode.equals(PROCESSING_CODE_GOODS_AND_SERVICE)) {
                getMposResponse = new GetMposResponse();
                getMposResponse.ResponseGOODSAndSERVICE(
                        jsonResponse.getString(JSON_KEYS[1]),
                        jsonResponse.getString(JSON_KEYS[4]),
                        jsonResponse.getString(JSON_KEYS[9]),
                        jsonResponse.getString(JSON_KEYS[3]),
                        jsonResponse.getString(JSON_KEYS[6]),
                        jsonResponse.getString(JSON_KEYS[8]),
                        jsonResponse.getString(JSON_KEYS[7]),
                        jsonResponse.getString(JSON_KEYS[2]));
                return getMposResponse;
            } else if (flowState == 0 && requestTrnParam.processingCode.equals(PROCESSING_CODE_BALANCE)) {
                getMposResponse = new GetMposResponse();
                getMposResponse.ResponseBalance(
                        jsonResponse.getString(JSON_KEYS[1]),
                        jsonResponse.getString(JSON_KEYS[4]),
                        jsonResponse.getString(JSON_KEYS[9]),
                        jsonResponse.getString(JSON_KEYS[3]),
                        jsonResponse.getString(JSON_KEYS[6]),
                        jsonResponse.getString(JSON_KEYS[8]));
                return getMposResponse;
            } else if (flowState == 0 && requestTrnParam.processingCode.equals(PROCESSING_CODE_BILL)) {
                getMposResponse = new GetMposResponse();
                getMposResponse.ResponseBill(
                        jsonResponse.getString(JSON_KEYS[1]),
                        jsonResponse.getString(JSON_KEYS[4]),
                        jsonResponse.getString(JSON_KEYS[9]),
                        jsonResponse.getString(JSON_KEYS[3]),
                        jsonResponse.getString(JSON_KEYS[6]),
                        jsonResponse.getString(JSON_KEYS[8]),
                        jsonResponse.getString(JSON_KEYS[0]),
                        jsonResponse.getString(JSON_KEYS[5]),
                        jsonResponse.getString(JSON_KEYS[2]));
                return getMposResponse;
            } else if (flowState == 0
                    ? requestTrnParam.processingCode.equals(PROCESSING_CODE_TOPUP)
                    : requestTrnParam.processingCode.equals(PROCESSING_CODE_GOODS_AND_SERVICE)) {
                getMposResponse = new GetMposResponse();
                getMposResponse.ResponseTopUP(
                        jsonResponse.getString(JSON_KEYS[1]),
                        jsonResponse.getString(JSON_KEYS[4]),
                        jsonResponse.getString(JSON_KEYS[9]),
                        jsonResponse.getString(JSON_KEYS[3]),
                        jsonResponse.getString(JSON_KEYS[6]),
                        jsonResponse.getString(JSON_KEYS[8]),
                        jsonResponse.getString(JSON_KEYS[2]),
                        jsonResponse.getString(JSON_KEYS[10]));
                return getMposResponse;
            }

            // Reached when the processing code matches none of the parser branches.
            return null;
        } catch (IOException e) {
            throw e;
        } catch (ParsException e) {
            throw e;
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            ExceptionUtil.convertException(e);
        } finally {
            // Runs after a return or a throw as well, so a failed exchange still leaves the shared
            // timeout as it was.
            cfg.timeout = oldTimeout;
        }
        // Reached only when convertException returns without throwing.
        return null;
    }

    /**
     * Sends the host response data, the timeout text and the language, and returns every reply
     * byte after the header as a String.
     */
    public String giveResponse(ResponseTrnParam responseTrnParam) throws IOException, ParsException, DeviceException {
        int flowState = DeviceException.flowState;
        byte[] inputdata = responseTrnParam.inputData.getBytes();
        String timeoutStr = Integer.toString(responseTrnParam.timeOutMs);
        byte[] timeout = timeoutStr.getBytes();
        // 4 fixed bytes: command, input length, timeout length and language. Input data of 20
        // bytes and a timeout of "45000" give 29 bytes, with the language at index 28.
        byte[] cmdBuff = new byte[inputdata.length + 4 + timeout.length];
        cmdBuff[0] = COMMAND_TYPE_GIVE_RESPONSE;
        // A single length byte, so the input data must fit in 255 bytes.
        cmdBuff[1] = (byte) inputdata.length;
        System.arraycopy(inputdata, 0, cmdBuff, 2, inputdata.length);
        cmdBuff[inputdata.length + 2] = (byte) timeout.length;
        System.arraycopy(timeout, 0, cmdBuff, inputdata.length + 3, timeout.length);
        cmdBuff[inputdata.length + 3 + timeout.length] = responseTrnParam.language;

        ConfigStore cfg = ConfigStore.getInstance(context);
        int oldTimeout = cfg.timeout;
        // Same timeout handling as getTransaction: raised for the exchange and restored in
        // finally.
        cfg.timeout += responseTrnParam.timeOutMs;

        try {
            byte[] respData = base.exchangeData(COMMAND_CLASS, cmdBuff);

            byte respCode = respData[0];

            int reasonData = ByteUtil.readInt(respData, 1);

            int index = respCode;
            if (flowState == 0) {
                if (respCode == 1) {
                    throw new ParsException(reasonData);
                }
                if (respCode == 2) {
                    throw new DeviceException(respCode, reasonData);
                }
                index = 5;
            }
            // The whole payload is returned; a 40-byte reply with the payload at offset 5 gives a
            // 35-byte string.
            int resultLength = respData.length - index;
            byte[] result = new byte[respData.length];
            System.arraycopy(respData, index, result, 0, resultLength);
            return new String(result, 0, resultLength);
        } catch (IOException e) {
            throw e;
        } catch (ParsException e) {
            throw e;
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            ExceptionUtil.convertException(e);
        } finally {
            cfg.timeout = oldTimeout;
        }
        // Reached only when convertException returns without throwing.
        return null;
    }

    /**
     * Sends the key kind and the key bytes behind a one-byte length, and returns normally when the
     * reply code is accepted.
     */
    public void injectSessionKey(byte keyKind, String keyData) throws IOException, ParsException, DeviceException {
        int flowState = DeviceException.flowState;
        byte[] keyDataBuff = keyData.getBytes();
        int cmdBuffLength = keyDataBuff.length;
        if (flowState == 0) {
            // With flowState zero, an empty key is rejected before any exchange.
            if (cmdBuffLength == 0) {
                throw new ParsException(ParsException.PARS_ERR_INVALID_INPUT_PARA);
            }
            // Three header bytes: command, key kind and key length; a 32-byte key gives a 35-byte
            // command.
            cmdBuffLength = keyDataBuff.length + 3;
        }
        byte[] cmdBuff = new byte[cmdBuffLength];
        cmdBuff[0] = COMMAND_TYPE_INJECT_SESSION_KEY;
        cmdBuff[1] = keyKind;
        // The key must fit in 255 bytes, since its length is sent in one byte.
        cmdBuff[2] = (byte) keyDataBuff.length;
        System.arraycopy(keyDataBuff, 0, cmdBuff, 3, keyDataBuff.length);

        try {
            byte[] respData = base.exchangeData(COMMAND_CLASS, cmdBuff);

            byte respCode = respData[0];

            int reasonData = ByteUtil.readInt(respData, 1);
            if (flowState == 0) {
                if (respCode == 1) {
                    throw new ParsException(reasonData);
                }
                if (respCode == 2) {
                    throw new DeviceException(respCode, reasonData);
                }
            } else if (respCode == 1) {
                throw new DeviceException(respCode, reasonData);
            }
        } catch (IOException e) {
            throw e;
        } catch (ParsException e) {
            throw e;
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            ExceptionUtil.convertException(e);
        }

    }

    /**
     * Same command and checks as the single-key overload, but the key bytes are built from three
     * strings.
     */
    public void injectSessionKey(byte keyKind, String tik, String ksn, String kcv) throws IOException, ParsException, DeviceException {
        int flowState = DeviceException.flowState;
        // The three parts are joined in the order tik, ksn, kcv with no separators, and only their
        // combined byte length is sent. Java string concatenation turns a null part into the text
        // "null".
        byte[] keyDataBuff = (tik + ksn + kcv).getBytes();
        int cmdBuffLength = keyDataBuff.length;
        if (flowState == 0) {
            if (cmdBuffLength == 0) {
                throw new ParsException(ParsException.PARS_ERR_INVALID_INPUT_PARA);
            }
            cmdBuffLength = keyDataBuff.length + 3;
        }
        // With flowState zero the buffer holds the three header bytes plus the joined key; an
        // empty join is rejected just above.
        byte[] cmdBuff = new byte[cmdBuffLength];
        cmdBuff[0] = COMMAND_TYPE_INJECT_SESSION_KEY;
        cmdBuff[1] = keyKind;
        cmdBuff[2] = (byte) keyDataBuff.length;
        System.arraycopy(keyDataBuff, 0, cmdBuff, 3, keyDataBuff.length);

        try {
            byte[] respData = base.exchangeData(COMMAND_CLASS, cmdBuff);

            byte respCode = respData[0];

            int reasonData = ByteUtil.readInt(respData, 1);
            if (flowState == 0) {
                if (respCode == 1) {
                    throw new ParsException(reasonData);
                }
                if (respCode == 2) {
                    throw new DeviceException(respCode, reasonData);
                }
            } else if (respCode == 1) {
                // With a nonzero flowState, code 1 is raised as a DeviceException and other codes
                // return normally.
                throw new DeviceException(respCode, reasonData);
            }
        } catch (IOException e) {
            throw e;
        } catch (ParsException e) {
            throw e;
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            ExceptionUtil.convertException(e);
        }

    }
}
