/*
 * Drives the http plugin through the bridge against two servers: the app's own at home(), and a
 * peer started per test on a free loopback port. The peer answers /missing with 404, records the
 * X-Jembe header and body on /post, and on /slow sends 10 of 1000 announced bytes, then holds
 * until release counts down or 10 s pass. Replies are read from onSuccess, onError, onProgress and
 * onCancelled messages. Outputs land in the activity's files directory, which the page reaches as
 * /jembedocs.
 */
package fr.dornerix.jembe.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The http plugin and its downloads, against the app's own server and a peer of the test's. */
public class HttpPluginTest extends AppTestCase {

	HttpServer peer;
	String posted;
	CountDownLatch release = new CountDownLatch(1);
	File files;

	@Before
	public void startPeer() throws IOException {
		start(null);
		files = activity.getFilesDir();
		peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		peer.createContext("/missing", x -> answer(x, 404, "nope"));
		peer.createContext("/post", x -> {
			posted = x.getRequestHeaders().getFirst("X-Jembe") + "\n" + new String(x.getRequestBody().readAllBytes());
			answer(x, 200, "ok");
		});
		peer.createContext("/slow", x -> {
			x.sendResponseHeaders(200, 1000);
			x.getResponseBody().write(new byte[10]);
			x.getResponseBody().flush();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			x.close();
		});
		// A pooled executor lets /slow hold one thread while other requests are still answered.
		peer.setExecutor(Executors.newCachedThreadPool());
		peer.start();
	}

	@After
	public void stopPeer() {
		// Counting down first lets a /slow handler that is still waiting close its exchange.
		release.countDown();
		peer.stop(0);
	}

	static void answer(HttpExchange exchange, int status, String body) throws IOException {
		// The length is the character count, which equals the byte count only for ASCII bodies
		// such as these.
		exchange.sendResponseHeaders(status, body.length());
		exchange.getResponseBody().write(body.getBytes());
		exchange.close();
	}

	String peer(String path) {
		return "http://127.0.0.1:" + peer.getAddress().getPort() + path;
	}

	/**
	 * Runs a plugin call and returns the data of the first onSuccess message.
	 */
	String http(String id, String json) throws Exception {
		execute("http", id, json);
		return await("onSuccess").getString("data");
	}

	@Test
	public void getsPostsReadsLocalPathsAndReportsProgress() throws Exception {
		assertEquals(index(), http("h1", "{\"method\":\"GET\",\"url\":\"" + home() + "\"}"));

		execute("http", "h2", "{\"method\":\"GET\",\"url\":\"" + peer("/missing") + "\"}");
		JSONObject error = new JSONObject(await("onError").getString("data"));
		// A 404 comes back as onError, with the status as code and the response body as message.
		assertEquals("404 nope", error.getInt("code") + " " + error.getString("message"));

		Files.write(new File(files, "up.txt").toPath(), "file body".getBytes());
		// POST with data and upload is sent as multipart: a=1 and b=2 each become their own part,
		// then the file follows as part userfile, named by the path given, with the extra header
		// passed through.
		assertEquals("ok", http("h3", "{\"method\":\"POST\",\"url\":\"" + peer("/post") + "\",\"data\":\"a=1&b=2\","
				+ "\"headers\":{\"X-Jembe\":\"yes\"},\"upload\":\"/jembedocs/up.txt\"}"));
		assertTrue(posted, posted.matches("(?s)yes\n.*name=\"a\"\r\n.*\r\n1\r\n.*name=\"b\"\r\n.*\r\n2\r\n"
				+ ".*name=\"userfile\"; filename=\"/jembedocs/up.txt\"\r\n.*\r\nfile body\r\n.*"));

		// An upload path outside /jembedocs is taken from the web assets, so index.html is sent
		// whole.
		assertEquals("ok", http("h6", "{\"method\":\"POST\",\"url\":\"" + peer("/post") + "\",\"upload\":\"index.html\"}"));
		assertTrue(posted.contains(index()));

		// A relative URL under /jembedocs reads the local file instead of making a request.
		assertEquals("file body", http("h4", "{\"method\":\"GET\",\"url\":\"/jembedocs/up.txt\"}"));

		execute("http", "h5", "{\"method\":\"GET\",\"url\":\"" + home() + "\",\"onProgress\":true}");
		// With onProgress set, a progress message reports the bytes read, here the page's full
		// length.
		assertEquals(index().length(), new JSONObject(await("onProgress").getString("data")).getInt("read"));
	}

