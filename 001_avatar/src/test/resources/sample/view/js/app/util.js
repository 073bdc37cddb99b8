define([], function () {
    return { name: 'util' };
});
