/*
 * Downloads a reply body to a file through JembeFileManager, resuming from a partial ".tmp" file.
 * prepareRequest resolves the temp and final paths from "dir" and "output" and, unless "clean" is
 * set, asks for the remaining bytes with a Range header. initOutputStream records the download in
 * the http table and opens the temp file at the offset the server's Content-Range gives.
 * closeOutputStream deletes the row and either gunzips the temp file into the final file or
 * renames it, returning the output name; abort also closes the open file.
 */
package fr.dornerix.jembe.android.js.action.http;

import android.app.Activity;
import android.util.Log;

import fr.dornerix.jembe.android.JembeData;
import fr.dornerix.jembe.android.filemanager.JembeFileManager;
import fr.dornerix.jembe.android.js.action.HttpAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.eclipse.jetty.util.IO;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Execute a download request to the server by using the BaseHttpClient.
 * This class provide 2 features:
 *      Download resume
 *      Gzip uncompress
 *
 */
public class DownloadHttpClient extends BaseHttpClient{

    JembeData data;
    /**
     * Id returned by insertData for this download's http row; closeOutputStream deletes that row.
     */
    int rowId;

    File outputFile = null;
    File destFile = null;
    String output;
    /**
     * Kept so abort can close the file beneath the FileOutputStream handed to the base class.
     */
    RandomAccessFile out = null;

    public DownloadHttpClient(Activity activity, HttpAction action, JembeData data) {
        super(activity, action);
        this.data = data;
    }

    @Override
    public void execute(JSONObject args) throws JSONException {
        // Read before super.execute, because prepareRequest and initOutputStream both use output.
        output = args.optString("output",null);
        super.execute(args);
    }

    @Override
    protected String closeOutputStream(OutputStream out, JSONObject args) throws IOException {
        out.close();
        data.insertData("delete from http where id = " + rowId);
        // Only the exact string "true" turns on gunzip; the temp file is then expanded into
        // destFile and deleted.
        boolean useGzip = args.optString("useGzip","false").equals("true");
        if (useGzip) {
            GZIPInputStream inGzip = new GZIPInputStream(new FileInputStream(outputFile));
            FileOutputStream outDest = new FileOutputStream(destFile);
            IO.copy(inGzip, outDest);
            inGzip.close();
            outDest.close();
            outputFile.delete();
        }
        else {
            // rename to the final destination
            outputFile.renameTo(destFile);
        }
        // The success payload is the output name, not the file contents.
        return output;
    }

    @Override
    protected OutputStream initOutputStream(JSONObject args, HttpResponse response) throws JSONException, IOException {
        super.initOutputStream(args, response);

        // store download id, quotes escaped for the SQL literals
        rowId = data.insertData("insert into http values(null, '" + String.valueOf(url).replace("'", "''") + "', '"
                + String.valueOf(output).replace("'", "''") + "')");

        if (!outputFile.getParentFile().exists()) {
            outputFile.getParentFile().mkdirs();
        }

        int startDownload = 0;
        // On a plain 200 startDownload stays 0, so a server that ignored the Range header rewrites
        // the file from the start.
        if (response.getStatusLine().getStatusCode() == 206) {
            Header[] rangeHeaders = response.getHeaders("Content-Range");
            if (rangeHeaders != null && rangeHeaders.length == 1) {
                String rangeHeader = rangeHeaders[0].getValue();
                Pattern rangePattern = Pattern.compile("bytes (\\d+)-\\d+/\\d+");
                Matcher matcher = rangePattern.matcher(rangeHeader);
                // Example: "bytes 500-999/1000" gives start 500, so read becomes 500 and length,
                // the 500-byte Content-Length, becomes 1000, making progress report whole-file
                // totals.
                if (matcher.matches()) {
                    String startBytes = matcher.group(1);
                    // Integer.parseInt limits resumable offsets to Integer.MAX_VALUE; a larger
                    // start throws NumberFormatException.
                    startDownload = Integer.parseInt(startBytes);
                    read = startDownload;
                    length+=startDownload;
                }
                else {
                    Log.i("Jembe", "Fail to match range heander: " + rangeHeader);
                    // the start is unknown: writing from 0 would corrupt the file
                    throw new IOException("Unknown range: " + rangeHeader);
                }
            }
        }
        // "rw" creates the temp file if it is missing.
        out = new RandomAccessFile(outputFile,"rw");
        out.seek(startDownload);
        // drop what an older, longer temp file holds past the start
        out.setLength(startDownload);
        // The FileOutputStream shares the descriptor, so it writes from the position set by seek.
        return new FileOutputStream(out.getFD());
    }

    @Override
    protected void prepareRequest(JSONObject args) throws JSONException, IOException {
        super.prepareRequest(args);

        // The directory defaults to "jembedocs".
        String outputDir = args.optString("dir","jembedocs");
        // Any ".." segment, for example output "../x", throws before a file is opened; execute's
        // catch then reports it as code 498.
        if (hasParentSegment(String.format("/%s/%s", outputDir, output))) {
            throw new IOException("Invalid output path: " + outputDir + "/" + output);
        }
        outputFile = JembeFileManager.getInstance().getFileForWriting(String.format("/%s/%s.tmp", outputDir, output));
        destFile = JembeFileManager.getInstance().getFileForWriting(String.format("/%s/%s", outputDir, output));
        // Any "clean" value other than "false" skips the Range header, so the server sends from
        // byte 0 and initOutputStream truncates the old temp file.
        if (outputFile.exists() && args.optString("clean", "false").equals("false")) {
            // request with range header if outputFile exists
            Log.d("Jembe", "Try to download from byte: " +outputFile.length());
            request.addHeader("Range", "bytes=" + outputFile.length() + "-");
        }
    }

    private static boolean hasParentSegment(String path) {
        // Splits on both slash and backslash, and only an exact ".." segment counts, so "a..b"
        // passes.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void abort() {
        super.abort();
        if (out !=null) {
            try {
                out.close();
            } catch (IOException e) {
                Log.e("Jembe","error closing file: ", e);
            }
        }
    }
}
