// Host API stand-in.
package com.elvevik.api.tenant;

public class Tenant {

	private final String uuid;
	private final String domain;

	public Tenant(String uuid, String domain) {
		this.uuid = uuid;
		this.domain = domain;
	}

	public String getUuid() {
		return uuid;
	}

	public String getDomain() {
		return domain;
	}
}
