/*
 * Implements the WebView plugin stub, and both view getters return null, so no embedded or
 * full-screen view is supplied.
 */
package fr.dornerix.jembe.android.camera;

import android.content.Context;
import android.view.View;
import android.webkit.PluginStub;

public class CameraPlugin implements PluginStub {

		@Override
		public View getEmbeddedView(int NPP, Context context) {
			return null;
		}

		@Override
		public View getFullScreenView(int NPP, Context context) {
			return null;
		}

}
