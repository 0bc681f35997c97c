/*
 * Creates and caches JavaScript-callable actions by id, building each one through the builder
 * registered for its type. The constructor first looks up a builder factory class by name and
 * calls its static init with the activity, handler and WebView.
 */
package fr.dornerix.jembe.android.js;

import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import fr.dornerix.jembe.android.JembeActivity;
import fr.dornerix.jembe.android.js.action.Action;
import fr.dornerix.jembe.android.js.action.ActionBuilder;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionFactory {

	Map<String,Action> actions;
	Handler handler;
	WebView webView;
	JembeActivity activity;
	
	public ActionFactory( Handler handler, JembeActivity activity, WebView webView ) {
		actions = new HashMap<String,Action>();
		this.handler = handler;
		this.webView = webView;
		this.activity = activity;
		
		try {
			Class<?> clazz = Class.forName("fr.dornerix.jembe.android.js.action.BuilderFactoryImpl");
			
			Method method = clazz.getMethod( "init", JembeActivity.class, Handler.class, WebView.class );
			method.invoke(null, activity, handler, webView);
			
		} catch( Exception e ) {
			// A failed lookup or init is only logged and construction still succeeds; getAction
			// then returns null for any type that has no registered builder.
			Log.e( "Jembe", "Fail to initialize BuilderFactory", e );
		}
	}
	
	public Action getAction( String id, String type, JSONObject args ) throws JSONException {
		Action action = actions.get( id );
		
		// A cached action is returned as is, and the type and args of this call are ignored.
		if( action!=null ) {
			
			Log.i("Jembe", "action already exists for id: "+id);
			
		} else {
			
			ActionBuilder builder = BuilderFactory.getBuilder( type );

			if( builder==null ) {
				Log.e( "Jembe", "This plugin doesn't exists: "+type);
				return null;
			}
			
			action = builder.getInstance( args );
			
			// A builder may yield null, which is not cached, so a later call with this id tries to
			// build again.
			if( action!=null ) {
				Log.i("Jembe", "add action "+id+" - "+type );
				action.setId( id );
				actions.put( id, action );
			}
		}

		return action;
	}
	
	public void close( String id ) {
		Log.i("Jembe", "close action "+id );
		Action action = actions.get(id);
		if( action!=null ) {
			action.close();
			actions.remove(id);
		}
	}

	public void closeAll() {
		for( Action action : actions.values() ) {
			// Each close is guarded so that one failing action does not stop the rest from closing
			// before the map is cleared.
			try {
				action.close();
			} catch ( Exception e ) {
				Log.w("Jembe", "Fail to close action: "+action.getClass().getName() );
			}
		}
		actions.clear();
	}
}
