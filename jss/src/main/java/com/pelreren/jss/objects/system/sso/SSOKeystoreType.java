/*
 * getName supplies the type string that SSOKeystoreHelper passes to KeyStore.getInstance. forName
 * matches case-sensitively and returns NONE for null or unknown names.
 */
package com.pelreren.jss.objects.system.sso;

public enum SSOKeystoreType
{
    PKCS12("PKCS12"), JKS("JKS"), NONE("NONE");

    private final String name;

    SSOKeystoreType(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public static SSOKeystoreType forName(String name)
    {
        if (name == null)
        {
            return NONE;
        }
        for (SSOKeystoreType type : values())
        {
            if (type.getName().equals(name))
            {
                return type;
            }
        }
        return NONE;
    }
}
