// Stand-in for the WeChat SDK's factory: it hands out the WeChat app stand-in.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        // appId is ignored, unlike the SDK, whose API is bound to it.
        return new WeChatStandIn(context.getApplicationContext());
    }
}
