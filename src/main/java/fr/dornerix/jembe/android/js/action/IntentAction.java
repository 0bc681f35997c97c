/*
 * Action subtype that also takes an intent result made of a type code, a resultCode and the data;
 * PICTURE and VIDEO are the two type codes defined here.
 */
package fr.dornerix.jembe.android.js.action;

import android.content.Intent;
import android.os.Handler;

public abstract class IntentAction extends Action {
	
	public static int PICTURE = 1;
	public static int VIDEO = 2;

	public IntentAction(Handler handler) {
		super(handler);
	}

	public abstract void onIntentResult(int type, int resultCode, Intent data);
}
