/*
 * Runs four cleanups that remove or reset rows pointing at records that no longer exist, then
 * flags the servlet context so smart groups get recalculated. Each cleanup has its own try block,
 * logs its own error and returns a boolean. process combines these booleans, so one failed cleanup
 * makes the whole action report failure while the later cleanups still run. The context attribute
 * is set whatever the cleanups returned.
 */
package com.pelreren.jss.database.schema.changeactions._8_64;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.utils.ServerUtils;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class UpgradeTo864 extends DatabaseChangeAction
{
    private static Logger jamfLog = Logger.getLogger(UpgradeTo864.class);

    /**
     * Attribute name under which process stores true on the context returned by
     * ServerUtils.getContext.
     */
    public static String RECALCULATE_SMART_GROUPS = "RECALCULATE_SMART_GROUPS";

    @Override
    public boolean process()
    {
        boolean succeeded = true;

        // The &= operator always evaluates its right side, so each cleanup runs even after an
        // earlier one has returned false. The result is true only if all four succeed.
        succeeded &= cleanOrphanedAppDeployment();
        succeeded &= cleanOrphanedMobileDeviceApplications();
        succeeded &= cleanForDeletedDepartments();
        succeeded &= cleanForDeletedBuildings();

        // This is set even when a cleanup failed, so the recalculation request does not depend on
        // the cleanup result.
        ServerUtils.getContext().setAttribute(RECALCULATE_SMART_GROUPS, true);

        return succeeded;
    }

    /**
     * Deletes installed-application rows whose report_id has no matching row in reports and logs
     * the number removed at debug level. Under SQL NOT IN rules, a NULL report_id in reports makes
     * the condition match no rows.
     */
    private boolean cleanOrphanedMobileDeviceApplications()
    {
        jamfLog.debug("Deleting orphaned rows for table mobile_device_installed_applications");
        int rowsDeleted = 0;
        PreparedStatement ps = null;

        try {
            String sql = "DELETE FROM mobile_device_installed_applications WHERE " +
                    "report_id NOT IN (SELECT report_id FROM reports)";
            ps = DataSource.prepareStatementForExecute(sql);
            int rows = DataSource.execute(ps);
            // A negative count from execute is not added, so the logged total never drops below
            // zero.
            if (rows > 0)
                rowsDeleted += rows;

        } catch (Exception e) {
            jamfLog.error("Error deleting orphans " + e.toString());
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        jamfLog.debug("Deleted " + rowsDeleted + " orphaned mobile_device_installed_applications rows");
        return true;
    }

    /**
     * Deletes deployment-queue rows whose mobile_device_app_id no longer appears in
     * mobile_device_apps. It returns false on any exception and true otherwise, and it does not
     * count the rows.
     */
    private boolean cleanOrphanedAppDeployment()
    {
        jamfLog.debug("Deleting orphaned rows for table mobile_device_app_deployment_queue");
        PreparedStatement ps = null;

        try {
            String sql = "DELETE FROM mobile_device_app_deployment_queue WHERE " +
                    "mobile_device_app_id NOT IN (SELECT mobile_device_app_id FROM mobile_device_apps)";
            ps = DataSource.prepareStatementForExecute(sql);
            DataSource.execute(ps);

        } catch (Exception e) {
            jamfLog.error("Error deleting orphaned mobile_device_app_deployment_queue: " + e.toString());
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Sets department_id to -1 wherever it matches no row in departments. It does this in
     * locations, then computers_denormalized, then mobile_devices_denormalized. An exception in
     * one update skips the tables after it and returns false.
     */
    private boolean cleanForDeletedDepartments()
    {
        jamfLog.debug("Cleaning up references to deleted departments");
        PreparedStatement ps = null;

        try {
            String sql = "UPDATE locations SET department_id = -1 WHERE department_id NOT IN " +
                    "(SELECT department_id FROM departments)";
            ps = DataSource.prepareStatementForExecute(sql);
            DataSource.execute(ps);

            sql = "UPDATE computers_denormalized SET department_id = -1 WHERE department_id NOT IN " +
                    "(SELECT department_id FROM departments)";
            ps = DataSource.prepareStatementForExecute(sql);
            DataSource.execute(ps);

            sql = "UPDATE mobile_devices_denormalized SET department_id = -1 WHERE department_id NOT IN " +
                    "(SELECT department_id FROM departments)";
            ps = DataSource.prepareStatementForExecute(sql);
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("Error cleaning up references to deleted departments: "+ e.toString());
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Does the same as the department cleanup for building_id against buildings, in the same table
     * order and with the same failure behaviour.
     */
    private boolean cleanForDeletedBuildings()
    {
        jamfLog.debug("Cleaning up references to deleted buildings");
        PreparedStatement ps = null;

        try {
            String sql = "UPDATE locations SET building_id = -1 WHERE building_id NOT IN " +
                    "(SELECT building_id FROM buildings)";
            ps = DataSource.prepareStatementForExecute(sql);
            DataSource.execute(ps);

            sql = "UPDATE computers_denormalized SET building_id = -1 WHERE building_id NOT IN " +
                    "(SELECT building_id FROM buildings)";
            ps = DataSource.prepareStatementForExecute(sql);
            DataSource.execute(ps);

            sql = "UPDATE mobile_devices_denormalized SET building_id = -1 WHERE building_id NOT IN " +
                    "(SELECT building_id FROM buildings)";
            ps = DataSource.prepareStatementForExecute(sql);
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("Error cleaning up references to deleted buildings: "+ e.toString());
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }
}
