/*
 * Robolectric as the app's host, standing in for the device: launches the app from its manifest, runs
 * the main looper in step with real time (the app's threads sleep and call the stub server for real),
 * and does what the system does between screens: it creates each activity and service the app starts,
 * keeps the back stack, hands results back, lets started or bound services run, and hands intents for
 * other apps over (a test answers for such an app). The start
 * (StartApp) and the tests drive the app through it; a test then acts as the user on the current screen.
 */
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

public class Host {
	private static final long STEP_MILLIS = 20;
	/** How long a wait for a screen or a condition may take before it fails. */
	private static final long WAIT_MILLIS = 30000;

	public final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** The intents the app handed to other apps (a browser, the package installer...), in order. */
	public final List<Intent> outside = new ArrayList<>();
	/** The request code each of those intents was sent with (-1: no result asked for). */
	private final List<Integer> outsideRequestCodes = new ArrayList<>();
	private int startId;

	/**
	 * The device's external storage: one folder for the whole run, as a device's stays where it is (the
	 * app keeps its path in a constant); each test starts it empty.
	 */
	private static final File STORAGE = new File(System.getProperty("java.io.tmpdir"),
			"green-service-storage-" + ProcessHandle.current().pid());
	private static Application storageOwner;

	/** Brings up the stub server, gets the declared services ready for binding, and starts the launcher activity. */
	public static Host launch() throws Exception {
		return launch(null);
	}

	/** The same, with extras in the launcher's intent, as a tapped push notification gives (may be null). */
	public static Host launch(Bundle extras) throws Exception {
		StubServer.start();
		Host host = new Host();
		if (storageOwner != host.app) {
			storageOwner = host.app;
			delete(STORAGE);
		}
		STORAGE.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CardSlot.card = null;
		for (ServiceInfo info : host.app.getPackageManager()
				.getPackageInfo(host.app.getPackageName(), PackageManager.GET_SERVICES).services) {
			host.service(new ComponentName(info.packageName, info.name));
		}
		Intent start = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		if (extras != null) {
			start.putExtras(extras);
		}
		host.open(start, -1);
		return host;
	}

	/**
	 * Puts an empty removable card in the device, mounted, and returns its root: the app sees it as a second
	 * storage volume.
	 */
	public File insertCard() {
		File card = new File(STORAGE.getPath() + "-card");
		delete(card);
		CardSlot.card = card;
		File folder = CardSlot.appFolder(null);
		folder.mkdirs();
		ShadowEnvironment.setExternalStorageRemovable(folder, true);
		ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
		return card;
	}

	/** The screen on top. */
	public Activity current() {
		return stack.get(stack.size() - 1).get();
	}

