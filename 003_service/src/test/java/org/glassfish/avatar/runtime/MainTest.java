/*
 * Runs end-to-end tests against a real instance of the program: the sample application is copied
 * into a temporary directory, started once for the whole class and driven over HTTP through one
 * shared client. The tests cover REST answers and headers, the X-Requested-By check, large bodies,
 * item ranges, error statuses and push streams, and they call container APIs directly for channels
 * and execute. All tests share the same running Main; the last one stops it and checks that each
 * container ran the service's shutdown.
 */
package org.glassfish.avatar.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import org.glassfish.avatar.message.Message;
import org.glassfish.avatar.runtime.service.ServiceChannel;
import org.glassfish.avatar.runtime.service.ServiceContainer;

/**
 * Starts the program on a copy of the sample application, with two containers, on a free port.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MainTest {

    /**
     * Static, so JUnit creates one directory for the whole class, in time for the BeforeAll
     * method.
     */
    @TempDir
    static Path work;

    static Main main;
    static HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    @BeforeAll
    static void start() throws Exception {
        // The sample application is read from the test classpath and copied, so the tests never
        // write into the build output.
        Path sample = Paths.get(MainTest.class.getResource("/sample").toURI());
        Path app = work.resolve("sample");
        try (Stream<Path> files = Files.walk(sample)) {
            // Files.walk gives each directory before its contents, and copying a directory creates
            // it empty, so parents exist before their files. The first entry is sample itself: it
            // relativizes to "", which resolves to app, creating the root.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, app.resolve(sample.relativize(file).toString()));
            }
        }
        // Must be set before Main is constructed, which is why shutdownRunsOnShutdown expects
        // exactly two containers.
        System.setProperty(Main.CONTAINERS_PROPERTY, "2");
        // Port 0 lets the program pick a free port; send reads the real one back through getPort.
        main = new Main(app.toFile(), 0);
    }

    @AfterAll
    static void stop() {
        // main is null here if start failed or shutdownRunsOnShutdown already stopped it, so stop
        // is never called twice.
        if (main != null) {
            main.stop();
        }
    }

    static HttpResponse<String> send(HttpRequest.Builder request, String path) throws IOException, InterruptedException {
        URI uri = URI.create("http://localhost:" + main.getPort() + path);
        // The 20 second request timeout keeps a hanging answer from blocking the run forever.
        return client.send(request.uri(uri).timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void restGetAnswersTheServiceJson() throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder().GET(), "/rest/hello/there");
        assertEquals(200, response.statusCode());
        assertEquals("application/json; charset=UTF-8", response.headers().firstValue("Content-Type").get());
        assertEquals("{\"greeting\":\"Hello\",\"path\":\"hello/there\"}", response.body());
    }

    @Test
    void putNeedsXRequestedBy() throws Exception {
        // The non-ASCII "café" checks that the body survives a UTF-8 round trip unchanged.
        HttpRequest.Builder put = HttpRequest.newBuilder().PUT(HttpRequest.BodyPublishers.ofString("{\"name\":\"caf\u00e9\",\"n\":[1,2]}"))
                .header("Content-Type", "application/json");
        // copy() adds the header to a copy only, so put stays without X-Requested-By for the 400
        // check below.
        HttpResponse<String> echoed = send(put.copy().header("X-Requested-By", "test"), "/rest/hello");
        assertEquals(200, echoed.statusCode());
        assertEquals("{\"name\":\"caf\u00e9\",\"n\":[1,2]}", echoed.body());

        assertEquals(400, send(put, "/rest/hello").statusCode());
    }

    @Test
    void largeBodyReachesTheServiceWhole() throws Exception {
        // About 30,011 characters; comparing the whole echo shows none of the body was truncated.
        String body = "{\"text\":\"" + "x".repeat(30_000) + "\"}";
        HttpResponse<String> echoed = send(HttpRequest.newBuilder().PUT(HttpRequest.BodyPublishers.ofString(body))
                .header("X-Requested-By", "test"), "/rest/hello");
        assertEquals(200, echoed.statusCode());
        assertEquals(body, echoed.body());
    }

    @Test
    void rangeGivesContentRange() throws Exception {
        // Items are counted from zero: 1-2 gives the second and third of the five items, hence
        // "items 1-2/5".
        HttpResponse<String> partial = send(HttpRequest.newBuilder().GET().header("Range", "items=1-2"), "/rest/hello");
        assertEquals(206, partial.statusCode());
        assertEquals("items 1-2/5", partial.headers().firstValue("Content-Range").get());
        assertEquals("[\"beta\",\"gamma\"]", partial.body());

        // Starting at 10, past the five items, gives 416 with "*" in place of a range.
        HttpResponse<String> beyond = send(HttpRequest.newBuilder().GET().header("Range", "items=10-12"), "/rest/hello");
        assertEquals(416, beyond.statusCode());
        assertEquals("items */5", beyond.headers().firstValue("Content-Range").get());
    }

    @Test
    void failuresAnswerInsteadOfHanging() throws Exception {
        assertEquals(404, send(HttpRequest.newBuilder().GET(), "/rest/missing").statusCode());
        assertEquals(404, send(HttpRequest.newBuilder().GET(), "/push/missing").statusCode());
        // hello has no onDelete, and its onPost throws
        assertEquals(404, send(HttpRequest.newBuilder().DELETE().header("X-Requested-By", "test"), "/rest/hello").statusCode());
        assertEquals(500, send(HttpRequest.newBuilder().POST(HttpRequest.BodyPublishers.ofString("{}"))
                .header("X-Requested-By", "test"), "/rest/hello").statusCode());
        assertEquals(404, send(HttpRequest.newBuilder().GET(), "/other").statusCode());
        // the answer cannot be encoded in a charset the JDK does not know
        assertEquals(500, send(HttpRequest.newBuilder().GET().header("Content-Type", "application/json; charset=bogus"),
                "/rest/hello").statusCode());
    }

    @Test
    void pushStreamsMessagesUntilClosed() throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder().GET(), "/push/ticker");
        assertEquals(200, response.statusCode());
        assertEquals("text/event-stream", response.headers().firstValue("Content-Type").get());
        // The body can only be read whole once the service closes the stream, after two ticks.
        assertEquals("data:tick 1\n\ndata:tick 2\n\n", response.body());
    }

    @Test
    void channelSendReachesTheCallbackOnTheContainerThread() throws Exception {
        ServiceContainer container = main.getPool().select();
        Message message = new Message() { };
        CompletableFuture<Object[]> received = new CompletableFuture<>();
        new ServiceChannel("channel", container, (name, args) ->
                received.complete(new Object[]{name, args[0], Thread.currentThread().getName()})).send(message);
        Object[] got = received.get(10, TimeUnit.SECONDS);
        assertEquals("msg.bus.send", got[0]);
        // assertSame shows the very message object reaches the callback.
        assertSame(message, got[1]);
        // Container threads are named after the application, so this prefix proves the callback
        // did not run on the test thread.
        assertTrue(((String) got[2]).startsWith("avatar.sample."), (String) got[2]);
    }

    @Test
    void executeReturnsResultOrErrorToTheCallback() throws Exception {
        ServiceContainer container = main.getPool().select();
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        // On success args[0] is the error slot, left null, and args[1] is the result;
        // String.valueOf turns them into "null" and "42".
        container.execute(() -> 6 * 7, (name, args) -> result.complete(new Object[]{name, args[0], args[1]}));
        assertEquals(List.of("avatar.execute", "null", "42"),
                Stream.of(result.get(10, TimeUnit.SECONDS)).map(String::valueOf).toList());

        IllegalStateException failure = new IllegalStateException("failed");
        CompletableFuture<Object[]> error = new CompletableFuture<>();
        container.execute(() -> { throw failure; }, (name, args) -> error.complete(new Object[]{name, args[0]}));
        Object[] got = error.get(10, TimeUnit.SECONDS);
        assertEquals("avatar.execute.error", got[0]);
        assertSame(failure, got[1]);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void shutdownRunsOnShutdown() throws Exception {
        // each container loads hello on its first request, round-robin
        for (int i = 0; i < 2; i++) {
            assertEquals(200, send(HttpRequest.newBuilder().GET(), "/rest/hello").statusCode());
        }
        // publish is called from container threads while the test thread reads the list, so a
        // thread-safe list is used.
        List<String> messages = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getLoggerName() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // One logger per container; holding them in this array keeps them strongly referenced, so
        // the handler is not lost if Logger.getLogger's instances are collected.
        Logger[] loggers = {Logger.getLogger("sample.0"), Logger.getLogger("sample.1")};
        for (Logger logger : loggers) {
            logger.addHandler(handler);
        }
        main.stop();
        main = null;
        // Waits at most 100 times 100 ms, ten seconds, for both messages.
        for (int i = 0; i < 100 && messages.size() < 2; i++) {
            Thread.sleep(100);
        }
        // Sorted because the two containers may shut down in either order.
        assertEquals(List.of("sample.0: hello service shut down", "sample.1: hello service shut down"),
                messages.stream().sorted().toList());
    }
}
