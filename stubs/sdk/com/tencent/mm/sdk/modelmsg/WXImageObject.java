// Stand-in for the WeChat SDK (com.tencent.mm.sdk): a shared image given by its URL.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public String imageUrl;
}
