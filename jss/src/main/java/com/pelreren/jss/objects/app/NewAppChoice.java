/*
 * Lists the choices for creating an app, each with a fixed integer code, and maps codes back to
 * constants through a lookup table built at class initialization.
 */
package com.pelreren.jss.objects.app;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum NewAppChoice
{
    VppCodeApp(0),
    VppLicenseApp(1),
    InHouseApp(2);

    private static final Map<Integer, NewAppChoice> lookup = getLookupMap();
    private Integer value;

    private NewAppChoice(Integer value)
    {
        this.value = value;
    }

    private static Map<Integer, NewAppChoice> getLookupMap()
    {
        Map<Integer, NewAppChoice> tempLookup = new HashMap<Integer, NewAppChoice>();
        for (NewAppChoice enumVal : EnumSet.allOf(NewAppChoice.class))
        {
            tempLookup.put(enumVal.getValue(), enumVal);
        }
        return tempLookup;
    }

    public Integer getValue()
    {
        return value;
    }

    /**
     * getValues and getTypes return views of the lookup map in HashMap order, not code order.
     * fromValue gives null for an unmapped code such as 3.
     */
    public static Set<Integer> getValues()
    {
        return lookup.keySet();
    }

    public static Collection<NewAppChoice> getTypes()
    {
        return lookup.values();
    }

    public static NewAppChoice fromValue(Integer value)
    {
        return lookup.get(value);
    }


}
