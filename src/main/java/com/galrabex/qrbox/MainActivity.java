/*
 * A single activity that builds every screen in code for managing charging devices, payment
 * packages, session history, a public station map and a business account. Pages are numbered -1
 * (login) and 0 to 5, and open(next) tears down any Bluetooth setup or map, increments generation,
 * rebuilds the window through shell() and fills it for that page. Background work goes through
 * run(), which executes on a thread pool and posts results back to the main looper. A result is
 * dropped if the activity is destroyed or the session token changed meanwhile, and most page
 * callbacks also compare a captured generation so results for a page the user already left are
 * ignored. Port control state lives in pending, feedback, deadlines and clocks. The tick runnable
 * refreshes countdown labels every second, and the poll runnable reloads the device list every
 * five seconds while the devices page is showing.
 */
package com.galrabex.qrbox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.time.DateTimeException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity {
	/**
	 * INK is the default colour that text() and field() apply, and SECONDARY marks muted labels.
	 * PAGE is the shell background on every page except login, and GREEN is the accent for primary
	 * buttons, selected tabs and running ports.
	 */
	private static final int INK = 0xff151517, SECONDARY = 0xff66666c, PAGE = 0xfff2f2f7, GREEN = 0xff087553;
	/**
	 * Input-type shortcuts passed to field() so each form states its keyboard in one word.
	 */
	private static final int TEXT = InputType.TYPE_CLASS_TEXT, INT = InputType.TYPE_CLASS_NUMBER;
	private static final int DECIMAL = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
	/**
	 * PASSWORD combines the text class with the password variation, so the field starts masked and
	 * login() can toggle the masking.
	 */
	private static final int PHONE = InputType.TYPE_CLASS_PHONE, PASSWORD = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
	/**
	 * Indexed by page number, so TABS[1] labels the devices page and TABS[5] the account page; the
	 * login page -1 has no entry and is never looked up.
	 */
	private static final String[] TABS = {"Trang chủ", "Thiết bị", "Lịch sử", "Bản đồ", "Gói cước", "Tài khoản"};

	/**
	 * One client serves every server call; each call is given the session token captured when the
	 * work was queued, not the live field.
	 */
	private final BusinessApi api = new BusinessApi();
	/**
	 * A cached pool is used because sendPower() and setupBluetooth() sleep inside their polling
	 * loops and must not block other requests; onDestroy() interrupts all threads with
	 * shutdownNow().
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Main-thread handler that delivers run() results and drives tick, poll and the location
	 * timeout; onDestroy() clears all of its callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Port keys (lowercased station id, "/", connector id) with a power command in flight; Set.add
	 * returning false is what rejects a second tap on the same port.
	 */
	private final Set<String> pending = new HashSet<>();
	/**
	 * Last outcome message per port key, shown under the port row until the next command on that
	 * port removes it.
	 */
	private final Map<String, String> feedback = new HashMap<>();
	/**
	 * Countdown end per port key, in SystemClock.elapsedRealtime() milliseconds so wall-clock
	 * changes do not shift it.
	 */
	private final Map<String, Long> deadlines = new HashMap<>();
	/**
	 * Countdown labels currently on screen with their end times; shell() and renderStations()
	 * clear it because the views it holds are discarded on every rebuild.
	 */
	private final Map<TextView, Long> clocks = new HashMap<>();
	private SessionStore store;
	/**
	 * installation is a random UUID kept across launches and sent on logout; accountPhone is
	 * filled only by a successful login in this process.
	 */
	private String installation, name, accountPhone = "";
	/**
	 * volatile because worker threads compare it against their captured session to stop polling
	 * after a logout.
	 */
	private volatile String token;
	private LinearLayout content;
	private ScrollView scroll;
	private TextView error;
	private TvoSetup setup;
	private StationMap stationMap;
	private Bitmap qrToSave;
	private Consumer<Location> locationCallback;
	/**
	 * page ranges from -1 to 5. generation increases on every open() and setupBluetooth(), and
	 * callbacks capture it to discard results for a page no longer shown. offset is the history
	 * paging start, and stationFilter is 0 for all stations, 1 for online and 2 for offline.
	 */
	private int page = -1, generation, offset, stationFilter;
	/**
	 * Last device list from the server; loadStations() compares its JSON text with each poll
	 * result to decide whether to re-render.
	 */
	private JSONArray stations = new JSONArray();
	/**
	 * Set while a device list request is running so that poll and explicit reloads never overlap;
	 * open() resets it because the old request's result will be ignored.
	 */
	private boolean loading;
	/**
	 * elapsedRealtime() value before which restoreRunningDeadlines() will not query the session
	 * list again; 0 allows an immediate check.
	 */
	private long nextSessionCheck;
	/**
	 * History filters kept across page rebuilds: an empty month means no month filter, and payment
	 * is one of "all", "paid" or "pending".
	 */
	private String month = "", payment = "all";

	/**
	 * Reposts itself every second while the activity is started, relabelling each registered
	 * countdown from its end time and the current elapsed time.
	 */
	private final Runnable tick = new Runnable() {
		public void run() {
			long now = SystemClock.elapsedRealtime();
			clocks.forEach((view, end) -> view.setText(PortCountdown.label(end, now)));
			handler.postDelayed(this, 1000);
		}
	};
	/**
	 * Every five seconds, reloads devices only on the devices page, outside Bluetooth setup and
	 * when signed in; loadStations(false) re-renders only if the list actually changed.
	 */
	private final Runnable poll = new Runnable() {
		public void run() {
			if (page == 1 && setup == null && token != null) loadStations(false);
			handler.postDelayed(this, 5000);
		}
	};

	@Override
	public void onCreate(Bundle state) {
		// The saved token and name are restored before the first page is built, so home() can
		// already show the signed-in layout.
		super.onCreate(state);
		store = new SessionStore(this);
		token = store.token();
		name = store.name();
		// The installation id lives in its own preferences file and is generated only when none is
		// stored, so it stays stable across sessions and logouts.
		SharedPreferences preferences = getSharedPreferences("installation", MODE_PRIVATE);
		installation = preferences.getString("id", "");
		if (installation.isEmpty()) {
			installation = UUID.randomUUID().toString();
			preferences.edit().putString("id", installation).apply();
		}
		// The app always starts on the home page, whatever page was open before.
		open(0);
	}

	@Override
	public void onStart() {
		super.onStart();
		// tick runs at once so countdowns are current on return, while the first poll waits its
		// full five seconds.
		handler.post(tick);
		handler.postDelayed(poll, 5000);
	}

	@Override
	public void onStop() {
		// Both loops stop while the activity is not visible, so no station requests are made in
		// the background.
		handler.removeCallbacks(tick);
		handler.removeCallbacks(poll);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Closes setup and map first, then interrupts worker threads and drops every pending
		// main-thread callback so no result reaches a destroyed activity.
		if (setup != null) setup.close();
		if (stationMap != null) stationMap.close();
		executor.shutdownNow();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back from Bluetooth setup returns to devices; history and packages, which are opened
		// from the account page, return there; other pages go home, and only home leaves the
		// activity.
		if (setup != null) open(1);
		else if (page == 0) super.onBackPressed();
		else open((page == 2 || page == 4) ? 5 : 0);
	}

	/**
	 * Work may throw, and any exception goes to the failure handler of run(); Submit returns true
	 * when the form input was accepted and the dialog may close.
	 */
	interface Work<T> { T run() throws Exception; }
	interface Submit { boolean run(); }

	// Runs work off the main thread; results are dropped if the activity is gone or the session changed.
	private <T> void run(Work<T> work, Consumer<T> done, Consumer<Exception> failed) {
		// The token is captured before queuing, so a logout or new login while the work runs makes
		// both result paths drop silently.
		String session = token;
		executor.execute(() -> {
			try {
				T value = work.run();
				handler.post(() -> { if (!isDestroyed() && Objects.equals(token, session)) done.accept(value); });
			} catch (Exception e) {
				handler.post(() -> {
					if (isDestroyed() || !Objects.equals(token, session)) return;
					// A 401 means an expired session only when the request carried a token; a 401
					// from login or other token-less calls goes to the normal failure handler.
					if (session != null && e instanceof BusinessApi.Failure failure && failure.status == 401) {
						// logout() rebuilds the window, so the error must be shown after it to
						// land on the new error view rather than the discarded one.
						logout();
						showError("Phiên đăng nhập hết hạn. Vui lòng đăng nhập lại.");
					} else failed.accept(e);
				});
			}
		});
	}

	/**
	 * Default failure handling shows the exception message; a null message becomes the generic
	 * text in showError().
	 */
	private <T> void run(Work<T> work, Consumer<T> done) { run(work, done, e -> showError(e.getMessage())); }

	/**
	 * Fire-and-forget write whose response body is ignored; done runs only on success and on the
	 * main thread, and query holds name and value pairs passed through unchanged.
	 */
	private void write(String path, JSONObject body, Runnable done, String... query) {
		String session = token;
		run(() -> api.request(path, session, body, query), ignored -> done.run());
	}

	/**
	 * Converts density-independent pixels to pixels with rounding; at density 2.75, dp(16) is 44
	 * pixels.
	 */
	int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	LinearLayout column() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}

	/**
	 * Every view helper appends to the given parent and returns the view, so the order of calls is
	 * the order on screen.
	 */
	TextView text(LinearLayout parent, String value, int size, boolean bold) {
		TextView view = new TextView(this);
		view.setText(value);
		view.setTextSize(size);
		view.setTextColor(INK);
		if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
		view.setPadding(0, dp(5), 0, dp(5));
		parent.addView(view);
		return view;
	}

	/**
	 * A ripple over a rounded fill gives touch feedback; primary buttons are white on green and
	 * secondary buttons green on a pale fill.
	 */
	Button button(LinearLayout parent, String label, boolean primary, Runnable action) {
		Button button = new Button(this);
		button.setAllCaps(false);
		button.setText(label);
		button.setTextColor(primary ? Color.WHITE : GREEN);
		int background = primary ? GREEN : 0xffe8f1ed;
		button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18087553),
				IosVisuals.rounded(background, dp(8)), null));
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setMinimumHeight(dp(40)); button.setMinHeight(dp(40));
		button.setPadding(dp(12), dp(5), dp(12), dp(5));
		button.setOnClickListener(v -> action.run());
		parent.addView(button);
		return button;
	}

	/**
	 * Fields are single-line and 48dp tall; callers that nest a field in a row replace these
	 * layout parameters afterwards.
	 */
	EditText field(LinearLayout parent, String hint, int type, String value) {
		EditText edit = new EditText(this);
		edit.setSingleLine();
		edit.setInputType(type);
		edit.setHint(hint);
		edit.setText(value);
		edit.setTextSize(17);
		edit.setTextColor(INK);
		edit.setPadding(dp(12), 0, dp(12), 0);
		edit.setBackground(IosVisuals.outline(dp(8), dp(1)));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
		params.bottomMargin = dp(4);
		parent.addView(edit, params);
		return edit;
	}

	/**
	 * Cards are appended to content, not to a given parent, so they must be created after shell()
	 * has set up content for the current page.
	 */
	private LinearLayout card() {
		LinearLayout layout = column();
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE); background.setCornerRadius(dp(16));
		layout.setBackground(background);
		layout.setPadding(dp(15), dp(10), dp(15), dp(10));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		params.bottomMargin = dp(12); content.addView(layout, params);
		return layout;
	}

	/**
	 * Rebuilds the whole window. The clocks map is cleared because its views are discarded, and
	 * error is recreated, so showError() only works after this call.
	 */
	private void shell(String title) {
		clocks.clear();
		LinearLayout document = column();
		document.setBackgroundColor(page == -1 ? Color.WHITE : PAGE);
		// On API 35 and later the root pads itself by the system bar, cutout and keyboard insets
		// so content is not drawn under them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) document.setOnApplyWindowInsetsListener((view, insets) -> {
			Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
			view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
			return insets;
		});

		LinearLayout header = column(); header.setPadding(dp(20), 0, dp(20), 0);
		if (!title.isEmpty()) {
			LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
			// Only history and packages get a back arrow, and it goes to the account page from
			// which both are opened.
			if (page == 2 || page == 4) {
				TextView back = text(row, "‹", 30, false); back.setTextColor(GREEN);
				back.setContentDescription("Quay lại Tài khoản"); back.setPadding(0, 0, dp(16), 0);
				back.setOnClickListener(v -> open(5));
			}
			text(row, title, 19, true);
			header.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
		}
		// The error line starts hidden and takes no space until showError() makes it visible.
		error = text(header, "", 14, false); error.setTextColor(0xffa12525); error.setVisibility(View.GONE);
		document.addView(header);

		FrameLayout body = new FrameLayout(this);
		document.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
		if (page == 0) body.setBackground(new IosVisuals.HomeTexture());
		scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false);
		content = column();
		// Horizontal padding is 24dp on login, none on the map so it fills the width, and 20dp
		// elsewhere; top padding is 0 on the map, 6dp on devices and account and 20dp otherwise.
		int side = page == -1 ? 24 : page == 3 ? 0 : 20;
		int top = page == 3 ? 0 : page == 1 || page == 5 ? 6 : 20;
		content.setPadding(dp(side), dp(top), dp(side), page == 3 ? 0 : dp(12));
		// The map page is not wrapped in the scroll view, so map gestures are not intercepted and
		// the map surface can take its weighted height.
		if (page == 3) body.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		else { scroll.addView(content); body.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); }

		LinearLayout navigation = new LinearLayout(this);
		navigation.setPadding(dp(3), dp(3), dp(3), dp(3));
		navigation.setBackground(IosVisuals.outline(dp(30), dp(1)));
		// Only four pages have tabs: home, map, devices and account; history and packages are
		// reached from the account page.
		int[] tabs = {0, 3, 1, 5}; String[] icons = {"home", "map", "grid", "person"};
		for (int i = 0; i < tabs.length; i++) {
			int tab = tabs[i];
			// The account tab also stays highlighted on login, history and packages, which all
			// belong to the account section.
			boolean selected = page == tab || (tab == 5 && (page == -1 || page == 2 || page == 4));
			int color = selected ? GREEN : INK;
			LinearLayout item = column(); item.setGravity(Gravity.CENTER);
			item.setContentDescription(TABS[tab]); item.setSelected(selected);
			if (selected) item.setBackground(IosVisuals.rounded(0xffe5eeeb, dp(26)));
			item.setOnClickListener(v -> open(tab));
			item.addView(IosVisuals.icon(this, icons[i], color), new LinearLayout.LayoutParams(dp(24), dp(24)));
			TextView label = text(item, TABS[tab], 10, selected); label.setTextColor(color);
			label.setGravity(Gravity.CENTER); label.setPadding(0, dp(2), 0, 0);
			// Each tab gets weight 1 and zero width so the four items share the bar equally.
			navigation.addView(item, new LinearLayout.LayoutParams(0, dp(52), 1));
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		params.setMargins(dp(18), dp(5), dp(18), dp(5));
		document.addView(navigation, params);
		setContentView(document);
	}

	void showError(String message) {
		// A null message, such as from an exception without text, shows the generic failure text
		// instead.
		error.setText(message == null ? "Không thực hiện được yêu cầu." : message);
		error.setVisibility(View.VISIBLE);
		error.announceForAccessibility(error.getText());
	}

	void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

	private void open(int next) {
		// Any Bluetooth setup or map is closed before the page changes, since both hold resources
		// outside the view tree.
		if (setup != null) { setup.close(); setup = null; }
		if (stationMap != null) { stationMap.close(); stationMap = null; }
		// Asking for the account page while signed out shows the login page instead, which is how
		// every sign-in button reaches login.
		if (next == 5 && token == null) next = -1;
		// Incrementing generation here invalidates every callback captured on the previous page,
		// and resetting loading lets the new page start its own station request.
		page = next; generation++; loading = false;
		// Only history and packages show a title row; every other page starts with an empty
		// header.
		shell(next == 2 || next == 4 ? TABS[next] : "");
		switch (next) {
			case -1 -> login();
			case 0 -> home();
			case 1 -> { if (token == null) signInForDevices(); else loadStations(true); }
			case 2 -> history();
			case 3 -> map();
			case 4 -> loadStations(true);
			case 5 -> account();
		}
	}

	/**
	 * Adds the equipment picture at 170dp and, after layout, enlarges it to a share of the visible
	 * scroll height: 59% for guests and 44% when signed in.
	 */
	private void hero(LinearLayout parent) {
		ImageView art = new ImageView(this); art.setImageResource(R.drawable.home_equipment);
		art.setScaleType(ImageView.ScaleType.FIT_CENTER);
		FrameLayout slot = new FrameLayout(this); slot.setBackground(new IosVisuals.HeroRings());
		slot.addView(art, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		parent.addView(slot, new LinearLayout.LayoutParams(MATCH_PARENT, dp(170)));
		boolean guest = token == null;
		// The scroll view is captured because a later shell() replaces the field; the resize must
		// measure the view this hero belongs to.
		ScrollView scroller = scroll;
		slot.post(() -> {
			// A zero height means layout has not happened, and the 170dp default is kept.
			if (scroller.getHeight() <= 0) return;
			ViewGroup.LayoutParams params = slot.getLayoutParams();
			// For example, a 1600px viewport gives a guest 944px and a signed-in user 704px, never
			// less than dp(170).
			params.height = Math.max(dp(170), Math.round(scroller.getHeight() * (guest ? .59f : .44f)));
			slot.setLayoutParams(params);
		});
	}

	private void line(LinearLayout parent) {
		View divider = new View(this); divider.setBackgroundColor(0xffe0e0e5);
		parent.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
	}

	/**
	 * An invisible spacer of the given height; width 1 keeps it from affecting row layout.
	 */
	private void space(LinearLayout parent, int value) { parent.addView(new Space(this), new LinearLayout.LayoutParams(1, dp(value))); }

	/**
	 * Footer links always go to content and open through browser(), which handles a missing
	 * handler app.
	 */
	private void footer(String value, String url) {
		TextView link = text(content, value, 13, false); link.setTextColor(GREEN);
		link.setGravity(Gravity.CENTER); link.setMinHeight(dp(44));
		link.setOnClickListener(v -> browser(url));
	}

	private void titleWithIcon(LinearLayout parent, String icon, String value, int size) {
		LinearLayout layout = new LinearLayout(this); layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(IosVisuals.icon(this, icon, GREEN), new LinearLayout.LayoutParams(dp(21), dp(21)));
		TextView label = text(layout, value, size, true); label.setPadding(dp(8), dp(5), 0, dp(5));
		parent.addView(layout);
	}

	/**
	 * Shortcut cells share the row by weight and get an 8dp left margin, except the first.
	 */
	private void shortcut(LinearLayout parent, String icon, int tab) {
		LinearLayout cell = column(); cell.setGravity(Gravity.CENTER);
		cell.setBackground(IosVisuals.rounded(Color.WHITE, dp(14)));
		cell.addView(IosVisuals.icon(this, icon, GREEN), new LinearLayout.LayoutParams(dp(23), dp(23)));
		TextView label = text(cell, TABS[tab], 15, true); label.setGravity(Gravity.CENTER);
		cell.setOnClickListener(v -> open(tab));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(74), 1);
		// Checking the child count before adding makes the gap appear only between cells.
		if (parent.getChildCount() > 0) params.leftMargin = dp(8);
		parent.addView(cell, params);
	}

	/**
	 * The label takes the remaining width so values line up at the right edge.
	 */
	private void stat(LinearLayout parent, String label, String value) {
		LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
		TextView key = text(row, label, 15, false); key.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		text(row, value, 15, false).setTextColor(SECONDARY); parent.addView(row);
	}

	private void signInForDevices() {
		content.setGravity(Gravity.CENTER);
		titleWithIcon(content, "plug", "Đăng nhập để quản lý thiết bị", 17);
		space(content, 12);
		// Opening the account page while signed out lands on login through the redirect in open().
		Button signIn = button(content, "Đăng nhập", true, () -> open(5));
		signIn.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, dp(40)));
	}

	/**
	 * A divider is inserted before every row except the first, so the card has separators only
	 * between rows.
	 */
	private void listRow(LinearLayout card, String icon, String label, boolean danger, Runnable action) {
		if (card.getChildCount() > 0) line(card);
		LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
		if (!icon.isEmpty()) row.addView(IosVisuals.icon(this, icon, GREEN),
				new LinearLayout.LayoutParams(dp(21), dp(21)));
		TextView value = text(row, label, 17, false); value.setPadding(icon.isEmpty() ? 0 : dp(10), dp(6), 0, dp(6));
		value.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		// Danger rows show red text and no chevron; other rows end with a chevron.
		if (danger) value.setTextColor(0xffc73535);
		else text(row, "›", 24, false).setTextColor(0xffa1a1aa);
		row.setOnClickListener(v -> action.run());
		card.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); row.setMinimumHeight(dp(45));
	}

	private void login() {
		LinearLayout brand = new LinearLayout(this); brand.setGravity(Gravity.CENTER_VERTICAL);
		brand.addView(IosVisuals.icon(this, "qr", INK), new LinearLayout.LayoutParams(dp(28), dp(28)));
		TextView title = text(brand, "QRBox", 28, true); title.setPadding(dp(9), 0, 0, 0);
		content.addView(brand); text(content, "Quản lý thiết bị", 15, false).setTextColor(SECONDARY);
		ImageView art = new ImageView(this); art.setImageResource(R.drawable.login_equipment);
		art.setAdjustViewBounds(true); art.setScaleType(ImageView.ScaleType.FIT_CENTER);
		art.setBackground(IosVisuals.rounded(Color.WHITE, dp(14))); art.setClipToOutline(true);
		LinearLayout.LayoutParams artParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		artParams.topMargin = dp(8); artParams.bottomMargin = dp(19);
		content.addView(art, artParams);
		text(content, "Đăng nhập", 23, true);
		TextView phoneLabel = text(content, "Số điện thoại", 15, true); phoneLabel.setPadding(0, dp(10), 0, dp(5));
		EditText phone = field(content, "Nhập số điện thoại", PHONE, "");
		phone.setAutofillHints("username");
		TextView passwordLabel = text(content, "Mật khẩu", 15, true); passwordLabel.setPadding(0, dp(10), 0, dp(5));
		LinearLayout passwordRow = new LinearLayout(this); passwordRow.setGravity(Gravity.CENTER_VERTICAL);
		passwordRow.setBackground(IosVisuals.outline(dp(8), dp(1))); content.addView(passwordRow);
		EditText password = field(passwordRow, "Nhập mật khẩu", PASSWORD, "");
		password.setBackgroundColor(Color.TRANSPARENT); password.setAutofillHints("password");
		password.setLayoutParams(new LinearLayout.LayoutParams(0, dp(48), 1));
		ImageView toggle = IosVisuals.icon(this, "eye", GREEN);
		toggle.setPadding(dp(10), dp(10), dp(10), dp(10)); toggle.setContentDescription("Hiện mật khẩu");
		toggle.setOnClickListener(v -> {
			// A null transformation means the password is currently visible, so the tap masks it
			// again; otherwise it is revealed. The icon and spoken label always describe the next
			// tap.
			boolean reveal = password.getTransformationMethod() == null;
			password.setTransformationMethod(reveal ? PasswordTransformationMethod.getInstance() : null);
			// Resetting the transformation moves the cursor, so it is placed back at the end of
			// the text.
			password.setSelection(password.length());
			toggle.setImageDrawable(new IosVisuals.Symbol(reveal ? "eye" : "eye-off", GREEN));
			toggle.setContentDescription(reveal ? "Hiện mật khẩu" : "Ẩn mật khẩu");
		});
		passwordRow.addView(toggle, new LinearLayout.LayoutParams(dp(44), dp(44)));
		Switch remember = new Switch(this); remember.setText("Lưu đăng nhập lần sau");
		remember.setTextSize(15); remember.setTextColor(INK);
		content.addView(remember, new LinearLayout.LayoutParams(MATCH_PARENT, dp(46)));
		LinearLayout actions = new LinearLayout(this); content.addView(actions);
		// A one-element array lets the click lambda refer to the button that is being created by
		// the same call.
		Button[] loginButton = new Button[1];
		loginButton[0] = button(actions, "Đăng nhập", true, () -> {
			String phoneValue = value(phone), passwordValue = secret(password);
			if (phoneValue.isEmpty() || passwordValue.isEmpty()) { showError("Nhập số điện thoại và mật khẩu."); return; }
			// The button stays disabled until the request fails or returns an empty token, which
			// prevents duplicate sign-ins; generation is captured so a result after leaving the
			// page is ignored.
			loginButton[0].setEnabled(false); int current = generation;
			// Login is sent without a session, so a 401 here reaches the local failure handler
			// instead of forcing a logout.
			run(() -> api.object("login.php", null, BusinessApi.json("phone", phoneValue, "password", passwordValue)), data -> {
				if (current != generation) return;
				// A reply without a token is rejected, the login is not completed and the button
				// is enabled again.
				String received = str(data, "token"); if (received.isEmpty()) { showError("Phiên đăng nhập không hợp lệ."); loginButton[0].setEnabled(true); return; }
				// Assigning token before open(5) makes the account page, not the login page,
				// appear.
				token = received; JSONObject investor = data.optJSONObject("investor");
				name = investor == null ? "" : str(investor, "name"); accountPhone = investor == null ? "" : str(investor, "phone");
				// The token is kept in store only when the switch is on; otherwise only the field
				// holds it, and it is gone once the activity is recreated. A failed save only
				// warns and still completes the sign-in.
				if (remember.isChecked()) try { store.save(token, name); } catch (Exception e) { toast("Không thể lưu phiên đăng nhập."); }
				open(5);
			}, e -> { if (current == generation) { loginButton[0].setEnabled(true); showError(e.getMessage()); } });
		});
		LinearLayout.LayoutParams loginParams = new LinearLayout.LayoutParams(0, dp(44), 1); loginParams.rightMargin = dp(10);
		loginButton[0].setLayoutParams(loginParams);
		button(actions, "Đăng ký", false, this::register).setLayoutParams(new LinearLayout.LayoutParams(0, dp(44), 1));
		password.setImeOptions(EditorInfo.IME_ACTION_GO);
		// The keyboard Go action is routed through the login button's click, so it runs the same
		// validation and request; performClick ignores the disabled state, so it is skipped while
		// a sign-in is running.
		password.setOnEditorActionListener((view, action, event) -> {
			if (action != EditorInfo.IME_ACTION_GO) return false;
			if (loginButton[0].isEnabled()) loginButton[0].performClick(); return true;
		});
		space(content, 22); line(content);
		footer("vendor.example", "https://vendor.example");
		footer("Chính sách quyền riêng tư", "https://vendor.example/qrbox/privacy.html");
		footer("Hỗ trợ · 0900 000 000", "tel:0900000000");
	}

	private void register() {
		// The local name shadows the field name here, so the account name is not changed by
		// registration.
		LinearLayout form = fields(); EditText name = field(form, "Tên đơn vị", TEXT, "");
		EditText phone = field(form, "Số điện thoại", PHONE, ""), email = field(form, "Email", TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "");
		EditText password = field(form, "Mật khẩu", PASSWORD, ""), repeat = field(form, "Nhập lại mật khẩu", PASSWORD, "");
		form("Đăng ký doanh nghiệp", form, "Đăng ký", () -> {
			String passwordValue = secret(password);
			// Name and phone are required, and the password must be at least 8 characters and
			// match the repeat; email is optional. Returning false keeps the dialog open with a
			// warning toast.
			if (value(name).isEmpty() || value(phone).isEmpty() || passwordValue.length() < 8 || !passwordValue.equals(secret(repeat))) return false;
			JSONObject body = BusinessApi.json("name", value(name), "phone", value(phone), "email", value(email), "password", passwordValue);
			// Registration uses no session, and success only shows the returned business code; the
			// user is not signed in.
			run(() -> api.object("register.php", null, body), data -> toast("Mã doanh nghiệp: " + str(data, "business_code")));
			return true;
		});
	}

	private void home() {
		// The greeting depends on the device hour: 5 to 10 is morning, 11 to 16 is midday and all
		// other hours evening, so 17 is evening.
		int hour = LocalTime.now().getHour();
		text(content, hour >= 5 && hour < 11 ? "Xin chào buổi sáng" : hour >= 11 && hour < 17 ? "Xin chào buổi trưa" : "Xin chào buổi tối", 15, false).setTextColor(SECONDARY);
		text(content, token == null ? "Chào mừng đến QRBox" : name, 23, true); space(content, 16);
		// Guests get a sign-in card and the larger hero and nothing else; no revenue request is
		// made without a token.
		if (token == null) {
			LinearLayout card = card(); titleWithIcon(card, "person", "Đăng nhập", 17);
			text(card, "Đăng nhập để quản lý thiết bị, xem lịch sử và sử dụng các chức năng tài khoản.", 16, false).setTextColor(SECONDARY);
			button(card, "Đăng nhập", true, () -> open(5)).setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, dp(40)));
			hero(content); return;
		}
		LinearLayout actions = new LinearLayout(this); content.addView(actions);
		// Shortcuts lead to devices, history and packages.
		shortcut(actions, "grid", 1); shortcut(actions, "clock", 2); shortcut(actions, "tag", 4);
		space(content, 14); hero(content);
		LinearLayout revenueCard = card(); titleWithIcon(revenueCard, "chart", "Doanh thu", 17);
		TextView loadingRevenue = text(revenueCard, "Đang tải doanh thu", 15, false);
		int current = generation; String session = token;
		run(() -> api.object("stats.php", session, null), data -> {
			// The loading line is replaced by three rows once stats arrive; results for a page
			// that has been reopened are dropped by the generation check.
			if (current != generation) return; revenueCard.removeView(loadingRevenue);
			stat(revenueCard, "Hôm nay", money(data.optLong("today_revenue")));
			// A null yesterday value is shown as a dash, unlike the other figures, which default
			// to 0 when missing.
			stat(revenueCard, "Hôm qua", data.isNull("yesterday_revenue") ? "—" : money(data.optLong("yesterday_revenue")));
			stat(revenueCard, "Tháng này", money(data.optLong("month_revenue")));
		}, e -> {
			// On failure the loading line becomes a tap target that reopens the home page,
			// rerunning the request.
			if (current != generation) return; loadingRevenue.setText("Thử tải lại doanh thu");
			loadingRevenue.setTextColor(GREEN); loadingRevenue.setOnClickListener(v -> open(0));
		});
	}

	private void loadStations(boolean explicit) {
		// Loads only on the devices or packages page, never during Bluetooth setup and never while
		// another load runs.
		if (loading || setup != null || (page != 1 && page != 4)) return;
		loading = true; int current = generation; String session = token;
		// The placeholder appears only on a first explicit load into an empty page, so reloads
		// after actions do not flash it.
		if (explicit && content.getChildCount() == 0) text(content, "Đang tải thiết bị…", 16, false);
		run(() -> api.list("stations.php", session), data -> {
			if (current != generation) return;
			// Explicit loads always re-render, while polls re-render only when the JSON text
			// differs, so an unchanged poll keeps the current views and scroll position.
			loading = false; boolean changed = explicit || !data.toString().equals(stations.toString());
			// Ending countdowns for ports that have become available applies only on the devices
			// page, where countdowns are shown.
			if (changed) { if (page == 1) clearStoppedDeadlines(data); stations = data; renderStations(); }
			// Called after every successful load; its own 15-second throttle limits the extra
			// session requests.
			restoreRunningDeadlines(data, session, current);
		}, e -> { if (current == generation) { loading = false; if (explicit) { renderStations(); showError(e.getMessage()); } } });
	}

	// Rebuilds countdowns for running ports from active server sessions, at most every 15 seconds.
	private void restoreRunningDeadlines(JSONArray next, String session, int current) {
		// Runs only on the devices page and only once the throttle time has passed.
		if (page != 1 || SystemClock.elapsedRealtime() < nextSessionCheck) return;
		Set<String> missing = new HashSet<>();
		each(next, station -> each(station.optJSONArray("connectors"), port -> {
			String key = portKey(station, port);
			// A port needs restoring when the list shows it running, no command is in flight for
			// it and no countdown is known.
			if (running(station, port) && !pending.contains(key) && !deadlines.containsKey(key)) missing.add(key);
		}));
		if (missing.isEmpty()) return;
		// The throttle is set only when there is something to restore, so the 15-second window
		// starts with an actual query.
		nextSessionCheck = SystemClock.elapsedRealtime() + 15000;
		run(() -> api.list("sessions.php", session, "limit", "100"), rows -> {
			if (current != generation || setup != null) return;
			Map<String, Long> restored = new HashMap<>();
			each(rows, row -> {
				// Only active sessions with a positive duration have a countdown; sessions without
				// a duration are skipped.
				if (!"active".equalsIgnoreCase(str(row, "status")) || row.optInt("duration_seconds", 0) <= 0) return;
				// The device id falls back from device_mac to charger_id, and the port from
				// relay_id to connector_id.
				String mac = str(row, "device_mac"); if (mac.isEmpty()) mac = str(row, "charger_id");
				int port = row.optInt("relay_id", row.optInt("connector_id"));
				// The key is built the same way as portKey(), lowercase id, slash, port, so it can
				// match entries in missing.
				String key = mac.toLowerCase(Locale.ROOT) + "/" + port;
				if (!missing.contains(key)) return;
				try {
					long serverEnd = PortCountdown.endTimeMillis(str(row, "end_time"));
					// Converts the server's wall-clock end into the elapsedRealtime() base: with
					// an end 300000 ms after the current wall time and elapsed time at 500000, the
					// stored end is 800000.
					long elapsed = SystemClock.elapsedRealtime() + serverEnd - System.currentTimeMillis();
					// When several rows share a port, the first row read wins; rows whose end time
					// cannot be parsed are skipped.
					restored.putIfAbsent(key, elapsed);
				} catch (DateTimeException ignored) {}
			});
			boolean changed = false;
			for (Map.Entry<String, Long> entry : restored.entrySet()) {
				String key = entry.getKey();
				// Checked again because a command or countdown may have appeared while the session
				// request ran.
				if (pending.contains(key) || deadlines.containsKey(key)) continue;
				// Splitting at the last slash keeps any earlier slash inside the device id part.
				int separator = key.lastIndexOf('/');
				String mac = key.substring(0, separator), port = key.substring(separator + 1);
				// The match is made against the current stations field, which a poll may have
				// replaced since the request started.
				for (int i = 0; i < stations.length(); i++) {
					JSONObject station = stations.optJSONObject(i);
					if (station == null || !mac.equalsIgnoreCase(str(station, "id"))) continue;
					JSONObject connector = find(station.optJSONArray("connectors"), "connector_id", port);
					// A countdown is stored only if the port is still running, and the search
					// stops at the first station with that id.
					if (connector != null && running(station, connector)) { deadlines.put(key, entry.getValue()); changed = true; }
					break;
				}
			}
			// Re-renders only when at least one countdown was added, so a fruitless query leaves
			// the page untouched.
			if (changed) renderStations();
		}, e -> {});
	}

	/**
	 * Drops the countdown of every port that an online station reports as available, unless a
	 * command for that port is still pending.
	 */
	private void clearStoppedDeadlines(JSONArray next) {
		each(next, station -> each(station.optJSONArray("connectors"), port -> {
			if (!online(station) || !"available".equalsIgnoreCase(str(port, "status"))) return;
			String key = portKey(station, port); if (!pending.contains(key)) deadlines.remove(key);
		}));
	}

	/**
	 * A port counts as running only on an online station with status charging, opening or active,
	 * compared case-insensitively.
	 */
	private static boolean running(JSONObject station, JSONObject port) {
		return online(station) && Arrays.asList("charging", "opening", "active").contains(str(port, "status").toLowerCase(Locale.ROOT));
	}

	private void renderStations() {
		// The scroll position is saved before the rebuild and restored by a post after layout, so
		// polling does not jump the list to the top.
		int position = scroll.getScrollY(); content.removeAllViews(); clocks.clear();
		LinearLayout toolbar = new LinearLayout(this); toolbar.setGravity(Gravity.CENTER_VERTICAL);
		content.addView(toolbar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(46)));
		TextView heading = text(toolbar, page == 1 ? name : "Gói cước theo thiết bị", 15, true);
		heading.setTextColor(SECONDARY); heading.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		TextView addDevice = text(toolbar, "+", 28, false); addDevice.setTextColor(GREEN);
		addDevice.setGravity(Gravity.CENTER); addDevice.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
		addDevice.setContentDescription(page == 1 ? "Thêm thiết bị" : "Thêm gói cước");
		// The plus button starts Bluetooth device setup on the devices page and package creation
		// on the packages page.
		addDevice.setOnClickListener(v -> { if (page == 1) bluetooth(); else choosePackagePort(); });
		// The online and offline filter appears only on the devices page and only when there is
		// more than one station.
		if (page == 1 && stations.length() > 1) {
			String[] labels = {"Tất cả", "Trực tuyến", "Ngoại tuyến"};
			LinearLayout segment = new LinearLayout(this); segment.setPadding(dp(2), dp(2), dp(2), dp(2));
			segment.setBackground(IosVisuals.rounded(0xffe5e5eb, dp(8))); content.addView(segment); space(content, 8);
			for (int i = 0; i < labels.length; i++) {
				int filter = i; TextView item = text(segment, labels[i], 13, i == stationFilter);
				item.setGravity(Gravity.CENTER);
				if (i == stationFilter) item.setBackground(IosVisuals.rounded(Color.WHITE, dp(7)));
				// Changing the filter re-renders from the cached list without a server request.
				item.setOnClickListener(v -> { stationFilter = filter; renderStations(); });
				item.setLayoutParams(new LinearLayout.LayoutParams(0, dp(30), 1));
			}
		}
		if (stations.length() == 0) text(content, "Chưa có thiết bị.", 16, false);
		// The child count before the station loop tells whether every station was filtered out.
		int rendered = content.getChildCount();
		each(stations, station -> {
			// With filter 1 only online stations remain, and with filter 2 only offline ones; the
			// packages page ignores the filter.
			if (page == 1 && stationFilter != 0 && online(station) != (stationFilter == 1)) return;
			LinearLayout box = card();
			LinearLayout stationHeader = new LinearLayout(this); stationHeader.setGravity(Gravity.CENTER_VERTICAL); box.addView(stationHeader);
			stationHeader.addView(IosVisuals.icon(this, "wifi", online(station) ? GREEN : SECONDARY), new LinearLayout.LayoutParams(dp(16), dp(16)));
			TextView title = text(stationHeader, str(station, "name"), 15, true); title.setPadding(dp(6), 0, dp(6), 0);
			title.setSingleLine(); title.setEllipsize(TextUtils.TruncateAt.END);
			title.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
			if (page == 1) {
				TextView address = text(stationHeader, str(station, "address"), 12, false);
				address.setMaxWidth(dp(120)); address.setSingleLine();
				address.setEllipsize(TextUtils.TruncateAt.END); address.setTextColor(SECONDARY);
				TextView menu = text(stationHeader, "⋯", 25, true); menu.setGravity(Gravity.CENTER);
				menu.setTextColor(GREEN); menu.setLayoutParams(new LinearLayout.LayoutParams(dp(42), dp(38)));
				menu.setContentDescription("Tùy chọn " + str(station, "name"));
				menu.setOnClickListener(v -> stationSettings(station));
			}
			// Each port is preceded by a divider and drawn as a control row on devices or as its
			// package list on packages.
			each(station.optJSONArray("connectors"), port -> { line(box); if (page == 1) connector(box, station, port); else packages(box, station, port); });
		});
		if (stations.length() > 0 && rendered == content.getChildCount()) text(content, "Không có thiết bị ở trạng thái này.", 16, false);
		ScrollView restored = scroll;
		// The view is captured in a local so the scroll is applied to the view just filled even if
		// the field is replaced later.
		restored.post(() -> restored.scrollTo(0, position));
	}

	private void connector(LinearLayout parent, JSONObject station, JSONObject port) {
		// key, status and action are computed once from the snapshot this row is drawn from.
		String key = portKey(station, port), status = str(port, "status"), action = action(station, port);
		boolean active = running(station, port);
		LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(dp(46));
		parent.addView(row);
		LinearLayout labels = column(); row.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		titleWithIcon(labels, "plug", portName(port), 15);
		// Tapping the port labels opens the rename dialog for this port.
		labels.setOnClickListener(v -> rename(station, port));
		// Status line precedence: a pending command shows "waiting", then a running port with a
		// known countdown shows the countdown, then an online port that is neither available nor
		// offline shows its state label.
		if (pending.contains(key)) text(labels, "Đang chờ", 13, false).setTextColor(SECONDARY);
		else if (active && deadlines.containsKey(key)) {
			long end = deadlines.get(key); TextView clock = text(labels, PortCountdown.label(end, SystemClock.elapsedRealtime()), 13, true);
			// Registering the label in clocks lets tick update it each second until the next
			// rebuild.
			clock.setTextColor(GREEN); clocks.put(clock, end);
		} else if (online(station) && !Arrays.asList("available", "offline").contains(status)) {
			text(labels, stateLabel(status), 13, true).setTextColor(active ? GREEN : SECONDARY);
		}
		// Ports that cannot be remote-controlled get no power button.
		if (action != null) {
			FrameLayout slot = new FrameLayout(this); row.addView(slot, new LinearLayout.LayoutParams(dp(44), dp(44)));
			ImageView power = IosVisuals.icon(this, "power", active ? Color.WHITE : SECONDARY);
			power.setPadding(dp(7), dp(7), dp(7), dp(7));
			int background = active ? GREEN : 0xffe7e7ec;
			power.setBackground(IosVisuals.rounded(background, dp(15)));
			slot.addView(power, new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER));
			slot.setContentDescription(portName(port) + (action.equals("start") ? ", Bật" : ", Tắt"));
			// While a command is pending the slot has no click handler. Stop is sent at once,
			// while start goes through power() for a confirmation or a duration form.
			if (!pending.contains(key)) slot.setOnClickListener(v -> { if (action.equals("stop")) sendPower(station, port, action, null, null); else power(station, port, action); });
		}
		// Voltage, power and energy are shown only for online stations whose port is not offline;
		// a missing value shows a dash.
		if (online(station) && !status.equals("offline")) {
			LinearLayout meter = new LinearLayout(this); parent.addView(meter);
			String[][] values = {{"voltage", "Điện áp", " V"}, {"apower", "Công suất", " W"}, {"energy_wh", "Điện năng", " Wh"}};
			for (String[] item : values) {
				String value = str(port, item[0]); TextView part = text(meter, item[1] + " " + (value.isEmpty() ? "—" : value + item[2]), 12, false); part.setTextColor(SECONDARY);
				part.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
			}
		}
		// The outcome of the last command stays under the row until the next command on this port.
		if (feedback.containsKey(key)) text(parent, feedback.get(key), 13, false).setTextColor(SECONDARY);
	}

	private void power(JSONObject station, JSONObject port, String action) {
		// Any brand accepted by action() other than "tvo" gets only a yes or no confirmation and
		// sends no duration or energy.
		if (action.equals("stop") || brand(station).equals("shelly")) {
			confirm((action.equals("stop") ? "Tắt " : "Bật ") + portName(port) + "?", () -> sendPower(station, port, action, null, null));
			return;
		}
		// Non-metered ports default to 20 minutes; metered ports start empty and offer a kWh field
		// instead.
		LinearLayout form = fields(); EditText minutes = field(form, "Thời lượng (phút, 1–1440)", INT, metered(station, port) ? "" : "20");
		EditText energy = metered(station, port) ? field(form, "Hoặc lượng điện (kWh)", DECIMAL, "") : null;
		form("Bật " + portName(port), form, "Bật", () -> {
			boolean useEnergy = energy != null && !value(energy).isEmpty();
			Integer time = integer(value(minutes)); Integer energyValue = useEnergy ? wattHours(value(energy)) : null;
			// With energy filled in, it must parse and the minutes must be empty; otherwise
			// minutes must be 1 to 1440. For example "30" minutes sends 1800 seconds, and "1,5"
			// kWh with empty minutes sends 1500 Wh.
			if (useEnergy ? energyValue == null || !value(minutes).isEmpty() : time == null || time < 1 || time > 1440) return false;
			sendPower(station, port, action, useEnergy ? null : time * 60, energyValue); return true;
		});
	}

	// Re-checks the port on the server before sending, then polls the command until it leaves the queue or 35 seconds pass.
	private void sendPower(JSONObject station, JSONObject port, String action, Integer seconds, Integer wattHours) {
		String mac = str(station, "id"); int portId = port.optInt("connector_id");
		// If the port already has a command pending the call returns without doing anything.
		String key = portKey(station, port); if (!pending.add(key)) return; String session = token;
		// Rendering now shows the waiting label and removes the power click handler for this port.
		feedback.remove(key); renderStations();
		run(() -> {
			JSONArray latest = api.list("stations.php", session);
			JSONObject currentStation = find(latest, "id", mac);
			JSONObject liveConnector = currentStation == null ? null : find(currentStation.optJSONArray("connectors"), "connector_id", Integer.toString(portId));
			// The port must still exist, still expect the same action and keep its brand, and
			// energy requires metering; otherwise a 409 failure is raised and shown as feedback.
			if (liveConnector == null || !action.equals(action(currentStation, liveConnector)) || !brand(station).equals(brand(currentStation)) || wattHours != null && !metered(currentStation, liveConnector)) throw new BusinessApi.Failure(409, "Trạng thái cổng đã thay đổi. Kiểm tra lại trước khi gửi lệnh.");
			// Stops before sending if the session changed or the thread was interrupted by
			// shutdownNow().
			if (!Objects.equals(session, token) || Thread.currentThread().isInterrupted()) throw new InterruptedException();
			// The port is sent zero-based, connector_id minus one, and every send carries a fresh
			// request id.
			JSONObject data = api.object("remote_control.php", session, BusinessApi.json("action", action, "device_mac", mac, "port_id", portId - 1, "duration", seconds, "energy_wh", wattHours, "request_id", UUID.randomUUID().toString()));
			long deadline = SystemClock.elapsedRealtime() + 35000;
			// Polls the command status every 1.5 seconds while it is queued or awaiting the
			// device, for at most 35 seconds, which is about 23 status requests.
			while (Objects.equals(session, token) && awaiting(data) && SystemClock.elapsedRealtime() < deadline) {
				Thread.sleep(1500);
				data = api.object("remote_control.php", session, BusinessApi.json("action", "status", "command_id", data.getInt("command_id")));
			}
			return data;
		}, data -> {
			// A confirmed start with a duration sets a countdown from now, and any other confirmed
			// command removes the countdown. For a 1800-second start the end is elapsedRealtime()
			// plus 1800000.
			if ("confirmed".equals(str(data, "status"))) { if (seconds == null) deadlines.remove(key); else deadlines.put(key, SystemClock.elapsedRealtime() + seconds * 1000L); }
			else feedback.put(key, awaiting(data) ? "Thiết bị chưa xác nhận. Kiểm tra trạng thái cổng." : str(data, "message"));
			powerFinished(key);
		}, e -> { feedback.put(key, "Chưa xác nhận được lệnh. " + e.getMessage()); powerFinished(key); });
	}

	/**
	 * Clears the pending mark and, if the devices page is still showing, re-renders to show the
	 * feedback and then reloads for fresh status.
	 */
	private void powerFinished(String key) {
		pending.remove(key);
		if (page == 1 && setup == null) { renderStations(); loadStations(false); }
	}

	private void stationSettings(JSONObject station) {
		ArrayList<String> labels = new ArrayList<>(Arrays.asList("Đổi tên thiết bị", "Cập nhật vị trí"));
		// Removing the device from the account is offered only for "tvo" stations.
		if (brand(station).equals("tvo")) labels.add("Gỡ QRBox khỏi tài khoản");
		new AlertDialog.Builder(this).setTitle(str(station, "name")).setItems(labels.toArray(new String[0]), (d, choice) -> {
			// Choices map by position: 0 renames the station, 1 edits its location and 2 asks to
			// confirm the removal.
			if (choice == 0) rename(station, null);
			else if (choice == 1) location(station);
			else confirm("Gỡ thiết bị khỏi tài khoản?", () -> write("/v1/qrbox/ownership/release", BusinessApi.json("device_id", str(station, "id"), "transport", "mqtt"), () -> loadStations(true)));
		}).show();
	}

	private void rename(JSONObject station, JSONObject port) {
		// A null port renames the station, which is also shown in the request as a null port_id.
		LinearLayout form = fields(); EditText input = field(form, "Tên", TEXT, str(port == null ? station : port, "name"));
		form("Đổi tên", form, "Lưu", () -> {
			if (value(input).isEmpty()) return false;
			write("station_name.php", BusinessApi.json("device_id", str(station, "id"), "port_id", port == null ? null : port.optInt("connector_id"), "name", value(input)), () -> loadStations(true));
			return true;
		});
	}

	private void location(JSONObject station) {
		LinearLayout form = fields(); EditText address = field(form, "Địa chỉ", TEXT, str(station, "address"));
		int decimal = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL |
				InputType.TYPE_NUMBER_FLAG_SIGNED;
		EditText latitude = field(form, "Vĩ độ", decimal, str(station, "latitude")),
				longitude = field(form, "Kinh độ", decimal, str(station, "longitude"));
		// The current location only fills the two fields; nothing is saved until the user presses
		// save.
		button(form, "Dùng vị trí hiện tại", false, () -> locate(location -> {
			latitude.setText(Double.toString(location.getLatitude()));
			longitude.setText(Double.toString(location.getLongitude()));
		}));
		form("Vị trí thiết bị", form, "Lưu", () -> {
			// Latitude must be within plus or minus 90 and longitude within plus or minus 180;
			// text that does not parse gives null.
			Double lat = coordinate(value(latitude), 90), lon = coordinate(value(longitude), 180);
			// Leaving both fields empty clears the location by sending nulls, but filling only one
			// of them is rejected.
			if (value(latitude).isEmpty() && value(longitude).isEmpty()) lat = lon = null;
			else if (lat == null || lon == null) return false;
			write("station_location.php", BusinessApi.json("device_mac", str(station, "id"), "address", value(address), "latitude", lat, "longitude", lon), () -> loadStations(true));
			return true;
		});
	}

	private void choosePackagePort() {
		ArrayList<String> labels = new ArrayList<>(); ArrayList<Runnable> actions = new ArrayList<>();
		each(stations, station -> each(station.optJSONArray("connectors"), port -> {
			// Ports without packages_version are left out because packageWrite() cannot save
			// without it.
			if (str(port, "packages_version").isEmpty()) return;
			labels.add(str(station, "name") + " · " + portName(port)); actions.add(() -> packageForm(station, port, -1, new JSONObject()));
		}));
		// With no eligible port the dialog is not shown and an error is displayed.
		if (actions.isEmpty()) { showError("Chưa có cổng để thêm gói cước."); return; }
		new AlertDialog.Builder(this).setTitle("Chọn cổng").setItems(labels.toArray(new String[0]), (d, value) -> actions.get(value).run()).show();
	}

	private void packages(LinearLayout card, JSONObject station, JSONObject port) {
		text(card, portName(port), 17, true);
		JSONArray existing = port.optJSONArray("pricing_packages");
		if (existing != null) for (int i = 0; i < existing.length(); i++) {
			// The array position is passed as the package index for edit, QR and delete, so it
			// must match the server's order.
			JSONObject item = existing.optJSONObject(i); if (item == null) continue; int index = i;
			text(card, str(item, "name") + " · " + minutes(item.optInt("duration")) + " phút · " + money(item.optLong("price")), 15, false);
			button(card, "Sửa gói", false, () -> packageForm(station, port, index, item));
			button(card, "Mã VietQR", false, () -> packageQr(station, port, index));
			button(card, "Xóa gói", false, () -> confirm("Xóa gói " + str(item, "name") + "?", () -> packageWrite(station, port, index, "delete", null, null, null, null)));
		}
		// Energy drafts are shown read-only, converted from Wh to kWh, so 1500 Wh shows as 1.5
		// kWh.
		each(port.optJSONArray("energy_package_drafts"), item -> text(card, str(item, "name") + " · " + (item.optDouble("energy_wh") / 1000.0) + " kWh · " + money(item.optLong("price")) + " · Nháp", 15, false));
		button(card, "Thêm gói tại " + portName(port), false, () -> packageForm(station, port, -1, new JSONObject()));
	}

	private void packageForm(JSONObject station, JSONObject port, int index, JSONObject item) {
		LinearLayout form = fields(); EditText name = field(form, "Tên gói", TEXT, str(item, "name"));
		// Editing shows the stored seconds as minutes, for example 90 seconds as "1.5".
		EditText duration = field(form, "Thời lượng (phút)", DECIMAL, index < 0 ? "" : minutes(item.optInt("duration")));
		// The kWh option is offered only when creating a package on a metered port.
		EditText energy = index < 0 && metered(station, port) ? field(form, "Hoặc lượng điện (kWh, lưu nháp)", DECIMAL, "") : null;
		EditText price = field(form, "Giá (đồng)", INT, str(item, "price"));
		form(index < 0 ? "Thêm gói cước" : "Sửa gói cước", form, "Lưu", () -> {
			boolean energyPackage = energy != null && !value(energy).isEmpty();
			Integer energyValue = energyPackage ? wattHours(value(energy)) : null;
			Integer time = packageSeconds(value(duration)); Integer cost = integer(value(price));
			// Name and a non-negative price are required. An energy package needs valid kWh and an
			// empty duration, and otherwise the duration must parse, so "1,5" minutes becomes 90
			// seconds.
			if (value(name).isEmpty() || cost == null || cost < 0 || (energyPackage ? energyValue == null || !value(duration).isEmpty() : time == null)) return false;
			packageWrite(station, port, index, "save", value(name), energyPackage ? null : time, energyValue, cost); return true;
		});
	}

	private void packageWrite(JSONObject station, JSONObject port, int index, String action, String name, Integer duration, Integer energy, Integer price) {
		// The port's packages_version goes with every save or delete, and without one the write is
		// refused locally.
		String version = str(port, "packages_version");
		if (version.isEmpty()) { showError("Tải lại danh sách gói cước."); return; }
		String session = token;
		run(() -> api.request("packages.php", session, BusinessApi.json("action", action, "device_mac", str(station, "id"), "port_id", port.optInt("connector_id"), "index", index, "version", version, "name", name, "duration", duration, "energy_wh", energy, "price", price)), ignored -> { toast(energy == null ? "Đã cập nhật gói cước." : "Đã lưu gói kWh dạng nháp."); loadStations(true); }, e -> {
			// A 404 or 409 reply reloads the list so the next attempt uses the current indexes and
			// version, and the error is still shown.
			if (e instanceof BusinessApi.Failure failure && Arrays.asList(404, 409).contains(failure.status)) loadStations(true);
			showError(e.getMessage());
		});
	}

	private void packageQr(JSONObject station, JSONObject port, int index) {
		String session = token;
		run(() -> {
			JSONObject data = api.object("package_qr.php", session, null, "device_mac", str(station, "id"), "port_id", str(port, "connector_id"), "index", Integer.toString(index), "version", str(port, "packages_version"));
			// The image address comes from the server response and is checked before any
			// connection is opened.
			URL url = new URL(str(data, "image_url"));
			// Only HTTPS to the fixed QR image host is accepted.
			if (!"https".equals(url.getProtocol()) || !"img.vietqr.io".equals(url.getHost())) throw new Exception("Địa chỉ VietQR không hợp lệ.");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Redirects are disabled so the download cannot leave the checked host, and connecting
			// and reading each time out after 15 seconds.
			connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(15000);
			// A stream that does not decode as an image raises an error, and the connection is
			// always disconnected.
			try (InputStream input = connection.getInputStream()) { Bitmap image = BitmapFactory.decodeStream(input); if (image == null) throw new Exception("Không đọc được ảnh VietQR."); return image; }
			finally { connection.disconnect(); }
		}, image -> {
			ImageView qr = new ImageView(this); qr.setImageBitmap(image); qr.setAdjustViewBounds(true);
			qr.setContentDescription("Mã thanh toán VietQR");
			new AlertDialog.Builder(this).setTitle("Mã VietQR").setView(qr).setNegativeButton("Đóng", null)
					.setPositiveButton("Lưu ảnh QR", (dialog, value) -> saveQr(image)).show();
		});
	}

	private void saveQr(Bitmap image) {
		// The bitmap is kept in a field across the system document picker, whose result arrives in
		// onActivityResult() with request code 53.
		qrToSave = image; Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE).setType("image/png")
				.putExtra(Intent.EXTRA_TITLE, "QRBox-VietQR.png");
		try { startActivityForResult(intent, 53); }
		catch (ActivityNotFoundException e) { qrToSave = null; toast("Không mở được trình lưu tệp."); }
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (request != 53) return;
		// The held bitmap is taken and cleared before any check, so each picker result uses it at
		// most once.
		Bitmap image = qrToSave; qrToSave = null;
		if (result != RESULT_OK || data == null || data.getData() == null || image == null) return;
		Uri uri = data.getData();
		// The PNG is written off the main thread; a null stream or failed compression is reported
		// through the default error handler.
		run(() -> { try (OutputStream output = getContentResolver().openOutputStream(uri)) {
			if (output == null || !image.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new Exception("Không lưu được ảnh VietQR.");
		} return true; }, ignored -> toast("Đã lưu ảnh VietQR."));
	}

	private void history() {
		// The month field starts from the saved filter, so filters survive the page reopening for
		// each page of results.
		LinearLayout filters = card(); EditText monthInput = field(filters, "Tháng (YYYY-MM)", TEXT, month);
		List<String> values = Arrays.asList("all", "paid", "pending");
		Spinner paymentInput = spinner(filters, Arrays.asList("Tất cả thanh toán", "Đã thanh toán", "Chờ thanh toán")); paymentInput.setSelection(values.indexOf(payment));
		button(filters, "Áp dụng bộ lọc", false, () -> {
			String selected = value(monthInput);
			// An empty month is allowed; otherwise it must be four digits, a dash and a month from
			// 01 to 12, so month 13 is rejected.
			if (!selected.isEmpty() && !selected.matches("[0-9]{4}-(0[1-9]|1[0-2])")) { showError("Nhập tháng theo mẫu YYYY-MM."); return; }
			// Applying filters resets paging to the first page and rebuilds the page with the new
			// values.
			month = selected; payment = values.get(paymentInput.getSelectedItemPosition()); offset = 0; open(2);
		});
		// offset and month are copied to locals so the requests and paging buttons use the values
		// this page was built with.
		int current = generation, offsetValue = offset; String session = token, selectedMonth = month;
		// Revenue figures are requested with the month filter only when one is set.
		run(() -> api.object("stats.php", session, null, selectedMonth.isEmpty() ? new String[0] : new String[]{"month", selectedMonth}), data -> {
			if (current != generation) return;
			text(filters, "Doanh thu hôm nay · " + money(data.optLong("today_revenue")), 15, false);
			text(filters, "Doanh thu tháng · " + money(data.optLong("month_revenue")) + " · " + data.optInt("month_sessions") + " phiên", 15, false);
		}, e -> { if (current == generation) showError(e.getMessage()); });
		// Pages are 25 rows; month and payment are added to the query only when they filter
		// something.
		ArrayList<String> query = new ArrayList<>(Arrays.asList("limit", "25", "offset", Integer.toString(offsetValue)));
		if (!month.isEmpty()) Collections.addAll(query, "month", month);
		if (!payment.equals("all")) Collections.addAll(query, "payment", payment);
		run(() -> api.list("sessions.php", session, query.toArray(new String[0])), data -> {
			if (current != generation) return;
			if (data.length() == 0) text(content, "Chưa có phiên giao dịch.", 16, false);
			// Each session becomes a card; the amount falls back from amount to payment_amount,
			// and the payment status line appears only when present.
			each(data, item -> { LinearLayout card = card(); text(card, str(item, "package_name"), 17, true); text(card, str(item, "created_at") + " · " + str(item, "status") + " · " + money(item.optLong("amount", item.optLong("payment_amount"))), 15, false); if (!str(item, "payment_status").isEmpty()) text(card, str(item, "payment_status"), 14, false); });
			// The previous button appears after the first page, and the next button only when a
			// full page of 25 rows came back, so offset 50 with 25 rows offers offset 75.
			if (offsetValue > 0) button(content, "Trang trước", false, () -> { offset -= 25; open(2); });
			if (data.length() == 25) button(content, "Trang sau", false, () -> { offset += 25; open(2); });
		}, e -> { if (current == generation) showError(e.getMessage()); });
	}

	private void map() {
		int current = generation; FrameLayout surface = new FrameLayout(this);
		content.addView(surface, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
		// The map starts with no stations; markers are set once the public list loads.
		stationMap = new StationMap(this, Collections.emptyList());
		surface.addView(stationMap.view(), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		// onlyOnline is a one-element array so lambdas can toggle it.
		ArrayList<JSONObject> publicStations = new ArrayList<>(); boolean[] onlyOnline = {false};

		LinearLayout topBar = new LinearLayout(this); topBar.setGravity(Gravity.CENTER_VERTICAL);
		FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(MATCH_PARENT, dp(48), Gravity.TOP);
		barParams.setMargins(dp(16), dp(16), dp(16), 0); surface.addView(topBar, barParams);
		LinearLayout searchShell = new LinearLayout(this); searchShell.setGravity(Gravity.CENTER_VERTICAL);
		searchShell.setPadding(dp(12), 0, 0, 0); searchShell.setBackground(IosVisuals.rounded(0xfaffffff, dp(14)));
		topBar.addView(searchShell, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
		ImageView searchIcon = IosVisuals.icon(this, "search", GREEN);
		searchShell.addView(searchIcon, new LinearLayout.LayoutParams(dp(20), dp(20)));
		EditText search = field(searchShell, "Tìm trạm hoặc địa chỉ", TEXT, "");
		search.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
		search.setBackgroundColor(Color.TRANSPARENT); search.setSingleLine(); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Focus goes to the surface so the search field does not open the keyboard when the page
		// appears.
		surface.setFocusableInTouchMode(true); surface.requestFocus();

		TextView status = new TextView(this); status.setText("Đang tải trạm"); status.setTextColor(INK);
		status.setPadding(dp(12), dp(8), dp(12), dp(8)); status.setBackground(IosVisuals.rounded(Color.WHITE, dp(18)));
		FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
		statusParams.setMargins(dp(16), 0, 0, dp(24)); surface.addView(status, statusParams);

		// Filters the loaded stations by the online toggle and by accent-free substring match over
		// name, address and owner; an empty query matches every station, and the first match is
		// centred only when there is a query.
		Runnable refreshMarkers = () -> {
			String query = normalized(value(search)); ArrayList<JSONObject> matches = new ArrayList<>();
			for (JSONObject station : publicStations) {
				if (onlyOnline[0] && !station.optBoolean("online")) continue;
				String searchable = normalized(str(station, "name") + " " + str(station, "address") + " " + str(station, "owner_name"));
				if (searchable.contains(query)) matches.add(station);
			}
			stationMap.setStations(matches); if (!query.isEmpty() && !matches.isEmpty()) stationMap.focus(matches.get(0));
		};
		// The public list is requested without a session, so it works signed out and a 401 never
		// logs the user out.
		Runnable loadPublicStations = () -> {
			status.setText("Đang tải trạm"); status.setVisibility(View.VISIBLE); status.setOnClickListener(null);
			run(() -> api.list("public_stations.php", null), data -> {
				if (current != generation) return; publicStations.clear();
				each(data, publicStations::add); refreshMarkers.run(); status.setVisibility(View.GONE);
			}, e -> {
				// On failure the status chip becomes a retry that reopens the map page.
				if (current != generation) return; status.setText("Tải lại trạm"); status.setOnClickListener(v -> open(3));
			});
		};

		ImageView filter = iconAction("filter", "Lọc trạm", GREEN, 0xfaffffff);
		LinearLayout.LayoutParams filterParams = new LinearLayout.LayoutParams(dp(48), dp(48)); filterParams.leftMargin = dp(8);
		topBar.addView(filter, filterParams);
		filter.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Lọc trạm")
				.setItems(new String[] {onlyOnline[0] ? "Hiện tất cả trạm" : "Chỉ trạm trực tuyến", "Làm mới"}, (dialog, choice) -> {
					// The first item toggles the online filter and redraws from the loaded list,
					// and the second requests the list again.
					if (choice == 0) { onlyOnline[0] = !onlyOnline[0]; refreshMarkers.run(); } else loadPublicStations.run();
				}).show());
		ImageView nearby = iconAction("locate", "Gần tôi", GREEN, 0xfaffffff);
		FrameLayout.LayoutParams nearbyParams = new FrameLayout.LayoutParams(dp(46), dp(46), Gravity.BOTTOM | Gravity.END);
		nearbyParams.setMargins(0, 0, dp(16), dp(24)); surface.addView(nearby, nearbyParams);
		nearby.setOnClickListener(v -> locate(location -> {
			if (current != generation || publicStations.isEmpty()) return;
			// Focuses the nearest station that passes the online filter, ignoring the search text;
			// nothing happens before stations load or after leaving the page.
			publicStations.stream().filter(station -> !onlyOnline[0] || station.optBoolean("online")).min(Comparator.comparingDouble(station -> distance(location, station))).ifPresent(stationMap::focus);
		}));
		search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
			public void onTextChanged(CharSequence sequence, int start, int before, int count) { refreshMarkers.run(); }
			public void afterTextChanged(Editable editable) {}
		});
		search.setOnEditorActionListener((view, action, event) -> {
			if (action != EditorInfo.IME_ACTION_SEARCH) return false;
			getSystemService(InputMethodManager.class).hideSoftInputFromWindow(search.getWindowToken(), 0);
			search.clearFocus(); return true;
		});
		loadPublicStations.run();
	}

	// Lowercases and strips diacritics so Vietnamese text matches without accents.
	private static String normalized(String value) {
		// Decomposition turns accented letters into base letters plus marks that are then removed,
		// and đ, which does not decompose, is mapped separately, so "Đường" becomes "duong".
		return Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
				.replaceAll("\\p{M}", "").replace('đ', 'd');
	}

	private ImageView iconAction(String icon, String label, int color, int background) {
		ImageView view = IosVisuals.icon(this, icon, color); view.setBackground(IosVisuals.rounded(background, dp(14)));
		view.setPadding(dp(12), dp(12), dp(12), dp(12)); view.setContentDescription(label); return view;
	}

	private float distance(Location location, JSONObject station) {
		float[] meters = new float[1];
		// Stations without coordinates give NaN here, and Double.compare in the nearest search
		// sorts NaN last.
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), station.optDouble("latitude"), station.optDouble("longitude"), meters);
		return meters[0];
	}

	private void locate(Consumer<Location> done) {
		// The callback is stored because, when permission must be asked, the location is read
		// later from onRequestPermissionsResult() with request code 51.
		locationCallback = done;
		// Either fine or coarse permission is enough to read without asking.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 51);
		else readLocation();
	}

	private void readLocation() {
		LocationManager manager = getSystemService(LocationManager.class);
		// The network provider is preferred when enabled; GPS is the fallback, and it is used only
		// with fine permission.
		String provider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
		if (!manager.isProviderEnabled(provider) || provider.equals(LocationManager.GPS_PROVIDER) && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			toast("Bật dịch vụ vị trí và cấp quyền vị trí để tiếp tục."); return;
		}
		Consumer<Location> done = locationCallback;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// On API 30 and later a fresh fix is requested, and after 12 seconds the request is
			// cancelled with a toast.
			CancellationSignal signal = new CancellationSignal(); Runnable timeout = () -> { signal.cancel(); if (!isDestroyed()) toast("Chưa lấy được vị trí."); };
			handler.postDelayed(timeout, 12000);
			// The fix callback removes the timeout first, and a null fix or a destroyed activity
			// gets a toast or nothing.
			manager.getCurrentLocation(provider, signal, getMainExecutor(), location -> { handler.removeCallbacks(timeout); if (!isDestroyed()) { if (location == null) toast("Chưa lấy được vị trí."); else done.accept(location); } });
		} else {
			// Before API 30 only the last known fix is used, which may be missing.
			Location location = manager.getLastKnownLocation(provider);
			if (location == null) toast("Chưa lấy được vị trí."); else done.accept(location);
		}
	}

	private void account() {
		// The phone line appears only when this process signed in, since accountPhone is not
		// restored from store.
		LinearLayout profile = card(); titleWithIcon(profile, "person", name, 17);
		if (!accountPhone.isEmpty()) text(profile, accountPhone, 14, false).setTextColor(SECONDARY);
		listRow(profile, "", "Đổi mật khẩu", false, this::changePassword);
		listRow(profile, "", "Xóa tài khoản", false, this::deleteAccount);
		text(content, "Quản lý", 14, false).setTextColor(SECONDARY);
		LinearLayout management = card();
		listRow(management, "clock", "Lịch sử", false, () -> open(2));
		listRow(management, "tag", "Gói cước", false, () -> open(4));
		listRow(management, "qr", "Cài đặt thanh toán", false, this::paymentSettings);
		listRow(management, "tag", "Voucher", false, this::vouchers);
		text(content, "Thông báo", 14, false).setTextColor(SECONDARY);
		LinearLayout notices = card();
		text(notices, "Thông báo đẩy chưa hỗ trợ trên Android", 15, false).setTextColor(SECONDARY);
		LinearLayout help = card();
		listRow(help, "", "Hỗ trợ kỹ thuật", false, () -> browser("https://vendor.example/qrbox/support.html"));
		listRow(help, "", "Giới thiệu QRBox", false, () -> new AlertDialog.Builder(this).setTitle("QRBox").setMessage("Phiên bản 1.0.6")
				.setNeutralButton("Quyền riêng tư", (d, w) -> browser("https://vendor.example/qrbox/privacy.html"))
				.setPositiveButton("Đóng", null).show());
		LinearLayout logoutCard = card();
		// The server logout is sent in the background with the installation id and any failure is
		// ignored, while local logout happens immediately.
		listRow(logoutCard, "", "Đăng xuất", true, () -> { String session = token; executor.execute(() -> { try { api.request("logout.php", session, BusinessApi.json("installation_id", installation)); } catch (Exception ignored) {} }); logout(); });
	}

	private void logout() {
		// Clears the stored session and all per-session state, then open(5) shows login because
		// the token is now null.
		store.clear(); token = null; stations = new JSONArray(); pending.clear(); feedback.clear();
		deadlines.clear(); nextSessionCheck = 0; offset = 0; stationFilter = 0;
		month = ""; payment = "all"; open(5);
	}

	private void changePassword() {
		LinearLayout form = fields(); EditText current = field(form, "Mật khẩu hiện tại", PASSWORD, "");
		EditText next = field(form, "Mật khẩu mới", PASSWORD, ""), copy = field(form, "Nhập lại mật khẩu mới", PASSWORD, "");
		form("Đổi mật khẩu", form, "Lưu", () -> {
			// The current password must be non-empty, and the new one at least 8 characters and
			// equal to its repeat; success logs out and asks to sign in again.
			if (current.length() == 0 || next.length() < 8 || !secret(next).equals(secret(copy))) return false;
			write("account_password.php", BusinessApi.json("current_password", secret(current), "new_password", secret(next)), () -> { logout(); toast("Đã đổi mật khẩu. Vui lòng đăng nhập lại."); });
			return true;
		});
	}

	private void deleteAccount() {
		LinearLayout form = fields(); text(form, "Nhập mật khẩu để gửi yêu cầu xóa tài khoản doanh nghiệp.", 16, false);
		EditText password = field(form, "Mật khẩu hiện tại", PASSWORD, "");
		form("Yêu cầu xóa tài khoản", form, "Gửi yêu cầu", () -> {
			if (password.length() == 0) return false;
			// After a successful request the user is logged out locally.
			write("account_deletion.php", BusinessApi.json("current_password", secret(password)), () -> { logout(); toast("Đã gửi yêu cầu xóa tài khoản."); });
			return true;
		});
	}

	private void paymentSettings() {
		String session = token;
		// The settings load first, and the form is built only from the returned data; a failure
		// shows the error and no dialog.
		run(() -> api.object("payment_settings.php", session, null, "scope", "gpmpay"), data -> {
			LinearLayout form = fields(); EditText account = field(form, "Số tài khoản", INT, str(data, "account_number"));
			ArrayList<String> labels = new ArrayList<>(); ArrayList<String> values = new ArrayList<>();
			each(data.optJSONArray("banks"), bank -> { labels.add(str(bank, "label")); values.add(str(bank, "bin")); });
			// The saved bank is preselected by matching its bin against the option values; an
			// unknown bin leaves the first entry.
			Spinner bank = spinner(form, labels); int selected = values.indexOf(str(data, "bank_bin")); if (selected >= 0) bank.setSelection(selected);
			EditText secret = field(form, "Khóa webhook mới (tùy chọn)", PASSWORD, ""), password = field(form, "Mật khẩu hiện tại", PASSWORD, "");
			String webhook = str(data, "webhook_url");
			if (!webhook.isEmpty()) { text(form, webhook, 14, false); button(form, "Sao chép URL webhook", false, () -> getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("URL webhook", webhook))); }
			// The key is fetched only when the user asks, and its dialog sets FLAG_SECURE so it is
			// kept out of screenshots and the recents preview.
			if (data.optBoolean("has_webhook_key")) button(form, "Xem khóa webhook", false, () -> run(() -> api.object("payment_settings.php", session, BusinessApi.json("action", "reveal_gpmpay_key"), "scope", "gpmpay"), result -> {
				AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Khóa webhook").setMessage(str(result, "key")).setPositiveButton("Ẩn", null).create();
				dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); dialog.show();
			}));
			form("Thanh toán QR tĩnh", form, "Lưu", () -> {
				int index = bank.getSelectedItemPosition();
				if (value(account).isEmpty() || index < 0 || password.length() == 0) return false;
				// A new webhook key is optional and is sent as typed, empty when left blank, along
				// with the current password.
				write("payment_settings.php", BusinessApi.json("action", "configure_gpmpay", "account_number", value(account), "bank_bin", values.get(index), "secret", value(secret), "password", secret(password)), () -> toast("Đã lưu cấu hình thanh toán."), "scope", "gpmpay");
				return true;
			});
		});
	}

	private void vouchers() {
		String session = token;
		run(() -> api.object("vouchers.php", session, null), data -> {
			LinearLayout form = fields();
			each(data.optJSONArray("vouchers"), item -> text(form, str(item, "code") + " · " + str(item, "label") + " · " + str(item, "status") + " · " + str(item, "quantity_total"), 15, false));
			ArrayList<String> labels = new ArrayList<>(); ArrayList<String> values = new ArrayList<>();
			each(data.optJSONArray("options"), item -> { labels.add(str(item, "label")); values.add(str(item, "scope")); });
			Spinner scope = spinner(form, labels); EditText code = field(form, "Mã voucher", TEXT, ""), description = field(form, "Mô tả", TEXT, "");
			EditText limit = field(form, "Số lượt", INT, "1");
			form("Voucher", form, "Tạo", () -> {
				Integer quantity = integer(value(limit));
				if (scope.getSelectedItemPosition() < 0 || value(code).isEmpty() || quantity == null || quantity < 1) return false;
				// After a voucher is created the voucher dialog is loaded again to show the
				// updated list.
				write("vouchers.php", BusinessApi.json("scope", values.get(scope.getSelectedItemPosition()), "code", value(code), "description", value(description), "limit", quantity), () -> { toast("Đã tạo voucher."); vouchers(); });
				return true;
			});
		});
	}

	private void bluetooth() {
		// API 31 and later needs the Bluetooth scan and connect permissions, while older versions
		// need location permission for scanning.
		String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new String[] {
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
		} : new String[] {
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
		};
		// On older versions fine location alone decides, matching the check in
		// onRequestPermissionsResult().
		boolean allowed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Arrays.stream(permissions).allMatch(permission ->
				checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
				: checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
		if (allowed) setupBluetooth();
		else requestPermissions(permissions, 52);
	}

	@Override
	public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(request, permissions, results);
		// A Bluetooth permission result is acted on only if the devices page is still showing.
		if (request == 52 && page == 1) {
			boolean allowed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
					? results.length > 0 && Arrays.stream(results).allMatch(value -> value == PackageManager.PERMISSION_GRANTED)
					: checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED;
			if (allowed) setupBluetooth();
			else toast("Cấp quyền để tìm QRBox qua Bluetooth.");
			return;
		}
		if (request == 51) {
			// Location proceeds when any requested permission was granted, so coarse alone is
			// enough to try.
			if (Arrays.stream(results).anyMatch(value -> value == PackageManager.PERMISSION_GRANTED)) readLocation();
			else toast("Cấp quyền vị trí để tiếp tục.");
		}
	}

	// Registration is retried while the server answers 425, for up to 45 seconds.
	private void setupBluetooth() {
		// Increments generation to invalidate device page callbacks. A non-null setup then blocks
		// poll and loadStations() until open() closes it.
		generation++; loading = false; shell("Thiết lập QRBox"); String session = token;
		setup = new TvoSetup(this, content, (device, ports, permitted, done) -> run(() -> {
			long deadline = SystemClock.elapsedRealtime() + 45000;
			// permitted is checked before every attempt, so the retries stop once the setup no
			// longer permits them.
			while (permitted.getAsBoolean()) try {
				return api.request("register_tvo.php", session, BusinessApi.json("device_id", device, "num_ports", ports));
			} catch (BusinessApi.Failure failure) {
				// A 425 is retried every two seconds until 45 seconds have passed, roughly 22
				// attempts; any other failure ends at once.
				if (failure.status != 425 || SystemClock.elapsedRealtime() >= deadline) throw failure;
				Thread.sleep(2000);
			}
			// Reached only when permitted turns false, and the failure handler then does nothing
			// because it checks permitted too.
			throw new InterruptedException();
		}, response -> { if (permitted.getAsBoolean()) done.accept(null); }, e -> { if (permitted.getAsBoolean()) done.accept(e.getMessage()); }), () -> open(1));
		setup.search();
	}

	private void browser(String url) {
		// A link with no app to open it gives a toast instead of crashing.
		try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
		catch (ActivityNotFoundException e) { toast("Không có ứng dụng để mở liên kết."); }
	}

	/**
	 * Every dialog form starts as a padded column that form() wraps in a scroll view.
	 */
	private LinearLayout fields() { LinearLayout form = column(); form.setPadding(dp(20), dp(8), dp(20), dp(10)); return form; }

	private Spinner spinner(LinearLayout parent, List<String> values) {
		Spinner result = new Spinner(this); result.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
		parent.addView(result, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50))); return result;
	}

	// The positive button is rebound so the dialog stays open when validation fails.
	void form(String title, LinearLayout form, String confirm, Submit action) {
		ScrollView scroller = new ScrollView(this); scroller.addView(form);
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(scroller).setNegativeButton("Hủy", null).setPositiveButton(confirm, null).create();
		// The positive button exists only after show(), which is why the listener is set
		// afterwards and replaces the builder's dismissing click.
		dialog.show(); dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
			if (action.run()) dialog.dismiss(); else toast("Kiểm tra lại thông tin đã nhập.");
		});
	}

	/**
	 * The action runs only on the positive button; cancel does nothing.
	 */
	private void confirm(String message, Runnable action) { new AlertDialog.Builder(this).setMessage(message).setNegativeButton("Hủy", null).setPositiveButton("Xác nhận", (d, w) -> action.run()).show(); }

	/**
	 * value() trims for ordinary fields, while secret() keeps passwords exactly as typed, spaces
	 * included.
	 */
	static String value(EditText edit) { return secret(edit).trim(); }
	private static String secret(EditText edit) { return edit.getText().toString(); }
	/**
	 * Missing keys and JSON null both become an empty string, so callers test isEmpty() instead of
	 * null.
	 */
	static String str(JSONObject value, String key) { return value.isNull(key) ? "" : value.optString(key, ""); }
	/**
	 * Formats with Vietnamese grouping, so 1234567 becomes "1.234.567 ₫".
	 */
	private static String money(long value) { return NumberFormat.getIntegerInstance(Locale.forLanguageTag("vi-VN")).format(value) + " ₫"; }
	/**
	 * Keys are the lowercased station id, a slash and the connector id, so station "AB12" port 2
	 * becomes "ab12/2".
	 */
	private static String portKey(JSONObject station, JSONObject port) { return str(station, "id").toLowerCase(Locale.ROOT) + "/" + str(port, "connector_id"); }
	/**
	 * A port without a name is labelled by its connector id, for example "Cổng 3".
	 */
	private static String portName(JSONObject port) { return str(port, "name").isEmpty() ? "Cổng " + str(port, "connector_id") : str(port, "name"); }
	private static String brand(JSONObject station) { return str(station, "brand").trim().toLowerCase(Locale.ROOT); }
	private static boolean online(JSONObject station) { return "online".equalsIgnoreCase(str(station, "status")); }
	private static boolean metered(JSONObject station, JSONObject port) { return brand(station).equals("tvo") && port.optBoolean("supports_energy_metering"); }
	/**
	 * Queued and awaiting_device are the two statuses that keep sendPower() polling.
	 */
	private static boolean awaiting(JSONObject data) { return Arrays.asList("queued", "awaiting_device").contains(str(data, "status")); }
	/**
	 * Statuses are matched case-insensitively, and unknown ones are shown as received.
	 */
	private static String stateLabel(String value) { return switch (value.toLowerCase(Locale.ROOT)) { case "available" -> "Sẵn sàng"; case "charging" -> "Đang cấp điện"; case "activating", "opening" -> "Đang bật"; case "stopping" -> "Đang tắt"; case "faulted" -> "Lỗi"; case "offline" -> "Ngoại tuyến"; default -> value; }; }

	// Returns "start", "stop" or null when the port cannot be remote-controlled.
	private static String action(JSONObject station, JSONObject port) {
		// Control needs an online station, a connector from 1 to 16, brand "tvo" or the one other
		// accepted brand, and an empty or "mqtt" connection type.
		int portId = port.optInt("connector_id"); String connection = str(station, "connection_type").trim().toLowerCase(Locale.ROOT);
		if (!online(station) || portId < 1 || portId > 16 || !Arrays.asList("tvo", "shelly").contains(brand(station)) || !Arrays.asList("", "mqtt").contains(connection)) return null;
		String current = str(port, "status").toLowerCase(Locale.ROOT);
		// Busy states, faulted included, offer stop; only available offers start; every other
		// status offers nothing.
		if (Arrays.asList("charging", "opening", "active", "activating", "stopping", "faulted").contains(current)) return "stop";
		return current.equals("available") ? "start" : null;
	}

	/**
	 * Returns null for empty or non-numeric text, so an empty field fails validation.
	 */
	private static Integer integer(String value) { try { return Integer.valueOf(value); } catch (NumberFormatException e) { return null; } }
	/**
	 * Converts seconds to minutes with up to six decimals and no trailing zeros, so 1200 gives
	 * "20" and 90 gives "1.5".
	 */
	private static String minutes(int seconds) { return BigDecimal.valueOf(seconds).divide(BigDecimal.valueOf(60), 6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(); }
	private static Integer packageSeconds(String value) {
		// Accepts a dot or comma decimal; "1,5" becomes 90 seconds, and "0.001" rounds to 0
		// seconds and is rejected by the lower bound of 1.
		if (!value.matches("[0-9]+(?:[.,][0-9]+)?")) return null;
		try { long seconds = Math.round(Double.parseDouble(value.replace(',', '.')) * 60); return seconds >= 1 && seconds <= Integer.MAX_VALUE ? (int) seconds : null; }
		catch (NumberFormatException e) { return null; }
	}
	private static Integer wattHours(String value) {
		value = value.replace(',', '.');
		// kWh may have at most three decimals, with a comma accepted as the point, so "2,5"
		// becomes 2500 Wh.
		if (!value.matches("[0-9]+(?:\\.[0-9]{1,3})?")) return null;
		double kilowattHours = Double.parseDouble(value);
		// Values from 0.001 to 1000 kWh are accepted, giving 1 to 1000000 Wh.
		return kilowattHours >= .001 && kilowattHours <= 1000 ? (int) Math.round(kilowattHours * 1000) : null;
	}
	private static Double coordinate(String value, int limit) {
		// Infinite and NaN values fail the finite check, and the range check applies the given
		// limit to the absolute value.
		try { double parsed = Double.parseDouble(value.replace(',', '.')); return Double.isFinite(parsed) && Math.abs(parsed) <= limit ? parsed : null; }
		catch (NumberFormatException e) { return null; }
	}

	/**
	 * A null array does nothing, and entries that are not objects are skipped.
	 */
	private static void each(JSONArray array, Consumer<JSONObject> action) { if (array == null) return; for (int i = 0; i < array.length(); i++) { JSONObject value = array.optJSONObject(i); if (value != null) action.accept(value); } }
	/**
	 * Matches by the string form of the key, so a numeric connector_id 3 matches the text "3";
	 * returns the first match or null.
	 */
	private static JSONObject find(JSONArray array, String key, String expected) { if (array == null) return null; for (int i = 0; i < array.length(); i++) { JSONObject value = array.optJSONObject(i); if (value != null && expected.equals(str(value, key))) return value; } return null; }
}
