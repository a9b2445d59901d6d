/*
 * Holds one roster_location row as a mutable bean, filled either field by field through setters or
 * all at once from the current ResultSet row.
 */
package com.pelreren.jss.objects.classroom;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.annotation.Nullable;

public class RosterLocation {

    private String uniqueIdentifier;

    private String source;

    private String sourceSystemIdentifier;

    private String name;

    /**
     * Both depId and id stay -1 until set, so a bean made with the no-arg constructor binds -1
     * into any SQL that uses them.
     */
    private int depId = -1;

    private int id = -1;

    public RosterLocation() {
    }

    /**
     * Reads the current row by column name without moving the cursor, so the caller must already
     * have called next. The names match the SELECT in RosterLocationRepositoryImpl.
     */
    public RosterLocation(ResultSet rs) throws SQLException {
        this.setId(rs.getInt("roster_location_id"));
        this.setName(rs.getString("name"));
        this.setUniqueIdentifier(rs.getString("unique_identifier"));
        this.setSource(rs.getString("source"));
        this.setSourceSystemIdentifier(rs.getString("source_system_identifier"));
        this.setDepId(rs.getInt("dep_id"));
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

    @Nullable
    public String getSourceSystemIdentifier() {
        return sourceSystemIdentifier;
    }

    public String getName() {
        return name;
    }

    public int getDepId() {
        return depId;
    }

    public void setId(int id) {
        this.id = id;
    }
}
