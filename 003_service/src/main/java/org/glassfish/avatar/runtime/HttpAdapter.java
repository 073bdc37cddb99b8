/*
 * Sets out what a handler uses to serve a request on an HTTP server: the request's headers, body,
 * remote host and query, the response's status, headers, length, body and errors, and the service
 * container to use. The Request and Response types are whatever the server uses, and
 * JdkHttpAdapter passes one Exchange as both. Async requests are opened with startAsync and
 * finished with completeAsync.
 */
package org.glassfish.avatar.runtime;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;

import org.glassfish.avatar.runtime.service.ServiceContainer;

/**
 * What the handlers need of an HTTP server: its requests, its responses and the containers serving them.
 *
 * @param <Request> Adapter specific request
 * @param <Response> Adapter specific response
 */
public interface HttpAdapter<Request, Response> {

    /**
     * The constants are matched against the request method by exact, upper-case name, so any other
     * method has no constant.
     */
    public enum Method {
        /**
         * Only POST and PUT are marked as carrying a request body.
         */
        HEAD(false), GET(false), OPTIONS(false), POST(true), PUT(true), DELETE(false);

        private final boolean bodySupported;

        private Method(boolean bodySupported) {
            this.bodySupported = bodySupported;
        }

        public boolean isBodySupported() {
            return bodySupported;
        }
    }

    /**
     * JdkHttpAdapter returns whatever container its pool selects, so two calls may return
     * different containers.
     */
    ServiceContainer getServiceContainer();

    String getHeader(Request request, String name);

    /**
     * JdkHttpAdapter returns -1 when no Content-Length header is sent.
     */
    int getContentLength(Request request);

    Reader getReader(Request request) throws IOException;

    String getRemoteHost(Request request);

    String getQueryString(Request request);

    String getCharacterEncoding(Request request);

    void setStatus(Response response, int status);

    void setHeader(Response response, String name, String value);

    void setContentLength(Response response, int length);

    void sendError(Response response, int status, String message);

    void startAsync(Request request, Response response);

    OutputStream getOutputStream(Response response) throws IOException;

    /**
     * Ends a response opened with startAsync.
     */
    void completeAsync(Response response);
}
