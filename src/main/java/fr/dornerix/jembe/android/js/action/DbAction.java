/*
 * Runs SQL for the page against a named database, sharing one DbConnector per database name across
 * calls through a static map. Each execute checks the database with an optional maxSize.
 * Statements that start with select go to query and everything else goes to a transactional exec,
 * and this action is passed along so results go back to the caller.
 */
package fr.dornerix.jembe.android.js.action;

import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import fr.dornerix.jembe.android.JembeActivity;
import fr.dornerix.jembe.android.js.action.db.DbConnector;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DbAction extends Action {
	
	DbConnector connector;
	static long MAX_DEFAULT_SIZE = 1024*1024*1024;
	
	/**
	 * Keyed by dbName: the first request for a name creates and stores the connector, and later
	 * requests reuse it.
	 */
	static Map<String, DbConnector> connectors = Collections.synchronizedMap(new HashMap<String, DbConnector>());
	
	private DbAction(Handler handler, DbConnector connector) {
		super(handler);
		this.connector = connector;
	}

	public static ActionBuilder initActionBuilder(final JembeActivity activity, final Handler handler, WebView webView) {
		return new ActionBuilder() {
			public Action getInstance(JSONObject bundle) throws JSONException {
				String dbName = bundle.getString("dbName");
				DbConnector connector = connectors.get(dbName);
				if(connector == null) {
					Log.i("Jembe", "creating new db action instance");
					connector = new DbConnector(dbName, activity);
					connectors.put(dbName, connector);
				}
				return new DbAction(handler, connector);
			}
		};
	}
	
	public boolean isForeground() {
		return false;
	}

	public void close() {
		if(connector != null) {
			connector.close();
			connectors.remove(connector);
			connector = null;
		}
	}

	public void execute(JSONObject params) throws JSONException {
		String action = params.optString("action", "execute");
		if(action.equals("close")) {
			Log.i("Jembe", "closing connector");
			close();
		} else {
			connector.checkDb(params.has("maxSize") ? params.getString("maxSize") : null);
			String sql = params.getString("sql");

			// Case-insensitive test on the first six characters after trimming, so "  SELECT *
			// from t" goes to query while an insert or a with statement goes through
			// execSQLInTransaction.
			boolean isSelect = sql.trim().regionMatches(true, 0, "select", 0, 6);
			if (!isSelect) {
				connector.execSQLInTransaction(sql, this);
			} else {
				connector.query(sql, this);
			}
		}
	}
}
