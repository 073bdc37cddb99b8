/*
 * A push service: sends two messages, then closes the stream.
 */
({
    onOpen: function (context) {
        context.sendMessage('tick 1', function () {
            context.sendMessage('tick 2', function () {
                context.close();
            });
        });
    }
})
