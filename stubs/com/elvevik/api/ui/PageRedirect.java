// Host API stand-in.
package com.elvevik.api.ui;

public class PageRedirect extends UriRedirect {

	public PageRedirect(Page page) {
		super("/app/ui/" + page.getUri());
	}
}
