// Stand-in for the Umeng analytics SDK's com.umeng.analytics.MobclickAgent.
package com.umeng.analytics;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

/**
 * Usage statistics: page visits and named events. This stand-in sends nothing and only logs what
 * would be reported.
 */
public final class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	/** Start times of the timed events now running, by event id. */
	private static final Map<String, Long> sEventStarts = new HashMap<String, Long>();

	private MobclickAgent() {
	}

	/**
	 * Reports that the given screen came to the front.
	 */
	public static void onResume(Context context) {
		Log.d(TAG, "resume " + context.getClass().getName());
	}

	/**
	 * Reports that the given screen left the front.
	 */
	public static void onPause(Context context) {
		Log.d(TAG, "pause " + context.getClass().getName());
	}

	/**
	 * Counts one occurrence of the event.
	 */
	public static void onEvent(Context context, String eventId) {
		Log.d(TAG, "event " + eventId);
	}

	/**
	 * Starts timing the event.
	 */
	public static synchronized void onEventBegin(Context context, String eventId) {
		sEventStarts.put(eventId, SystemClock.elapsedRealtime());
	}

	/**
	 * Ends timing the event and reports how long it took; an event never begun is ignored.
	 */
	public static synchronized void onEventEnd(Context context, String eventId) {
		Long start = sEventStarts.remove(eventId);
		if (start != null) {
			Log.d(TAG, "event " + eventId + " took " + (SystemClock.elapsedRealtime() - start) + " ms");
		}
	}
}
