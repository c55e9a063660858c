/*
 * Checked exception that keeps a code and a separate service-side cause string next to the
 * message. The two-argument form sets the cause to an empty string, and wrapping a Throwable sets
 * the code to "UNKNOWN".
 */
package com.gallavio.sapi;

public class SapiClientException extends Exception {

    private final String code;
    private final String sapiCause;

    public SapiClientException(String code, String message, String sapiCause) {
        super(message);
        this.code = code;
        this.sapiCause = sapiCause;
    }

    public SapiClientException(String code, String message) {
        this(code, message, "");
    }

    public SapiClientException(String message, Throwable ex ){
        super(message, ex);
        this.code = "UNKNOWN";
        this.sapiCause = "";
    }

    public String getCode() {
        return code;
    }

    public String getSapiCause() {
        return sapiCause;
    }

    @Override
    public boolean equals(Object object) {
        if(object == null) return false;
        if(!(object instanceof SapiClientException)) return false;

        SapiClientException ce = (SapiClientException)object;

        // Equality looks only at the code: two instances with codes "A" and "A" are equal whatever
        // their messages, and two null codes are also equal.
        return this.getCode() == null ? ce.getCode() == null : this.getCode().equals(ce.getCode());
    }
}
