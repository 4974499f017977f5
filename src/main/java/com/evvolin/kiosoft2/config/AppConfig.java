package com.evvolin.kiosoft2.config;

/**
 * The signed-in user's session, the chosen room, the balance and the server address, shared by the
 * screens as static fields. ConfigManager loads the saved values into them when the app starts.
 */
public class AppConfig {
    /** The laundry service's address; by default the stub server of stubs/ on this machine. */
    public static String SERVER_URL = "http://localhost:8089/";
    public static String USER_ID = "";
    public static String LOCATION_ID = "";
    /** The chosen room's id (roomIdTrue), and its index in the room spinner. */
    public static String USER_ROOM = "";
    public static int ROOM_NUM = 0;
    /** The session token left by sign-in; when it is not empty the session is verified on resume. */
    public static String TOKEN_LIST = "";
    /** The last value token, hex, as the server sent it; its balance is read by Utils. */
    public static String VALUE_TOKEN = "";
    public static String SHELL_KEY = "";
    /** The account balance in cents. */
    public static int ACNT_BALANCE = 0;
}
