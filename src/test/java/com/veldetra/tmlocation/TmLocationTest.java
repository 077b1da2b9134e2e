/*
 * Tests TmLocation's getCurrentPosition against Robolectric's LocationManager. With a last known
 * fix the call replies its coordinates and code 0; without one it fails with code 2. In both cases
 * the plugin stops listening, which the test checks by counting its log lines after 12 s of looper
 * time. stop and an unknown action are checked as well.
 */
package com.veldetra.tmlocation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.evtavio.zouke.CordovaPage;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TmLocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CordovaPage page;

    @Before
    public void start() {
        // The fine location permission is granted before the page starts, so the plugin may read
        // locations.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page = new CordovaPage();
    }

    @After
    public void stop() {
        page.close();
    }

    @Test
    public void aFixRepliesItsCoordinates() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setTime(System.currentTimeMillis());
        // The fix is set before the calls, so the plugin finds it as the last known GPS location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // asked twice before a fix: one listener answers
        page.exec("TmLocation", "getCurrentPosition", "[]");
        String reply = page.awaitReply(page.exec("TmLocation", "getCurrentPosition", "[]"), 0);
        assertEquals('S', reply.charAt(0));
        JSONObject position = new JSONObject(reply.substring(1));
        assertEquals(31.23, position.getJSONObject("coords").getDouble("latitude"), 1e-9);
        assertEquals(121.47, position.getJSONObject("coords").getDouble("longitude"), 1e-9);
        assertEquals(0, position.getInt("code"));
        // one fix: the updates stopped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // Exactly one TmLocationPlugin log line after 12 s shows that no further fix was handled.
        assertEquals(1, ShadowLog.getLogsForTag("TmLocationPlugin").size());
    }

    @Test
    public void withoutAFixTheReplyIsAnErrorWithItsCodeAndTheUpdatesStop() throws Exception {
        String reply = page.awaitReply(page.exec("TmLocation", "getCurrentPosition", "[]"), 0);
        assertEquals('F', reply.charAt(0));
        // Code 2 is the error the plugin replies when it has no fix.
        assertEquals(2, new JSONObject(reply.substring(1)).getInt("code"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // A fix that appears after the failed call must log nothing over 12 s, because the
        // listener is already gone.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(0, ShadowLog.getLogsForTag("TmLocationPlugin").size());
    }

    @Test
    public void stopReplies200AndAnotherActionIsInvalid() throws Exception {
        // Sn200 is a success carrying the number 200.
        assertEquals("Sn200", page.awaitReply(page.exec("TmLocation", "stop", "[]"), 0));
        // Fs followed by Cordova's INVALID_ACTION string is the reply when the plugin refuses an
        // action.
        assertEquals("FsINVALID_ACTION", page.awaitReply(page.exec("TmLocation", "where", "[]"), 0));
    }
}
