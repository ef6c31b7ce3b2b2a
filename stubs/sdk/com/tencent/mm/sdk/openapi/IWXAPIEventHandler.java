// Stand-in for the WeChat SDK (com.tencent.mm.sdk): what the app's wxapi.WXEntryActivity implements
// to receive WeChat's answers through IWXAPI.handleIntent.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
