/*
 * Mutable record of one user's preference: the key it is stored under, the user's name and its
 * value as a Jackson JSON tree.
 */
package com.pelreren.jss.core.objects;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A preference of one user, stored as JSON under a key.
 */
public class UserPreference
{
    private String key;
    private String userName;
    /**
     * Can hold any JSON shape, whether object, array or scalar; null until setJson is called.
     */
    private JsonNode json;

    public String getKey()
    {
        return key;
    }

    public void setKey( String key )
    {
        this.key = key;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName( String userName )
    {
        this.userName = userName;
    }

    public JsonNode getJson()
    {
        return json;
    }

    public void setJson( JsonNode json )
    {
        this.json = json;
    }
}
