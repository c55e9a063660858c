/*
 * Generic JSON envelope used both for request bodies and for replies. The payload of type T goes
 * in data and any failure goes in error, with the response time, cursor and success flag beside
 * them; Gson maps the lowercase keys through the SerializedName annotations.
 */
package com.gallavio.sapi.models;

import com.google.gson.annotations.SerializedName;

public class BaseApiWrapper<T> {

    @SerializedName("responsetime")
    private Long responsetime;

    @SerializedName("data")
    private T data;

    @SerializedName("error")
    private ErrorWrapper error;

    @SerializedName("cursor")
    private String cursor;

    /**
     * Kept as a String and has no setter here, so only reflection-based mapping such as Gson's
     * fills it.
     */
    @SerializedName("success")
    private String success;

    public Long getResponsetime() {
        return responsetime;
    }

    public void setResponsetime(Long responsetime) {
        this.responsetime = responsetime;
    }

    public BaseApiWrapper() {
    }

    /**
     * Request-side constructor, for example MediaClient passes its payload with a null error.
     */
    public BaseApiWrapper(T data, ErrorWrapper error) {
        this.data = data;
        this.error = error;
    }

    public BaseApiWrapper(T data, ErrorWrapper error, Long responsetime) {
        this.data = data;
        this.error = error;
        this.responsetime = responsetime;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public ErrorWrapper getError() {
        return error;
    }

    public void setError(ErrorWrapper error) {
        this.error = error;
    }

    /**
     * True only when data is present and error is absent, so an envelope carrying both counts as
     * an error response.
     */
    public boolean isDataResponse() {
        return data != null && !isErrorResponse();
    }

    public boolean isErrorResponse() {
        return error != null;
    }

    public String getCursor() {
        return cursor;
    }

    public String getSuccess() {
        return success;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

}
