/*
 * Static helpers that forward a tagged message, or a throwable rendered as text, to the
 * LogManagerWD singleton's Log methods.
 */
package io.qualetor.tlotgcamera.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogWD {
	
	
	public static void writeMsg(Object tag, int messagetype, String logmsg) {
		LogManagerWD.getInstance().Log(tag, messagetype, logmsg);
	}

	public static void writeMsg(Throwable throwable) {
		StringWriter writer = new StringWriter();
	    PrintWriter pw = new PrintWriter(writer);
	    throwable.printStackTrace(pw);
	    
	    // Follows the getCause chain until it reaches null, writing each cause's trace into the
	    // same buffer.
	    Throwable cause = throwable.getCause();
	    while(cause != null) {
	    	cause.printStackTrace(pw);
	    	cause = cause.getCause();
	    }
	    pw.close();
	    LogManagerWD.getInstance().Log(writer.toString());
	}
	
}
