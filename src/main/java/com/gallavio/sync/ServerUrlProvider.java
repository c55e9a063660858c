package com.gallavio.sync;

/**
 * Gives the sync URL of the server, from which the other server addresses are derived.
 */
public interface ServerUrlProvider {

    String getSyncUrl();
}
