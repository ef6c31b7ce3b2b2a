package com.telvora.telvora.event;

/**
 * Posted sticky by MediaService whenever playback changes. url is the full voice url the rows
 * compare against; currentStatus 1 means playing, anything else not playing.
 */
public class AudioPlayStatusEvent {
    public String url;
    public int currentStatus;

    public AudioPlayStatusEvent(String url, int currentStatus) {
        this.url = url;
        this.currentStatus = currentStatus;
    }
}
