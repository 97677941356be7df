/*
 * Keeps one selection of twelve hour slots that buttons toggle and that booking reads back. Stored
 * flags ignore the article id, so one selection is shared by every article, while getRanges,
 * getSelectedRangesCount and showActionButton filter the slots by what AirDoctorManager reports as
 * open for the given article.
 */
package com.cybetec.plugin;

import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.utils.AirDrUtils;
import com.cybetec.util.parser.ParseUtils;

public class GMPlugInAirDoctorBookHours extends GMPlugIn {
	/**
	 * Slot flags indexed 0 to 11, matching button actions 1 to 12.
	 */
	private boolean[]	ranges;

	public GMPlugInAirDoctorBookHours() { ranges = new boolean[12]; }

	@Override
	public boolean overrideClickFocus() { return true; }

	@Override
	public GetArticlesResult getArticles(Article articleTemplate) { return null; }

	@Override
	public boolean isDataPlugin() { return false; }

	@Override
	public void action(String articleId, String action, int pageId) {
		int index;

		if (articleId == null)
			return;
		// The action is a 1-based slot number with 1 as the parse fallback, so "3" toggles index
		// 2.
		index = ParseUtils.parseInteger(action, 1) - 1;
		ranges[index] = !ranges[index];
		getUI().refreshOpenedPage();
	}

	@Override
	public boolean isButtonFocused(String articleId, String action) {
		int index;

		if (articleId == null)
			return false;
		index = ParseUtils.parseInteger(action, 1) - 1;
		return ranges[index];
	}

	private boolean isAvailable(String articleId, int index) {
		int day, time;

		// AirDrUtils maps the slot index to a day and a time, which the manager checks against the
		// article's open hours.
		day = AirDrUtils.getDayByRange(index);
		time = AirDrUtils.getTimeByRange(index);
		return ((AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR)).checkAppointmentTime(articleId, day, time);
	}

	@Override
	public CheckButtonResult showActionButton(String articleId, String action) {
		int index = ParseUtils.parseInteger(action, 1) - 1;
		return new CheckButtonResult(isAvailable(articleId, index));
	}

	/**
	 * Returns a fresh array in which a slot is true only when it is both picked and still open, so
	 * a picked slot that closed reads as false.
	 */
	public boolean[] getRanges(String articleId) {
		boolean[] tmp = new boolean[12];

		for (int i = 0; i < 12; i++)
			tmp[i] = ranges[i] && isAvailable(articleId, i);
		return tmp;
	}

	/**
	 * Copies the first twelve flags into the shared selection; the article id plays no part.
	 */
	public void setRanges(String articleId, boolean[] ranges) {
		for (int i = 0; i < 12; i++)
			this.ranges[i] = ranges[i];
	}

	public int getSelectedRangesCount(String articleId) {
		int count = 0;
		for (int i = 0; i < 12; i++)
			count += (ranges[i] && isAvailable(articleId, i)) ? 1 : 0;
		return count;
	}
}