	@Test
	public void downloadsSaveResumeGunzipAndFillTheDatabases() throws Exception {
		// With output set, the body is written to a .tmp file and then renamed, and the onSuccess
		// data is the output name.
		assertEquals("page.html", http("d1", "{\"method\":\"GET\",\"url\":\"" + home() + "index.html\",\"output\":\"page.html\"}"));
		assertEquals(index(), read(new File(files, "page.html")));
		assertFalse(new File(files, "page.html.tmp").exists());

		// A leftover .tmp file resumes the download: its 10 bytes are kept and index.html is
		// appended from offset 10.
		Files.write(new File(files, "resume.html.tmp").toPath(), "XXXXXXXXXX".getBytes());
		http("d2", "{\"method\":\"GET\",\"url\":\"" + home() + "index.html\",\"output\":\"resume.html\"}");
		assertEquals("XXXXXXXXXX" + index().substring(10), read(new File(files, "resume.html")));

		try (GZIPOutputStream gzip = new GZIPOutputStream(new FileOutputStream(new File(files, "data.gz")))) {
			gzip.write("hello gzip".getBytes());
		}
		// useGzip gunzips the download before saving it.
		http("d3", "{\"method\":\"GET\",\"url\":\"" + home() + "jembedocs/data.gz\",\"output\":\"data.txt\",\"useGzip\":\"true\"}");
		assertEquals("hello gzip", read(new File(files, "data.txt")));
		assertFalse(new File(files, "data.txt.tmp").exists());

		// clean discards the 100-byte leftover instead of resuming from it.
		Files.write(new File(files, "clean.html.tmp").toPath(), new byte[100]);
		http("d5", "{\"method\":\"GET\",\"url\":\"" + home() + "index.html\",\"output\":\"clean.html\",\"clean\":\"true\"}");
		assertEquals(index(), read(new File(files, "clean.html")));

		SQLiteDatabase shipped = SQLiteDatabase.openOrCreateDatabase(new File(files, "shipped.db"), null);
		shipped.execSQL("create table t(a text)");
		shipped.execSQL("insert into t values('x')");
		shipped.close();
		// dir DBDIR saves the download as the named database, which the db plugin then opens by
		// that name.
		http("d4", "{\"method\":\"GET\",\"url\":\"" + home() + "jembedocs/shipped.db\",\"output\":\"shipped\",\"dir\":\"DBDIR\"}");
		execute("db", "q", "{\"dbName\":\"shipped\",\"sql\":\"select a from t\"}");
		assertEquals("[{\"a\":\"x\"}]", await("onSuccess").getString("data"));
	}

	@Test
	public void listsAndCancelsARunningDownload() throws Exception {
		String url = peer("/slow");
		execute("http", "s", "{\"method\":\"GET\",\"url\":\"" + url + "\",\"output\":\"slow.bin\"}");
		File tmp = new File(files, "slow.bin.tmp");
		// The download is listed only once its .tmp file exists, while /slow is still holding the
		// response.
		until(tmp::exists);
		JSONObject row = new JSONArray(http("l", "{\"method\":\"getCurrentDownloads\"}")).getJSONObject(0);
		assertEquals(url + " slow.bin", row.getString("url") + " " + row.getString("output"));

		// cancel matches the download by URL and answers onCancelled with the cancel call's own
		// id.
		execute("http", "c", "{\"method\":\"cancel\",\"url\":\"" + url + "\"}");
		assertEquals("c", await("onCancelled").getString("id"));
		// a download that was not aborted would end in an error once the peer closes
		release.countDown();
		Thread.sleep(300);
		idle();
		// No success or error for the cancelled id s may be queued.
		assertFalse(bridge.getPendingMessages().contains("\"id\":\"s\""));
	}
}
