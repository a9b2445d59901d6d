/*
 * Keeps plist dictionary values in a map whose iteration follows first insertion, with typed
 * getters and setters over it. Setters store the value as given, except that Integer is widened to
 * Long and UTF-8 strings are turned into byte arrays. The numeric getters convert any Number or
 * numeric text, while the other getters only cast, so reading a key that holds the wrong kind of
 * value throws ClassCastException. The getOrCreate methods put a fresh empty container under a
 * missing key and return it so it can be filled in place.
 */
package com.pelreren.jss.plist.parsing.jaxbadapters;

import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Dict backed by a LinkedHashMap, so keys are written in the order they were first put.
 * Values are plain Java objects: String, Long, Double, Boolean, Date, byte[], Dict and Array.
 */
public class LinkedHashMapDict extends LinkedHashMap<String, Object> implements Dict {

    private static final long serialVersionUID = 1;

    public LinkedHashMapDict() {
        super();
    }

    /**
     * Any Number is narrowed with longValue, so a stored Double 3.9 gives 3; any other value goes
     * through toString and trim, so " 42 " gives 42, and non-numeric text throws
     * NumberFormatException.
     */
    @Override
    public Long getInteger(String key) {
        Object o = get(key);
        if (o == null) {
            return null;
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        return Long.valueOf(o.toString().trim());
    }

    @Override
    public void setInteger(String key, Long v) {
        put(key, v);
    }

    @Override
    public void setInteger(String key, Integer v) {
        put(key, v == null ? null : Long.valueOf(v.longValue()));
    }

    @Override
    public Double getDouble(String key) {
        Object o = get(key);
        if (o == null) {
            return null;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        return Double.valueOf(o.toString().trim());
    }

    @Override
    public void setDouble(String key, Double v) {
        put(key, v);
    }

    /**
     * A plain cast with no text conversion, unlike getInteger and getDouble.
     */
    @Override
    public Boolean getBool(String key) {
        return (Boolean) get(key);
    }

    @Override
    public void setBool(String key, Boolean v) {
        put(key, v);
    }

    @Override
    public Date getDate(String key) {
        return (Date) get(key);
    }

    @Override
    public void setDate(String key, Date v) {
        put(key, v);
    }

    @Override
    public String getString(String key) {
        return (String) get(key);
    }

    @Override
    public void setString(String key, String v) {
        put(key, v);
    }

    @Override
    public byte[] getData(String key) {
        return (byte[]) get(key);
    }

    @Override
    public String getDataAsUTF8String(String key) {
        byte[] data = getData(key);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    @Override
    public void setData(String key, byte[] v) {
        put(key, v);
    }

    @Override
    public void setDataAsUTF8String(String key, String v) {
        put(key, v == null ? null : v.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Array getArray(String key) {
        return (Array) get(key);
    }

    /**
     * A key that is missing or mapped to null gets a new empty ArrayListArray, which is stored
     * before it is returned, so items added to it land in this dict.
     */
    @Override
    public Array getOrCreateAndSetArray(String key) {
        Array a = getArray(key);
        if (a == null) {
            a = new ArrayListArray();
            setArray(key, a);
        }
        return a;
    }

    @Override
    public void setArray(String key, Array v) {
        put(key, v);
    }

    @Override
    public Dict getDict(String key) {
        return (Dict) get(key);
    }

    @Override
    public Dict getOrCreateAndSetDict(String key) {
        Dict d = getDict(key);
        if (d == null) {
            d = new LinkedHashMapDict();
            setDict(key, d);
        }
        return d;
    }

    @Override
    public void setDict(String key, Dict v) {
        put(key, v);
    }

}
