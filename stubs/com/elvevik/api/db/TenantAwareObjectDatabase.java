// Host API stand-in.
package com.elvevik.api.db;

import com.elvevik.api.entity.ObjectNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * The tenant's objects, in a list.
 */
public class TenantAwareObjectDatabase<T> {

	private final List<T> objects = new ArrayList<>();

	public synchronized Stream<T> stream(Class<T> type, SearchField... fields) {
		return objects.stream().filter(o -> type.isInstance(o) && Arrays.stream(fields).allMatch(f -> f.matches(o))).toList().stream();
	}

	public T get(Class<T> type, SearchField... fields) {
		return stream(type, fields).findFirst().orElseThrow(() -> new ObjectNotFoundException("No " + type.getSimpleName()));
	}

	public synchronized void saveOrUpdate(T object) {
		if(!objects.contains(object)) {
			objects.add(object);
		}
	}
}
