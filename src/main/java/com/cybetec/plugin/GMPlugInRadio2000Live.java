/*
 * Picks the radio schedule slot that is on air now and updates a Hebrew date field. The current
 * weekday selects a playlist article by base id, and that article's children are slots whose tag 8
 * holds an "HH:MM-HH:MM" range. The first slot whose range covers the current time is returned,
 * focused and scrolled to. getArticles stores an optional time zone from the plug-in parameter,
 * and every later calendar read uses it.
 */
package com.cybetec.plugin;

import android.text.TextUtils;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.util.Utils;
import com.cybetec.util.parser.ParseUtils;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.sourceforge.zmanim.hebrewcalendar.HebrewDateFormatter;
import net.sourceforge.zmanim.hebrewcalendar.JewishCalendar;

public class GMPlugInRadio2000Live extends GMPlugIn
{
	private TimeZone mTimeZone;
	
	@Override
	public GetArticlesResult getArticles(Article parentArticle)
	{
		mTimeZone = null;
		if (parentArticle.m.plugInParameter != null)
		{
			try
			{
				// TimeZone.getTimeZone returns GMT for an unknown id rather than throwing.
				mTimeZone = TimeZone.getTimeZone(parentArticle.m.plugInParameter);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		Data data = getCurrentData();
		
		// Update the Hebrew date field
		updateHebrewDate();
		
		List<Data> datas = Utils.createList(new Data[]{data});
		GetArticlesResult result = new GetArticlesResult(datas);
		
		return result;
	}
	
	
	public void updateHebrewDate()
	{
		// Builds the Jewish calendar date from the current instant in the chosen zone;
		// setHebrewFormat(true) makes the formatter output Hebrew letters.
		JewishCalendar jc = new JewishCalendar(getCalendar());
		HebrewDateFormatter df = new HebrewDateFormatter();
		df.setHebrewFormat(true);
		String hebrewDate = df.format(jc);
		
		// Host time zone would be already used by plugin. No need to set HebrewDateFormatter's TimeZone
		FieldManager.getInstance().getCommonField(FieldName.HEBREW_DATE).setValue(hebrewDate);
	}
	
	private Calendar getCalendar()
	{
		Calendar cal = mTimeZone != null ? Calendar.getInstance(mTimeZone) : Calendar.getInstance();
		return cal;
	}
	
	private int getDayOfWeek()
	{
		int day = getCalendar().get(Calendar.DAY_OF_WEEK);
		return day;
	}
	
	private Data getCurrentData()
	{
		int dayOfWeek = getDayOfWeek();
		Data data = null;
		
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so on a Sunday this looks up
		// "!Playlist-1".
		Data playlist = mTemplate.getDataByBaseId(String.format("!Playlist-%d", dayOfWeek));
		
		if (playlist != null)
		{
			List<Data> slots = mTemplate.getChildArticles(playlist.id);
			
			int curHour = getCalendar().get(Calendar.HOUR_OF_DAY);
			int curMin = getCalendar().get(Calendar.MINUTE);
			
			for (Data slot : slots)
			{
				String dateRange = slot.getTagValue(8);
				if (dateRange == null)
					continue;
				
				String comps[] = dateRange.split("-");
				
				// Start time
				String start[] = comps[0].trim().split(":");
				int sh = ParseUtils.parseInteger(start[0], 0);
				int sm = ParseUtils.parseInteger(start[1], 0);
				
				// End time
				String end[] = comps[1].trim().split(":");
				int eh = ParseUtils.parseInteger(end[0], 0);
				int em = ParseUtils.parseInteger(end[1], 0);
				
				boolean match = false;
				// When the end hour is earlier than the start hour, the range crosses midnight and
				// is checked in two halves. For "22:00-02:00" at 23:15, the 22:00-24:00 half
				// matches.
				if (eh >= sh)
				{
					match = isTimeBetween(curHour, curMin, sh, sm, eh, em);
				}
				else
				{
					match = isTimeBetween(curHour, curMin, sh, sm, 24, 0) || isTimeBetween(curHour, curMin, 0, 0, eh, em);
				}
				
				if (match)
				{
					data = slot;
					break;
				}
			}
		}
		
		return data;
	}
	
	@Override
	public void action(String articleId, String parameter, int button)
	{
		// Parameter 1 opens page 10005 and saves a scroll position for it, keyed by this article
		// and today's day number.
		if (ParseUtils.parseInteger(parameter, 0) == 1)
		{
			final int newPageId = 10005;
			getUI().openPage(newPageId, articleId);
			saveScroll(newPageId, 0x213B31, articleId, getDayOfWeek());
		}
	}
	
	@Override
	public boolean isButtonFocused(String articleId, String parameter)
	{
		// Parameter 2 focuses the button of the slot that is currently on air.
		if (ParseUtils.parseInteger(parameter, 0) ==  2)
		{
			Data data = getCurrentData();
			if (data != null && TextUtils.equals(data.id, articleId))
				return true;
		}
		return false;
	}
	
	private boolean isTimeBetween(int curHour, int curMin, int sh, int sm, int eh, int em)
	{
		// The start is inclusive and the end exclusive: for "10:00-11:00", 10:00 matches and 11:00
		// does not.
		return (curHour > sh || (curHour == sh && curMin >= sm)) && (curHour < eh || (curHour == eh && curMin < em));
	}
	
	@Override
	public boolean overrideClickFocus()
	{
		return true;
	}
	
	@Override
	public boolean scrollToFocused(String parentId, boolean ignorePosition)
	{
		return true;
	}
}
