/*
 * Drives the reader's display through one shared instance. Backlight changes go through DisplayUi.
 * Language, message and idle-message requests are built as byte arrays and sent as command class 3
 * through ReaderController.exchangeData. Each reply's first byte is checked: 1 raises
 * ParsException and 2 raises DeviceException, both with the four-byte return code read at offset
 * 1. Other exceptions go to ExceptionUtil.convertException. showMessage also adds its own timeout
 * to the shared ConfigStore timeout for the length of the exchange.
 */
package com.weltavel.mpos.pax.d180;

import android.content.Context;

import app.codec.ByteUtil;
import app.codec.ConfigStore;
import app.codec.DisplayUi;
import app.codec.ReaderController;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class DeviceDisplay {

    public static final byte TERMINAL_LANGUAGE_FARSI = 1;
    public static final byte TERMINAL_LANGUAGE_ENGLISH = 2;
    public static final byte WAIT_TYPE_WAIT_FOR_ENTER = 1;
    public static final byte WAIT_TYPE_WAIT_FOR_ENTER_CANCEL = 2;
    public static final byte WAIT_TYPE_WAIT_FOR_ANY_KEY = 3;
    public static final byte WAIT_TYPE_WAIT_FOR_NEXT_COMMAND = 0;
    public static final byte WAIT_TYPE_WAIT_FOR_EVER = 4;


    private static final byte COMMAND_CLASS = 3;
    private static final byte COMMAND_TYPE_SET_LANGUAGE = 1;
    private static final byte COMMAND_TYPE_SHOW_MESSAGE = 2;
    private static final byte COMMAND_TYPE_SET_IDLE_MESSAGE = 3;


    private static DeviceDisplay instance;

    private ReaderController base;
    private DisplayUi ui;

    Context context;

    private DeviceDisplay(Context context){
        this.base = ReaderController.getInstance(context);
        this.ui = DisplayUi.getInstance(context);
        this.context = context;
    }

    public static DeviceDisplay getInstance(Context context){
        if (instance == null)
            instance = new DeviceDisplay(context);
        return instance;
    }

    /**
     * Unlike the other methods, this goes through DisplayUi rather than a command exchange.
     */
    public void scrBacklight(int setting) throws IOException, DeviceException {
        try {
            this.ui.setBacklight(setting);
        } catch (IOException e) {
            throw e;
        } catch (Exception e2) {
            ExceptionUtil.convertException(e2);
        }
    }


    public void setIdleMessage(DeviceDispLine[] idleLines, byte type) throws IOException, ParsException, DeviceException, UnsupportedEncodingException {
        // The three header bytes are subcommand, type and line count, and each line adds three
        // bytes plus its content. For example, lines of 5 and 3 bytes give 3 + (5+3) + (3+3) = 17.
        int dataLength = 3;
        for (int i = 0; i < idleLines.length; i++) {
            dataLength += idleLines[i].content.length + 3;
        }
        byte[] requestData = new byte[dataLength];
        requestData[0] = COMMAND_TYPE_SET_IDLE_MESSAGE;
        // Byte 1 is written directly on the next line, so the running offset starts at 2, the
        // line-count slot.
        int dataOffset = 1 + 1;
        requestData[1] = type;
        // The line count and each content length are stored in one byte each, so the layout
        // expects values that fit in a byte.
        requestData[dataOffset] = (byte) idleLines.length; // lines count
        dataOffset++;
        for (int i = 0; i < idleLines.length; i++) {
            // Each line is written as inverse flag (1 or 0), alignment, length, then the content
            // bytes.
            if (idleLines[i].inverse) {
                requestData[dataOffset] = 1;
                dataOffset++;
            } else {
                requestData[dataOffset] = 0;
                dataOffset++;
            }
            requestData[dataOffset] = idleLines[i].alignment;
            dataOffset++;
            requestData[dataOffset] = (byte) idleLines[i].content.length;
            dataOffset++;
            System.arraycopy(idleLines[i].content, 0, requestData, dataOffset, idleLines[i].content.length);
            dataOffset += idleLines[i].content.length;
        }
        try {
            byte[] responseData = this.base.exchangeData(COMMAND_CLASS, requestData);
            byte respCode = responseData[0];
            int returnCode = ByteUtil.readInt(responseData, 1);
            // A response code other than 0, 1 or 2 is ignored, and the method returns normally.
            if (respCode != 0) {
                if (respCode == 1) {
                    throw new ParsException(returnCode);
                } else if (respCode == 2) {
                    throw new DeviceException(respCode, returnCode);
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (ParsException e2) {
            throw e2;
        } catch (DeviceException e3) {
            throw e3;
        } catch (Exception e4) {
            ExceptionUtil.convertException(e4);
        }
    }

    public void setLanguage(byte language) throws IOException, ParsException, DeviceException {
        byte[] requestData = new byte[2];
        requestData[0] = COMMAND_TYPE_SET_LANGUAGE;
        requestData[1] = language;
        try {
            byte[] responseData = this.base.exchangeData(COMMAND_CLASS, requestData);

            // Extract response parameters
            byte respCode = responseData[0];
            int retCode = ByteUtil.readInt(responseData, 1);

            // Code 0, and any code other than 1 or 2, returns normally.
            if (respCode == 0) {
                // Do nothing
            } else if (respCode == 1) {
                throw new ParsException(retCode);
            } else if (respCode == 2) {
                throw new DeviceException(respCode, retCode);
            }
        } catch (IOException e) {
            throw e;
        } catch (ParsException e2) {
            throw e2;
        } catch (DeviceException e3) {
            throw e3;
        } catch (Exception e4) {
            ExceptionUtil.convertException(e4);
        }
    }

    public void showMessage(DeviceDispLine[] msgLines, byte waitType, byte timeoutIconType, int timeoutLength) throws IOException, ParsException, DeviceException, UnsupportedEncodingException {
        int i;
        // The eight header bytes are subcommand, four timeout bytes, wait type, timeout icon type
        // and line count. Each line then adds three bytes plus its content, as in setIdleMessage.
        int dataLength = 8;
        for (i = 0; i < msgLines.length; i++) {
            dataLength += msgLines[i].content.length + 3;
        }
        byte[] requestData = new byte[dataLength];
        requestData[0] = COMMAND_TYPE_SHOW_MESSAGE;
        int dataOffset = 1;
        // The timeout is written big-endian across bytes 1 to 4. For example, 30000 (0x00007530)
        // becomes 00 00 75 30.
        requestData[1] = (byte) (timeoutLength >> 24);
        dataOffset = 1 + 1;
        requestData[dataOffset] = (byte) (timeoutLength >> 16);
        dataOffset++;
        requestData[dataOffset] = (byte) (timeoutLength >> 8);
        dataOffset++;
        requestData[dataOffset] = (byte) timeoutLength;
        dataOffset++;
        // Bytes 5 and 6 carry the wait type and icon type unchanged.
        requestData[dataOffset] = waitType;
        dataOffset++;
        requestData[dataOffset] = timeoutIconType;
        dataOffset++;
        requestData[dataOffset] = (byte) msgLines.length; // lines number
        dataOffset++;

        // Line records start at offset 8, using the same four-field layout as setIdleMessage.
        for (i = 0; i < msgLines.length; i++) {
            if (msgLines[i].inverse) {
                requestData[dataOffset] = 1; // bit field
                dataOffset++;
            } else {
                requestData[dataOffset] = 0; // bit field
                dataOffset++;
            }
            requestData[dataOffset] = msgLines[i].alignment;
            dataOffset++;
            requestData[dataOffset] = (byte) msgLines[i].content.length;
            dataOffset++;
            System.arraycopy(msgLines[i].content, 0, requestData, dataOffset, msgLines[i].content.length);
            dataOffset += msgLines[i].content.length;
        }

        // Extend the total timeout by the message timeout while waiting for the reply
        ConfigStore cfg = ConfigStore.getInstance(this.context);
        // The change is made on the shared ConfigStore object, so any other user of that store
        // sees the larger timeout during this exchange.
        int oldTimeout = cfg.timeout;
        cfg.timeout += timeoutLength;
        try {
            byte[] responseData = this.base.exchangeData(COMMAND_CLASS, requestData);

            // Extract response parameters
            byte respCode = responseData[0];
            int retCode = ByteUtil.readInt(responseData, 1);

            if (respCode == 0) {
                // Do nothing
            } else if (respCode == 1) {
                throw new ParsException(retCode);
            } else if (respCode == 2) {
                throw new DeviceException(respCode, retCode);
            }
        } catch (IOException e) {
            throw e;
        } catch (ParsException e2) {
            throw e2;
        } catch (DeviceException e3) {
            throw e3;
        } catch (Exception e4) {
            ExceptionUtil.convertException(e4);
        } finally {
            // Runs on every path, including thrown exceptions, so the shared timeout is always put
            // back to its value before the call.
            cfg.timeout = oldTimeout;
        }
    }
}
