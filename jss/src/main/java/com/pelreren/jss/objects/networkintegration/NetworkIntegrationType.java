/*
 * Lists the network integration kinds, each pairing the numeric type id stored in the database
 * with a display label. A static map built at class initialization resolves stored ids back to
 * constants.
 */
package com.pelreren.jss.objects.networkintegration;

public enum NetworkIntegrationType
{

    None(-1, "None"),
    CiscoISE(1, "Cisco ISE");

    private int typeId;
    private String displayValue;
    /**
     * Declared after the constants, so values() is already populated when this initializer runs.
     */
    private static java.util.Map<Integer, NetworkIntegrationType> typeLookup =
            getTypeLookup();

    NetworkIntegrationType(int typeId, String displayValue)
    {
        this.typeId = typeId;
        this.displayValue = displayValue;
    }

    public int getTypeId()
    {
        return typeId;
    }

    /**
     * An id with no matching constant maps to None rather than null.
     */
    public static NetworkIntegrationType getByTypeId(int typeId)
    {
        if (typeLookup.containsKey(typeId))
        {
            return typeLookup.get(typeId);
        }
        return None;
    }

    private static java.util.Map<Integer, NetworkIntegrationType> getTypeLookup()
    {
        java.util.Map<Integer, NetworkIntegrationType> lookup =
                new java.util.HashMap<Integer, NetworkIntegrationType>();
        for (NetworkIntegrationType type : values())
        {
            lookup.put(type.getTypeId(), type);
        }
        return lookup;
    }

    public String getDisplayValue()
    {
        return displayValue;
    }

}
