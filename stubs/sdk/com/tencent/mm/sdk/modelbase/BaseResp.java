// Stand-in for the WeChat SDK (com.tencent.mm.sdk): base of the responses WeChat hands back to the
// app's wxapi.WXEntryActivity.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
    }

    public int errCode;
    public String transaction;

    public abstract int getType();
}
