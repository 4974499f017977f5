/*
 * Runs the real app once under Robolectric against a server and session taken from system
 * properties, then reports the room-status screen as text and as a PNG. The order matters: the
 * address and session go into AppConfig before MainActivity is built, because its requests read
 * AppConfig when they are made. The main looper is drained before anything is chosen or read,
 * because replies arrive as posted callbacks. The printing helpers only read views, AppConfig and
 * MainActivity.roomList, so they change nothing.
 */
package com.evvolin.kiosoft2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvolin.kiosoft2.RoomStatus.NotificationService;
import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.config.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start (README): Robolectric is the host. This does the host's part and no more: it points the
 * app at start.serverUrl (the stub server of stubs/), puts the session that the full app's sign-in
 * leaves where ConfigManager loads it (start.userId, start.locationId, start.sessionToken), opens
 * the real MainActivity, starts the NotificationService it asked for, chooses the room named
 * start.room if one is given, and prints what the screen shows. target/room-status.png is the
 * screen drawn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomStatusStart {

    @Test
    public void start() throws Exception {
        // WbApiModule rebuilds its client when SERVER_URL differs from the one it was built with,
        // so setting it here before any request is enough.
        AppConfig.SERVER_URL = System.getProperty("start.serverUrl", AppConfig.SERVER_URL);
        // commit() writes at once rather than in the background, so the ConfigManager.load() on
        // the next line sees these values. Robolectric created the application, and ran its load,
        // before this method began, which is why a second load is needed.
        MainApplication.getContext().getSharedPreferences(ConfigManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(ConfigManager.KEY_USER_ID, System.getProperty("start.userId", "1001"))
                .putString(ConfigManager.KEY_LOCATION_ID, System.getProperty("start.locationId", "L100"))
                .putString(ConfigManager.KEY_SESSION_TOKEN, System.getProperty("start.sessionToken", "sess-1001"))
                .commit();
        ConfigManager.load();

        // setup() takes the activity through create, start and resume, so whatever it requests on
        // showing is already queued.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Builds the service from the intent the activity itself started, then runs onCreate and
        // onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(NotificationService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        letAnswersArrive();
        // An empty name means "keep whatever room the app chose", and the selection step is
        // skipped.
        String room = System.getProperty("start.room", "");
        if (!room.isEmpty()) {
            Spinner spinner = activity.findViewById(R.id.re_room_sp);
            // Matches by room name; if two rooms share the name, the later one is selected last
            // and wins.
            for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
                if (room.equals(MainActivity.roomList.get(i).getRoomName())) {
                    spinner.setSelection(i);
                }
            }
            // Gives any requests that the new selection sets off time to answer before the screen
            // is read.
            letAnswersArrive();
        }
        print(activity, room);
        save(activity.getWindow().getDecorView(), "target/room-status.png");
    }

    /**
     * Thirty rounds of idle-then-sleep wait about 3 seconds in all. Each idle runs the callbacks
     * already posted to the main looper, and each sleep lets background network threads finish and
     * post more.
     */
    private static void letAnswersArrive() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /**
     * Prints the title, the rooms, any unknown room name, the grid rows, the balance, and any
     * showing dialog or toast to standard output.
     */
    private static void print(MainActivity activity, String room) {
        StringBuilder out = new StringBuilder("\n");
        out.append("Title: ").append(text(activity, R.id.actionbar_title)).append('\n');
        Spinner spinner = activity.findViewById(R.id.re_room_sp);
        // A visible spinner lists the rooms by index from MainActivity.roomList; otherwise the
        // room is shown as plain text.
        if (spinner.getVisibility() == View.VISIBLE) {
            out.append("Rooms:");
            for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
                out.append(" [").append(MainActivity.roomList.get(i).getRoomName()).append(']');
            }
            int selected = spinner.getSelectedItemPosition();
            out.append("\nSelected: ").append(selected < 0 ? "-" : MainActivity.roomList.get(selected).getRoomName()).append('\n');
        } else {
            out.append("Rooms: ").append(text(activity, R.id.re_room_tv)).append('\n');
        }
        // Notes a name that matches no room only when rooms did load, so an empty list is not
        // reported as a wrong name.
        if (!room.isEmpty() && !MainActivity.roomList.isEmpty()
                && MainActivity.roomList.stream().noneMatch(r -> room.equals(r.getRoomName()))) {
            out.append("(no room named \"").append(room).append("\")\n");
        }
        if (activity.findViewById(R.id.room_not_select).getVisibility() == View.VISIBLE) {
            out.append(text(activity, R.id.room_not_select)).append('\n');
        } else {
            RecyclerView grid = activity.findViewById(R.id.room_satus_rv);
            for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder row = grid.findViewHolderForAdapterPosition(i);
                // The RecyclerView returns no holder for a position that has not been laid out,
                // for example one below the 800dp-high screen.
                if (row == null) {
                    out.append("  (row ").append(i).append(" is off the screen)\n");
                } else if (row.itemView.findViewById(R.id.rs_ws_form) != null) {
                    out.append(text(row.itemView, R.id.rs_ws_form)).append(": ").append(text(row.itemView, R.id.rs_ws_available)).append('\n');
                } else {
                    // Pads the name to 12 characters and the status to 40 so the columns line up.
                    // The time left is included only while it is visible.
                    out.append(String.format("  %-12s %-40s %s%n", text(row.itemView, R.id.rs_ws_name),
                            text(row.itemView, R.id.rs_ws_status), shown(row.itemView, R.id.rs_ws_lefttime)));
                }
            }
        }
        out.append("Balance from the value token: ").append(AppConfig.ACNT_BALANCE).append(" cents\n");
        // The latest dialog may already have been dismissed, so it is printed only while it is
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog: ").append(shown(dialog.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle))
                    .append(" | ").append(shown(dialog.getWindow().getDecorView(), android.R.id.message)).append('\n');
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.println(out);
    }

    private static String text(MainActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Gives "" for a view that is missing or not visible, unlike text(), which expects the view to
     * exist.
     */
    private static String shown(View view, int id) {
        View v = view.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }

    private static void save(View screen, String path) throws Exception {
        // The decor view's size follows the w360dp-h800dp qualifiers. The view draws itself into
        // an ARGB bitmap that is then written as PNG at quality 100.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream file = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("Screen saved to " + path);
    }
}
