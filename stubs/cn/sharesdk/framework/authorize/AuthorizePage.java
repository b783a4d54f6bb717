package cn.sharesdk.framework.authorize;

import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.e;

import com.mob.MobSDK;
import com.mob.tools.network.NetworkHelper;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the host framework's authorize page. Robolectric's WebView loads nothing, so the
 * page fetches the authorize URL itself, follows no redirect, and hands the redirect to the web
 * client as a WebView would.
 */
public class AuthorizePage {
	private final e helper;
	private final AuthorizeListener listener;
	private boolean finished;

	public AuthorizePage(e helper, AuthorizeListener listener) {
		this.helper = helper;
		this.listener = listener;
	}

	public void show() {
		WebAuthorizeClient client = helper.getAuthorizeWebviewClient(new AuthorizeListener2() {
			public void onComplete(Bundle values) {
				listener.onComplete(values);
			}

			public void onError(Throwable e) {
				listener.onError(e);
			}

			public void onCancel() {
				listener.onCancel();
			}
		});
		client.redirectUri = helper.getRedirectUri();
		client.activity = this;
		try {
			// a browser escapes the spaces that join the scopes
			String url = NetworkHelper.direct(helper.getAuthorizeUrl()).replace(" ", "%20");
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setInstanceFollowRedirects(false);
			String location = conn.getHeaderField("Location");
			conn.disconnect();
			client.shouldOverrideUrlLoading(new WebView(MobSDK.getContext()), location);
		} catch (Throwable t) {
			listener.onError(t);
			return;
		}
		// the user closes a page that did not finish
		if (!finished) {
			listener.onCancel();
		}
	}

	public void finish() {
		finished = true;
	}
}
