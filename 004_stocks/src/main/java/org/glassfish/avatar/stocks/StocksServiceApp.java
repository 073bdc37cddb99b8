/*
 * Runs the stocks resource with Jersey's SSE support enabled and serves the application from the
 * root path.
 */
package org.glassfish.avatar.stocks;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.media.sse.SseFeature;
import org.glassfish.jersey.server.ResourceConfig;

@ApplicationPath("/")
public class StocksServiceApp extends ResourceConfig {
    public StocksServiceApp() {
        super(StocksService.class, SseFeature.class);
    }
}
