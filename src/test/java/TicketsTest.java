/*
 * Tests the support ticket pages with two log files created in logs/ before each test and deleted
 * after it. The tests list and serve a log, zip chosen logs for download, and post that zip to a
 * local HttpServer set as support.url. entries unpacks a zip into name=content strings, so a whole
 * archive is compared as one list string. The send test changes the receiver's answer and then
 * stops it, to reach the success, refusal and connection-failure paths in turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsBytes;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.flash;
import static play.test.Helpers.status;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import play.mvc.Result;

/**
 * Support tickets of controllers.Tickets, with the log files of logs/ and a receiver on 127.0.0.1.
 */
public class TicketsTest extends AppTest {

    /**
     * Fixed paths under logs/, written fresh by writeLogs before each test and removed by
     * removeLogs after it.
     */
    final File first = new File("logs", "ticket-test-1.log");
    final File second = new File("logs", "ticket-test-2.log");

    @Before
    public void writeLogs() throws IOException {
        FileUtils.write(first, "first log", "UTF-8");
        FileUtils.write(second, "second log", "UTF-8");
    }

    @After
    public void removeLogs() {
        // deleteQuietly does not throw when a file is already gone, so cleanup cannot hide the
        // test's own failure.
        FileUtils.deleteQuietly(first);
        FileUtils.deleteQuietly(second);
    }

    static List<String> entries(byte[] zip) throws IOException {
        List<String> names = new ArrayList<>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            // toString reads only to the end of the current entry, because ZipInputStream signals
            // end of stream at each entry boundary.
            names.add(entry.getName() + "=" + IOUtils.toString(in, "UTF-8"));
        }
        return names;
    }

    @Test
    public void indexListsTheLogsAndServesOne() {
        String index = contentAsString(admin("GET", "/tickets"));
        // The sender e-mail field is prefilled with admin@localhost.
        assertTrue(index.contains("value=\"admin@localhost\""));
        assertTrue(index.contains("/tickets/logs/ticket-test-1.log") && index.contains("/tickets/logs/ticket-test-2.log"));
        assertEquals("first log", contentAsString(admin("GET", "/tickets/logs/ticket-test-1.log")));
        // A missing file and an encoded ../ leading out of logs/ both give 404.
        assertEquals(404, status(admin("GET", "/tickets/logs/missing.log")));
        assertEquals(404, status(admin("GET", "/tickets/logs/..%2Fpom.xml")));
    }

    @Test
    public void downloadGivesAZipOfTheChosenFiles() throws IOException {
        // Download needs no e-mail, and only the second log is chosen, so the zip holds that
        // single entry.
        Result zip = adminPost("/tickets", "email=&files[]=ticket-test-2.log&download=download");
        assertEquals(200, status(zip));
        assertEquals("[ticket-test-2.log=second log]", entries(contentAsBytes(zip)).toString());
    }

    @Test
    public void sendPostsTheZipToTheSupportService() throws IOException {
        final List<byte[]> received = new ArrayList<>();
        // A one-element array, so the anonymous handler reads a status that the test can change
        // between requests.
        final int[] answer = {200};
        // Port 0 lets the system choose a free port, which is read back into support.url.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                received.add(IOUtils.toByteArray(exchange.getRequestBody()));
                // A length of -1 sends no response body.
                exchange.sendResponseHeaders(answer[0], -1);
                exchange.close();
            }
        });
        receiver.start();
        restartWith("support.url", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/tickets");
        String send = "email=admin@localhost&files[]=ticket-test-1.log&send=send";
        try {
            Result sent = adminPost("/tickets", send);
            assertEquals(303, status(sent));
            assertEquals("Ticket sent to ZeroTurnaround.", flash(sent).get("success"));
            assertEquals("[ticket-test-1.log=first log]", entries(received.get(0)).toString());

            // When the receiver answers 500, the controller responds 400 with an error flash.
            answer[0] = 500;
            Result refused = adminPost("/tickets", send);
            assertEquals(400, status(refused));
            assertTrue(flash(refused).get("error").contains("unable to handle"));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails. After this,
            // the same request cannot connect.
            receiver.stop(0);
        }
        Result unreachable = adminPost("/tickets", send);
        assertEquals(400, status(unreachable));
        assertTrue(flash(unreachable).get("error").contains("Unable to connect"));

        // An invalid e-mail is refused with 400 and the validation message in the page.
        Result badEmail = adminPost("/tickets", "email=nobody&files[]=ticket-test-1.log&send=send");
        assertEquals(400, status(badEmail));
        assertTrue(contentAsString(badEmail).contains("Valid e-mail required."));
        // Only the 200 and 500 requests reached the receiver. The unreachable and invalid-email
        // posts added nothing.
        assertEquals(2, received.size());
    }
}
