package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

/**
 * The result of sending family invitations: code 0 sent, 1 failed (with the server description
 * and the addresses that were not invited).
 */
public class FamilyInvitesMessage extends BusMessage {

    private final int code;
    private final String description;
    private final String[] addresses;

    public FamilyInvitesMessage(int code, String description, String[] addresses) {
        this.code = code;
        this.description = description;
        this.addresses = addresses;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String[] getAddresses() {
        return addresses;
    }
}
