// Host API stand-in.
package com.elvevik.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

public class Utils {

	public static Date now() {
		return new Date();
	}

	/**
	 * The scheme and authority of a URL.
	 */
	public static String getBaseURL(String url) {
		URI uri = URI.create(url);
		return uri.getScheme() + "://" + uri.getRawAuthority();
	}

	public static String urlEncode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	public static String urlToBase64Image(String url) throws IOException {
		URLConnection connection = URI.create(url).toURL().openConnection();
		return urlToBase64Image(connection.getContentType(), connection.getInputStream());
	}

	/**
	 * A data URI of the stream's bytes; the stream is closed.
	 */
	public static String urlToBase64Image(String mimeType, InputStream in) throws IOException {
		try (in) {
			return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(in.readAllBytes());
		}
	}
}
