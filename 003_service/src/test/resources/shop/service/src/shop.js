/*
 * A REST service over both JPA data providers, made through Java.type. Orders are typed by the
 * data model below (unit avatar-model); customers by the unit avatar-orm's mapping file.
 *
 *   /rest/shop/orders           GET all (Range: items=a-b pages), POST one, PUT an array (replaces all), DELETE all
 *   /rest/shop/orders/<id>      GET, PUT, DELETE
 *   /rest/shop/customers        GET all, POST one
 *   /rest/shop/customers/<id>   GET, PUT, DELETE
 */
var Model = Java.type('org.glassfish.avatar.runtime.service.jpa.AvatarDataProviderHelper');
var Orm = Java.type('org.glassfish.avatar.runtime.service.jpa.DefaultJPADataProviderHelper');
var DynamicEntity = Java.type('org.eclipse.persistence.dynamic.DynamicEntity');
var DynamicHelper = Java.type('org.eclipse.persistence.dynamic.DynamicHelper');
var orders = new Model(serviceContainer, 'avatar-model', true);
var customers = new Orm(serviceContainer, 'avatar-orm', true);
var model = { customer: 'String', paid: 'Boolean', address: { city: 'String' }, lines: [{ item: 'String', qty: 'Number' }] };

// an entity as JSON, without the links back to entities already on the way
function toJs(value, seen) {
    if (value instanceof DynamicEntity) {
        var o = {};
        seen = seen.concat([value]);
        DynamicHelper.getType(value).getPropertiesNames().forEach(function (name) {
            var v = value.get(name);
            if (seen.indexOf(v) < 0) {
                o[name] = toJs(v, seen);
            }
        });
        return o;
    }
    if (value instanceof java.util.List) {
        return Java.from(value).map(function (e) { return toJs(e, seen); });
    }
    if (value instanceof java.util.Date) {
        return new Date(Number(value.getTime())).toISOString();
    }
    return value instanceof java.lang.Number ? Number(value) : value;
}

function send(response, value) {
    response.send(value === undefined ? null : JSON.stringify(value), null);
}

function page(response, result, range) {
    if (range) {
        response.setContentRange(result.count, result.offset, result.totalCount);
    }
    send(response, toJs(result.result, []));
}

function serveOrders(request, response, id, body) {
    var method = request.method, range = request.range;
    if (id === undefined) {
        method == 'GET' ? page(response, orders.getCollection('shop', 'order', null, model, null,
                range ? range.count : null, range ? range.offset : null), range)
            : method == 'POST' ? send(response, { id: orders.create('shop', 'order', null, body, model) })
            : method == 'PUT' ? send(response, orders.putCollection('shop', 'order', null, body, model))
            : send(response, { deleted: orders.deleteCollection('shop', 'order', null, model) });
    } else {
        method == 'GET' ? send(response, toJs(orders.get('shop', 'order', null, id, model).entity, []))
            : method == 'PUT' ? send(response, orders.put('shop', 'order', null, id, body, model))
            : send(response, { deleted: orders['delete']('shop', 'order', null, id, model) });
    }
}

// the customer provider answers through events on this container
function serveCustomers(request, response, id, body) {
    var method = request.method;
    function answer(name, args) {
        if (/\.error$/.test(name)) {
            response.status = 404;
            return send(response, { error: String(args[0]) });
        }
        var result = args[1];
        send(response, name == 'avatar.dataprovider.create' ? { id: result }
            : result instanceof Java.type('org.glassfish.avatar.runtime.service.jpa.Result')
            ? toJs(result.entity || result.result, []) : result);
    }
    if (id === undefined) {
        method == 'GET' ? customers.getCollection('Customer', null, null, null, answer)
            : customers.create('Customer', body, answer);
    } else {
        method == 'GET' ? customers.get('Customer', id, answer)
            : method == 'PUT' ? customers.put('Customer', id, body, answer)
            : customers['delete']('Customer', id, answer);
    }
}

function handle(request, response) {
    var path = String(request.url).split('/');
    var body = request.content ? JSON.parse(request.content) : null;
    if (body && body.since) {
        body.since = new Date(body.since);
    }
    try {
        (path[1] == 'customers' ? serveCustomers : serveOrders)(request, response, path[2], body);
    } catch (e) {
        response.status = 404;
        send(response, { error: String(e) });
    }
}

({
    onGet: handle,
    onPut: handle,
    onPost: handle,
    onDelete: handle
})
