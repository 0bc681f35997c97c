/*
 * Changes web view settings on request. Only the zoom setting is handled, turning built-in zoom
 * controls and zoom support on or off together.
 */
package fr.dornerix.jembe.android.js.action;

import android.os.Handler;
import android.webkit.WebView;

import fr.dornerix.jembe.android.JembeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingAction extends Action{

	WebView webView;
	String callback;

	public SettingAction(Handler handler, WebView webView) {
		super(handler);
		this.webView = webView;
	}

	public static ActionBuilder initActionBuilder(final JembeActivity activity, final Handler handler, final WebView webView) {
		return new ActionBuilder() {
			public Action getInstance(JSONObject bundle) {
				return new SettingAction(handler, webView);
			}
		};
	}
	
	public boolean isForeground() {
		return false;
	}

	public void close() {
		
	}

	public void execute(JSONObject params) throws JSONException {
		String setting = params.getString("param");
		String value = params.getString("value");
		// Any value other than enable, in any case, turns zoom off. Unknown setting names are
		// ignored, but a missing param or value throws JSONException.
		if (setting.equalsIgnoreCase("zoom")) {
			if(value.equalsIgnoreCase("enable")) {
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setSupportZoom(true);
			} else {
				webView.getSettings().setBuiltInZoomControls(false);
				webView.getSettings().setSupportZoom(false);
			}
		}
	}

}
