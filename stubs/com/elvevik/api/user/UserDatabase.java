// Host API stand-in.
package com.elvevik.api.user;

import com.elvevik.api.template.ObjectTemplate;

import java.util.Date;
import java.util.Set;

public interface UserDatabase {

	void setPassword(User user, char[] password, boolean changeRequired);

	boolean verifyPassword(User user, char[] password);

	boolean hasPassword(User user);

	void updateUser(User user);

	ObjectTemplate getUserTemplate();

	Class<? extends User> getUserClass();

	Set<UserDatabaseCapabilities> getCapabilities();

	void enableUser(User user);

	void disableUser(User user);

	Integer weight();

	void registerLogin(User user);

	User findUser(String username);

	boolean canChangePassword(User currentUser);

	Date getPasswordExpiry(User user);
}
