// Stand-in for Answers' share event (not served here).
package com.crashlytics.android.answers;

public class ShareEvent {
}
