package cn.sharesdk.framework.authorize;

import android.webkit.WebViewClient;

/**
 * Stand-in for the host framework's web client of the authorize page: the page sets the redirect
 * URI and itself before it loads.
 */
public abstract class WebAuthorizeClient extends WebViewClient {
	protected final AuthorizeListener2 listener;
	protected String redirectUri;
	protected AuthorizePage activity;

	public WebAuthorizeClient(AuthorizeListener2 listener) {
		this.listener = listener;
	}
}
