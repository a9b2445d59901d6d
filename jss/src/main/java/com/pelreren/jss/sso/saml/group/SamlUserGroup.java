package com.pelreren.jss.sso.saml.group;

/**
 * A group the SAML assertion names for the user; it is matched to a JSS account group by name.
 */
public class SamlUserGroup
{
    private final String groupName;

    public SamlUserGroup(String groupName)
    {
        // The name is kept exactly as given, with no trimming, case change or null check.
        this.groupName = groupName;
    }

    public String getGroupName()
    {
        return groupName;
    }
}
