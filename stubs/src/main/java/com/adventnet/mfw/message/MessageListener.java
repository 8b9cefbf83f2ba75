package com.adventnet.mfw.message;

/**
 * Stand-in for the maker's messaging framework listener: receives what is published on a topic
 * it subscribed to.
 */
public interface MessageListener {
    void onMessage(Object message);
}
