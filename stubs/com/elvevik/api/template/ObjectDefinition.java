// Host API stand-in.
package com.elvevik.api.template;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;

public @interface ObjectDefinition {
	String resourceKey();
	ObjectScope scope() default ObjectScope.GLOBAL;
	ObjectType type();
	boolean creatable() default true;
	boolean updatable() default true;
}
