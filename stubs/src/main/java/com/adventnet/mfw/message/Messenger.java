package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's messaging framework: in-process publish and subscribe by topic name.
 */
public class Messenger {
    private static final Map<String, List<MessageListener>> LISTENERS = new ConcurrentHashMap<>();

    public static void subscribe(String topic, MessageListener listener, boolean enabled, Object filter) {
        if (enabled) {
            LISTENERS.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(listener);
        }
    }

    public static void publish(String topic, Object message) {
        for (MessageListener listener : LISTENERS.getOrDefault(topic, List.of())) {
            listener.onMessage(message);
        }
    }
}
