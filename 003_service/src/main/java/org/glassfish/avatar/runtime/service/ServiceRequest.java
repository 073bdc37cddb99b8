/*
 * Carries a request to a service: the URL and method as public fields, the container serving it,
 * the adapter and the adapter-specific request. The constructor sets all of them once, and none of
 * them changes afterwards.
 */
package org.glassfish.avatar.runtime.service;

import org.glassfish.avatar.runtime.HttpAdapter;

/**
 * Represents a request to a service.
 */
public class ServiceRequest<Request, Response> {

    public final String url;
    public final String method;
    protected final ServiceContainer container;
    protected final HttpAdapter<Request, Response> adapter;
    protected final Request request;

    public ServiceRequest(String url, String method, ServiceContainer container, HttpAdapter<Request, Response> adapter, Request request) {
        this.url = url;
        this.method = method;
        this.container = container;
        this.adapter = adapter;
        this.request = request;
    }

    public HttpAdapter<Request, Response> getAdapter() {
        return adapter;
    }
}
