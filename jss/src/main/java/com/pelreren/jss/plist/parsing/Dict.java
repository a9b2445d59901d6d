/*
 * Declares a string-keyed map whose values are read and written through typed accessors named
 * after the plist value kinds (integer, real, bool, date, string, data, array, dict). Nested
 * arrays and dictionaries can be fetched, or created and stored in one call.
 */
package com.pelreren.jss.plist.parsing;

import java.util.Date;
import java.util.Map;

public interface Dict extends Map<String, Object> {

    // INTEGER
    public Long getInteger(String key);
    public void setInteger(String key, Long v);

    /**
     * Overload that accepts an Integer alongside the Long form, while getInteger always returns
     * Long.
     */
    public void setInteger(String key, Integer v);

    // REAL
    public Double getDouble(String key);
    public void setDouble(String key, Double v);

    // BOOL
    public Boolean getBool(String key);
    public void setBool(String key, Boolean v);

    // DATE
    public Date getDate(String key);
    public void setDate(String key, Date v);

    // STRING
    public String getString(String key);
    public void setString(String key, String v);

    // DATA
    public byte[] getData(String key);
    /**
     * Reads the same entry as getData but gives it back as text decoded as UTF-8.
     */
    public String getDataAsUTF8String(String key);

    public void setData(String key, byte[] v);
    public void setDataAsUTF8String(String key, String v);

    // ARRAY
    public Array getArray(String key);
    /**
     * Returns the existing array under the key or, when there is none, creates one, stores it
     * under the key and returns it.
     */
    public Array getOrCreateAndSetArray(String key);

    public void setArray(String key, Array v);

    // DICT
    public Dict getDict(String key);
    /**
     * Same get-or-create-and-store behaviour as getOrCreateAndSetArray, for nested dictionaries.
     */
    public Dict getOrCreateAndSetDict(String key);

    public void setDict(String key, Dict v);

}
