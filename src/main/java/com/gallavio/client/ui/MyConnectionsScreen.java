/*
 * Screen the controller fills with the services the user has connected.
 */
package com.gallavio.client.ui;

import com.gallavio.client.services.Service;

import java.util.Vector;

public interface MyConnectionsScreen extends Screen {

    void setMyConnections(Vector<Service> services);
}
