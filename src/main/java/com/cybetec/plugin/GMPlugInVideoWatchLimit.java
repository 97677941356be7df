/*
 * Manages a video watch limit set with a slider. setDefault loads the slider values, read as
 * minutes, from a semicolon list. The chosen value is kept in the SLIDER_VALUE field, and the
 * remaining limit, in seconds, is saved in Preferences. A single ExternalData item shows the
 * remaining minutes under tag 4. decreaseWatchLimit spends time, and zeroWatchLimit refills the
 * limit to the full slider value.
 */
package com.cybetec.plugin;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.template.article.Article;
import com.cybetec.module.application.Preferences;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.util.Utils;
import com.cybetec.util.parser.ParseUtils;

import java.util.List;

public class GMPlugInVideoWatchLimit extends GMPlugIn {

	private ExternalData data;
	private int mSliderValue;
	private int mWatchLimit;
	private int[] mValues;

	public GMPlugInVideoWatchLimit() {
		mSliderValue = (Integer)FieldManager.getInstance().getCommonField(FieldName.SLIDER_VALUE).getValue();
		mWatchLimit = Preferences.getInstance().getWatchLimit();
	}
	
	@Override
	public GetArticlesResult getArticles(Article article) {

		new GetArticlesResult();
		
		if (data == null) {
			data = new ExternalData(ExternalManagers.getNextArticleId()) {
				@Override
				protected String getExternalTagData(int tagId) {
					String value = null;
					if (tagId == 4) {
						int time = mWatchLimit / 60;
						// Only 0 to 1000 remaining minutes are shown; outside that range the tag
						// is null.
						if (time >= 0 && time <= 1000) {
							value = String.valueOf(time);
						}
					}
					return value;
				}
			};
			ExternalManagers.addExternalData(data);
		}
		
		List dataList = Utils.createList(new ExternalData[]{data, data});

		return new GetArticlesResult(dataList );
	}
	

	@Override
	public void sliderChanged(int value) {
		// Requires setDefault to have filled mValues. Out-of-range indexes and a repeat of the
		// current value are ignored.
		if (value >= 0 && value < mValues.length) {
			int sliderValue = mValues[value];
			if (mSliderValue != sliderValue) {
				setSliderValue(sliderValue);
				getUI().refreshAll();
			}
		}
	}


	@Override
	public int getSliderCurrentIndex() {
		for (int i=0; i<mValues.length; ++i) {
			if (mValues[i] == mSliderValue) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public int getSliderValuesCount() {
		return mValues.length;
	}
	
	@Override
	public void setDefault(String article) {
		if (mValues == null) {
			// Values are parsed only once, and an unparsable entry becomes 0, e.g. 30;60;x gives
			// 30, 60, 0. With no slider value yet, the last entry is chosen.
			String[] parts = article.split(";");
			mValues = new int[parts.length];
			for (int i=0; i<parts.length; ++i) {
				mValues[i] = ParseUtils.parseInteger(parts[i], 0);
			}
		}
		
		if (mSliderValue == 0) {
			setSliderValue(mValues[mValues.length - 1]);
		}
	}
	
	private void setSliderValue(int value) {
		// Keeps the minutes already used. Example: slider 30 with 1200 s left means 10 used, so
		// moving to 60 leaves (60-10)*60 = 3000 s, floored at 0.
		int sliderDelta = mSliderValue - mWatchLimit / 60;
		mSliderValue = value;
		mWatchLimit = (mSliderValue - sliderDelta) * 60;
		if (mWatchLimit < 0) {
			mWatchLimit = 0;
		}
		FieldManager.getInstance().getCommonField(FieldName.SLIDER_VALUE).setValue(mSliderValue);
		
		Preferences.getInstance().setWatchLimit(mWatchLimit);
	}

	public void decreaseWatchLimit(int seconds) {
		mWatchLimit -= seconds;
		if (mWatchLimit < 0) {
			mWatchLimit = 0;
		}
		Preferences.getInstance().setWatchLimit(mWatchLimit);
	}
	
	public void zeroWatchLimit() {
		if (mSliderValue > 0) {
			mWatchLimit = mSliderValue * 60;
			Preferences.getInstance().setWatchLimit(mWatchLimit);
		}
	}
}
