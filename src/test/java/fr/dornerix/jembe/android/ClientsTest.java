/*
 * Calls the WebView's clients and download listener directly, found through Robolectric shadows,
 * and checks the Intents the activity starts, the dialogs shown and the values handed back to
 * callbacks. It also covers the activity's request-code routing, UI-thread messages and
 * key-listener order. Finally, it has ACRA upload a report to a local server.
 */
package fr.dornerix.jembe.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import fr.dornerix.jembe.android.js.action.IntentAction;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

/** The WebView's clients, the API that JembeActivity offers plugin code, and crash reports. */
public class ClientsTest extends AppTestCase {

	@Before
	public void startApp() {
		start(null);
	}

	/**
	 * Pops the next Intent the activity started, so each call sees only what was started after the
	 * previous check.
	 */
	Intent viewed() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void linksAndDownloadsOpenInPlaceOrInAViewer() {
		WebViewClient client = shadowOf(activity.mWebView).getWebViewClient();
		// Maps pdf to a MIME type so the client can type the a.pdf Intent; the expected type
		// depends on this mapping.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		// A link under home() is loaded in the WebView itself, and the client reports the URL as
		// handled.
		assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, home() + "next.html"));
		assertEquals(home() + "next.html", shadowOf(activity.mWebView).getLastLoadedUrl());

		// An outside URL opens in a viewer through ACTION_VIEW with its resolved type and without
		// FLAG_ACTIVITY_NEW_TASK, so the masked flag is 0.
		client.shouldOverrideUrlLoading(activity.mWebView, "http://example.org/a.pdf");
		Intent intent = viewed();
		assertEquals(Intent.ACTION_VIEW + " http://example.org/a.pdf application/pdf 0",
				intent.getAction() + " " + intent.getDataString() + " " + intent.getType() + " " + (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK));
		client.shouldOverrideUrlLoading(activity.mWebView, "externalhttps://example.org/b.pdf");
		intent = viewed();
		assertEquals("https://example.org/b.pdf " + Intent.FLAG_ACTIVITY_NEW_TASK,
				intent.getDataString() + " " + (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK));

		// Downloads also open in a viewer, typed with the mimetype the listener received.
		shadowOf(activity.mWebView).getDownloadListener().onDownloadStart("http://example.org/c.zip", "agent", "", "application/zip", 10);
		intent = viewed();
		assertEquals(Intent.ACTION_VIEW + " http://example.org/c.zip application/zip", intent.getAction() + " " + intent.getDataString() + " " + intent.getType());
	}

	@Test
	public void chromeClientAnswersThePage() {
		WebChromeClient chrome = shadowOf(activity.mWebView).getWebChromeClient();
		boolean[] confirmed = new boolean[1];
		// The JsResult callback records whether the page's alert was confirmed; clicking the
		// positive button must confirm it.
		chrome.onJsAlert(activity.mWebView, home(), "hi", new JsResult(result -> confirmed[0] = result.getResult()));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("hi", shadowOf(alert).getMessage());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's effect on the JsResult is only seen after the main looper runs.
		idle();
		assertTrue(confirmed[0]);

		List<Object> answers = new ArrayList<>();
		// Geolocation is allowed without retaining for the home origin and refused for any other
		// origin. A quota request with an estimated size of 300 is answered with 600.
		chrome.onGeolocationPermissionsShowPrompt(home(), (origin, allow, retain) -> answers.add(allow + "" + retain));
		chrome.onGeolocationPermissionsShowPrompt("http://example.org/", (origin, allow, retain) -> answers.add(allow));
		chrome.onExceededDatabaseQuota(home(), "db", 10, 300, 10, answers::add);
		assertEquals("[truefalse, false, 600]", answers.toString());

		// Console messages are logged under the tag Jembe with their line number and source.
		chrome.onConsoleMessage("logged", 3, "page.js");
		assertTrue(ShadowLog.getLogsForTag("Jembe").stream().anyMatch(log -> log.msg.contains("logged -- From line 3 of page.js")));

		// A custom view without a VideoView changes nothing. A FrameLayout whose focused child is
		// a VideoView has that video moved into the content view, while the frame is hidden and
		// playback starts.
		chrome.onShowCustomView(new FrameLayout(activity), null);
		FrameLayout frame = new FrameLayout(activity);
		VideoView video = new VideoView(activity);
		frame.addView(video);
		frame.requestChildFocus(video, video);
		chrome.onShowCustomView(frame, null);
		assertSame(video, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(View.GONE, frame.getVisibility());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}

	/**
	 * An IntentAction built with a null argument; it records each request code routed to it.
	 */
	static class Result extends IntentAction {
		List<Integer> codes = new ArrayList<>();

		Result() {
			super(null);
		}

		public boolean isForeground() {
			return true;
		}

		public void execute(JSONObject params) {
		}

		public void onIntentResult(int type, int resultCode, Intent data) {
			codes.add(type);
		}
	}

	@Test
	public void pluginApiRoutesResultsRunsOnTheUiThreadAndOrdersKeyListeners() throws Exception {
		Result result = new Result();
		// Starting for a result registers code 5 with the action, and registerRequestCode adds 6.
		// Each code is delivered once: the second result for 6 reaches no one, giving [5, 6].
		activity.startActivityForResult(result, new Intent("fr.dornerix.jembe.PICK"), 5);
		assertEquals(5, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		activity.registerRequestCode(6, result);
		activity.onActivityResult(5, Activity.RESULT_OK, null);
		activity.onActivityResult(6, Activity.RESULT_OK, null);
		activity.onActivityResult(6, Activity.RESULT_OK, null);
		assertEquals("[5, 6]", result.codes.toString());

		JembeActivity[] ran = new JembeActivity[1];
		// A message sent from another thread with a UIThreadExecutable runs on the main looper,
		// with the activity as its argument, once idle drains it.
		Thread thread = new Thread(() -> activity.getUIThreadHandler().obtainMessage(0, (UIThreadExecutable) a -> ran[0] = a).sendToTarget());
		thread.start();
		thread.join();
		idle();
		assertSame(activity, ran[0]);

		List<Integer> order = new ArrayList<>();
		// Listeners run in ascending priority, so 100 runs before 200 even though it was added
		// later, and both run. The event counts as handled while the listener returning false is
		// registered, and not after it is removed, giving [100, 200, 200].
		KeyListener consumes = listener(100, false, order);
		activity.addKeyListener(KeyEvent.KEYCODE_A, listener(200, true, order));
		activity.addKeyListener(KeyEvent.KEYCODE_A, consumes);
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		activity.removeKeyListener(KeyEvent.KEYCODE_A, consumes);
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertEquals("[100, 200, 200]", order.toString());
	}

	/**
	 * Builds a listener that appends its priority to order on every key and returns passes.
	 */
	static KeyListener listener(int priority, boolean passes, List<Integer> order) {
		return new KeyListener() {
			public boolean exec(int keyCode, int event) {
				order.add(priority);
				return passes;
			}

			public int getPriority() {
				return priority;
			}
		};
	}

	@Test
	public void crashReportReachesTheReportsAddress() throws Exception {
		String[] report = new String[1];
		CountDownLatch received = new CountDownLatch(1);
		HttpServer reports = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		reports.createContext("/crash/uploadAndroid", x -> {
			report[0] = x.getRequestURI().getQuery() + " " + new String(x.getRequestBody().readAllBytes());
			x.sendResponseHeaders(200, -1);
			x.close();
			received.countDown();
		});
		reports.start();
		try {
			// The exception is reported without crashing; the test waits up to 20 s for the upload
			// and stops the server whether or not one came.
			ACRA.getErrorReporter().handleSilentException(new IllegalStateException("reported"));
			assertTrue(received.await(20, TimeUnit.SECONDS));
		} finally {
			reports.stop(0);
		}
		// The query carries the app id and version, and the body carries the exception message.
		assertTrue(report[0], report[0].startsWith("appId=fr.dornerix.jembe&version=1.0 "));
		assertTrue(report[0].contains("reported"));
	}
}
