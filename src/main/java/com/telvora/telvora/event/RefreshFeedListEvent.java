package com.telvora.telvora.event;

/**
 * Asks the feed list to refresh from the top.
 */
public class RefreshFeedListEvent {
}
