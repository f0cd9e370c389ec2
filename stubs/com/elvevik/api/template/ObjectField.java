// Host API stand-in.
package com.elvevik.api.template;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ObjectField {
	FieldType type();
	boolean hidden() default false;
	FieldOptions[] options() default {};
	FieldRenderer[] renderer() default {};
	String view() default "";
	String defaultValue() default "";
}
