// Host API stand-in.
package com.elvevik.api.ui;

public class PageCache {

	public Page resolvePage(String uri) {
		return new Page(uri);
	}
}
