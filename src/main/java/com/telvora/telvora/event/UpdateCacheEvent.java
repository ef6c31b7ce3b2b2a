package com.telvora.telvora.event;

import org.json.JSONObject;

/**
 * A post's tags changed: mPostData is the post (its "tag" array is read), mPosition its index
 * in the feed data.
 */
public class UpdateCacheEvent {
    public int mPosition;
    public JSONObject mPostData;

    public UpdateCacheEvent(int position, JSONObject postData) {
        this.mPosition = position;
        this.mPostData = postData;
    }
}
