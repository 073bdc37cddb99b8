/*
 * Starts StocksServiceApp through Grizzly on a free port for each test and reads /stocks with
 * HttpURLConnection. One test checks that the response is a server-sent event stream whose data
 * lines each hold four fixed tickers and four decimal values. The other opens three streams, reads
 * one line from each, drops them, and waits for pool threads to end. quoteThreads counts every
 * thread named like pool-N-thread-M, which is how threads from the JDK's default executor thread
 * factory are named, so such threads from anywhere in the JVM are counted. Each test stops its
 * server in finally.
 */
package org.glassfish.avatar.stocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.junit.jupiter.api.Test;

class StocksServiceTest {

    private int port;

    /**
     * The socket finds a free port and closes it; the server then binds that port, and the field
     * keeps it for building URLs.
     */
    private HttpServer startServer() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        return GrizzlyHttpServerFactory.createHttpServer(
                URI.create("http://localhost:" + port + "/"), new StocksServiceApp());
    }

    @Test
    void getStocksStreamsQuoteEvents() throws Exception {
        HttpServer server = startServer();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/stocks").openConnection();
            // A stalled stream fails the read after 5 seconds instead of hanging the test.
            c.setReadTimeout(5000);
            assertEquals(200, c.getResponseCode());
            assertTrue(c.getContentType().startsWith("text/event-stream"));
            String num = "-?\\d+\\.\\d+";
            // Matches e.g. data: { "tickers": ["COMA", "COMB", "COMC", "COMD"], "values": [1.5,
            // -0.25, 3.0, 2.75]}. Each value needs a decimal point, so a bare 3 would not match.
            String event = "data: \\{ \"tickers\": \\[\"COMA\", \"COMB\", \"COMC\", \"COMD\"\\], \"values\": \\["
                    + num + ", " + num + ", " + num + ", " + num + "\\]\\}";
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                int events = 0;
                // Blank lines separate events and are skipped. Reading stops after two data lines,
                // or earlier if the stream ends.
                for (String line; events < 2 && (line = in.readLine()) != null; ) {
                    if (!line.isEmpty()) {
                        assertTrue(line.matches(event), line);
                        events++;
                    }
                }
                // Fails if the stream closed before two events arrived.
                assertEquals(2, events);
            }
            c.disconnect();
        } finally {
            server.stop();
        }
    }

    @Test
    void closedStreamsLeaveNoThreads() throws Exception {
        HttpServer server = startServer();
        try {
            for (int i = 0; i < 3; i++) {
                HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/stocks").openConnection();
                c.setReadTimeout(5000);
                // Reading one line ensures the stream has started before it is dropped.
                new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).readLine();
                c.disconnect();
            }
            // Polls every 200 ms for up to 15 seconds, since threads may end some time after the
            // disconnect.
            long deadline = System.currentTimeMillis() + 15000;
            while (quoteThreads() > 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            assertEquals(0, quoteThreads());
        } finally {
            server.stop();
        }
    }

    private static long quoteThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().matches("pool-\\d+-thread-\\d+")).count();
    }
}
