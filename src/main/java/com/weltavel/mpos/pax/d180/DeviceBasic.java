/*
 * Gives access to the reader's basic services (battery, beep, serial numbers, version data, random
 * bytes, ping, reboot, sleep) through one shared instance built on the ReaderController. Most
 * methods call a single controller method, pass IOException through unchanged and send any other
 * exception to ExceptionUtil.convertException. When that call returns without throwing, the method
 * returns its initial default value. The two software queries instead send a command of class 6
 * through exchangeData and parse the reply themselves.
 */
package com.weltavel.mpos.pax.d180;

import android.content.Context;

import app.codec.ByteUtil;
import app.codec.DeviceConnection;
import app.codec.ReaderController;

import java.io.IOException;

public class DeviceBasic {
    private static final byte COMMAND_CLASS = 6;
    private static final byte COMMAND_TYPE_GET_SW_VERSION = 1;
    private static final byte COMMAND_TYPE_GET_SW_RELEASE_DATE = 2;

    private static DeviceBasic instance = null;
    private ReaderController base;
    Context context;

    private DeviceBasic(Context context){
        this.base = ReaderController.getInstance(context);
        this.context = context;
    }

    public static DeviceBasic getInstance(Context context){
        if (instance == null)
            instance = new DeviceBasic(context);
        return instance;
    }

    /**
     * Starts at 0, so 0 is also what comes back when a non-IO failure is converted without a
     * throw.
     */
    public int batteryCheck() throws IOException, DeviceException {
        int level = 0;
        try {
            level = this.base.getBatteryLevel();
        } catch (IOException e) {
            throw e;
        } catch (Exception e2) {
            ExceptionUtil.convertException(e2);
        }
        return level;
    }

    public void beep() throws IOException, DeviceException {
        try {
            this.base.beep();
        } catch (IOException e) {
            throw e;
        } catch (Exception e2) {
            ExceptionUtil.convertException(e2);
        }
    }

    /**
     * Passes both arguments unchanged to setParameter. Nothing here checks their range.
     */
    public void beepF(byte maskControl, int duration) throws IOException, DeviceException {
        try {
            this.base.setParameter(maskControl, duration);
        } catch (IOException e) {
            throw e;
        } catch (Exception e2) {
            ExceptionUtil.convertException(e2);
        }
    }

    /**
     * Disconnects the shared DeviceConnection directly rather than through the controller, and
     * maps no exceptions.
     */
    public void closeConnection(){
        DeviceConnection.getInstance(this.context).disconnect();
    }

    public String exReadSN() throws IOException, DeviceException {
        String result = "";
        try {
            result = this.base.getExtendedSerialNumber();
        } catch (IOException e) {
            throw e;
        } catch (Exception e2) {
            ExceptionUtil.convertException(e2);
        }
        return result;
    }

    public String getSwReleaseDate() throws IOException, ParsException, DeviceException {
        String result = "";
        try {
            byte[] requestData = new byte[]{COMMAND_TYPE_GET_SW_RELEASE_DATE};
            // The request is only the one-byte subcommand. The controller adds the command class.
            byte[] responseData = this.base.exchangeData(COMMAND_CLASS, requestData);
            // Extract response parameters
            byte respCode = responseData[0];
            // Reply layout: byte 0 is the response code, bytes 1 to 4 are the return code read by
            // readInt, byte 5 is the result length and the result bytes follow from offset 6.
            int retCode = ByteUtil.readInt(responseData, 1);
            int dataOffset = 5;
            // Code 1 raises ParsException and code 2 raises DeviceException, both with the return
            // code. Any other code, including 0, goes on to read the result data.
            if (respCode == 1) {
                throw new ParsException(retCode);
            } else if (respCode == 2) {
                throw new DeviceException(respCode, retCode);
            }
            // Read result data
            byte resultDataLength = responseData[dataOffset];
            dataOffset++;
            byte[] resultData = new byte[resultDataLength];
            System.arraycopy(responseData, dataOffset, resultData, 0, resultDataLength);
            // Decodes the bytes with the platform's default charset.
            result = new String(resultData, 0, resultDataLength);
        } catch (IOException e) {
            throw e;
        } catch (ParsException e2) {
            throw e2;
        } catch (DeviceException e3) {
            throw e3;
        } catch (Exception e4) {
            ExceptionUtil.convertException(e4);
        }
        return result;
    }

    public String getSwVersion() throws IOException, ParsException, DeviceException {
        String result = "";
        try {
            byte[] requestData = new byte[]{COMMAND_TYPE_GET_SW_VERSION};
            // Same exchange and reply layout as getSwReleaseDate, with subcommand 1.
            byte[] responseData = this.base.exchangeData(COMMAND_CLASS, requestData);

            // Extract response parameters
            byte respCode = responseData[0];
            int retCode = ByteUtil.readInt(responseData, 1);
            int dataOffset = 5;

            if (respCode == 1) {
                throw new ParsException(retCode);
            } else if (respCode == 2) {
                throw new DeviceException(respCode, retCode);
            }
            // Read result data
            byte resultDataLength = responseData[dataOffset];
            dataOffset++;
            byte[] resultData = new byte[resultDataLength];
            System.arraycopy(responseData, dataOffset, resultData, 0, resultDataLength);
            result = new String(resultData, 0, resultDataLength);
        } catch (IOException e) {
            throw e;
        } catch (ParsException e2) {
            throw e2;
        } catch (DeviceException e3) {
            throw e3;
        } catch (Exception e4) {
            ExceptionUtil.convertException(e4);
        }
        return result;
    }

    public byte[] getTermInfo() throws IOException, DeviceException {
        byte[] result = null;
        try {
            result = this.base.getTerminalInfo();
        } catch (IOException e) {
            throw e;
        } catch (Exception e2) {
            ExceptionUtil.convertException(e2);
        }
        return result;
    }

    public byte[] pciGetRandom() throws IOException, DeviceException {
        byte[] result = null;
        try {
            result = this.base.getRandom();
        } catch (IOException e) {
            throw e;
        } catch (Exception e2) {
            ExceptionUtil.convertException(e2);
        }
        return result;
    }

    public boolean ping() throws IOException, DeviceException {
        try {
            // Unlike the other methods, this one passes IOException to convertException as well,
            // and returns false whenever that call does not throw.
            return this.base.ping();
        } catch (Exception e) {
            ExceptionUtil.convertException(e);
            return false;
        }
    }

    public String readSN() throws IOException, DeviceException {
        String result = "";
        try {
            result = this.base.getSerialNumber();
        } catch (IOException e) {
            throw e;
        } catch (Exception e2) {
            ExceptionUtil.convertException(e2);
        }
        return result;
    }

    public byte[] readVerInfo() throws IOException, DeviceException {
        byte[] result = null;
        try {
            result = this.base.getVersionInfo();
        } catch (IOException e) {
            throw e;
        } catch (Exception e2) {
            ExceptionUtil.convertException(e2);
        }
        return result;
    }

    public void reboot() throws IOException, DeviceException {
        try {
            this.base.reboot();
        } catch (IOException e) {
            throw e;
        } catch (Exception e2) {
            ExceptionUtil.convertException(e2);
        }
    }

    public void sleep() throws IOException, DeviceException {
        try {
            this.base.sleep();
        } catch (IOException e) {
            throw e;
        } catch (Exception e2) {
            ExceptionUtil.convertException(e2);
        }
    }
}
