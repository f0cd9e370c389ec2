// Host API stand-in.
package com.elvevik.api.ui;

import java.io.FileNotFoundException;

import org.jsoup.nodes.Document;
import org.pf4j.ExtensionPoint;

public interface HtmlPageExtender extends ExtensionPoint {

	boolean isExtending(Page page, String uri);

	void processEnd(Document doc, String uri, Page page) throws FileNotFoundException;
}