	/** Runs the app for that long, following the screens it opens and closes. */
	public void run(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
		}
	}

	/** Runs the app until the screen on top is of that class, and returns it. */
	public <T extends Activity> T waitFor(Class<T> screen) throws Exception {
		waitUntil(() -> screen.isInstance(current()), "screen " + screen.getSimpleName() + " (now "
				+ current().getClass().getSimpleName() + ")");
		return screen.cast(current());
	}

	/** A condition the app is to reach while it runs. */
	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Runs the app until the condition holds. */
	public void waitUntil(Condition condition, String what) throws Exception {
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app did not reach " + what + "; it shows: " + text());
			}
			step();
		}
	}

	/** The view of that id on the current screen. */
	public View view(int id) {
		View view = current().findViewById(id);
		if (view == null) {
			throw new AssertionError("no view " + id + " on " + current().getClass().getSimpleName());
		}
		return view;
	}

	/** Taps a view of the current screen, as the user would. */
	public void click(int id) throws Exception {
		view(id).performClick();
		step();
	}

	/** Types into a text field of the current screen. */
	public void type(int id, String text) throws Exception {
		((TextView) view(id)).setText(text);
		step();
	}

	/** Presses the back key: its down and up go to the screen, as a device sends them (onKeyDown sees it first). */
	public void back() throws Exception {
		current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		step();
	}

	/** The text the current screen shows, one visible text view a line. */
	public String text() {
		StringBuilder text = new StringBuilder();
		collectText(current().getWindow().getDecorView(), text);
		return text.toString();
	}

	/** The running service of that class, created as the system would. */
	public <T extends Service> T service(Class<T> type) {
		return type.cast(service(new ComponentName(app, type)).get());
	}

	/** One step of the device: the looper's due work, then the screens and services the app asked for. */
	public void step() throws Exception {
		Thread.sleep(STEP_MILLIS);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			service(component(started)).withIntent(started).startCommand(0, ++startId);
		}
		Intent stopped;
		while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
			// A stopped service is destroyed here even while connections are bound to it; on a
			// device a service bound with BIND_AUTO_CREATE keeps running until they unbind.
			ServiceController<? extends Service> controller = services.remove(component(stopped).getClassName());
			if (controller != null) {
				controller.destroy();
			}
		}
		IntentForResult next;
		while ((next = shadowOf(current()).getNextStartedActivityForResult()) != null) {
			open(next.intent, next.requestCode);
		}
		// A root screen that finishes stays on the stack and stays current here, while on a device
		// its task would end.
		while (stack.size() > 1 && current().isFinishing()) {
			close();
		}
	}

	/**
	 * The other app that took the last of the outside intents finishes with that result (a picked photo, a call
	 * that ends): the screen that sent the intent, which stood behind that app, comes back to the front and gets
	 * the result first if it asked for one.
	 */
	public void answer(int resultCode, Intent data) throws Exception {
		ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
		top.pause().stop();
		if (outsideRequestCodes.get(outsideRequestCodes.size() - 1) >= 0) {
			shadowOf(top.get()).receiveResult(outside.get(outside.size() - 1), resultCode, data);
		}
		top.restart().start().resume();
		step();
	}

	private void open(Intent intent, int requestCode) throws ClassNotFoundException {
		ResolveInfo info = intent.getComponent() != null ? null : app.getPackageManager().resolveActivity(intent, 0);
		if (intent.getComponent() == null && (info == null || !info.activityInfo.packageName.equals(app.getPackageName()))) {
			// Another app's screen: the device hands the intent over and the app stays where it is.
			outside.add(intent);
			// A device would pause and stop the calling screen when another app's screen covers
			// it; here the calling screen stays resumed until answer pauses and stops it.
			outsideRequestCodes.add(requestCode);
			return;
		}
		if (!stack.isEmpty()) {
			// Here the screen below is paused and stopped before the new one is created; on a
			// device it is paused first and stopped only after the new screen has resumed.
			stack.get(stack.size() - 1).pause().stop();
			surfaces(current().getWindow().getDecorView(), false);
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(
				info != null ? info.activityInfo.name : intent.getComponent().getClassName());
		stack.add(Robolectric.buildActivity(screen, intent).setup());
		requestCodes.add(requestCode);
		surfaces(current().getWindow().getDecorView(), true);
		// A screen that finished while the next one opened leaves the stack, as on a device.
		for (int i = stack.size() - 2; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				stack.remove(i).destroy();
				requestCodes.remove(i);
			}
		}
	}

	private void close() {
		ActivityController<? extends Activity> closing = stack.remove(stack.size() - 1);
		int requestCode = requestCodes.remove(requestCodes.size() - 1);
		Activity finished = closing.get();
		// The closing screen is stopped and destroyed before the previous one restarts; on a
		// device the previous screen resumes first, then the closing one stops and is destroyed.
		closing.pause().stop();
		surfaces(finished.getWindow().getDecorView(), false);
		closing.destroy();
		ActivityController<? extends Activity> previous = stack.get(stack.size() - 1);
		// The result comes before restart and start here; on a device onActivityResult comes after
		// onStart, just before onResume.
		if (requestCode >= 0) {
			shadowOf(previous.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
					shadowOf(finished).getResultIntent());
		}
		previous.restart().start().resume();
		surfaces(previous.get().getWindow().getDecorView(), true);
	}

	/** A shown screen gets its surfaces (a camera preview's, say), and a hidden one loses them, as on a device. */
	private static void surfaces(View view, boolean created) {
		if (view instanceof SurfaceView) {
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
				if (created) {
					callback.surfaceCreated(holder);
				} else {
					callback.surfaceDestroyed(holder);
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				surfaces(((ViewGroup) view).getChildAt(i), created);
			}
		}
	}

	private ServiceController<? extends Service> service(ComponentName component) {
		ServiceController<? extends Service> controller = services.get(component.getClassName());
		if (controller == null) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
				controller = Robolectric.buildService(type).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(component.getClassName(), controller);
			Intent bind = new Intent().setComponent(component);
			// Each declared service is created and bound once, at launch, and onBind gets a bare
			// component intent; a device creates a service only when it is started or bound, and
			// passes the binding intent.
			IBinder binder = controller.get().onBind(bind);
			if (binder != null) {
				// Keyed by the intent, so each service's binder goes to the connections that name that service.
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, binder);
			}
		}
		return controller;
	}

	/** The component an intent names, or the one its action resolves to. */
	private ComponentName component(Intent intent) {
		if (intent.getComponent() != null) {
			return intent.getComponent();
		}
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	private static void collectText(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
