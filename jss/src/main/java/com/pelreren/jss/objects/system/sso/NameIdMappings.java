package com.pelreren.jss.objects.system.sso;

public enum NameIdMappings
{
    NAMEID_USERNAME(1),
    NAMEID_EMAIL(2);

    private int index;

    NameIdMappings(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }

    /**
     * Any unknown index, such as 0 or 99, falls back to NAMEID_USERNAME instead of throwing.
     */
    public static NameIdMappings fromIndex(int index)
    {
        for (NameIdMappings mapping : values())
        {
            if (index == mapping.getIndex())
            {
                return mapping;
            }
        }
        // For some reason an invalid index was supplied.
        // Return Username as a sane default.
        return NAMEID_USERNAME;
    }
}
