/*
 * Pairs a runnable with an optional completion listener.
 */
package com.cybetec.util.thread;

import com.cybetec.util.CompleteListener;

class BackgroundTask {
	
	Runnable run;
	CompleteListener listener;

}
