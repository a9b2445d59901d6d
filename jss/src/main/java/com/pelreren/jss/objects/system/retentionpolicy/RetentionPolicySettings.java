/*
 * Reads and writes the single log flushing settings record through the CRUDObject interface; only
 * read and update do any work. read copies the stored hour and the optimize and analyze flags into
 * a fresh instance from newInstance. update writes this object's three fields back, then has
 * RetentionPolicyThreadHelper reschedule the daily flush.
 */
package com.pelreren.jss.objects.system.retentionpolicy;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.retentionpolicy.RetentionPolicyHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * The log flushing settings, a single record: the hour of the day the retention policies run,
 * and whether the flushed tables are optimized and analyzed afterwards.
 */
public class RetentionPolicySettings extends CRUDObject
{
    private static final Logger jamfLog = Logger.getLogger(RetentionPolicySettings.class);

    private static final String NAME = "Log Flushing";

    private int hourOfDay = 0;
    private boolean optimizeTables = false;
    private boolean analyzeTables = false;

    public RetentionPolicySettings()
    {
        // init is overridable, so a subclass's override runs here; the manual settings override
        // calls this one and then replaces the names.
        init();
    }

    @Override
    protected void init()
    {
        // The empty create and delete privileges match create and delete, which return false
        // without doing anything.
        privilegeCreate = "";
        privilegeRead = "Read Log Flushing";
        privilegeUpdate = "Update Log Flushing";
        privilegeDelete = "";
        humanReadableName = NAME;
        humanReadableNamePlural = NAME;
    }

    @Override
    public boolean create(Account user)
    {
        return false;
    }

    /**
     * The stored settings; an hour outside 0-23 reads as midnight.
     */
    @Override
    public CRUDObject read(Account user)
    {
        // newInstance is used instead of the constructor, so a subclass reads back as its own type
        // with its own names.
        RetentionPolicySettings settings = newInstance();
        settings.hourOfDay = RetentionPolicyHelper.getExecuteHourOfDay();
        settings.optimizeTables = RetentionPolicyHelper.isOptimizeEnabled();
        settings.analyzeTables = RetentionPolicyHelper.isAnalyzeEnabled();
        return settings;
    }

    protected RetentionPolicySettings newInstance()
    {
        return new RetentionPolicySettings();
    }

    /**
     * Stores the hour and moves the scheduled run to it.
     */
    @Override
    public boolean update(Account user)
    {
        boolean success = false;
        PreparedStatement ps = null;
        try
        {
            // With no WHERE clause the statement sets every row of the table, the one settings
            // record; all three columns come from this object's fields.
            ps = DataSource.prepareStatementForExecute("UPDATE retention_policy_settings SET hour_of_day=?, optimize_tables=?, analyze_tables=?");
            ps.setInt(1, hourOfDay);
            ps.setInt(2, optimizeTables ? 1 : 0);
            ps.setInt(3, analyzeTables ? 1 : 0);
            DataSource.execute(ps);
            success = true;
        }
        catch (SQLException e)
        {
            jamfLog.error("Error updating RetentionPolicy settings: ", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        // This runs even when the statement failed; the helper reads the hour from
        // RetentionPolicyHelper, not from this object, so the schedule follows what is stored.
        RetentionPolicyThreadHelper.getInstance().update();
        return success;
    }

    @Override
    public boolean delete(Account user)
    {
        return false;
    }

    @Override
    public int getID()
    {
        // There is a single record, so the ID is a constant 0 and setID and setName ignore their
        // arguments.
        return 0;
    }

    @Override
    public void setID(int id)
    {
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public void setName(String name)
    {
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_RETENTION_POLICY_SETTINGS;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        // Only the hour goes into the description; the optimize and analyze flags are left out.
        description.addAttribute("Hour of Day", hourOfDay);
        return description.toString();
    }

    public int getHourOfDay()
    {
        return hourOfDay;
    }

    public void setHourOfDay(int hourOfDay)
    {
        this.hourOfDay = hourOfDay;
    }
}
