/*
 * Keeps properties in a key-sorted map behind a volatile reference; replace swaps in a whole new
 * copy, so a reader sees either the old or the new set, never a mix.
 */
package org.jalrenor.mc.environment;

import java.util.Map;
import java.util.TreeMap;

class MapProperties implements Properties {

    private volatile Map<String, String> values;

    MapProperties(Map<String, String> values) {
        this.values = new TreeMap<>(values);
    }

    @Override
    public String getValue(String name) {
        String value = values.get(name);
        // A key mapped to null counts as missing too.
        if (value == null) {
            throw new MissingPropertyException(name);
        }
        return value;
    }

    @Override
    public boolean contains(String name) {
        return values.containsKey(name);
    }

    Map<String, String> values() {
        return values;
    }

    void replace(Map<String, String> newValues) {
        values = new TreeMap<>(newValues);
    }
}
