/*
 * Lists sources as their stored strings. forName maps stored text to a constant by exact match,
 * and null or any unmatched text, including a lower-case "file", gives UNKNOWN.
 */
package com.pelreren.jss.objects.system.sso;

public enum SSOMetadataSource
{
    UNKNOWN("UNKOWN"), FILE("FILE"), URL("URL");

    private final String name;

    SSOMetadataSource(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public static SSOMetadataSource forName(String name)
    {
        if (name == null)
        {
            return UNKNOWN;
        }
        for (SSOMetadataSource source : values())
        {
            if (source.getName().equals(name))
            {
                return source;
            }
        }
        return UNKNOWN;
    }
}
