/*
 * Finds and runs the services of an application. A request path's first segment names a service
 * script <name>.js of the service modules, loaded once; the script's last expression is the
 * service: onGet, onPut, onPost and onDelete(request, response) serve REST, onOpen(context) serves
 * push and onShutdown() runs when the container shuts down.
 */
var services = {};

var REST_HANDLERS = { GET: 'onGet', PUT: 'onPut', POST: 'onPost', DELETE: 'onDelete' };

function findService(path) {
    var name = String(path).split('/')[0];
    if (!services.hasOwnProperty(name)) {
        try {
            services[name] = serviceContainer.load(name + '.js');
        } catch (e) {
            if (e instanceof java.io.IOException) {
                return null;
            }
            throw e;
        }
    }
    return services[name];
}

function warn(message, e) {
    logger.warning(message + ': ' + e + (e.stack ? '\n' + e.stack : ''));
}

function restError(response, status, e) {
    if (e) {
        warn('REST service failed', e);
    }
    response.status = status;
    response.send(null, null);
}

function pushError(context, status, e) {
    if (e) {
        warn('Push service failed', e);
    }
    context.response.status = status;
    context.close();
}

exports.findAndInvokeRestService = function (request, response) {
    var service;
    try {
        service = findService(request.url);
    } catch (e) {
        return restError(response, 500, e);
    }
    if (!service) {
        return restError(response, 404);
    }
    exports.invokeRestService(service, request, response);
};

exports.invokeRestService = function (service, request, response) {
    var handler = service[REST_HANDLERS[request.method]];
    if (typeof handler !== 'function') {
        return restError(response, 404);
    }
    try {
        handler.call(service, request, response);
    } catch (e) {
        restError(response, 500, e);
    }
};

exports.findAndInvokePushService = function (path, context) {
    var service;
    try {
        service = findService(path);
    } catch (e) {
        return pushError(context, 500, e);
    }
    if (!service) {
        return pushError(context, 404);
    }
    exports.invokePushService(service, path, context);
};

exports.invokePushService = function (service, path, context) {
    if (typeof service.onOpen !== 'function') {
        return pushError(context, 404);
    }
    try {
        service.onOpen(context);
    } catch (e) {
        pushError(context, 500, e);
    }
};

exports.executeShutdownHook = function () {
    for (var name in services) {
        var service = services[name];
        if (service && typeof service.onShutdown === 'function') {
            try {
                service.onShutdown();
            } catch (e) {
                warn('Shutdown of ' + name + ' failed', e);
            }
        }
    }
};
