// Host API stand-in.
package com.elvevik.api.ui;

import org.jsoup.nodes.Element;

public class Html {

	public static Element i(String... classes) {
		return new Element("i").attr("class", String.join(" ", classes));
	}
}
