/*
 * Shows playback position as elapsed and total time in minutes and seconds. It registers with the
 * media manager as a play listener when it is built and unregisters in onDelete. Each progress
 * callback stores both times in whole seconds and redraws the text.
 */
package com.cybetec.ui.container.view;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

import com.cybetec.calc.node.ui.UINodeNowPlayingIndicator;
import com.cybetec.services.media.MediaManager;
import com.cybetec.services.media.PlayListener;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.util.text.TextViewUtils;

public class ViewMediaNowPlaying extends AppCompatTextView implements ILifeCycle, PlayListener
{
	int duration;
	int current;
	UINodeNowPlayingIndicator node;

	public ViewMediaNowPlaying(Context context, UINodeNowPlayingIndicator node)
	{
		super(context);

		this.node = node;

		TextViewUtils.setTextStyle(this, node);

		MediaManager.getInstance().addPlayListener(this);
	}

	@Override
	public void onResume() { }

	@Override
	public void onPause() { }

	@Override
	public void onDelete()
	{
		MediaManager.getInstance().removePlayListener(this);
	}

	private void updateTiming()
	{
		String text = formatTime(current) + "/" + formatTime(duration);
		TextViewUtils.setAlignedText(this, node, text, false);
		invalidate();
	}

	/**
	 * Minutes are not padded and seconds always get two digits, so 62 seconds gives "1:02" and 605
	 * gives "10:05".
	 */
	private String formatTime(int current)
	{
		int mins = current / 60;
		int secs = current % 60;

		StringBuilder sb = new StringBuilder();
		sb.append(mins);
		sb.append(":");

		if (secs < 10)
			sb.append("0");

		sb.append(secs);

		return sb.toString();
	}

	@Override
	public void onSecondaryProgressChanged(float percent)
	{
	}

	@Override
	public void onProgressChanged(float percent, int duration)
	{
		// The duration arrives in milliseconds and is cut down to whole seconds. The position is
		// that value multiplied by percent, so 125000 ms at 0.5 gives "1:02/2:05".
		this.duration = duration / 1000;
		this.current = (int)(this.duration * percent);

		updateTiming();
	}

	@Override
	public void lockSlider() { }

	@Override
	public void unlockSlider() { }
}
