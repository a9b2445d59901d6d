/*
 * Records how a keystore was set up. forName maps a stored string back to a constant by exact
 * match and falls back to NONE for null or unmatched names, so "uploaded" in lower case gives
 * NONE.
 */
package com.pelreren.jss.objects.system.sso;

public enum SSOKeystoreSetupType
{
    NONE("NONE"), UPLOADED("UPLOADED"), GENERATED("GENERATED");

    private final String name;

    SSOKeystoreSetupType(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public static SSOKeystoreSetupType forName(String name)
    {
        if (name == null)
        {
            return NONE;
        }
        for (SSOKeystoreSetupType type : values())
        {
            if (type.getName().equals(name))
            {
                return type;
            }
        }
        return NONE;
    }
}
