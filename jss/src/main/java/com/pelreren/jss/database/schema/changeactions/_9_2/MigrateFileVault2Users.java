/*
 * Moves the user receipts of FileVault 2 encrypted computers from the FileVault 1 flag to the
 * FileVault 2 flag and records those users in file_vault_2_users. Computer ids are first gathered
 * by three encrypted status texts. Each id is then handled in its own try block, so a failing
 * computer clears success but the others are still processed. If the initial select fails, the
 * loop still runs over whatever ids were read before the error.
 */
package com.pelreren.jss.database.schema.changeactions._9_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class MigrateFileVault2Users extends DatabaseChangeAction {

    private static final Logger jamfLog = Logger.getLogger(MigrateFileVault2Users.class);

    @Override
    public boolean process() {

        boolean success = true;
        PreparedStatement ps = null;
        ResultSet rs = null;

        List<Integer> encryptedComputers = new LinkedList<>();
        String sql;

        try {
            sql = "SELECT computer_id FROM computers_denormalized WHERE file_vault_2_status=? OR file_vault_2_status=? OR file_vault_2_status=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setString(1, "All Partitions Encrypted");
            ps.setString(2, "Boot Partitions Encrypted");
            ps.setString(3, "Some Partitions Encrypted");

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                encryptedComputers.add(rs.getInt("computer_id"));
            }
        } catch (Throwable t) {
            jamfLog.error("Error selecting FileVault 2 encrypted comptuers", t);
            success = false;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        for (int id : encryptedComputers) {
            try {

                // The update must run before the insert. It turns receipts with
                // file_vault_1_enabled=1 into file_vault_2_enabled=1, so the insert's select picks
                // them up along with receipts already flagged for FileVault 2.
                sql = "UPDATE user_receipts SET file_vault_1_enabled=?, file_vault_2_enabled=? WHERE computer_id=? AND file_vault_1_enabled=?";
                ps = DataSource.prepareStatementForExecute(sql);
                ps.setInt(1, 0);
                ps.setInt(2, 1);
                ps.setInt(3, id);
                ps.setInt(4, 1);

                DataSource.execute(ps);
                DataSource.closeStatement(ps);

                // INSERT ... SELECT adds one file_vault_2_users row for each receipt of this
                // computer with file_vault_2_enabled=1.
                sql = "INSERT INTO file_vault_2_users (username, computer_id) (SELECT username, computer_id FROM user_receipts WHERE computer_id=? AND file_vault_2_enabled=?)";
                ps = DataSource.prepareStatementForExecute(sql);
                ps.setInt(1, id);
                ps.setInt(2, 1);

                DataSource.execute(ps);

            } catch (Throwable t) {
                jamfLog.error("Error updating user FileVault 2 information for computer " + id, t);
                success = false;
            } finally {
                DataSource.closeResultSet(ps, rs);
            }

        }

        return success;
    }
}
