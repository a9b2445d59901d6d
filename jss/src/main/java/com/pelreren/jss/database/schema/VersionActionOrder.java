/*
 * Enum naming the stage at which a versioned change action is evaluated. Each stage carries an
 * integer code from 1 to 4 in declaration order, and a static code-to-constant map is built when
 * the class loads.
 */
package com.pelreren.jss.database.schema;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum VersionActionOrder
{
    BEFORE_CHANGE_ACTIONS(1),
    AFTER_CHANGE_ACTIONS(2),
    AFTER_TABLE_DROPS(3),
    AFTER_HELPERS(4);

    private static final Map<Integer, VersionActionOrder> lookup = getLookupMap();

    private static Map<Integer, VersionActionOrder> getLookupMap()
    {
        Map<Integer, VersionActionOrder> tempLookup = new HashMap<Integer, VersionActionOrder>();

        for (VersionActionOrder enumVal : EnumSet.allOf(VersionActionOrder.class))
            tempLookup.put(enumVal.getValue(), enumVal);

        return tempLookup;
    }

    private Integer value;

    VersionActionOrder(Integer c)
    {
        this.value = c;
    }

    public static Set<Integer> getValues()
    {
        // getValues and getTypes return the shared HashMap's keySet and values views rather than
        // copies.
        return lookup.keySet();
    }

    public static Collection<VersionActionOrder> getTypes()
    {
        return lookup.values();
    }

    public Integer getValue()
    {
        return this.value;
    }

    public static VersionActionOrder fromValue(Integer value)
    {
        // Returns null for any code outside 1 to 4.
        return lookup.get(value);
    }
}
