package com.jalvoto.gallery.interfaces;

public interface MInterface {

	/**
	 * Called on the UI thread when a task ends. The result is an ArrayList of media, a list of
	 * backups or null, depending on the task.
	 */
	interface onTask {
		void onTaskComplete(Object result);
	}
}
