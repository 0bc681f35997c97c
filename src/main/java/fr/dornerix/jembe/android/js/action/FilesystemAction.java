/*
 * Lets the page delete a file through JembeFileManager, addressed as /dir/src; any other type does
 * nothing. Requests whose dir or src holds a .. segment are refused and logged before any path is
 * resolved.
 */
package fr.dornerix.jembe.android.js.action;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import fr.dornerix.jembe.android.JembeActivity;
import fr.dornerix.jembe.android.filemanager.JembeFileManager;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FilesystemAction extends Action {

	Activity activity;

	private FilesystemAction(Handler handler, Activity activity) {
		super(handler);
		this.activity = activity;
	}

	public static ActionBuilder initActionBuilder(final JembeActivity activity, final Handler handler, WebView webView) {
		return new ActionBuilder() {
			public Action getInstance(JSONObject bundle) {
				return new FilesystemAction(handler, activity);
			}
		};
	}
	
	public boolean isForeground() {
		return false;
	}

	public void close() {
	}

	public void execute(JSONObject params) throws JSONException {
		String type = params.getString("type");
		String src = params.getString("src");
		// optString gives an empty string when dir is absent, so the path becomes //src.
		String dir = params.optString("dir");
		if (type.equals("delete")) {
			if (hasParentSegment(dir) || hasParentSegment(src)) {
				Log.e("Jembe", "Fail to remove file " + src + " from " + dir);
				return;
			}
			try {
				File file = JembeFileManager.getInstance().getFileForWriting(String.format("/%s/%s", dir, src));
				// A null result or a missing file is skipped without a log entry.
				if(file != null && file.exists()) {
					file.delete();
					Log.i("Jembe", "File deleted: " + file.getAbsolutePath());
				}
			} catch(IOException ex) {
				Log.e("Jembe", "Fail to remove file " + src + " from " + dir);
			}
		}
	}

	private static boolean hasParentSegment(String path) {
		// Splits on both / and \, so a/../b and a\..\b are caught, while a name like ..x is not a
		// parent segment.
		for (String part : path.split("[/\\\\]")) {
			if (part.equals("..")) {
				return true;
			}
		}
		return false;
	}

}
