// Host API stand-in.
package com.elvevik.api.db;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeanUtils;

/**
 * One saved object per class, in memory; a class never saved reads as a new instance.
 */
public class SingletonObjectDatabase<T> {

	private final Map<Class<?>, Object> objects = new HashMap<>();

	@SuppressWarnings("unchecked")
	public T getObject(Class<T> type) {
		return (T) objects.computeIfAbsent(type, BeanUtils::instantiateClass);
	}

	public void saveObject(T object) {
		objects.put(object.getClass(), object);
	}
}
