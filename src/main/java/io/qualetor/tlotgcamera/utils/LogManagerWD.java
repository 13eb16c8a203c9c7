package io.qualetor.tlotgcamera.utils;

import android.util.Log;

/**
 * Log sink of LogWD: writes each message to the Android log, the message type being the log
 * priority (Log.VERBOSE..Log.ASSERT; any other type logs as INFO).
 */
public class LogManagerWD {
	private static final String TAG = "LogWD";
	private static final LogManagerWD instance = new LogManagerWD();

	public static LogManagerWD getInstance() {
		return instance;
	}

	public void Log(Object tag, int messagetype, String logmsg) {
		int priority = messagetype >= Log.VERBOSE && messagetype <= Log.ASSERT ? messagetype : Log.INFO;
		Log.println(priority, String.valueOf(tag), String.valueOf(logmsg));
	}

	public void Log(String logmsg) {
		Log(TAG, Log.ERROR, logmsg);
	}
}
