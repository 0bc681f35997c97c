/*
 * Runs one request for a JavaScript HttpAction and streams the reply into a sink chosen by a
 * subclass. execute either reads a local file, when the url starts with "/", or builds a GET or
 * POST in prepareRequest and runs it on the shared client from HttpClientFactory. On status 200 or
 * 206 it copies the body into the stream from initOutputStream, then calls closeOutputStream for
 * the result string. The base initOutputStream only resets length and read and returns null, so
 * subclasses must return a real stream; outcomes go to executeJs as onSuccess, onProgress or
 * onError.
 */
package fr.dornerix.jembe.android.js.action.http;

import android.app.Activity;
import android.util.Log;

import fr.dornerix.jembe.android.filemanager.JembeFileManager;
import fr.dornerix.jembe.android.js.action.HttpAction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.eclipse.jetty.util.IO;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Base class to make an HTTP Request
 * With this class, you can make call to the server with GET or POST HTTP methods
 *
 */
public abstract class BaseHttpClient {

    HttpAction action;
    String url;
    HttpUriRequest request;
    Activity activity;
    /**
     * length is the reply's Content-Length (-1 when unknown) and read the bytes received so far;
     * initOutputStream sets both and the progress events report them.
     */
    long length;
    long read;
    /**
     * Progress is sent on chunks 0, 10, 20 and so on: with full 64 KiB reads, about once per 640
     * KiB.
     */
    static final int ON_PROGRESS_RATE = 10;

    public BaseHttpClient(Activity activity, HttpAction action) {
        this.activity = activity;
        this.action = action;
    }

