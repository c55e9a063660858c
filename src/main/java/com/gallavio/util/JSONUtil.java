package com.gallavio.util;

import com.gallavio.client.controller.ProfileProperty;

/**
 * Maps the field names of the server's JSON to the client's types.
 */
public class JSONUtil {

    /**
     * The profile property of a profile field name of the server (as in system information's
     * loginfields), or null for a name the client does not show.
     */
    public static ProfileProperty.Property getProfilePropertyFromString(String fieldName) {
        if (fieldName == null) {
            return null;
        }
        switch (fieldName.toLowerCase()) {
            case "userid":
                return ProfileProperty.Property.USERID;
            case "firstname":
                return ProfileProperty.Property.FIRSTNAME;
            case "lastname":
                return ProfileProperty.Property.LASTNAME;
            case "useremail":
            case "email":
                return ProfileProperty.Property.EMAIL;
            case "phonenumber":
            case "msisdn":
                return ProfileProperty.Property.PHONENUMBER;
            default:
                return null;
        }
    }
}
