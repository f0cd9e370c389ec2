// Stand-in of the platform maker's scheduler library.
package com.sshtools.gardensched;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Prints a task's progress and its messages, resolved from the named bundle.
 */
public class TaskProgress {

	private long total;

	public void start(long total) {
		this.total = total;
	}

	public void progress(long done) {
		System.out.println("  [" + done + "/" + total + "]");
	}

	public void message(String message) {
		System.out.println(message);
	}

	public void message(String bundle, String key, String... args) {
		message(MessageFormat.format(ResourceBundle.getBundle("i18n." + bundle).getString(key), (Object[]) args));
	}
}