    /**
     * Execute HTTP Request
     *
     * @param args
     * url: <required> url of your HTTP request
     * method: <required> POST or GET
     * data: <optional (POST only)> Data to send with your POST data
     * headers: <optional> Http headers
     * upload: <optional> file's name to upload
     * @throws JSONException
     */
    public void execute(JSONObject args) throws JSONException {
        try {
            url = args.optString("url", null);
            // A url starting with "/" names a file served by JembeFileManager; no network request
            // is made and no reference is kept.
            if (url.startsWith("/")) {
                InputStream in = JembeFileManager.getInstance().getFileForReading(url);
                if (in != null) {
                    StringWriter result = new StringWriter();
                    IO.copy(new InputStreamReader(in), result);
                    in.close();
                    action.executeJs("onSuccess", "string", result.toString());
                }
                else {
                    JSONObject obj = new JSONObject();
                    obj.put("code", "404");
                    obj.put("message", "The file doesn't exists");
                    // A missing local file is reported as {"code":"404",...} with type json.
                    action.executeJs("onError", "json",obj.toString());
                }
            }
            else {
                // Paired with removeReference after a completed exchange or in the catch below.
                action.keepReference();
                HttpClient client = HttpClientFactory.getThreadSafeClient();
                // prepareRequest stores the request field that abort and the catch block depend
                // on.
                prepareRequest(args);
                HttpResponse response = client.execute(request);

                InputStream in = response.getEntity().getContent();
                if (response.getStatusLine().getStatusCode() == 200
                        || response.getStatusLine().getStatusCode() == 206) {
                    int len;
                    OutputStream out = initOutputStream(args,response);
                    int bufferSize = 64 * 1024;
                    byte[] buffer = new byte[bufferSize];
                    int chunkCount = 0;
                    boolean shouldSendProgress = args.optBoolean("onProgress", false);
                    // Reading stops only when read returns -1; a read of 0 bytes writes nothing
                    // and loops again.
                    while ((len = in.read(buffer, 0, bufferSize)) >= 0) {
                        out.write(buffer, 0, len);
                        read += len;
                        if (shouldSendProgress) {
                            JSONObject obj = new JSONObject();
                            obj.put("length",String.valueOf(length));
                            obj.put("read", String.valueOf(read));
                            // The progress object is built on every chunk but sent only when
                            // chunkCount is a multiple of ON_PROGRESS_RATE.
                            if ((chunkCount % ON_PROGRESS_RATE) == 0) {
                                action.executeJs("onProgress", "json",obj.toString());
                            }
                            chunkCount++;
                        }
                    }
                    String result = closeOutputStream(out, args);
                    action.executeJs("onSuccess", "string", result);
                }
                else {
                    // For any other status the whole body is read and sent as
                    // {"code":status,"message":body}, decoded with the platform default charset.
                    String result;
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("code", response.getStatusLine().getStatusCode());

                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        IO.copy(in, out);

                        String responseContent = new String(out.toByteArray());
                        obj.put("message", responseContent);
                        result = obj.toString();
                    } catch (Exception e) {
                        // If building the error fails, a plain string is sent even though the type
                        // says json.
                        result = "fail to execute request";
                        Log.e("Jembe", "error executing http request", e);
                    }
                    action.executeJs("onError", "json", result);
                }
                response.getEntity().consumeContent();
                in.close();

                action.removeReference();
            }
        }
        catch (Throwable e) {
            Log.e("Jembe", "Fail to execute http action", e);
            // an aborted request reports nothing
            if (request == null || !request.isAborted()) {
                // request is null when the failure came before prepareRequest, for example on the
                // local file path, so those failures are reported too; every failure uses code
                // "498" with the exception message.
                action.removeReference();
                JSONObject obj = new JSONObject();
                obj.put("code", "498");
                obj.put("message", e.getMessage());
                action.executeJs("onError", "json", obj.toString());
            }
        }
    }

    protected void prepareRequest(JSONObject args) throws JSONException, IOException {
        String method = args.getString("method");
        // The method is compared ignoring case, and anything other than "post" becomes a GET; a
        // POST with neither data nor upload is sent without a body.
        if (method.equalsIgnoreCase("post")) {
            HttpPost postRequest = new HttpPost(url);
            String data = args.optString("data",null);
            String upload = args.optString("upload",null);
            if (data != null || upload != null) {
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                postRequest.setEntity(entity);
                if (data != null) {
                    // "a=bd&b=ca"
                    String[] params = data.split("&");
                    for (String p : params) {
                        // c=d
                        String[] paramTokens = p.split("=");
                        // Example: "a=bd&b=" gives part a="bd" and, since split drops the trailing
                        // empty token, b="". Values are not URL-decoded, and "x=1=2" keeps only
                        // "1".
                        entity.addPart(paramTokens[0], new StringBody(paramTokens.length == 1 ? "" : paramTokens[1]));
                    }
                }
                if (upload != null) {
                    InputStream in = JembeFileManager.getInstance().getFileForReading(upload);
                    // The file goes out as the part "userfile", with the upload path as its file
                    // name.
                    entity.addPart("userfile", new InputStreamBody(in, upload));
                }
            }
            request = postRequest;
        }
        else {
            request = new HttpGet(url);
        }
        // Headers are added, not replaced, and this runs before a subclass adds its own, such as
        // the Range header.
        if (args.has("headers")) {
            JSONObject headers = args.getJSONObject("headers");
            Iterator<String> it = headers.keys();
            while(it.hasNext()) {
                String h = it.next();
                request.addHeader(h, headers.getString(h));
            }
        }
    }

    protected OutputStream initOutputStream(JSONObject args, HttpResponse response) throws JSONException, IOException {
        // getContentLength returns -1 when the server sends no length.
        length = response.getEntity().getContentLength();
        read = 0;
        return null;
    }

    /**
     * Receives the stream returned by initOutputStream once the body is fully copied; its return
     * value becomes the onSuccess payload.
     */
    protected abstract String closeOutputStream(OutputStream out, JSONObject args) throws IOException;

    public String getUrl() {
        return url;
    }

    public HttpUriRequest getRequest() {
        return request;
    }

    public void abort() {
        // Needs prepareRequest to have set request; marking it aborted keeps execute's catch
        // silent.
        request.abort();

    }
}
