/*
 * Stores the single change-log settings row. read selects from the table and builds an object from
 * the first row, falling back to a default object when there is no row or an error occurs. update
 * replaces the table contents by truncating it and inserting one row. refresh reloads the row into
 * a static cache that getChangeManagement returns.
 */
package com.pelreren.jss.objects.system.changemanagement;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class ChangeManagementHelper extends CRUDHelper<ChangeManagement>
{

    private static Logger jamfLog = Logger.getLogger(ChangeManagementHelper.class);

    public ChangeManagementHelper()
    {
        super(new ChangeManagement());
    }
    /**
     * Shared cache; stays null until refresh first runs.
     */
    private static ChangeManagement changeManagement = null;

    @Override
    protected boolean create(ChangeManagement object)
    {
        return false;
    }

    @Override
    protected ChangeManagement read(int id)
    {
        // This default is returned when the table is empty or the query throws; the id is not
        // used.
        ChangeManagement changeManagement = new ChangeManagement();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String STATEMENT_SELECT = "SELECT * FROM change_management";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);

            rs = DataSource.executeQuery(ps);

            // Only the first row is used.
            if (rs.next())
            {
                changeManagement = new ChangeManagement(rs);
            }
        }
        catch (Exception e)
        {
            // Errors are logged and not thrown, so callers get the default object.
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return changeManagement;
    }

    @Override
    protected boolean update(ChangeManagement object)
    {
        ChangeManagement changeManagement = object;

        PreparedStatement ps = null;
        try
        {
            // The table is emptied before the insert, so it holds at most the one row written
            // here; if the insert throws, false is returned after the truncate has already run.
            String STATEMENT_TRUNCATE = "TRUNCATE change_management";
            ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);

            DataSource.execute(ps);

            String STATEMENT_INSERT = "INSERT INTO change_management "
                + " (enable_file_cm, cm_file, cm_file_size, cm_file_format, enable_syslog_cm, syslog_facility_name, syslog_host_name, syslog_port, syslog_format, syslog_is_secure) "
                + " VALUES (?,?,?,?,?,?,?,?,?,?)";

            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);

            // The parameter order must match the column list; booleans are stored as 1 or 0, which
            // the ResultSet constructor reads back with == 1.
            ps.setInt(1, changeManagement.isEnableFileCM() ? 1 : 0);
            ps.setString(2, changeManagement.getDirectory());
            ps.setInt(3, changeManagement.getFileSize());
            ps.setString(4, changeManagement.getFileFormat());
            ps.setInt(5, changeManagement.isEnableSyslogCM() ? 1 : 0);
            ps.setString(6, changeManagement.getSyslogFacility());
            ps.setString(7, changeManagement.getSyslogHost());
            ps.setInt(8, changeManagement.getSyslogPort());
            ps.setString(9, changeManagement.getSyslogFormat());
            ps.setInt(10, changeManagement.isSyslogSecure() ? 1 : 0);

            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    @Override
    protected boolean delete(ChangeManagement object)
    {
        return false;
    }

    @Override
    public void refresh()
    {
        // Reads through a new helper instance and stores the result in the static cache before the
        // base class refresh runs.
        changeManagement = new ChangeManagementHelper().read(0);
        super.refresh();
    }

    /**
     * Returns the object cached by the last refresh, or null if refresh has not run.
     */
    public static synchronized ChangeManagement getChangeManagement()
    {
        return changeManagement;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Returns null; this helper reports no frequency metric.
        return null;
    }
}
