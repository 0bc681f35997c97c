/*
 * Each test drives one plugin through execute and checks its effect on Robolectric's shadow
 * services or its reply through await. Work the plugins finish later is waited for with until.
 * notify builds an alert payload for a given notification id, with an optional flag.
 */
package fr.dornerix.jembe.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.webkit.WebSettings;

import fr.dornerix.jembe.android.js.BuilderFactory;
import fr.dornerix.jembe.android.js.action.DbAction;
import fr.dornerix.jembe.android.js.action.db.DbConnector;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

/** Each plugin as the page runs it, through the started app's jembeJs bridge. */
public class PluginsTest extends AppTestCase {

	NotificationManager notifications;

	@Before
	public void startApp() {
		start(null);
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * notify(7, "remove") adds ,"flag":"remove" after notificationId "7"; with a null flag no flag
	 * key is written.
	 */
	static String notify(int id, String flag) {
		return "{\"type\":\"notify\",\"tickerText\":\"t\",\"contentTitle\":\"T\",\"contentText\":\"C\",\"notificationId\":\""
				+ id + "\"" + (flag == null ? "" : ",\"flag\":\"" + flag + "\"") + "}";
	}

	@Test
	public void dbRunsStatementsAndQueriesThenCloses() throws Exception {
		// maxSize sets the database's maximum size, checked below through the connector's private
		// field; a statement that is not a query answers result 1.
		execute("db", "d1", "{\"dbName\":\"notes\",\"maxSize\":\"1048576\",\"sql\":\"create table note(id integer, text text)\"}");
		assertEquals("[{\"result\":\"1\"}]", await("onSuccess").getString("data"));
		assertTrue(activity.getDatabasePath("notes").exists());
		execute("db", "d2", "{\"dbName\":\"notes\",\"sql\":\"insert into note values(1, 'hi')\"}");
		await("onSuccess");
		execute("db", "d3", "{\"dbName\":\"notes\",\"sql\":\"select * from note\"}");
		// Rows come back as objects mapping column name to value, every value a string, so id 1
		// reads "1".
		assertEquals("[{\"id\":\"1\",\"text\":\"hi\"}]", await("onSuccess").getString("data"));
		execute("db", "d5", "{\"dbName\":\"notes\",\"sql\":\"bad\"}");
		await("onError");
		// the failed statement left no transaction open
		execute("db", "d6", "{\"dbName\":\"notes\",\"sql\":\"insert into note values(2, 'ho')\"}");
		await("onSuccess");
		// A select with a leading space still returns rows.
		execute("db", "d7", "{\"dbName\":\"notes\",\"sql\":\" select text from note\"}");
		assertEquals("[{\"text\":\"hi\"},{\"text\":\"ho\"}]", await("onSuccess").getString("data"));

		// Connectors are kept per database name in a static map, which AppTestCase clears after
		// each test.
		Object connector = ((Map<?, ?>) field(DbAction.class, "connectors").get(null)).get("notes");
		SQLiteDatabase db = (SQLiteDatabase) field(DbConnector.class, "db").get(connector);
		assertEquals(1048576, db.getMaximumSize());
		execute("db", "d4", "{\"dbName\":\"notes\",\"action\":\"close\"}");
		// The close is waited for rather than asserted at once.
		until(() -> !db.isOpen());
	}

	@Test
	public void alertVibratesNotifiesAndAnswersTheButtonIndex() throws Exception {
		execute("alert", "a1", "{\"type\":\"vibration\"}");
		// A vibration alert vibrates for 300 ms.
		assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		execute("alert", "a2", notify(7, null));
		assertNotNull(shadowOf(notifications).getNotification(7));
		// The remove flag cancels the notification with the same id.
		execute("alert", "a3", notify(7, "remove"));
		assertNull(shadowOf(notifications).getNotification(7));

		// Buttons are split on |, and the reply is the index of the clicked one: clicking the
		// negative button answers 1.
		execute("alert", "a4", "{\"type\":\"show\",\"title\":\"Q\",\"buttons\":\"Yes|No\"}");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("1", await("onSuccess").getString("data"));
	}

	@Test
	public void notificationPluginPosts() {
		// The notification type reuses the alert builder, so an alert payload posts a
		// notification.
		execute("notification", "n", notify(9, "service"));
		assertNotNull(shadowOf(notifications).getNotification(9));
	}

	@Test
	public void settingSwitchesZoom() throws Exception {
		WebSettings settings = activity.mWebView.getSettings();
		execute("setting", "s1", "{\"param\":\"zoom\",\"value\":\"disable\"}");
		// Both zoom flags must change before the test goes on, so it waits for them together.
		until(() -> !settings.getBuiltInZoomControls() && !settings.supportZoom());
		execute("setting", "s2", "{\"param\":\"zoom\",\"value\":\"enable\"}");
		until(() -> settings.getBuiltInZoomControls() && settings.supportZoom());
	}

	@Test
	public void controlListensToKeysAndQuits() throws Exception {
		// listenKey registers a listener for key 29; without preventDefault the key is not
		// consumed, and the page is told through keyPressed.
		execute("control", "c1", "{\"action\":\"listenKey\",\"key\":\"29\"}");
		until(() -> activity.keyListeners.containsKey(29));
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 29)));
		await("javascript:jembe.control.keyPressed('29')");

		// preventDefault makes the activity consume key 30.
		execute("control", "c2", "{\"action\":\"listenKey\",\"key\":\"30\",\"preventDefault\":\"true\"}");
		until(() -> activity.keyListeners.containsKey(30));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 30)));

		execute("alert", "c3", notify(5, null));
		// quit finishes the activity and removes the notification posted just before.
		execute("control", "c4", "{\"action\":\"quit\"}");
		until(() -> activity.isFinishing());
		assertNull(shadowOf(notifications).getNotification(5));
	}

	@Test
	public void filesystemDeletesUnderJembedocsButRefusesParentSegments() throws Exception {
		File kept = new File(activity.getFilesDir(), "kept.txt");
		File gone = new File(activity.getFilesDir(), "gone.txt");
		assertTrue(kept.createNewFile() && gone.createNewFile());
		// A src containing .. is refused. The valid delete is waited for, then a short sleep gives
		// the refused call time to act before kept.txt is checked.
		execute("filesystem", "f1", "{\"type\":\"delete\",\"dir\":\"jembedocs/sub\",\"src\":\"../kept.txt\"}");
		execute("filesystem", "f2", "{\"type\":\"delete\",\"dir\":\"jembedocs\",\"src\":\"gone.txt\"}");
		until(() -> !gone.exists());
		Thread.sleep(200);
		assertTrue(kept.exists());
	}

	@Test
	public void accelAnswersSensorEvents() throws Exception {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added to the shadow manager so the plugin finds one to listen to.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		execute("accel", "x", "{}");
		until(() -> !shadowOf(sensors).getListeners().isEmpty());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1.5f, 2, 3}).build());
		JSONObject xyz = new JSONObject(await("onSuccess").getString("data"));
		// The event's three values are reported as x, y and z.
		assertEquals("1.5 2.0 3.0", xyz.getDouble("x") + " " + xyz.getDouble("y") + " " + xyz.getDouble("z"));

		// a second call keeps one listener, and exit stops the sensor
		execute("accel", "x", "{}");
		Thread.sleep(300);
		assertEquals(1, shadowOf(sensors).getListeners().size());
		bridge.exit();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void internetStatusAndTypeFollowTheNetwork() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		// TYPE_WIFI reads as WIFI and TYPE_MOBILE as 3G; with no active network the status is
		// NotReachable and the type No connection.
		assertEquals("Reachable WIFI", bridge.internetStatus() + " " + bridge.internetType());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
		assertEquals("Reachable 3G", bridge.internetStatus() + " " + bridge.internetType());
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals("NotReachable No connection", bridge.internetStatus() + " " + bridge.internetType());

		// The broadcast reaches ConnectionChangeReceiver, whose handler is set once the activity
		// runs, and the page receives statusChanged.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await("javascript:jembe.internet.statusChanged('NotReachable')");
		assertNotNull(BuilderFactory.getBuilder("internet"));
	}

	@Test
	public void dispatchKeepsOneActionPerIdAndIgnoresBadCalls() throws Exception {
		execute("db", "same", "{\"dbName\":\"one\",\"sql\":\"create table t(a)\"}");
		await("onSuccess");
		// the stored action still works on database one
		execute("db", "same", "{\"dbName\":\"two\",\"sql\":\"select * from t\"}");
		assertEquals("[]", await("onSuccess").getString("data"));

		// An unknown type and a body that is not JSON are both dropped without any message.
		execute("nothing", "n1", "{}");
		execute("db", "n2", "not json");
		idle();
		assertEquals("[]", bridge.getPendingMessages());
	}

	@Test
	public void deviceInfo() {
		// The platform name, library version and app version as this build reports them, plus a
		// device id that is not empty.
		assertEquals("android 2.0.4 1.0", bridge.platformName() + " " + bridge.jembeVersion() + " " + bridge.appVersion());
		assertFalse(bridge.UUID().isEmpty());
	}
}
