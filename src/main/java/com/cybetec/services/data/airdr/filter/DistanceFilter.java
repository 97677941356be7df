/*
 * Passes the active check and reset on to the distance slider plug-in, which is taken from
 * ExternalManagers when the filter is built, and hands that plug-in out for callers that drive it
 * directly.
 */
package com.cybetec.services.data.airdr.filter;

import com.cybetec.plugin.GMPlugInAirDoctorDistanceSlider;
import com.cybetec.services.data.ExternalManagers;

public class DistanceFilter extends BaseFilter {
    private final GMPlugInAirDoctorDistanceSlider plugin = ExternalManagers.getPlugIn(GMPlugInAirDoctorDistanceSlider.class, true);

    @Override
    public boolean isEnabled() {
        return plugin.isEnabled();
    }

    @Override
    public void reset() {
        plugin.reset();
    }

    public GMPlugInAirDoctorDistanceSlider getPlugin() {
        return plugin;
    }

    @Override
    public int getTitleIndex() {
        return 1;
    }
}
