/*
 * Logs a throwable at error level with its stack trace.
 */
package com.wellaren.util;

import android.util.Log;

public final class ErrorLogger {
	public static void log(Throwable ex) {
		Log.e("ErrorLogger", String.valueOf(ex.getMessage()), ex);
	}
}
