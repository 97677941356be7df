/*
 * Declares operations to drop queued work and to stop a worker.
 */
package com.cybetec.util.thread;

public interface IThread {
	
	public void cancelCurrentTasks();
	public void dead();

}
