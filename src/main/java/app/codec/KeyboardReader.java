/*
 * Drives the terminal keypad through the shared TerminalProtocol transport: single keys, text and
 * Chinese-character input, key sound, backlight, locking and buffer control. Each method packs a
 * byte payload and calls transport.transceive with a command code. It throws StreamException on a
 * non-zero status. The three input methods add their wait time to the shared ConfigStore timeout
 * for the duration of the call. A finally block restores the old value, so the increase is undone
 * even when the call throws. Prompt and result text are encoded and decoded with the public
 * charset field.
 */
package app.codec;

import android.content.Context;

import java.io.IOException;

/**
 * 键盘控制类
 *
 */
public class KeyboardReader {

	/**
	 * 键盘控制类实例
	 */
	private static KeyboardReader instance;

	public static final int KBD_OPT_A = 1;

	public static final int KBD_OPT_B = 2;

	public static final int KBD_OPT_C = 8;

	/**
	 * 检测0键
	 */
	public static final int KBD_OPT_D = 0x30;

	/**
	 * 检测1键
	 */
	public static final int KBD_OPT_E = 0x31;

	/**
	 * 检测2键
	 */
	public static final int KBD_OPT_F = 0x32;

	/**
	 * 检测3键
	 */
	public static final int KBD_OPT_G = 0x33;

	/**
	 * 检测4键
	 */
	public static final int KBD_OPT_H = 0x34;

	/**
	 * 检测5键
	 */
	public static final int KBD_OPT_I = 0x35;

	/**
	 * 检测6键
	 */
	public static final int KBD_OPT_J = 0x36;

	/**
	 * 检测7键
	 */
	public static final int KBD_OPT_K = 0x37;

	/**
	 * 检测8键
	 */
	public static final int KBD_OPT_L = 0x38;

	/**
	 * 检测9键
	 */
	public static final int KBD_OPT_M = 0x39;

	public static final int KBD_OPT_N = 0x1b;

	public static final int KBD_OPT_O = 0x0d;

	public static final int KBD_OPT_P = 0x07;

	/**
	 * 检测#键
	 */
	public static final int KBD_OPT_Q = 0x23;

	/**
	 * Shared transport from TerminalProtocol.getInstance, fixed at construction.
	 */
	private final TerminalProtocol transport;

	/**
	 * 输入操作超时时间(毫秒)
	 */
	private final int TIMEOUT = 1000 * 60;

	/**
	 * 默认字符集
	 */
	public String charset;

	/**
	 * Set once by the static initializer below; the constructor copies it into charset, which
	 * callers may later replace.
	 */
	private static final String DEFAULT_CHARSET;

	/**
	 * Kept so the input methods can fetch the ConfigStore whose timeout they adjust.
	 */
	private Context context;
	/**
	 * 获取实例
	 *
	 */
	public static KeyboardReader getInstance(Context context) {
		// Lazily creates one shared instance; the context passed on later calls is ignored.
		if (instance == null) {
			instance = new KeyboardReader(context);
		}

		return instance;
	}

	/**
	 * 创建实例
	 *
	 * @param context
	 *            上下文
	 */
	private KeyboardReader(Context context) {
		// DEFAULT_CHARSET is already set here because static initialization finishes before any
		// constructor runs.
		this.charset = DEFAULT_CHARSET;
		this.transport = TerminalProtocol.getInstance(context);
		this.context = context;
	}

	/**
	 * 等待键盘输入
	 *
	 * @param timeout
	 *            超时时间(毫秒)
	 * @return 键值
	 */
	public int getKey(int timeout) throws StreamException, IOException,
			CommandException, TransportException {
		CommandResult result = new CommandResult();
		byte[] cmddata = new byte[4];
		// Four-byte payload holding only the timeout in milliseconds.
		ByteUtil.writeInt(timeout, cmddata, 0);
		byte[] resp = new byte[1];

		ConfigStore cfg = ConfigStore.getInstance(context);
		int oldTimeout = cfg.timeout;
		// Raised by the wait time for this call only; e.g. 5000 on top of a base of 3000 gives
		// 8000 until finally restores 3000.
		cfg.timeout += timeout;
		try {
			transport.transceive(CommandCode.KBD_GET_KEY, cmddata, result, resp);
			if (result.status != 0)
				throw new StreamException(result.status);
			if (resp[0] == -1)
				return -1;
			// resp[0] is a signed byte, so key codes above 0x7F come back negative; e.g. 0x80
			// returns -128.
			return resp[0];
		} finally {
			cfg.timeout = oldTimeout;
		}
	}

