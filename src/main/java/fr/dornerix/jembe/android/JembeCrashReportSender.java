/*
 * ACRA HTTP POST sender bound to one form URL, passing an empty field mapping to its parent.
 */
package fr.dornerix.jembe.android;

import java.util.HashMap;

import org.acra.ReportField;
import org.acra.sender.HttpPostSender;

public class JembeCrashReportSender extends HttpPostSender {
	public JembeCrashReportSender(String formUrl){
		super(formUrl, new HashMap<ReportField, String>());
	}
}
