/*
 * Base for screen tests that start the real MainActivity under Robolectric against a
 * MockWebServer. Before each test, default answers are set per kind of call, the server URL goes
 * into AppConfig.SERVER_URL, and user u1 and location L1 are written to preferences and loaded;
 * the dispatcher records every request so tests can count them with sent(). Tests then open the
 * activity, call settle() so the server thread's answers reach the main looper, and read rows,
 * text and dialogs through the helpers; teardown destroys the last activity and stops the server.
 */
package com.evvolin.kiosoft2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.config.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Runs the real MainActivity against the test's own HTTP answers, one per kind of call (the last
 * segment of its path), for user u1 at location L1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public abstract class ScreenTestBase {
    /**
     * Two rooms; the status path uses roomIdTrue (R1, R2), not roomId.
     */
    protected static final String ROOMS = "{\"rooms\":[{\"roomId\":\"1\",\"roomIdTrue\":\"R1\",\"roomName\":\"North\"},"
            + "{\"roomId\":\"2\",\"roomIdTrue\":\"R2\",\"roomName\":\"South\"}]}";
    /**
     * Keyed by kind; tests replace entries while the dispatcher reads them on the server's thread,
     * hence the concurrent map.
     */
    protected final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * Written by the dispatcher on the server thread and read on the test thread.
     */
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    protected final MockWebServer server = new MockWebServer();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** Grid positions: 0 washers header, 1-3 W1 available, W2 in use, W3 out of order, 4 dryers header, 5 D1 in use, 6 D2. */
    protected static String status(String dataStatus, String w2Left) {
        // dataStatus "100" is the default; tests pass "404" to get a failed status, and w2Left
        // sets W2's remaining time while the other machines stay fixed.
        return "{\"data\":{\"data_status\":\"" + dataStatus + "\",\"wash_total\":3,\"wash_available\":1,"
                + "\"dryer_total\":2,\"dryer_available\":1,\"washers\":[" + machine("W1", "0", "0", "Available") + ","
                + machine("W2", "1", w2Left, "In use") + "," + machine("W3", "3", "0", "Door broken") + "],\"dryers\":["
                + machine("D1", "4", "1250", "In use") + "," + machine("D2", "0", "0", "Available") + "]}}";
    }

    /**
     * One machine entry with its label, status code, remaining time and status text, all as JSON
     * strings.
     */
    private static String machine(String label, String status, String left, String text) {
        return "{\"label_id\":\"" + label + "\",\"satus\":\"" + status + "\",\"left_time\":\"" + left
                + "\",\"status_text\":\"" + text + "\"}";
    }

    @Before
    public void startServer() throws IOException {
        // Defaults for every kind; a test overrides one with answer() or answers.put() before
        // opening the activity.
        answer("rooms", 200, ROOMS);
        answer("status", 200, status("100", "650"));
        answer("value-token", 200, "{\"token\":\"56000004D2\"}");
        answer("verify", 200, "{\"token\":\"s1\"}");
        answer("machine-updates", 200, "{}");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Recorded before answering, so sent() also counts calls whose connection is
                // dropped.
                requests.add(request);
                return answers.get(kind(request));
            }
        });
        server.start();
        // Points the app's calls at the mock server's root.
        AppConfig.SERVER_URL = server.url("/").toString();
        // commit() writes synchronously, so load() right after sees user u1 and location L1.
        MainApplication.getContext().getSharedPreferences(ConfigManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(ConfigManager.KEY_USER_ID, "u1").putString(ConfigManager.KEY_LOCATION_ID, "L1").commit();
        ConfigManager.load();
    }

    @After
    public void stopServer() throws IOException {
        // Only the activity last stored in controller is destroyed; tests that open a second one
        // destroy the first themselves.
        if (controller != null) {
            controller.destroy();
        }
        server.shutdown();
    }

    private static String kind(RecordedRequest request) {
        // Drops any query string, then keeps the last path segment, e.g.
        // "/locations/L1/rooms/R2/status?x=1" gives "status".
        String path = request.getPath().split("\\?")[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }

    protected void answer(String kind, int code, String body) {
        // Replaces any earlier answer for the same kind.
        answers.put(kind, new MockResponse().setResponseCode(code).setBody(body));
    }

    protected List<RecordedRequest> sent(String kind) {
        // Requests of one kind, in the order they arrived.
        return requests.stream().filter(r -> kind.equals(kind(r))).collect(Collectors.toList());
    }

    protected MainActivity open() throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    protected MainActivity openRoom(String roomId) throws InterruptedException {
        // Saved for location L1 and loaded into AppConfig before the activity is built, so it is
        // in place when the activity starts.
        ConfigManager.saveRoom("L1", roomId);
        ConfigManager.load();
        return open();
    }

    /** Lets the server's answers arrive on the main thread, until nothing more happens. */
    protected void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int quiet = 0;
        // At most 200 rounds of 50 ms, about ten seconds; it ends sooner after eight rounds in a
        // row in which the looper had nothing queued and no new request arrived.
        for (int i = 0; i < 200 && quiet < 8; i++) {
            int seen = requests.size();
            boolean busy = !looper.isIdle();
            looper.idle();
            // The sleep gives the server and network threads time to answer and post back to the
            // main looper.
            Thread.sleep(50);
            quiet = busy || seen != requests.size() ? 0 : quiet + 1;
        }
    }

    protected void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the active network and the network list are cleared so the activity finds no
        // connection either way.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).clearAllNetworks();
    }

    /** The latest dialog's "title|message". */
    protected static String dialog() {
        // Fails with a NullPointerException if no dialog has been shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        // A dialog with no message gives text such as "Room not found|".
        return title.getText() + "|" + message.getText();
    }

    protected View row(int position) {
        RecyclerView grid = activity.findViewById(R.id.room_satus_rv);
        // Fails with a NullPointerException if the position has no bound view holder.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
