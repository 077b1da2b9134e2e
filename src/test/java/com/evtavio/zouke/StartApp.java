/*
 * Prints, without asserting anything, the launch URL and the plugin entries of a freshly started
 * app, then closes the activity.
 */
package com.evtavio.zouke;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints the launch URL it loaded and the
 * plugins it registered: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        CordovaPage page = new CordovaPage();
        System.out.println("launch URL: " + shadowOf((WebView) page.appView.getView()).getLastLoadedUrl());
        for (PluginEntry plugin : page.appView.getPluginManager().getPluginEntries()) {
            System.out.println("plugin: " + plugin.service + " -> " + plugin.pluginClass);
        }
        // close runs pause, stop and destroy so the plugins see the app end.
        page.close();
    }
}
