window.legacy = 1;
