/*
 * Turns a page call into one WeChat SDK request: login asks for an auth code, share sends a text,
 * and pay passes on an order. The answer arrives later in WXEntryActivity or WXPayEntryActivity,
 * which reply through curCallbackContext. api is built once when the plugin loads and is public
 * static, so code outside the plugin can reach it.
 */
package com.veldetra.weixin;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录、分享、支付。WeChat answers in WXEntryActivity (sign-in, share) or
 * WXPayEntryActivity (pay), which reply through curCallbackContext.
 */
public class WeiXin extends CordovaPlugin {

    public static IWXAPI api;
    public static CallbackContext curCallbackContext; // 回到web端的回调
    public static String APPID = "YOUR_WX_APP_ID";

    @Override
    protected void pluginInitialize() {
        api = WXAPIFactory.createWXAPI(cordova.getActivity(), APPID);
        api.registerApp(APPID);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        BaseReq req;
        if (action.equals("login")) {
            SendAuth.Req auth = new SendAuth.Req();
            auth.scope = "snsapi_userinfo";
            auth.state = "zouke_login";
            req = auth;
        } else if (action.equals("share")) {
            JSONObject data = args.getJSONObject(0);
            SendMessageToWX.Req share = new SendMessageToWX.Req();
            share.message = new WXMediaMessage(new WXTextObject(data.getString("text")));
            // Without a scene, the text goes to a chat session.
            share.scene = data.optInt("scene", SendMessageToWX.Req.WXSceneSession);
            req = share;
        } else if (action.equals("pay")) {
            // The order as the app's server made it
            JSONObject data = args.getJSONObject(0);
            PayReq pay = new PayReq();
            pay.appId = data.getString("appid");
            pay.partnerId = data.getString("partnerid");
            pay.prepayId = data.getString("prepayid");
            pay.nonceStr = data.getString("noncestr");
            pay.timeStamp = data.getString("timestamp");
            pay.packageValue = data.getString("package");
            // getString throws JSONException for any missing field, so an incomplete order stops
            // here before any request goes out.
            pay.sign = data.getString("sign");
            req = pay;
        } else {
            // Returning false makes Cordova answer the call with its INVALID_ACTION error.
            return false;
        }
        // The action name followed by the current millisecond count tags each request separately.
        req.transaction = action + System.currentTimeMillis();
        // Each call replaces the held callback, so when calls overlap only the latest one receives
        // an answer.
        curCallbackContext = callbackContext;
        api.sendReq(req);
        return true;
    }
}
