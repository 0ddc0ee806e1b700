/*
 * Exercises the devices tab: listing boards with ports and meters, status filters and polling,
 * starting and stopping ports, renaming, setting a location and releasing a board. devices() signs
 * in with two boards and waits for the list. command() changes a port through the server API
 * behind the app's back. Polling is driven by advancing Robolectric's main-looper clock, while
 * waitFor covers the network replies.
 */
package com.galrabex.qrbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.BusinessServer;

public class DevicesTest extends AppCase {
    /**
     * Waits for the second board's title, so both boards are listed before the test acts.
     */
    String devices() throws Exception {
        String token = signedIn(2);
        click("Thiết bị");
        waitFor(title(boards.get(1)));
        return token;
    }

    static void command(String token, String action, String board, int port, Object... values) throws Exception {
        BusinessApi api = new BusinessApi();
        // Ports are numbered from 1 here but sent from 0 in port_id. The values array adds further
        // key-value pairs, such as duration 600.
        JSONObject body = json("action", action, "device_mac", board, "port_id", port - 1);
        for (int i = 0; i < values.length; i += 2) body.put((String) values[i], values[i + 1]);
        // The command_id from the first request is used straight away in a status request to the
        // same endpoint.
        api.object("remote_control.php", token, json("action", "status", "command_id", api.object("remote_control.php", token, body).getInt("command_id")));
    }

    @Test
    public void listsBoardsWithPortsAndMetersFiltersThemAndPollsForChanges() throws Exception {
        devices();
        assertTrue(shows(title(boards.get(0))));
        assertTrue(shows("Cổng 2"));
        // One board shows 230 V and 0 Wh, while the other shows a dash for energy.
        assertTrue(shows("Điện áp 230 V"));
        assertTrue(shows("Điện năng 0 Wh"));
        assertTrue(shows("Điện năng —"));
        click("Ngoại tuyến");
        assertTrue(shows("Không có thiết bị ở trạng thái này."));
        View empty = find("Không có thiết bị ở trạng thái này.");
        // Five seconds of looper time plus a short real sleep let a poll run. assertSame then
        // shows that an unchanged reply leaves the empty-state view in place instead of rebuilding
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); Thread.sleep(300); idle();
        assertSame(empty, find("Không có thiết bị ở trạng thái này."));
        // The server marks the second board offline, and the next five seconds of looper time let
        // a poll bring it under the offline filter. The first board, its port button and its
        // voltage drop out of view.
        BusinessServer.start().online(boards.get(1), false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(title(boards.get(1)));
        assertFalse(shows(title(boards.get(0))));
        assertFalse(shows("Cổng 1, Bật"));
        assertFalse(shows("Điện áp 230 V"));
        // Switching to online brings the first board back and hides the offline one.
        click("Trực tuyến");
        assertTrue(shows("Cổng 1, Bật"));
        assertFalse(shows(title(boards.get(1))));
    }

    @Test
    public void startsAPortForMinutesWithACountdownAfterRefusingZero() throws Exception {
        devices();
        click("Cổng 2, Bật");
        // The start dialog offers 20 minutes by default. A value of 0 lies outside 1–1440 and is
        // refused on the device with a toast.
        assertEquals("20", ((android.widget.EditText) find("Thời lượng (phút, 1–1440)")).getText().toString());
        type("Thời lượng (phút, 1–1440)", "0");
        click("Bật");
        assertEquals("Kiểm tra lại thông tin đã nhập.", toast());
        type("Thời lượng (phút, 1–1440)", "30");
        click("Bật");
        waitFor("Đang chạy · 00:30:00");
        // Advancing the looper two seconds makes the countdown tick down from the 30 minutes sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shows("Đang chạy · 00:29:59"));
    }

    @Test
    public void startsAMeteredPortByEnergyThenStopsIt() throws Exception {
        devices();
        click("Cổng 1, Bật");
        // The energy amount is typed with a comma as the decimal separator, and the server then
        // reports the port as charging.
        type("Hoặc lượng điện (kWh)", "0,5");
        click("Bật");
        waitFor("Đang cấp điện");
        assertEquals("charging", MainActivity.str(port(token(phone), boards.get(0), 1), "status"));
        click("Cổng 1, Tắt");
        waitFor("Cổng 1, Bật");
        assertFalse(shows("Đang cấp điện"));
    }

