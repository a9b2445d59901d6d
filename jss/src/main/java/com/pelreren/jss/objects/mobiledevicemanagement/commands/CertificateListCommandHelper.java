/*
 * Loads CertificateListCommand objects from mobile_device_management_commands by id, using the
 * ResultSet constructor of the command. Create, update and delete come from AbstractCommandHelper,
 * which is given an empty CertificateListCommand as its prototype.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class CertificateListCommandHelper extends AbstractCommandHelper<CertificateListCommand> {

    private static final Logger jamfLog = Logger.getLogger(CertificateListCommandHelper.class);

    public CertificateListCommandHelper() {
        super(new CertificateListCommand());
    }

    /**
     * Read a CertificateListCommand from the database
     *
     * @param id Id of the CertificateListCommand to load from the database
     *
     * @return CertificateListCommand
     */
    protected CertificateListCommand read(int id) {
        CertificateListCommand object = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // If several rows matched, the last one read wins. No row, or a caught exception,
            // leaves null.
            while (rs.next()) {
                object = new CertificateListCommand(rs);
            }
        }
        catch (Exception e) {
            jamfLog.error(e, e);
        }
        finally {
            DataSource.closeResultSet(ps, rs);
        }
        return object;
    }

}
