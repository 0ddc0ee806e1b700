/*
 * Stand-in for the Espressif provisioning library: the answer to a board's Wi-Fi scan.
 */
package com.espressif.provisioning.listeners;

import com.espressif.provisioning.WiFiAccessPoint;

import java.util.ArrayList;

public interface WiFiScanListener {
    void onWifiListReceived(ArrayList<WiFiAccessPoint> values);

    void onWiFiScanFailed(Exception error);
}
