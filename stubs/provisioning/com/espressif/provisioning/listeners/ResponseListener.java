/*
 * Stand-in for the Espressif provisioning library: the answer to a custom endpoint request.
 */
package com.espressif.provisioning.listeners;

public interface ResponseListener {
    void onSuccess(byte[] response);

    void onFailure(Exception error);
}
