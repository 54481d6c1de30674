/*
 * Checked exception for device-side failures that carries a numeric type and code. Its message is
 * built by placing both numbers between fixed text pieces, with an optional detail appended at the
 * end.
 */
package com.weltavel.mpos.pax.d180;

public class DeviceException extends Exception {

	private static final long serialVersionUID = 1L;
	public int exceptionType = 0;
	public int exceptionCode = 0;

	/**
	 * Control flag read by the managers of this package; zero by default.
	 */
	public static int flowState;

	private static final String messages[] = { 
		decode(""), decode(""), decode("")
	};

	DeviceException(int exceptionType, int exceptionCode) {
		// The message is built as piece 2, then the type, piece 0, the code and piece 1, so the
		// type always comes before the code.
		super(messages[2] + exceptionType + messages[0] + exceptionCode + messages[1]);
		this.exceptionType = exceptionType;
		this.exceptionCode = exceptionCode;
	}

	DeviceException(int exceptionType, int exceptionCode, String message) {
		super(messages[2] + exceptionType + messages[0] + exceptionCode + messages[1] + message);
		this.exceptionType = exceptionType;
		this.exceptionCode = exceptionCode;
	}

	// Stored strings are XOR-scrambled with a rolling five-value key
	private static String decode(String text) {
		char chars[] = text.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key choice repeats every five characters, so index 7 takes the same key as index
			// 2.
			switch (index % 5) {
			case 0:
				key = 83;
				break;
			case 1:
				key = 84;
				break;
			case 2:
				key = 43;
				break;
			case 3:
				key = 18;
				break;
			default:
				key = 61;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
