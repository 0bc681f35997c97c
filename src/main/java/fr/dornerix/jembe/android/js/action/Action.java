/*
 * Base type for each native operation the page can call. It keeps the call's id and the handler,
 * and routes results back to the page through JsUtil with that id.
 */
package fr.dornerix.jembe.android.js.action;

import android.os.Handler;

import fr.dornerix.jembe.android.js.JsUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Action {
	
	/**
	 * Stays null until setId is called, and close and executeJs then pass null as the id.
	 */
	private String id;

	Handler handler;

	protected Action(Handler handler) {
		super();
		this.handler = handler;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	protected Handler getHandler() {
		return handler;
	}

	public abstract boolean isForeground();

	public abstract void execute(JSONObject params) throws JSONException;

	public void close() {
		JsUtil.sendMessage(handler, "javascript:jembe_close('" + id + "')");
	}

	public void executeJs(String method, String dataType, String data) {
		JsUtil.sendCallback(handler, id, method, dataType, data);
	}
}
