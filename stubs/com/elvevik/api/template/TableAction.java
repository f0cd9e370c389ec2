// Host API stand-in.
package com.elvevik.api.template;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TableAction {
	enum Target { ROW }

	String resourceKey();
	String bundle();
	String icon();
	Target target();
	String url();
	Class<? extends ActionFilter> filter();
}
