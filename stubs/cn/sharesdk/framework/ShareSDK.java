package cn.sharesdk.framework;

import cn.sharesdk.framework.utils.SSDKLog;

/** Stand-in for the host framework's entry class: API events go to the log. */
public class ShareSDK {
	public static void logApiEvent(String api, int platformId) {
		SSDKLog.b().i("api event %s of platform %d", api, platformId);
	}
}
