package com.evvolin.kiosoft2.RoomStatus;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/** Each user's bookings, kept in SharedPreferences as JSON under the user's id. */
public class SpUtils {
    private static final String PREFS_NAME = "wash_status";
    private static final Gson GSON = new Gson();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The user's bookings, or null when none are stored. */
    public static WashStatusBySave getWashStatusBySave(Context context, String userId) {
        return GSON.fromJson(prefs(context).getString(userId, null), WashStatusBySave.class);
    }

    /** Stores the user's bookings; null (stored as JSON null) clears them. */
    public static void putWashStatusBySave(Context context, WashStatusBySave washStatusBySave, String userId) {
        prefs(context).edit().putString(userId, GSON.toJson(washStatusBySave)).apply();
    }
}
