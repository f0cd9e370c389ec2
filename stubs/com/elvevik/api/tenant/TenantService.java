// Host API stand-in.
package com.elvevik.api.tenant;

import com.elvevik.api.entity.ObjectNotFoundException;

import java.util.UUID;

/**
 * One tenant, served on localhost.
 */
public class TenantService {

	private final Tenant tenant = new Tenant(UUID.randomUUID().toString(), "localhost");

	public Tenant getCurrentTenant() {
		return tenant;
	}

	public Tenant getTenantByUUID(String uuid) {
		if(!tenant.getUuid().equals(uuid)) {
			throw new ObjectNotFoundException("No tenant " + uuid);
		}
		return tenant;
	}
}
