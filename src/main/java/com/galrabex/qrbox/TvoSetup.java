/*
 * Adds a QRBox board to the account over Bluetooth LE. It scans advertisements, connects, reads
 * the board id and port count, and passes them to Register. A device advertising the RETURNING
 * service is read directly through a GATT characteristic and registered without touching Wi-Fi. A
 * device whose name starts with TVO_ goes through an ESPDevice connection reported on EventBus, an
 * info endpoint, a Wi-Fi scan and form, and provisioning. Every asynchronous result is posted to
 * the main looper and checked against the operation counter, so responses from an abandoned step
 * are ignored. Only one timeout is pending at a time. close must be called to unregister from
 * EventBus.
 */
package com.galrabex.qrbox;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.InputType;
import android.util.Log;
import android.widget.LinearLayout;

import com.espressif.provisioning.DeviceConnectionEvent;
import com.espressif.provisioning.ESPConstants;
import com.espressif.provisioning.ESPDevice;
import com.espressif.provisioning.ESPProvisionManager;
import com.espressif.provisioning.WiFiAccessPoint;
import com.espressif.provisioning.listeners.ProvisionListener;
import com.espressif.provisioning.listeners.ResponseListener;
import com.espressif.provisioning.listeners.WiFiScanListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public final class TvoSetup {
  /**
   * board receives a supplier that reports whether this attempt is still current, and a consumer
   * that takes null on success or an error message to show.
   */
  interface Register {
    void board(String id, int ports, BooleanSupplier isCurrent, Consumer<String> result);
  }

  private final MainActivity activity;
  private final LinearLayout content;
  private final Register register;
  private final Runnable done;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Addresses already offered as buttons, so repeated advertisements from one device add only one
   * entry. It is cleared on each search.
   */
  private final Set<String> seen = new HashSet<>();
  private BluetoothLeScanner scanner;
  private ESPDevice esp;
  private BluetoothGatt gatt;
  private String id;
  private int ports;
  /**
   * Generation counter for attempts. Each step increments it, and a callback carrying an older
   * value does nothing. It is volatile so that reads from other threads see the latest value.
   */
  private volatile int operation;
  private boolean scanning;
  /**
   * True only while the ESP path waits for its first connection event. It stops later connect or
   * disconnect events from acting.
   */
  private boolean connecting;
  private volatile boolean closed;
  /**
   * The single pending timeout runnable, which timeout() replaces and cancelTimeout() removes.
   */
  private Runnable timeout;
  /**
   * Service advertised by a board to be re-added. INFO is the characteristic under it that holds
   * the board JSON.
   */
  private static final UUID RETURNING = UUID.fromString("ba503c21-24ef-4aa7-9590-16b05cf03001");
  private static final UUID INFO = UUID.fromString("ba503c21-24ef-4aa7-9590-16b05cf03002");

  private final ScanCallback scanCallback = new ScanCallback() {
    public void onScanResult(int mode, ScanResult result) {
      handler.post(() -> {
        // The scanning check drops results that arrive after stopScan. All state changes happen on
        // the main looper.
        if (!scanning || closed || result.getScanRecord() == null) return;
        var record = result.getScanRecord();
        var uuids = record.getServiceUuids();
        if (uuids == null || uuids.isEmpty()) return;
        var returning = uuids.contains(new ParcelUuid(RETURNING));
        var deviceName = record.getDeviceName();
        // A device qualifies if it advertises RETURNING or has a name starting with TVO_. A
        // returning device without a name is labelled QRBox.
        if (!returning && (deviceName == null || !deviceName.startsWith("TVO_"))) return;
        var device = result.getDevice();
        // HashSet.add returns false for an address already seen.
        if (!seen.add(device.getAddress())) return;
        activity.button(content, (deviceName == null ? "QRBox" : deviceName)
            + (returning ? " · Thêm lại" : ""), false,
            () -> connect(device, uuids.get(0).toString(), returning));
      });
    }

    public void onScanFailed(int code) {
      handler.post(() -> {
        if (scanning && !closed) fail("Không quét được Bluetooth (" + code + ").");
      });
    }
  };

  TvoSetup(MainActivity activity, LinearLayout content, Register register, Runnable done) {
    this.activity = activity;
    this.content = content;
    this.register = register;
    this.done = done;
    EventBus.getDefault().register(this);
  }

  void search() {
    reset();
    screen("Đang tìm QRBox. Bật chế độ cài đặt Bluetooth trên thiết bị.");
    activity.button(content, "Quét lại", false, this::search);
    var manager = activity.getSystemService(BluetoothManager.class);
    scanner = manager == null || manager.getAdapter() == null
        ? null : manager.getAdapter().getBluetoothLeScanner();
    if (scanner == null) { fail("Bật Bluetooth rồi thử lại."); return; }
    seen.clear();
    scanning = true;
    // With an empty filter list, every advertisement is delivered and filtering happens in the
    // callback.
    scanner.startScan(Collections.emptyList(),
        new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
        scanCallback);
    // After 11 seconds the scan stops, but the buttons already added stay on screen.
    timeout(11000, () -> {
      stopScan();
      activity.text(content,
          seen.isEmpty() ? "Không tìm thấy QRBox." : "Chọn thiết bị để tiếp tục.", 15, false);
    });
  }

  private void connect(BluetoothDevice device, String candidate, boolean returning) {
    reset();
    screen("Đang kết nối QRBox…");
    // Captured without incrementing, because reset just bumped operation. All GATT callbacks of
    // this connection share this value.
    var attempt = operation;
    connecting = true;
    // This timeout covers the entire connection phase. On the ESP path it is replaced when
    // readInfo starts, or cancelled while the proof prompt waits for the user.
    timeout(25000, () -> fail("QRBox chưa phản hồi qua Bluetooth."));
    if (returning) {
      gatt = device.connectGatt(activity, false, new BluetoothGattCallback() {
        public void onConnectionStateChange(BluetoothGatt client, int status, int newState) {
          deliver(attempt, () -> {
            // An error status or a disconnect at any point in this attempt fails. A successful
            // connect starts service discovery, whose result arrives in onServicesDiscovered.
            if (status != BluetoothGatt.GATT_SUCCESS
                || newState == BluetoothGatt.STATE_DISCONNECTED) {
              fail("Không kết nối được QRBox để thêm lại.");
            } else if (newState == BluetoothGatt.STATE_CONNECTED
                && !client.discoverServices()) {
              fail("Không đọc được dịch vụ Bluetooth của QRBox.");
            }
          });
        }

        public void onServicesDiscovered(BluetoothGatt client, int status) {
          deliver(attempt, () -> {
            var selected = client.getService(RETURNING);
            var info = selected == null ? null
                : selected.getCharacteristic(INFO);
            if (status != BluetoothGatt.GATT_SUCCESS || info == null
                || !client.readCharacteristic(info)) {
              fail("Không đọc được thông tin QRBox để thêm lại.");
            }
          });
        }

        public void onCharacteristicRead(BluetoothGatt client,
            BluetoothGattCharacteristic characteristic, int status) {
          // Both onCharacteristicRead signatures are implemented so either platform callback form
          // reaches readResult.
          readResult(characteristic, status, characteristic.getValue());
        }

        public void onCharacteristicRead(BluetoothGatt client,
            BluetoothGattCharacteristic characteristic, byte[] value, int status) {
          readResult(characteristic, status, value);
        }

        private void readResult(BluetoothGattCharacteristic characteristic,
            int status, byte[] value) {
          // Reads of any other characteristic are ignored.
          if (!INFO.equals(characteristic.getUuid())) return;
          deliver(attempt, () -> {
            if (status == BluetoothGatt.GATT_SUCCESS && boardInfo(value)) {
              // The counter is bumped before closeGatt, so the disconnect callback caused by
              // closing carries a stale attempt and cannot call fail.
              operation++;
              closeGatt();
              registerBoard();
            } else {
              fail("Thông tin QRBox để thêm lại không hợp lệ.");
            }
          });
        }
      }, BluetoothDevice.TRANSPORT_LE);
      // connectGatt can return null, in which case no callback will ever arrive.
      if (gatt == null) fail("Không kết nối được Bluetooth.");
      return;
    }
    esp = ESPProvisionManager.getInstance(activity.getApplicationContext()).createESPDevice(
        ESPConstants.TransportType.TRANSPORT_BLE,
        ESPConstants.SecurityType.SECURITY_1);
    esp.setProofOfPossession("");
    // The ESP path continues in connection() once EventBus posts a DeviceConnectionEvent.
    esp.connectBLEDevice(device, candidate);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void connection(DeviceConnectionEvent event) {
    // reset sets esp to null, so events from a device being torn down are ignored.
    if (closed || esp == null) return;
    if (event.getEventType() == ESPConstants.EVENT_DEVICE_CONNECTED
        && connecting) {
      connecting = false;
      // A device that reports the no_pop capability skips the proof prompt.
      if (esp.getDeviceCapabilities() != null
          && esp.getDeviceCapabilities().contains("no_pop")) {
        readInfo();
      } else {
        cancelTimeout();
        screen("Nhập mã xác thực Bluetooth của QRBox nếu thiết bị yêu cầu.");
        var proof = activity.field(content, "Mã xác thực thiết bị",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "");
        activity.button(content, "Tiếp tục", true, () -> {
          esp.setProofOfPossession(proof.getText().toString());
          readInfo();
        });
      }
    } else if (event.getEventType() == ESPConstants.EVENT_DEVICE_DISCONNECTED
        && connecting) {
      fail("Không kết nối được QRBox. Kiểm tra chế độ cài đặt Bluetooth.");
    }
  }

  private void readInfo() {
    screen("Đang đọc thông tin QRBox…");
    // Pre-increment, so any earlier response is now stale.
    var attempt = ++operation;
    timeout(25000, () -> fail("QRBox chưa phản hồi thông tin thiết bị."));
    esp.sendDataToCustomEndPoint("tvo-info", "{}".getBytes(StandardCharsets.UTF_8),
        new ResponseListener() {
          public void onSuccess(byte[] response) {
            deliver(attempt, () -> {
              if (boardInfo(response)) scanWifi();
              else fail("Thông tin firmware QRBox không hợp lệ.");
            });
          }

          public void onFailure(Exception error) {
            deliver(attempt, () -> fail(
                "Không đọc được QRBox qua Bluetooth. Kiểm tra firmware và mã xác thực."));
          }
        });
  }

  /**
   * Accepts the response only when device_id is six colon-separated hex byte pairs, num_ports is 1
   * to 4 and mqtt_port is 1 to 65535. For example,
   * {"device_id":"AA:BB:CC:DD:EE:FF","num_ports":2,"mqtt_port":1883} sets id and sets ports to 2.
   * mqtt_port is only validated, not stored. id and ports change only when every check passes. A
   * missing key or a non-numeric port throws JSONException, which yields false.
   */
  private boolean boardInfo(byte[] response) {
    if (response == null) return false;
    try {
      var json = new JSONObject(new String(response, StandardCharsets.UTF_8));
      var deviceId = json.getString("device_id");
      var portCount = json.getInt("num_ports");
      var mqttPort = json.getInt("mqtt_port");
      if (!deviceId.matches("(?:[0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}")
          || portCount < 1 || portCount > 4
          || mqttPort < 1 || mqttPort > 65535) return false;
      id = deviceId;
      ports = portCount;
      return true;
    } catch (JSONException e) {
      return false;
    }
  }

  private void scanWifi() {
    screen("Đang tìm Wi-Fi từ QRBox…");
    var attempt = ++operation;
    // When the scan times out, the form is still shown with an empty list, so the SSID can be
    // typed by hand.
    timeout(25000, () -> wifiForm(Collections.emptyList(), true));
    esp.scanNetworks(new WiFiScanListener() {
      public void onWifiListReceived(ArrayList<WiFiAccessPoint> values) {
        deliver(attempt, () -> wifiForm(values == null
            ? Collections.emptyList() : values, false));
      }

      public void onWiFiScanFailed(Exception error) {
        deliver(attempt, () -> wifiForm(Collections.emptyList(), true));
      }
    });
  }

  private void wifiForm(List<WiFiAccessPoint> networks, boolean scanError) {
    // Bumping the counter here means a late scan result, arriving after a timeout already built
    // the form, cannot rebuild it.
    operation++;
    cancelTimeout();
    Log.i("QRBoxBluetooth",
        "Wi-Fi scan count=" + networks.size() + ", failed=" + scanError);
    screen(networks.isEmpty()
        ? "Chưa thấy mạng Wi-Fi. Bạn có thể nhập tên mạng."
        : "Chọn hoặc nhập mạng Wi-Fi 2,4 GHz.");
    var ssid = activity.field(content, "Tên Wi-Fi", InputType.TYPE_CLASS_TEXT, "");
    var password = activity.field(content, "Mật khẩu Wi-Fi",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "");
    activity.button(content, "Kết nối Wi-Fi", true, () -> {
      var value = ssid.getText().toString();
      // SSIDs are limited to 32 UTF-8 bytes. For example, 17 two-byte characters make 34 bytes and
      // are rejected even though the text length is 17. The password is not checked.
      if (value.trim().isEmpty()
          || value.getBytes(StandardCharsets.UTF_8).length > 32) {
        activity.toast("Nhập tên Wi-Fi hợp lệ.");
        return;
      }
      provision(value, password.getText().toString());
    });
    activity.button(content, "Quét lại Wi-Fi", false, this::scanWifi);
    // One button per network name, strongest signal first. distinct keeps the first occurrence,
    // which is the strongest access point. Tapping a button only fills the SSID field.
    networks.stream()
        .filter(Objects::nonNull)
        .sorted(Comparator.comparingInt(WiFiAccessPoint::getRssi).reversed())
        .map(WiFiAccessPoint::getWifiName)
        .filter(value -> value != null && !value.isEmpty())
        .distinct()
        .forEach(value -> activity.button(content, value, false,
            () -> ssid.setText(value)));
  }

  private void provision(String ssid, String password) {
    screen("Đang kết nối QRBox vào Wi-Fi…");
    var attempt = ++operation;
    timeout(45000, () -> fail("Chưa xác nhận được kết nối Wi-Fi."));
    esp.provision(ssid, password, new ProvisionListener() {
      private void failed() {
        deliver(attempt, () -> fail(
            "QRBox chưa kết nối được Wi-Fi. Kiểm tra tên mạng và mật khẩu."));
      }

      public void createSessionFailed(Exception error) { failed(); }
      // Intermediate progress is ignored. Only success or any of the failure callbacks ends this
      // step.
      public void wifiConfigSent() { }
      public void wifiConfigFailed(Exception error) { failed(); }
      public void wifiConfigApplied() { }
      public void wifiConfigApplyFailed(Exception error) { failed(); }
      public void provisioningFailedFromDevice(
          ESPConstants.ProvisionFailureReason reason) { failed(); }
      public void onProvisioningFailed(Exception error) { failed(); }

      public void deviceProvisioningSuccess() {
        deliver(attempt, () -> registerBoard());
      }
    });
  }

  private void registerBoard() {
    // Registration sets no timeout of its own, so the provisioning timeout is removed here.
    cancelTimeout();
    var attempt = ++operation;
    screen("Đang xác nhận thiết bị với QRBox…");
    // isCurrent turns false after close or once any newer step starts, including a retry through
    // the button below. The result consumer is not filtered here, so staleness detection relies on
    // that supplier.
    register.board(id, ports, () -> !closed && attempt == operation, error -> {
      if (error == null) {
        screen("Đã thêm QRBox vào tài khoản.");
        activity.button(content, "Xem thiết bị", true, done);
      } else {
        screen(error);
        activity.button(content, "Thử đăng ký lại", true, this::registerBoard);
      }
    });
  }

  /**
   * Every screen starts from an empty container and always offers the button that runs done.
   */
  private void screen(String message) {
    content.removeAllViews();
    activity.text(content, message, 17, true);
    activity.button(content, "Quay lại thiết bị", false, done);
  }

  /**
   * Example: readInfo runs as attempt 5, then the user rescans and reset makes the counter 6. The
   * late onSuccess still carries 5 and is discarded.
   */
  private void deliver(int attempt, Runnable action) {
    handler.post(() -> {
      if (!closed && attempt == operation) action.run();
    });
  }

  private void timeout(long delay, Runnable action) {
    cancelTimeout();
    timeout = action;
    handler.postDelayed(timeout, delay);
  }

  private void cancelTimeout() {
    if (timeout != null) handler.removeCallbacks(timeout);
    timeout = null;
  }

  private void stopScan() {
    if (scanning) {
      scanning = false;
      scanner.stopScan(scanCallback);
    }
  }

  private void closeGatt() {
    if (gatt != null) {
      gatt.disconnect();
      gatt.close();
      gatt = null;
    }
  }

  /**
   * Increments operation first, which invalidates all in-flight callbacks. esp is nulled before
   * disconnectDevice, so a disconnect event raised during that call meets esp == null in
   * connection() and is ignored.
   */
  private void reset() {
    operation++;
    connecting = false;
    cancelTimeout();
    stopScan();
    closeGatt();
    if (esp != null) {
      var current = esp;
      esp = null;
      current.disconnectDevice();
    }
  }

  private void fail(String message) {
    reset();
    screen(message);
    activity.button(content, "Tìm lại thiết bị", true, this::search);
  }

  /**
   * closed is set first so that already queued posts skip their work.
   * removeCallbacksAndMessages(null) then drops everything still pending on the handler.
   */
  void close() {
    closed = true;
    EventBus.getDefault().unregister(this);
    reset();
    handler.removeCallbacksAndMessages(null);
  }
}
