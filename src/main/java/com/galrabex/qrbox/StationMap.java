/*
 * Shows the stations on a map page that ships with the app, inside a WebView, and hands the user
 * off to an external app for directions. setStations turns station JSON into a pin array, and
 * focus stores the selected station id. Both then call render, which pushes the pins and the focus
 * into the page through one JavaScript call. render does nothing until onPageFinished marks the
 * page ready, and that callback then renders the latest state, so updates made before loading
 * finishes are not lost. close must be the last call.
 */
package com.galrabex.qrbox;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class StationMap {
  /**
   * onPageFinished compares the finished URL with this exact string, so only this page's load sets
   * ready.
   */
  private static final String PAGE = "file:///android_asset/LeafletMap/index.html";

  private final WebView view;
  /**
   * Rebuilt from scratch on every setStations call; it holds only stations whose coordinates
   * passed validation.
   */
  private JSONArray pins = new JSONArray();
  private boolean ready;
  private String focus = "";

  StationMap(MainActivity activity, List<JSONObject> stations) {
    view = new WebView(activity);
    view.getSettings().setJavaScriptEnabled(true);
    view.getSettings().setAllowFileAccess(false);
    view.getSettings().setAllowContentAccess(false);
    view.getSettings().setAllowFileAccessFromFileURLs(false);
    view.getSettings().setAllowUniversalAccessFromFileURLs(false);
    view.setWebViewClient(new WebViewClient() {
      public void onPageFinished(WebView v, String url) {
        if (PAGE.equals(url)) {
          ready = true;
          render();
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
        // Every path returns true, so the WebView never navigates by itself. Subframe loads are
        // dropped, and a main-frame load is at most handed to another app.
        if (!request.isForMainFrame()) return true;
        Uri uri = request.getUrl();
        // Only a user-initiated https request to exactly this host and path opens outside the app.
        // Any other link is silently ignored.
        if (request.hasGesture() && "https".equals(uri.getScheme())
            && "www.google.com".equals(uri.getHost()) && "/maps/dir/".equals(uri.getPath())) {
          try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
          } catch (ActivityNotFoundException e) {
            activity.toast("Không có ứng dụng chỉ đường.");
          }
        }
        return true;
      }
    });
    // While a touch is in progress, the parent is asked not to intercept, so dragging the map
    // doesn't scroll the enclosing container. UP or CANCEL releases that request. Returning false
    // leaves normal WebView handling in place.
    view.setOnTouchListener((widget, event) -> {
      widget.getParent().requestDisallowInterceptTouchEvent(
          event.getActionMasked() != MotionEvent.ACTION_UP
              && event.getActionMasked() != MotionEvent.ACTION_CANCEL);
      return false;
    });
    // Pins are built before loading starts. render is a no-op here because ready is still false.
    setStations(stations);
    view.loadUrl(PAGE);
  }

  void setStations(List<JSONObject> stations) {
    pins = new JSONArray();
    for (JSONObject s : stations) {
      var ports = new JSONArray();
      var portItems = s.optJSONArray("ports");
      if (portItems != null) {
        for (var i = 0; i < portItems.length(); i++) {
          var p = portItems.optJSONObject(i);
          if (p != null) {
            ports.put(BusinessApi.json("name", MainActivity.str(p, "name"),
                "label", MainActivity.str(p, "label"), "endsAt", p.optLong("ends_at")));
          }
        }
      }
      // optDouble yields NaN when the key is missing or not numeric, and isFinite rejects that.
      // For example, latitude 91 or a missing longitude drops the station from the map while its
      // ports are still parsed.
      var latitude = s.optDouble("latitude");
      var longitude = s.optDouble("longitude");
      if (Double.isFinite(latitude) && Double.isFinite(longitude)
          && !(Math.abs(latitude) > 90) && !(Math.abs(longitude) > 180)) {
        var online = s.optBoolean("online");
        pins.put(BusinessApi.json("id", MainActivity.str(s, "id"),
            "name", MainActivity.str(s, "name"),
            "ownerName", MainActivity.str(s, "owner_name"),
            "address", MainActivity.str(s, "address"),
            "latitude", latitude, "longitude", longitude,
            "online", online, "status", online ? "Trực tuyến" : "Ngoại tuyến",
            "ports", ports));
      }
    }
    render();
  }

  WebView view() {
    return view;
  }

  void focus(JSONObject station) {
    // Stored so that every later render, including the one after page load, keeps the same station
    // focused.
    focus = MainActivity.str(station, "id");
    render();
  }

  private void render() {
    if (ready) {
      // JSONArray's toString output is used directly as a JavaScript literal, and JSONObject.quote
      // makes the id a valid quoted string.
      view.evaluateJavascript(
          "window.showStations(" + pins + "," + JSONObject.quote(focus) + ",true)", null);
    }
  }

  void close() {
    // Cleared first so that no render after close calls into a destroyed view.
    ready = false;
    // The view is detached from its parent before destroy.
    if (view.getParent() instanceof ViewGroup group) group.removeView(view);
    view.destroy();
  }
}
