/*
 * WebView subclass that keeps the network status given to it from reaching the page.
 */
package fr.dornerix.jembe.android;

import android.app.Activity;
import android.webkit.WebView;

public class JembeWebView extends WebView {
	
	public JembeWebView(Activity a) {
		super(a);
	}
	
    // Network availability changes are deliberately ignored
    @Override
    public void setNetworkAvailable(boolean networkUp) {
    }
	
}
