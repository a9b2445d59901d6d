/*
 * Holds one roster location parsed from JSON with Gson, shaped like the course record: unique
 * identifier and name come only from the JSON, while source and source system identifier also have
 * setters for changing them after parsing.
 */
package com.pelreren.applerosterservice.dto;

import com.google.gson.annotations.SerializedName;

/**
 * A location (school) of the school roster.
 */
public class AppleLocation
{
    @SerializedName("unique_identifier")
    private String uniqueIdentifier;

    @SerializedName("name")
    private String name = "";

    @SerializedName("source")
    private String source = "";

    @SerializedName("source_system_identifier")
    private String sourceSystemIdentifier = "";

    public String getUniqueIdentifier()
    {
        return uniqueIdentifier;
    }

    public String getName()
    {
        return name;
    }

    public String getSource()
    {
        return source;
    }

    /**
     * Stores the value as given, including null, which replaces the empty default.
     */
    public void setSource(String source)
    {
        this.source = source;
    }

    public String getSourceSystemIdentifier()
    {
        return sourceSystemIdentifier;
    }

    public void setSourceSystemIdentifier(String sourceSystemIdentifier)
    {
        this.sourceSystemIdentifier = sourceSystemIdentifier;
    }
}
