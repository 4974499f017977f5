/*
 * Drives MainActivity end to end through ScreenTestBase's recorded HTTP answers and checks what
 * the screen shows and stores. Each test opens the activity, sometimes with a saved room, lets
 * responses arrive with settle(), then inspects the room spinner, the machine grid rows, dialogs,
 * toasts and AppConfig fields, and counts requests by kind with sent(). Several tests destroy one
 * activity and open a second within the same test, so saved preferences carry over while the HTTP
 * answers are swapped in between.
 */
package com.evvolin.kiosoft2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvolin.kiosoft2.RoomStatus.NotificationService;
import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.config.ConfigManager;
import com.evvolin.kiosoft2.utils.Utils;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

public class MainActivityTest extends ScreenTestBase {

    /**
     * The room picker; its adapter holds the rooms from the rooms answer.
     */
    private Spinner spinner() {
        return activity.findViewById(R.id.re_room_sp);
    }

    /**
     * Path of the most recent status request; needs at least one, since an empty list makes
     * get(-1) throw.
     */
    private String lastStatusPath() {
        List<okhttp3.mockwebserver.RecordedRequest> calls = sent("status");
        return calls.get(calls.size() - 1).getPath();
    }

    @Test
    public void opensFrameAndRestoresTheSavedRoom() throws Exception {
        // R2 is the second room in ROOMS, so the spinner should land on position 1 and the status
        // call should use its roomIdTrue value rather than its roomId "2".
        openRoom("R2");
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_roomstatus).isChecked());
        assertEquals("Room Status", ((TextView) activity.findViewById(R.id.actionbar_title)).getText().toString());
        assertEquals(NotificationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The adapter shows only the two fetched rooms, while roomList also holds a placeholder
        // entry at index 2.
        assertEquals(2, spinner().getAdapter().getCount());
        assertEquals("select your room", MainActivity.roomList.get(2).getRoomName());
        assertEquals(1, spinner().getSelectedItemPosition());
        assertEquals("/locations/L1/rooms/R2/status", lastStatusPath());
        // Row 0 is the washers header; status() reports wash_available 1 of wash_total 3.
        assertEquals("1 of 3 available", text(row(0), R.id.rs_ws_available));
        // the title bar's button leaves the screen
        activity.findViewById(R.id.actionbar_menu_icon).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSavedRoomThatIsGoneLeavesNoRoomSelected() throws Exception {
        // with accessibility on, the spinner reports the callback's own selection of the placeholder
        shadowOf((AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        // R9 does not appear in ROOMS, so no room matches the saved id.
        openRoom("R9");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.room_not_select).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        // The saved id is kept as it is even though it matched nothing, and no status call is
        // made.
        assertEquals("R9", AppConfig.USER_ROOM);
        assertEquals(0, sent("status").size());
    }

    @Test
    public void choosingARoomLoadsItsGridAndIsSavedOnLeaving() throws Exception {
        // No room has been saved for L1 in this test, so the placeholder is selected.
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.room_not_select).getVisibility());
        // Position 2 is the placeholder's index in roomList, one past the adapter's two rooms.
        assertEquals(2, spinner().getSelectedItemPosition());
        assertEquals(0, sent("status").size());

        // Selecting the first room stores its roomIdTrue and its spinner position, then loads its
        // status.
        spinner().setSelection(0);
        settle();
        assertEquals("R1", AppConfig.USER_ROOM);
        assertEquals(0, AppConfig.ROOM_NUM);
        assertEquals("/locations/L1/rooms/R1/status", lastStatusPath());
        assertEquals("Washers", text(row(0), R.id.rs_ws_form));
        assertEquals("1 of 3 available", text(row(0), R.id.rs_ws_available));
        // Rows follow the layout noted at ScreenTestBase.status(): row 2 is W2 in use, row 3 is W3
        // with status text "Door broken", row 6 is D2.
        assertEquals("Washer #W2", text(row(2), R.id.rs_ws_name));
        assertEquals("In use", text(row(2), R.id.rs_ws_status));
        // The left time text is derived from W2's left_time in the default status answer.
        assertEquals("11 min left", text(row(2), R.id.rs_ws_lefttime));
        assertEquals(R.drawable.ic_washer_inuse, icon(row(2)));
        assertEquals("Door broken", text(row(3), R.id.rs_ws_status));
        assertEquals(R.drawable.ic_washer_out, icon(row(3)));
        assertEquals("Dryers", text(row(4), R.id.rs_ws_form));
        assertEquals("1 of 2 available", text(row(4), R.id.rs_ws_available));
        assertEquals("Available", text(row(6), R.id.rs_ws_status));
        assertEquals(R.drawable.ic_dryer_avail, icon(row(6)));

        // Pausing saves the room; clearing the in-memory value and reloading from preferences
        // proves it reached storage.
        controller.pause();
        AppConfig.USER_ROOM = "";
        ConfigManager.load();
        assertEquals("R1", AppConfig.USER_ROOM);
    }

    /**
     * Resource id the row's icon drawable was created from, so tests can compare it with
     * R.drawable constants.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.rs_ws_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pullingDownReloadsTheRoom() throws Exception {
        openRoom("R1");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.roomstatus_content);
        // SwipeRefreshLayout has no public call that fires its listener, so the test reads the
        // private field and invokes onRefresh directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set first so the assertion below shows the activity turns it off after
        // reloading.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        settle();
        // One status call from opening plus one from the refresh.
        assertEquals(2, sent("status").size());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void locationWithoutRoomsShowsALabel() throws Exception {
        // An empty rooms array leaves nothing for the spinner to show.
        answer("rooms", 200, "{\"rooms\":[]}");
        open();
        TextView label = activity.findViewById(R.id.re_room_tv);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(View.GONE, spinner().getVisibility());
        label.performClick();
        // The dialog has a title and an empty message, hence nothing after the bar.
        assertEquals("Room not found|", dialog());
    }

    @Test
    public void failedLocationCallsShowDialogs() throws Exception {
        // A 404 with a JSON body: the dialog's message is taken from the body's message field.
        answer("rooms", 404, "{\"message\":\"No such location\"}");
        open();
        assertEquals("Location not found|No such location", dialog());
        // The first activity is destroyed here because teardown only destroys the one last stored
        // in controller.
        controller.destroy();

        // Dropping the connection at once makes the call fail without any HTTP response, giving
        // the generic server error dialog.
        answers.put("rooms", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        open();
        assertEquals("Server error|The server could not be reached. Please try again.", dialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.room_not_select).getVisibility());
    }

    @Test
    public void failedStatusCallsShowDialogs() throws Exception {
        // An HTTP 200 whose data_status is "404" is still treated as a failure, shown with an
        // empty title.
        answer("status", 200, status("404", "650"));
        openRoom("R1");
        assertEquals("|Room not found.", dialog());
        controller.destroy();

        answer("status", 500, "Try again later");
        // Room R1 saved above is still in preferences, so open() loads its status again; a 500
        // with a plain text body shows that text as the message.
        open();
        assertEquals("|Try again later", dialog());
    }

    @Test
    public void expiredSessionLogsOut() throws Exception {
        // With a session token present, a 401 on the rooms call is handled as an expired session.
        AppConfig.TOKEN_LIST = "s1";
        answer("rooms", 401, "{}");
        open();
        assertTrue(activity.isFinishing());
        assertEquals("Your session has expired. Please sign in again.", ShadowToast.getTextOfLatestToast());
        // Reloading from preferences shows the user id and token were cleared in storage, not only
        // in memory.
        ConfigManager.load();
        assertEquals("", AppConfig.USER_ID);
        assertEquals("", AppConfig.TOKEN_LIST);
    }

    @Test
    public void noNetworkAsksToCheckTheConnection() throws Exception {
        // A room is saved so that, were the activity online, resuming would request its status.
        ConfigManager.saveRoom("L1", "R1");
        ConfigManager.load();
        // Only create() runs here, because goOffline() needs an activity to reach the connectivity
        // service and must take effect before start and resume.
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        goOffline();
        controller.start().resume();
        settle();
        assertEquals("No connection|Please check your internet connection.", dialog());
        assertEquals(0, sent("status").size());
    }

    @Test
    public void resumeFetchesAValueTokenAndDecodesItsBalance() throws Exception {
        open();
        assertEquals(1, sent("value-token").size());
        // Worked example: bytes 56 00 00 04 D2; bytes one to four read big-endian give 0x000004D2,
        // which is 1234.
        assertEquals("56000004D2", AppConfig.VALUE_TOKEN);
        assertEquals(1234, AppConfig.ACNT_BALANCE);
    }

    @Test
    public void withoutAFreshTokenTheCachedOneIsUsed() throws Exception {
        // A cached token is set beforehand, and the fresh fetch below fails with 500.
        AppConfig.VALUE_TOKEN = "5600000064";
        answer("value-token", 500, "{}");
        open();
        // The cached token's bytes one to four, 0x00000064, give 100.
        assertEquals(100, AppConfig.ACNT_BALANCE);

        controller.pause();
        goOffline();
        controller.resume();
        settle();
        // Offline, the second resume makes no value-token request, so the count stays at one and
        // mToken still holds the cached bytes.
        assertEquals(1, sent("value-token").size());
        assertArrayEquals(new byte[]{0x56, 0, 0, 0, 0x64}, activity.mToken);
    }

    @Test
    public void aFailedSessionCheckIsTriedAgainOnTheNextResume() throws Exception {
        // With a session token present, the activity verifies the session before any value-token
        // fetch.
        AppConfig.TOKEN_LIST = "s1";
        // The first verify fails at the socket, so no value-token request follows it.
        answers.put("verify", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        open();
        answer("verify", 200, "{\"token\":\"s1\"}");
        controller.pause().resume();
        settle();
        // The single value-token request comes from the second resume, after verify succeeds.
        assertEquals(1, sent("value-token").size());
    }

    @Test
    public void verifiedSessionSendsQueuedUpdatesOneByOne() throws Exception {
        AppConfig.TOKEN_LIST = "s1";
        // Queued updates are stored as a JSON map from machine id to a list of entries; W2's empty
        // list contributes nothing, so three requests are expected.
        Utils.writeStringToFile("{\"W1\":[\"UPDATE-aa\",\"UPDATE-bb\"],\"W2\":[],\"W3\":[\"UPDATE-cc\"]}");
        open();
        assertEquals("Bearer s1", sent("verify").get(0).getHeader("Authorization"));
        // Each entry is sent as the form body "token=" plus the part after "UPDATE-", e.g.
        // "UPDATE-aa" becomes "token=aa".
        List<String> updates = sent("machine-updates").stream().map(r -> r.getBody().readUtf8()).collect(Collectors.toList());
        assertEquals(3, updates.size());
        // Entries for one machine go out in list order; the order across machines is not checked.
        assertTrue(updates.indexOf("token=aa") < updates.indexOf("token=bb"));
        assertTrue(updates.contains("token=cc"));
        // The queue file is left as an empty map once all updates are sent.
        assertEquals("{}", Utils.readStringFromFile());
        assertEquals(1, sent("value-token").size());
    }

    @Test
    public void connectivityChangeReloadsOrWarns() throws Exception {
        openRoom("R1");
        // While online, the connectivity broadcast reloads the current room's status, making two
        // calls in all.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(2, sent("status").size());

        goOffline();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals("No connection|Please check your internet connection.", dialog());
    }

    @Test
    public void backClosesTheOpenDrawerBeforeLeaving() throws Exception {
        open();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation so the drawer is fully open before back is pressed.
        drawer.openDrawer(GravityCompat.START, false);
        // The first back press only starts closing the drawer.
        activity.onBackPressed();
        for (int i = 0; i < 50; i++) { // the drawer slides shut as it is drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        // Closing the drawer did not finish the activity; only the second back press, with the
        // drawer shut, does.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
