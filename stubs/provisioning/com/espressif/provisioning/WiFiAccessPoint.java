/*
 * Stand-in for the Espressif provisioning library: one Wi-Fi network that a board sees.
 */
package com.espressif.provisioning;

public final class WiFiAccessPoint {
    private final String wifiName;
    private final int rssi;

    WiFiAccessPoint(String wifiName, int rssi) { this.wifiName = wifiName; this.rssi = rssi; }

    public String getWifiName() { return wifiName; }

    public int getRssi() { return rssi; }
}
