/*
 * Stand-in for the Google Analytics v3 class of this obfuscated name, which no registry serves.
 * It sends nothing anywhere: it keeps what it is given in memory.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The tracker: fields set on it and the hits sent through it. */
public class ak {
    public final Map<String, String> fields = new HashMap<>();
    public final List<Map<String, String>> hits = new ArrayList<>();

    /** Sets a field sent with every later hit. */
    public void a(String key, String value) {
        fields.put(key, value);
    }

    /** Keeps one hit, made of the tracker's fields and the given parameters. */
    public void a(Map<String, String> params) {
        if (u.optOut) {
            return;
        }
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        hits.add(hit);
    }
}
