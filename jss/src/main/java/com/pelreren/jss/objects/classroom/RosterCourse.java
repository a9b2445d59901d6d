/*
 * Holds one roster course row (numeric id, unique identifier, name, source, source system
 * identifier and dep id), either set field by field or read from the current row of a JDBC
 * ResultSet.
 */
package com.pelreren.jss.objects.classroom;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.annotation.Nullable;

public class RosterCourse {
    private String uniqueIdentifier, source, sourceSystemIdentifier, name;
    /**
     * Both stay -1 until set. JDBC getInt returns 0 for SQL NULL, so a course read from a row with
     * a null id or dep_id gets 0, not -1.
     */
    private int depId = -1, id = -1;

    public RosterCourse() { }

    public RosterCourse(ResultSet rs) throws SQLException {
        this(rs, "");
    }

    /**
     * The prefix goes before every column name, so with "rcrs_" the id is read from
     * rcrs_roster_course_id; this lets one joined row fill both a course and a class. An empty
     * prefix reads the plain column names.
     */
    public RosterCourse(ResultSet rs, String columnPrefix) throws SQLException {
        setId(rs.getInt(columnPrefix + "roster_course_id"));
        setName(rs.getString(columnPrefix + "name"));
        setUniqueIdentifier(rs.getString(columnPrefix + "unique_identifier"));
        setSource(rs.getString(columnPrefix + "source"));
        setSourceSystemIdentifier(rs.getString(columnPrefix  + "source_system_identifier"));
        setDepId(rs.getInt(columnPrefix + "dep_id"));
    }

    public void setUniqueIdentifier(String uniqueIdentifier) { this.uniqueIdentifier = uniqueIdentifier; }
    public void setSource(String source) { this.source = source; }
    public void setSourceSystemIdentifier(String sourceSystemIdentifier) { this.sourceSystemIdentifier = sourceSystemIdentifier; }
    public void setName(String name) { this.name = name; }
    public void setDepId(int depId) { this.depId = depId; }
    public int getId() { return this.id; }
    public String getUniqueIdentifier() { return uniqueIdentifier; }
    public String getSource() { return source; }
    public @Nullable String getSourceSystemIdentifier() { return sourceSystemIdentifier; }
    /**
     * May be null; loadClassNames and loadClassNameForPairs then name the class after its unique
     * identifier.
     */
    public @Nullable String getName() { return name; }
    public int getDepId() { return depId; }
    public void setId(int id) { this.id = id; }
}
