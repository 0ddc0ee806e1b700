/*
 * Stand-in for the Espressif provisioning library: a Bluetooth session with the Board at the
 * address it connects to. Answers arrive later on the main looper, as the real link's would;
 * connection events go out on EventBus from there.
 */
package com.espressif.provisioning;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.espressif.provisioning.listeners.ProvisionListener;
import com.espressif.provisioning.listeners.ResponseListener;
import com.espressif.provisioning.listeners.WiFiScanListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public final class ESPDevice {
    private final Handler main = new Handler(Looper.getMainLooper());
    private Board board;
    private String proof = "";

    ESPDevice() {}

    public void setProofOfPossession(String value) { proof = value; }

    public void connectBLEDevice(BluetoothDevice device, String serviceUuid) {
        board = Board.NEARBY.get(device.getAddress());
        event(board == null ? ESPConstants.EVENT_DEVICE_DISCONNECTED : ESPConstants.EVENT_DEVICE_CONNECTED);
    }

    public ArrayList<String> getDeviceCapabilities() {
        ArrayList<String> capabilities = new ArrayList<>();
        capabilities.add("wifi_scan");
        if (board != null && board.proof == null) capabilities.add("no_pop");
        return capabilities;
    }

    /**
     * This stub ignores data and answers only the tvo-info path, with a JSON built from the Board.
     * The library instead sends the bytes to the named endpoint on the device and passes back the
     * device's reply.
     */
    public void sendDataToCustomEndPoint(String path, byte[] data, ResponseListener listener) {
        Board target = board;
        main.post(() -> {
            // The session is secured by the proof, so a wrong one fails every request.
            if (target == null || !target.accepts(proof) || !path.equals("tvo-info")) { listener.onFailure(new Exception("Bluetooth session refused")); return; }
            JSONObject info = new JSONObject();
            try { info.put("device_id", target.address).put("num_ports", target.ports).put("mqtt_port", 1883); }
            catch (Exception e) { listener.onFailure(e); return; }
            listener.onSuccess(info.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    public void scanNetworks(WiFiScanListener listener) {
        Board target = board;
        main.post(() -> {
            if (target == null || !target.accepts(proof)) listener.onWiFiScanFailed(new Exception("Bluetooth session refused"));
            else listener.onWifiListReceived(new ArrayList<>(target.networks));
        });
    }

    public void provision(String ssid, String password, ProvisionListener listener) {
        Board target = board;
        main.post(() -> {
            if (target == null || !target.accepts(proof)) { listener.createSessionFailed(new Exception("Bluetooth session refused")); return; }
            listener.wifiConfigSent();
            String expected = target.passwords.get(ssid);
            if (expected == null) listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.NETWORK_NOT_FOUND);
            else if (!expected.equals(password)) listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.AUTH_FAILED);
            else { listener.wifiConfigApplied(); listener.deviceProvisioningSuccess(); }
        });
    }

    public void disconnectDevice() {
        if (board != null) event(ESPConstants.EVENT_DEVICE_DISCONNECTED);
        board = null;
    }

    private void event(short type) { main.post(() -> EventBus.getDefault().post(new DeviceConnectionEvent(type))); }
}
