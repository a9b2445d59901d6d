/*
 * Holds one roster person parsed from JSON with Gson; every field is read-only after parsing, and
 * each string except the unique identifier defaults to empty when its key is absent.
 */
package com.pelreren.applerosterservice.dto;

import com.google.gson.annotations.SerializedName;

/**
 * A person (student or staff) of the school roster.
 */
public class ApplePerson
{
    @SerializedName("unique_identifier")
    private String uniqueIdentifier;

    @SerializedName("name")
    private String name = "";

    @SerializedName("source")
    private String source = "";

    @SerializedName("source_system_identifier")
    private String sourceSystemIdentifier = "";

    @SerializedName("managed_apple_id")
    private String managedAppleId = "";

    // staff have no grade; the roster stores none as empty
    @SerializedName("grade")
    private String grade = "";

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

    public String getSourceSystemIdentifier()
    {
        return sourceSystemIdentifier;
    }

    public String getManagedAppleId()
    {
        return managedAppleId;
    }

    /**
     * Returns the empty string, not null, for a person whose JSON has no grade key, so a check for
     * an empty grade also covers that case.
     */
    public String getGrade()
    {
        return grade;
    }
}
