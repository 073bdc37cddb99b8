define(['app/util'], function (util) {
    return { start: function () { return util.name; } };
});
