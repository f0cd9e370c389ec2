// Stand-in of the platform maker's scheduler library.
package com.sshtools.gardensched;

public @interface TaskConfig {
	Affinity affinity();
	String bundle();
	String key();
}
