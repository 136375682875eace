// Stand-in for the host framework's analytics service (no analytics backend here): exceptions are kept in a list and
// logged, and crash keys are kept in a map.
package com.genexus.android.core.base.services;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsService {
	public final List<Throwable> exceptions = new ArrayList<>();
	public Crashlytics crashlytics = new Crashlytics();

	public void onException(Throwable t) {
		exceptions.add(t);
		Log.i("Analytics", "exception: " + t);
	}

	public static class Crashlytics {
		public final Map<String, Object> keys = new HashMap<>();

		public void setCustomKey(String key, String value) { keys.put(key, value); }
		public void setCustomKey(String key, int value) { keys.put(key, value); }
	}
}
