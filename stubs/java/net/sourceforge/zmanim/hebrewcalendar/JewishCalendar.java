/* Stand-in for net.sourceforge.zmanim's JewishCalendar; hands on to the served com.kosherjava.zmanim package. */
package net.sourceforge.zmanim.hebrewcalendar;

import java.util.Calendar;

/**
 * The Jewish date of a civil date, worked out by com.kosherjava.zmanim.
 */
public class JewishCalendar {
    final com.kosherjava.zmanim.hebrewcalendar.JewishCalendar mCalendar;

    public JewishCalendar(Calendar calendar) {
        mCalendar = new com.kosherjava.zmanim.hebrewcalendar.JewishCalendar(calendar);
    }
}
