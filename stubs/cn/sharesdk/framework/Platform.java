package cn.sharesdk.framework;

import cn.sharesdk.framework.b.b.f;

import java.util.HashMap;

/**
 * Stand-in for the host framework's Platform: it keeps the settings, the db and the listener, and
 * starts each action through checkAuthorize as the host app would.
 */
public abstract class Platform {
	protected final PlatformDb db = new PlatformDb(getName());
	protected PlatformActionListener listener;
	private HashMap<String, Object> devinfo = new HashMap<String, Object>();
	private HashMap<String, Object> networkDevinfo = new HashMap<String, Object>();
	private String[] permissions;
	// the action that waits for authorization, and its arguments
	private int heldAction;
	private Object heldExtra;

	public void setDevinfo(HashMap<String, Object> devinfo) {
		this.devinfo = devinfo;
		initDevInfo(getName());
	}

	public void updateNetworkDevinfo(HashMap<String, Object> networkDevinfo) {
		this.networkDevinfo = networkDevinfo;
		setNetworkDevinfo();
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public PlatformDb getDb() {
		return db;
	}

	public String getDevinfo(String key) {
		Object value = devinfo.get(key);
		return value == null ? null : String.valueOf(value);
	}

	protected String getNetworkDevinfo(String key, String devinfoKey) {
		Object value = networkDevinfo.get(key);
		return value == null ? getDevinfo(devinfoKey) : String.valueOf(value);
	}

	public boolean isAuthValid() {
		return db.isValid();
	}

	public void authorize(String[] permissions) {
		this.permissions = permissions;
		innerAuthorize(1, null);
	}

	public void share(ShareParams shareParams) {
		run(9, shareParams);
	}

	public void showUser(String account) {
		run(8, account);
	}

	public void listFriend(int count, int page, String account) {
		run(2, new Object[] {count, page, account});
	}

	public void followFriend(String account) {
		run(6, account);
	}

	public void getTimeLine(String account, int count, int page) {
		run(7, new Object[] {count, page, account});
	}

	public void customerProtocol(String url, String method, int action, HashMap<String, Object> params, HashMap<String, String> files) {
		run(action, new Object[] {url, method, params, files});
	}

	/** Returns one page of followings, or null without a valid session. */
	public HashMap<String, Object> listFollowings(int count, int cursor, String account) {
		return isAuthValid() && checkAuthorize(2, null) ? getFollowings(count, cursor, account) : null;
	}

	/**
	 * Runs the action on the caller's thread, so listener callbacks have already happened when
	 * share or showUser returns; ShareSDK's Platform runs actions on a background thread.
	 */
	private void run(int action, Object extra) {
		if (checkAuthorize(action, extra)) {
			doAction(action, extra);
		}
	}

	@SuppressWarnings("unchecked")
	private void doAction(int action, Object extra) {
		Object[] args = extra instanceof Object[] ? (Object[]) extra : null;
		switch (action) {
			case 9: doShare((ShareParams) extra); break;
			case 8: userInfor((String) extra); break;
			case 6: follow((String) extra); break;
			case 2: getFriendList((Integer) args[0], (Integer) args[1], (String) args[2]); break;
			case 7: timeline((Integer) args[0], (Integer) args[1], (String) args[2]); break;
			default: doCustomerProtocol((String) args[0], (String) args[1], action,
					(HashMap<String, Object>) args[2], (HashMap<String, String>) args[3]);
		}
	}

	protected void innerAuthorize(int action, Object extra) {
		heldAction = action;
		heldExtra = extra;
		doAuthorize(permissions);
	}

	/** Called when authorization completes: reports it, or runs the action that waited for it. */
	protected void afterRegister(int action, Object extra) {
		if (heldAction == 1) {
			if (listener != null) {
				listener.onComplete(this, action, null);
			}
		} else {
			doAction(heldAction, heldExtra);
		}
	}

	protected String getShortLintk(String text, boolean useShortLink) {
		// no link service here: the text is kept as it is
		return text;
	}

	public abstract String getName();

	public abstract int getPlatformId();

	protected abstract void initDevInfo(String name);

	protected abstract void setNetworkDevinfo();

	protected abstract void doAuthorize(String[] permissions);

	protected abstract boolean checkAuthorize(int action, Object extra);

	protected abstract void doShare(ShareParams shareParams);

	protected abstract f.a filterShareContent(ShareParams shareParams, HashMap<String, Object> resp);

	protected abstract void userInfor(String account);

	protected abstract void follow(String account);

	protected abstract void timeline(int count, int page, String account);

	protected abstract void getFriendList(int count, int page, String account);

	protected abstract HashMap<String, Object> getFollowings(int count, int cursor, String account);

	protected abstract void doCustomerProtocol(String url, String method, int action, HashMap<String, Object> params, HashMap<String, String> files);

	public static class ShareParams {
		private String text;
		private String imagePath;
		private String imageUrl;

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getImagePath() {
			return imagePath;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
	}
}
