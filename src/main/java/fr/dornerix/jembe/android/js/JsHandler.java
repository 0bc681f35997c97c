/*
 * Bridge object that the WebView's JavaScript calls for device facts, network state and actions.
 * Results reach the page by polling: anything sent through the handler built here lands in a
 * synchronized queue, and getPendingMessages drains it. execute runs cached actions from
 * ActionFactory either inline or on a new thread.
 */
package fr.dornerix.jembe.android.js;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import fr.dornerix.jembe.android.JembeActivity;
import fr.dornerix.jembe.android.JembeLogger;
import fr.dornerix.jembe.android.js.action.Action;
import fr.dornerix.jembe.android.listener.ConnectionChangeReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsHandler {

	List<JSONObject> messageQueue = Collections.synchronizedList( new ArrayList<JSONObject>() );
	JembeActivity activity;
	WebView webView;
	/**
	 * Static, so it is shared by every instance and stays null until setInitUrl is called.
	 */
	static String initUrl;
	Handler handler;
	ActionFactory actionFactory;

	public JsHandler( final WebView webView, JembeActivity activity ) {
		this.activity = activity;
		this.webView = webView;
		
		// The no-argument Handler binds to the looper of the thread running this constructor, so
		// messages are queued on that thread. Each message's obj must be a JSONObject, which is
		// what JsUtil sends.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				JSONObject message = (JSONObject) msg.obj;
				messageQueue.add( message );
			};
			};

		
		// the connectivity receiver queues its messages through this handler
		ConnectionChangeReceiver.handler = handler;
		
		actionFactory = new ActionFactory( handler, activity, webView );
		
	}

	public static void setInitUrl( String initURL ) {
		JsHandler.initUrl = initURL;
	}
	
	@JavascriptInterface
	public String UUID() {
		return JembeLogger.getInstance().getUUID();
	}

	@JavascriptInterface
	public String hwName() {
		return android.os.Build.DEVICE;
	}
	
	@JavascriptInterface
	public String platformName() {
		return "android";
	}
	
	@JavascriptInterface
	public String platformVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	
	@JavascriptInterface
	public String jembeVersion() {
		return "2.0.4";
	}
	
	@JavascriptInterface
	public String brand() {
		return android.os.Build.BRAND;
	}
	
	@JavascriptInterface
	public String model() {
		return android.os.Build.MODEL;
	}
	
	@JavascriptInterface
	public String appVersion() {
		String version = null;
		
		// If the package lookup fails, the page receives "undefined" instead of a version name.
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e( "Jembe", "Fail to get package version", e );
			version = "undefined";
		}

		return version;
	}

	@JavascriptInterface
	public void execute( final String type, final String id, final String argstr ) {
		
		try {
			final JSONObject args = new JSONObject( argstr );

			final Action action = actionFactory.getAction( id, type, args );
			
			// A null action covers both an unknown type and a builder that produced nothing.
			if( action==null ) {
				Log.e( "Jembe", "Unknonw action: "+type );
			} else if( action.isForeground() ) {
				executeOnThread( action, type, id, args );
			} else {
				new Thread() {
					public void run() {
						executeOnThread( action, type, id, args );
					};
				}.start();
			}
			
		} catch ( JSONException e ) {
			Log.e( "Jembe", "Unable to parse argument string: ", e );
		}
	}

	public void executeOnThread( Action action, String type, String id, JSONObject arguments ) {
		// Exceptions from the action are logged and swallowed, so the page gets no error back from
		// here.
		try {
			action.execute( arguments );
		} catch ( Exception e ) {
			Log.e( "Jembe", "Fail to execute action", e );
		}
	}
	
	@JavascriptInterface
	public String internetStatus() {
		ConnectivityManager connectivityManager = (ConnectivityManager) webView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE );
		NetworkInfo netinfo = connectivityManager.getActiveNetworkInfo();
		
		// "Reachable" means only that an active network exists.
		return netinfo != null ? "Reachable" : "NotReachable";
	}

	@JavascriptInterface
	public String internetType() {
		ConnectivityManager connectivityManager = (ConnectivityManager) webView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE );
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
		// Mobile networks of any generation report "3G", and other types such as ethernet fall
		// through to "No connection".
		if( networkInfo==null ) {
			return "No connection";
		} else if( networkInfo.getType()==ConnectivityManager.TYPE_WIFI ) {
			return "WIFI";
		} else if( networkInfo.getType()==ConnectivityManager.TYPE_MOBILE ) {
			return "3G";
		} else {
			return "No connection";
		}
	}

	@JavascriptInterface
	public void exit() {	
		// Closes and forgets every cached action, leaving the message queue intact.
		actionFactory.closeAll();
	}
	
	@JavascriptInterface
	public String getPendingMessages() {
		JSONArray array = new JSONArray();
		
		// Each remove is atomic on the synchronized list; messages come out oldest first, and
		// messages added during the drain are included.
		while( messageQueue.size()>0 ) {
			array.put( messageQueue.remove( 0 ) );
		}
		return array.toString();
	}
	
	@JavascriptInterface
	public String initUrl() {
		return initUrl;
	}
}
