/*
 * A REST service: GET answers a greeting, or the requested range of its items; PUT echoes its JSON
 * body; POST fails.
 */
({
    items: ['alpha', 'beta', 'gamma', 'delta', 'epsilon'],

    onGet: function (request, response) {
        var range = request.range;
        if (range) {
            var items = this.items.slice(range.offset, range.offset + range.count);
            response.setContentRange(items.length, range.offset, this.items.length);
            response.send(JSON.stringify(items), null);
        } else {
            response.send(JSON.stringify({ greeting: 'Hello', path: String(request.url) }), null);
        }
    },

    onPut: function (request, response) {
        response.send(JSON.stringify(JSON.parse(request.content)), null);
    },

    onPost: function (request, response) {
        throw new Error('not accepted');
    },

    onShutdown: function () {
        logger.info('hello service shut down');
    }
})
