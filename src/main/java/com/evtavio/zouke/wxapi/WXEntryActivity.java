/*
 * Receives WeChat SDK callbacks for login authorization and message sharing, and reports each
 * outcome to the callback held in WeiXin.curCallbackContext. Both onCreate and onNewIntent hand
 * the current intent to WeiXin.api, which calls onReq or onResp on this activity. Both callbacks
 * end with finish().
 */
package com.evtavio.zouke.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.veldetra.weixin.WeiXin;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{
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
        // setIntent keeps getIntent() pointing at the newest intent when this activity instance is
        // reused.
        setIntent(intent);
        WeiXin.api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req)
    {
        // Incoming requests are not processed; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp)
    {
        // Default failure text. It stays for any error code not matched below, and that response
        // then goes to error().
        String msg = "错误";
        boolean success = false;
        switch(resp.errCode)
        {
        case BaseResp.ErrCode.ERR_OK:
            success = true;
            // Only reached on ERR_OK. A type other than 1 or 2 keeps the default text but still
            // reports success.
            switch(resp.getType())
            {
            case 1: // send auth
                // For an auth response the message is the authorization code itself, so a
                // successful login passes that code string to success().
                msg = ((SendAuth.Resp) resp).code;
                break;

            case 2: // send message to WeChat
                msg = "分享成功";
                break;
            }
            break;

        case BaseResp.ErrCode.ERR_USER_CANCEL:
            msg = "用户取消";
            break;

        case BaseResp.ErrCode.ERR_AUTH_DENIED:
            msg = "授权失败";
            break;

        case BaseResp.ErrCode.ERR_SENT_FAILED:
            msg = "发送失败";
            break;
        }
        if(success)
        {
            WeiXin.curCallbackContext.success(msg);
        }
        else
        {
            WeiXin.curCallbackContext.error(msg);
        }

        finish();
    }

}
