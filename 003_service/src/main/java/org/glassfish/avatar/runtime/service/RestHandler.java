/*
 * Serves requests under the /rest/ prefix. handleRequest first rejects with 400 any method other
 * than HEAD, GET and OPTIONS that lacks an X-Requested-By header. It then reads the body into a
 * string, wraps request and response as RestRequest and RestResponse, and starts async mode.
 * Finally it schedules the script function that finds the service by path, or invokes the given
 * one. RestResponse finishes the reply later, or this handler finishes it at once with 500 if
 * scheduling fails.
 */
package org.glassfish.avatar.runtime.service;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.glassfish.avatar.archive.ModuleArchive;
import org.glassfish.avatar.archive.ModuleSet;
import org.glassfish.avatar.runtime.Handler;
import org.glassfish.avatar.runtime.HttpAdapter;
import org.glassfish.avatar.util.Log;

/**
 * Dispatches REST requests to the JavaScript service of the app that matches the request path.
 *
 * @param <Request> Adapter specific request
 * @param <Response> Adapter specific response
 */
public class RestHandler<Request, Response> implements ServiceHandler<Request, Response>, Handler<Request, Response> {
    static final String JSON_CONTENT_TYPE = "application/json";
    private static final String INVOKE_SERVICE = "invokeRestService";
    private static final String FIND_INVOKE_SERVICE = "findAndInvokeRestService";

    /**
     * Filled once in the static block below and then made read-only.
     */
    private static final Set<HttpAdapter.Method> CSRF_IGNORE_METHODS;
    static final String X_REQUESTED_BY = "X-Requested-By";

    static {
        //
        // REST requests for the following HTTP methods are not checked for
        // the X-Requested-By header.
        //
        HashSet<HttpAdapter.Method> mti = new HashSet<>();

        // safe HTTP methods
        mti.add(HttpAdapter.Method.HEAD);
        mti.add(HttpAdapter.Method.GET);

        // originated by browser to determine CORS, etc.
        mti.add(HttpAdapter.Method.OPTIONS);

        CSRF_IGNORE_METHODS = Collections.unmodifiableSet(mti);
    }

    @Override
    public String[] getPathPrefixes() {
        return new String[]{"/rest/"};
    }

    @Override
    public ModuleSet getModules(ModuleArchive archive) {
        return archive.getServiceModules();
    }

    @Override
    public boolean handleRequest(HttpAdapter<Request, Response> adapter, ModuleSet modules,
            HttpAdapter.Method method, String pathPrefix, String relativePath, Request request, Response response) throws Exception {
        // A null service makes the script look the service up by relativePath.
        return handleRequest(adapter.getServiceContainer(), adapter, modules, method, pathPrefix, relativePath, request, response, null);
    }

    @Override
    public boolean handleRequest(ServiceContainer container, HttpAdapter<Request, Response> adapter, ModuleSet modules,
            HttpAdapter.Method method, String pathPrefix, String relativePath, Request request, Response response,
            Object service) throws Exception {
        // isRequestValid has already sent the 400; returning true still marks the request as
        // handled.
        if(!isRequestValid(adapter, request, response, method)) return true;

        // Both wrappers are built before the try, so an IOException from reading the body or
        // parsing the Range header propagates to the caller without a 500 being sent here.
        RestRequest<Request, Response> svcRequest = createServiceRequest(container, adapter, request, relativePath, method);
        RestResponse<Request, Response> svcResponse = createServiceResponse(container, adapter, response, request, method);
        // Async mode keeps the response open after handleRequest returns, so the script can answer
        // later through svcResponse.
        svcResponse.startAsync();
        try {
            if (service == null) {
                container.invoke(FIND_INVOKE_SERVICE, svcRequest, svcResponse);
            } else {
                container.invoke(INVOKE_SERVICE, service, svcRequest, svcResponse);
            }
        } catch (Exception e) {
            Log.logWarning("Exception during execution of service", e);
            adapter.sendError(response, 500, null);
            // Completes the async response with no script callback to notify.
            svcResponse.completeSend(null);
        }
        return true;
    }

    private boolean isRequestValid(HttpAdapter<Request, Response> adapter, Request request, Response response,
                                   HttpAdapter.Method method) throws IOException {
        // a missing header is logged and the request is rejected
        if (!CSRF_IGNORE_METHODS.contains(method) &&
                adapter.getHeader(request, X_REQUESTED_BY) == null) {
            // Example: a POST without the header gets 400 and false, while a GET without it passes
            // because GET is in the exempt set.
            Log.logWarning("Received " + method + " request without " + X_REQUESTED_BY + " header");
            adapter.sendError(response, 400, null);
            return false;
        }
        return true;
    }

    private RestRequest<Request, Response> createServiceRequest(ServiceContainer container,
                                                                HttpAdapter<Request, Response> adapter,
                                                                Request request, String path, HttpAdapter.Method method) throws IOException {
        String content = null;
        // A length of zero or below, as for an unknown length, skips the body and leaves content
        // null.
        int contentLength = adapter.getContentLength(request);

        if  (contentLength > 0) {
            Reader contentReader = adapter.getReader(request);
            // Sized in chars from the declared length; the loop stops once that many chars are
            // read or read returns 0 or -1, so length 10 read as 6 then 4 gives nBytes 10.
            char[] buffer = new char[contentLength];
            int nBytes = 0;
            for (int n; nBytes < contentLength && (n = contentReader.read(buffer, nBytes, contentLength - nBytes)) > 0; ) {
                nBytes += n;
            }
            // With no chars read, methods that support a body fail with IOException, while others
            // only log a warning and keep content null.
            if (nBytes > 0) {
                content = new String(buffer, 0, nBytes);
                if (Log.willLogFine()) {
                    Log.logFine("[" + adapter.getRemoteHost(request) + "] " + "Rest " + method + " content " + content);
                }
            } else if (method.isBodySupported()) {
                throw new IOException("Couldn't read the content of the request.");
            } else {
                Log.logWarning("Unable to process body (payload) of request whose verb is " + method);
            }
        }
        // relativePath becomes the url of the RestRequest.
        return new RestRequest<>(path, method.toString(), content, container, adapter, request);
    }

    private RestResponse<Request, Response> createServiceResponse(ServiceContainer container,
                                                                  HttpAdapter<Request, Response> adapter,
                                                                  Response response, Request request, HttpAdapter.Method method) {
        return new RestResponse<>(container, adapter, response, request, method.toString());
    }
}
