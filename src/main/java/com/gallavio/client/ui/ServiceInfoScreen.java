/*
 * Screen told whether disconnecting the service's account succeeded.
 */
package com.gallavio.client.ui;

public interface ServiceInfoScreen extends Screen {

    void setAccountDisconnectionResult(boolean disconnected);
}
