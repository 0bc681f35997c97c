/*
 * Creates an Action for one call from the JSON parameters of that call.
 */
package fr.dornerix.jembe.android.js.action;

import org.json.JSONException;
import org.json.JSONObject;

public interface ActionBuilder {
	
	public Action getInstance(JSONObject params) throws JSONException;

}
