/*
 * Runs user alerts chosen by the type parameter: a 300 ms vibration, a one-shot notification sound
 * on the alarm stream, a status-bar notification, or a dialog that reports back which button was
 * pressed. Notification ids posted by this instance are kept in a list so close can cancel them
 * all. The dialog and the sound use the web view's context, while notification work uses the
 * activity.
 */
package fr.dornerix.jembe.android.js.action;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.webkit.WebView;

import fr.dornerix.jembe.android.JembeActivity;
import fr.dornerix.jembe.android.JembeActivityImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertAction extends Action {

	JembeActivity activity;
	WebView webView;
	/**
	 * Ids of notifications posted by this instance; an id posted twice appears twice, and close
	 * then just cancels it twice.
	 */
	List<Integer> notifications = new ArrayList<Integer>();
	
	private AlertAction(Handler handler, JembeActivity activity, WebView view) {
		super(handler);
		this.activity = activity;
		this.webView = view;
	}
	public static ActionBuilder initActionBuilder(final JembeActivity activity, final Handler handler, final WebView webView) {
		return new ActionBuilder() {
			public Action getInstance(JSONObject bundle) {
				return new AlertAction(handler, activity, webView);
			}
		};
	}
	
	public boolean isForeground() {
		return true;
	}

	public void close() {
		NotificationManager mNotificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);

		for (int id : notifications ) {
			mNotificationManager.cancel(id);
		}
	}

	public void execute(JSONObject params) throws JSONException {
		String type = params.getString("type");
		if (type != null && type.equalsIgnoreCase("vibration")) {
			Vibrator v = (Vibrator) webView.getContext().getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(300);
		} else if (type != null && type.equalsIgnoreCase("beep")) {
			try {
				Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				MediaPlayer mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(webView.getContext(),soundUri);
				final AudioManager audioManager = (AudioManager) webView.getContext().getSystemService(Context.AUDIO_SERVICE);

				// Plays only when the alarm stream volume is non-zero; otherwise the player is
				// released at once.
				if(audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
					mMediaPlayer.setLooping(false);
					mMediaPlayer.prepare();
					// The player releases itself when playback ends, since no reference to it is
					// kept after execute returns.
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					mMediaPlayer.start();
				} else {
					mMediaPlayer.release();
				}
			} catch(Exception e) {
				Log.e("Jembe", "fail to beep", e);
			}
		} else if (type != null && type.equalsIgnoreCase("notify")) {
			NotificationManager mNotificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Resources r = activity.getResources();
			// Looks up a drawable named notification_icon in the app's own package; getIdentifier
			// returns 0 when none exists.
			int icon = r.getIdentifier("notification_icon", "drawable", activity.getPackageName());
			Log.i("Jembe", "Getting resource notificaton_icon from package: " + activity.getPackageName() + " - " + icon);
			CharSequence tickerText = params.getString("tickerText");
			CharSequence contentTitle = params.getString("contentTitle");
			CharSequence contentText = params.getString("contentText");
			// notificationId arrives as a string and defaults to 1; a non-numeric value throws
			// NumberFormatException out of execute.
			int notificationId = Integer.parseInt(params.optString("notificationId", "1"));

			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, tickerText, when);
			String flag = params.optString("flag", null);
			// With no flag or with message the user can't clear the notification, and service
			// marks it ongoing. remove cancels the given id and returns without posting. Any other
			// flag posts it with no extra flags.
			if (flag == null || flag.equals("message")) {
				notification.flags = Notification.FLAG_NO_CLEAR;
			} else if (flag.equals("service")) {
				notification.flags = Notification.FLAG_ONGOING_EVENT;
			} else if (flag.equals("remove")) {
				mNotificationManager.cancel(notificationId);
				return;
			}
			notifications.add(notificationId);
			Context context = activity.getApplicationContext();
			
			// Tapping the notification brings the existing activity to the front instead of
			// stacking a new one.
			Intent notificationIntent = new Intent(activity, JembeActivityImpl.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

			mNotificationManager.notify(notificationId, notification);
		} else if (type.equals("show")) {
			String title = params.optString("title", "Alert");
			String message = params.optString("message", "");
			String[] buttons = new String[0];
			if(params.has("buttons")) {
				// Button labels come as one string split on |, so A|B|C gives three labels.
				buttons = params.getString("buttons").split("\\|");
			}
			
    		final AlertDialog alertDialog = new AlertDialog.Builder(
    				webView.getContext()).setTitle(title).setMessage(message).create();
    		
    		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// which is the slot number -1-i given to the button, so -1-which maps it back
					// to the label index; the first button reports 0.
					executeJs("onSuccess", "string", "" + (-1-which));
				}
			};
    		// Label i goes in slot -1-i, which gives the positive, negative and neutral buttons
    		// for i = 0, 1 and 2.
    		for(int i=0;i<buttons.length;i++) {
    			Log.i("Jembe", "adding button " + (-1-i) + ": " + buttons[i]);
    			alertDialog.setButton(-1-i, buttons[i], listener);
    		}
    		alertDialog.show();
        }
	}

}
