// Stands in for the Flurry analytics SDK (not available here): events are written to the log only.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	public static void logEvent(final String eventId, final Map<String, String> parameters) {
		Log.i("FlurryAgent", eventId + " " + parameters);
	}
}
