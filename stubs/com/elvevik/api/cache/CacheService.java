// Host API stand-in.
package com.elvevik.api.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Named caches as plain maps; entries do not expire here.
 */
public class CacheService {

	private final Map<String, Map<?, ?>> caches = new HashMap<>();

	@SuppressWarnings("unchecked")
	public synchronized <K, V> Map<K, V> getCacheOrCreate(String name, Class<K> keyType, Class<V> valueType, long expiryMillis) {
		return (Map<K, V>) caches.computeIfAbsent(name, n -> new HashMap<>());
	}
}
