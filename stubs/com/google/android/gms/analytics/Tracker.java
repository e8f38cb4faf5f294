/* Stand-in for Google Analytics' Tracker (see GoogleAnalytics in stubs/): it sends nothing. */
package com.google.android.gms.analytics;

public class Tracker {
}
