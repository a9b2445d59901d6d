/*
 * Loads provisioning-profile install commands by ID from the shared commands table, overriding
 * only the lookup of AbstractCommandHelper.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class InstallProvisioningProfileCommandHelper extends AbstractCommandHelper<InstallProvisioningProfileCommand> {

    private static final Logger jamfLog = Logger.getLogger(InstallProvisioningProfileCommandHelper.class);

    /**
     * Constructor
     */
    public InstallProvisioningProfileCommandHelper() {
        // The blank command given to the parent is built with no device type.
        super(new InstallProvisioningProfileCommand());
    }

    /**
     * Build the command only
     */
    protected InstallProvisioningProfileCommand read(int id) {
        InstallProvisioningProfileCommand object = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // If several rows match, each replaces the last built object, so the final row is
            // returned; no match returns null.
            while (rs.next()) {
                object = new InstallProvisioningProfileCommand(rs);
            }
        } catch (Exception e) {
            // On any failure the error is logged, and the method still returns object, which is
            // null unless a row was already built.
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return object;
    }
}
