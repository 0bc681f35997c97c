/*
 * Singleton that echoes web console messages to Android's log and, when enabled and the app has no
 * recorded installer, also posts them as JSON to a remote collector. init must run first, because
 * getInstance returns null until then; init reads the device's Android ID and the installer status
 * once. Posts go through a one-thread executor, so they are sent in order and off the caller's
 * thread.
 */
package fr.dornerix.jembe.android;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class JembeLogger {

	static JembeLogger instance;
	
	String uuid;
	boolean isProduction = false;
	boolean enabled = false;
	HttpClient client = new DefaultHttpClient();
	int failCounter = 0;
	ExecutorService logThread ;
	Activity activity;
	
	
	
	
	
	private JembeLogger(Activity activity) {
		this.activity = activity;
		uuid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (uuid == null)
			uuid = "fakeAndroidId";
		// True when the package manager records an installer package, so sideloaded or debug
		// installs count as non-production.
		isProduction = activity.getPackageManager().getInstallerPackageName(activity.getPackageName())!=null;
		logThread = Executors.newFixedThreadPool(1);
	}
	
	
	public static void init(Activity activity) {
		instance = new JembeLogger(activity);
	}
	
	public static JembeLogger getInstance() {
		return instance;
	}
	
	public String getUUID() {
		return uuid;
	}
	
	
	public void log(final String type, final String level, final String message) {
		
		Log.d("Jembe","Console > "+message);
		
		// Remote sending stops after three consecutive failures; any success resets the count to
		// zero.
		if (enabled && !isProduction && failCounter < 3)
			logThread.execute(new Runnable() {

				@Override
				public void run() {
					try {
						HttpPost httppost = new HttpPost("http://log-collector.example:10000");
						JSONObject obj = new JSONObject();
						obj.put("id", activity.getPackageName());
						obj.put("type", type);
						obj.put("message", message);
						obj.put("level", level);
						obj.put("uuid", uuid);
						obj.put("date", Calendar.getInstance().getTimeInMillis());
			
						httppost.setEntity(new StringEntity(obj.toString()));
						HttpResponse response = client.execute(httppost);
						response.getEntity().consumeContent();
						failCounter = 0;
					} catch (Exception e) {
						failCounter++;
						Log.e("Jembe", "Fail to send logs: ", e);
					}
				}
				
			});
	}
	
}
