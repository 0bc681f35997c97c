/*
 * Starts the app as a test and keeps its server up for a set time, draining the main looper every
 * 100 ms so queued work still runs, then takes the activity through pause, stop and destroy.
 */
package fr.dornerix.jembe.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its manifest declares it, with Robolectric as the host, and keeps it serving
 * for -Djembe.seconds=N seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class JembeLauncher {

	@Test
	public void run() throws InterruptedException {
		ActivityController<JembeActivityImpl> controller = Robolectric.buildActivity(JembeActivityImpl.class).setup();
		System.out.println("Jembe serving http://localhost:" + controller.get().port + "/");
		// jembe.seconds defaults to 0, so without the property the loop never runs and the app
		// shuts down at once.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("jembe.seconds", 0);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		controller.pause().stop().destroy();
	}
}