    @Test
    public void startsAShellyPortAfterAConfirmationAndStopsIt() throws Exception {
        signedIn(0);
        String plug = address();
        // The server adds a one-port plug to this account, and starting its port asks for
        // confirmation first.
        BusinessServer.start().shelly(phone, plug, 1);
        click("Thiết bị");
        click("Cổng 1, Bật");
        assertTrue(shows("Bật Cổng 1?"));
        click("Xác nhận");
        waitFor("Cổng 1, Tắt");
        assertTrue(shows("Đang cấp điện"));
        click("Cổng 1, Tắt");
        waitFor("Cổng 1, Bật");
        click("Tùy chọn " + title(plug).replace("QRBox", "Shelly"));
        // The plug's option list has no release entry.
        assertFalse(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("Gỡ QRBox khỏi tài khoản"));
    }

    @Test
    public void refusesToStartAPortThatChangedMeanwhile() throws Exception {
        String token = devices();
        // The port is started through the API first. The app's list still shows it as startable,
        // so its own start request is refused as a changed state.
        command(token, "start", boards.get(0), 2, "duration", 600);
        click("Cổng 2, Bật");
        click("Bật");
        waitFor("Chưa xác nhận được lệnh. Trạng thái cổng đã thay đổi. Kiểm tra lại trước khi gửi lệnh.");
    }

    @Test
    public void restoresTheCountdownOfARunningPortAfterARelaunch() throws Exception {
        String token = signedIn(1);
        command(token, "start", boards.get(0), 2, "duration", 600);
        click("Thiết bị");
        // 600 seconds were started before the list loads, so the restored countdown reads 10:00 or
        // a value from 09:00 to 09:59. The (?s) flag lets .* span the lines of texts().
        waitUntil("countdown", () -> texts().matches("(?s).*Đang chạy · 00:(09:[0-5][0-9]|10:00).*"));
    }

    @Test
    public void renamesAStationAndAPort() throws Exception {
        devices();
        click("Tùy chọn " + title(boards.get(0)));
        click("Đổi tên thiết bị");
        type("Tên", "Trạm Quận 1");
        click("Lưu");
        waitFor("Trạm Quận 1");
        // Tapping the port label opens the same name dialog for the port.
        click("Cổng 1");
        type("Tên", "Sạc nhanh");
        click("Lưu");
        waitFor("Sạc nhanh");
    }

    @Test
    public void setsALocationByHandOrFromTheHost() throws Exception {
        String token = devices();
        click("Tùy chọn " + title(boards.get(0)));
        click("Cập nhật vị trí");
        type("Địa chỉ", "12 Lê Lợi"); type("Vĩ độ", "10.77");
        click("Lưu");
        // A latitude without a longitude is refused on the device.
        assertEquals("Kiểm tra lại thông tin đã nhập.", toast());
        type("Kinh độ", "106.7");
        click("Lưu");
        waitFor("12 Lê Lợi");
        hostAt(21.03, 105.85);
        click("Tùy chọn " + title(boards.get(0)));
        click("Cập nhật vị trí");
        // The current-location button fills the fields from hostAt(), and waitFor sees 21.03. The
        // address typed earlier stays in the list.
        click("Dùng vị trí hiện tại");
        waitFor("21.03");
        click("Lưu");
        waitUntil("saved", () -> texts().contains("12 Lê Lợi"));
        JSONObject saved = new BusinessApi().list("stations.php", token).getJSONObject(0);
        // The server stores the host's longitude exactly, hence a delta of 0.
        assertEquals(105.85, saved.getDouble("longitude"), 0);
    }

    @Test
    public void releasesABoard() throws Exception {
        String token = devices();
        click("Tùy chọn " + title(boards.get(0)));
        click("Gỡ QRBox khỏi tài khoản");
        click("Xác nhận");
        // Releasing removes the board from the list and from the server, leaving the other board.
        waitUntil("released", () -> find(title(boards.get(0))) == null);
        assertEquals(1, new BusinessApi().list("stations.php", token).length());
    }
}
