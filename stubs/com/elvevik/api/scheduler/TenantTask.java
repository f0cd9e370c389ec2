// Host API stand-in.
package com.elvevik.api.scheduler;

import org.pf4j.ExtensionPoint;

public interface TenantTask extends ExtensionPoint {

	void execute() throws Exception;
}
