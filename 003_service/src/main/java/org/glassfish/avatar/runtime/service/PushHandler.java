/*
 * Serves requests under the /push/ prefix as Server-Sent Events streams. handleRequest sets status
 * 200 and the event-stream content type, wraps the request and response, and starts async mode. It
 * then schedules the script function that finds the service by path, or invokes the given service,
 * passing a PushServiceContext. The script writes events through that context's sendMessage, which
 * moves the write onto the container's event loop, and ends the stream with close.
 */
package org.glassfish.avatar.runtime.service;

import com.oracle.avatar.js.eventloop.Callback;

import java.io.IOException;
import java.io.OutputStream;

import org.glassfish.avatar.archive.ModuleArchive;
import org.glassfish.avatar.archive.ModuleSet;
import org.glassfish.avatar.runtime.Handler;
import org.glassfish.avatar.runtime.HttpAdapter;
import org.glassfish.avatar.util.Log;

/**
 * Handles service requests using Server-Sent Events.
 *
 * @param <Request> Adapter specific request
 * @param <Response> Adapter specific response
 */
public class PushHandler<Request, Response> implements ServiceHandler<Request, Response>, Handler<Request, Response> {
    /**
     * Field prefix written at the start of every event frame by sendMessage.
     */
    private static final byte[] DATA = {0x64, 0x61, 0x74, 0x61, 0x3A};  // data:

    private static final String INVOKE_SERVICE = "invokePushService";
    private static final String FIND_INVOKE_SERVICE = "findAndInvokePushService";

    @Override
    public String[] getPathPrefixes() {
        return new String[]{"/push/"};
    }

    @Override
    public ModuleSet getModules(ModuleArchive archive) {
        return archive.getServiceModules();
    }

    @Override
    public boolean handleRequest(HttpAdapter<Request, Response> adapter, ModuleSet modules,
            HttpAdapter.Method method, String pathPrefix, String relativePath, Request request, Response response) throws Exception {
        // Passes a null service so the script looks the service up by relativePath.
        return handleRequest(adapter.getServiceContainer(), adapter, modules, method, pathPrefix, relativePath, request, response, null);
    }

    @Override
    public boolean handleRequest(ServiceContainer container, HttpAdapter<Request, Response> adapter, ModuleSet modules,
            HttpAdapter.Method method, String pathPrefix, String relativePath, Request request, Response response,
            Object service) throws Exception {
        // Only failures while building the wrappers or scheduling land in this try; invoke defers
        // the script call, so errors inside the script do not trigger the 500 below.
        try {
            adapter.setStatus(response, 200);
            adapter.setHeader(response, "Content-Type", "text/event-stream");

            ServiceRequest<Request, Response> serviceRequest = new ServiceRequest<>(
                    relativePath, method.toString(), container, adapter, request);
            ServiceResponse<Request, Response> serviceResponse = new ServiceResponse<>(
                    container, adapter, response, request, method.toString());

            PushServiceContext psc = new PushServiceContext(container, serviceRequest, serviceResponse);
            // Async mode keeps the response open after handleRequest returns, so the script can
            // keep pushing events.
            serviceResponse.startAsync();
            if (service == null) {
                container.invoke(FIND_INVOKE_SERVICE, relativePath, psc);
            } else {
                container.invoke(INVOKE_SERVICE, service, relativePath, psc);
            }
        } catch (Exception e) {
            Log.logWarning("Exception during execution of service", e);
            adapter.sendError(response, 500, null);
            adapter.completeAsync(response);
        }
        // Always true: the request counts as handled even after a 500.
        return true;
    }

    public class PushServiceContext {
        private final ServiceContainer container;
        public final ServiceResponse<Request, Response> response;
        public final ServiceRequest<Request, Response> request;
        /**
         * Whether populateHeaders has run; read and set only inside the synchronized block in
         * sendMessage.
         */
        boolean isCommitted = false;

        public PushServiceContext(ServiceContainer container, ServiceRequest<Request, Response> request, ServiceResponse<Request, Response> response) {
            this.container = container;
            this.request = request;
            this.response = response;
        }

        public void close() {
            if (Log.willLogFinest()) {
            Log.logFinest("close called " + PushServiceContext.this);
            }
            try {
                // An IllegalStateException from completeAsync is swallowed, so close does not
                // throw it back to the script.
                response.completeAsync();
            } catch (IllegalStateException isx) {
                // ignore
            }
        }

        public void sendMessage(String data, Callback callback) {
            if (Log.willLogFinest()) {
            Log.logFinest("sendMessage called " + PushServiceContext.this + " with " + data);
            }

            container.submit(new Runnable() {
                @Override
                public void run() {
                    // Locking on the context serialises frames of this stream, so headers are
                    // populated once and writes do not interleave.
                    synchronized (PushServiceContext.this) {
                        try {
                            if (!isCommitted) {
                                response.populateHeaders();
                                isCommitted = true;
                            }
                            OutputStream out = response.getAsyncOutputStream();
                            out.write(DATA);
                            // Each CRLF, CR or LF in data becomes a newline plus a new "data:"
                            // field, so "a\nb" goes out as two data lines; the two newlines after
                            // it end the event.
                            out.write(data.replaceAll("\\r\\n|\\r|\\n", "\ndata:").getBytes("UTF-8"));
                            out.write('\n');
                            out.write('\n');
                            out.flush();
                            // The callback gets a success event with one null argument or an error
                            // event carrying the IOException; other exceptions go to the event
                            // loop's handler through submit.
                            container.postEvent("avatar.push.sendMessage", callback, (Object) null);
                        } catch (IOException e) {
                            container.postEvent("avatar.push.sendMessage.error", callback, e);
                        }
                    }
                }
            });
        }
    }
}
