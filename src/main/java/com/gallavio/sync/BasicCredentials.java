/*
 * Holds a username, a password and an extra info string for basic authentication, and can build
 * one from a Base64 text of the form "user:password". Equality and hash code both use all three
 * fields, so two instances that match field by field are interchangeable as map keys.
 */
package com.gallavio.sync;

import com.gallavio.util.Base64;

import java.security.InvalidParameterException;

public class BasicCredentials {

    private String username;
    private String password;
    private String credentialsInfo;

    public BasicCredentials(String username, String password, String credentialsInfo) {
        this.username = username;
        this.password = password;
        this.credentialsInfo = credentialsInfo;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCredentialsInfo() {
        return credentialsInfo;
    }

    public void setCredentialsInfo(String credentialsInfo) {
        this.credentialsInfo = credentialsInfo;
    }

    /**
     * Decodes the Base64 text as UTF-8, then splits only at the first colon, so a password may
     * itself contain colons: "alice:pa:ss" gives username "alice" and password "pa:ss". The info
     * field is set to "". A decode failure is swallowed, and text without a colon yields a
     * one-element array; both cases end in the InvalidParameterException below.
     */
    public static BasicCredentials from(String base64Credentials) {
        try {
            String credentialsInASCII = Base64.decode(base64Credentials, "UTF-8");
            String[] credentialsInfo = credentialsInASCII.split(":", 2);

            if (credentialsInfo != null && credentialsInfo.length == 2) {
                String username = credentialsInfo[0];
                String password = credentialsInfo[1];

                return new BasicCredentials(username, password, "");
            }
        } catch (Exception ignored) {
        }

        throw new InvalidParameterException("unable to extract credentials from given string");
    }

    @Override
    public boolean equals(Object obj) {
        // Object's equals is identity, so the same instance returns true before any field is
        // compared.
        if (super.equals(obj)) {
            return true;
        }

        BasicCredentials basicCredentials = null;
        if (obj != null && obj instanceof BasicCredentials) {
            basicCredentials = (BasicCredentials) obj;
        } else {
            return false;
        }

        // All three fields must match, compared through the getters.
        return  this.getPassword().equals(basicCredentials.getPassword()) &&
                this.getUsername().equals(basicCredentials.getUsername()) &&
                this.getCredentialsInfo().equals(basicCredentials.getCredentialsInfo());
    }

    @Override
    public int hashCode() {
        // Null fields count as 0 and are combined with the usual factor 31, over the same fields
        // equals compares.
        int result = getUsername() != null ? getUsername().hashCode() : 0;
        result = 31 * result + (getPassword() != null ? getPassword().hashCode() : 0);
        result = 31 * result + (getCredentialsInfo() != null ? getCredentialsInfo().hashCode() : 0);
        return result;
    }
}
