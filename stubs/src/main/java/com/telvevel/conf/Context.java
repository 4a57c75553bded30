/* Stand-in for the dialogue-controller host (not part of this project): only what the scenario module and the example host use. */
package com.telvevel.conf;

import java.util.HashMap;
import java.util.Map;

public class Context {
    private final Map<String, String> values = new HashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return values.get(key);
    }
}
