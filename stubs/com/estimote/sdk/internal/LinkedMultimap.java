package com.estimote.sdk.internal;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Stand-in for the Estimote SDK's LinkedMultimap: key/value pairs kept in insertion order, where a
 * key may hold several values.
 */
public class LinkedMultimap<K, V> {

    private final LinkedList<Map.Entry<K, V>> entries = new LinkedList<Map.Entry<K, V>>();

    public void put(K key, V value) {
        entries.add(new AbstractMap.SimpleImmutableEntry<K, V>(key, value));
    }

    /** Removes and returns the oldest value of the key, or null if it has none. */
    public V removeFirst(K key) {
        for (Iterator<Map.Entry<K, V>> it = entries.iterator(); it.hasNext(); ) {
            Map.Entry<K, V> entry = it.next();
            if (key == null ? entry.getKey() == null : key.equals(entry.getKey())) {
                it.remove();
                return entry.getValue();
            }
        }
        return null;
    }

    /** The oldest entry of all keys, or null when empty. */
    public Map.Entry<K, V> firstEntry() {
        return entries.peekFirst();
    }

    /** The number of values. */
    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public void clear() {
        entries.clear();
    }
}
