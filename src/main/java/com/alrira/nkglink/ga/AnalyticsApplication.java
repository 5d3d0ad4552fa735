/*
 * Application subclass that creates a single Google Analytics Tracker on the first
 * getDefaultTracker call; the method is synchronized, so concurrent callers all receive that same
 * instance.
 */
package com.alrira.nkglink.ga;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
	private Tracker mTracker;

	synchronized public Tracker getDefaultTracker() {
		if(mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker("YOUR_TRACKING_ID");

		}
		return mTracker;
	}
}
