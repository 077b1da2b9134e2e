// Stand-in for the WeChat app, which signs in, shares and takes payments; none runs here.
// sendReq answers at once by starting the app's matching entry activity with the response, as
// WeChat does; handleIntent reads it back. Sign-in answers with a code made for that request,
// share with success, pay with "user cancelled" unless a test's own call sets it paid.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.UUID;

public class WeChatStandIn implements IWXAPI {
    private static final String EXTRA_TYPE = "wx_resp_type";
    private static final String EXTRA_ERR_CODE = "wx_resp_err_code";
    private static final String EXTRA_TRANSACTION = "wx_resp_transaction";
    private static final String EXTRA_CODE = "wx_resp_code";

    private static boolean userCancels = false;
    private static boolean paid = false;

    private final Context context;

    WeChatStandIn(Context context) {
        this.context = context;
    }

    /** For tests: the user cancels whatever is asked next. */
    public static void setUserCancels(boolean cancels) {
        userCancels = cancels;
    }

    /** For tests only: payments go through. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    @Override
    public boolean registerApp(String appId) {
        // Always true with appId unused, where the SDK's registerApp can return false, for example
        // when WeChat is not installed.
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        int type = req.getType();
        boolean cancelled = userCancels || (type == PayResp.TYPE && !paid);
        Intent intent = new Intent().setClassName(context, context.getPackageName()
                + (type == PayResp.TYPE ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_TRANSACTION, req.transaction);
        intent.putExtra(EXTRA_ERR_CODE, cancelled ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_OK);
        if (type == SendAuth.TYPE && !cancelled) {
            intent.putExtra(EXTRA_CODE, UUID.randomUUID().toString().replace("-", ""));
        }
        context.startActivity(intent);
        // Always true, where the SDK's sendReq returns false when the request can't be sent.
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (!intent.hasExtra(EXTRA_TYPE)) {
            return false;
        }
        BaseResp resp;
        switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
        case SendAuth.TYPE:
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = intent.getStringExtra(EXTRA_CODE);
            resp = auth;
            break;
        case PayResp.TYPE:
            resp = new PayResp();
            break;
        default:
            resp = new SendMessageToWX.Resp();
            break;
        }
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
        resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
        handler.onResp(resp);
        return true;
    }
}
