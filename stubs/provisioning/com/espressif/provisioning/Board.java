/*
 * Stand-in for a TVO board on the far side of Bluetooth (a device, not rebuilt). The run sets it
 * up: its Bluetooth address, which is also its device_id, its ports, its proof of possession (null
 * for a board that reports no_pop) and the Wi-Fi networks it sees with their passwords.
 */
package com.espressif.provisioning;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Board {
    static final Map<String, Board> NEARBY = new ConcurrentHashMap<>();
    final String address, proof;
    final int ports;
    final ArrayList<WiFiAccessPoint> networks = new ArrayList<>();
    final Map<String, String> passwords = new ConcurrentHashMap<>();

    public Board(String address, int ports, String proof) {
        this.address = address; this.ports = ports; this.proof = proof;
        NEARBY.put(address, this);
    }

    public Board network(String ssid, int rssi, String password) {
        networks.add(new WiFiAccessPoint(ssid, rssi)); passwords.put(ssid, password);
        return this;
    }

    boolean accepts(String given) { return proof == null || proof.equals(given); }
}
