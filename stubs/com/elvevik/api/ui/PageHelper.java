// Host API stand-in.
package com.elvevik.api.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.nodes.Document;

public class PageHelper {

	/**
	 * The Content-Security-Policy sources added to the page being rendered, by directive.
	 */
	public static final Map<String, String> CONTENT_SECURITY_POLICY = new LinkedHashMap<>();

	public static void appendStylesheet(Document doc, String href) {
		doc.head().appendElement("link").attr("rel", "stylesheet").attr("href", href);
	}

	public static void addContentSecurityPolicy(String directive, String source) {
		CONTENT_SECURITY_POLICY.merge(directive, source, (a, b) -> a + " " + b);
	}
}
