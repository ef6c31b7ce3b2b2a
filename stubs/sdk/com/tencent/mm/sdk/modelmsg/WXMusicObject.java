// Stand-in for the WeChat SDK (com.tencent.mm.sdk): a shared piece of music (page link and audio link).
package com.tencent.mm.sdk.modelmsg;

public class WXMusicObject implements WXMediaMessage.IMediaObject {
    public String musicUrl;
    public String musicDataUrl;
}
