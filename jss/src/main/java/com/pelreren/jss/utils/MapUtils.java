/*
 * Static helpers for maps and the values held in them. getAll reads the values for a collection of
 * keys in key order. createMap indexes a collection by a key computed through a MethodSelector.
 * mapIntoCollection appends to a LinkedList kept per key and creates that list on first use.
 */
package com.pelreren.jss.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class MapUtils
    {
    public static <K, V> Collection<V> getAll(Map<K, V> map, Collection<K> keys)
        {
        return (getAll(map, keys, false));
        }

    /**
     * Output keeps the order of keys. A key mapped to null is treated like an absent key, so with
     * includeNullEntries false both are dropped: keys [a, b] with only a present give [value of
     * a]. The list is presized to keys.size(), the most it can hold.
     */
    public static <K, V> Collection<V> getAll(Map<K, V> map, Collection<K> keys, boolean includeNullEntries)
        {
        Collection<V> output = new ArrayList<>(keys.size());
        for (K key : keys)
            {
            V entry = map.get(key);
            if (entry == null && !includeNullEntries)
                {
                continue;
                }
            output.add(entry);
            }
        return (output);
        }

    /**
     * When two elements yield the same key, the later one in iteration order replaces the earlier.
     */
    public static <K, V> Map<K, V> createMap(Collection<V> collection, MethodSelector<V, K> selector)
        {
        Map<K, V> output = new HashMap<>();
        for (V o : collection)
            {
            output.put(selector.performMethod(o), o);
            }
        return (output);
        }

    public static <K, V> void mapIntoCollection(Map<K, Collection<V>> map, K key, V element)
        {
        // A key explicitly mapped to null also gets a fresh list, so the add below never runs on
        // null.
        if (map.get(key) == null)
            {
            map.put(key, new LinkedList<V>());
            }
        map.get(key).add(element);
        }

    public static <K, V> void mapIntoCollection(Map<K, Collection<V>> map, K key, Collection<V> elements)
        {
        if (map.get(key) == null)
            {
            map.put(key, new LinkedList<V>());
            }
        map.get(key).addAll(elements);
        }

    public static <K, V> HashMap<K, V> newHashMap()
        {
        return (new HashMap<>());
        }

    public static <K, V> LinkedHashMap<K, V> newLinkedHashMap()
        {
        return (new LinkedHashMap<>());
        }
    }
