/*
 * Holds one roster class as read from JSON with Gson, each field filled from the key named in its
 * SerializedName annotation and exposed only through getters.
 */
package com.pelreren.applerosterservice.dto;

import com.google.gson.annotations.SerializedName;

/**
 * A class of the school roster: its course, location, room, students and instructors.
 */
public class AppleClass
{
    /**
     * Has no initial value, so it stays null when the JSON lacks this key, unlike the string
     * fields below.
     */
    @SerializedName("unique_identifier")
    private String uniqueIdentifier;

    /**
     * The empty-string default survives when the key is absent, because Gson builds the object
     * through the implicit no-argument constructor.
     */
    @SerializedName("name")
    private String name = "";

    @SerializedName("source")
    private String source = "";

    @SerializedName("source_system_identifier")
    private String sourceSystemIdentifier = "";

    @SerializedName("room")
    private String room = "";

    @SerializedName("course")
    private AppleCourse appleCourse;

    @SerializedName("location")
    private AppleLocation appleLocation;

    /**
     * Null, not an empty array, when the key is absent; the same holds for the instructor
     * identifiers.
     */
    @SerializedName("student_unique_identifiers")
    private String[] studentUniqueIdentifiers;

    @SerializedName("instructor_unique_identifiers")
    private String[] instructorUniqueIdentifiers;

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

    public String getRoom()
    {
        return room;
    }

    public AppleCourse getAppleCourse()
    {
        return appleCourse;
    }

    public AppleLocation getAppleLocation()
    {
        return appleLocation;
    }

    public String[] getStudentUniqueIdentifiers()
    {
        return studentUniqueIdentifiers;
    }

    public String[] getInstructorUniqueIdentifiers()
    {
        return instructorUniqueIdentifiers;
    }
}
