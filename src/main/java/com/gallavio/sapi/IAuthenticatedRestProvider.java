package com.gallavio.sapi;

/**
 * Creates Retrofit services whose calls are signed as SAPI calls.
 */
public interface IAuthenticatedRestProvider {

    <T> T createAuthenticatedRestService(Class<T> service);
}
