// Host API stand-in.
package com.elvevik.api.template;

public @interface ObjectServiceBean {
	Class<?> bean();
}
