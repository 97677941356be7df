/*
 * Presents a time as six digit tags on a single ExternalData item. getArticles refreshes mTime
 * from the subclass's getTime, then creates and registers the data item once. That item's tag
 * lookups call back into getExternalTagData, so tags show the time computed by the latest
 * getArticles call.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.ExternalData;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.util.Utils;

import java.util.List;

public abstract class GMPlugInToothbrushTime extends GMPlugInToothbrush {

	class Time {
		int hours, minutes, seconds;

		/**
		 * A null or malformed string yields 00:00:00, even if the hour parsed before the failure.
		 */
		Time(String timeStr) {
			try {
				//format: HH:mm with optional :ss
				String[] parts = timeStr.split(":");
				hours = (Integer.parseInt(parts[0]));
				minutes = (Integer.parseInt(parts[1]));
				if (parts.length > 2) {
					seconds = (Integer.parseInt(parts[2]));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				seconds = 0;
				minutes = 0;
				hours = 0;
			}					
		}

		public Time(int h, int m, int s) {
			hours = h;
			minutes = m;
			seconds = s;
		}
		
		/**
		 * Example: 3725 gives 1 h, 2 min, 5 s.
		 */
		public Time(int secondsFromMidnight) {
			this.hours = secondsFromMidnight / 60 / 60;
			secondsFromMidnight %= 60 * 60;
			this.minutes = secondsFromMidnight / 60;
			this.seconds = secondsFromMidnight % 60;
		}

		int getSeconds() {
			return hours * 60 * 60 + minutes * 60 + seconds;
		}
		
		int getSecondsTo(Time to) {
			//seconds until the given time, wrapping past midnight
			int from = getSeconds();
			int to_ = to.getSeconds();
			// A target earlier in the day wraps through MAX_DAY_SECONDS. Example: from 23:00:00
			// (82800) to 1:00:00 (3600) gives 3600 + 3599 = 7199.
			return to_ >= from ? to_ - from : to_ + (MAX_DAY_SECONDS - from);
		}
	}
	
	private static final int MAX_DAY_SECONDS = 23 * 60 * 60 + 59 * 60 + 59;

	private ExternalData data;
	protected Time mTime;
	

	@Override
	public GetArticlesResult getArticles(Article article) {

		mTime = getTime();

		if (data == null) {
			data = new ExternalData(ExternalManagers.getNextArticleId()) {
				@Override
				protected String getExternalTagData(int tagId) {
					return GMPlugInToothbrushTime.this.getExternalTagData(tagId);
				}
			};
			ExternalManagers.addExternalData(data);
		}
		
		List dataList = Utils.createList(new ExternalData[]{data});
		GetArticlesResult result = new GetArticlesResult(dataList );

		return result;
	}


	protected String getExternalTagData(int tagId) {
		int value;
		switch (tagId) {
		// Example: 07:45:09 gives tags 4, 8, 10, 9, 13, 27 as 0, 7, 4, 5, 0, 9; any other tag
		// gives 0.
		case 4: value = mTime.hours / 10; break; 
		case 8: value = mTime.hours % 10; break; 
		case 10: value = mTime.minutes / 10; break; 
		case 9: value = mTime.minutes % 10; break; 
		case 13: value = mTime.seconds / 10; break; 
		case 27: value = mTime.seconds % 10; break; 
		default: value = 0; break;
		}
		return String.valueOf(value);
	}


	protected abstract Time getTime() ;
}
