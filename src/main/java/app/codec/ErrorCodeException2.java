/*
 * Defines a checked exception that turns an integer error code into a message and keeps an
 * adjusted code in the public errorCode field. The constructor and buildMessage both read the
 * static Settings.flag: when it is 0, any code other than -65535 is shifted down by 65536 before
 * it is stored and looked up. Otherwise the stored code is fixed at -65535 and the lookup uses the
 * raw code. Messages come from a 46-entry table filled once in the static initializer through
 * decode; printStackTrace writes the stored code before the normal trace.
 */
package app.codec;

/**
 * 錯誤代碼
 */
public class ErrorCodeException2 extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * 錯誤代碼 s
	 */
	public static final int ERROR_CODE_LOWER_S = -65854;
	/**
	 * 錯誤代碼 t
	 */
	public static final int ERROR_CODE_LOWER_T = -65855;
	/**
	 * 錯誤代碼 u
	 */
	public static final int ERROR_CODE_LOWER_U = -65856;
	/**
	 * 錯誤代碼 v
	 */
	public static final int ERROR_CODE_LOWER_V = -65857;
	/**
	 * 錯誤代碼 w
	 */
	public static final int ERROR_CODE_LOWER_W = -65858;
	/**
	 * 錯誤代碼 x
	 */
	public static final int ERROR_CODE_LOWER_X = -65859;
	/**
	 * 錯誤代碼 y
	 */
	public static final int ERROR_CODE_LOWER_Y = -65860;
	/**
	 * 錯誤代碼 z
	 */
	public static final int ERROR_CODE_LOWER_Z = -65861;
	/**
	 * 錯誤代碼 a
	 */
	public static final int ERROR_CODE_LOWER_A = -65536;
	/**
	 * 錯誤代碼 b
	 */
	public static final int ERROR_CODE_LOWER_B = -65837;
	/**
	 * 錯誤代碼 c
	 */
	public static final int ERROR_CODE_LOWER_C = -65838;
	/**
	 * 錯誤代碼 d
	 */
	public static final int ERROR_CODE_LOWER_D = -65839;
	/**
	 * 錯誤代碼 e
	 */
	public static final int ERROR_CODE_LOWER_E = -65840;
	/**
	 * 錯誤代碼 f
	 */
	public static final int ERROR_CODE_LOWER_F = -65841;
	/**
	 * 錯誤代碼 g
	 */
	public static final int ERROR_CODE_LOWER_G = -65842;
	/**
	 * 錯誤代碼 h
	 */
	public static final int ERROR_CODE_LOWER_H = -65843;
	/**
	 * 錯誤代碼 i
	 */
	public static final int ERROR_CODE_LOWER_I = -65844;
	/**
	 * 錯誤代碼 j
	 */
	public static final int ERROR_CODE_LOWER_J = -65845;
	/**
	 * 錯誤代碼 k
	 */
	public static final int ERROR_CODE_LOWER_K = -65846;
	/**
	 * 錯誤代碼 l
	 */
	public static final int ERROR_CODE_LOWER_L = -65847;
	/**
	 * 錯誤代碼 m
	 */
	public static final int ERROR_CODE_LOWER_M = -65848;
	/**
	 * 錯誤代碼 n
	 */
	public static final int ERROR_CODE_LOWER_N = -65849;
	/**
	 * 錯誤代碼 o
	 */
	public static final int ERROR_CODE_LOWER_O = -65850;
	/**
	 * 錯誤代碼 p
	 */
	public static final int ERROR_CODE_LOWER_P = -65851;
	/**
	 * 錯誤代碼 q
	 */
	public static final int ERROR_CODE_LOWER_Q = -65852;
	/**
	 * 錯誤代碼 r
	 */
	public static final int ERROR_CODE_LOWER_R = -65853;
	/**
	 * 錯誤代碼 A
	 */
	public static final int ERROR_CODE_A = -65862;
	/**
	 * 錯誤代碼 B
	 */
	public static final int ERROR_CODE_B = -65863;
	/**
	 * 錯誤代碼 C
	 */
	public static final int ERROR_CODE_C = -65864;
	/**
	 * 錯誤代碼 D
	 */
	public static final int ERROR_CODE_D = -65865;
	/**
	 * 錯誤代碼 E
	 */
	public static final int ERROR_CODE_E = -65866;
	/**
	 * 錯誤代碼 F
	 */
	public static final int ERROR_CODE_F = -65867;
	/**
	 * 錯誤代碼 G
	 */
	public static final int ERROR_CODE_G = -65868;
	/**
	 * 錯誤代碼 H
	 */
	public static final int ERROR_CODE_H = -65869;
	/**
	 * 錯誤代碼 I
	 */
	public static final int ERROR_CODE_I = -65870;
	/**
	 * 錯誤代碼 J
	 */
	public static final int ERROR_CODE_J = -65875;
	/**
	 * 錯誤代碼 K
	 */
	public static final int ERROR_CODE_K = -65879;
	/**
	 * 錯誤代碼 L
	 */
	public static final int ERROR_CODE_L = -65880;
	/**
	 * 錯誤代碼 M
	 */
	public static final int ERROR_CODE_M = -65881;
	/**
	 * 錯誤代碼 N
	 */
	public static final int ERROR_CODE_N = -65882;
	/**
	 * 錯誤代碼 O
	 */
	public static final int ERROR_CODE_O = -65883;
	/**
	 * 錯誤代碼 P
	 */
	public static final int ERROR_CODE_P = -65884;
	/**
	 * 錯誤代碼 Q
	 */
	public static final int ERROR_CODE_Q = -65885;
	/**
	 * 錯誤代碼 R
	 */
	public static final int ERROR_CODE_R = -65886;
	/**
	 * 錯誤訊息
	 */
	private static final String MESSAGES[];

	/**
	 * 錯誤代碼
	 */
	public int errorCode;

	static {
		// The table has 46 slots because each index from 0 to 45 is read below: slot 6 for -65535
		// and the nonzero-flag override, slot 29 as the format suffix, slot 45 as the
		// printStackTrace prefix, and the rest by the switch.
		String[] messages = new String[46];
		for (int index = 0; index < messages.length; index++) {
			messages[index] = decode("");
		}
		MESSAGES = messages;
	}

	/**
	 * 以五個循環的 XOR 值還原字串
	 */
	private static String decode(String encoded) {
		// toCharArray gives a fresh array, so the caller's String is untouched, and the output
		// always has the same length as the input.
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		int position = 0;
		// 空字串維持空字串
		while (position < length) {
			int keyIndex = position % 5;
			// The nested conditional picks 51, 10, 104, 48 or 75 for key indices 0 to 4. For
			// example, position 7 gives index 2 and is XORed with 104, and position 10 wraps to
			// index 0 and uses 51.
			chars[position] = (char) (chars[position] ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2
					? keyIndex != 3 ? 75 : 48 : 104 : 10 : 51));
			position++;
		}
		// intern returns the pooled instance, so equal decoded strings share one object.
		return new String(chars).intern();
	}

	/**
	 * super must run first, so the message is built from the raw argument; buildMessage repeats
	 * the flag test so that, when the flag is 0, the message and the stored field use the same
	 * shifted code.
	 */
	ErrorCodeException2(int errorCode) {
		super(buildMessage(errorCode));
		if (Settings.flag == 0) {
			// -65535 is exempt from the shift. For example, an argument of -326 is stored as
			// -65862, which equals ERROR_CODE_A, while -65535 stays -65535.
			if (errorCode == -65535)
				this.errorCode = errorCode;
			else
				this.errorCode = errorCode - 65536;
		} else {
			// With a nonzero flag the argument is not kept in the field, although buildMessage
			// still looked it up unshifted.
			this.errorCode = -65535;
		}
	}

	private static String buildMessage(int errorCode) {
		String message = "";
		// known records whether a named case matched, so the nonzero-flag override below applies
		// only to recognized codes, and unmatched codes keep the empty prefix.
		boolean known = true;
		// 旗標為 0 時代碼需再位移 65536
		if (Settings.flag == 0) {
			// Reassigning the parameter means the format suffix below also receives the shifted
			// value, not the caller's original.
			if (errorCode != -65535)
				errorCode = errorCode - 65536;
		}

		// Slots are paired with constants in no numeric order, so this switch is the only place
		// that records which table entry each code gets.
		switch (errorCode) {

		case -65535:
			message = MESSAGES[6];
			break;
		case ERROR_CODE_A:
			message = MESSAGES[28];
			break;
		case ERROR_CODE_B:
			message = MESSAGES[18];
			break;
		case ERROR_CODE_C:
			message = MESSAGES[3];
			break;
		case ERROR_CODE_D:
			message = MESSAGES[41];
			break;
		case ERROR_CODE_E:
			message = MESSAGES[27];
			break;
		case ERROR_CODE_F:
			message = MESSAGES[38];
			break;
		case ERROR_CODE_G:
			message = MESSAGES[22];
			break;
		case ERROR_CODE_H:
			message = MESSAGES[34];
			break;
		case ERROR_CODE_I:
			message = MESSAGES[31];
			break;
		case ERROR_CODE_J:
			message = MESSAGES[30];
			break;
		case ERROR_CODE_K:
			message = MESSAGES[14];
			break;
		case ERROR_CODE_L:
			message = MESSAGES[25];
			break;
		case ERROR_CODE_M:
			message = MESSAGES[40];
			break;
		case ERROR_CODE_N:
			message = MESSAGES[5];
			break;
		case ERROR_CODE_O:
			message = MESSAGES[32];
			break;
		case ERROR_CODE_P:
			message = MESSAGES[39];
			break;
		case ERROR_CODE_Q:
			message = MESSAGES[33];
			break;
		case ERROR_CODE_R:
			message = MESSAGES[1];
			break;
		case ERROR_CODE_LOWER_B:
			message = MESSAGES[8];
			break;
		case ERROR_CODE_LOWER_C:
			message = MESSAGES[11];
			break;
		case ERROR_CODE_LOWER_D:
			message = MESSAGES[13];
			break;
		case ERROR_CODE_LOWER_E:
			message = MESSAGES[20];
			break;
		case ERROR_CODE_LOWER_F:
			message = MESSAGES[7];
			break;
		case ERROR_CODE_LOWER_G:
			message = MESSAGES[44];
			break;
		case ERROR_CODE_LOWER_H:
			message = MESSAGES[21];
			break;
		case ERROR_CODE_LOWER_I:
			message = MESSAGES[16];
			break;
		case ERROR_CODE_LOWER_J:
			message = MESSAGES[42];
			break;
		case ERROR_CODE_LOWER_K:
			message = MESSAGES[43];
			break;
		case ERROR_CODE_LOWER_L:
			message = MESSAGES[26];
			break;
		case ERROR_CODE_LOWER_M:
			message = MESSAGES[9];
			break;
		case ERROR_CODE_LOWER_N:
			message = MESSAGES[23];
			break;
		case ERROR_CODE_LOWER_O:
			message = MESSAGES[37];
			break;
		case ERROR_CODE_LOWER_P:
			message = MESSAGES[2];
			break;
		case ERROR_CODE_LOWER_Q:
			message = MESSAGES[0];
			break;
		case ERROR_CODE_LOWER_R:
			message = MESSAGES[10];
			break;
		case ERROR_CODE_LOWER_S:
			message = MESSAGES[15];
			break;
		case ERROR_CODE_LOWER_T:
			message = MESSAGES[12];
			break;
		case ERROR_CODE_LOWER_U:
			message = MESSAGES[17];
			break;
		case ERROR_CODE_LOWER_V:
			message = MESSAGES[4];
			break;
		case ERROR_CODE_LOWER_W:
			message = MESSAGES[24];
			break;
		case ERROR_CODE_LOWER_X:
			message = MESSAGES[36];
			break;
		case ERROR_CODE_LOWER_Y:
			message = MESSAGES[35];
			break;
		case ERROR_CODE_LOWER_Z:
			message = MESSAGES[19];
			break;
		// ERROR_CODE_LOWER_A (-65536) shares the default branch and so gets no message body; with
		// flag 0, an argument of 0 shifts to -65536 and lands here as well.
		case ERROR_CODE_LOWER_A:
		default:
			message = "";
			known = false;
			break;

		}
		// 旗標不為 0 時，已知代碼一律使用同一訊息
		if (known && Settings.flag != 0)
			message = MESSAGES[6];

		// The suffix is formatted with the code and its negation, for example -65862 and 65862,
		// and it is appended even when the prefix is empty.
		return message + String.format(MESSAGES[29], errorCode, -errorCode);

	}

	@Override
	public void printStackTrace() {
		// Prints the slot 45 prefix and the stored field; when the flag is nonzero, the stored
		// field is -65535 and may differ from the code shown in the message.
		System.err.println(MESSAGES[45] + errorCode);
		super.printStackTrace();
	}

}
