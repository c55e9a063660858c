/*
 * Holds the error part of a SAPI response as Gson fills it from JSON: code, message, cause, a list
 * of parameter maps and a data string. Only code and message have setters, so the other fields get
 * values only through deserialization.
 */
package com.gallavio.sapi.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * The "error" object of a SAPI response.
 */
public class ErrorWrapper {

    @SerializedName("code")
    private String code;

    @SerializedName("message")
    private String message;

    @SerializedName("cause")
    private String cause;

    /**
     * Each entry is a JSON object that Gson reads into a map. With Gson's default handling,
     * numeric values in it arrive as Double.
     */
    @SerializedName("parameters")
    private List<Map<String, Object>> parameters;

    @SerializedName("data")
    private String data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCause() {
        return cause;
    }

    public List<Map<String, Object>> getParameters() {
        return parameters;
    }

    public String getData() {
        return data;
    }
}
