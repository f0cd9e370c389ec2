/*
 * Action filter that shows an action only when the stored Google users configuration has user
 * import switched on, read from the singleton on every showAction call.
 */
package com.elvevik.plugins.users.google;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.template.ActionFilter;

import org.springframework.beans.factory.annotation.Autowired;

public class PasswordResetEnabledFilter implements ActionFilter {

	@Autowired
	SingletonObjectDatabase<GoogleUsersConfiguration> cfg;
	
	@Override
	public boolean showAction(AbstractObject object) {
		return cfg.getObject(GoogleUsersConfiguration.class).getImportEnabled();
	}
}
