/*
 * Cordova host activity: after the base setup in super.onCreate, it loads the configured launch
 * URL into the web view.
 */
package com.evtavio.zouke;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        loadUrl(launchUrl);
    }
}
