/*
 * Scrolls a horizontal scroll view automatically with a Handler loop that reschedules itself every
 * 30 ms and moves by elapsed time times speed. Reaching the end pauses the loop, and after
 * endDelay seconds a message with arg1 1 jumps back to the start edge before the loop resumes.
 */
package com.cybetec.ui.container.scroll;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.cybetec.model.template.TickerScroll;

class Ticker implements Handler.Callback{

	private HorizontalScrollView view;
	private TickerScroll params;
	private Handler handler;
	private long time;
	private float distanceDiff;
	private boolean inverse, isStarted;
	
	Ticker(HorizontalScrollView view, TickerScroll params, boolean inverse){
		this.view = view;
		this.params = params;
		this.inverse = inverse;
		handler = new Handler(this);
	}
	
	void start(){
		if(!isStarted){
			isStarted = true;
			handler.sendEmptyMessageDelayed(0, params.startDelay * 1000);
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		if(msg.arg1 == 1){
			if(inverse)
				view.fullScroll(View.FOCUS_RIGHT);
			else
				view.fullScroll(View.FOCUS_LEFT);
		}
		long cTime = System.currentTimeMillis();
		if(time > 0){
			long dif = cTime - time;
			// Fractional pixels carry over between ticks: at speed 50 and 30 ms each tick yields
			// 1.5, so the steps alternate between 1 and 2 pixels.
			float dist = (int) dif * params.speed / 1000f;
			int finalDif = (int) dist;
			distanceDiff += dist - finalDif;
			if(distanceDiff >= 1.0f){
				finalDif ++;
				distanceDiff-= 1.0f;
			}
			if(inverse)
				finalDif = -finalDif;
			view.scrollBy(finalDif, 0);
		}
		time = cTime;
		handler.sendEmptyMessageDelayed(0, 30);
		return true;
	}

	void pauseTicker(){
		// Resetting time makes the next tick only record a timestamp instead of jumping by the
		// whole paused interval.
		time = 0;
		handler.removeMessages(0);
	}
	
	void continueTicker(){
		pauseTicker();
		handler.sendEmptyMessage(0);
	}
	
	void onEnd() {
		pauseTicker();
		handler.sendMessageDelayed(handler.obtainMessage(0, 1, 0), params.endDelay * 1000);
	}
	
}
