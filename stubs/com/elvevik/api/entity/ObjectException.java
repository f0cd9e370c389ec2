// Host API stand-in.
package com.elvevik.api.entity;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Its message is the key resolved in the bundle named by the resource key.
 */
public class ObjectException extends RuntimeException {

	public ObjectException(String resourceKey, String key, String... args) {
		super(MessageFormat.format(ResourceBundle.getBundle("i18n." + resourceKey).getString(key), (Object[]) args));
	}
}
