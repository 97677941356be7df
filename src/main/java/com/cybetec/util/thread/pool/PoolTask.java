/*
 * Unit of pool work; execute runs on a pool thread and returns its result.
 */
package com.cybetec.util.thread.pool;

public abstract class PoolTask<R> {
	
	public abstract R execute();

}
