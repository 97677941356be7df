/* Stand-in for net.sourceforge.zmanim's HebrewDateFormatter; hands on to the served com.kosherjava.zmanim package. */
package net.sourceforge.zmanim.hebrewcalendar;

/**
 * Writes a Jewish date as text, through com.kosherjava.zmanim.
 */
public class HebrewDateFormatter {
    private final com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter mFormatter =
            new com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter();

    /** True writes the date in Hebrew letters, false in transliterated English. */
    public void setHebrewFormat(boolean hebrewFormat) {
        mFormatter.setHebrewFormat(hebrewFormat);
    }

    public String format(JewishCalendar calendar) {
        return mFormatter.format(calendar.mCalendar);
    }
}
