/*
 * Starts MainActivity and checks two things: that the launch page is loaded, and that every plugin
 * listed in config.xml resolves through the plugin manager to an instance of the class it
 * declares, including the five plugins the app uses.
 */
package com.evtavio.zouke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsTheLaunchPageAndReachesEveryPluginOfConfigXml() {
        CordovaPage page = new CordovaPage();
        assertEquals("https://localhost/index.html", shadowOf((WebView) page.appView.getView()).getLastLoadedUrl());

        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(page.controller.get());
        List<String> reached = new ArrayList<>();
        for (PluginEntry entry : config.getPluginEntries()) {
            // getPlugin creates a plugin that is not loaded yet, so this reaches every entry and
            // not only those loaded at startup.
            assertEquals(entry.pluginClass, page.appView.getPluginManager().getPlugin(entry.service).getClass().getName());
            reached.add(entry.service);
        }
        // The failure message lists the services reached, which shows which of the five is absent.
        assertTrue(reached.toString(), reached.containsAll(List.of("ChatMsg", "TmLocation", "WxVoice", "WeiXin", "PushPlugin")));
        page.close();
    }
}
