/*
 * Stand-in for the Espressif provisioning library (not served by the registries here): the
 * constants that TvoSetup uses.
 */
package com.espressif.provisioning;

public final class ESPConstants {
    public static final short EVENT_DEVICE_CONNECTED = 1;
    public static final short EVENT_DEVICE_DISCONNECTED = 2;

    public enum TransportType { TRANSPORT_BLE }

    public enum SecurityType { SECURITY_1 }

    public enum ProvisionFailureReason { AUTH_FAILED, NETWORK_NOT_FOUND }

    private ESPConstants() {}
}
