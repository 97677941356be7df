/*
 * Runs queued runnables one at a time, in submission order, on one long-lived worker and reports
 * each to an optional CompleteListener. performTask appends under mSyncObject and notifies; run
 * pops the head under that lock and executes it outside the lock. Listeners go through a
 * main-looper Handler only after start(true); otherwise they run on the worker.
 */
package com.cybetec.util.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cybetec.util.CompleteListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackgroundMultiThread extends Thread {

	private final List<BackgroundTask> mTasks = Collections.synchronizedList(new ArrayList<BackgroundTask>());

	private Handler mHandler;

	private boolean mAlive = true;

	private final Object mSyncObject = new Object();

	public void performTask(Runnable runnable, CompleteListener completeListener) {
		synchronized (mSyncObject) {
			BackgroundTask task = new BackgroundTask();
			task.run = runnable;
			task.listener = completeListener;
			mTasks.add(task);
			mSyncObject.notifyAll();
		}
	}

	public void dead() {
		synchronized (mSyncObject) {
			this.mAlive = false;
			mSyncObject.notifyAll();
		}
	}

	/**
	 * Drops queued tasks only; a task already popped still runs and reports.
	 */
	public void cancelCurrentTasks() {
		synchronized (mSyncObject) {
			mTasks.clear();
		}
	}

	public void run() {
		while (this.mAlive) {
			BackgroundTask task = null;
			synchronized (mSyncObject) {
				if (mTasks.size() > 0) {
					task = mTasks.get(0);
					mTasks.remove(0);
				}
			}

			if (task != null) {
				task.run.run();
				if (task.listener != null) {
					if (mHandler != null) {
						mHandler.sendMessage(mHandler.obtainMessage(0, task.listener));
					} else {
						task.listener.complete();
					}
				}
			}
			// The empty and mAlive check shares the lock that performTask and dead notify under,
			// so a later add or stop cannot be missed by the wait.
			synchronized (mSyncObject) {
				if (mTasks.size() == 0 && this.mAlive) {
					try {
						mSyncObject.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void start(boolean isCallbackOnMainThread) {
		if (isCallbackOnMainThread) {
			mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					((CompleteListener)(msg.obj)).complete();
					return true;
				}});
		}
		start();
	}
	
	public void post(Runnable r) {
		if (mHandler != null) {
			mHandler.post(r);
		} else {
			r.run();
		}
	}
}
