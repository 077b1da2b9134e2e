/*
 * Lets tests run PushService as Android would. It starts a PushServer on a free loopback port and
 * publishes that port as a system property. On demand it turns each intent the app passed to
 * startService into a start command on a single service instance, and it waits for the logins
 * these cause.
 */
package com.plugin.push;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import pushserver.PushServer;

/**
 * Plays Android's part for PushService: runs each service start that the app made on one
 * service, with the push server stand-in on a loopback port that the setting points at.
 */
public class PushHost implements Closeable {
    public final PushServer server;
    private ServiceController<PushService> service;

    public PushHost() throws IOException {
        // Port 0 lets the system choose a free port, which getPort reads back.
        server = new PushServer(0).start();
        System.setProperty("push.server.port", String.valueOf(server.getPort()));
    }

    /**
     * Runs the started intents; where one makes a new client, waits for its login and returns
     * the last such login.
     */
    public JSONObject runStartedServices() throws Exception {
        JSONObject login = null;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                // The first intent creates the service, and creating it starts a client whose
                // login is awaited; that same intent still runs as a start command below.
                service = Robolectric.buildService(PushService.class, intent).create();
                login = nextReceived(true);
            }
            TCPClientBase client = service.get().mytcpclient;
            service.withIntent(intent).startCommand(0, 0);
            // A different client object means a new connection, which logs in again.
            if (client != service.get().mytcpclient) {
                login = nextReceived(true);
            }
        }
        return login;
    }

    /** The next JSON that reached the server that is, or with false is not, a login. */
    public JSONObject nextReceived(boolean login) throws InterruptedException {
        JSONObject json;
        do {
            // Each JSON gets up to 10 s to arrive. Those of the other kind are skipped until one
            // matches, a login being a JSON whose task is c_login.
            json = server.received().poll(10, TimeUnit.SECONDS);
            assertNotNull("nothing more reached the push server", json);
        } while ("c_login".equals(json.optString("task")) != login);
        return json;
    }

    public PushService service() {
        return service.get();
    }

    @Override
    public void close() throws IOException {
        if (service != null) {
            service.destroy();
        }
        server.close();
    }
}
