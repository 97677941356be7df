/*
 * Receives each task with its result, on the pool thread that ran it.
 */
package com.cybetec.util.thread.pool;

public interface PoolTaskListener<R, T extends PoolTask> {
	public void onTaskFinished(R result, T task);
}
