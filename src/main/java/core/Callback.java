package core;

/**
 * Common parent of the callback interfaces in the callbacks package.
 */
public interface Callback {}
