/*
 * Lists known build flavours, each tied to a flavour string, and isCurrent compares that string
 * with BuildConfig.FLAVOR to tell whether this build is that flavour.
 */
package com.cybetec;

public enum BuildFlavor {
    GAIA_READER("gaiareader"),
    AIR_DOCTOR("airdoctor"),
    LIVE_TIME("livetime"),
    SPORT_1("sport1");

    private final String name;

    BuildFlavor(String name) {
        this.name = name;
    }

    public boolean isCurrent() {
        return BuildConfig.FLAVOR.equals(name);
    }
}
