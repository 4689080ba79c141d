// Stand-in for the JPush (JiGuang push) Android SDK's cn.jpush.android.api.JPushInterface.
package cn.jpush.android.api;

import java.util.Set;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Entry point of the push service: starts it, registers the device's alias and tags, and names
 * the extras a push notification carries. This stand-in has no push server; it keeps the alias
 * last registered so it can be read back.
 */
public final class JPushInterface {

	/** Bundle key of a notification's text. */
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

	/** Bundle key of a notification's title. */
	public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";

	private static final String TAG = "JPush";

	private static boolean sDebug;
	private static String sAlias;

	private JPushInterface() {
	}

	/**
	 * Turns the SDK's log output on or off.
	 */
	public static void setDebugMode(boolean debug) {
		sDebug = debug;
	}

	/**
	 * Starts the push service; calling it again does no harm.
	 */
	public static void init(Context context) {
		// This only logs; the JPush SDK starts its push service here.
		if (sDebug) {
			Log.d(TAG, "init " + context.getPackageName());
		}
	}

	/**
	 * Statistics hook for an activity coming to the front.
	 */
	public static void onResume(Context context) {
		if (sDebug) {
			Log.d(TAG, "onResume " + context.getClass().getName());
		}
	}

	/**
	 * Statistics hook for an activity leaving the front.
	 */
	public static void onPause(Context context) {
		if (sDebug) {
			Log.d(TAG, "onPause " + context.getClass().getName());
		}
	}

	/**
	 * Registers the alias and tags this device receives pushes for, replacing earlier ones, and
	 * reports the result to the callback later on the main thread.
	 */
	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
			final TagAliasCallback callback) {
		sAlias = alias;
		if (sDebug) {
			Log.d(TAG, "setAliasAndTags " + alias + " " + tags);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// This always reports 0 without contacting a server; the JPush SDK passes on the
				// server's result, which may be an error code.
				callback.gotResult(0, alias, tags);
			}
		});
	}

	/**
	 * The alias last registered, or null before any registration.
	 */
	public static String getAlias() {
		return sAlias;
	}
}
