// Host API stand-in.
package com.elvevik.api.avatar;

import org.jsoup.nodes.Element;

public interface Avatar {

	Element render();
}
