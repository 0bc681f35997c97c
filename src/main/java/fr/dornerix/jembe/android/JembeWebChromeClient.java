/*
 * Handles the WebView's browser-level callbacks for JembeActivity. JavaScript alerts become native
 * dialogs, full-screen video views are moved into the activity, geolocation and storage requests
 * are answered, and console output goes to JembeLogger. Each override is called by the WebView,
 * and the activity passed in is used to build dialogs and to swap its content view.
 */
package fr.dornerix.jembe.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class JembeWebChromeClient extends WebChromeClient {

	JembeActivity activity;
	public JembeWebChromeClient(JembeActivity activity) {
		this.activity = activity;
	}
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result)
    {
            Log.i("Jembe","alert "+message);
            // The dialog cannot be cancelled, so the page stays blocked until OK calls
            // result.confirm; returning true tells the WebView the alert was shown here.
            new AlertDialog.Builder(activity)
            .setTitle("javaScript dialog")
            .setMessage(message)
            .setPositiveButton(android.R.string.ok,
                    new AlertDialog.OnClickListener()
           		{
                    public void onClick(DialogInterface dialog, int which)
                    {
                            result.confirm();
                    }
            })
            
            .setCancelable(false)
            .create()
            .show();
            return true;
    }
    
    
    @Override
    public void onShowCustomView(View view,int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
    	// The orientation request is dropped and the two-argument version does the work.
    	onShowCustomView(view, callback);
    }
    
    
    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
    	Log.i("Jembe","onShowCustomView "+view.getClass().getName());
    	super.onShowCustomView(view, callback);
    	if (view instanceof FrameLayout) {
    		FrameLayout frame  = (FrameLayout) view;
    		Log.i("Jembe","    focusedChild: "+frame.getFocusedChild());
    		// Only a VideoView holding focus inside a FrameLayout is handled; any other custom
    		// view is only logged.
    		if (frame.getFocusedChild() instanceof VideoView) {
    			Log.d("Jembe","This is a video");
    			VideoView video = (VideoView) frame.getFocusedChild();
    			
    			// Move the video out of the frame and show it as the activity content
    			frame.setVisibility(View.GONE);
    			video.setVisibility(View.VISIBLE);
    			// The video must be detached from the frame before setContentView, because a view
    			// can have only one parent.
    			frame.removeView(video);
    			activity.setContentView(video);
    			
    			video.start();
    		}
    		else {
    			Log.d("Jembe","What should I do ?");
    		}
    	}
    }
    
    @Override
    public View getVideoLoadingProgressView() {
    	Log.i("Jembe","getVideoLoadingProgressView called");
    	return super.getVideoLoadingProgressView();
    }
    
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,   android.webkit.GeolocationPermissions.Callback callback) {
    	// Passing false as the retain flag means the answer is not remembered, so later requests
    	// prompt again.
    	Log.i("Jembe","origin: "+origin);
    	// only the app's own pages, served on localhost, get the location
    	callback.invoke(origin, origin.startsWith("http://localhost:"), false);
    }
    
    
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
    	Log.i("Jembe","onExceededDatabaseQuota: "+estimatedSize+"/"+currentQuota);
    	// Grants twice the estimated size whatever the current quota: an estimate of 5 MB yields a
    	// 10 MB quota.
    	quotaUpdater.updateQuota(2*estimatedSize);
    }
    
    @Override
    public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
    	Log.i("Jembe","onReachedMaxAppCacheSize");
    	super.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
    }
    
    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
    	String log = message + " -- From line " + lineNumber + " of " + sourceID;
    	// Requires JembeLogger.init to have run, since getInstance returns null before then.
    	JembeLogger.getInstance().log("console", "INFO", log);
    }
}
