// Stand-in for Braze's event properties: name/value pairs in the order they were added.
package com.braze.models.outgoing;

import java.util.LinkedHashMap;
import java.util.Map;

public class BrazeProperties {
    private final Map<String, String> mProperties = new LinkedHashMap<>();

    public BrazeProperties addProperty(String key, String value) {
        mProperties.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return mProperties.toString();
    }
}
