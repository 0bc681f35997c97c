/*
 * Registers the builder that AlertAction.initActionBuilder returns under the type "notification",
 * so page calls of that type run as alert actions bound to this activity, handler and WebView.
 */
package fr.dornerix.jembe.android.notification;

import android.os.Handler;
import android.webkit.WebView;

import fr.dornerix.jembe.android.JembeActivity;
import fr.dornerix.jembe.android.js.BuilderFactory;
import fr.dornerix.jembe.android.js.action.AlertAction;

public class NotificationBuilderFactory {

	public static void init(JembeActivity activity, Handler handler, WebView webView) {
		BuilderFactory.register("notification", AlertAction.initActionBuilder(activity, handler, webView));
	}
}
