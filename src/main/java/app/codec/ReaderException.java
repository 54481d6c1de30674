/*
 * Checked exception for reader failures that stores a converted error code and builds its message
 * from the same conversion.
 */
package app.codec;

public class ReaderException extends Exception {
	private static final long serialVersionUID = 1L;

	public int code;
	public static final int ERROR_BASE = -131072;

	/**
	 * Package-private; e.g. code 5 becomes -131072 - 5 = -131077, while -65535 is kept.
	 */
	ReaderException(int code) {
		super(buildMessage(code));
		// -65535 保持不变，其余错误码相对 ERROR_BASE 换算
		this.code = code == -65535 ? -65535 : ERROR_BASE - code;
	}

	private static String buildMessage(int pcscRet) {
		if (pcscRet != -65535)
			pcscRet = ERROR_BASE - pcscRet;

		// messages[1] is prefixed only for -65535; messages[0] is formatted with the converted
		// code and its negation.
		return (pcscRet == -65535 ? messages[1] : "")
				+ String.format(messages[0], pcscRet, -pcscRet);
	}

	@Override
	public void printStackTrace() {
		System.err.println(messages[2] + code);
		super.printStackTrace();
	}

	private static final String[] messages;

	// 解密字符串常量
	static {
		String[] encoded = { "", "", "" };
		messages = new String[encoded.length];
		for (int k = 0; k < encoded.length; k++) {
			char[] x = encoded[k].toCharArray();
			for (int i = 0, n = x.length; i < n; x[i] ^= new char[] { 106, 25, 13, 53, 72 }[(i++) % 5])
				;
			messages[k] = new String(x).intern();
		}
	}
}
