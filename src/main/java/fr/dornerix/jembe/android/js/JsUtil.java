/*
 * Packs a result into a JSON object and posts it through a Handler, such as the one JsHandler uses
 * to queue messages for the page to poll.
 */
package fr.dornerix.jembe.android.js;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JsUtil {

	
	public static void sendCallback( Handler handler, String id, String method, String dataType, String data ) {
		try {
			Message message = new Message();
			JSONObject obj = new JSONObject();
			obj.put( "id", id );
			obj.put( "type", "callback" );
			obj.put( "method", method );
			obj.put( "dataType", dataType );
			obj.put( "data", data );
			message.obj = obj;
			handler.sendMessage( message );
		} catch ( JSONException e ) {
			// On a JSON failure the error is logged with an empty message and nothing is sent.
			Log.e( "Jembe", "", e );
		}
	}
	
	public static void sendMessage( Handler handler, String method ) {
		try {
			Message message = new Message();
			JSONObject obj = new JSONObject();
			// Direct messages carry only a method name, with no id or data.
			obj.put( "type", "direct" );
			obj.put( "method", method );
			message.obj = obj;
			Log.i("Jembe", "executing "+method );
			handler.sendMessage( message );
		} catch ( JSONException e ) {
			Log.e( "Jembe", "", e );
		}
	}
}
