/*
 * Contract every filter implements: an active check, a reset, and a title index.
 */
package com.cybetec.services.data.airdr.filter;

public abstract class BaseFilter {
    public abstract boolean isEnabled();
    public abstract void reset();
    public abstract int getTitleIndex();
}
