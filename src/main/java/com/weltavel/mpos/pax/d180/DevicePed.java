/*
 * Cached single instance that reads the version string from the library's PedManager. IOException
 * passes through unchanged, and other failures are converted by ExceptionUtil.
 */
package com.weltavel.mpos.pax.d180;

import android.content.Context;

import app.codec.PedManager;
import app.codec.ReaderController;

import java.io.IOException;

public class DevicePed {

	Context context;
	private static DevicePed instance = null;
	private ReaderController base;
	private PedManager ped;

	private DevicePed(Context context) {
		base = ReaderController.getInstance(context);
		ped = PedManager.getInstance(context);
		this.context = context;
	}

	public static DevicePed getInstance(Context context) {
		if (instance == null) {
			instance = new DevicePed(context);
		}

		return instance;
	}

	public String pedGetVer() throws IOException, DeviceException {

		try {
			return ped.getVersion();
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			ExceptionUtil.convertException(ex);
		}
		// This is reached only if convertException returned, which it never does, so callers do
		// not get the empty string.
		return "";
	}
}
