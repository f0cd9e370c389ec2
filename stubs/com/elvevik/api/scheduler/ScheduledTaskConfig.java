// Host API stand-in.
package com.elvevik.api.scheduler;

public @interface ScheduledTaskConfig {
	String value();
}
