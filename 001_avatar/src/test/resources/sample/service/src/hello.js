({
    onGet: function (request, response) {
        response.send({ greeting: 'Hello' });
    }
})
