/*
 * Maps each constant to the string key its value is stored under as an attribute.
 */
package com.pelreren.jss.objects.system.sso;

public enum SSOContextAttributes
{
    SSO_ENABLED("ssoEnabled");

    private final String attrName;

    private SSOContextAttributes(final String attrName)
    {
        this.attrName = attrName;
    }

    public String getAttrName()
    {
        return this.attrName;
    }
}
