// Host API stand-in.
package com.elvevik.api.role;

import com.elvevik.api.entity.ObjectNotFoundException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The tenant's roles, in memory by uuid.
 */
public class RoleService {

	private final Map<String, Role> roles = new LinkedHashMap<>();

	public Role getRoleByUUID(String uuid) {
		Role role = roles.get(uuid);
		if(Objects.isNull(role)) {
			throw new ObjectNotFoundException("No role " + uuid);
		}
		return role;
	}

	public void saveOrUpdate(Role role) {
		roles.put(role.getUuid(), role);
	}

	public Collection<Role> allRoles() {
		return roles.values();
	}
}
