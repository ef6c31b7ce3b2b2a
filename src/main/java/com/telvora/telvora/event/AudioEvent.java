package com.telvora.telvora.event;

/**
 * Sent by the voice rows to a running MediaService. action 1 plays url, 2 pauses it.
 * avatarUrl and nickName name the poster of the voice post.
 */
public class AudioEvent {
    public String url;
    public int action;
    public String avatarUrl;
    public String nickName;

    public AudioEvent(String url, int action, String avatarUrl, String nickName) {
        this.url = url;
        this.action = action;
        this.avatarUrl = avatarUrl;
        this.nickName = nickName;
    }
}
