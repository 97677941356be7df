/*
 * Passes the active check and reset on to the languages plug-in, which is fetched from
 * ExternalManagers when the filter is built, and hands that plug-in out through getPlugin for
 * callers that work with it directly.
 */
package com.cybetec.services.data.airdr.filter;

import com.cybetec.plugin.GMPlugInAirDoctorLanguages;
import com.cybetec.services.data.ExternalManagers;

public class LanguageFilter extends BaseFilter {
    private final GMPlugInAirDoctorLanguages plugin = ExternalManagers.getPlugIn(GMPlugInAirDoctorLanguages.class);

    @Override
    public boolean isEnabled() {
        return plugin.isEnabled();
    }

    @Override
    public void reset() {
        plugin.reset();
    }

    public GMPlugInAirDoctorLanguages getPlugin() {
        return plugin;
    }

    @Override
    public int getTitleIndex() {
        return 3;
    }
}
