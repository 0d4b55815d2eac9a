/*
 * Sends one blocking HTTP GET and reads the whole response body into a string. Error statuses
 * become IOException, so callers handle them like network failures.
 */
package ru.cynevio.majordroid;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The HTTP requests that NetworkService and NetworkServiceJob send to the server.
 */
public class NetworkUtil {

	/**
	 * Makes a GET of url and returns the body as UTF-8. A login that is not null sends Basic
	 * auth with login:passw. A failed connection or an error status throws IOException.
	 */
	public static String get(String url, String login, String passw) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (login != null) {
				String credentials = login + ":" + passw;
				// NO_WRAP keeps the Base64 value on one line, since a line break inside a header
				// value would corrupt the request.
				connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
			}
			int status = connection.getResponseCode();
			// Checked before the body is read: a status of 404, for example, gives the message
			// "HTTP 404 from" followed by the url; statuses below 400 go on to the body.
			if (status >= 400) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					body.write(buffer, 0, read);
				}
				return body.toString("UTF-8");
			}
		} finally {
			// Runs on every path, thrown errors included, so no connection stays open.
			connection.disconnect();
		}
	}
}
