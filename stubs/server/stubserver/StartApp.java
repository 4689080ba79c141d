/*
 * The app's start, with Robolectric as its host (Host stands in for the device): brings up the stub
 * server, lets Robolectric create HctApplication and the launcher activity that the manifest names, runs
 * the app in real time, and prints each screen the app reaches with the text it shows. It does the
 * host's part only: nothing is tapped or typed.
 * Run (README): mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubserver;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/** How long the app may stay on one screen before the run ends there (the splash waits 10 s). */
	private static final long QUIET_MILLIS = Long.getLong("start.quiet.seconds", 12) * 1000;

	@Test
	public void start() throws Exception {
		Host host = Host.launch();
		Activity shown = null;
		long quietSince = 0;
		while (shown != host.current() || System.currentTimeMillis() - quietSince < QUIET_MILLIS) {
			if (shown != host.current()) {
				shown = host.current();
				quietSince = System.currentTimeMillis();
				System.out.println("Screen: " + shown.getClass().getSimpleName() + host.text());
			}
			host.step();
		}
		System.out.println("The app stays on " + shown.getClass().getSimpleName() + ".");
	}
}
