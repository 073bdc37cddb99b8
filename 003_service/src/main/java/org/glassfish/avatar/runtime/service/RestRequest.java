/*
 * Adds REST details to ServiceRequest: the query string, the body text, the Range header parsed
 * into offset and count, the Content-Type, and a data slot the script can set. The Range header is
 * parsed in the constructor, so one not starting with "items=" makes construction throw
 * IOException.
 */
package org.glassfish.avatar.runtime.service;

import java.io.IOException;

import org.glassfish.avatar.runtime.HttpAdapter;

/**
 * Represents a REST request.
 */
public class RestRequest<Request, Response> extends ServiceRequest<Request, Response> {
    /**
     * A simple description of the range of data being requested.
     */
    public class Range {

        private Range(String range) throws IOException  {
            if (range.startsWith("items=")) {
                range = range.substring(6);
                String[] s = range.split("-");
                this.offset = Long.parseLong(s[0]);
                // Both bounds are inclusive, so "items=10-19" gives offset 10 and count 19 - 10 +
                // 1 = 10.
                this.count = (int) (Long.parseLong(s[1]) - this.offset + 1);
            } else {
                throw new IOException("Couldn't parse Range header: " + range);
            }
        }
        /**
         * Number of items being requested.
         */
        public final int count;
        /**
         * Index of the first item being requested.
         */
        public final long offset;
    }

    public final String query;
    public Object data;
    public final String content;
    public final Range range;
    public final String contentType;

    public RestRequest(String url, String method, String content, ServiceContainer container, HttpAdapter<Request, Response> adapter, Request request) throws IOException {
        super(url, method, container, adapter, request);
        this.query = adapter.getQueryString(request);
        this.content = content;
        // hasRange and getRange read the Range header afresh on every call.
        this.range = getRange();
        this.contentType = getContentType();
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean hasRange() {
        return getAdapter().getHeader(request, "Range") != null;
    }

    public Range getRange() throws IOException {
        return hasRange()? new Range(getAdapter().getHeader(request, "Range")) : null;
    }

    public String getContentType() {
        return getAdapter().getHeader(request, "Content-Type");
    }
}
