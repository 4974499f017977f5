/*
 * Exercises the room status grid adapter and the machine subscriptions the bell buttons save per
 * user. Tests stop the adapter's own timer with destroy() and run its MyTask ticks by hand, tap
 * rows and bells, read saved bookings through SpUtils for user u1, and drive NotificationService
 * with Robolectric's service controller.
 */
package com.evvolin.kiosoft2.RoomStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvolin.kiosoft2.R;
import com.evvolin.kiosoft2.ScreenTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MachineGridTest extends ScreenTestBase {

    /**
     * The adapter bound to the room status grid.
     */
    private NewCountDownTimerAdapter adapter() {
        return (NewCountDownTimerAdapter) ((RecyclerView) activity.findViewById(R.id.room_satus_rv)).getAdapter();
    }

    /** Runs countdown ticks by hand (the adapter's own timer stopped) until the count of status calls or the dialog changes. */
    private void tickUntilChanged(NewCountDownTimerAdapter adapter) throws InterruptedException {
        // Stops after at most four ticks, or earlier once a status call is sent or any dialog
        // appears.
        int calls = sent("status").size();
        for (int i = 0; i < 4 && calls == sent("status").size() && ShadowDialog.getLatestDialog() == null; i++) {
            // MyTask is an inner class, so each tick builds a fresh instance tied to this adapter.
            adapter.new MyTask().run();
            settle();
        }
    }

    private void tapBell(int position) {
        row(position).findViewById(R.id.rs_ws_sub).performClick();
    }

    /**
     * Resource id of the bell icon's background, which switches between the open and close images.
     */
    private int bell(int position) {
        return shadowOf(((ImageView) row(position).findViewById(R.id.ic_noti_rs_ws)).getBackground()).getCreatedFromResId();
    }

    /**
     * Bookings saved under user u1.
     */
    private WashStatusBySave bookings() {
        return SpUtils.getWashStatusBySave(activity, "u1");
    }

    @Test
    public void countdownReloadsAtZeroOnlineAndMarksOutOfOrderOffline() throws Exception {
        // W2 gets a small left time so a few ticks bring it to zero.
        answer("status", 200, status("100", "80"));
        openRoom("R1");
        NewCountDownTimerAdapter adapter = adapter();
        // Stops the adapter's own timer so only hand-run ticks advance the countdown.
        adapter.destroy();
        adapter.new MyTask().run();
        settle();
        assertEquals("1 min left", text(row(2), R.id.rs_ws_lefttime));
        tickUntilChanged(adapter);
        // Reaching zero while online reloads the room: one status call from opening plus one from
        // the countdown.
        assertEquals(2, sent("status").size());

        // Stopped again so that only the hand-run ticks below advance the countdown.
        adapter.destroy();
        goOffline();
        tickUntilChanged(adapter);
        assertEquals("No connection|Please check your internet connection.", dialog());
        // Offline, reaching zero shows the no connection dialog and marks W2 out of order instead
        // of reloading.
        assertEquals("Out of order", text(row(2), R.id.rs_ws_status));
        assertEquals(2, sent("status").size());
    }

    @Test
    public void bellSubscribesAndUnsubscribes() throws Exception {
        openRoom("R1");
        // Row 2 is W2, which is in use.
        tapBell(2);
        assertEquals(R.mipmap.ic_noti_close, bell(2));
        assertEquals("You will be notified when this machine finishes.", ShadowToast.getTextOfLatestToast());
        WashStatus booking = bookings().getWashStatusList().get(0);
        // The custom id joins location, room and machine label with underscores.
        assertEquals("L1_R1_W2", booking.getCustomId());
        assertTrue(booking.getBook());

        // A second tap cancels; the entry stays in the list with book set to false.
        tapBell(2);
        assertEquals(R.mipmap.ic_noti_open, bell(2));
        assertEquals("Notification cancelled.", ShadowToast.getTextOfLatestToast());
        assertFalse(bookings().getWashStatusList().get(0).getBook());
    }

    @Test
    public void bookingsComeBackExpiredOnesDropAndASixthIsRefused() throws Exception {
        long now = System.currentTimeMillis();
        List<WashStatus> saved = new ArrayList<>();
        // W1's end time lies one second in the past, D1's a minute ahead, and four more bookings
        // for room R9 lie ten minutes ahead.
        saved.add(new WashStatus("W1", 0L, true, "L1_R1_W1", now - 1000, "", "R1"));
        saved.add(new WashStatus("D1", 0L, true, "L1_R1_D1", now + 60000, "", "R1"));
        for (int i = 0; i < 4; i++) {
            saved.add(new WashStatus("X" + i, 0L, true, "L1_R9_X" + i, now + 600000, "", "R9"));
        }
        WashStatusBySave save = new WashStatusBySave();
        save.setWashStatusList(saved);
        SpUtils.putWashStatusBySave(RuntimeEnvironment.getApplication(), save, "u1");
        openRoom("R1");
        // Row 5 is D1, whose booking is still live, so its bell shows as subscribed.
        assertEquals(R.mipmap.ic_noti_close, bell(5));
        // The expired W1 booking is switched off rather than removed.
        assertFalse(bookings().getWashStatusList().get(0).getBook());

        tapBell(2);
        // D1 plus the four R9 bookings make five live ones, so W2 would be a sixth and is refused;
        // the list keeps its six entries.
        assertEquals("You can subscribe to up to five machines at a time.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.ic_noti_open, bell(2));
        assertEquals(6, bookings().getWashStatusList().size());
    }

    @Test
    public void serviceNotifiesAtTheEndOfASubscribedMachineOnly() throws Exception {
        openRoom("R1");
        // Builds the service from the intent the activity started when it opened.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        tapBell(2);
        // D1 is subscribed and then cancelled by the second tap, leaving only W2 subscribed.
        tapBell(5);
        tapBell(5);
        // Advances the main looper far enough for W2 to finish; D1, no longer subscribed, must not
        // produce a notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1300));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Machine #W2 has finished.", shadowOf(shown.get(0)).getContentText().toString());
        service.destroy();
    }

    @Test
    public void tappingAnOutOfOrderMachineShowsItsStatus() throws Exception {
        openRoom("R1");
        // W2 is in use, so tapping it shows no dialog.
        row(2).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        // W3 is out of order; its status text becomes the dialog title with an empty message.
        row(3).performClick();
        assertEquals("Door broken|", dialog());
    }
}
