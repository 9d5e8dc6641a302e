// Stand-in for the Crashlytics kit (crash reporting is not served here): a kit that records nothing.
package com.crashlytics.android;

public class Crashlytics {
}
