package cn.sharesdk.framework.utils;

import android.util.Log;

/** Stand-in for the host framework's log, written to android.util.Log. */
public class SSDKLog {
	private static final SSDKLog instance = new SSDKLog();

	public static SSDKLog b() {
		return instance;
	}

	public void i(String format, Object... args) {
		Log.i("ShareSDK", String.format(format, args));
	}

	public void d(Throwable t) {
		Log.d("ShareSDK", Log.getStackTraceString(t));
	}
}
