/*
 * Checked exception for the error codes -1 to -13. The constructor turns the code into a message
 * by picking a fixed text for it and appending the code through a format template. Codes outside
 * that range, such as those raised by the device, fall back to a default text.
 */
package com.weltavel.mpos.pax.d180;

public class ParsException extends Exception {

	private static final long serialVersionUID = 1L;
	public int exceptionCode = 0;

	public static final int PARS_ERR_DO_TITK_KEY_INJECTION = -1;
	public static final int PARS_ERR_INVALID_KEY_TYPE = -2;
	public static final int PARS_ERR_INVALID_KEY_LEN = -3;
	public static final int PARS_ERR_INVALID_TIMEOUT = -4;
	public static final int PARS_ERR_READ_MAG_CARD_ERROR = -5;
	public static final int PARS_ERR_CANCEL_BY_USER = -6;
	public static final int PARS_ERR_TIMEOUT = -7;
	public static final int PARS_ERR_INVALID_INPUT_PARA = -8;
	public static final int PARS_ERR_INVALID_INPUT_DATA_LEN = -9;
	public static final int PARS_ERR_INVALID_AMOUNT = -10;
	public static final int PARS_ERR_PINKEY_NOT_EXIST = -11;
	public static final int PARS_ERR_MACKEY_NOT_EXIST = -12;
	public static final int PARS_ERR_DATAKEY_NOT_EXIST = -13;

	/**
	 * Sixteen entries: fourteen are per-code or default texts, index 9 is the format template for
	 * the code, and index 15 is the prefix printed by printStackTrace. Each index is used exactly
	 * once.
	 */
	private static final String messages[] = { decode(""),
			decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""),
			decode(""), decode(""),
			decode(""), decode(""), decode(""),
			decode("") };

	ParsException(int exceptionCode) {
		super(searchMessage(exceptionCode));
		this.exceptionCode = exceptionCode;
	}

	private static String searchMessage(int parsResult) {
		String message;
		// The table order does not follow the code order; for example, -3 takes entry 13 and -11
		// takes entry 14. Any code outside -1 to -13, including device codes passed on by
		// DeviceKeypad, gets entry 5.
		switch (parsResult) {
		case PARS_ERR_DO_TITK_KEY_INJECTION:
			message = messages[4];
			break;
		case PARS_ERR_INVALID_KEY_TYPE:
			message = messages[0];
			break;
		case PARS_ERR_INVALID_KEY_LEN:
			message = messages[13];
			break;
		case PARS_ERR_INVALID_TIMEOUT:
			message = messages[6];
			break;
		case PARS_ERR_READ_MAG_CARD_ERROR:
			message = messages[1];
			break;
		case PARS_ERR_CANCEL_BY_USER:
			message = messages[10];
			break;
		case PARS_ERR_TIMEOUT:
			message = messages[3];
			break;
		case PARS_ERR_INVALID_INPUT_PARA:
			message = messages[12];
			break;
		case PARS_ERR_INVALID_INPUT_DATA_LEN:
			message = messages[7];
			break;
		case PARS_ERR_INVALID_AMOUNT:
			message = messages[8];
			break;
		case PARS_ERR_PINKEY_NOT_EXIST:
			message = messages[14];
			break;
		case PARS_ERR_MACKEY_NOT_EXIST:
			message = messages[2];
			break;
		case PARS_ERR_DATAKEY_NOT_EXIST:
			message = messages[11];
			break;
		default:
			message = messages[5];
			break;
		}

		// The template receives the int code as its only format argument.
		return message + String.format(messages[9], parsResult);
	}

	@Override
	public void printStackTrace() {
		// Writes the prefix and the numeric code to standard error ahead of the inherited stack
		// trace.
		System.err.println(messages[15] + exceptionCode);
		super.printStackTrace();
	}

	// Stored strings are XOR-scrambled with a rolling five-value key
	private static String decode(String text) {
		char chars[] = text.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 85;
				break;
			case 1:
				key = 127;
				break;
			case 2:
				key = 46;
				break;
			case 3:
				key = 111;
				break;
			default:
				key = 7;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
