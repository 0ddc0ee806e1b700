/*
 * Covers adding boards over Bluetooth from the devices page. setup() signs in, grants the scan and
 * connect permissions, switches the adapter on and opens the add page. advertise() then pushes a
 * scan result into every LE scan callback the app registered. For Wi-Fi provisioning a Board is
 * set up beforehand with the address, port count, proof code and networks. For a board added
 * again, the test supplies the GATT service the app connects to. Success is seen as the
 * confirmation text and as the board on the page or on the server.
 */
package com.galrabex.qrbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.widget.EditText;

import com.espressif.provisioning.Board;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Test;

public class BluetoothTest extends AppCase {
    /**
     * A board advertising PROVISIONING takes the Wi-Fi setup path. A board advertising RETURNING,
     * with its INFO characteristic, takes the add-again path.
     */
    static final UUID PROVISIONING = UUID.fromString("021a9004-0382-4aea-bff4-6b3f1c5adfb4");
    static final UUID RETURNING = UUID.fromString("ba503c21-24ef-4aa7-9590-16b05cf03001"), INFO = UUID.fromString("ba503c21-24ef-4aa7-9590-16b05cf03002");

    /** Signs in, switches Bluetooth on with its permissions granted, and taps "+" on the devices page. */
    void setup() throws Exception {
        signedIn(0);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        click("Thiết bị");
        click("Thêm thiết bị");
    }

    /** The host hears an advertisement of the service, with the name if any. */
    BluetoothDevice advertise(String address, String name, UUID service) throws Exception {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Each advertising structure is a length byte, counting the type byte and the data,
        // followed by the type. Here 17 covers type 0x07, the complete list of 128-bit service
        // UUIDs, plus the 16 UUID bytes.
        record.write(17); record.write(0x07);
        // A 128-bit UUID is sent least significant byte first, so the low long is written before
        // the high one, both little-endian.
        record.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array());
        // Type 0x09 carries the complete local name. A null name leaves it out, as the add-again
        // test does.
        if (name != null) { record.write(name.length() + 1); record.write(0x09); record.write(name.getBytes(StandardCharsets.UTF_8)); }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50, 0);
        // The result goes to each callback the app registered with the shadow scanner, and the
        // idle lets the app list the found board.
        for (ScanCallback callback : shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        idle();
        return device;
    }

    void proof(String proof) throws Exception {
        type("Mã xác thực thiết bị", proof);
        click("Tiếp tục");
    }

    @Test
    public void addsABoardOverWifiProvisioningAndShowsIt() throws Exception {
        String address = address();
        // The three networks differ in signal strength. The page must list them strongest first:
        // -40, then -55, then -70.
        new Board(address, 2, "pop-123").network("QuanCafe", -70, "cafe1234").network("NhaMinh", -40, "minh5678").network("HangXom", -55, "xom00000");
        setup();
        // The advertised name uses the address from index 12 on, the last two octets;
        // AA:BB:CC:01:23:45 gives TVO_23:45.
        advertise(address, "TVO_" + address.substring(12), PROVISIONING);
        click("TVO_" + address.substring(12));
        proof("pop-123");
        waitFor("Chọn hoặc nhập mạng Wi-Fi 2,4 GHz.");
        String shown = texts();
        assertTrue(shown, shown.indexOf("NhaMinh") < shown.indexOf("HangXom") && shown.indexOf("HangXom") < shown.indexOf("QuanCafe"));
        // Tapping a listed network fills the Wi-Fi name field.
        click("NhaMinh");
        assertEquals("NhaMinh", ((EditText) find("Tên Wi-Fi")).getText().toString());
        type("Mật khẩu Wi-Fi", "minh5678");
        click("Kết nối Wi-Fi");
        waitFor("Đã thêm QRBox vào tài khoản.");
        click("Xem thiết bị");
        waitFor(title(address));
        // The Board was given two ports, so the added station shows a second port.
        assertTrue(shows("Cổng 2"));
    }

    @Test
    public void readdsAReturningBoardOverGatt() throws Exception {
        String address = address();
        setup();
        BluetoothDevice device = advertise(address, null, RETURNING);
        // A board without a name is listed under a fixed label. Tapping it opens a GATT
        // connection, which the test then takes over.
        click("QRBox · Thêm lại");
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(RETURNING, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic info = new BluetoothGattCharacteristic(INFO, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        info.setValue(("{\"device_id\":\"" + address + "\",\"num_ports\":1,\"mqtt_port\":1883}").getBytes(StandardCharsets.UTF_8));
        service.addCharacteristic(info);
        // The service is made discoverable before the connection is reported, so the app's
        // discovery finds INFO and reads its JSON.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        waitFor("Đã thêm QRBox vào tài khoản.");
        // The num_ports value of 1 in the JSON becomes one connector on the server.
        assertEquals(1, new BusinessApi().list("stations.php", token(phone)).getJSONObject(0).getJSONArray("connectors").length());
    }

    @Test
    public void aWrongProofALongWifiNameAndAWrongWifiPasswordEachSaySo() throws Exception {
        String address = address();
        new Board(address, 1, "pop-456").network("NhaMinh", -40, "minh5678");
        setup();
        advertise(address, "TVO_A", PROVISIONING);
        click("TVO_A");
        // A wrong proof ends in the firmware-and-code message. Searching again starts a new scan,
        // so the advertisement has to be sent again.
        proof("sai");
        waitFor("Không đọc được QRBox qua Bluetooth. Kiểm tra firmware và mã xác thực.");
        click("Tìm lại thiết bị");
        advertise(address, "TVO_A", PROVISIONING);
        click("TVO_A");
        proof("pop-456");
        // A 36-character name is refused at once, since toast() does not wait.
        type("Tên Wi-Fi", "Mạng Wi-Fi của nhà hàng xóm bên cạnh");
        click("Kết nối Wi-Fi");
        assertEquals("Nhập tên Wi-Fi hợp lệ.", toast());
        // The listed network with a wrong password fails and is reported as a Wi-Fi connection
        // failure.
        type("Tên Wi-Fi", "NhaMinh"); type("Mật khẩu Wi-Fi", "sai-mat-khau");
        click("Kết nối Wi-Fi");
        waitFor("QRBox chưa kết nối được Wi-Fi. Kiểm tra tên mạng và mật khẩu.");
        // Back leaves the add flow and returns to the devices page.
        activity.onBackPressed();
        waitFor("Thêm thiết bị");
    }
}
