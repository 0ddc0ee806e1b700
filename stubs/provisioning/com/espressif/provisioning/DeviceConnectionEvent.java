/*
 * Stand-in for the Espressif provisioning library: the connection event that ESPDevice posts on
 * EventBus.
 */
package com.espressif.provisioning;

public final class DeviceConnectionEvent {
    private final short eventType;

    DeviceConnectionEvent(short eventType) { this.eventType = eventType; }

    public short getEventType() { return eventType; }
}
