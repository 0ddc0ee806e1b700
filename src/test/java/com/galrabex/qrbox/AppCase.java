/*
 * Base class for the UI tests. It starts BusinessServer once per class, launches MainActivity
 * under Robolectric and acts on it as a user would, finding shown views by their text, hint or
 * content description. Robolectric runs posted main-thread work only when idled, so every step
 * calls idle(). waitUntil() sleeps between idles so that replies from background requests can
 * arrive. Setup helpers call the server API directly to create accounts, register boards and
 * report payments, while signIn() goes through the real login page. The fields phone, boards and
 * activity carry that state from a helper into the test body.
 */
package com.galrabex.qrbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BusinessServer;

/** Drives MainActivity against the business stand-in the way a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    /**
     * Every account made here shares this password, so token() and signIn() can log in without
     * storing it.
     */
    static final String PASSWORD = "matkhau123";
    /**
     * Both counters are seeded from the clock so that values differ between runs. Each call
     * increments them, so every phone and board address within a run is new. With a seed of 4217,
     * the next account is 0900004218.
     */
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 100000)), BOARDS = new AtomicInteger(PHONES.get());
    ActivityController<MainActivity> controller;
    String phone;
    /**
     * Board addresses registered by signedIn(), in order, so boards.get(0) is the first board.
     */
    final List<String> boards = new ArrayList<>();
    MainActivity activity;

    /**
     * Runs before any test of the class, so the API calls in the helpers have a server to reach.
     */
    @BeforeClass
    public static void server() throws Exception { BusinessServer.start(); }

    MainActivity launch() {
        // setup() takes the activity through create, start and resume. The idle that follows runs
        // whatever those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get(); idle();
        return activity;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits for background replies until the text shows, or fails. */
    void waitFor(String text) throws InterruptedException { waitUntil("shows " + text, () -> find(text) != null); }

    void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Runs up to 400 rounds of 25 ms, about 10 s. The sleep lets background requests finish,
        // and the idle applies what they posted to the main thread. The final assertion lists
        // every shown text, so a failure reports what was on screen.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) { Thread.sleep(25); idle(); }
        assertTrue(what + " in " + texts(), condition.getAsBoolean());
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        // The latest dialog comes first when it is showing, so lookups prefer a view in it over
        // one on the activity behind it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** The shown view whose text or description is the given one, in the open dialog first; a tappable one first. */
    View find(String text) {
        List<View> matches = new ArrayList<>();
        for (View root : roots()) find(root, text, matches);
        // A label and the row around it can both match, so a clickable match is preferred. With
        // none clickable, the first match in dialog-then-activity order wins, and null means
        // nothing matched.
        for (View view : matches) if (view.isClickable()) return view;
        return matches.isEmpty() ? null : matches.get(0);
    }

    private static void find(View view, String text, List<View> matches) {
        // A hidden view is skipped together with its whole subtree. A TextView matches on its text
        // or hint, and any view matches on its content description. String.valueOf turns a missing
        // hint or description into the text null.
        if (!view.isShown()) return;
        boolean label = view instanceof TextView shown && (text.contentEquals(shown.getText()) || text.contentEquals(String.valueOf(shown.getHint())));
        if (label || text.contentEquals(String.valueOf(view.getContentDescription()))) matches.add(view);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), text, matches);
    }

    /** The first shown view of that type, in the open dialog first. */
    <T extends View> T first(Class<T> type) {
        List<View> views = new ArrayList<>();
        // Views are gathered depth-first with parents before children, so the first one of the
        // type is the outermost and earliest.
        for (View root : roots()) all(root, views);
        for (View view : views) if (type.isInstance(view)) return type.cast(view);
        return null;
    }

    private static void all(View view, List<View> views) {
        if (!view.isShown()) return;
        views.add(view);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) all(group.getChildAt(i), views);
    }

    String texts() {
        StringBuilder all = new StringBuilder();
        for (View root : roots()) texts(root, all);
        return all.toString();
    }

    private static void texts(View view, StringBuilder all) {
        if (!view.isShown()) return;
        // Each non-empty text goes on its own line. HistoryTest counts cards by these line ends,
        // and failure messages print the whole string.
        if (view instanceof TextView label && label.getText().length() > 0) all.append(label.getText()).append('\n');
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), all);
    }

    /**
     * Idles once without waiting, so it sees only what has already arrived.
     */
    boolean shows(String text) { idle(); return find(text) != null; }

    /** Taps a view, or an item of the open list dialog, by its text. */
    void click(String text) throws InterruptedException {
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Items of an open list dialog are tapped by their index in the dialog's items. Text that
        // is not among them falls through to the view search.
        if (list != null && list.isShowing() && list.getListView() != null) {
            int item = Arrays.asList(shadowOf(list).getItems()).indexOf(text);
            if (item >= 0) { shadowOf(list).clickOnItem(item); idle(); return; }
        }
        waitFor(text);
        View view = find(text);
        while (!view.isClickable() && view.getParent() instanceof View parent) view = parent;
        view.performClick(); idle();
    }

    /** Types into the field with the given hint. */
    void type(String hint, String value) throws InterruptedException {
        // The view found by the hint must be an EditText, or the cast fails.
        waitFor(hint); ((EditText) find(hint)).setText(value);
    }

    /**
     * Returns the text of the latest toast, or null when none has been shown.
     */
    static String toast() { idle(); return ShadowToast.getTextOfLatestToast(); }

    /** Waits for a toast that matches the pattern. */
    void waitForToast(String pattern) throws InterruptedException {
        // The pattern must match the whole text, as String.matches requires. A null toast becomes
        // the text null, which fails the match and keeps the wait going.
        waitUntil("toast " + pattern, () -> String.valueOf(toast()).matches(pattern));
    }

    /** Registers a new business with the stand-in and answers its phone number. */
    static String account(String name) throws Exception {
        String phone = "09" + String.format("%08d", PHONES.incrementAndGet());
        // Registers through the API rather than the UI, so the app itself is still signed out.
        new BusinessApi().object("register.php", null, BusinessApi.json("name", name, "phone", phone, "password", PASSWORD));
        return phone;
    }

    static String token(String phone) throws Exception {
        // Logs in through the API and returns the token field. This token is separate from the
        // session the app holds.
        return MainActivity.str(new BusinessApi().object("login.php", null, BusinessApi.json("phone", phone, "password", PASSWORD)), "token");
    }

    /** Signs in through the login page, from the account tab. */
    void signIn(String phone, boolean remember) throws Exception {
        click("Tài khoản");
        type("Nhập số điện thoại", phone); type("Nhập mật khẩu", PASSWORD);
        // The remember checkbox is tapped only when remember is true.
        if (remember) click("Lưu đăng nhập lần sau");
        click("Đăng nhập");
        // The change-password entry marks the signed-in account page, so waiting for it waits
        // until login has finished.
        waitFor("Đổi mật khẩu");
    }

    /** A Bluetooth address that no other test uses. */
    static String address() {
        int n = BOARDS.incrementAndGet();
        // The counter's low three bytes become the last three octets: 0x012345 gives
        // AA:BB:CC:01:23:45. Past 0xFFFFFF the top byte wraps, and addresses repeat.
        return String.format("AA:BB:CC:%02X:%02X:%02X", n >> 16 & 255, n >> 8 & 255, n & 255);
    }

    /** The name the stand-in gives a new board. */
    static String title(String board) { return "QRBox " + board.replace(":", "").substring(6); }

    /** Launches the app signed in to a new business with that many new two-port boards, and answers its token. */
    String signedIn(int count) throws Exception {
        phone = account("Trạm sạc An Bình"); String token = token(phone);
        for (int i = 0; i < count; i++) {
            // Each board is registered with two ports under the API token before the app launches,
            // so the first device list already holds them.
            boards.add(address());
            new BusinessApi().request("register_tvo.php", token, BusinessApi.json("device_id", boards.get(i), "num_ports", 2));
        }
        // The app then signs in on its own through the login page, without remember. The token
        // returned is the API one from above.
        launch(); signIn(phone, false);
        return token;
    }

    static JSONObject json(Object... values) { return BusinessApi.json(values); }

    /** The host grants location and is at that place. */
    void hostAt(double latitude, double longitude) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = activity.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        // The fix comes from the enabled network provider and carries the current time.
        here.setLatitude(latitude); here.setLongitude(longitude); here.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(here);
    }

    static JSONObject port(String token, String board, int connector) throws Exception {
        JSONArray stations = new BusinessApi().list("stations.php", token);
        // Boards are matched on the id field of stations.php. Connectors are numbered from 1 by
        // the caller but indexed from 0 in the array, and null means the board is not listed.
        for (int i = 0; i < stations.length(); i++) if (board.equals(MainActivity.str(stations.getJSONObject(i), "id")))
            return stations.getJSONObject(i).getJSONArray("connectors").getJSONObject(connector - 1);
        return null;
    }

    /** Sets bank details and a package on port 1, then pays its VietQR order count times, as the provider reports it. */
    static void pay(String token, String board, long price, int count) throws Exception {
        BusinessApi api = new BusinessApi();
        // Payment settings need the current password. A 1800-second package is then saved at index
        // -1 against the port's current packages_version, and the version that save returns is the
        // one the QR request must quote.
        api.request("payment_settings.php", token, json("action", "configure_gpmpay", "account_number", "0123456789", "bank_bin", "970436", "secret", "", "password", PASSWORD), "scope", "gpmpay");
        String version = MainActivity.str(api.object("packages.php", token, json("action", "save", "device_mac", board, "port_id", 1, "index", -1, "version", MainActivity.str(port(token, board, 1), "packages_version"), "name", "Gói 30 phút", "duration", 1800, "price", price)), "packages_version");
        // The webhook URL is cut to the part after HOST, so it can go to request() like the other
        // endpoint paths.
        String webhook = MainActivity.str(api.object("payment_settings.php", token, null, "scope", "gpmpay"), "webhook_url").substring(BusinessApi.HOST.length());
        for (int i = 0; i < count; i++) {
            // Each round requests a QR for package index 0 and posts its addInfo value with the
            // price to the webhook. For example, count 2 at 15000 adds two paid sessions worth
            // 30000.
            String image = MainActivity.str(api.object("package_qr.php", token, null, "device_mac", board, "port_id", "1", "index", "0", "version", version), "image_url");
            api.request(webhook, null, json("content", Uri.parse(image).getQueryParameter("addInfo"), "amount", price));
        }
    }
}
