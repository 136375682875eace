// Stand-in for the host framework's log service: writes to android.util.Log.
package com.genexus.android.core.base.services;

import android.util.Log;

public class LogService {
	private static final String TAG = "GeneXus";

	public void error(String message) { Log.e(TAG, message); }
	public void error(Throwable t) { Log.e(TAG, String.valueOf(t.getMessage()), t); }
	public void error(String message, Throwable t) { Log.e(TAG, message, t); }
	public void error(String tag, String message) { Log.e(tag, message); }
	public void error(String tag, String message, Throwable t) { Log.e(tag, message, t); }
	public void warning(String message) { Log.w(TAG, message); }
	public void warning(String tag, String message) { Log.w(tag, message); }
	public void info(String tag, String message) { Log.i(tag, message); }
	public void debug(String tag, String message) { Log.d(tag, message); }
}
