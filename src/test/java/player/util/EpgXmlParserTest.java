/*
 * Drives EpgXmlParser.loadEpg end to end under Robolectric. Each test starts a JDK HttpServer on a
 * free loopback port, points the single row of epg_sources at one of its paths, and checks what
 * getProgrammes returns and, where relevant, what reached the epg table. The cases cover a
 * redirect, a gzip body (whose unpacked XML is also left as epgZip.xml in the files dir), batches
 * saved once more than 10000 programmes are parsed, a stop requested through AppState.epgReady,
 * and sources that fail in several ways.
 */
package player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vicetv.vicetvbox.model.database.LiveStreamDBHandler;
import com.vicetv.vicetvbox.model.pojo.XMLTVProgrammePojo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pi.AppState;

@RunWith(RobolectricTestRunner.class)
public class EpgXmlParserTest {
    /**
     * The first programme has full attributes with a +0100 offset on its times; the second has a
     * start of "2026 x", no stop and no desc, so assertGuide can check how odd or missing times
     * come out.
     */
    private static final String GUIDE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv>"
            + "<programme start=\"20260101120000 +0100\" stop=\"20260101130000 +0100\" channel=\"one\">"
            + "<title>News</title><desc>The day's news</desc></programme>"
            + "<programme start=\"2026 x\" channel=\"two\"><title>Film</title></programme></tv>";

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> send(exchange, 200, body));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // HttpServer treats a length of -1 as no body and a length of 0 as a chunked body of
        // unknown size, so empty bodies such as the 302 below are sent with -1.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private long setSource(String url) {
        SQLiteDatabase db = new LiveStreamDBHandler(context).getWritableDatabase();
        // Deleting first leaves exactly one source, so each load reads only this URL; the returned
        // row id is what every programme's source_id must equal.
        db.delete("epg_sources", null, null);
        ContentValues values = new ContentValues();
        values.put("url", url);
        return db.insert("epg_sources", null, values);
    }

    private EpgXmlParser load() {
        EpgXmlParser parser = new EpgXmlParser();
        parser.loadEpg(context);
        return parser;
    }

    /**
     * A well-formed time loses its offset ("20260101120000 +0100" gives "20260101120000"), the odd
     * start "2026 x" comes back as "2026", and the missing stop comes back as an empty string.
     */
    private static void assertGuide(List<XMLTVProgrammePojo> programmes, long sourceId) {
        assertEquals(2, programmes.size());
        XMLTVProgrammePojo news = programmes.get(0);
        assertEquals("News", news.getTitle());
        assertEquals("The day's news", news.getDesc());
        assertEquals("one", news.getChannel());
        assertEquals("20260101120000", news.getStart());
        assertEquals("20260101130000", news.getStop());
        assertEquals(String.valueOf(sourceId), news.getSourceId());
        XMLTVProgrammePojo film = programmes.get(1);
        assertEquals("2026", film.getStart());
        assertEquals("", film.getStop());
        assertEquals("two", film.getChannel());
    }

    /**
     * Builds programmes numbered from to from+count-1, each on channel c<i> with title T<i> and
     * fixed times; for example, programmes(5, 2) gives c5/T5 and c6/T6.
     */
    private static String programmes(int from, int count) {
        StringBuilder xml = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            xml.append("<programme start=\"20260101120000\" stop=\"20260101130000\" channel=\"c")
                    .append(i).append("\"><title>T").append(i).append("</title></programme>");
        }
        return xml.toString();
    }

    @Test
    public void loadsAPlainGuideAfterARedirect() {
        serve("/guide.xml", GUIDE.getBytes(StandardCharsets.UTF_8));
        // The old path answers 302 with a Location header, so the load passes only if the parser
        // follows the redirect to /guide.xml.
        server.createContext("/old.xml", exchange -> {
            exchange.getResponseHeaders().set("Location", base + "/guide.xml");
            send(exchange, 302, new byte[0]);
        });
        long id = setSource(base + "/old.xml");

        assertGuide(load().getProgrammes(), id);
    }

    @Test
    public void unpacksAndLoadsAGzipGuide() throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(GUIDE.getBytes(StandardCharsets.UTF_8));
        }
        serve("/guide.xml.gz", zipped.toByteArray());
        long id = setSource(base + "/guide.xml.gz");

        assertGuide(load().getProgrammes(), id);
        // The unpacked copy on disk must match the original XML byte for byte.
        assertEquals(GUIDE, new String(Files.readAllBytes(
                new File(context.getFilesDir(), "epgZip.xml").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void savesEachBatchOfMoreThan10000Programmes() {
        // With 10003 programmes the batch is saved once it passes 10000: T0 to T10000 (10001 rows)
        // go to the epg table and a new list starts, so only T10001 and T10002 remain in
        // getProgrammes.
        serve("/big.xml", ("<tv>" + programmes(0, 10003) + "</tv>").getBytes(StandardCharsets.UTF_8));
        long id = setSource(base + "/big.xml");

        EpgXmlParser parser = load();

        assertEquals(2, parser.getProgrammes().size());
        assertEquals("T10001", parser.getProgrammes().get(0).getTitle());
        try (Cursor rows = new LiveStreamDBHandler(context).getReadableDatabase().rawQuery(
                "SELECT title, channel, start, stop, source_id FROM epg ORDER BY id", null)) {
            // The last row is T10000, the final programme of the saved batch, and it carries its
            // times and source id as strings.
            assertEquals(10001, rows.getCount());
            rows.moveToLast();
            assertEquals("T10000", rows.getString(0));
            assertEquals("c10000", rows.getString(1));
            assertEquals("20260101120000", rows.getString(2));
            assertEquals("20260101130000", rows.getString(3));
            assertEquals(String.valueOf(id), rows.getString(4));
        }
    }

    @Test
    public void clearingEpgReadyStopsTheParseAndDropsUnsavedProgrammes() {
        // Five programmes are flushed, then AppState.epgReady is cleared before five more are
        // sent, so the flag changes while the parser is still reading; the empty result shows that
        // the parse stopped and the unsaved programmes were dropped.
        server.createContext("/slow.xml", exchange -> {
            // A length of 0 makes the body chunked, so the first part can be flushed before the
            // rest is written.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write(("<tv>" + programmes(0, 5)).getBytes(StandardCharsets.UTF_8));
            body.flush();
            AppState.epgReady = false;
            body.write((programmes(5, 5) + "</tv>").getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        setSource(base + "/slow.xml");

        assertTrue(load().getProgrammes().isEmpty());
    }

    @Test
    public void failuresAreLoggedAndKeepWhatWasParsed() throws IOException {
        // No setSource call has run yet in this test, and the load must still return an empty
        // list.
        assertTrue(load().getProgrammes().isEmpty());

        // An empty URL.
        setSource("");
        assertTrue(load().getProgrammes().isEmpty());

        int closedPort;
        // Binding and then closing at once gives a loopback port with nothing listening, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        setSource("http://127.0.0.1:" + closedPort + "/guide.xml");
        assertTrue(load().getProgrammes().isEmpty());

        // No context exists for this path, so the server answers 404.
        setSource(base + "/missing.xml");
        assertTrue(load().getProgrammes().isEmpty());

        // One whole programme followed by broken markup: the parse fails, but the programme read
        // before the error is kept.
        serve("/broken.xml", ("<tv>" + programmes(0, 1) + "<programme <")
                .getBytes(StandardCharsets.UTF_8));
        setSource(base + "/broken.xml");
        assertEquals(1, load().getProgrammes().size());
    }
}
