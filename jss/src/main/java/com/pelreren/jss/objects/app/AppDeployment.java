/*
 * Tracks per-device app install state in a queue table; each subclass supplies the table name and
 * the name of its app-ID column. Rows hold device_id, the app ID, the deploy and last-update
 * epochs and current_state. Each public static method picks a subclass singleton from the device's
 * manageable type and a row ID from the device, then calls the matching instance method. An
 * unsupported type gives false, null or no action. Database exceptions are caught and logged, and
 * the caller sees false or null instead.
 */
package com.pelreren.jss.objects.app;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.macapp.MacAppDeployment;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppDeployment;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public abstract class AppDeployment
{
    private static final Logger jamfLog = Logger.getLogger(AppDeployment.class);

    /**
     * Both names are concatenated into the SQL text, not bound as parameters, so they must be
     * fixed identifiers.
     */
    protected abstract String getTableName();
    protected abstract String getAppIdColumnName();

    /**
     * False when no row exists, when the device type is unsupported, or when the lookup failed,
     * since each of these yields a null status.
     */
    public static boolean isAppDeploymentPending(AppleMDMCapable device, int appId)
    {
        String status = getStatusForAppDeploymentQueue(device, appId);
        return ((status != null) && (MDMConstants.PendingAppStatuses.contains(status)));
    }

    /**
     * IOS devices use the mobile device table. Computers and users share the Mac table, and other
     * types get null.
     */
    private static AppDeployment getDeployment(AppleMDMCapable device)
    {
        switch (device.getManageableType())
        {
            case IOS:
                return MobileDeviceAppDeployment.getInstance();
            case COMPUTER:
            case USER:
                return MacAppDeployment.getInstance();
            default:
                return null;
        }
    }
    
    /**
     * A user-level device is stored under its computer's ID, so user and computer deployments to
     * the same machine share rows. This relies on USER devices being UserPushToken instances.
     */
    private static int getId(AppleMDMCapable device)
    {
        switch (device.getManageableType())
        {
            case USER:
                return ((UserPushToken) device).getComputer().getID();
            default:
                return device.getID();
        }
    }

    public static boolean addDeviceToAppDeploymentQueue(AppleMDMCapable device, int appId)
    {
        AppDeployment deployment = getDeployment(device);
        boolean result = false;
        if (deployment != null)
        {
            result = deployment.addDeviceToAppDeploymentQueue(getId(device), appId);
        }
        return result;
    }

    /**
     * Returns true only when a new row was inserted, so false means the pair was already queued or
     * an error occurred.
     */
    public boolean addDeviceToAppDeploymentQueue(int deviceId, int appId)
    {
        String sql = "SELECT device_id FROM " + getTableName() + " WHERE " + getAppIdColumnName() + "=? AND device_id=?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean inQueue = false;
        boolean inserted = false;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, appId);
            ps.setInt(2, deviceId);
            rs = DataSource.executeQuery(ps);
            // Any matching row counts as queued whatever its state, so a Failed install is not
            // queued again here.
            if (rs.next())
            {
                inQueue = true;
            }
        }
        catch (Exception t)
        {
            // A failed lookup leaves inQueue false, so the insert below is still attempted.
            jamfLog.error(t, t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        if (!inQueue)
        {
            // not found in queue, so add it
            sql = "INSERT INTO " + getTableName() + " (device_id, " + getAppIdColumnName() + ", date_deployed_epoch, last_update_epoch, current_state) VALUES (?, ?, ?, ?, ?)";
            // Deploy and last-update times start equal; only the status methods move
            // last_update_epoch later.
            long now = DateUtils.now();
            try
            {
                ps = DataSource.prepareStatementForExecute(sql);
                ps.setInt(1, deviceId);
                ps.setInt(2, appId);
                ps.setLong(3, now);
                ps.setLong(4, now);
                ps.setString(5, "Pending");
                DataSource.execute(ps);
                inserted = true;
            }
            catch (Exception t)
            {
                jamfLog.error(t, t);
            }
            finally
            {
                DataSource.closeResultSet(ps, rs);
            }
            return inserted;
        }
        return inserted;
    }

    public static boolean updateStatusForAppDeploymentQueue(AppleMDMCapable device, int appId, String status)
    {
        AppDeployment deployment = getDeployment(device);
        boolean result = false;
        if (deployment != null)
        {
            result = deployment.updateStatusForAppDeploymentQueue(getId(device), appId, status);
        }
        return result;
    }

    public boolean updateStatusForAppDeploymentQueue(int deviceId, int appId, String status)
    {
        String sql = "UPDATE " + getTableName() + " SET current_state=?, last_update_epoch=? "
                + "WHERE device_id=? AND " + getAppIdColumnName() + "=? AND current_state<>?";
        long now = DateUtils.now();
        boolean updated = false;
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setString(1, status);
            ps.setLong(2, now);
            ps.setInt(3, deviceId);
            ps.setInt(4, appId);
            ps.setString(5, status);
            // A nonzero result from DataSource.execute counts as a changed row.
            updated = DataSource.execute(ps) != 0;
        }
        catch (Exception t)
        {
            jamfLog.error(t, t);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return updated;
    }

    public static String getStatusForAppDeploymentQueue(AppleMDMCapable device, int appId)
    {
        AppDeployment deployment = getDeployment(device);
        String status = null;
        if (deployment != null)
        {
            status = deployment.getStatusForAppDeploymentQueue(getId(device), appId);
        }
        return status;
    }

    public String getStatusForAppDeploymentQueue(int deviceId, int appId)
    {
        // Returns the state of the first matching row, or null when there is none or the query
        // fails.
        String sql = "SELECT current_state FROM " + getTableName()
                + " WHERE " + getAppIdColumnName() + "=? AND device_id=?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        String status = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, appId);
            ps.setInt(2, deviceId);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                status = rs.getString("current_state");
            }
        }
        catch (Exception t)
        {
            jamfLog.error(t, t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return status;
    }

    public static void deleteStatusForAppDeploymentQueue(AppleMDMCapable device, int appId)
    {
        AppDeployment deployment = getDeployment(device);
        if (deployment != null)
        {
            deployment.deleteStatusForAppDeploymentQueue(getId(device), appId);
        }
    }
    
    public void deleteStatusForAppDeploymentQueue(int deviceId, int appId)
    {
        // Removes the pair's row whatever its state; nothing reports whether a row existed.
        String sql = "DELETE FROM " + getTableName() + " WHERE device_id=? AND " + getAppIdColumnName() + "=?";
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, deviceId);
            ps.setInt(2, appId);
            DataSource.execute(ps);
        }
        catch (Exception t)
        {
            jamfLog.error(t, t);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    public static boolean markPendingAppInstallAsFailed(AppleMDMCapable device, int appId)
    {
        AppDeployment deployment = getDeployment(device);
        boolean result = false;
        if (deployment != null)
        {
            result = deployment.markPendingAppInstallAsFailed(getId(device), appId);
        }
        return result;
    }

    public boolean markPendingAppInstallAsFailed(int mobileDeviceId, int appId)
    {
        boolean success = false;
        // Moves a row to Failed only when its state is exactly "Pending". Rows in any other state
        // are left alone, and the method returns false.
        String sql = "UPDATE " + getTableName() + " SET current_state=?, last_update_epoch=? "
                + "WHERE device_id=? AND " + getAppIdColumnName() + "=? AND current_state=?";

        long now = DateUtils.now();
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setString(1, "Failed");
            ps.setLong(2, now);
            ps.setInt(3, mobileDeviceId);
            ps.setInt(4, appId);
            // This matches the literal "Pending" only, while isAppDeploymentPending checks the
            // MDMConstants.PendingAppStatuses set.
            ps.setString(5, "Pending");
            success = DataSource.execute(ps) != 0;
        }
        catch (Exception t)
        {
            jamfLog.error("Error updating " + getTableName() + " status", t);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return success;
    }
}
