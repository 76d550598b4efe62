/*
 * Sends GET or JSON POST requests with a ten-second connect and read timeout, and parses each
 * response body as a single JSON object. doGet and doPost both take their connection from open and
 * their answer from read, and read disconnects each connection once its answer has been read.
 */
package net.dravivan.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the server, whose answers are JSON.
 */
final class ComHttp {
	private static final int TIMEOUT = 10000;

	static JSONObject doGet(String url) throws IOException, JSONException {
		return read(open(url));
	}

	static JSONObject doPost(String url, JSONObject json) throws IOException, JSONException {
		HttpURLConnection conn = open(url);
		// setDoOutput has to come before getOutputStream. The body goes out as the UTF-8 bytes of
		// the JSON text, which matches the charset in the header.
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
		return read(conn);
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static JSONObject read(HttpURLConnection conn) throws IOException, JSONException {
		try {
			// getInputStream throws an IOException for an error status, so a failed request never
			// reaches the parse. A body that is not one JSON object throws JSONException.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return new JSONObject(body.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}
}
