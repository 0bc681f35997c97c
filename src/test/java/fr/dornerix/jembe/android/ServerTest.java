/*
 * Starts the app in each test and checks, over real HTTP to localhost, how its server answers
 * assets, files under /jembedocs, byte ranges and unknown paths. It also checks how the server
 * picks its port, and how lifecycle steps reach the page's loaded URL and the server.
 */
package fr.dornerix.jembe.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The app's own Jetty server, and the lifecycle that the page and the server follow. */
public class ServerTest extends AppTestCase {

	@Test
	public void servesAssetsDocsRangesAndMissingPages() throws Exception {
		start(null);
		assertEquals("text/html", open("/").getContentType());
		Files.write(new File(activity.getFilesDir(), "style.css").toPath(), "b{}".getBytes());
		HttpURLConnection css = open("/jembedocs/style.css");
		assertEquals("text/css b{}", css.getContentType() + " " + body(css));

		HttpURLConnection range = open("/index.html");
		// Ranges are inclusive: bytes=2-5 gives 206 with four bytes, characters 2 to 5, while the
		// open range bytes=2- runs to the end.
		range.setRequestProperty("Range", "bytes=2-5");
		assertEquals(206, range.getResponseCode());
		assertEquals("bytes 2-5/" + index().length(), range.getHeaderField("Content-Range"));
		assertEquals(4, range.getContentLength());
		assertEquals(index().substring(2, 6), body(range));
		range = open("/index.html");
		range.setRequestProperty("Range", "bytes=2-");
		assertEquals(index().substring(2), body(range));

		// The missing path is shown decoded and HTML-escaped on the 404 page, so %3Cb%3E appears
		// as &lt;b&gt;.
		HttpURLConnection missing = open("/%3Cb%3Emissing.html");
		assertEquals(404, missing.getResponseCode());
		assertTrue(new String(missing.getErrorStream().readAllBytes()).contains("Page not found: /&lt;b&gt;missing.html"));
	}

	@Test
	public void startsOnAFreePortWhenTheKeptOneIsTaken() throws Exception {
		try (ServerSocket taken = new ServerSocket(0)) {
			// Stores the port of an open socket under localport in the activity's preferences, so
			// the server has to fall back to another free port.
			RuntimeEnvironment.getApplication().getSharedPreferences("android.JembeActivityImpl", 0).edit().putInt("localport", taken.getLocalPort()).commit();
			start(null);
			assertNotEquals(taken.getLocalPort(), activity.port);
			assertEquals(index(), get("/"));
		}
	}

	@Test
	public void lifecycleReachesThePageAndTheServer() throws Exception {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("jembe://launch")));
		assertEquals("jembe://launch", bridge.initUrl());
		// pause tells the page paused and stop stops the server; restart and resume start the
		// server again and call jembeResume.
		controller.pause();
		assertTrue(shadowOf(activity.mWebView).getLastLoadedUrl().contains("jembe.control.stateChanged('paused')"));
		controller.stop();
		assertTrue(activity.server.isStopped());

		controller.restart().resume();
		assertTrue(shadowOf(activity.mWebView).getLastLoadedUrl().contains("jembeResume()"));
		assertEquals(index(), get("/"));
		// A new intent replaces the URL the page reads from initUrl.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jembe://again")));
		assertEquals("jembe://again", bridge.initUrl());
	}
}
