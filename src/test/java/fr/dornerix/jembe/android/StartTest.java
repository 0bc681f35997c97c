package fr.dornerix.jembe.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestCase {

	@Test
	public void startsThroughTheManifestAndServesThePage() throws Exception {
		controller = Robolectric.buildActivity(JembeActivityImpl.class).create();
		activity = controller.get();
		String home = "http://localhost:" + activity.port + "/";

		assertTrue(RuntimeEnvironment.getApplication() instanceof JembeApplication);
		assertEquals("fr.dornerix.jembe", activity.getAppId());
		assertEquals(activity.port, activity.getPreferences(0).getInt("localport", 0));
		assertEquals(home, shadowOf(activity.mWebView).getLastLoadedUrl());
		assertNotNull(shadowOf(activity.mWebView).getJavascriptInterface("jembeJs"));
		assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/web/index.html")), "UTF-8"), get("/"));

		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		// the splash and its loader
		assertEquals(2, ((ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0)).getChildCount());
		shadowOf(activity.mWebView).getWebViewClient().onPageFinished(activity.mWebView, home);
		idle();
		assertFalse(splash.isShowing());
	}
}
