/*
 * Watches the authorization web view for a URL that starts with the redirect address, then stops
 * loading, finishes the activity and parses the URL fragment into a Bundle for the listener, or
 * reports an error, at most once.
 */
package cn.sharesdk.kaixin;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.WebAuthorizeClient;
import cn.sharesdk.framework.authorize.AuthorizeListener2;

/**
 * 开心网网页版授权的扩展类
 */
public class KaixinWebAuthAdapter extends WebAuthorizeClient {
	
	/**
	 * Set on the first completion so a redirect caught by both the page-start and URL-override
	 * callbacks is reported only once.
	 */
	private boolean completed;
	
	public KaixinWebAuthAdapter(AuthorizeListener2 listener) {
		super(listener);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (url.toLowerCase().startsWith(redirectUri.toLowerCase())) {
			view.stopLoading();
			activity.finish();
			onComplete(url);
		} else {
			super.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.toLowerCase().startsWith(redirectUri.toLowerCase())) {
			view.stopLoading();
			activity.finish();
			onComplete(url);
			return true;
		} else {
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	protected void onComplete(String url) {
		if (completed) {
			return;
		}
		completed = true;

		if (listener != null) {
			if (url.contains("access_token")
					&& url.contains("expires_in")) {
				Bundle values = new Bundle();
				try {
					// key=value pairs follow the '#' of the redirect URL
					int index = url.indexOf('#');
					// With no '#', index is -1 and the whole URL is parsed;
					// "x#access_token=ab&expires_in=60" yields two entries.
					String params = url.substring(index + 1);
					for (String kv : params.split("&")) {
						String[] s = kv.split("=");
						// Pieces like "a=b=c" or "flag" are skipped.
						if (s.length == 2) {
							values.putString(s[0], s[1]);
						}
					}
				} catch (Throwable t) {
					listener.onError(new Throwable());
					return;
				}
				listener.onComplete(values);
			} else {
				listener.onError(new Throwable());
			}
		}
	}

}
