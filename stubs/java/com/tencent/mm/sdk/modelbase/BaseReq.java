// Stand-in for the WeChat SDK's request base (the SDK of the imported package is not served).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();
}
