package com.mob.tools.network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Stand-in for the host framework's HTTP helper: real GET, and POST that is multipart when a file
 * is given. Both answer the body whatever the status. The system property api.base points the
 * KaiXin API host at another server.
 */
public class NetworkHelper {
	private static final String API_HOST = "https://api.kaixin001.com";

	public static String direct(String url) {
		String base = System.getProperty("api.base");
		return base != null && url.startsWith(API_HOST) ? base + url.substring(API_HOST.length()) : url;
	}

	/**
	 * headers and timeout are ignored in this stub, while MobTools' NetworkHelper sends the
	 * headers and applies the timeout's limits.
	 */
	public String httpGet(String url, ArrayList<KVPair<String>> values, ArrayList<KVPair<String>> headers, NetworkTimeOut timeout) throws Throwable {
		String query = encode(values);
		return read((HttpURLConnection) new URL(direct(url) + (query.length() > 0 ? "?" + query : "")).openConnection());
	}

	public String httpPost(String url, ArrayList<KVPair<String>> values, KVPair<String> file, ArrayList<KVPair<String>> headers, NetworkTimeOut timeout) throws Throwable {
		HttpURLConnection conn = (HttpURLConnection) new URL(direct(url)).openConnection();
		conn.setDoOutput(true);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (file == null) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			body.write(encode(values).getBytes("UTF-8"));
		} else {
			String boundary = "----" + System.currentTimeMillis();
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			if (values != null) {
				for (KVPair<String> kv : values) {
					body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + kv.name + "\"\r\n\r\n"
							+ kv.value + "\r\n").getBytes("UTF-8"));
				}
			}
			File f = new File(file.value);
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.name + "\"; filename=\""
					+ f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			body.write(Files.readAllBytes(f.toPath()));
			body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		}
		OutputStream out = conn.getOutputStream();
		body.writeTo(out);
		out.close();
		return read(conn);
	}

	private static String encode(ArrayList<KVPair<String>> values) throws Throwable {
		StringBuilder sb = new StringBuilder();
		if (values != null) {
			for (KVPair<String> kv : values) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(kv.name, "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(kv.value), "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static String read(HttpURLConnection conn) throws Throwable {
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			in.close();
		}
		conn.disconnect();
		return out.toString("UTF-8");
	}

	public static class NetworkTimeOut {
	}
}
