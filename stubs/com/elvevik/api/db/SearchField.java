// Host API stand-in.
package com.elvevik.api.db;

import java.util.Objects;

import org.springframework.beans.BeanWrapperImpl;

/**
 * Matches an object whose bean property equals the value.
 */
public record SearchField(String property, Object value) {

	public static SearchField eq(String property, Object value) {
		return new SearchField(property, value);
	}

	public boolean matches(Object object) {
		return Objects.equals(new BeanWrapperImpl(object).getPropertyValue(property), value);
	}
}
