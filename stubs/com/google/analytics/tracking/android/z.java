/*
 * Stand-in for the Google Analytics v3 class of this obfuscated name, which no registry serves.
 * It sends nothing anywhere: it keeps what it is given in memory.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/** Builds the parameters of one hit. */
public class z {
    private final Map<String, String> params = new HashMap<>();

    public static z a(String category, String action, String label, Long value) {
        z builder = new z();
        builder.params.put("&t", "event");
        builder.params.put("&ec", category);
        builder.params.put("&ea", action);
        builder.params.put("&el", label);
        builder.params.put("&ev", value == null ? null : value.toString());
        return builder;
    }

    public static z b() {
        z builder = new z();
        builder.params.put("&t", "appview");
        return builder;
    }

    public Map<String, String> a() {
        return new HashMap<>(params);
    }
}
