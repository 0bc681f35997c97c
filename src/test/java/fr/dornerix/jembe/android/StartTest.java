/*
 * Creates the activity without resuming it and checks that the manifest's application class runs
 * and the chosen port is saved in the activity's preferences. It also checks that the WebView
 * loads home() with the jembeJs object, and that the splash dialog shows until the page finishes
 * loading.
 */
package fr.dornerix.jembe.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestCase {

	@Test
	public void startsThroughTheManifestAndServesThePage() throws Exception {
		controller = Robolectric.buildActivity(JembeActivityImpl.class).create();
		activity = controller.get();

		assertTrue(RuntimeEnvironment.getApplication() instanceof JembeApplication);
		assertEquals("fr.dornerix.jembe", activity.getAppId());
		assertEquals(activity.port, activity.getPreferences(0).getInt("localport", 0));
		assertEquals(home(), shadowOf(activity.mWebView).getLastLoadedUrl());
		assertNotNull(shadowOf(activity.mWebView).getJavascriptInterface("jembeJs"));
		assertEquals(index(), get("/"));

		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		// the splash and its loader
		assertEquals(2, ((ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0)).getChildCount());
		// Finishing the load of home() hides the splash once the looper runs.
		shadowOf(activity.mWebView).getWebViewClient().onPageFinished(activity.mWebView, home());
		idle();
		assertFalse(splash.isShowing());
	}
}
