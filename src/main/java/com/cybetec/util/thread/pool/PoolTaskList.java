/*
 * Task source for the pool; a null from popTask tells a pool thread nothing is left.
 */
package com.cybetec.util.thread.pool;

import java.util.List;

public abstract class PoolTaskList<T extends PoolTask> {
	
	public abstract T popTask();
	
	public abstract void add(T rawTask);
	public abstract void add(List<T> rawTaskList);
	public abstract void clear();
}
