/*
 * Background thread that copies bytes from the owner's input stream, in chunks of up to 10240
 * bytes, into a RingBuffer it installs on the owner. It ends when a read fails or returns a
 * negative count. It records that IOException on the owner.
 */
package app.codec;

import android.os.Looper;

import java.io.IOException;

class ReaderThread extends Thread {
	private byte[] buffer = new byte[10240];
	final DeviceConnection owner;

	public ReaderThread(DeviceConnection owner) {
		this.owner = owner;
		DeviceConnection.setCallback(this.owner, new RingBuffer(10240));
	}

	@Override
	public void run() { 
		// Prepares an Android Looper for this thread; loop() is never called here.
		Looper.prepare();
		 
		try {
			while (true) {
				int bytes = DeviceConnection.getBtInput(owner).read(buffer);
				if (bytes < 0)
					throw new IOException(errorPrefix + bytes);
 
				DeviceConnection.getCallback(owner).write(buffer,
						bytes);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			DeviceConnection.setLastError(owner, ex);
		}
	}

	private static final String errorPrefix;

	// 解密字符串常量
	static {
		char[] x = "".toCharArray();
		for (int i = 0, n = x.length; i < n; x[i] ^= new char[] { 1, 43, 60, 65, 49 }[(i++) % 5])
			;
		errorPrefix = new String(x).intern();
	}

}
