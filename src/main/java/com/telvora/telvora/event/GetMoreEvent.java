package com.telvora.telvora.event;

/**
 * Asks the feed list to load its next page (the detail pager is near its end).
 */
public class GetMoreEvent {
}
