/*
 * Base for a reminder time the user can pick. The stored time is shown as digits, and a tap opens
 * a 24-hour TimePickerDialog at that time. A chosen time is saved, the page redrawn and the daily
 * notification rescheduled. Subclasses supply the preference, flag, alarm id and default article.
 */
package com.cybetec.plugin;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.cybetec.model.data.Data;
import com.cybetec.util.NotificationUtils;
import com.cybetec.util.TaskRunMode;

public abstract class GMPlugInToothbrushSetTime extends GMPlugInToothbrushTime implements TimePickerDialog.OnTimeSetListener {

    private String mText;
    private String mCommand;
	
	public GMPlugInToothbrushSetTime() {
		String pref = getPrefTime();
		// Notification text and command come from tags 1 and 16 of the default article. On first
		// run with no stored time, tag 8 seeds it and the alarm is set up.
		Data data = getManager().getTemplateModel().getDataByBaseId(getDefArticle()); 
		if (data != null) {
			mText = data.getTagValue(1);
			mCommand = data.getTagValue(16);
			if (pref == null) {
				String def = data.getTagValue(8);
				setPrefTime(def);
				updateAlarm();
			}
		}
	}
	
	@Override
	protected Time getTime() {
		return new Time(getPrefTime());
	}
	
	
	@Override
	public void action(String actionArticleId, String tapArticleId, int tapOperationType) {
		// Needs mTime, which getArticles sets.
		new TimePickerDialog(getManager(). getContext(), this, mTime.hours, mTime.minutes, true).show();
	}

	@Override
	public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
		if (picker.isShown()) {
			// The time is stored without padding, e.g. 7:5, which Time(String) reads back as
			// 07:05.
			setPrefTime(hourOfDay + ":" + minute);
			getUI().refreshNormalPage(TaskRunMode.BG);
			updateAlarm();
		}
	}
	
	void updateAlarm() {
		if (isNotifyEnabled()) {
			Time time = new Time(getPrefTime());
			NotificationUtils.showEveryDayNotification(getManager().getContext(), getAlarmId(), null, mText, mCommand, time.hours, time.minutes);
		}
		else {
			NotificationUtils.cancelEveryDayNotification(getManager().getContext(), getAlarmId());
		}
	}

	
	protected abstract void setPrefTime(String time) ;
	protected abstract String getPrefTime() ;
	protected abstract boolean isNotifyEnabled() ;
	protected abstract int getAlarmId();
	protected abstract String getDefArticle() ;
}
