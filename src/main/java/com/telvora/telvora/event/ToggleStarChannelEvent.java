package com.telvora.telvora.event;

/**
 * Posted sticky by the channel detail screen when its star state changes. isStarred is 1 when
 * starred, 0 when not, as in the channel JSON.
 */
public class ToggleStarChannelEvent {
    public String channelId;
    public int isStarred;

    public ToggleStarChannelEvent(String channelId, int isStarred) {
        this.channelId = channelId;
        this.isStarred = isStarred;
    }
}
