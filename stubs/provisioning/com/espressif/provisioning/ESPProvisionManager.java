/*
 * Stand-in for the Espressif provisioning library: hands out the ESPDevice that talks to a Board.
 */
package com.espressif.provisioning;

import android.content.Context;

public final class ESPProvisionManager {
    private static final ESPProvisionManager INSTANCE = new ESPProvisionManager();

    public static ESPProvisionManager getInstance(Context context) { return INSTANCE; }

    public ESPDevice createESPDevice(ESPConstants.TransportType transport, ESPConstants.SecurityType security) { return new ESPDevice(); }
}
