package org.glassfish.avatar.runtime.service;

import org.glassfish.avatar.archive.ModuleSet;
import org.glassfish.avatar.runtime.HttpAdapter;

/**
 * Serves a request in a given script container, through a given service or the one its path names.
 *
 * @param <Request> Adapter specific request
 * @param <Response> Adapter specific response
 */
public interface ServiceHandler<Request, Response> {

    boolean handleRequest(ServiceContainer container, HttpAdapter<Request, Response> adapter, ModuleSet modules,
            HttpAdapter.Method method, String pathPrefix, String relativePath, Request request, Response response,
            Object service) throws Exception;
}
