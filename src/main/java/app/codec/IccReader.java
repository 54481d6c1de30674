/*
 * Sends IC-card commands for a numbered card slot over the shared TerminalProtocol transport and
 * turns the replies into Java values. Each method builds a small payload whose first byte is the
 * slot or option. It passes that payload with a command code, a CommandResult and a preallocated
 * response array to transport.transceive. It throws ResultException carrying the status whenever
 * that status is non-zero.
 */
package app.codec;

import android.content.Context;

import java.io.IOException;

/**
 * IC卡控制类
 */
public class IccReader {
	
	/**
	 * Single shared instance, created lazily by getInstance and never cleared here.
	 */
	private static IccReader instance;

	/**
	 * IC卡座编号 0
	 */
	public static final byte ICC_OPT_A = 0x00;

	/**
	 * IC卡座编号 1
	 */
	public static final byte ICC_OPT_B = 0x01;

	/**
	 * IC卡座编号 2
	 */
	public static final byte ICC_OPT_C = 0x02;

	/**
	 * IC卡座编号 3
	 */
	public static final byte ICC_OPT_D = 0x03;

	/**
	 * IC卡座编号 4
	 */
	public static final byte ICC_OPT_E = 0x04;

	/**
	 * IC卡座编号 5
	 */
	public static final byte ICC_OPT_F = 0x05;

	/**
	 * IC卡座编号 6
	 */
	public static final byte ICC_OPT_G = 0x06;

	/**
	 * IC卡座编号 7
	 */
	public static final byte ICC_OPT_H = 0x07;

	/**
	 * IC卡座编号 8
	 */
	public static final byte ICC_OPT_I = 0x08;

	public static final byte ICC_OPT_J = 0x10;

	public static final byte ICC_OPT_K = 0x18;

	public static final byte ICC_OPT_L = 0x00;

	public static final byte ICC_OPT_M = 0x20;

	public static final byte ICC_OPT_N = 0x00;

	public static final byte ICC_OPT_O = 0x40;

	public static final byte ICC_OPT_P = 0x00;

	public static final byte ICC_OPT_Q = (byte) 0x80;

	/**
	 * Obtained once in the constructor and used for every command this reader sends.
	 */
	private final TerminalProtocol transport;

	private IccReader(Context context) {
		this.transport = TerminalProtocol.getInstance(context);
	}

	/**
	 * 获取实例
	 * 
	 */
	public static IccReader getInstance(Context context) {
		// Only the first call's context builds the instance; later contexts are ignored and the
		// same object is returned.
		if (instance == null) {
			instance = new IccReader(context);
		}

		return instance;
	}



	/**
	 * 传送接触式ISO7816命令
	 * 
	 * @param iccIndex
	 *            卡座号
	 * @param command
	 *            命令数据
	 * @return 应答数据
	 */
	public ResponseBuffer transceive(byte iccIndex, CommandData command)
			throws ResultException, IOException, CommandException,
			TransportException {
		CommandResult result = new CommandResult();
		byte[] b = command.getData();
		// Payload is the slot byte followed by the raw command, so a 5-byte command gives a 6-byte
		// array: [iccIndex, b0..b4].
		byte[] cmddata = new byte[1 + b.length];
		cmddata[0] = iccIndex;
		System.arraycopy(b, 0, cmddata, 1, b.length);

		ResponseBuffer response = new ResponseBuffer();
		// The transport writes the reply into this array, which fill then hands back to the
		// ResponseBuffer returned to the caller.
		byte[] resp = response.buffer();

		transport.transceive(CommandCode.ICC_ISOCOMMAND, cmddata, result,
				resp);

		// On a non-zero status fill is skipped and the status is raised instead.
		if (result.status != 0)
			throw new ResultException(result.status);

		response.fill(resp);
		return response;
	}

	/**
	 * 设置IC卡自动应答
	 */
	public void autoResponse(byte iccOption, byte autoresponse)
			throws ResultException, IOException, CommandException,
			TransportException {
		CommandResult result = new CommandResult();

		// Two-byte payload: slot option first, then the auto-response setting; no reply data is
		// expected, so an empty array is passed.
		byte[] cmddata = new byte[2];
		cmddata[0] = iccOption;
		cmddata[1] = autoresponse;

		transport.transceive(CommandCode.ICC_AUTO_RESP, cmddata, result,
				new byte[0]);

		if (result.status != 0)
			throw new ResultException(result.status);
	}
	/**
	 * 初始化并获取复位信息
	 * 
	 * @param iccOption
	 *            卡座号，0~8
	 * @return 复位信息
	 */
	public byte[] init(byte iccOption) throws ResultException, IOException,
			CommandException, TransportException {
		CommandResult result = new CommandResult();
		byte[] cmddata = new byte[1];
		cmddata[0] = iccOption;
		// Room for one length byte plus up to 32 bytes of reset data.
		byte[] resp = new byte[33];

		transport.transceive(CommandCode.ICC_INIT, cmddata, result, resp);

		if (result.status != 0)
			throw new ResultException(result.status);

		// resp[0] gives how many reset bytes follow; e.g. a reply starting with 5 returns a new
		// 5-byte array copied from resp[1..5].
		byte[] r = new byte[resp[0]];

		System.arraycopy(resp, 1, r, 0, resp[0]);
		return r;
	}

	/**
	 * 关闭IC卡
	 * 
	 * @param iccOption
	 *            卡座号，0~8
	 */
	public void close(byte iccOption) throws ResultException, IOException,
			CommandException, TransportException {
		CommandResult result = new CommandResult();
		byte[] cmddata = new byte[1];
		cmddata[0] = iccOption;

		transport.transceive(CommandCode.ICC_CLOSE, cmddata, result,
				new byte[0]);

		if (result.status != 0)
			throw new ResultException(result.status);

	}

	
	/**
	 * 检测卡是否存在
	 * 
	 * @param iccOption
	 *            卡座号，0~8
	 * @return 卡是否存在
	 */
	public boolean isPresent(byte iccOption) throws ResultException,
			IOException, CommandException, TransportException {
		CommandResult result = new CommandResult();
		byte[] cmddata = new byte[1];
		cmddata[0] = iccOption;
		byte[] resp = new byte[1];

		// Same ICC_DETECT request as getStatus; here the one-byte reply is reduced to a boolean.
		transport.transceive(CommandCode.ICC_DETECT, cmddata, result, resp);

		if (result.status != 0)
			throw new ResultException(result.status);

		// 应答值为0表示卡存在
		return resp[0] == 0;
	}

	/**
	 * 检测卡状态
	 * 
	 * @param iccOption
	 *            卡座号，0~8
	 * @return 状态
	 */
	public byte getStatus(byte iccOption) throws ResultException, IOException,
			CommandException, TransportException {
		CommandResult result = new CommandResult();

		byte[] cmddata = new byte[1];
		cmddata[0] = iccOption;
		byte[] resp = new byte[1];

		// Same ICC_DETECT request as isPresent, but the reply byte is returned unreduced.
		transport.transceive(CommandCode.ICC_DETECT, cmddata, result, resp);

		if (result.status != 0)
			throw new ResultException(result.status);

		return resp[0];
	}
}
