package com.evvolin.kiosoft2.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evvolin.kiosoft2.MainApplication;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import retrofit2.Response;

public class Utils {
    /**
     * The queue of machine updates, in the app's files folder: a JSON map from device name to the
     * "UPDATE-..." tokens still to be sent, written by the part of the app that talks to machines.
     */
    public static final String UPDATE_QUEUE_FILE = "machine_updates.json";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static File queueFile() {
        return new File(MainApplication.getContext().getFilesDir(), UPDATE_QUEUE_FILE);
    }

    /** The queue file's text, or "" when there is no queue. */
    public static String readStringFromFile() {
        File file = queueFile();
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    public static void writeStringToFile(String text) {
        try {
            Files.write(queueFile().toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The error message of a failed response: the "message" of a JSON error body, else the body's
     * text. A successful response carries none, and gives "".
     */
    public static String getErrorFromResponse(Response<?> response) {
        if (response.isSuccessful() || response.errorBody() == null) {
            return "";
        }
        try {
            String body = response.errorBody().string();
            try {
                JsonElement message = JsonParser.parseString(body).getAsJsonObject().get("message");
                if (message != null) {
                    return message.getAsString();
                }
            } catch (RuntimeException notJson) {
                // a plain-text body is the message itself
            }
            return body;
        } catch (IOException e) {
            return "";
        }
    }

    /*
     * A value token, as the server sends it (hex) and as stubs/laundry_server.py writes it:
     *   byte 0       0x56, the mark of a value token
     *   bytes 1 - 4  the balance in cents, an unsigned 32-bit number
     *   bytes 5 -    the user id, ASCII
     * The server writes the balance high byte first; littleEndian reads a balance stored low byte
     * first.
     */
    public static final byte VALUE_TOKEN_MARK = 0x56;

    /** The balance in cents held in a value token; 0 for bytes that are not a value token. */
    public static int getBalanceFromValue(byte[] value, boolean littleEndian) {
        if (value == null || value.length < 5 || value[0] != VALUE_TOKEN_MARK) {
            return 0;
        }
        long balance = 0;
        for (int i = 0; i < 4; i++) {
            int b = value[littleEndian ? 4 - i : 1 + i] & 0xff;
            balance = (balance << 8) | b;
        }
        return (int) Math.min(balance, Integer.MAX_VALUE);
    }
}
