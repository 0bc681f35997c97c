/*
 * Routes the WebView's navigation: pages on localhost load in place, other links open through
 * Android intents, and each finished page posts a message to the handler supplied by the caller.
 */
package fr.dornerix.jembe.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class JembeWebViewClient extends WebViewClient {
	
	JembeActivity activity;
	WebView view;
	Handler showWebViewHandler;
	public JembeWebViewClient(JembeActivity activity, WebView view, Handler showWebViewHandler) {
		this.activity = activity;
		this.view = view;
		this.showWebViewHandler = showWebViewHandler;
	}
	@Override
	public void onLoadResource (WebView view, String url) {
		Log.i("Jembe","loading resource: "+url);
		// Exceptions from the default handling are logged and swallowed so loading goes on.
		try {
			super.onLoadResource(view,url);
		}
		catch (Exception e) {
			
			Log.e("Jembe", "exception on on Load restource");
		}
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		Log.i("Jembe","onPageFinished: "+url);
		// Sends an empty Message on every page finish, including reloads and in-app navigation.
		Message msg = new Message();
		showWebViewHandler.sendMessage(msg);
		super.onPageFinished(view, url);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		Log.i("Jembe","should override: "+url);
		if (url.startsWith("http://localhost")) {
	        view.loadUrl(url);
	        Log.d("Jembe",Settings.Secure.getString(view.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
		}
		else {
			try {
				Intent intent = new Intent();
				if (url.startsWith("externalhttp://") || url.startsWith("externalhttps://")) {
					url = url.substring("external".length());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
				}
		        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
		        intent.setAction(Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.parse(url), MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
		        this.activity.startActivity(intent);
		    } catch (Exception e) {
		        Log.e("Jembe","Malformed URL: "+e,e);
		    }
		}
	    // Return true to indicate that the host application wants to handle the
	    // loading of the URL itself. Otherwise, return false to let the WebView
	    // load the URL.
	    return true;
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		Log.e("Jembe","Receive error for '"+failingUrl+"': "+errorCode+" - "+description);
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
	

	
}
