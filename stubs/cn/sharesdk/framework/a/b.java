package cn.sharesdk.framework.a;

import cn.sharesdk.framework.ShareSDK;

import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;

import java.util.ArrayList;

/** Stand-in for the host framework's network client: NetworkHelper that logs each API event. */
public class b extends NetworkHelper {
	private static final b instance = new b();

	public static b a() {
		return instance;
	}

	/** GET. */
	public String a(String url, ArrayList<KVPair<String>> values, ArrayList<KVPair<String>> headers, NetworkTimeOut timeout,
			String api, int platformId) throws Throwable {
		ShareSDK.logApiEvent(api, platformId);
		return httpGet(url, values, headers, timeout);
	}

	/** POST, multipart when a file is given. */
	public String a(String url, ArrayList<KVPair<String>> values, KVPair<String> file, NetworkTimeOut timeout,
			String api, int platformId) throws Throwable {
		ShareSDK.logApiEvent(api, platformId);
		return httpPost(url, values, file, null, timeout);
	}
}
