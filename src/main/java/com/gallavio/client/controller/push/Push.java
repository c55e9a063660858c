package com.gallavio.client.controller.push;

/*
 * all the cases of the switch case when a push notification event is received from the server.
 * */
public enum Push {
    /**
     * Constant names must match the push "type" string exactly, case included, because
     * Push.valueOf does the lookup.
     */
    family,
    familystatus,
    profilephoto,
    profile,
    label,
    openurl
}
