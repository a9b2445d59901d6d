/*
 * Lists identity providers, each with a display name, a numeric index from 0 to 5 and a default
 * token timeout: 120 for Okta and One Login, 480 for all others. Lookups go by constant name, by
 * index or by display name, each in its own method.
 */
package com.pelreren.jss.objects.system.sso;

/**
 * Enumeration for known identity providers.
 */
public enum SSOProviders
{
    ADFS("Active Directory Federation Services", 0, 480),
    Okta("Okta", 1, 120),
    OneLogin("One Login", 2, 120),
    Ping("Ping Identity", 3, 480),
    Shibboleth("Shibboleth", 4, 480),
    Other("Other", 5, 480);

    private final String providerName;
    private final int providerIndex;
    private final int defaultTokenTimeout;

    SSOProviders(String providerName, int providerIndex, int defaultTokenTimeout)
    {
        this.providerName = providerName;
        this.providerIndex = providerIndex;
        this.defaultTokenTimeout = defaultTokenTimeout;
    }

    public String providerName()
    {
        return this.providerName;
    }

    public int providerIndex()
    {
        return this.providerIndex;
    }

    /**
     * Takes the constant name, not the display name: "Okta" gives 1, but "One Login" throws
     * IllegalArgumentException because the constant is OneLogin.
     */
    public static int providerIndex(String providerName)
    {
        return SSOProviders.valueOf(providerName).providerIndex;
    }

    /**
     * Linear search by index that returns null for any index outside 0 to 5.
     */
    public String providerName(int type)
    {
        for (SSOProviders provider : SSOProviders.values())
        {
            if (provider.providerIndex == type)
                return provider.providerName;
        }
        return null;
    }

    public static SSOProviders getProvider(String name)
    {
        // Matches the display name exactly: "Ping Identity" gives Ping, while "Ping" falls through
        // to Other.
        for (SSOProviders ssoprovider : SSOProviders.values())
        {
            if (ssoprovider.providerName.equals(name))
            {
                return ssoprovider;
            }
        }
        // Fallback to 'Other' provider if we can't find a match
        return SSOProviders.Other;
    }

    public int getDefaultTokenTimeout()
    {
        return defaultTokenTimeout;
    }
}
