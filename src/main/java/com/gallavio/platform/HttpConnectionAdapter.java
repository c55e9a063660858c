/*
 * Declares one HTTP exchange as the client drives it: open a url, set method and headers, then run
 * execute with no body, with a stream of known length, or with a file sent under a named form
 * field and content type, and afterwards read the code, message, length, headers and body stream.
 * The same object carries per-connection settings for user agent, cookies, SSL handling and a flag
 * that forbids connecting, plus a call to cancel the operation.
 */
package com.gallavio.platform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.util.List;

/**
 * An HTTP connection: open a url, set method and headers, send a body, read the response.
 */
public interface HttpConnectionAdapter {

    void setUserAgent(String userAgent);

    void resetCookies();

    List<HttpCookie> getCookies();

    void open(String url) throws IOException;

    void close() throws IOException;

    void cancelOperation();

    InputStream openInputStream() throws IOException;

    void execute() throws IOException;

    void execute(InputStream is, long length) throws IOException;

    void execute(File file, long length, String fileFieldName, String contentType) throws IOException;

    void setRequestMethod(String method) throws IOException;

    void setRequestHeader(String key, String value) throws IOException;

    int getResponseCode() throws IOException;

    String getResponseMessage() throws IOException;

    long getResponseLength() throws IOException;

    String getResponseHeader(String key) throws IOException;

    boolean isConnectionForbidden();

    void setConnectionForbidden(boolean connectionForbidden);

    void setSkipSSL(boolean skipSSL);

    void setUseCustomSSLCertificate(boolean useCustom);
}
