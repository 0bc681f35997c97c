/*
 * Serves the app's bundled web files to an embedded Jetty server, streaming each requested path
 * from JembeFileManager with a content type, a length and HTTP byte-range support. The constructor
 * picks the default index page once. handle canonicalises the target, maps directory requests to
 * that page and chooses the MIME type, then reads the file twice: first to count its bytes, then
 * to send them whole or as a single range. getStream turns a missing file into null, which handle
 * answers with a 404 page.
 */
package fr.dornerix.jembe.android;

import android.text.TextUtils;
import android.util.Log;

import fr.dornerix.jembe.android.filemanager.JembeFileManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.URIUtil;

public class JembeHandler extends AbstractHandler {

    static  List<String>     indexes      = Arrays.asList("index.html", "index.xhtml");

    MimeTypes    _mimeTypes   = new MimeTypes();
    String       indexFile    = null;
    JembeActivity activity;
    public JembeHandler(JembeActivity activity) {

        this.activity = activity;

        // Takes the first entry of indexes found under /assets/web on the classpath; indexFile
        // stays null if neither file exists.
        for (int i = 0 ; indexFile == null && i < indexes.size() ; i++)
            if (getClass().getResource("/assets/web/"+indexes.get(i)) != null)
                indexFile="/"+indexes.get(i);
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        if (target != null) {
            // canonicalPath resolves . and .. segments and gives null when .. climbs above the
            // root. Such targets, and any with a backslash, return without being marked handled,
            // so the server's later handlers or its default response apply.
            String canonical = URIUtil.canonicalPath(target);
            if (canonical == null || canonical.contains("\\"))
                return;
            target = canonical;
        }

        // Empty targets and directory paths such as /docs/ are served as the index page chosen by
        // the constructor.
        if (target == null || target.equals("")  || target.endsWith("/"))
            target=indexFile;

        Buffer mime_buffer = _mimeTypes.getMimeByExtension(target);
        String mime="application/octet-stream";
        // When Jetty's table has no type for the extension, .mp4 gets video/mp4 and everything
        // else stays application/octet-stream.
        if (mime_buffer == null) {
            if (target.endsWith(".mp4"))
                mime="video/mp4";
        }
        else mime=mime_buffer.toString();
        response.setContentType(mime);

        InputStream is = getStream(target);
        ServletOutputStream os = response.getOutputStream();

        if (is != null) {
            baseRequest.setHandled(true);
            String range=request.getHeader("Range");

            int      i;
            int      bs = 2048;
            byte[]   buff      = new byte[bs];
            int      size      = 0;

            // Read the whole stream once to compute its length
            while ((i = is.read(buff, 0, bs)) != -1) {
                size+=i;
            }
            // The counting pass used up the stream, so it is closed and reopened from the start
            // for sending.
            is.close();
            is = getStream(target);

            if (range != null && range.startsWith("bytes=")) {
                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                response.addHeader("Accept-Ranges","bytes");

                String[] split = range.substring(6).split("-");
                // bytes=-N asks for the last N bytes; split drops the empty end of bytes=a-
                boolean suffix = split[0].equals("");
                // With size 1000: bytes=100- gives skip 100, last byte 999, length 900; bytes=-200
                // gives skip 800, last byte 999, length 200; bytes=100-199 gives skip 100, last
                // byte 199, length 100.
                long skipFirstBytes = suffix ? size-Long.parseLong(split[1]) : Long.parseLong(split[0]);
                long lastByte = !suffix && split.length>1 ? Long.parseLong(split[1]) : size-1;
                long length = lastByte+1-skipFirstBytes;

                response.setContentLength((int)length);
                Log.i("Jembe","skip first bytes: "+skipFirstBytes);
                response.addHeader("Content-Range","bytes "+skipFirstBytes+"-"+lastByte+"/"+size);
                // Skips by reading and discarding in chunks of at most bs bytes; an early end of
                // stream stops the loop.
                while (skipFirstBytes > 0 ) {
                    i = is.read(buff,0, skipFirstBytes > bs ? bs : (int)skipFirstBytes);
                    if (i==-1) break;
                    skipFirstBytes-=i;
                }
                IO.copy(is, os,length);
                is.close();
            }
            else {
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentLength(size);
                IO.copy(is, os);
                is.close();
            }
        }
        else {
            // Unknown files get a 404 with the target HTML-escaped into the body; the request is
            // not marked handled here.
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            os.println("<html><body>Page not found: "+TextUtils.htmlEncode(target)+"</body></html>");
        }
        os.flush();
        os.close();
        Log.i("Jembe","file returned: "+target);

    }


    /**
     * Missing files become null so handle can answer 404; other IO errors propagate to the caller.
     */
    private InputStream getStream(String target) throws IOException {
        try {
            return JembeFileManager.getInstance().getFileForReading(target);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public JembeActivity getActivity() {
        return activity;
    }



}
