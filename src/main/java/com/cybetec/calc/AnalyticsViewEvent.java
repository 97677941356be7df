/*
 * Holds an analytics event together with a base article id.
 */
package com.cybetec.calc;

import com.cybetec.model.template.analytics.AnalyticsEventInfo;

public class AnalyticsViewEvent {
    public String baseArticleId;
    public AnalyticsEventInfo event;
}
