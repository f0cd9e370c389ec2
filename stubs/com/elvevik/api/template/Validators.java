// Host API stand-in.
package com.elvevik.api.template;

public @interface Validators {
	Validator[] value();
}
