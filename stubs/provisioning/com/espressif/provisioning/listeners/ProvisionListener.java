/*
 * Stand-in for the Espressif provisioning library: the steps of provisioning a board onto Wi-Fi.
 */
package com.espressif.provisioning.listeners;

import com.espressif.provisioning.ESPConstants;

public interface ProvisionListener {
    void createSessionFailed(Exception error);

    void wifiConfigSent();

    void wifiConfigFailed(Exception error);

    void wifiConfigApplied();

    void wifiConfigApplyFailed(Exception error);

    void provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason reason);

    void deviceProvisioningSuccess();

    void onProvisioningFailed(Exception error);
}
