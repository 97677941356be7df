/*
 * Passes the active check and reset on to the star-rating plug-in, which is taken from
 * ExternalManagers when the filter is built, and hands that plug-in out through getPlugin for
 * direct use.
 */
package com.cybetec.services.data.airdr.filter;

import com.cybetec.plugin.GMPlugInAirDoctorFilterStars;
import com.cybetec.services.data.ExternalManagers;

public class RatingFilter extends BaseFilter {
    private final GMPlugInAirDoctorFilterStars plugin = ExternalManagers.getPlugIn(GMPlugInAirDoctorFilterStars.class, true);

    @Override
    public boolean isEnabled() {
        return plugin.isEnabled();
    }

    @Override
    public void reset() {
        plugin.reset();
    }

    public GMPlugInAirDoctorFilterStars getPlugin() {
        return plugin;
    }

    @Override
    public int getTitleIndex() {
        return 5;
    }
}
