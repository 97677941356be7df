/*
 * Runs a fixed batch of runnables once, in insertion order, on one thread, calling each task's
 * CompleteListener after its runnable. Tasks must be added before run begins, since addTask does
 * nothing once mIsStarted is set. Listeners go through a main-looper Handler only when started
 * with start(true).
 */
package com.cybetec.util.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cybetec.util.CompleteListener;

import java.util.ArrayList;
import java.util.List;

public class BackgroundThread extends Thread {

	private BackgroundTask mTask;
	private List<BackgroundTask> mTasks;

	private boolean mIsStarted;
	private boolean mIsCanceled;

	private Handler mHandler;

	public BackgroundThread() {
	}

	public BackgroundThread(Runnable runnable,
			CompleteListener completeListener) {
		this();
		addTask(runnable, completeListener);
	}

	public void addTask(Runnable runnable, CompleteListener completeListener) {
		if (mIsStarted) {
			return;
		}

		BackgroundTask task = new BackgroundTask();
		task.run = runnable;
		task.listener = completeListener;

		addTask(task);
	}

	/**
	 * The first task is held alone in mTask; the second creates the list seeded with mTask, so run
	 * uses the list whenever it exists.
	 */
	private void addTask(BackgroundTask task) {
		if (mTask == null) {
			mTask = task;
		} else {
			if (mTasks == null) {
				mTasks = new ArrayList<BackgroundTask>();
				mTasks.add(mTask);
			}
			mTasks.add(task);
		}
	}

	public void run() {
		mIsStarted = true;
		if (mTasks != null) {
			for (BackgroundTask task : mTasks) {
				executeTask(task);
			}
		} else if (mTask != null) {
			executeTask(mTask);
		}
	}

	private void executeTask(BackgroundTask t) {
		BackgroundTask task = t;
		task.run.run();
		if (mIsCanceled) {
			return;
		}
		if (task.listener != null) {
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(0, task.listener));
			} else {
				task.listener.complete();
			}
		}
	}

	/**
	 * Only suppresses listeners of tasks finishing afterwards; the remaining runnables in the
	 * batch still execute.
	 */
	public void cancel() {
		mIsCanceled = true;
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
}
