/*
 * Maps each analytics backend to the provider class that AnalyticsService builds through a
 * constructor taking one String.
 */
package com.selnevan.ello.analytics;

import com.selnevan.ello.analytics.impl.AnalyticsFlurry;
import com.selnevan.ello.analytics.impl.AnalyticsGoogle;

public enum AnalyticsType
{
    GOOGLE(AnalyticsGoogle.class)
    ,FLURRY(AnalyticsFlurry.class);

    private Class<?> eventLoggerClass;

    private AnalyticsType(Class<?> clazz)
    {
        eventLoggerClass = clazz;
    }

    public Class<?> getEventLoggerClass()
    {
        return eventLoggerClass;
    }
}
