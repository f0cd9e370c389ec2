// Host API stand-in.
package com.elvevik.api.role;

import com.elvevik.api.user.User;

import java.util.ArrayList;
import java.util.Collection;

public class Role {

	String uuid;
	String name;
	boolean system;
	boolean allUsers;
	boolean managed;
	Collection<String> userTemplates = new ArrayList<>();
	Collection<User> users = new ArrayList<>();

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public void setAllUsers(boolean allUsers) {
		this.allUsers = allUsers;
	}

	public void setManaged(boolean managed) {
		this.managed = managed;
	}

	public Collection<String> getUserTemplates() {
		return userTemplates;
	}

	public Collection<User> getUsers() {
		return users;
	}
}
