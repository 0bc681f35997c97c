/*
 * Collects the whole reply body in memory and returns it as the onSuccess string, using the base
 * class for the request and progress handling.
 */
package fr.dornerix.jembe.android.js.action.http;

import android.app.Activity;

import fr.dornerix.jembe.android.js.action.HttpAction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Send the HTTP request to the server
 *
 */
public class StringHttpClient extends BaseHttpClient {

    public StringHttpClient(Activity activity, HttpAction action) {
        super(activity, action);
    }

    @Override
    protected String closeOutputStream(OutputStream out, JSONObject args) throws IOException {
        out.close();
        // ByteArrayOutputStream.toString decodes with the platform default charset; close has no
        // effect on it.
        return out.toString();    }

    @Override
    protected OutputStream initOutputStream(JSONObject args, HttpResponse response) throws JSONException, IOException {
        // Still needed so length and read are set for progress events.
        super.initOutputStream(args, response);
        return new ByteArrayOutputStream();
    }
}
