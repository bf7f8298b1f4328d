/*
 * Wraps the default SharedPreferences with typed getters and setters for two groups of keys: the
 * session (login flag, credentials, display name and counters) and the settings written by the
 * settings screen. Every setter uses apply, so a value read right after is already visible in
 * memory though perhaps not yet on disk. reset clears only the session keys, so settings such as
 * the server URL stay in place.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The session (account and profile) and the settings, in the default shared preferences, where
 * the settings screen keeps them.
 */
public class PrefsStore {

    /**
     * Every session key this class writes. reset removes exactly these, so a new session key must
     * be added here or it survives a reset.
     */
    private static final String[] SESSION_KEYS = {
            "login", "email", "password", "displayName", "createdDate", "pos", "count", "cells"};

    private final SharedPreferences prefs;

    public PrefsStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isLogin() {
        return prefs.getBoolean("login", false);
    }

    public void login(String email, String password, String displayName) {
        // One editor stores all four values together, so isLogin turns true in the same step that
        // stores the credentials.
        prefs.edit().putBoolean("login", true).putString("email", email)
                .putString("password", password).putString("displayName", displayName).apply();
    }

    public void reset() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : SESSION_KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }

    public String getEmail() {
        return prefs.getString("email", "");
    }

    public String getPassword() {
        return prefs.getString("password", "");
    }

    public String getDisplayName() {
        return prefs.getString("displayName", "");
    }

    public String getCreatedDate() {
        return prefs.getString("createdDate", "");
    }

    public void setCreatedDate(String createdDate) {
        prefs.edit().putString("createdDate", createdDate).apply();
    }

    public int getPos() {
        // Returns 0 until a value is set, as count and cells do.
        return prefs.getInt("pos", 0);
    }

    public void setPos(int pos) {
        prefs.edit().putInt("pos", pos).apply();
    }

    public int getCount() {
        return prefs.getInt("count", 0);
    }

    public void setCount(int count) {
        prefs.edit().putInt("count", count).apply();
    }

    public int getCells() {
        return prefs.getInt("cells", 0);
    }

    public void setCells(int cells) {
        prefs.edit().putInt("cells", cells).apply();
    }

    // the settings, keyed as in res/xml/settings.xml

    public boolean isStartOnAppStart() {
        // Until a key is stored, the second argument is returned: start, offline and keep-on
        // default to off, and GPS and night mode to on.
        return prefs.getBoolean("start_on_app_start", false);
    }

    public boolean isOffline() {
        return prefs.getBoolean("offline", false);
    }

    public boolean isKeepOn() {
        return prefs.getBoolean("keep_screen_on", false);
    }

    public boolean isGps() {
        return prefs.getBoolean("gps", true);
    }

    public boolean isNightMode() {
        return prefs.getBoolean("night_mode", true);
    }

    public String getServerUrl() {
        // Without a stored server_url the address from AppConstants is used. The tests and the
        // launcher store their own URL through setServerUrl.
        return prefs.getString("server_url", AppConstants.serverUrl);
    }

    public void setServerUrl(String serverUrl) {
        prefs.edit().putString("server_url", serverUrl).apply();
    }
}
