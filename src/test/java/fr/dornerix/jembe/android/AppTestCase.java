/*
 * Base for the Robolectric tests. start runs the activity through setup and fetches the object the
 * WebView exposes as jembeJs; subclasses then call execute on it and poll its pending messages
 * with await, or reach the app's local HTTP server through open and get. Work that other threads
 * post to the main looper only runs when idle drains it, which until and await do between short
 * sleeps. After each test, resetStatics ends a live activity and clears the statics that would
 * carry one test's app, crash reporter and database connectors into the next.
 */
package fr.dornerix.jembe.android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import fr.dornerix.jembe.android.js.JsHandler;
import fr.dornerix.jembe.android.js.action.DbAction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app through its manifest, as the host does, and resets after each test the statics
 * that outlive one Robolectric test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected ActivityController<JembeActivityImpl> controller;
	protected JembeActivityImpl activity;
	protected JsHandler bridge;

	protected JembeActivityImpl start(Intent intent) {
		controller = Robolectric.buildActivity(JembeActivityImpl.class, intent).setup();
		activity = controller.get();
		bridge = (JsHandler) shadowOf(activity.mWebView).getJavascriptInterface("jembeJs");
		return activity;
	}

	@After
	public void resetStatics() throws Exception {
		// Only a started activity that is not yet destroyed is taken through pause, stop and
		// destroy, so tests that end the lifecycle themselves are left alone.
		if (controller != null && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		// These statics outlive a test, so they are cleared by reflection; a later test would
		// otherwise see the previous application, data or open connectors.
		field(ACRA.class, "mApplication").set(null, null);
		JembeData.instance = null;
		((Map<?, ?>) field(DbAction.class, "connectors").get(null)).clear();
	}

	/**
	 * Looks up a declared field, private ones included, and makes it accessible; it serves both
	 * static fields and fields of objects the tests inspect.
	 */
	static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; fails after 10 s. */
	protected static void until(BooleanSupplier condition) throws InterruptedException {
		// Each of the 200 rounds drains the looper and then sleeps 50 ms, giving background
		// threads time to post their results before the next drain.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Runs a page call on the bridge, as jembeJs.execute(type, id, json). */
	protected void execute(String type, String id, String json) {
		bridge.execute(type, id, json);
	}

	/**
	 * Idles the main looper until the bridge has queued a message whose method starts with the
	 * given text, and gives it; fails after 10 s.
	 */
	protected JSONObject await(String method) throws Exception {
		// Each round drains the looper and reparses the whole pending-message array; the first
		// message in queue order whose method starts with the prefix is returned.
		for (int i = 0; i < 200; i++) {
			idle();
			JSONArray messages = new JSONArray(bridge.getPendingMessages());
			for (int m = 0; m < messages.length(); m++) {
				if (messages.getJSONObject(m).getString("method").startsWith(method)) {
					return messages.getJSONObject(m);
				}
			}
			Thread.sleep(50);
		}
		fail("no message " + method);
		// fail throws, so this return is never reached.
		return null;
	}

	/** Opens a page of the app's own server. */
	protected HttpURLConnection open(String path) throws Exception {
		return (HttpURLConnection) new URL(home() + path.substring(1)).openConnection();
	}

	protected String home() {
		return "http://localhost:" + activity.port + "/";
	}

	protected String get(String path) throws Exception {
		return body(open(path));
	}

	protected static String body(HttpURLConnection connection) throws IOException {
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	protected static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	protected static String index() throws IOException {
		return read(new File("src/main/assets/web/index.html"));
	}
}
