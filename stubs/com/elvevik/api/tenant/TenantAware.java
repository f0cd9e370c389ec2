// Host API stand-in.
package com.elvevik.api.tenant;

public interface TenantAware {

	void initializeTenant(Tenant tenant, boolean newSchema);
}
