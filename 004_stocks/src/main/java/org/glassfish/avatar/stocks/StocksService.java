/*
 * Streams simulated stock quotes as server-sent events at /stocks. Each GET creates a broadcaster,
 * registers a new event output with it, and starts one background thread that broadcasts a JSON
 * quote message about once per second. The thread keeps looping while the shared loop flag is
 * true. A listener on the broadcaster clears that flag when an output closes or fails, which ends
 * the loop.
 */
package org.glassfish.avatar.stocks;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.glassfish.jersey.media.sse.EventOutput;
import org.glassfish.jersey.media.sse.OutboundEvent;
import org.glassfish.jersey.media.sse.SseBroadcaster;
import org.glassfish.jersey.server.BroadcasterListener;
import org.glassfish.jersey.server.ChunkedOutput;

@Path("/stocks")
public class StocksService {

    private SseBroadcaster broadcaster;
    private AtomicBoolean  loop = new AtomicBoolean(true);

    @GET
    @Produces("text/event-stream")
    public EventOutput itemEvents() {
        broadcaster = new SseBroadcaster();
        final EventOutput eventOutput = new EventOutput();
        // The output is registered before the thread starts, so it can receive the first
        // broadcast.
        broadcaster.add(eventOutput);
        startThread();
        return eventOutput;
    }

    public void startThread() {

        ExecutorService executorService = Executors.newSingleThreadExecutor();

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                while (loop.get()) {
                    try {
                        // The message is rebuilt on every tick so the values change. An
                        // interrupted sleep is swallowed, and the loop then re-checks the flag.
                        broadcaster.broadcast(new OutboundEvent.Builder().data(String.class, composeMessage()).build());
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        });
        // The thread ends once the loop does.
        executorService.shutdown();

        // Either a closed client or a failed write stops the broadcasting loop through the shared
        // flag.
        broadcaster.addBroadcasterListener(new BroadcasterListener<OutboundEvent>() {

            public void onException(ChunkedOutput<OutboundEvent> chunkedOutput, Exception exception) {
                loop.set(false);
            }

            public void onClose(ChunkedOutput<OutboundEvent> chunkedOutput) {
                loop.set(false);
            }
        });
    }

    private static String[] TICKERS = { "COMA", "COMB", "COMC", "COMD" };

    /**
     * Builds {"tickers": [...], "values": [...]} with values listed in the same order as TICKERS.
     * The comma flag puts a separator before every element except the first.
     */
    private String composeMessage() {

        StringBuilder sb = new StringBuilder();
        sb.append("{ \"tickers\": [");

        boolean comma = false;
        for (String t : TICKERS) {
            sb.append(comma ? ", " : "");
            sb.append('"').append(t).append('"');
            comma = true;
        }
        sb.append("], \"values\": [");
        comma = false;
        for (String t : TICKERS) {
            sb.append(comma ? ", " : "");
            sb.append(getTickerFromWebService(t));
            comma = true;
        }

        sb.append("]}");
        return sb.toString();
    }

    // Simulated quote: a value derived from the symbol plus random noise.
    private String getTickerFromWebService(String symbol) {
        Random r = new Random();
        // Java's remainder keeps the dividend's sign, so hashCode() % 100 falls in -99..99. Noise
        // in the range [0, 5) is then added.
        double q = symbol.hashCode() % 100 + r.nextFloat() * 5;
        String quote = Double.toString(q);
        // Truncates the decimal text to at most five characters, for example 42.318 becomes 42.31.
        return quote.substring(0, Math.min(5, quote.length()));
    }

}
