/*
 * A REST service over a data store made through Java.type: authors, their books (children) and
 * each author's favourite book (a related entity). The system properties library.engine (nosql,
 * mysql or derby; default nosql), library.database, .host, .port, .username and .dropTables
 * configure the store.
 *
 *   /rest/library/authors                      GET all, POST one (or an array, in one transaction),
 *                                              DELETE all
 *   /rest/library/authors/<name>               GET, PUT, DELETE
 *   /rest/library/authors/<name>/books         GET all, POST one
 *   /rest/library/authors/<name>/books/<id>    GET, DELETE
 *   /rest/library/authors/<name>/favorite      GET, PUT (a book)
 *   /rest/library/books                        GET all, POST one
 *   /rest/library/editions                     POST one
 *   /rest/library/editions/<title>/<year>      GET, DELETE (a composite key)
 *   /rest/library/query?<JPQL>                 GET (SQL engines)
 */
var System = java.lang.System;
var engine = System.getProperty('library.engine', 'nosql');
var settings = { database: System.getProperty('library.database', 'library') };
['host', 'port', 'username', 'password'].forEach(function (key) {
    var value = System.getProperty('library.' + key);
    if (value !== null) {
        settings[key] = String(value);
    }
});
settings.dropTables = System.getProperty('library.dropTables') == 'true';

function model(name, schema, oneToOne, oneToMany) {
    return { name: name, schema: schema, oneToOne: oneToOne, oneToMany: oneToMany, manyToOne: [], manyToMany: [] };
}
var models = [
    model('author', { name: { type: 'string', primary: true }, born: 'date', active: 'boolean', rating: 'number',
        favoriteId: 'string' }, [{ properties: { as: 'favorite', foreign: 'favoriteId' } }],
        [{ properties: { as: 'books', foreign: 'authorName' } }]),
    // no primary property: the store keys books with a generated id_
    model('book', { title: { type: 'string', nullable: false }, pages: 'number', authorName: 'string' }, [], []),
    model('edition', { title: { type: 'string', primary: true }, year: { type: 'string', primary: true }, copies: 'number' }, [], [])
];

var Store = Java.type(engine == 'nosql' ? 'org.glassfish.avatar.runtime.service.model.nosql.NoSqlStoreHelper'
        : 'org.glassfish.avatar.runtime.service.model.mysql.MySqlStoreHelper');
var store = new Store(serviceContainer, settings);
var waiting = [], connectError = null;
function connected(error) {
    var ready = waiting;
    waiting = null;
    connectError = error;
    ready.forEach(function (f) { f(); });
}
store.connect(engine, settings, ['author', 'book', 'edition'], models, function () {
    connected(null);
}, function (name, args) {
    connected(args[0]);
});

function answer(response) {
    return function (name, args) {
        var result = args[0];
        if (result === null) {
            response.status = 404;
            response.send(null, null);
        } else {
            response.send(result === undefined ? null : JSON.stringify(result), null);
        }
    };
}

function fail(response) {
    return function (name, args) {
        response.status = 400;
        response.send(JSON.stringify({ error: String(args[0]) }), null);
    };
}

// creates every author of the array in one transaction: all or none
function createAll(authors, response) {
    store.beginTx(function (name, args) {
        var tx = args[0] === undefined ? null : args[0], i = 0;
        (function next() {
            if (i == authors.length) {
                return store.commitTx(tx, answer(response), fail(response));
            }
            store.createEntity('author', authors[i++], tx, next, function (name, args) {
                store.rollbackTx(tx, function () { fail(response)(name, args); }, fail(response));
            });
        })();
    }, fail(response));
}

function serve(request, response) {
    if (connectError !== null) {
        return fail(response)('connect', [connectError]);
    }
    var path = String(request.url).split('/'), method = request.method;
    var body = request.content ? JSON.parse(request.content) : null;
    [].concat(body).forEach(function (author) {
        if (author && author.born) {
            author.born = new Date(author.born);
        }
    });
    var ok = answer(response), ko = fail(response);
    var author = { name: decodeURIComponent(path[2] || '') };
    if (path[1] == 'query') {
        store.queryEntities('author', decodeURIComponent(String(request.query)), null, ok, ko);
    } else if (path[1] == 'editions') {
        method == 'POST' ? store.createEntity('edition', body, null, ok, ko)
            : method == 'GET' ? store.getEntity('edition', path.slice(2), null, ok, ko)
            : store.deleteEntity('edition', path.slice(2), null, ok, ko);
    } else if (path[1] == 'books') {
        method == 'POST' ? store.createEntity('book', body, null, ok, ko) : store.getAllEntities('book', null, ok, ko);
    } else if (path.length == 2) {
        method == 'GET' ? store.getAllEntities('author', null, ok, ko)
            : method == 'DELETE' ? store.deleteAllEntities('author', null, ok, ko)
            : Array.isArray(body) ? createAll(body, response) : store.createEntity('author', body, null, ok, ko);
    } else if (path.length == 3) {
        method == 'GET' ? store.getEntity('author', author.name, null, ok, ko)
            : method == 'DELETE' ? store.deleteEntity('author', author.name, null, ok, ko)
            : store.putEntity('author', body, null, ok, ko);
    } else if (path[3] == 'favorite') {
        method == 'GET' ? store.getRelatedEntity('author', author, 'book', 'favorite', null, ok, ko)
            : store.putRelatedEntity('author', author, 'book', 'favorite', body, null, ok, ko);
    } else if (path.length == 4) {
        method == 'GET' ? store.getAllChildEntities('author', author, 'book', 'books', null, ok, ko)
            : store.createChildEntity('author', author, 'book', 'books', body, null, ok, ko);
    } else {
        method == 'GET' ? store.getChildEntity('author', author, 'book', 'books', path[4], null, ok, ko)
            : store.deleteChildEntity('author', author, 'book', 'books', path[4], null, ok, ko);
    }
}

function handle(request, response) {
    waiting ? waiting.push(function () { serve(request, response); }) : serve(request, response);
}

({
    onGet: handle,
    onPut: handle,
    onPost: handle,
    onDelete: handle,

    onShutdown: function () {
        store.disconnect(null, null);
    }
})
