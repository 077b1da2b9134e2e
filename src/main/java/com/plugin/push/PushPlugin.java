/*
 * Links the push service and the web page through static state. register keeps the page's callback
 * open and starts PushService, and sendJavascript later delivers each JSON to that callback. The
 * lifecycle hooks record whether the web view exists and whether it is in front. Because the state
 * is static, code that holds no plugin instance can read it. onDestroy clears it, so isActive
 * turns false and later pushes are dropped.
 */
package com.plugin.push;

import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推送插件：页面调用 register 后，推送消息经 sendJavascript 交给页面。
 * Loaded with the web view (onload in config.xml), so isActive tells whether the app runs.
 */
public class PushPlugin extends CordovaPlugin {
	public static final String TAG = "PushPlugin";

	private static CordovaWebView gWebView;
	private static CallbackContext gCallbackContext;
	private static boolean gForeground = false;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		gWebView = webView;
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		if (!"register".equals(action)) {
			return false;
		}
		// A later register replaces the earlier callback, so only the latest registering page gets
		// pushes.
		gCallbackContext = callbackContext;
		// NO_RESULT with keepCallback leaves the page's call open, so every later sendJavascript
		// can answer that same call.
		PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);

		// The service relays a payload held since a notification tap, once.
		Intent startSrv = new Intent(cordova.getActivity().getApplicationContext(), PushService.class);
		startSrv.putExtra("CMD", PushService.Cmd.REGISTER);
		cordova.getActivity().getApplicationContext().startService(startSrv);
		return true;
	}

	/**
	 * Hands the JSON to the page that registered; dropped when none has.
	 */
	public static void sendJavascript(JSONObject json) {
		Log.d(TAG, "sendJavascript: " + json);
		if (gCallbackContext != null) {
			PluginResult result = new PluginResult(PluginResult.Status.OK, json);
			// keepCallback again, or Cordova would close the callback after the first push and the
			// next one would go nowhere.
			result.setKeepCallback(true);
			gCallbackContext.sendPluginResult(result);
		}
	}

	public static boolean isActive() {
		return gWebView != null;
	}

	public static boolean isOnForeground() {
		return gForeground;
	}

	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
		gForeground = false;
	}

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		gForeground = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		gForeground = false;
		gWebView = null;
		gCallbackContext = null;
	}
}
