/*
 * Handles HTTP requests from the page. It can list stored downloads, cancel running requests by
 * URL, or start a request, using a download client when output is given and a string client
 * otherwise. Running actions are tracked in a shared static list through keepReference and
 * removeReference so that a later cancel call can find them by URL. The shared JembeData store and
 * its http table are set up when the builder is created.
 */
package fr.dornerix.jembe.android.js.action;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import fr.dornerix.jembe.android.JembeActivity;
import fr.dornerix.jembe.android.JembeData;
import fr.dornerix.jembe.android.js.action.http.BaseHttpClient;
import fr.dornerix.jembe.android.js.action.http.DownloadHttpClient;
import fr.dornerix.jembe.android.js.action.http.StringHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpAction extends Action {
	
	BaseHttpClient httpClient;
	Activity activity;
	
	static JembeData data;
	
	/**
	 * Synchronized list shared by all instances; in this code it changes only through
	 * keepReference and removeReference.
	 */
	static List<HttpAction> currentActions = Collections.synchronizedList(new ArrayList<HttpAction>());


	private HttpAction(Handler handler, Activity activity) {
		super(handler);
		this.activity = activity;
	}

	public static ActionBuilder initActionBuilder(final JembeActivity activity, final Handler handler, WebView webView) {
		data = JembeData.getInstance(activity);
		data.initTable("http", 1, "create table http(id integer primary key autoincrement, url text, output varchar(255))");
		return new ActionBuilder() {
			public Action getInstance(JSONObject bundle) {
				return new HttpAction(handler, activity);
			}
		};
	}
	
	public boolean isForeground() {
		return false;
	}

	public void execute(JSONObject params) throws JSONException {
		String url = params.optString("url", null);
		String method = params.getString("method");
		if(method.equalsIgnoreCase("getCurrentDownloads")) {
			executeJs("onSuccess", "json", data.execQuery("select * from http").toString());
		} else if(method.equalsIgnoreCase("cancel")) {
			boolean found = false;
			// a copy, since a download that ends removes itself meanwhile
			for(HttpAction action: new ArrayList<HttpAction>(currentActions)) {
				if(action.getUrl().equals(url)) {
					found = true;
					Log.i("Jembe", "request cancel for " + url);
					action.abort();
					// Every match is aborted and reported, so two running requests for one URL
					// give two onCancelled callbacks. With no match, one onCancelled is still
					// sent.
					executeJs("onCancelled", null, null);
				}
			}
			if(!found) {
				Log.i("Jembe", "Unable to find the request for " + url);
				executeJs("onCancelled", null, null);
			}
		} else {
			if(params.has("output")) {
				httpClient = new DownloadHttpClient(activity, this, data);
			} else {
				httpClient = new StringHttpClient(activity, this);
			}
			
			httpClient.execute(params);
			close();
		}
	}

	private String getUrl() {
		return httpClient.getUrl();
	}
	
	private void abort() {
		httpClient.abort();
	}
	
	public void keepReference() {
		currentActions.add(this);
	}
	
	public void removeReference() {
		currentActions.remove(this);
	}
	
}
