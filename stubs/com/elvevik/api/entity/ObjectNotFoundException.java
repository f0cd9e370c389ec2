// Host API stand-in.
package com.elvevik.api.entity;

public class ObjectNotFoundException extends RuntimeException {

	public ObjectNotFoundException(String message) {
		super(message);
	}
}
