/*
 * Wraps one SQLite database for the JavaScript bridge. checkDb must run first: it opens the
 * database, and when no file exists yet it first seeds one from the bundled asset db/<name>. The
 * other methods then run SQL on that shared handle. Writes go through a one-statement transaction,
 * and queries turn every row into a JSON object that maps column names to string values. Both
 * report back by calling executeJs on the given DbAction with "onSuccess" or "onError", and
 * checkDb, execSQLInTransaction and query are synchronized on the instance, so they run one at a
 * time.
 */
package fr.dornerix.jembe.android.js.action.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fr.dornerix.jembe.android.js.action.DbAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class DbConnector {

    /**
     * Null until checkDb runs; close and query dereference it directly, so they need checkDb to
     * have been called first.
     */
    SQLiteDatabase db;
    String dbName;
    Context context;

    public DbConnector(String dbName, Context context) {
        this.dbName = dbName;
        this.context = context;
    }

    public void close() {
        db.close();
    }

    /**
     * Create a db connection if not exist
     *
     * @param maxSize maximum size of a newly created db, or null
     */
    public synchronized void checkDb(String maxSize) {
        // Also reopens after close, since a closed handle fails isOpen.
        if (db == null || !db.isOpen()) {
            boolean dbExists = context.getDatabasePath(dbName).exists();
            Log.i("Jembe", "database filename: " + context.getDatabasePath(dbName));
            if (!dbExists) {
                try {
                    // If the asset is missing, the IOException is only logged and the open below
                    // creates an empty database instead.
                    copyDataBase(context, dbName);
                } catch (IOException e) {
                    Log.e("Jembe", "Unable to copy db", e);
                }
                Log.i("Jembe", "creating db " + dbName);
                db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                // maxSize is a byte count in decimal text, parsed with Long.parseLong, so
                // non-numeric text throws NumberFormatException; it is applied only when the file
                // did not exist beforehand.
                if (maxSize != null) {
                    db.setMaximumSize(Long.parseLong(maxSize));
                }
            }
            else {
                Log.i("Jembe", "opening db " + dbName);
                db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            }
        }
    }

    private void copyDataBase(Context myContext, String dbName) throws IOException {
        InputStream myInput = myContext.getAssets().open("db/" + dbName);
        File outputFile = myContext.getDatabasePath(dbName);
        // Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outputFile);

        // transfer byte to inputfile to outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop.
        while ((length = myInput.read(buffer)) > 0)
        {
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    public synchronized void execSQLInTransaction(String sql, DbAction action) {
        // With no open handle nothing runs and neither callback fires.
        if (db != null) {
            Log.i("Jembe", "insert sql: " + sql);
            db.beginTransaction();
            try {
                db.execSQL(sql);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                Log.e("Jembe", "fail to execute sql: " + sql, e);
                action.executeJs("onError", "string", e.getMessage());
                // The finally block still runs after this return, and since
                // setTransactionSuccessful was skipped, endTransaction rolls the statement back.
                return;
            } finally {
                db.endTransaction();
            }
            // Reached only after endTransaction has committed; the payload sent is the string
            // [{"result":"1"}].
            try {
                JSONArray result = new JSONArray();
                JSONObject obj = new JSONObject();
                obj.put("result", "1");
                result.put(obj);
                action.executeJs("onSuccess", "string", result.toString());
            } catch (Exception e) {
                Log.e("Jembe", "fail to execute query: " + sql, e);
            }
        }
    }

    public synchronized void query(String sql, DbAction action) {
        // Any failure, including one from rawQuery or a null handle, is caught as Throwable below,
        // closes the cursor if it was opened and goes to onError with the exception message.
        Log.i("Jembe", Calendar.getInstance().getTimeInMillis() +" - query sql: " + sql);
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            Log.i("Jembe", Calendar.getInstance().getTimeInMillis() +" - move to first");
            c.moveToFirst();
            Log.i("Jembe", Calendar.getInstance().getTimeInMillis() +" - moved to first");
            int numColumn = c.getColumnCount();
            JSONArray result = new JSONArray();
            // An empty result leaves the cursor after the last row at once, so "[]" is sent.
            while (!c.isAfterLast()) {
                JSONObject obj = new JSONObject();
                // The object is added before it is filled; the array keeps the reference, so the
                // values put below still appear in the output.
                result.put(obj);
                for (int i=0; i < numColumn; i++) {
                    // Every value is read with getString, so numbers arrive in JavaScript as
                    // strings, and a repeated column name keeps only the last value.
                    obj.put(c.getColumnName(i), c.getString(i));
                }
                c.moveToNext();
            }
            Log.i("Jembe", Calendar.getInstance().getTimeInMillis() +" - close cursor");
            c.close();
            Log.i("Jembe", Calendar.getInstance().getTimeInMillis() +" - callback with " +result.toString());
            action.executeJs("onSuccess", "json", result.toString());
        } catch  (Throwable e) {
            Log.e("Jembe", "fail to execute query: ", e);
            if (c != null) {
                c.close();
            }
            action.executeJs("onError", "string", e.getMessage());
        }
    }
}
