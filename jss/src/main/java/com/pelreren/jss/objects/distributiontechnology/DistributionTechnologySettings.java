/*
 * Represents the single settings row for distribution hosts as a CRUD object: a script migration
 * flag and a client HTTP retry limit. Its ID is fixed at 0 and its name is empty, so the ID and
 * name setters do nothing. Each CRUD operation is handed to a new
 * DistributionTechnologySettingsHelper.
 */
package com.pelreren.jss.objects.distributiontechnology;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DistributionTechnologySettings extends CRUDObject
{
    private boolean scriptMigrationToJSSComplete = false;
    private long clientHttpMaxRetry = 0;

    public DistributionTechnologySettings()
    {
        init();
    }

    public DistributionTechnologySettings(ResultSet rs) throws SQLException
    {
        this();
        // Only the exact value 1 counts as complete, and 0 or any other number reads as false.
        setScriptMigrationToJSSComplete(rs.getInt("script_migration_complete") == 1);
        setClientHttpMaxRetry(rs.getLong("client_http_max_retry"));
    }

    @Override
    protected void init()
    {
        this.privilegeCreate = "";
        this.privilegeRead = "";
        this.privilegeUpdate = "";
        this.privilegeDelete = "";
    }

    @Override
    public int getID()
    {
        return 0;
    }

    @Override
    public String getName()
    {
        return "";
    }

    @Override
    public void setID(int id)
    {
        // Do Nothing
    }

    @Override
    public void setName(String name)
    {
        // Do Nothing
    }

    @Override
    public boolean create(Account user)
    {
        // The helper's create and delete always return false, so only read and update have any
        // effect.
        return new DistributionTechnologySettingsHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // Reads with ID 0, which the helper's read ignores because it takes the first row of the
        // table.
        return new DistributionTechnologySettingsHelper().read(this.getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return new DistributionTechnologySettingsHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new DistributionTechnologySettingsHelper().delete(this, user);
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        // No description is provided, so callers get null for both HTML and plain requests.
        return null;
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_DISTRIBUTION_TECHNOLOGY_SETTINGS;
    }

    public boolean isScriptMigrationToJSSComplete()
    {
        return scriptMigrationToJSSComplete;
    }

    public void setScriptMigrationToJSSComplete(boolean scriptMigrationToJSSComplete)
    {
        this.scriptMigrationToJSSComplete = scriptMigrationToJSSComplete;
    }

    public long getClientHttpMaxRetry()
    {
        return clientHttpMaxRetry;
    }

    public void setClientHttpMaxRetry(long clientHttpMaxRetry)
    {
        this.clientHttpMaxRetry = clientHttpMaxRetry;
    }
}