	/**
	 * 从键盘获取字符串
	 *
	 * @param maxlen
	 *            最大长度
	 * @param inputType
	 *            输入方式
	 * @param ruleType
	 *            规则选项
	 * @param line
	 *            行号
	 * @param col
	 *            列号
	 * @param prompt
	 *            提示信息，若无显示为null
	 * @param status
	 *            状态
	 * @return 输入结果
	 */
	public String getString(int maxlen, int inputType, int ruleType, int line,
			int col, String prompt, byte[] status) throws StreamException,
			IOException, CommandException, TransportException {
		CommandResult result = new CommandResult();
		// A null prompt sends length 0 and no prompt bytes.
		byte[] promptBytes = prompt == null ? null : prompt.getBytes(charset);
		int promptLen = prompt == null ? 0 : promptBytes.length;
		// Layout: [0] maxlen, [1] inputType, [2] ruleType, [3-4] line, [5-6] col, [7] prompt
		// length, [8..] prompt; a 2-byte prompt gives a 10-byte payload.
		byte[] cmddata = new byte[8 + promptLen];
		cmddata[0] = (byte) maxlen;
		cmddata[1] = (byte) inputType;
		cmddata[2] = (byte) ruleType;
		ByteUtil.writeShort((short) line, cmddata, 3);
		ByteUtil.writeShort((short) col, cmddata, 5);
		cmddata[7] = (byte) promptLen;
		if (promptLen > 0)
			System.arraycopy(promptBytes, 0, cmddata, 8, promptLen);

		byte[] resp = new byte[1024];

		ConfigStore cfg = ConfigStore.getInstance(this.context);
		int oldTimeout = cfg.timeout;
		// Adds the fixed TIMEOUT of 60000 ms, since no wait time is passed in.
		cfg.timeout += TIMEOUT;
		try {
			transport.transceive(CommandCode.KBD_GET_STRING, cmddata, result, resp);

			if (result.status != 0)
				throw new StreamException(result.status);
			// status must have at least one element; the reply's first byte is copied there before
			// it is interpreted.
			status[0] = resp[0];
			// Status 0: resp[1] is the text length and the text starts at resp[2], so {0, 3, ...}
			// decodes 3 bytes. Status 0x0d or -1 returns null, and any other status raises
			// StreamException(-1).
			if (resp[0] == 0)
				return new String(resp, 1 + 1, resp[1] & 0xFF, this.charset);
			if (resp[0] == 0x0d || resp[0] == -1)
				return null;
			throw new StreamException(-1);
		} finally {
			cfg.timeout = oldTimeout;
		}
	}

	/**
	 * 从键盘获取汉字字符串
	 *
	 * @param inputType
	 *            输入方式
	 * @param idleTimeout
	 *            空闲超时时间（秒），0或超过0xFFFF时取0xFFFF
	 * @param prompt
	 *            提示信息，若无显示为null
	 * @param status
	 *            状态
	 * @return 输入结果
	 */
	public String getHzString(int inputType, int idleTimeout, String prompt,
			byte[] status) throws StreamException, IOException,
			CommandException, TransportException {
		CommandResult result = new CommandResult();
		byte[] promptBytes = prompt == null ? null : prompt.getBytes(charset);
		int promptLen = prompt == null ? 0 : promptBytes.length;
		// Layout: [0] inputType, [1-2] idle timeout in seconds, [3] prompt length, [4..] prompt.
		byte[] cmddata = new byte[4 + promptLen];
		cmddata[0] = (byte) inputType;
		// 0 is treated like an oversize value, so both send the largest number the two-byte field
		// holds.
		if (idleTimeout != 0) {
			if (idleTimeout > 0xFFFF)
				idleTimeout = 0xFFFF;
		} else
			idleTimeout = 0xFFFF;
		ByteUtil.writeShort((short) idleTimeout, cmddata, 1);
		cmddata[3] = (byte) promptLen;
		if (promptLen > 0)
			System.arraycopy(promptBytes, 0, cmddata, 4, promptLen);

		byte[] resp = new byte[1024];

		ConfigStore cfg = ConfigStore.getInstance(this.context);
		int oldTimeout = cfg.timeout;
		// idleTimeout is in seconds, so it is scaled to milliseconds; at the 0xFFFF cap this adds
		// 65,535,000 ms.
		cfg.timeout += idleTimeout * 1000;
		try {
			transport.transceive(CommandCode.KBD_GET_HZ_STRING, cmddata, result,
					resp);

			if (result.status != 0)
				throw new StreamException(result.status);
			status[0] = resp[0];
			// Unlike getString, any non-zero reply status returns null instead of throwing.
			return resp[0] == 0 ? new String(resp, 1 + 1,
					resp[1] & 0xFF, this.charset) : null;
		} finally {
			cfg.timeout = oldTimeout;
		}
	}

