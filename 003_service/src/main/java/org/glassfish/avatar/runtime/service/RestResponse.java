package org.glassfish.avatar.runtime.service;

import com.oracle.avatar.js.eventloop.Callback;

import java.io.OutputStream;

import org.glassfish.avatar.runtime.HttpAdapter;
import org.glassfish.avatar.util.Log;

/**
 * Represents a REST response.
 */
public class RestResponse<Request, Response> extends ServiceResponse<Request, Response> {
    private String contentRange;
    private boolean rangeSatisfied;

    public RestResponse(ServiceContainer container, HttpAdapter<Request, Response> adapter, Response response, Request request, String method) {
        super(container, adapter, response, request, method);
    }

    /**
     * Get HTTP Content-Range header for this request.
     * @return HTTP Content-Range header
     */
    public String getContentRange() {
        return contentRange;
    }

    /**
     * Is the requested range satisfied? If not, 206 Partial Content must NOT be sent.
     * @return true if the requested range is satisfied
     */
    public boolean isRangeSatisfied() {
        return rangeSatisfied;
    }

    /**
     * Sets the Content-Range HTTP header for this request.
     * @param count number of objects being returned
     * @param offset the index of the first element of the range of objects being returned
     * @param total total number of objects
     */
    public void setContentRange(int count, long offset, long total) {
        StringBuilder sb = new StringBuilder();
        sb.append("items ");
        if (count < 1) {
            sb.append('*');
        } else {
            this.rangeSatisfied = true;
            sb.append(offset).append('-').append(offset + count - 1);
        }
        sb.append('/').append(total);
        contentRange = sb.toString();
    }

    public void send(Object result, Callback callback) {
        if (Log.willLogFinest()) {
            Log.logFinest("posting send event");
        }

        getServiceContainer().submit(new Runnable() {
            @Override
            public void run() {
                if (Log.willLogFinest()) {
                    Log.logFinest("executing send event");
                }
                try {
                    populateHeaders();
                    if (status > 0) {
                        getAdapter().setStatus(response, status);
                    }
                    if (result != null) {
                        if (getAdapter().getHeader(request, "Range") != null) {
                            getAdapter().setHeader(response, "Content-Range", getContentRange());
                            if (!isRangeSatisfied()) {
                                status = 416;
                                completeSend(callback);
                                return;
                            }
                            getAdapter().setStatus(response, 206);
                        }

                        //
                        // Note: Assume charSet here is the correct way to encode bytes from the String.
                        //
                        String encoding = getAdapter().getCharacterEncoding(request);
                        String type = RestHandler.JSON_CONTENT_TYPE + "; charset=" + encoding;
                        getAdapter().setHeader(response, "Content-Type", type);
                        final byte[] data = result.toString().getBytes(encoding);
                        getAdapter().setContentLength(response, data.length);
                        OutputStream out = getAsyncOutputStream();
                        out.write(data);
                        out.close();
                        if (Log.willLogFine()) {
                            Log.logFine("[" + getAdapter().getRemoteHost(request) + "] " + "Rest " + method + " result " + result);
                        }
                    }
                    completeSend(callback);
                } catch (Exception e) {
                    Log.logWarning("Failed to send message", e);
                    getAdapter().sendError(response, 500, null);
                    try {
                        completeAsync();
                    } catch (IllegalStateException isx) {
                        // already completed
                    }
                    if (callback != null) {
                        getServiceContainer().postEvent("avatar.rest.error", callback, e);
                    }
                }
            }
        });
    }

    public void completeSend(Callback callback) {
        if (status >= 400) {
            getAdapter().sendError(response, status, null);
        }
        completeAsync();
        if (callback != null) {
            getServiceContainer().postEvent("avatar.rest.responseSent", callback);
        }
    }
}
