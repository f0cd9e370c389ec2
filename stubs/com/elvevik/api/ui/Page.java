// Host API stand-in.
package com.elvevik.api.ui;

public class Page {

	private final String uri;

	public Page(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}
}
