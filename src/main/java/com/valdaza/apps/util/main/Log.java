package com.valdaza.apps.util.main;

/**
 * Logging used by the root library; hands each message on to {@link android.util.Log}.
 */
public class Log {

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	/**
	 * The throwable is passed on so its stack trace is logged with the message.
	 */
	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
