/*
 * Streams accelerometer readings to the page. Each execute registers a sensor listener whose
 * callback packs the x, y and z values into a JSON object and sends it through the onSuccess
 * callback, until close unregisters it. The sensor manager and default accelerometer are looked up
 * once in the constructor and shared by every later call.
 */
package fr.dornerix.jembe.android.js.action;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import fr.dornerix.jembe.android.JembeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AccelAction extends Action{

	String callback;
	SensorManager sensorManager;
	Sensor mAccelerometer ;
	SensorEventListener listener;
	
	public AccelAction(Handler handler, Context context) {
		super(handler);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public static ActionBuilder initActionBuilder(final JembeActivity activity, final Handler handler, WebView webView) {
		return new ActionBuilder() {
			public Action getInstance(JSONObject bundle) {
				return new AccelAction(handler, activity);
			}
		};
	}
	
	public boolean isForeground() {
		return false;
	}

	public void close() {
		sensorManager.unregisterListener(listener);
	}

	public void execute(JSONObject params) {		
		// a new call replaces the listener of the previous one
		close();
		// The listener is kept in the field so close can unregister it; updates arrive at the
		// normal sensor rate.
		sensorManager.registerListener(listener = new SensorEventListener() {
			
			public void onSensorChanged(SensorEvent event) {
				try {
					// Indices 0 to 2 of the event values are the x, y and z axes of the
					// accelerometer.
					float x = event.values[0];
					float y = event.values[1];
					float z = event.values[2];
					JSONObject obj = new JSONObject();
					obj.put("x", x);
					obj.put("y", y);
					obj.put("z", z);
					Log.i("Jembe", "accel result: " + obj.toString());
					executeJs("onSuccess", "json", obj.toString());
				} catch(JSONException ex) {
					Log.e("Jembe", "error: ", ex);
				}
			}
			
			public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		}, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		
	}

}
