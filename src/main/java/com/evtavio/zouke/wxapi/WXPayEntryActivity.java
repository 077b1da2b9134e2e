/*
 * Receives WeChat SDK payment callbacks and reports each response to WeiXin.curCallbackContext
 * through success(), with the outcome in a JSON object holding code and msg fields. onCreate and
 * onNewIntent pass the current intent to WeiXin.api, which calls onReq or onResp here. Both
 * callbacks finish the activity.
 */
package com.evtavio.zouke.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.veldetra.weixin.WeiXin;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler
{
    private static final String TAG = "WeiXin";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WeiXin.api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the newest intent when the activity is reused.
        setIntent(intent);
        WeiXin.api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req)
    {
        finish();
    }

    @Override
    public void onResp(BaseResp resp)
    {
        // Starts empty. An ERR_OK response whose type is not 5 leaves it empty, and so does any
        // error code other than ERR_OK, ERR_COMM and ERR_USER_CANCEL. The empty object is still
        // sent to success().
        JSONObject callbackJson = new JSONObject();
        Log.d(TAG, "进入了微信支付回调接口");
        Log.d(TAG, "微信回调结果, errCode = " + resp.errCode);
        // 5: pay-by-WeChat response
        if(resp.getType() == 5)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("ttttt");
            builder.setMessage(String.valueOf(resp.errCode));
            builder.show();
            if(resp.errCode == BaseResp.ErrCode.ERR_OK)
            {
                try
                {
                    // Code 0 marks a completed payment.
                    callbackJson.put("code", 0);
                    callbackJson.put("msg", "支付成功");
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
            }

        }
        // The ERR_COMM and ERR_USER_CANCEL branches apply to any response type.
        if(BaseResp.ErrCode.ERR_COMM == resp.errCode)
        {
            try
            {
                // Code -1 is used for ERR_COMM and -2 for user cancel. Because every outcome goes
                // through success(), the caller must read code to tell them apart. For example, a
                // cancelled payment yields code -2 with its message.
                callbackJson.put("code", -1);
                callbackJson.put("msg", "支付参数不正确");
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        if(BaseResp.ErrCode.ERR_USER_CANCEL == resp.errCode)
        {
            try
            {
                callbackJson.put("code", -2);
                callbackJson.put("msg", "用户取消支付");
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }

        WeiXin.curCallbackContext.success(callbackJson);
        finish();
    }

}
