package com.gallavio.client.controller;

/**
 * Receives the SSO id fetched from the server, with the result of the fetch (0 success, 1 error)
 * and the expiration time of the id.
 */
public abstract class SSOIDListener {

    public abstract void getSSOID(String ssoId);

    public abstract int getResult();

    public abstract void setResult(int result);

    public abstract long getTimestamp();

    public abstract void setTimestamp(long timestamp);
}
