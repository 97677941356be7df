/*
 * FIFO list on an ArrayList: popTask removes and returns the head, or null when empty. It has no
 * locking of its own; the pool calls it under mSyncObject.
 */
package com.cybetec.util.thread.pool;

import java.util.ArrayList;
import java.util.List;

public class PoolArrayTaskList<T extends PoolTask> extends PoolTaskList<T> {

	List<T> taskList = new ArrayList<T>();
	
	@Override
	public T popTask() {
		T result = null;
		if (taskList.size() > 0) {
			result = taskList.get(0);
			taskList.remove(0);
		}
		return result;
	}

	@Override
	public void add(T rawTask) {
		taskList.add(rawTask);
	}

	@Override
	public void add(List<T> rawTaskList) {
		taskList.addAll(rawTaskList);
	}

	@Override
	public void clear() {
		taskList.clear();
	}

}
