/*
 * Keeps a saved minimum-rating threshold that the star buttons set and pass() applies; the default
 * of 1 is the value isEnabled treats as the filter being off.
 */
package com.cybetec.plugin;

import com.cybetec.model.template.article.Article;
import com.cybetec.util.parser.ParseUtils;

public class GMPlugInAirDoctorFilterStars extends GMPlugIn {

    private static final int DEFAULT = 1;

    private int currentValue;

    public GMPlugInAirDoctorFilterStars() {
        currentValue = getPrefs().getInt(formatPrefKey("value"), DEFAULT);
    }

    @Override
    public boolean overrideClickFocus() {
        return true;
    }

    @Override
    public boolean isDataPlugin() {
        return false;
    }

    /**
     * Stars up to the threshold are lit: with 3 stored, buttons 1 to 3 are focused. An id that
     * doesn't parse counts as button 1.
     */
    @Override
    public boolean isButtonFocused(String panelBaseId, String buttonId) {
        int num = ParseUtils.parseInteger(buttonId, DEFAULT);
        return (num <= currentValue);
    }

    @Override
    public GetArticlesResult getArticles(Article article) {
        return null;
    }

    /**
     * Clicking the current threshold again does nothing; any other button saves its number and
     * refreshes the UI.
     */
    @Override
    public void action(String panelBaseId, String buttonId, int pageId) {
        int num = ParseUtils.parseInteger(buttonId, DEFAULT);
        if (num != currentValue) {
            setValue(num);
            getUI().refreshAll();
        }
    }

    /**
     * Ratings below the threshold fail, so a negative rating fails even at the default.
     */
    public boolean pass(float rating) {
        return rating >= currentValue;
    }

    private void setValue(int val) {
        currentValue = val;
        getPrefs().edit().putInt(formatPrefKey("value"), currentValue).commit();
    }

    public void reset() {
        setValue(DEFAULT);
    }

    public boolean isEnabled() {
        return currentValue != DEFAULT;
    }

}
