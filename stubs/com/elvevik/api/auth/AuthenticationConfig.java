// Host API stand-in.
package com.elvevik.api.auth;

public @interface AuthenticationConfig {
	String resourceKey();
	String icon();
	String iconGroup();
}
