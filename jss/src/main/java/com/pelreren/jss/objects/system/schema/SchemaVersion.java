/*
 * Holds one row of the db_schema_information table: an ID, a version string, the time the version
 * changed and the set of action names already processed. The ResultSet constructor fills these
 * fields from the row's columns. create, read, update and delete each hand the object to a new
 * SchemaVersionHelper, which writes the same columns back. The processed actions are a
 * comma-joined string in the database and a set in memory.
 */
package com.pelreren.jss.objects.system.schema;

import com.pelreren.VersionUtils;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

/**
* A representation of the current schema version.
*
*/
public class SchemaVersion extends CRUDObject {

    /**
     * Stays -1 until a database row or SchemaVersionHelper.create assigns the generated key.
     */
    private int id = -1;
    private String version = "9.2";
    private GregorianCalendar versionChangeDate = null;
    private Set<String> processedActions = new HashSet<String>();

    public SchemaVersion(ResultSet rs) throws SQLException {
        init();
        setID(rs.getInt("db_schema_information_id"));
        setVersion(rs.getString("version"));
        setDateEntered(DateUtils.getGCFromEpoch(rs.getLong("version_change_date_epoch")));
        // String.split never returns null, and an empty column splits into one empty string, so
        // the set then holds a single empty entry rather than staying empty.
        String[] tempList = rs.getString("processed_action_list").split(",");
        if (tempList != null && tempList.length > 0) {
            setProcessedActions(new HashSet<String>(Arrays.asList(tempList)));
        }
    }

    public SchemaVersion() {
        init();
    }

    @Override
    protected void init() {
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";
        humanReadableName = "Schema version";
        humanReadableNamePlural = "Schema versions";
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public void setName(String name) {}

    @Override
    public boolean create(Account user) {
        return new SchemaVersionHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return new SchemaVersionHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new SchemaVersionHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new SchemaVersionHelper().delete(this, user);
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_SCHEMA_VERSION_INFORMATION;
    }

    @Override
    public String getObjectDescription(boolean html) {
        return "";
    }

    public String getVersion() {
        // Callers get the stored version with only its digits and dots, so "9.101.0-RC" reads back
        // as "9.101.0"; update writes this stripped form back.
        return VersionUtils.removeNonDigits(version);
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns the live set, not a copy, so a caller that adds to it changes what the next update
     * writes.
     */
    public Set<String> getProcessedActions() {
        return processedActions;
    }

    public void setProcessedActions(Set<String> processedActions) {
        this.processedActions = processedActions;
    }

    /**
     * Backed by versionChangeDate, but the helper's update ignores this value and stores the
     * current time instead.
     */
    public GregorianCalendar getDateEntered() {
        return versionChangeDate;
    }

    public void setDateEntered(GregorianCalendar dateEntered) {
        this.versionChangeDate = dateEntered;
    }


}
