package com.evvolin.kiosoft2.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvolin.kiosoft2.MainApplication;

/**
 * Keeps the values of AppConfig that outlive a run in SharedPreferences. The sign-in part of the
 * app, which is not in this program, leaves the session under the keys below.
 */
public class ConfigManager {
    public static final String PREFS_NAME = "app_config";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_LOCATION_ID = "location_id";
    public static final String KEY_SESSION_TOKEN = "session_token";
    private static final String KEY_BALANCE = "acnt_balance";
    /** A room is saved per location: this prefix and the location id. */
    private static final String KEY_ROOM = "room_";

    private static SharedPreferences prefs() {
        return MainApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Loads the saved session, balance and the room chosen at the user's location into AppConfig. */
    public static void load() {
        SharedPreferences sp = prefs();
        AppConfig.USER_ID = sp.getString(KEY_USER_ID, "");
        AppConfig.LOCATION_ID = sp.getString(KEY_LOCATION_ID, "");
        AppConfig.TOKEN_LIST = sp.getString(KEY_SESSION_TOKEN, "");
        AppConfig.ACNT_BALANCE = sp.getInt(KEY_BALANCE, 0);
        AppConfig.USER_ROOM = sp.getString(KEY_ROOM + AppConfig.LOCATION_ID, "");
    }

    public static void saveRoom(String locationId, String roomId) {
        prefs().edit().putString(KEY_ROOM + locationId, roomId).apply();
    }

    public static void saveAcntBalance(int balance) {
        AppConfig.ACNT_BALANCE = balance;
        prefs().edit().putInt(KEY_BALANCE, balance).apply();
    }

    /** Forgets the signed-in user's session, here and in AppConfig. */
    public static void clearSession() {
        prefs().edit().remove(KEY_USER_ID).remove(KEY_SESSION_TOKEN).apply();
        AppConfig.USER_ID = "";
        AppConfig.TOKEN_LIST = "";
        AppConfig.VALUE_TOKEN = "";
    }
}
