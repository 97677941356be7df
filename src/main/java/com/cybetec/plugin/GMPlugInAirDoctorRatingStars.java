/*
 * Stores a star rating as one integer and lights each star button whose number is at or below it.
 * Pressing a star stores that star's number and refreshes the whole UI only when the value
 * changes. setRating and getRating read and write the same field without a refresh.
 */
package com.cybetec.plugin;

import com.cybetec.model.template.article.Article;
import com.cybetec.util.parser.ParseUtils;

public class GMPlugInAirDoctorRatingStars extends GMPlugIn {

    int currentValue;

    @Override public GetArticlesResult getArticles(Article parentArticle) {
        return null;
    }

    @Override public void action(String articleId, String plugInParameter, int actionId) {
        int val = ParseUtils.parseInteger(plugInParameter, 1);
        if (val != currentValue) {
            currentValue = val;
            getUI().refreshAll();
        }
    }

    @Override public boolean isButtonFocused(String articleId, String plugInParameter) {
        int val = ParseUtils.parseInteger(plugInParameter, 1);
        // With a rating of 3, stars 1 to 3 report focused and stars 4 and 5 do not; at the initial
        // 0 no star is lit.
        return val <= currentValue;
    }

    @Override public boolean isDataPlugin() {
        return false;
    }

    @Override public boolean overrideClickFocus() {
        return true;
    }

    public void setRating(int rating) {
        currentValue = rating;
    }

    public int getRating() {
        return currentValue;
    }
}
