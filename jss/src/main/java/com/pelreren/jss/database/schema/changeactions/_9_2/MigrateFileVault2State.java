/*
 * Fills hard_drive_partitions.filevault_2_state from the text in filevault_status, using one
 * UPDATE per known status. process combines the four results with &=, which does not
 * short-circuit. Every update therefore runs even after one fails, and any failure makes the
 * result false.
 */
package com.pelreren.jss.database.schema.changeactions._9_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.computer.Computer;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class MigrateFileVault2State extends DatabaseChangeAction {

    private static final Logger jamfLog = Logger.getLogger(MigrateFileVault2State.class);

    @Override
    public boolean process() {

        boolean success = true;

        success &= update(Computer.FileVault2State.DECRYPTING.getValue(), "Decrypting");
        success &= update(Computer.FileVault2State.ENCRYPTED.getValue(), "Encrypted");
        success &= update(Computer.FileVault2State.ENCRYPTING.getValue(), "Encrypting");
        success &= update(Computer.FileVault2State.UNENCRYPTED.getValue(), "Not Encrypted");

        return success;

    }

    /**
     * Sets state on each row whose status text equals status exactly; rows with other texts keep
     * their current state. Returns false after logging a failure, and always closes the statement.
     */
    private boolean update(int state, String status) {
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute("UPDATE hard_drive_partitions SET filevault_2_state=? WHERE filevault_status=?");
            ps.setInt(1, state);
            ps.setString(2, status);
            ps.execute();
            return true;
        } catch (Throwable t) {
            jamfLog.error("Error setting FV2 state from status", t);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

    }

}
