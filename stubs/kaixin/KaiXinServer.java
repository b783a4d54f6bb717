/*
 * Answers KaiXin-style API paths from a local JSON file and in-memory lists, so issued tokens,
 * shares and uploaded pictures last only as long as this object, unlike the real service, where
 * they outlive any one client.
 */
package kaixin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement for the KaiXin REST API (api.kaixin001.com), which can't be reached here: a small
 * HTTP server on 127.0.0.1 that answers from the accounts in a JSON file (appKey, the signed-in
 * user, the friends) and from the records that shares add.
 */
public class KaiXinServer {
	private static final Pattern NAME = Pattern.compile(" name=\"([^\"]*)\"");
	private final JSONObject data;
	private final HttpServer server;
	private final HashSet<String> tokens = new HashSet<String>();
	// newest first
	private final List<JSONObject> records = new ArrayList<JSONObject>();
	private final Map<String, byte[]> pics = new HashMap<String, byte[]>();

	public KaiXinServer(String dataFile) throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getBase() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			readForm(ex.getRequestURI().getRawQuery(), params);
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("multipart/form-data")) {
				readMultipart(body, type.substring(type.indexOf("boundary=") + 9), params, files);
			} else {
				readForm(body, params);
			}
			String path = ex.getRequestURI().getPath();
			if (path.equals("/oauth2/authorize")) {
				String fragment = "#error=invalid_client";
				if (data.getString("appKey").equals(params.get("client_id"))) {
					String token = UUID.randomUUID().toString();
					tokens.add(token);
					// The token is stored with no expiry, so it keeps working after the announced
					// 3600 seconds, which a server honouring expires_in would refuse; the refresh
					// token is never stored or accepted anywhere.
					fragment = "#access_token=" + token + "&expires_in=3600&refresh_token=" + UUID.randomUUID();
				}
				ex.getResponseHeaders().set("Location", params.get("redirect_uri") + fragment);
				send(ex, 302, new byte[0]);
			} else if (path.startsWith("/pics/") && pics.containsKey(path.substring(6))) {
				send(ex, 200, pics.get(path.substring(6)));
			} else if (!tokens.contains(params.get("access_token"))) {
				send(ex, 401, new JSONObject().put("error", "invalid access_token"));
			} else if (path.equals("/users/me.json")) {
				send(ex, 200, data.getJSONObject("user"));
			} else if (path.equals("/users/show.json")) {
				JSONArray users = new JSONArray();
				List<JSONObject> accounts = accounts();
				for (String uid : params.get("uids").split(",")) {
					for (JSONObject user : accounts) {
						if (user.get("uid").toString().equals(uid)) {
							users.put(user);
						}
					}
				}
				send(ex, 200, new JSONObject().put("users", users));
			} else if (path.equals("/friends/me.json")) {
				JSONArray friends = data.getJSONArray("friends");
				send(ex, 200, new JSONObject().put("total", friends.length()).put("users", slice(friends, params)));
			} else if (path.equals("/records/add.json")) {
				// Record ids are the record count plus one, and an uploaded picture is kept in
				// memory and served back from this server's own /pics/ path.
				String rid = String.valueOf(records.size() + 1);
				JSONArray recordPics = new JSONArray();
				if (files.containsKey("pic")) {
					pics.put(rid, files.get("pic"));
					recordPics.put(new JSONObject().put("src", getBase() + "/pics/" + rid));
				} else if (params.containsKey("picurl")) {
					recordPics.put(new JSONObject().put("src", params.get("picurl")));
				}
				JSONObject main = new JSONObject().put("content", params.get("content")).put("pics", recordPics);
				records.add(0, new JSONObject().put("rid", rid).put("uid", data.getJSONObject("user").get("uid")).put("main", main));
				send(ex, 200, new JSONObject().put("rid", rid));
			} else if (path.equals("/records/me.json")) {
				send(ex, 200, new JSONObject().put("total", records.size()).put("data", slice(new JSONArray(records), params)));
			} else {
				send(ex, 404, new JSONObject().put("error_code", 404).put("request", path));
			}
		} catch (Exception e) {
			try {
				send(ex, 500, new JSONObject().put("error", String.valueOf(e)));
			} catch (Exception ignored) {
			}
		}
	}

	private List<JSONObject> accounts() throws Exception {
		List<JSONObject> all = new ArrayList<JSONObject>();
		all.add(data.getJSONObject("user"));
		JSONArray friends = data.getJSONArray("friends");
		for (int i = 0; i < friends.length(); i++) {
			all.add(friends.getJSONObject(i));
		}
		return all;
	}

	/** The entries from start, at most num of them. */
	private static JSONArray slice(JSONArray all, Map<String, String> params) throws Exception {
		int start = params.containsKey("start") ? Integer.parseInt(params.get("start")) : 0;
		int num = params.containsKey("num") ? Integer.parseInt(params.get("num")) : 20;
		JSONArray part = new JSONArray();
		for (int i = start; i < all.length() && i < start + num; i++) {
			part.put(all.get(i));
		}
		return part;
	}

	private static void readForm(String form, Map<String, String> params) throws Exception {
		if (form != null && form.length() > 0) {
			for (String kv : form.split("&")) {
				int eq = kv.indexOf('=');
				params.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
		}
	}

	/** The body is read as ISO-8859-1, one char a byte, so file parts keep their bytes. */
	private static void readMultipart(String body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
		for (String part : body.split("--" + Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String head = part.substring(0, split);
			byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			Matcher name = NAME.matcher(head);
			name.find();
			if (head.contains("filename=")) {
				files.put(name.group(1), content);
			} else {
				params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
		}
	}

	private static void send(HttpExchange ex, int status, Object body) throws Exception {
		byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
