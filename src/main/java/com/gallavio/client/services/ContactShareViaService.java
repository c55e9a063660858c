package com.gallavio.client.services;

/**
 * A contact (name and email address) picked as recipient of a share via an external service.
 */
public class ContactShareViaService {

    private String name;
    private String email;

    public ContactShareViaService(String name, String email) {
        this.name = name;
        this.email = email;
    }
}
