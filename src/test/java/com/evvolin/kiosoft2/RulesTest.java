/*
 * Checks helpers without opening the screen: reading a balance from value-token bytes, turning hex
 * text into bytes, pulling an error message out of an HTTP response, and the per-location room
 * that ConfigManager saves and restores.
 */
package com.evvolin.kiosoft2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.config.ConfigManager;
import com.evvolin.kiosoft2.utils.ByteUtils;
import com.evvolin.kiosoft2.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

/** The value token, error message and saved room rules that the screen relies on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void balanceIsReadFromAValueTokenOnly() {
        // Seven bytes: 56, then 00 01 02 03, then two trailing bytes that are ignored.
        byte[] token = ByteUtils.hexStringToByteArray("5600010203" + "7531");
        // false reads bytes one to four big-endian, giving 0x00010203; true reads them in reverse
        // order, giving 0x03020100.
        assertEquals(0x00010203, Utils.getBalanceFromValue(token, false));
        assertEquals(0x03020100, Utils.getBalanceFromValue(token, true));
        // Fewer than five bytes, or a first byte other than 0x56, gives a balance of zero.
        assertEquals(0, Utils.getBalanceFromValue(ByteUtils.hexStringToByteArray("56000102"), false));
        assertEquals(0, Utils.getBalanceFromValue(ByteUtils.hexStringToByteArray("5700010203"), false));
    }

    @Test
    public void badHexGivesNoBytes() {
        // Upper and lower case hex digits both parse.
        assertArrayEquals(new byte[]{0x56, (byte) 0xff}, ByteUtils.hexStringToByteArray("56fF"));
        // An odd digit count, a non-hex character or null each yield an empty array rather than an
        // exception.
        assertEquals(0, ByteUtils.hexStringToByteArray("56f").length);
        assertEquals(0, ByteUtils.hexStringToByteArray("56zz").length);
        assertEquals(0, ByteUtils.hexStringToByteArray(null).length);
    }

    @Test
    public void errorMessageComesFromAFailedResponsesBody() {
        MediaType json = MediaType.get("application/json");
        // A JSON body's message field is used, a body that is not JSON is returned as it stands,
        // and a successful response gives an empty string.
        assertEquals("Room closed", Utils.getErrorFromResponse(Response.error(500, ResponseBody.create(json, "{\"message\":\"Room closed\"}"))));
        assertEquals("Busy", Utils.getErrorFromResponse(Response.error(503, ResponseBody.create(json, "Busy"))));
        assertEquals("", Utils.getErrorFromResponse(Response.success("ok")));
    }

    @Test
    public void theRoomSavedAtTheUsersLocationIsRestored() {
        // Rooms are saved per location, so L1 and L2 each keep their own.
        ConfigManager.saveRoom("L1", "R1");
        ConfigManager.saveRoom("L2", "R7");
        MainApplication.getContext().getSharedPreferences(ConfigManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(ConfigManager.KEY_LOCATION_ID, "L2").commit();
        ConfigManager.load();
        assertEquals("R7", AppConfig.USER_ROOM);
        MainApplication.getContext().getSharedPreferences(ConfigManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(ConfigManager.KEY_LOCATION_ID, "L3").commit();
        ConfigManager.load();
        assertEquals("", AppConfig.USER_ROOM);
    }
}
