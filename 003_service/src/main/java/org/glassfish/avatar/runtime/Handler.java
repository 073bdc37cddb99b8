package org.glassfish.avatar.runtime;

import org.glassfish.avatar.archive.ModuleArchive;
import org.glassfish.avatar.archive.ModuleSet;

/**
 * Serves the requests whose path starts with one of its prefixes.
 *
 * @param <Request> Adapter specific request
 * @param <Response> Adapter specific response
 */
public interface Handler<Request, Response> {

    String[] getPathPrefixes();

    ModuleSet getModules(ModuleArchive archive);

    boolean handleRequest(HttpAdapter<Request, Response> adapter, ModuleSet modules,
            HttpAdapter.Method method, String pathPrefix, String relativePath, Request request, Response response) throws Exception;
}
