/*
 * Drives the app's Cordova bridge from tests. The constructor starts MainActivity and reaches its
 * web view and reply queue by reflection. exec hands calls to the plugin manager under fresh
 * callback ids. replies drains the queue into a map that is kept across calls, so each reply can
 * be read any number of times.
 */
package com.evtavio.zouke;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the page: starts MainActivity under Robolectric and calls plugins through the plugin
 * manager as cordova.exec does, reading their replies from the native-to-JS queue.
 */
public class CordovaPage {
    public final ActivityController<MainActivity> controller;
    public final CordovaWebView appView;
    private final NativeToJsMessageQueue queue;
    private final Map<String, List<String>> replies = new HashMap<>();
    private int nextId = 0;

    public CordovaPage() {
        // setup() runs the activity through create, start and resume before the fields are read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        appView = ReflectionHelpers.getField(controller.get(), "appView");
        queue = ReflectionHelpers.getField(appView, "nativeToJsMessageQueue");
        // the bridge mode cordova.js would pick; mode 0 keeps the results for popAndEncode
        queue.setBridgeMode(0);
    }

    /** cordova.exec(ok, fail, service, action, args); returns the call's callback id. */
    public String exec(String service, String action, String args) {
        // The service name plus a counter, such as ChatMsg1 and then ChatMsg2, keeps every call's
        // replies apart.
        String callbackId = service + ++nextId;
        appView.getPluginManager().exec(service, action, callbackId, args);
        return callbackId;
    }

    /**
     * The call's replies so far, each "S" (success) or "F" (error) and its payload: a JSON text,
     * s and a string, or n and a number.
     */
    public List<String> replies(String callbackId) {
        // Runs the main looper's pending tasks first so that results posted to it reach the queue.
        shadowOf(Looper.getMainLooper()).idle();
        String packed;
        while ((packed = queue.popAndEncode(false)) != null) {
            // Each packed message is its length, a space and then the text, so "5 hello" moves at
            // to 7; a '*' ends the messages of that batch.
            for (int at = 0; at < packed.length() && packed.charAt(at) != '*';) {
                int space = packed.indexOf(' ', at);
                at = space + 1 + Integer.parseInt(packed.substring(at, space));
                // The text splits into a status part starting with S or F, the callback id and the
                // payload; a text with fewer parts carries no payload and is skipped.
                String[] message = packed.substring(space + 1, at).split(" ", 3);
                if (message.length == 3) {
                    replies.computeIfAbsent(message[1], id -> new ArrayList<>()).add(message[0].charAt(0) + message[2]);
                }
            }
        }
        return replies.getOrDefault(callbackId, new ArrayList<>());
    }

    /** Waits up to 10 s for the call's reply number n, from 0. */
    public String awaitReply(String callbackId, int n) throws InterruptedException {
        // 200 tries of 50 ms make the 10 s; if the reply still has not come, get throws.
        for (int i = 0; i < 200 && replies(callbackId).size() <= n; i++) {
            Thread.sleep(50);
        }
        return replies(callbackId).get(n);
    }

    public void close() {
        controller.pause().stop().destroy();
    }
}
