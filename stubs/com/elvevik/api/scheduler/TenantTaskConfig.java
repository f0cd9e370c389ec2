// Host API stand-in.
package com.elvevik.api.scheduler;

public @interface TenantTaskConfig {
	boolean allowTenantRunNow();
	boolean allowRunNow();
}
