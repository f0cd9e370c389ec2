// Host API stand-in.
package com.elvevik.api.session;

public class SessionConfiguration {

	/**
	 * Minutes.
	 */
	int timeout = 30;

	public int getTimeout() {
		return timeout;
	}
}
