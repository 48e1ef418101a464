/*
 * An Application subclass whose sendAnalytics hands each page name straight to PageTracker.send.
 */
package com.obvevo.germandatingsite;

import android.app.Application;

import analytics.PageTracker;

public class AnalyticsApplication extends Application {

    public void sendAnalytics(String page) {
        PageTracker.send(page);
    }
}
