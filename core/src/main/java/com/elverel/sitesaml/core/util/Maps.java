/*
 * Builds HashMaps in two ways: a fluent Builder whose result is unmodifiable unless mutable() is
 * called, and the of methods, which return plain mutable maps of one or two entries.
 */
package com.elverel.sitesaml.core.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Maps {

    public static class Builder<K, V> {

        private final List<Map.Entry<K, V>> m_entries = new ArrayList<>();
        private boolean m_mutable;

        /**
         * Entries are only recorded here and are applied in order by build, so a repeated key
         * keeps its last value: put("a",1).put("a",2) builds {a=2}.
         */
        public Builder<K, V> put(K key, V val) {
            m_entries.add(new AbstractMap.SimpleEntry(key, val));
            return this;
        }

        public Builder<K, V> mutable() {
            m_mutable = true;
            return this;
        }

        /**
         * Each call copies the recorded entries into a new map, so one builder can produce several
         * independent maps.
         */
        public Map<K, V> build() {
            Map<K, V> m = new HashMap<>();
            for (Map.Entry<K, V> entry : m_entries) {
                m.put(entry.getKey(), entry.getValue());
            }
            return m_mutable ? m : Collections.unmodifiableMap(m);
        }
    }

    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    public static <K, V> Map<K, V> of(K key, V val) {
        Map<K, V> m = new HashMap<>(1);
        m.put(key, val);
        return m;
    }

    public static <K, V> Map<K, V> of(K key1, V val1, K key2, V val2) {
        Map<K, V> m = new HashMap<>(2);
        m.put(key1, val1);
        m.put(key2, val2);
        return m;
    }
}
