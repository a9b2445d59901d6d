/*
 * Enum of how often a versioned change action runs, with each constant tied to an integer code. A
 * static map from code back to constant is built once when the class loads, and fromValue returns
 * null for a code that has no constant, such as 3.
 */
package com.pelreren.jss.database.schema;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum VersionActionFrequency
{
    RUN_ONCE(1),
    RUN_EVERY_UPGRADE(2);

    /**
     * getLookupMap fills this during static initialisation, after the enum constants exist, so its
     * keys are the codes 1 and 2.
     */
    private static final Map<Integer, VersionActionFrequency> lookup = getLookupMap();

    private static Map<Integer, VersionActionFrequency> getLookupMap()
    {
        Map<Integer, VersionActionFrequency> tempLookup = new HashMap<Integer, VersionActionFrequency>();

        for (VersionActionFrequency enumVal : EnumSet.allOf(VersionActionFrequency.class))
            tempLookup.put(enumVal.getValue(), enumVal);

        return tempLookup;
    }

    private Integer value;

    VersionActionFrequency(Integer c)
    {
        this.value = c;
    }

    public static Set<Integer> getValues()
    {
        return lookup.keySet();
    }

    public static Collection<VersionActionFrequency> getTypes()
    {
        return lookup.values();
    }

    public Integer getValue()
    {
        return this.value;
    }

    public static VersionActionFrequency fromValue(Integer value)
    {
        return lookup.get(value);
    }
}
