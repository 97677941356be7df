/*
 * Binds day-of-week toggle buttons to one availability item, found by data id through the
 * AirDoctorManager, with the day number taken from the plug-in parameter. isButtonFocused reports
 * whether the item contains that day, and action toggles the day and refreshes the page.
 */
package com.cybetec.plugin;

import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.availability.AvailabilitySingleItem;
import com.cybetec.util.parser.ParseUtils;

public class GMPlugInAirDoctorAvailabilityDOW extends GMPlugIn {
    @Override
    public GetArticlesResult getArticles(Article shelfArticle) {
        return null;
    }

    @Override
    public boolean isDataPlugin() {
        return false;
    }

    @Override
    public boolean isButtonFocused(String dataId, String plugInParameters) {
        AirDoctorManager airDoctor = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        AvailabilitySingleItem singleAvailability = airDoctor.getAvailabilityItem(dataId);
        if (singleAvailability != null) {
            int dayOfWeek = ParseUtils.parseInteger(plugInParameters, 0);
            // Only values under 8 reach the item. An unparsable parameter becomes 0, which also
            // passes this check.
            if (dayOfWeek < 8) {
                return singleAvailability.containsDay(dayOfWeek);
            }
        }

        return false;
    }

    @Override
    public void action(String dataId, String plugInParameters, int nPageID) {
        AirDoctorManager airDoctor = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        AvailabilitySingleItem singleAvailability = airDoctor.getAvailabilityItem(dataId);
        if (singleAvailability != null) {
            int dayOfWeek = ParseUtils.parseInteger(plugInParameters, 0);
            if (dayOfWeek < 8) {
                singleAvailability.toggleDay(dayOfWeek);
            }
            // Refreshes whenever the item exists, even when the day was out of range and nothing
            // was toggled.
            getUI().refreshOpenedPage();
        }
    }

}
