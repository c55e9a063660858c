/*
 * Checked exception with a fixed message for a missing Firebase user.
 */
package com.gallavio.client.auth.firebase;

public class UserNotLoggedInException extends Exception {

    public UserNotLoggedInException() {
        super("No user is logged in to Firebase");
    }
}
