/*
 * Callbacks for connection events: connect, failure with an error code, disconnect, and relogin.
 */
package com.callevik.quizonline.model;

public interface ClientConnectionListener {

    void onConnect();

    void onConnectFailed(int errorCode);

    void onDisconnect();

    void onRelogin(ClientEvent ce);
}
