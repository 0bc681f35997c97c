/*
 * Single entry point that registers the base actions and then the notification actions for one
 * activity, handler and web view.
 */
package fr.dornerix.jembe.android.js.action;

import android.os.Handler;
import android.webkit.WebView;

import fr.dornerix.jembe.android.JembeActivity;
import fr.dornerix.jembe.android.notification.NotificationBuilderFactory;

public class BuilderFactoryImpl {

	public static void init(JembeActivity activity, Handler handler, WebView webView) {
		BaseBuilderFactory.init(activity, handler, webView);
		NotificationBuilderFactory.init(activity, handler, webView);
	}
}
