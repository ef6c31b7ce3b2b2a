package com.telvora.telvora.event;

/**
 * Unread notifications per tab (NotiManager.TYPE_FEEL, TYPE_COMM, TYPE_NOTI), for the tab dots.
 */
public class NotiDotEvent {
    public int feelUnread;
    public int commUnread;
    public int notiUnread;

    public NotiDotEvent(int feelUnread, int commUnread, int notiUnread) {
        this.feelUnread = feelUnread;
        this.commUnread = commUnread;
        this.notiUnread = notiUnread;
    }
}
