/*
 * Bridges web calls to a push service's local store and background service. execute stores the
 * caller's context and first argument object, then dispatches on the action name to the login,
 * send or unread-message handler. Login saves a user record built from the token and sends the
 * service a RESET command. Sending passes the message fields to the service by Intent and replies
 * with the stored user info. Every handler answers on the shared static context.
 */
package com.veldetra.chat;

import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.plugin.push.DbProxy;
import com.plugin.push.PushService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMsg extends CordovaPlugin {

	private static final String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Static, so all instances share it; each execute overwrites it before dispatching, so replies
	 * go to the most recent call.
	 */
	public static CallbackContext curCallbackContext; // 回到web端的回调
	public JSONObject callbackJson = new JSONObject();
	private JSONObject data = null;
	public String Tag = "chat";

	@Override
	public boolean execute(String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		ChatMsg.curCallbackContext = callbackContext;
		// Every action, unknown ones included, needs an object as its first argument; otherwise
		// getJSONObject throws and execute propagates the JSONException before any reply.
		data = args.getJSONObject(0);
		if (action.equals("login")) {
			this.login();
		} else if (action.equals("send")) {
			this.sendMessage();
		} else if (action.equals("getUnReadMessage")) {
			this.getUnReadMessage();
		} else {
			callbackJson.put("code", 1);
			callbackJson.put("msg", "调用方法无效");
			curCallbackContext.success(callbackJson);
		}
		return true;
	}

	/**
	 * 登录APP保存用户信息
	 * 
	 * @throws JSONException
	 */
	public void login() throws JSONException {
		// user_id and name are fixed values; only app_token comes from the caller, read from the
		// token key, and getString throws if that key is absent.
		JSONObject user = new JSONObject();
		user.put("user_id", "0");
		user.put("name", "");
		user.put("app_token", data.getString("token"));

		// A failed save is answered with its error; the service is not reset.
		try {
			// 保存用户信息
			DbProxy.getInstance(cordova.getActivity().getApplicationContext())
					.setUserInfo(user);
		} catch (Exception e) {
			e.printStackTrace();
			curCallbackContext.error(e.getMessage());
			return;
		}
		// 设置用户信息
		Intent startSrv = new Intent(cordova.getActivity()
				.getApplicationContext(), PushService.class);
		startSrv.putExtra("CMD", PushService.Cmd.RESET);
		cordova.getActivity().getApplicationContext().startService(startSrv);

		this.callbackJson.put("code", 0);
		this.callbackJson.put("msg", "操作成功");
		Log.d(Tag, "-----------------------------------login");
		curCallbackContext.success(this.callbackJson);
	}

	/**
	 * 发送聊天消息
	 * 
	 * @throws JSONException
	 */
	public void sendMessage() throws JSONException {

		Intent startSrv = new Intent(cordova.getActivity()
				.getApplicationContext(), PushService.class);
		// msg is sent as the alert extra; msg, ruid and type must all be present, since getString
		// throws before the service is started.
		startSrv.putExtra("CMD", PushService.Cmd.SENDIM);
		startSrv.putExtra("alert", data.getString("msg"));
		startSrv.putExtra("ruid", data.getString("ruid"));
		startSrv.putExtra("type", data.getString("type"));
		cordova.getActivity().getApplicationContext().startService(startSrv);

		try {
			// The reply carries the stored user info, not a send result. If reading it throws, the
			// error is the reply.
			this.callbackJson = DbProxy.getInstance(cordova.getActivity().getApplicationContext()).getUserInfo();
		} catch (Exception e) {
			e.printStackTrace();
			curCallbackContext.error(e.getMessage());
			return;
		}
		curCallbackContext.success(this.callbackJson);
	}

	/**
	 * 获取未读聊天消息，取出后标记为已读
	 */
	public void getUnReadMessage() {
		try {
			// Any exception from the store, including one from getInstance, is answered as an
			// error carrying its message.
			curCallbackContext.success(DbProxy.getInstance(cordova.getActivity().getApplicationContext())
					.getUnReadMessage());
		} catch (Exception e) {
			e.printStackTrace();
			curCallbackContext.error(e.getMessage());
		}
	}
}
