/*
 * Compiles the application in a directory, then serves it over the JDK HTTP server. The
 * constructor runs in order: it sets the Nashorn property, compiles, checks the containers
 * setting, builds a ServicePool of that many containers for the archive's service modules, and
 * binds the server to the loopback address. Each request goes to handle, which gives it to the
 * first handler (REST, then push) with a matching path prefix. The handler gets a fresh
 * JdkHttpAdapter.Exchange and the modules it picks from the archive. stop closes the server before
 * shutting the pool down, and main registers stop as a shutdown hook.
 */
package org.glassfish.avatar.runtime;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;

import org.glassfish.avatar.archive.ModuleArchive;
import org.glassfish.avatar.compiler.Compiler;
import org.glassfish.avatar.runtime.service.ApplicationDescriptor;
import org.glassfish.avatar.runtime.service.PushHandler;
import org.glassfish.avatar.runtime.service.RestHandler;
import org.glassfish.avatar.runtime.service.ServicePool;
import org.glassfish.avatar.util.Log;
import org.glassfish.avatar.util.ThreadExpression;

/**
 * Compiles an application, starts its service containers and serves its REST and push services
 * on localhost:PORT (port: second argument, else -Dport, else 8080; 0 takes any free port).
 * -Dcontainers sets the number of containers (a count, "cores" or e.g. "cores*2"; default 1).
 */
public class Main {

    public static final String CONTAINERS_PROPERTY = "containers";

    public static void main(String[] args) throws Exception {
        // Anything other than one or two arguments prints the usage and exits with status 2.
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: " + Main.class.getName() + " <application directory> [port]");
            System.exit(2);
        }
        // With port 0 the system picks the port, and getPort reports the one actually bound.
        int port = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("port", "8080"));
        Main main = new Main(new File(args[0]), port);
        Runtime.getRuntime().addShutdownHook(new Thread(main::stop));
        System.out.println("Serving " + args[0] + " on http://localhost:" + main.getPort() + "/");
    }

    public Main(File appDir, int port) throws Exception {
        // script objects must reach Java as script objects, not mirrors
        System.setProperty("nashorn.mirror.always", "false");
        Compiler compiler = Compiler.newInstance(appDir, new HashMap<String, String>());
        compiler.compile();
        archive = compiler.getArchive();
        ThreadExpression containers = new ThreadExpression(CONTAINERS_PROPERTY, System.getProperty(CONTAINERS_PROPERTY));
        // A bad containers value stops start-up with its message instead of running with a single
        // container.
        if (containers.getError() != null) {
            throw new IllegalArgumentException(containers.getError());
        }
        pool = new ServicePool(new ApplicationDescriptor(archive.getName()), archive.getServiceModules(),
                containers.getCount(), appDir);
        adapter = new JdkHttpAdapter(pool);
        // Bound only to the loopback address; a backlog of 0 leaves the queue length to the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public ServicePool getPool() {
        return pool;
    }

    public void stop() {
        server.stop(0);
        pool.shutdown();
    }

    /**
     * Hands the request to the handler whose path prefix it starts with; none answers 404.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        HttpAdapter.Method method;
        try {
            // valueOf is case-sensitive, so methods such as PATCH or TRACE, or a lower-case name,
            // are answered 501 with no body.
            method = HttpAdapter.Method.valueOf(exchange.getRequestMethod());
        } catch (IllegalArgumentException e) {
            exchange.sendResponseHeaders(501, -1);
            exchange.close();
            return;
        }
        for (Handler<JdkHttpAdapter.Exchange, JdkHttpAdapter.Exchange> handler : handlers) {
            for (String prefix : handler.getPathPrefixes()) {
                // The first matching prefix wins, in handler order and then in the order of each
                // handler's prefixes.
                if (path.startsWith(prefix)) {
                    JdkHttpAdapter.Exchange e = new JdkHttpAdapter.Exchange(exchange);
                    try {
                        // After a normal return, finishing the response is left to the handler,
                        // for example through completeAsync.
                        handler.handleRequest(adapter, handler.getModules(archive), method, prefix,
                                path.substring(prefix.length()), e, e);
                    } catch (Exception ex) {
                        Log.logWarning("Request " + path + " failed", ex);
                        // sendError changes the response only if nothing has been committed yet;
                        // the exchange is then closed in either case.
                        adapter.sendError(e, 500, null);
                        exchange.close();
                    }
                    return;
                }
            }
        }
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    /**
     * The order sets the priority: if prefixes overlap, RestHandler gets the request before
     * PushHandler.
     */
    private final List<Handler<JdkHttpAdapter.Exchange, JdkHttpAdapter.Exchange>> handlers =
            List.of(new RestHandler<>(), new PushHandler<>());
    private final ModuleArchive archive;
    private final ServicePool pool;
    private final JdkHttpAdapter adapter;
    private final HttpServer server;
}
