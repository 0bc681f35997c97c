/*
 * Turns a connectivity broadcast into a call to the page's jembe.internet.statusChanged. The
 * status is Reachable when the system reports an active network and NotReachable otherwise, and it
 * is sent through the Handler held in the shared static field.
 */
package fr.dornerix.jembe.android.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;

import fr.dornerix.jembe.android.js.JsUtil;

public class ConnectionChangeReceiver extends BroadcastReceiver {

	/**
	 * Set by JsHandler. Null until an activity exists, since a broadcast can start the process.
	 */
	public static Handler handler;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive before any activity has set the handler are dropped.
		if (handler == null) {
			return;
		}
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		String status = connectivityManager.getActiveNetworkInfo() != null ? "Reachable" : "NotReachable";
		JsUtil.sendMessage(handler, "javascript:jembe.internet.statusChanged('" + status + "')");
	}
}
