/*
 * Registers each built-in action's builder with BuilderFactory under the name the page calls it
 * by. It also registers two file managers with the shared JembeFileManager, one for local
 * documents and one for database files. Every builder closes over the same activity, handler and
 * web view, so each action created later reports through that handler.
 */
package fr.dornerix.jembe.android.js.action;

import android.os.Handler;
import android.webkit.WebView;

import fr.dornerix.jembe.android.JembeActivity;
import fr.dornerix.jembe.android.filemanager.JembeDbFileManager;
import fr.dornerix.jembe.android.filemanager.JembeFileManager;
import fr.dornerix.jembe.android.filemanager.JembeLocalFileManager;
import fr.dornerix.jembe.android.js.BuilderFactory;

public class BaseBuilderFactory {
	
	public static void init(JembeActivity activity, Handler handler, WebView webView) {
		// Each builder is created once here, and creating HttpAction's builder also sets up its
		// download table.
		BuilderFactory.register("http", HttpAction.initActionBuilder(activity, handler, webView));
		BuilderFactory.register("accel", AccelAction.initActionBuilder(activity, handler, webView));
		BuilderFactory.register("db", DbAction.initActionBuilder(activity, handler, webView));
		BuilderFactory.register("alert", AlertAction.initActionBuilder(activity, handler, webView));
		BuilderFactory.register("setting", SettingAction.initActionBuilder(activity, handler, webView));
		BuilderFactory.register("control", ControlAction.initActionBuilder(activity, handler, webView));
		BuilderFactory.register("filesystem", FilesystemAction.initActionBuilder(activity, handler, webView));
		BuilderFactory.register("internet", InternetAction.initActionBuilder(activity, handler, webView));
		
		JembeFileManager.getInstance().registerFileManager("jembedocs", new JembeLocalFileManager(activity));
		JembeFileManager.getInstance().registerFileManager("DBDIR", new JembeDbFileManager(activity));
	}
}
