package com.telvora.telvora.event;

/**
 * Asks the research channel list to refresh.
 */
public class RefreshResearchListEvent {
}
