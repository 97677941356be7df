/*
 * Lets the user change the start or end time of an availability item with a time picker. action
 * keeps a reference to the item's Time object, and onTimeSet later writes into that same object
 * and refreshes the page, so the picked value only lands once action has run.
 */
package com.cybetec.plugin;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.availability.AvailabilitySingleItem;
import com.cybetec.services.data.airdr.utils.Time;
import com.cybetec.util.device.DateUtils;
import com.cybetec.util.parser.ParseUtils;

public class GMPlugInAirDoctorAvailabilityTime extends GMPlugIn implements TimePickerDialog.OnTimeSetListener {
	/**
	 * Points straight at the item's own Time object, so onTimeSet changes the item with no
	 * separate save.
	 */
	Time		time;

	@Override
	public void action(String articleId, String value, int buttonId) {
		// A value of 1 edits the start time, and any other parsed value edits the end time.
		boolean start = ParseUtils.parseInteger(value, 0) == 1;
		AvailabilitySingleItem item;

		item = ((AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR)).getAvailabilityItem(articleId);
		if (item != null) {
			time = start ? item.getStartTime() : item.getEndTime();
			new TimePickerDialog(getManager().getContext(), this, time.getHours(), time.getMinutes(), DateUtils.sIs24HourFormat).show();
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		if (time != null) {
			time.set(hourOfDay, minute);
			getUI().refreshOpenedPage();
		}
	}

	@Override
	public GetArticlesResult getArticles(Article articleTemplate) { return null; }

	@Override
	public boolean isDataPlugin() { return false; }
}
