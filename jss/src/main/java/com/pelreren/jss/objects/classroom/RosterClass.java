/*
 * Holds one roster class: its id, name, unique identifier, source details, course and location
 * identifiers, dep id and room, each as a plain get/set field. The ResultSet constructors fill
 * every field from the current row. A column prefix lets the same mapping read columns whose names
 * share a leading string. The no-argument constructor leaves the strings null and both ints at -1.
 */
package com.pelreren.jss.objects.classroom;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.annotation.Nullable;

public class RosterClass {
    /**
     * -1 remains only when the row constructor is not used; JDBC getInt returns 0 for SQL NULL, so
     * a null column gives 0 here. The same holds for depId.
     */
    private int id = -1;
    private String name;
    private String uniqueIdentifier;
    private String source;
    private String sourceSystemIdentifier;

    private String courseUniqueIdentifier;
    private String locationUniqueIdentifier;
    private int depId = -1;
    private String room;

    public RosterClass() {
    }

    /**
     * Every column name is the prefix plus a fixed suffix, so prefix "rc_" reads
     * "rc_roster_class_id", "rc_name" and so on. The reads come from the row the cursor is on now,
     * and a missing column throws SQLException.
     */
    public RosterClass(ResultSet rs, String columnPrefix) throws SQLException {
        setId(rs.getInt(columnPrefix+"roster_class_id"));
        setName(rs.getString(columnPrefix+"name"));
        setUniqueIdentifier(rs.getString(columnPrefix+"unique_identifier"));
        setSource(rs.getString(columnPrefix+"source"));
        setSourceSystemIdentifier(rs.getString(columnPrefix+"source_system_identifier"));
        setDepId(rs.getInt(columnPrefix+"dep_id"));
        setCourseUniqueIdentifier(rs.getString(columnPrefix+"course_unique_identifier"));
        setLocationUniqueIdentifier(rs.getString(columnPrefix+"location_unique_identifier"));
        setRoom(rs.getString(columnPrefix+"room"));
    }

    /**
     * An empty prefix reads the plain column names.
     */
    public RosterClass(ResultSet rs) throws SQLException {
        this(rs,"");
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSourceSystemIdentifier(String sourceSystemIdentifier) {
        this.sourceSystemIdentifier = sourceSystemIdentifier;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDepId(int depId) {
        this.depId = depId;
    }

    public int getId() {
        return id;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public String getSource() {
        return source;
    }

    public @Nullable String getSourceSystemIdentifier() {
        return sourceSystemIdentifier;
    }

    public @Nullable String getName() {
        return name;
    }

    public int getDepId() {
        return depId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCourseUniqueIdentifier() {
        return courseUniqueIdentifier;
    }

    public void setCourseUniqueIdentifier(String courseUniqueIdentifier) {
        this.courseUniqueIdentifier = courseUniqueIdentifier;
    }

    public String getLocationUniqueIdentifier() {
        return locationUniqueIdentifier;
    }

    public void setLocationUniqueIdentifier(String locationUniqueIdentifier) {
        this.locationUniqueIdentifier = locationUniqueIdentifier;
    }

    public @Nullable String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }
}
