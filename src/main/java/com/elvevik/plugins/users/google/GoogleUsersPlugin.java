/*
 * Plugin entry point that hands its wrapper to the Spring-based plugin base class.
 */
package com.elvevik.plugins.users.google;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class GoogleUsersPlugin extends AbstractSpringPlugin {
	public GoogleUsersPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
}
