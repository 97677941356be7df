/*
 * Spreads tasks over a fixed number of PoolThreads sharing one PoolTaskList guarded by
 * mSyncObject. Threads are created on the first runTaskList unless createThreadsNow is set, and
 * each add wakes all of them. A thread pops tasks until one is not equal to another thread's
 * current task, runs it outside the lock and passes the result to the listener on that pool
 * thread. Idle threads sleep on their own wake object until the next add or dead.
 */
package com.cybetec.util.thread.pool;

import java.util.ArrayList;
import java.util.List;

public final class BackgroundThreadPool<R, T extends PoolTask<R>> {

	private final int mThreadsCount;
	private final PoolTaskList<T> mTaskList;
	private final Object mSyncObject = new Object();

	private List<PoolThread> mThreads;
	private PoolTaskListener<R, T> mListener;

	public BackgroundThreadPool(PoolTaskList<T> taskList, int threadCount, boolean createThreadsNow) {
		mTaskList = taskList;
		mThreadsCount = threadCount;
		
		if (createThreadsNow) {
			createThreadsIfNeeded();
		}
	}

	public void setTaskListener(PoolTaskListener<R, T> listener) {
		mListener = listener;
	}

	private void createThreadsIfNeeded() {
		if (mThreads == null) {
			mThreads = new ArrayList<PoolThread>(mThreadsCount);
			PoolThread thread;
			// With a count of zero no thread exists and added tasks stay in the list.
			for (int i = 0; i < mThreadsCount; i++) {
				thread = new PoolThread();
				thread.start();
				mThreads.add(thread);
			}
		}
	}

	public void runTaskList(List<T> rawTaskList) {
		createThreadsIfNeeded();
		
		synchronized (mSyncObject) {
			mTaskList.add(rawTaskList);
		}
		
		for (PoolThread m : mThreads) {
			m.wakeUp();
		}
	}
	
	public void runTaskList(T rawTask) {
		createThreadsIfNeeded();
		
		synchronized (mSyncObject) {
			mTaskList.add(rawTask);
		}
		
		for (PoolThread m : mThreads) {
			m.wakeUp();
		}
	}
	
	public void dead() {
		if (mThreads != null) {
			for (PoolThread m : mThreads) {
				m.dead();
			}
		}
	}
	
	public void cancelCurrentTasks() {
		synchronized (mSyncObject) {
			mTaskList.clear();
		}
	}
	
	/**
	 * Compares by equals against each thread's current task; returns false before any thread has
	 * been created.
	 */
	public boolean isNowRunning(Object o) {
		synchronized (mSyncObject) {
			if (mThreads == null) {
				return false;
			}
			for (PoolThread t : mThreads) {
				if (t.isEqualsCurrent(o)) {
					return true;
				}
			}
			return false;
		}
	}

	private void onTaskFinished(R result, T task) {
		if (mListener != null) {
			mListener.onTaskFinished(result, task);
		}
	}

	private class PoolThread extends Thread {

		private boolean mAlive = true;
		private final Object mWakeObject  = new Object();
		private boolean mWakePending;
		private T mCurrentTask;
		
		public void run() {
			while (mAlive) {
				synchronized (mSyncObject) {
					// Skip tasks that another thread is already executing
					while (true) {
						PoolTask next = mTaskList.popTask();
						if (next == null) {
							break;
						}
						// A popped task equal to one already running is dropped, not put back;
						// this thread's own mCurrentTask is null here, so only other threads can
						// match.
						if (!isNowRunning(next)) {
							mCurrentTask = (T) next;
							break;
						}
					}
				}
				
				if (mCurrentTask != null) {
					R result = mCurrentTask.execute();
					onTaskFinished(result, mCurrentTask);
					synchronized (mSyncObject) {
						// Cleared under mSyncObject so isNowRunning sees the same running set as
						// the threads popping tasks.
						mCurrentTask = null;
					}
				} else {
					synchronized (mWakeObject) {
						try {
							// A wakeUp sent before this wait is remembered, so the thread checks
							// the list again instead of sleeping.
							if (!mWakePending) {
								mWakeObject.wait();
							}
							mWakePending = false;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		boolean isEqualsCurrent(Object o) {
			return (mCurrentTask != null && mCurrentTask.equals(o));
		}
		
		public void dead() {
			mAlive = false;
			wakeUp();
		}
		
		public void wakeUp() {
			synchronized (mWakeObject) {
				mWakePending = true;
				mWakeObject.notifyAll();
			}
		}
	}
}
