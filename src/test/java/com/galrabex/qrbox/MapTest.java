/*
 * Robolectric tests of the map tab, run against the in-memory BusinessServer. station() registers,
 * names and places a board through BusinessApi; map() launches the app as a guest and opens the
 * tab; page() reads the last JavaScript the app evaluated in the WebView. The station list arrives
 * there as a window.showStations(pins, focusId, fit) call. The shadow WebView loads nothing, so
 * map() reports the page finished itself, and station(), map(), page() must run in that order.
 */
package com.galrabex.qrbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import stubs.BusinessServer;

public class MapTest extends AppCase {
    /**
     * Set by map() and read by page() and the link test, so map() has to run before either.
     */
    WebView view;

    /** A station of a new business, named and placed; answers its id. */
    static String station(String name, double latitude, double longitude) throws Exception {
        // Each call signs up a fresh owner account named Chủ trạm, which the page later shows as
        // ownerName, and takes a new board address.
        String token = token(account("Chủ trạm")), board = address();
        BusinessApi api = new BusinessApi();
        api.request("register_tvo.php", token, json("device_id", board, "num_ports", 1));
        api.request("station_name.php", token, json("device_id", board, "name", name));
        // Coordinates are required because the server's public_stations skips any station whose
        // latitude or longitude is null. This endpoint keys the board as device_mac, not
        // device_id.
        api.request("station_location.php", token, json("device_mac", board, "address", "1 Đường Láng", "latitude", latitude, "longitude", longitude));
        return board;
    }

    /** Opens the map tab as a guest; the host reports the page finished. */
    void map() throws Exception {
        launch(); click("Bản đồ");
        view = first(WebView.class);
        shadowOf(view).getWebViewClient().onPageFinished(view, "file:///android_asset/LeafletMap/index.html");
        // Polls until the Đang tải trạm label is gone rather than asserting at once.
        waitUntil("loaded", () -> find("Đang tải trạm") == null);
    }

    /**
     * Only the latest script is kept, so each check sees the most recent showStations call.
     */
    String page() { return shadowOf(view).getLastEvaluatedJavascript(); }

    @Test
    public void loadsPublicStationsIntoThePageAndRefreshes() throws Exception {
        String first = station("Trạm Hồ Tây", 21.05, 105.82);
        map();
        assertTrue(page(), page().startsWith("window.showStations([") && page().contains("\"id\":\"" + first + "\",\"name\":\"Trạm Hồ Tây\",\"ownerName\":\"Chủ trạm\""));
        try (InputStream page = activity.getAssets().open("LeafletMap/index.html")) { assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("window.showStations = function (pins, focusId, fit)")); }
        String second = station("Trạm Cầu Giấy", 21.03, 105.79);
        // A station registered after the page loaded shows only after Làm mới in the filter menu,
        // hence the wait.
        click("Lọc trạm"); click("Làm mới");
        waitUntil("refreshed", () -> page().contains(second));
    }

    @Test
    public void searchesWithoutAccentsAndFiltersOnline() throws Exception {
        String board = station("Trạm Đường Láng Thượng", 21.02, 105.81), offline = station("Trạm Đường Láng Thượng 2", 21.01, 105.8);
        BusinessServer.start().online(offline, false);
        map();
        // The query has no accents, yet it must still match both names spelled Đường Láng Thượng.
        type("Tìm trạm hoặc địa chỉ", "duong lang thuong");
        // The regex needs board's pin first and an offline pin after it, with focusId equal to
        // board and fit true.
        assertTrue(page(), page().matches("window\\.showStations\\(\\[\\{\"id\":\"" + board + "\".*\"online\":false.*\\}\\]," + JSONObject.quote(board) + ",true\\)"));
        click("Lọc trạm"); click("Chỉ trạm trực tuyến");
        assertTrue(page().contains("\"online\":true,\"status\":\"Trực tuyến\""));
        assertFalse(page().contains(offline));
        click("Lọc trạm");
        click("Hiện tất cả trạm");
        assertTrue(page().contains(offline));
    }

    @Test
    public void focusesTheNearestStationToTheHost() throws Exception {
        String board = station("Trạm Sydney", -33.87, 151.21), offline = station("Trạm Sydney 2", -33.86, 151.2);
        BusinessServer.start().online(offline, false);
        map();
        // The host stands exactly on the offline station, at -33.86, 151.2. With only online
        // stations shown, Gần tôi must still pick board, about 1.4 km away at -33.87, 151.21.
        hostAt(-33.86, 151.2);
        click("Lọc trạm"); click("Chỉ trạm trực tuyến");
        click("Gần tôi");
        waitUntil("focused", () -> page().endsWith(JSONObject.quote(board) + ",true)"));
    }

    /**
     * A fake main-frame GET with no headers; only the URL and the user-gesture flag vary.
     */
    static WebResourceRequest tap(String url, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void handsADirectionsTapToAnotherAppAndIgnoresOtherLinks() throws Exception {
        map();
        String directions = "https://www.google.com/maps/dir/?api=1&destination=21.05,105.82";
        // Every link is kept out of the WebView, even an unrelated one the user tapped.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, tap("https://example.com/", true)));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, tap(directions, false)));
        // Neither the unrelated tap nor the directions link without a gesture started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, tap(directions, true)));
        // Only a directions link with a gesture is handed on, as an intent carrying the same URL.
        assertEquals(directions, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
