// Host API stand-in.
package com.elvevik.api.template;

public @interface Validator {
	ValidationType type();
}
