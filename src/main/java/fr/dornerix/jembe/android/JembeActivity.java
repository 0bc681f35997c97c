/*
 * Defines what the rest of the program may ask of the hosting activity: its configuration, a
 * location manager, a handler bound to the UI thread, request-code bookkeeping for intents
 * launched for a result, exiting, and per-key listeners. The result-launching overloads take an
 * IntentAction so that the later result can be routed back to that action.
 */
package fr.dornerix.jembe.android;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.location.LocationManager;
import android.os.Handler;

import fr.dornerix.jembe.android.js.action.IntentAction;

import java.util.Properties;

public abstract class JembeActivity extends Activity {
	
	public abstract Properties getConfig();
	
	public abstract LocationManager getLocationManager();
	
	public abstract Handler getUIThreadHandler();
	
	public abstract void registerRequestCode(int requestCode, IntentAction action) ;
	
	public abstract void startActivityForResult(IntentAction action, Intent intent, int requestCode);
	
	public abstract void startIntentSenderForResult(IntentAction action, IntentSender intent,
            int requestCode, Intent fillInIntent, int flagsMask,
            int flagsValues, int extraFlags) throws IntentSender.SendIntentException ;
	
	public abstract void exit();
	
	public abstract void addKeyListener(int keyCode, KeyListener exec) ;
	
	public abstract void removeKeyListener(int keyCode, KeyListener exec) ;
}
