/*
 * Keeps caller-chosen key/value pairs in insertion order. put returns this, so calls can be
 * chained. A repeated key keeps its first position but takes the new value. getValues returns the
 * live map, not a copy.
 */
package com.bytedance.sdk.openadsdk.event;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extra key/values the caller adds to the play events.
 */
public class EventExtra {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public EventExtra put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
