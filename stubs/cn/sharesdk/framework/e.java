package cn.sharesdk.framework;

import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeListener2;
import cn.sharesdk.framework.authorize.AuthorizePage;
import cn.sharesdk.framework.authorize.WebAuthorizeClient;

/** Stand-in for the host framework's web-authorize helper that a platform's client extends. */
public abstract class e {
	private final Platform platform;

	public e(Platform platform) {
		this.platform = platform;
	}

	/** The platform id that API events are logged under. */
	protected int c() {
		return platform.getPlatformId();
	}

	/** Opens the authorize page. */
	protected void b(AuthorizeListener listener) {
		new AuthorizePage(this, listener).show();
	}

	public abstract String getAuthorizeUrl();

	public abstract String getRedirectUri();

	public abstract WebAuthorizeClient getAuthorizeWebviewClient(AuthorizeListener2 listener);
}
