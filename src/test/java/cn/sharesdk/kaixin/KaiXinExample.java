/*
 * Drives one KaiXin platform object through every action once against a local KaiXinServer and
 * prints what each listener callback reports, without asserting anything. The server's base URL
 * goes into the api.base system property before any request, so NetworkHelper.direct sends calls
 * meant for the KaiXin API host to that server. MobSDK.init must run before new KaiXin(), because
 * the Platform stub builds its PlatformDb from MobSDK's Context while the object is constructed.
 * The listener keeps the last onComplete result in lastResult, and share() passes it to
 * filterShareContent to print what the post produced.
 */
package cn.sharesdk.kaixin;

import android.app.Application;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.b.b.f;

import com.mob.MobSDK;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import kaixin.KaiXinServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the plug-in as its host would, against the replacement KaiXin server, and runs each job
 * once: mvn -q test -Dtest=KaiXinExample
 */
@RunWith(RobolectricTestRunner.class)
public class KaiXinExample {
	/**
	 * Set only by onComplete. share() reads it right after kaixin.share, so it holds that share's
	 * response only if the share completed; otherwise it still holds the result of an earlier
	 * action.
	 */
	private HashMap<String, Object> lastResult;

	@Test
	public void run() throws Exception {
		KaiXinServer server = new KaiXinServer("stubs/kaixin/accounts.json");
		System.setProperty("api.base", server.getBase());
		Application app = RuntimeEnvironment.getApplication();
		// INTERNET is granted as an installer would
		Shadows.shadowOf(app).grantPermissions("android.permission.INTERNET");
		MobSDK.init(app);

		KaiXin kaixin = new KaiXin();
		HashMap<String, Object> devinfo = new HashMap<String, Object>();
		devinfo.put("AppKey", "kx-example-key");
		devinfo.put("RedirectUri", "http://localhost/kaixin/callback");
		kaixin.setDevinfo(devinfo);
		kaixin.setPlatformActionListener(new PlatformActionListener() {
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				lastResult = res;
				System.out.println("action " + action + " complete: " + res);
			}

			public void onError(Platform platform, int action, Throwable t) {
				System.out.println("action " + action + " error: " + t.getMessage());
			}

			public void onCancel(Platform platform, int action) {
				System.out.println("action " + action + " cancelled");
			}
		});

		// With null the default scopes are requested and action 1 is reported; later actions then
		// find a stored token instead of authorizing first.
		kaixin.authorize(null);
		// With a null account the signed-in user is fetched, which fills the db keys printed
		// below.
		kaixin.showUser(null);
		PlatformDb db = kaixin.getDb();
		for (String key : new String[] {"nickname", "icon", "gender", "snsUserUrl", "resume", "birthday",
				"educationJSONArrayStr", "workJSONArrayStr"}) {
			System.out.println("  db " + key + " = " + db.get(key));
		}
		// An account id asks for another user's profile, which also reports action 8.
		kaixin.showUser("1002");

		// A temporary file with a few bytes is enough for a picture, because the stub's multipart
		// POST uploads the file's bytes as they are.
		File image = File.createTempFile("example", ".png");
		Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setText("Hello from the example, with a picture");
		sp.setImagePath(image.getPath());
		share(kaixin, sp);
		sp = new Platform.ShareParams();
		sp.setText("Hello from the example, with a link");
		// An image URL instead of a path; KaiXinTest expects the summary's picture list to hold
		// this URL unchanged.
		sp.setImageUrl("http://127.0.0.1/pictures/sunset.jpg");
		share(kaixin, sp);
		sp = new Platform.ShareParams();
		sp.setText("");
		// Called directly instead of through share(): empty text ends in onError for action 9, and
		// lastResult would still hold the previous share's response.
		kaixin.share(sp);

		kaixin.listFriend(2, 1, null);
		// nextCursor has the form "<next>_<last>", for example "3_false" after the first page of 3
		// from cursor 0, and "4_true" on the last page. The loop stops on "_true" and otherwise
		// parses the number before the underscore as the next cursor.
		for (int cursor = 0; ; ) {
			HashMap<String, Object> page = kaixin.listFollowings(3, cursor, null);
			System.out.println("followings from " + cursor + ": " + page);
			String next = String.valueOf(page.get("nextCursor"));
			if (next.endsWith("_true")) {
				break;
			}
			cursor = Integer.parseInt(next.substring(0, next.indexOf('_')));
		}
		// The listener reports the caller-chosen action 100, because the Platform stub sends any
		// action number without a case of its own to doCustomerProtocol.
		kaixin.customerProtocol("https://api.kaixin001.com/friends/me.json", "GET", 100,
				new HashMap<String, Object>(), null);
		// follow and timeline end in onCancel, reported as actions 6 and 7.
		kaixin.followFriend("1002");
		kaixin.getTimeLine(null, 10, 0);
		server.stop();
	}

	/**
	 * Suitable only for shares that complete: a failed share leaves lastResult at the previous
	 * response, so the summary would describe the wrong post.
	 */
	private void share(KaiXin kaixin, Platform.ShareParams sp) {
		kaixin.share(sp);
		f.a summary = kaixin.filterShareContent(sp, lastResult);
		System.out.println("  summary: rid " + summary.a + ", text " + summary.b + ", pics " + summary.d);
	}
}
