/*
 * Maps exceptions from the reader library onto DeviceException, choosing the type constant from
 * the caught class and copying that exception's error code and message.
 */
package com.weltavel.mpos.pax.d180;

import app.codec.CommandException;
import app.codec.DeviceErrorException;
import app.codec.DeviceStatusException;
import app.codec.PedManagerException;
import app.codec.StreamException;
import app.codec.TransportException;

public class ExceptionUtil {

	public static Exception convertException(Exception ex) throws DeviceException {

		// The checks run top to bottom and the first matching class decides the type; for example,
		// a PedManagerException with code 7 becomes type 1006, code 7. Anything else becomes type
		// 1000 with code -1 and its class name as the message. Every branch throws, so the
		// declared return value is never produced.
		if (ex instanceof DeviceErrorException)
			throw new DeviceException(ExcptionTypes.EXCEPTION_TYPE_PAX_BASE_SYSTEM, ((DeviceErrorException) ex).errorCode, ex.getMessage());
		else if (ex instanceof DeviceStatusException)
			throw new DeviceException(ExcptionTypes.EXCEPTION_TYPE_PAX_UI_MANAGER, ((DeviceStatusException) ex).errorCode, ex.getMessage());
		else if (ex instanceof StreamException)
			throw new DeviceException(ExcptionTypes.EXCEPTION_TYPE_PAX_KEYBOARD_MANAGER, ((StreamException) ex).code, ex.getMessage());
		else if (ex instanceof PedManagerException)
			throw new DeviceException(ExcptionTypes.EXCEPTION_TYPE_PAX_PED_MANAGER, ((PedManagerException) ex).errorCode, ex.getMessage());
		else if (ex instanceof TransportException)
			throw new DeviceException(ExcptionTypes.EXCEPTION_TYPE_PAX_COMMON, ((TransportException) ex).errorCode, ex.getMessage());
		else if (ex instanceof CommandException)
			throw new DeviceException(ExcptionTypes.EXCEPTION_TYPE_PAX_PROTOCOL, ((CommandException) ex).errorCode, ex.getMessage());
		else
			throw new DeviceException(ExcptionTypes.EXCEPTION_TYPE_PAX, -1, ex.getClass().getName());
	}
}
