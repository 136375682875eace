// Stand-in for the host framework's device service.
package com.genexus.android.core.base.services;

import android.os.Handler;
import android.os.Looper;

public class DeviceService {
	public void runOnUiThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper())
			runnable.run();
		else
			new Handler(Looper.getMainLooper()).post(runnable);
	}
}
