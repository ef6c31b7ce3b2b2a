// Stand-in for the WeChat SDK (com.tencent.mm.sdk): the content of a share (title, text, thumbnail
// and one media object).
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    /** A shareable object: web page, music or image. */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
