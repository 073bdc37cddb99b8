/*
 * Writes to the adapter-specific response only through the adapter. setStatus and setHeader just
 * record values; populateHeaders copies them out, and startAsync and getAsyncOutputStream forward
 * straight to the adapter. completeAsync may succeed once: a second call throws
 * IllegalStateException before it touches the adapter. A status of 0, the default, leaves the
 * adapter's own status unchanged.
 */
package org.glassfish.avatar.runtime.service;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.glassfish.avatar.runtime.HttpAdapter;

/**
 * Represents the response of a service, completed asynchronously. The status and the headers the
 * service sets are held here until populateHeaders, or completion, hands them to the adapter.
 */
public class ServiceResponse<Request, Response> {

    protected final ServiceContainer container;
    protected final HttpAdapter<Request, Response> adapter;
    protected final Response response;
    protected final Request request;
    protected final String method;
    protected int status;
    /**
     * Keeps headers in insertion order. Setting a name again replaces its value but keeps the name
     * at its first position.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private boolean completed;

    public ServiceResponse(ServiceContainer container, HttpAdapter<Request, Response> adapter, Response response, Request request, String method) {
        this.container = container;
        this.adapter = adapter;
        this.response = response;
        this.request = request;
        this.method = method;
    }

    public ServiceContainer getServiceContainer() {
        return container;
    }

    public HttpAdapter<Request, Response> getAdapter() {
        return adapter;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * A status that was never set stays 0 and is skipped. Because completeAsync calls this again,
     * any header set before completion is written a second time.
     */
    public void populateHeaders() {
        if (status > 0) {
            adapter.setStatus(response, status);
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            adapter.setHeader(response, header.getKey(), header.getValue());
        }
    }

    public void startAsync() {
        adapter.startAsync(request, response);
    }

    public OutputStream getAsyncOutputStream() throws IOException {
        return adapter.getOutputStream(response);
    }

    /**
     * Synchronized, so when two threads complete at once only one of them passes the check. The
     * flag is set before the adapter is called, so even if the adapter throws, a later call is
     * still refused.
     */
    public synchronized void completeAsync() {
        if (completed) {
            throw new IllegalStateException("Response already completed");
        }
        completed = true;
        populateHeaders();
        adapter.completeAsync(response);
    }
}
