/*
 * Handles app-level control requests. quit exits the activity, and listenKey registers a key
 * listener that sends presses of one key code to the page's jembe.control.keyPressed and returns
 * the negation of preventDefault.
 */
package fr.dornerix.jembe.android.js.action;

import android.os.Handler;
import android.webkit.WebView;

import fr.dornerix.jembe.android.JembeActivity;
import fr.dornerix.jembe.android.KeyListener;
import fr.dornerix.jembe.android.js.JsUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlAction extends Action{

	JembeActivity activity;

	public ControlAction(Handler handler, JembeActivity activity) {
		super(handler);
		this.activity = activity;
	}

	public static ActionBuilder initActionBuilder(final JembeActivity activity, final Handler handler, WebView webView) {
		return new ActionBuilder() {
			public Action getInstance(JSONObject bundle) {
				return new ControlAction(handler, activity);
			}
		};
	}
	
	/**
	 * Nothing to release here; key listeners added by execute stay registered after close.
	 */
	public void close() {
	}

	public boolean isForeground() {
		return false;
	}

	public void execute(JSONObject params) throws JSONException {
		String action = params.getString("action");
		if(action.equals("quit")) {
			activity.exit();
		} else if(action.equals("listenKey")) {
			// key is a numeric key code sent as a string; a non-numeric value throws
			// NumberFormatException.
			String keyCode = params.getString("key");
			// Only the exact string true enables preventDefault, and exec then returns false; any
			// other value makes it return true.
			final boolean preventDefault = params.optString("preventDefault","false").equals("true");
			activity.addKeyListener(Integer.parseInt(keyCode),
					new KeyListener() {
				
				public boolean exec(int keyCode, int repeatCount) {
					JsUtil.sendMessage(handler, "javascript:jembe.control.keyPressed('" + keyCode + "')");
					return !preventDefault;
				}
				
				public int getPriority() {
					return 100;
				}
			});
		}
		
	}

}
