package cn.sharesdk.framework;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mob.MobSDK;

/**
 * Stand-in for the host framework's PlatformDb: the platform's token, expiry, user id and plain
 * key/values, kept in the app's SharedPreferences.
 */
public class PlatformDb {
	private final SharedPreferences prefs;

	public PlatformDb(String platformName) {
		prefs = MobSDK.getContext().getSharedPreferences("ShareSDK_" + platformName, 0);
	}

	public void put(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public String get(String key) {
		return prefs.getString(key, null);
	}

	public void putToken(String token) {
		put("token", token);
	}

	public String getToken() {
		return get("token");
	}

	/** Keeps the lifetime in seconds, counted from now. */
	public void putExpiresIn(long expiresIn) {
		prefs.edit().putLong("expiresIn", expiresIn).putLong("expiresTime", System.currentTimeMillis() + expiresIn * 1000).apply();
	}

	public long getExpiresIn() {
		return prefs.getLong("expiresIn", 0);
	}

	public void putUserId(String userId) {
		put("userID", userId);
	}

	public String getUserId() {
		return get("userID");
	}

	/** Valid while a token is stored and it has not expired. */
	public boolean isValid() {
		return !TextUtils.isEmpty(getToken()) && System.currentTimeMillis() < prefs.getLong("expiresTime", 0);
	}
}
