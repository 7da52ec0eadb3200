/*
 * Keeps one analytics Tracker for the whole app, created from the tracking id resource on the
 * first getDefaultTracker call and handed back on every later call.
 */
package com.example.max.stops;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    private Tracker mTracker;

    // Один Tracker на всё приложение
    synchronized public Tracker getDefaultTracker() {
        // The method is synchronized, so two threads making the first call at once cannot both see
        // null and build two trackers.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }
}