	/**
	 * 设置按键是否有声音
	 *
	 * @param flag
	 *            按键声音标志
	 */
	public void mute(byte flag) throws StreamException, IOException,

	CommandException, TransportException {
		CommandResult result = new CommandResult();
		byte[] cmddata = new byte[1];
		cmddata[0] = flag;

		transport.transceive(CommandCode.KBD_MUTE, cmddata, result, new byte[0]);

		if (result.status != 0)
			throw new StreamException(result.status);
	}

	/**
	 * 检查键盘缓冲区是接收到按键
	 *
	 * @return 是否有按键
	 */
	public boolean hasKey() throws StreamException, IOException,
			CommandException, TransportException {
		CommandResult result = new CommandResult();
		byte[] resp = new byte[1];

		transport.transceive(CommandCode.KBD_HIT, new byte[0], result, resp);

		if (result.status != 0)
			throw new StreamException(result.status);
		// A reply byte of 0 means a key is waiting; any other value means none.
		return resp[0] == 0;
	}

	/**
	 * 清除键盘缓冲区
	 */
	public void flush() throws StreamException, IOException, CommandException,
			TransportException {
		CommandResult result = new CommandResult();

		transport
				.transceive(CommandCode.KBD_FLUSH, new byte[0], result, new byte[0]);

		if (result.status != 0)
			throw new StreamException(result.status);
	}

	/**
	 * 设置键盘背光
	 *
	 * @param backlightFlag
	 *            背光标志
	 */
	public void setBacklight(int backlightFlag) throws StreamException,
			IOException, CommandException, TransportException {
		CommandResult result = new CommandResult();
		byte[] cmddata = new byte[1];
		cmddata[0] = (byte) backlightFlag;

		transport.transceive(CommandCode.KBD_BACKLIGHT, cmddata, result,
				new byte[0]);

		if (result.status != 0)
			throw new StreamException(result.status);
	}

	/**
	 * 锁定键盘
	 *
	 * @param flag
	 *            锁定标志
	 */
	public void lock(int flag) throws StreamException, IOException,
			CommandException, TransportException {
		CommandResult result = new CommandResult();
		byte[] cmddata = new byte[1];
		cmddata[0] = (byte) flag;

		transport.transceive(CommandCode.KBD_LOCK, cmddata, result, new byte[0]);

		if (result.status != 0)
			throw new StreamException(result.status);
	}

	/**
	 * 检查键盘状态
	 *
	 * @param option
	 *            检测选项
	 * @return 检测结果
	 */
	public int check(int option) throws StreamException, IOException,
			CommandException, TransportException {
		CommandResult result = new CommandResult();

		byte[] cmddata = new byte[1];
		cmddata[0] = (byte) option;
		byte[] resp = new byte[1];

		transport.transceive(CommandCode.KBD_CHECK, cmddata, result, resp);

		if (result.status != 0)
			throw new StreamException(result.status);

		// Returned sign-extended, so reply bytes above 0x7F arrive as negative ints.
		return resp[0];
	}

	// 解密字符串常量
	static {
		// Computes DEFAULT_CHARSET by XORing each character of the literal with a five-value key
		// picked by position modulo 5, then interning the result.
		char[] x = "".toCharArray();
		for (int i = 0, n = x.length; i < n; x[i] ^= new char[] { 11, 59, 71, 88, 118 }[(i++) % 5])
			;
		DEFAULT_CHARSET = new String(x).intern();
	}
}
