/*
 * Backs HttpAdapter with the JDK's com.sun.net.httpserver. One Exchange stands for both request
 * and response: it wraps the HttpExchange and holds the pending status (200 by default), the
 * content length, a committed flag and the lazily created body stream. The headers go out through
 * the synchronized Exchange.commit on the first body write, flush or close, on sendError, or on
 * completeAsync, whichever comes first. Once they are committed, the status, header and error
 * calls are ignored. Each call to getServiceContainer asks the ServicePool to select a container.
 */
package org.glassfish.avatar.runtime;

import com.sun.net.httpserver.HttpExchange;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import org.glassfish.avatar.runtime.service.ServiceContainer;
import org.glassfish.avatar.runtime.service.ServicePool;

/**
 * Adapts the JDK's HTTP server. The status and headers are held until the first body byte, when
 * they are sent; after that, status, headers and errors are ignored.
 */
public class JdkHttpAdapter implements HttpAdapter<JdkHttpAdapter.Exchange, JdkHttpAdapter.Exchange> {

    /**
     * One request and its response.
     */
    public static class Exchange {

        public Exchange(HttpExchange exchange) {
            this.exchange = exchange;
        }

        /**
         * Only the first call sends anything; later calls do nothing, whatever length they pass.
         * In the JDK server, length -1 means no body and 0 means chunked.
         */
        synchronized void commit(long length) throws IOException {
            if (!committed) {
                committed = true;
                exchange.sendResponseHeaders(status, length);
            }
        }

        final HttpExchange exchange;
        int status = 200;
        /**
         * -1 means no length has been set; BodyStream turns it into a chunked response.
         */
        long contentLength = -1;
        boolean committed;
        OutputStream out;
    }

    public JdkHttpAdapter(ServicePool pool) {
        this.pool = pool;
    }

    @Override
    public ServiceContainer getServiceContainer() {
        return pool.select();
    }

    @Override
    public String getHeader(Exchange request, String name) {
        return request.exchange.getRequestHeaders().getFirst(name);
    }

    @Override
    public int getContentLength(Exchange request) {
        String length = getHeader(request, "Content-Length");
        // A missing header gives -1; a value that is not a number throws NumberFormatException.
        return length == null ? -1 : Integer.parseInt(length.trim());
    }

    @Override
    public Reader getReader(Exchange request) throws IOException {
        return new InputStreamReader(request.exchange.getRequestBody(), getCharacterEncoding(request));
    }

    @Override
    public String getRemoteHost(Exchange request) {
        // getHostString returns the literal address or the host name already known, without a
        // reverse name lookup.
        return request.exchange.getRemoteAddress().getHostString();
    }

    @Override
    public String getQueryString(Exchange request) {
        // The raw form leaves percent-escapes undecoded.
        return request.exchange.getRequestURI().getRawQuery();
    }

    @Override
    public String getCharacterEncoding(Exchange request) {
        String type = getHeader(request, "Content-Type");
        int k = type == null ? -1 : type.toLowerCase().indexOf("charset=");
        // The charset runs up to the next semicolon: "text/plain; charset=ISO-8859-1; x=y" gives
        // ISO-8859-1. Without a Content-Type, or without a charset in it, the encoding is UTF-8.
        return k < 0 ? "UTF-8" : type.substring(k + 8).split(";")[0].trim();
    }

    @Override
    public void setStatus(Exchange response, int status) {
        synchronized (response) {
            if (!response.committed) {
                response.status = status;
            }
        }
    }

    @Override
    public void setHeader(Exchange response, String name, String value) {
        synchronized (response) {
            // A null value is dropped rather than set.
            if (!response.committed && value != null) {
                response.exchange.getResponseHeaders().set(name, value);
            }
        }
    }

    @Override
    public void setContentLength(Exchange response, int length) {
        // Unlike the other setters, this one neither locks nor checks committed, so it only has an
        // effect if it comes before the first body byte.
        response.contentLength = length;
    }

    @Override
    public void sendError(Exchange response, int status, String message) {
        // The message is not written; only the status is sent, with length -1, which means no
        // body. If sending fails, the exchange is closed.
        synchronized (response) {
            if (!response.committed) {
                response.status = status;
                try {
                    response.commit(-1);
                } catch (IOException e) {
                    response.exchange.close();
                }
            }
        }
    }

    @Override
    public void startAsync(Exchange request, Exchange response) {
        // the JDK server keeps an exchange open until it is closed
    }

    @Override
    public OutputStream getOutputStream(Exchange response) throws IOException {
        synchronized (response) {
            // A single stream is created per exchange and returned on every call, so only one
            // commit happens through it.
            if (response.out == null) {
                response.out = new BodyStream(response);
            }
            return response.out;
        }
    }

    @Override
    public void completeAsync(Exchange response) {
        try {
            // If nothing has been written yet, this sends the held status with no body; otherwise
            // the headers are already committed and this does nothing.
            response.commit(-1);
        } catch (IOException e) {
            // the client went away; closing below is all that is left
        }
        response.exchange.close();
    }

    /**
     * Sends the held status and headers before the first byte: a set content length is sent as
     * such, none means chunked.
     */
    private static class BodyStream extends FilterOutputStream {

        BodyStream(Exchange response) {
            super(response.exchange.getResponseBody());
            this.response = response;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Overriding the array write matters: FilterOutputStream's own version would pass each
            // byte through write(int) one by one.
            commit();
            out.write(b, off, len);
        }

        @Override
        public void write(int b) throws IOException {
            commit();
            out.write(b);
        }

        @Override
        public void flush() throws IOException {
            commit();
            out.flush();
        }

        @Override
        public void close() throws IOException {
            commit();
            out.close();
        }

        private void commit() throws IOException {
            long length = response.contentLength;
            // An unset length (-1) becomes 0, which means chunked; a set length of 0 becomes -1,
            // which means no body; for example, 120 is sent as a fixed length of 120.
            response.commit(length < 0 ? 0 : length == 0 ? -1 : length);
        }

        private final Exchange response;
    }

    private final ServicePool pool;
}
