// Host API stand-in.
package com.elvevik.api.ui;

/**
 * Thrown by a handler to send the browser to a location; the host answers 302.
 */
public class UriRedirect extends RuntimeException {

	private final String uri;

	public UriRedirect(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}
}
