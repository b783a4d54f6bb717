/*
 * Wraps the Kaixin HTTP API for the KaiXin platform: it builds the authorize URL for the web token
 * flow and calls the user, friend and record endpoints, parsing each JSON reply into a HashMap
 * with Hashon. One instance is shared per process, and the platform sets app key, redirect URI,
 * scopes and token on it before calls. Every request method reads the access token current at call
 * time. getCurrentUser, getUserInfo, addRecord and getRecord log failures and return null,
 * getFriends logs and rethrows, and request returns null for a null method.
 */
package cn.sharesdk.kaixin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeListener2;
import cn.sharesdk.framework.authorize.WebAuthorizeClient;
import cn.sharesdk.framework.e;
import cn.sharesdk.framework.utils.SSDKLog;

import com.mob.MobSDK;
import com.mob.tools.network.KVPair;
import com.mob.tools.utils.Hashon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KaiXinApi extends e {
	/**
	 * These scopes are requested when setScopes was never called or was given null.
	 */
	private static final String[] defaultScopes = {
		"basic",
		"user_birthday",
		"user_blood",
		"user_marriage",
		"user_intro",
		"user_education",
		"user_career",
		"friends_birthday",
		"friends_blood",
		"friends_marriage",
		"friends_intro",
		"friends_education",
		"friends_career",
		"create_records",
		"user_records"
	};
	/**
	 * Created on the first getInstance call; later calls return it and ignore their platform
	 * argument.
	 */
	private static KaiXinApi instance;
	private cn.sharesdk.framework.a.b networkClient = cn.sharesdk.framework.a.b.a();

	private String appKey;
	private String redirectUri;
	private String accessToken;
	
	// 开发者自定义授权时，所授权的权限
	private String[] scopes;

	public static KaiXinApi getInstance(Platform platform) {
		if (instance == null) {
			instance = new KaiXinApi(platform);
		}
		
		return instance;
	}

	private KaiXinApi(Platform platform) {
		super(platform);
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}
	
	public String getRedirectUri() {
		return redirectUri;
	}
	
	/**
	 * The web view client for the authorization page wraps the given listener in a
	 * KaixinWebAuthAdapter.
	 */
	public WebAuthorizeClient getAuthorizeWebviewClient(AuthorizeListener2 auth) {
		return new KaixinWebAuthAdapter(auth);
	}

	/**
	 * Checks the INTERNET permission before starting the inherited flow; without it the listener
	 * gets onError at once and the flow does not start.
	 */
	public void authorize(final AuthorizeListener listener) {
        if (hasInternetPermission(MobSDK.getContext())) {
            b(listener);
        } else {
            Throwable throwable = new Throwable("application does not have the permission to connect the internet");
            listener.onError(throwable);
        }
    }

    private boolean hasInternetPermission(Context context) {
        return PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission("android.permission.INTERNET");
    }
    
    public void setScopes(String[] scopes) {
    	this.scopes = scopes;
    }

	/**
	 * Builds the path and query, then prefixes the API host. Scopes are joined by single spaces:
	 * {"basic","create_records"} gives scope=basic create_records. Also logs an API event for the
	 * authorize path.
	 */
	public String getAuthorizeUrl() {
		StringBuffer sb = new StringBuffer();
		sb.append("/oauth2/authorize");
		sb.append("?client_id=" + appKey);
		sb.append("&response_type=token");
		sb.append("&redirect_uri=" + redirectUri);
		
		String[] arr;
		if (scopes == null) {
			arr = defaultScopes;
		} else {
			arr = scopes;
		}
		int index = 0;
		sb.append("&scope=");
		for (String scope : arr) {
			// index puts a separator only between scopes, never before the first.
			if (index > 0) {
				sb.append(' ');
			}
			sb.append(scope);
			index++;
		}
		sb.append("&oauth_client=1");

		ShareSDK.logApiEvent("/oauth2/authorize", c());
		
		return "https://api.kaixin001.com" + sb.toString();
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * The fixed field list includes the birthday, intro, education and career data that
	 * KaiXin.userInfor reads; an empty or null reply gives null.
	 */
	public HashMap<String, Object> getCurrentUser() {
		try {
			String url = "https://api.kaixin001.com/users/me.json";

			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("access_token", accessToken));
			params.add(new KVPair<String>("fields", "uid,name,gender,hometown,city,status,logo120,logo50,birthday,blood,marriage,trainwith,interest,favbook,favmovie,favtv,idol,motto,wishlist,intro,education,schooltype,school,class,year,career,company,dept,beginyear,beginmonth,endyear,endmonth,isStar,pinyin,online"));
			String ret = networkClient.a(url, params, (ArrayList) null, null, "/users/me.json", c());
			if (ret == null || ret.length() <= 0) {
				return null;
			}

			return new Hashon().fromJson(ret);
		} catch (Throwable t) {
			SSDKLog.b().d(t);
		}

		return null;
	}

	public HashMap<String, Object> getUserInfo(String uid) {
		try {
			String url = "https://api.kaixin001.com/users/show.json";
			
			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("access_token", accessToken));
			params.add(new KVPair<String>("uids", uid));
			params.add(new KVPair<String>("fields", "uid,name,gender,hometown,city,status,logo120,logo50,birthday,blood,marriage,trainwith,interest,favbook,favmovie,favtv,idol,motto,wishlist,intro,education,schooltype,school,class,year,career,company,dept,beginyear,beginmonth,endyear,endmonth,isStar,pinyin,online"));
			String ret = networkClient.a(url, params, (ArrayList) null, null, "/users/show.json", c());

			if (ret == null || ret.length() <= 0) {
				return null;
			}

			return new Hashon().fromJson(ret);
		} catch (Throwable t) {
			SSDKLog.b().d(t);
		}

		return null;
	}

	public HashMap<String, Object> addRecord(String content, String imagePath, String imageUrl) {
		try {
			String url = "https://api.kaixin001.com/records/add.json";

			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("access_token", accessToken));
			params.add(new KVPair<String>("content", content));
			
			KVPair<String> pic = null;
			// A non-empty imagePath is uploaded as the pic file part, and imageUrl is sent as
			// picurl only when there is no path.
			if (!TextUtils.isEmpty(imagePath)) {
				 pic = new KVPair<String>("pic", imagePath);
			} else {
				if (!TextUtils.isEmpty(imageUrl)) {
					 params.add(new KVPair<String>("picurl", imageUrl)); 
				}
			}
			
			String ret = networkClient.a(url, params, pic, null, "/records/add.json", c());
			if (ret == null || ret.length() <= 0) {
				return null;
			}

			HashMap<String, Object> map = new Hashon().fromJson(ret);
			// The add reply must contain rid; the method then returns the record fetched by
			// getRecord instead of the add reply.
			if (!map.containsKey("rid")) {
				return null;
			}
			
			return getRecord(String.valueOf(map.get("rid")));
		} catch (Throwable t) {
			SSDKLog.b().d(t);
		}

		return null;
	}

	/**
	 * Requests one record (num 1) of category 1 from the user's own records, using the current
	 * token.
	 */
	private HashMap<String, Object> getRecord(String rid) {
		try {
			String url = "https://api.kaixin001.com/records/me.json";

			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("access_token", accessToken));
			params.add(new KVPair<String>("num", "1"));
			params.add(new KVPair<String>("category", "1"));
			String ret = networkClient.a(url, params, (ArrayList) null, null, "/records/me.json", c());
			
			if (ret == null || ret.length() <= 0) {
				return null;
			}

			return new Hashon().fromJson(ret);
		} catch (Throwable t) {
			SSDKLog.b().d(t);
		}

		return null;
	}

	/**
	 * start is an offset into the friend list. Failures are logged and then rethrown, so each
	 * caller decides how to report them.
	 */
	public HashMap<String, Object> getFriends(int count, int start, String cursor) throws Throwable {
		try {
			String url = "https://api.kaixin001.com/friends/me.json";

			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("access_token", accessToken));
			params.add(new KVPair<String>("num", String.valueOf(count)));
			params.add(new KVPair<String>("start", String.valueOf(start)));
			params.add(new KVPair<String>("fields", "uid,name,gender,hometown,city,status,logo120,logo50,birthday,blood,marriage,trainwith,interest,favbook,favmovie,favtv,idol,motto,wishlist,intro,education,schooltype,school,class,year,career,company,dept,beginyear,beginmonth,endyear,endmonth,isStar,pinyin,online"));
			String ret = networkClient.a(url, params, (ArrayList) null, null, "/friends/me.json", c());
			if (ret == null || ret.length() <= 0) {
				return null;
			}

			return new Hashon().fromJson(ret);
		} catch (Throwable t) {
			SSDKLog.b().d(t);
			throw t;
		}
	}

	/**
	 * Every parameter value is sent as its string form, and access_token is appended after the
	 * caller's params. The method name is matched without regard to case.
	 */
	protected HashMap<String, Object> request(String url, String method, HashMap<String, Object> params, HashMap<String, String> file) {
	
		HashMap<String, Object> res = null;
		if (method == null) {
			return res;
		}
		
		ArrayList<KVPair<String>> paramsList = null;
		if (params != null && params.size() > 0) {
			paramsList = new ArrayList<KVPair<String>>();
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				KVPair<String> kv = new KVPair<String>(entry.getKey(), String.valueOf(entry.getValue()));
				paramsList.add(kv);
			}
		}
		if (paramsList == null) {
			paramsList = new ArrayList<KVPair<String>>();
		}
		paramsList.add(new KVPair<String>("access_token", accessToken));
		
		// only the last file entry is uploaded
		KVPair<String> filePair = null;
		if (file != null && file.size() > 0) {
			for (Map.Entry<String, String> entry : file.entrySet()) {
				filePair = new KVPair<String>(entry.getKey(), entry.getValue());
			}
		}
		
		try {
			String response = null;
			// Only the POST branch sends filePair; a GET ignores any file.
			if ("GET".equals(method.toUpperCase())) {
				response = networkClient.httpGet(url, paramsList, null, null);
			} else if ("POST".equals(method.toUpperCase())) {
				response = networkClient.httpPost(url, paramsList, filePair, null, null);
			}

			res = new Hashon().fromJson(response);
		} catch (Throwable t) {
			SSDKLog.b().d(t);
		}

		return res;
	}

}
