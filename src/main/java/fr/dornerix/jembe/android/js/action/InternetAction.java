/*
 * Action whose execute ignores its parameters and sends no callback, and whose close does nothing,
 * so a page call to it gets no reply.
 */
package fr.dornerix.jembe.android.js.action;

import android.os.Handler;
import android.webkit.WebView;

import fr.dornerix.jembe.android.JembeActivity;

import org.json.JSONObject;

public class InternetAction extends Action {

	public static ActionBuilder initActionBuilder(final JembeActivity activity, final Handler handler, WebView webView) {
		return new ActionBuilder() {
			public Action getInstance(JSONObject bundle) {
				return new InternetAction(handler);
			}
		};
	}
	
	public void close() {
	}

	public boolean isForeground() {
		return false;
	}

	public InternetAction(Handler handler) {
		super(handler);
	}

	@Override
	public void execute(JSONObject params) {
	}
}
