/*
 * Stores SearchableApp entries in the searchable_app_cache table, keyed by bundle ID, and reads
 * them back for a list of IDs. createOrUpdate first looks the ID up, then inserts or updates. Each
 * write is stamped with the current time from DateUtils. SQL errors are logged and reported as
 * false or as a possibly partial list rather than thrown.
 */
package com.pelreren.jss.objects.app.searchableapps;

import com.google.common.collect.Lists;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.SQLUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class SearchableAppHelper
{
    private static final Logger jamfLog = Logger.getLogger(SearchableAppHelper.class);

    public boolean createOrUpdate(SearchableApp app)
    {
        // The lookup and the write are separate statements. A lookup that fails with an SQL error
        // returns an empty list, so an insert is attempted.
        List<SearchableApp> existingApp = getSearchableAppsForBundleIDs(Collections.singletonList(app.getBundleID()));
        if (existingApp.isEmpty()) {
            return createApp(app);
        } else
        {
            return updateApp(app);
        }
    }

    private boolean createApp(SearchableApp object)
    {
        // Set true only after execute returns, so any SQLException leaves the result false.
        boolean success = false;
        PreparedStatement ps = null;
        try
        {
            String sql = "INSERT INTO searchable_app_cache (bundle_id, app_name, timestamp) VALUES (?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(sql);

            ps.setString(1, object.getBundleID());
            ps.setString(2, object.getAppName());
            ps.setLong(3, DateUtils.now());
            DataSource.execute(ps);
            success = true;
        }
        catch (SQLException e)
        {
            jamfLog.error("Error inserting new searchable app", e);
        }
        finally
        {
            // In a finally block, so the statement is closed whether the execute succeeded or
            // threw.
            DataSource.closeStatement(ps);
        }

        return success;
    }

    private boolean updateApp(SearchableApp object)
    {
        boolean success = false;
        PreparedStatement ps = null;

        try
        {
            // Only the name and the timestamp change; the bundle ID is the match key and stays as
            // it is.
            String sql = "UPDATE searchable_app_cache SET app_name = ?, timestamp = ? WHERE bundle_id = ?";
            ps = DataSource.prepareStatementForExecute(sql);

            ps.setString(1, object.getAppName());
            ps.setLong(2, DateUtils.now());
            ps.setString(3, object.getBundleID());
            DataSource.execute(ps);
            success = true;
        }
        catch (SQLException e)
        {
            jamfLog.error("Error updating searchable app", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return success;
    }

    public List<SearchableApp> getSearchableAppsForBundleIDs(List<String> bundleIDs)
    {
        List<SearchableApp> apps = Lists.newArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String sql = "SELECT * FROM searchable_app_cache" +
                    " WHERE bundle_id IN " + SQLUtils.generateInClause(bundleIDs);
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                apps.add(new SearchableApp(rs));
            }
        }
        catch (SQLException e)
        {
            jamfLog.error("Error while selecting bundle ids from restricted_app_usage_apps", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        // The list is filled row by row, so rows read before an error are still returned.
        return apps;
    }
}
