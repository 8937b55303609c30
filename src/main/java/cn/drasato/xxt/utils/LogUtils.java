/*
 * Wraps android.util.Log behind the isLog switch; isLog is false, so none of these methods writes
 * a log line.
 */
package cn.drasato.xxt.utils;

import android.util.Log;

public class LogUtils {

	public static final boolean isLog = false;

	/**
	 * Send a DEBUG log message.
     */
	public static void d(String tag, String msg) {
		if (isLog) {
			Log.d(tag, msg);
		}
	}

	public static void d(String msg) {
		if (isLog) {
			Log.d("LogUtils:", msg);
		}
	}


	public static void i(String tag, String msg) {
		if (isLog)
			Log.i(tag, msg);
	}

	/**
	 * Send an ERROR log message.
     */
	public static void e(String tag, String msg) {
		if (isLog)
			Log.e(tag, msg);
	}

    /**
     * Uses the Throwable's own message as the text.
     */
    public static void e(Throwable e) {
        e(e, e.getMessage());
    }

    private static void log(int prio, String msg, Throwable e) {
    }

    public static void e(Throwable e, String msg) {
        if (isLog) {
            log(Log.ERROR, msg, e);
        }
    }
}
