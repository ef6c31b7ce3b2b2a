package com.telvora.telvora.event;

/**
 * The feed item the detail pager was left on, so the feed list can scroll to it.
 */
public class PositionEvent {
    public int position;

    public PositionEvent(int position) {
        this.position = position;
    }
}
