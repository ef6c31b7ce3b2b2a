package com.telvora.telvora.event;

/**
 * Unread counts after a chat message or notification came in or was read: total = chatUnread +
 * notiUnread (the app badge).
 */
public class NewMsgEvent {
    public int total;
    public int chatUnread;
    public int notiUnread;

    public NewMsgEvent(int total, int chatUnread, int notiUnread) {
        this.total = total;
        this.chatUnread = chatUnread;
        this.notiUnread = notiUnread;
    }
}
