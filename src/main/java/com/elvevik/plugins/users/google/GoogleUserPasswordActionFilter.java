/*
 * Shows the set-password row action only when directory import is enabled in the Google users
 * configuration, which is the same check canChangePassword makes in the user database.
 */
package com.elvevik.plugins.users.google;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.template.ActionFilter;

import org.springframework.beans.factory.annotation.Autowired;

public class GoogleUserPasswordActionFilter implements ActionFilter {

    @Autowired
    private SingletonObjectDatabase<GoogleUsersConfiguration> configRepository;

    @Override
    public boolean showAction(AbstractObject object) {
        GoogleUsersConfiguration c = configRepository.getObject(GoogleUsersConfiguration.class);
        return c.getImportEnabled();
    }
}
