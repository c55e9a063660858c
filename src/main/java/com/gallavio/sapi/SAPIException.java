/*
 * Defines a checked exception that carries an error code string and an array of string parameters
 * next to the usual message and cause. All constructors chain to the first one, which sets the
 * code and starts with an empty parameter array. The ErrorWrapper constructor builds the message
 * from the wrapper and copies each entry's "param" value into the array. withParameters replaces
 * the array afterwards and returns the same instance, so calls can be chained.
 */
package com.gallavio.sapi;

import com.gallavio.sapi.models.ErrorWrapper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This exception captures an error code (@see {@link #getCode()}) plus an
 * optional list of parameters that may be useful for composing locale specific
 * error messages. A minimal error description could be obtained by means of
 * Java Throwable default methods.
 */
public class SAPIException extends Exception {

    public static final String HTTP_401       = "HTTP-401";
    public static final String IO_0000        = "IO_0000";
    public static final String UNKNOWN        = "UNKNOWN";

    private String[] parameters;
    /**
     * The UNKNOWN default never survives construction, because every constructor assigns the code
     * passed in, which may be null.
     */
    private String code = UNKNOWN;

    // ----------------------------------------------------------- Constructors
    public SAPIException(String code,
                         String message       ,
                         Throwable cause      ) {

        super(message, cause);

        this.code       = code;
        // Starting from an empty array means getParameters returns an array rather than null
        // unless a later step replaces it.
        this.parameters = new String[0];
    }

    public SAPIException(String code, String message) {
        this(code, message, null);
    }

    public SAPIException(String code, Throwable cause) {
        this(code, null, cause);
    }

    public SAPIException(ErrorWrapper wrapper) {
        this(wrapper.getCode(), composeMessage(wrapper));

        // When the wrapper has no parameter list, the empty array set by the chained constructor
        // stays in place.
        List<Map<String, Object>> p = wrapper.getParameters();
        if(p != null) {
            this.parameters = new String[p.size()];
            Iterator<Map<String, Object>> iterator = p.iterator();
            int i=0;
            while (iterator.hasNext()) {
                // Each map's "param" value is cast to String, so a non-string value throws
                // ClassCastException and a missing key stores null; for example [{param: "42"}]
                // yields {"42"}.
                parameters[i++] = (String) iterator.next().get("param");
            }
        }

    }

    /**
     * Replaces the whole array rather than merging, and rejects null so that getParameters keeps
     * returning an array.
     */
    public SAPIException withParameters(String[] parameters) {
        if (parameters == null) {
            throw new IllegalArgumentException("parameters can not be null");
        }

        this.parameters = parameters;
        return this;
    }

    // ------------------------------------------------------ Public interface
    public String getCode() {
        return code;
    }

    public String[] getParameters() {
        return parameters;
    }

    // ------------------------------------------------------- Private methods
    private static String composeMessage(ErrorWrapper wrapper) {
        // Message "bad id" with cause "x" gives: error 'bad id' caused by 'x'. A null message is
        // appended as the text null, and a null cause omits the clause.
        StringBuilder msg = new StringBuilder("error ");
        msg.append("'").append(wrapper.getMessage()).append("'");
        String cause = wrapper.getCause();
        if(cause != null) {
            msg.append(" caused by '").append(cause).append("'");
        }
        return msg.toString();
    }
}
