/*
 * Sends a numeric-entry request to the reader as one command frame through the shared
 * ReaderController, then turns the reply into text or an exception. Backlight and mute calls go
 * straight to the KeyboardReader. One cached instance serves all callers. Failures other than
 * IOException, ParsException and DeviceException are turned into DeviceException by ExceptionUtil.
 */
package com.weltavel.mpos.pax.d180;

import android.content.Context;

import app.codec.ByteUtil;
import app.codec.ConfigStore;
import app.codec.KeyboardReader;
import app.codec.ReaderController;

import java.io.IOException;
import java.nio.ByteBuffer;

public class DeviceKeypad {

	Context context;
	private static final String charset = decode("");
	private static DeviceKeypad instance = null;
	private ReaderController base;

	private static final byte COMMAND_CLASS = 0x05;
	private static final byte COMMAND_TYPE_GET_NUMERIC_STRING = 0x01;

	private KeyboardReader keyPad;

	private DeviceKeypad(Context context) {
		base = ReaderController.getInstance(context);
		keyPad = KeyboardReader.getInstance(context);
		this.context = context;
	}

	public static DeviceKeypad getInstance(Context context) {
		// The first context wins, and the argument to any later call is ignored.
		if (instance == null) {
			instance = new DeviceKeypad(context);
		}

		return instance;
	}

	public String getNumericString(int timeOut, byte minLen, byte maxLen, boolean enablePrev, String promptMessage,
			DeviceDispLine dispLine, byte inputMode) throws IOException, ParsException, DeviceException {

		// Any value below 1000, including zero and negatives, is rejected with
		// PARS_ERR_INVALID_TIMEOUT before any I/O happens.
		if (timeOut < 1000)
			throw new ParsException(ParsException.PARS_ERR_INVALID_TIMEOUT);

		byte data[] = promptMessage.getBytes();
		// The frame holds eight header bytes, a length byte and the prompt, four mode bytes, then
		// the line content. A 5-byte prompt and a 3-byte line give 21 bytes. Both lengths are sent
		// as a single byte.
		ByteBuffer buf = ByteBuffer.allocate(1 + 4 + 3 + 1 + data.length + 1 + 1 + 1 + 1 + dispLine.content.length);
		buf.put(COMMAND_TYPE_GET_NUMERIC_STRING);
		buf.putInt(timeOut);
		buf.put(minLen);
		buf.put(maxLen);
		buf.put(enablePrev ? (byte) 1 : (byte) 0);
		buf.put((byte) data.length);
		buf.put(data);

		buf.put(inputMode);
		buf.put((byte) (dispLine.inverse ? 1 : 0));
		buf.put(dispLine.alignment);
		buf.put((byte) dispLine.content.length);
		buf.put(dispLine.content);
		data = buf.array();

		ConfigStore cfg = ConfigStore.getInstance(context);
		int oldTimeout = cfg.timeout;
		// The shared timeout is raised by the entry timeout for this exchange only, and the
		// finally block restores the saved value on every exit.
		cfg.timeout += timeOut;
		try {
			data = base.exchangeData(COMMAND_CLASS, data);
			// The reply holds the error type at byte 0, the error code as an int at byte 1, the
			// payload length at byte 5 and the payload from byte 9. Type 1 becomes ParsException
			// and type 2 becomes DeviceException.
			byte errorType = data[0];
			int errorCode = ByteUtil.readInt(data, 1);
			if (errorType != 0) {
				if (errorType == 1)
					throw new ParsException(errorCode);
				if (errorType == 2)
					throw new DeviceException(errorType, errorCode);
			}
			int length = ByteUtil.readInt(data, 5);
			byte response[] = new byte[length];
			System.arraycopy(data, 9, response, 0, length);

			return new String(response, charset);
		} catch (IOException ex) {
			throw ex;
		} catch (ParsException ex) {
			throw ex;
		} catch (DeviceException ex) {
			throw ex;
		} catch (Exception ex) {
			// convertException throws on every path, so the empty return is not reached.
			ExceptionUtil.convertException(ex);
			return "";
		} finally {
			cfg.timeout = oldTimeout;
		}
	}

	public void kblight(int duration) throws IOException, DeviceException {
		try {
			keyPad.setBacklight(duration);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			ExceptionUtil.convertException(ex);
		}
	}

	public void kbmute(byte enabled) throws IOException, DeviceException {
		try {
			keyPad.mute(enabled);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			ExceptionUtil.convertException(ex);
		}
	}

	// Stored strings are XOR-scrambled with a rolling five-value key
	private static String decode(String text) {
		char chars[] = text.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 47;
				break;
			case 1:
				key = 43;
				break;
			case 2:
				key = 14;
				break;
			case 3:
				key = 91;
				break;
			default:
				key = 10;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
