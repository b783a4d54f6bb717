/*
 * Checks KaiXin's actions end to end against one KaiXinServer shared by the whole class; its base
 * URL goes into api.base before any test runs. setUp grants INTERNET, points MobSDK at the
 * Robolectric application and builds a fresh platform through create(). That platform's listener
 * appends "complete N", "error N" or "cancel N" to events, and the matching map, Throwable or null
 * to results at the same index. Tests compare events as a string and read results through last().
 * authorized() is the first step for tests that need a session: it authorizes, expects exactly one
 * completed action 1, and clears both lists so later assertions see only the calls under test.
 */
package cn.sharesdk.kaixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.authorize.AuthorizeListener2;
import cn.sharesdk.framework.b.b.f;

import com.mob.MobSDK;
import com.mob.tools.utils.ResHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kaixin.KaiXinServer;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class KaiXinTest {
	private static final String INTERNET = "android.permission.INTERNET";
	private static KaiXinServer server;
	private Application app;
	private KaiXin kaixin;
	// each reported outcome: "complete 9", "error 1", "cancel 6", with its result or Throwable
	private final List<String> events = new ArrayList<String>();
	/**
	 * Parallel to events: results.get(i) belongs to events.get(i).
	 */
	private final List<Object> results = new ArrayList<Object>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new KaiXinServer("stubs/kaixin/accounts.json");
		System.setProperty("api.base", server.getBase());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Granted in every setUp, because one test denies it.
		Shadows.shadowOf(app).grantPermissions(INTERNET);
		// Must come before create(): the platform's PlatformDb takes its SharedPreferences from
		// MobSDK's Context when the platform is constructed.
		MobSDK.init(app);
		kaixin = create("kx-example-key");
	}

	/**
	 * Builds a platform with the given app key and the fixed redirect URI. setDevinfo triggers
	 * initDevInfo in the Platform stub, so the key must be in the map before that call. Every
	 * platform made here writes into the same events and results lists.
	 */
	private KaiXin create(String appKey) {
		KaiXin platform = new KaiXin();
		HashMap<String, Object> devinfo = new HashMap<String, Object>();
		devinfo.put("AppKey", appKey);
		devinfo.put("RedirectUri", "http://localhost/kaixin/callback");
		platform.setDevinfo(devinfo);
		platform.setPlatformActionListener(new PlatformActionListener() {
			public void onComplete(Platform p, int action, HashMap<String, Object> res) {
				events.add("complete " + action);
				results.add(res);
			}

			public void onError(Platform p, int action, Throwable t) {
				events.add("error " + action);
				results.add(t);
			}

			public void onCancel(Platform p, int action) {
				events.add("cancel " + action);
				results.add(null);
			}
		});
		return platform;
	}

	@SuppressWarnings("unchecked")
	private <T> T last() {
		// The cast is unchecked, so a wrong type fails as a ClassCastException at the caller, and
		// an empty results list fails with IndexOutOfBoundsException.
		return (T) results.get(results.size() - 1);
	}

	private void authorized() {
		kaixin.authorize(null);
		assertEquals("[complete 1]", events.toString());
		events.clear();
		results.clear();
	}

	@Test
	public void authorizeStoresTheTokenThatLaterCallsSend() {
		authorized();
		assertNotNull(kaixin.getDb().getToken());
		// 3600 is the lifetime in seconds that the server sent, read back unchanged from
		// PlatformDb.putExpiresIn.
		assertEquals(3600, kaixin.getDb().getExpiresIn());
		assertNotNull(kaixin.getDb().get("refresh_token"));
		// Shows the next call accepts the stored token: showUser completes as action 8 without
		// another authorize.
		kaixin.showUser("1002");
		assertEquals("[complete 8]", events.toString());
	}

	@Test
	public void networkSettingsFallBackToTheLocalOnes() {
		// The local devinfo holds a key the server rejects, so authorize completes only if the
		// network devinfo's api_key is used instead. getNetworkDevinfo falls back to the local
		// value only when the network map lacks the key.
		kaixin = create("unknown-key");
		HashMap<String, Object> network = new HashMap<String, Object>();
		network.put("api_key", "kx-example-key");
		kaixin.updateNetworkDevinfo(network);
		authorized();
	}

	@Test
	public void authorizeFailsForAnUnknownKeyOrWithoutInternet() {
		kaixin = create("unknown-key");
		// An unknown key reports error 1 and stores no token.
		kaixin.authorize(null);
		assertEquals("[error 1]", events.toString());
		assertNull(kaixin.getDb().getToken());

		// Denied only for the rest of this test; the next setUp grants it again.
		Shadows.shadowOf(app).denyPermissions(INTERNET);
		kaixin = create("kx-example-key");
		kaixin.authorize(null);
		// Both errors are listed because the two platforms share events and nothing clears it in
		// between.
		assertEquals("[error 1, error 1]", events.toString());
		assertTrue(((Throwable) last()).getMessage().contains("permission"));
	}

	@Test
	public void scopesAreJoinedBySpacesOrDefault() {
		// Requested scopes are joined with spaces into the scope parameter, and null gives a
		// default list that starts with basic and user_birthday. The assertions read the authorize
		// URL back from the KaiXinApi instance after each authorize.
		kaixin.authorize(new String[] {"basic", "user_intro"});
		assertTrue(KaiXinApi.getInstance(kaixin).getAuthorizeUrl().contains("&scope=basic user_intro&"));
		kaixin.authorize(null);
		assertTrue(KaiXinApi.getInstance(kaixin).getAuthorizeUrl().contains("&scope=basic user_birthday "));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void shareAuthorizesFirstThenPostsTextAndPicture() throws Exception {
		File image = File.createTempFile("share", ".png");
		Files.write(image.toPath(), new byte[] {1, 2, 3});
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setText("hello with a file");
		sp.setImagePath(image.getPath());
		// No authorized() here. On a platform without a session, share authorizes first and then
		// posts. The Platform stub's afterRegister runs the held action 9 instead of reporting
		// action 1, so events holds only complete 9.
		kaixin.share(sp);
		assertEquals("[complete 9]", events.toString());
		assertNotNull(kaixin.getDb().getToken());
		f.a summary = kaixin.filterShareContent(sp, this.<HashMap<String, Object>>last());
		assertEquals("hello with a file", ((HashMap<String, Object>) summary.g.get("main")).get("content"));
		// A local file is uploaded, so its picture URL starts with the server base, then /pics/,
		// then summary.a.
		assertTrue(summary.d.get(0).startsWith(server.getBase() + "/pics/" + summary.a));

		sp = new Platform.ShareParams();
		sp.setText("hello with a link");
		sp.setImageUrl("http://127.0.0.1/a.png");
		kaixin.share(sp);
		summary = kaixin.filterShareContent(sp, this.<HashMap<String, Object>>last());
		assertEquals("hello with a link", ((HashMap<String, Object>) summary.g.get("main")).get("content"));
		// A picture given by URL is kept as given in the summary.
		assertEquals("[http://127.0.0.1/a.png]", summary.d.toString());

		sp.setText("");
		// The same params with empty text fail as action 9; the result is at index 2 because the
		// two earlier shares fill indexes 0 and 1.
		kaixin.share(sp);
		assertEquals("error 9", events.get(2));
	}

	@Test
	public void userInfoCachesTheSignedInProfile() throws Throwable {
		authorized();
		kaixin.showUser(null);
		assertEquals("[complete 8]", events.toString());
		assertEquals("1001", kaixin.getDb().getUserId());
		assertEquals("Li Lei", kaixin.getDb().get("nickname"));
		// The birthday is cached as String.valueOf of what ResHelper.strToDate gives for the date.
		// Education and work are cached as JSON array strings.
		assertEquals(String.valueOf(ResHelper.strToDate("1985-3-7 00:00:00")), kaixin.getDb().get("birthday"));
		JSONArray education = new JSONArray(kaixin.getDb().get("educationJSONArrayStr"));
		assertEquals(2003, education.getJSONObject(0).getInt("year"));
		// An education entry without a year is stored with year 0.
		assertEquals(0, education.getJSONObject(1).getInt("year"));
		JSONArray work = new JSONArray(kaixin.getDb().get("workJSONArrayStr"));
		assertEquals(200703, work.getJSONObject(0).getInt("start_date"));
		assertEquals(201200, work.getJSONObject(0).getInt("end_date"));
	}

	@Test
	public void aWrongTokenInDbEndsInTheServersError() {
		authorized();
		// putToken replaces only the token, and the expiry time stays, so isValid still passes and
		// the wrong token is sent.
		kaixin.getDb().putToken("wrong");
		kaixin.showUser(null);
		assertTrue(((Throwable) last()).getMessage().contains("invalid access_token"));
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setText("refused");
		kaixin.share(sp);
		assertEquals("[error 8, error 9]", events.toString());
		// share reports its failure as " response is null", with the leading space, while showUser
		// above carries the server's invalid access_token text.
		assertEquals(" response is null", ((Throwable) last()).getMessage());
	}

	@Test
	public void friendListTurnsThePageIntoAnOffset() {
		authorized();
		kaixin.listFriend(2, 1, null);
		ArrayList<HashMap<String, Object>> users = this.<HashMap<String, ArrayList<HashMap<String, Object>>>>last().get("users");
		// The uid compares equal to the int 1004 only because Hashon keeps JSON numbers as the
		// Integer that org.json parsed.
		assertEquals(1004, users.get(0).get("uid"));
		assertEquals(2, users.size());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void followingsWalkTheFriendsByCursor() throws Throwable {
		authorized();
		// Pages of 3 from cursor 0 give "3_false". Missing birthdays come back as "0" and missing
		// school years as 0.
		HashMap<String, Object> page = kaixin.listFollowings(3, 0, null);
		assertEquals("3_false", page.get("nextCursor"));
		ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) page.get("list");
		assertEquals(String.valueOf(ResHelper.strToDate("1990-5-20 00:00:00")), list.get(0).get("birthday"));
		assertEquals(String.valueOf(ResHelper.strToDate("1988-11-2 00:00:00")), list.get(1).get("birthday"));
		assertEquals("0", list.get(2).get("birthday"));
		assertTrue(String.valueOf(list.get(0).get("educationJSONArrayStr")).contains("\"year\":2008"));
		assertTrue(String.valueOf(list.get(2).get("educationJSONArrayStr")).contains("\"year\":0"));
		assertEquals("4_true", kaixin.listFollowings(3, 3, null).get("nextCursor"));
		// The session is valid, so this null comes from getFollowings itself: cursor 4 lies past
		// the last page, which "4_true" marked.
		assertNull(kaixin.listFollowings(3, 4, null));

		HashMap<String, Object> none = new HashMap<String, Object>();
		none.put("current_cursor", 0);
		none.put("total", 0);
		none.put("users", list);
		// A total of 0 makes filterFriendshipInfo give null even though users holds entries.
		assertNull(kaixin.filterFriendshipInfo(2, none));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void customProtocolGetsAndPostsWithTheToken() throws Exception {
		authorized();
		// The lowercase "get" is accepted, and the response keeps uid as an Integer.
		kaixin.customerProtocol("https://api.kaixin001.com/users/me.json", "get", 100, null, null);
		assertEquals(1001, this.<HashMap<String, Object>>last().get("uid"));

		// The temp file stays empty, yet the multipart POST still completes with a rid.
		File image = File.createTempFile("custom", ".png");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("content", "posted");
		HashMap<String, String> files = new HashMap<String, String>();
		files.put("pic", image.getPath());
		kaixin.customerProtocol("https://api.kaixin001.com/records/add.json", "POST", 101, params, files);
		assertNotNull(this.<HashMap<String, Object>>last().get("rid"));

		kaixin.customerProtocol("https://api.kaixin001.com/nothing.json", "GET", 102, null, null);
		kaixin.customerProtocol("https://api.kaixin001.com/users/me.json", "PUT", 103, null, null);
		// Index 2 is the 404 call's error, after the two completes; its message carries the
		// server's error body.
		assertTrue(((Throwable) results.get(2)).getMessage().contains("\"error_code\":404"));
		assertEquals("[complete 100, complete 101, error 102, error 103]", events.toString());
		// PUT also reports an error; its message is exactly "response is null", without the
		// leading space that share's message has.
		assertEquals("response is null", ((Throwable) last()).getMessage());
	}

	@Test
	public void redirectParsingKeepsPlainPairsOfTheFirstCall() {
		AuthorizeListener2 listener = new AuthorizeListener2() {
			public void onComplete(Bundle values) {
				results.add(values);
			}

			public void onError(Throwable e) {
				results.add(e);
			}

			public void onCancel() {
				results.add(null);
			}
		};
		KaixinWebAuthAdapter adapter = new KaixinWebAuthAdapter(listener);
		adapter.onComplete("http://localhost/cb#access_token=t1&expires_in=60&refresh_token=r=1");
		adapter.onComplete("http://localhost/cb#error=again");
		// The second redirect on the same adapter adds nothing: only its first call reports.
		assertEquals(1, results.size());
		Bundle values = last();
		assertEquals("t1", values.getString("access_token"));
		assertEquals("60", values.getString("expires_in"));
		assertNull(values.getString("refresh_token"));

		new KaixinWebAuthAdapter(listener).onComplete("http://localhost/cb?expires_in=60&access_token=t2");
		values = last();
		assertEquals("t2", values.getString("access_token"));
		assertEquals("60", values.getString("http://localhost/cb?expires_in"));

		new KaixinWebAuthAdapter(listener).onComplete("http://localhost/cb#expires_in=60");
		assertTrue(last() instanceof Throwable);
	}

	@Test
	public void followAndTimelineAreCancelled() {
		authorized();
		kaixin.followFriend("1002");
		kaixin.getTimeLine(null, 10, 0);
		// Both actions end in onCancel instead of reaching the server's result.
		assertEquals("[cancel 6, cancel 7]", events.toString());
	}
}
