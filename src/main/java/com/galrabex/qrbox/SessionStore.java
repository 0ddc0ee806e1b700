/*
 * Keeps the signed-in session, the token and the account name, in the app's SharedPreferences so
 * that a relaunch stays signed in. token() is null while signed out; save() throws when the write
 * does not reach storage, so the caller can warn.
 */
package com.galrabex.qrbox;

import android.content.Context;
import android.content.SharedPreferences;

final class SessionStore {
    private final SharedPreferences preferences;

    SessionStore(Context context) { preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE); }

    String token() { return preferences.getString("token", null); }

    String name() { return preferences.getString("name", ""); }

    void save(String token, String name) throws Exception {
        if (!preferences.edit().putString("token", token).putString("name", name).commit()) throw new Exception("Không lưu được phiên đăng nhập.");
    }

    void clear() { preferences.edit().clear().apply(); }
}
