/*
 * Sets up ACRA crash reporting when the application process starts and swaps its sender for a
 * JembeCrashReportSender. That sender posts to a fixed endpoint whose query carries the package
 * name and its versionName, or "unknown" when the package info cannot be read.
 */
package fr.dornerix.jembe.android;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey="")
public class JembeApplication extends Application {
	@Override
	public void onCreate() {
		ACRA.init(this);
		
		String version = "unknown";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Jembe", "Fail to get package info");
		}
		
		JembeCrashReportSender jembeCrashSender = new JembeCrashReportSender("http://reports.example/crash/uploadAndroid?appId="
				+getPackageName()
				+"&version="
				+version);
		ACRA.getErrorReporter().setReportSender(jembeCrashSender);
		
		super.onCreate();
	}
}
