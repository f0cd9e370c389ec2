// Stand-in of the platform maker's scheduler library.
package com.sshtools.gardensched;

/**
 * The context of the task running on this thread.
 */
public class TaskContext {

	private static final ThreadLocal<TaskContext> CURRENT = ThreadLocal.withInitial(TaskContext::new);

	private final TaskProgress progress = new TaskProgress();

	public static TaskContext get() {
		return CURRENT.get();
	}

	public TaskProgress progress() {
		return progress;
	}
}
