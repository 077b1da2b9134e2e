/*
 * Tests PushService end to end with a real page and the push server. Every test starts with
 * ChatMsg logged in and the page registered for pushes, then has the server relay chat messages. A
 * push while the page is in front goes straight to the registered callback. In the background the
 * push becomes a notification, and tapping it later delivers that payload. Boot and connectivity
 * broadcasts start the service, or start nothing when there is no network.
 */
package com.plugin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.evtavio.zouke.CordovaPage;
import com.evtavio.zouke.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PushHost push;
    private CordovaPage page;
    private String register;

    @Before
    public void start() throws Exception {
        // A fixed ANDROID_ID makes the login's uuid predictable; the boot test checks it as its
        // md5.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        push = new PushHost();
        page = new CordovaPage();
        // The ChatMsg login starts the push service, and runStartedServices then runs it and waits
        // for its login.
        page.exec("ChatMsg", "login", "[{\"token\":\"tk-push\"}]");
        push.runStartedServices();
        register = page.exec("PushPlugin", "register", "[]");
        // Runs the REGISTER start that the plugin sent.
        push.runStartedServices();
    }

    @After
    public void stop() throws Exception {
        page.close();
        push.close();
    }

    private void relay(String alert) throws Exception {
        // ruid 0 is the id these relays address to this user and suid 7 names the sender; the
        // relay must report success.
        assertTrue(push.server.relay(new JSONObject().put("ruid", "0").put("suid", "7").put("task", "chat").put("alert", alert)));
    }

    /** A push while the app is in the background; returns the notification it adds. */
    private Notification notified(String alert) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts the notifications before the push, then waits up to 10 s for the count to grow by
        // one.
        int shown = shadowOf(manager).size();
        relay(alert);
        for (int i = 0; i < 200 && shadowOf(manager).size() == shown; i++) {
            Thread.sleep(50);
        }
        assertEquals(shown + 1, shadowOf(manager).size());
        // Fetched by id shown + 1, so the service's notification ids are expected to run 1, 2, 3
        // in the order they appear.
        return shadowOf(manager).getNotification(shown + 1);
    }

    private JSONObject pageGot(CordovaPage page, String callbackId, int n) throws Exception {
        return new JSONObject(page.awaitReply(callbackId, n).substring(1));
    }

    @Test
    public void aPushInFrontReachesTheRegisteredPage() throws Exception {
        relay("在吗");
        JSONObject got = pageGot(page, register, 0);
        assertEquals("在吗", got.getString("alert"));
        assertEquals("7", got.getString("suid"));
        // foreground 1 marks a push delivered while the page was in front.
        assertEquals("1", got.getString("foreground"));
    }

    @Test
    public void aPushInTheBackgroundIsNotifiedAndATapDeliversItInFront() throws Exception {
        // Pausing puts the plugin in the background, so the pushes become notifications.
        page.controller.pause();
        Notification notification = notified("后台消息");
        Notification second = notified("第二条");
        assertEquals("后台消息", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // While in the background, the page received nothing.
        assertTrue(page.replies(register).isEmpty());

        // each notification carries its own payload
        second.contentIntent.send();
        // The tap reaches the service as a start intent; running it delivers the tapped payload
        // and opens MainActivity.
        push.runStartedServices();
        JSONObject got = pageGot(page, register, 0);
        assertEquals("notify", got.getString("type"));
        // The second notification's text arrives, not the first's.
        assertEquals("第二条", got.getString("alert"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapWhileTheAppIsNotRunningLaunchesItAndTheRegisterRelaysItOnce() throws Exception {
        page.controller.pause();
        Notification notification = notified("启动消息");
        notified("另一条");
        // Destroying the page clears the plugin's web view, so the app counts as not running.
        page.controller.stop().destroy();

        // the older one is tapped, and a push comes before the page registers
        notification.contentIntent.send();
        push.runStartedServices();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // With no page registered, this push is also notified, and it is not what register later
        // delivers.
        notified("注册前");

        page = new CordovaPage();
        String registered = page.exec("PushPlugin", "register", "[]");
        push.runStartedServices();
        JSONObject got = pageGot(page, registered, 0);
        assertEquals("notify", got.getString("type"));
        // The older, tapped payload is the one delivered, not the pushes that came after it.
        assertEquals("启动消息", got.getString("alert"));

        String again = page.exec("PushPlugin", "register", "[]");
        push.runStartedServices();
        // The held payload is relayed only once: the first call keeps its single reply and the
        // second register gets none.
        assertEquals(1, page.replies(registered).size());
        assertTrue(page.replies(again).isEmpty());
    }

    @Test
    public void aBootWithANetworkLogsInAgainAndOfflineNothingStarts() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot broadcast starts the service, and its login carries the token saved by the
        // ChatMsg login.
        JSONObject login = push.runStartedServices();
        assertEquals("tk-push", login.getString("app_token"));
        // registering stored this device's uuid
        assertEquals(PushService.md5("device-1"), login.getString("uuid"));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the connectivity broadcast starts no service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
