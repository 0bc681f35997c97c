/*
 * Wraps one SQLite database named "Jembe", shared through a lazily created singleton. A Version
 * table records the schema version of each plugin, and initTable uses it to run a plugin's script
 * only when needed. insertData runs a statement and returns the new row id, and execQuery turns
 * each result row into a JSON object keyed by column name.
 */
package fr.dornerix.jembe.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JembeData {
	
	SQLiteDatabase db;
	
	static JembeData instance = null;
	
	/**
	 * The first caller's activity opens the database, and later calls ignore their argument;
	 * creation is not synchronized.
	 */
	public static JembeData getInstance(JembeActivity jembeActivity) {
		if(instance == null) {
			instance = new JembeData(jembeActivity);
		}
		return instance;
	}
	
	private JembeData(JembeActivity jembeActivity) {
        String dbName = "Jembe";
        Log.i("Jembe", "database filename: "+jembeActivity.getDatabasePath(dbName));
        db = jembeActivity.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        db.execSQL("create table if not exists Version (plugin varchar(255) primary key, version integer)");
	}
	
	/**
	 * The script runs when no version is stored or the stored one is lower, and the new version is
	 * then recorded. Example: stored 2, requested 3 runs the script and stores 3; stored 3 skips
	 * it. execSQL runs a single statement, so the script must be one.
	 */
	public void initTable(String tableName, int version, String script) {
		 Cursor c = db.rawQuery("select version from Version where plugin = ?", new String[]{tableName});
		 c.moveToFirst();
		 boolean updateTable = true;
		 if(c.getCount() > 0) {
			 int versionBD = c.getInt(0);
			 if(versionBD < version) {
				 updateTable = true;
			 } else {
				 updateTable = false;
			 }
		 }
		 c.close();
		 if(updateTable) {
			 db.execSQL(script);
			 db.execSQL("insert or replace into Version values(?, ?)", new Object[]{tableName, version});
		 }
	}
	
	public int insertData(String sql) {
		Log.d("Jembe", "JembeData: "+sql);
		
		db.execSQL(sql);
		//Fetch last_insert_rowid
		Cursor c = db.rawQuery("SELECT last_insert_rowid()", null);
		c.moveToFirst();
        int lastId = c.getInt(0);
        c.close();
        return lastId;
	}
	
	public JSONArray execQuery(String sql) {
		Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        JSONArray result = new JSONArray();
        int numColumn = c.getColumnCount();
        // Every value is read with getString, so numbers come back as JSON strings; a query with
        // no rows yields an empty array.
        while(!c.isAfterLast()) {
        	JSONObject obj = new JSONObject();
        	result.put(obj);
        	for(int i=0;i<numColumn;i++) {
        		try {
					obj.put(c.getColumnName(i), c.getString(i));
				} catch (JSONException e) {
					Log.w("Jembe", "Fail to get jembe data: ", e);
				}
        	}
        	c.moveToNext();
        }
        c.close();
        
        return result;
	}
	
	
}
