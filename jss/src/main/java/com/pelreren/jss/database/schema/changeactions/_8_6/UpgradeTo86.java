/*
 * Applies this upgrade step's database changes in order. It copies role grants from existing roles
 * to new ones, relabels an inventory field, and then removes management commands and user push
 * tokens left for computers that no longer exist. Stranded computers are found by loading the
 * distinct command computer_id values and every computer_id from computers into lists, then
 * keeping the command IDs missing from the computers list. The same computers list is reused to
 * find push token rows whose computer is gone, and the commands tied to those tokens are deleted
 * in a batch. Any exception ends the run, is logged and makes process return false.
 */
package com.pelreren.jss.database.schema.changeactions._8_6;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.utils.Pair;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UpgradeTo86 extends DatabaseChangeAction {
    
    /**
     * The logger is named after DatabaseChangeAction, so this class's messages appear under that
     * category.
     */
    private static Logger jamfLog = Logger.getLogger(DatabaseChangeAction.class);
    
    @Override
    public boolean process() {
        boolean succeeded = true;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            //Add 'Enroll OS X Computers' role to anybody with 'Manage Computer Management Framework Settings' role
            String STATEMENT_MIGRATE = "INSERT INTO user_roles (user_id, role) SELECT user_id, ? FROM user_roles WHERE role=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setString(1, "Enroll OS X Computers");
            ps.setString(2, "Manage Computer Management Framework Settings");
            DataSource.execute(ps);

            //Add 'Manage Computer Enrollment Preferences' role to anybody with 'Manage Computer Management Framework Settings' role
            STATEMENT_MIGRATE = "INSERT INTO user_roles (user_id, role) SELECT user_id, ? FROM user_roles WHERE role=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setString(1, "Manage Computer Enrollment Preferences");
            ps.setString(2, "Manage Computer Management Framework Settings");
            DataSource.execute(ps);

            //Add 'Computer Invitations POST' permission to anybody with 'Add Hardware', 'Use Casper Imaging', or 'Create QuickAdd Packages'
            STATEMENT_MIGRATE = "INSERT INTO user_roles (user_id, api_privilege) SELECT user_id, ? FROM user_roles WHERE role=? OR role=? OR role=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setString(1, "Computer Invitations POST");
            ps.setString(2, "Add Hardware");
            ps.setString(3, "Use Casper Imaging");
            ps.setString(4, "Create QuickAdd Packages");
            DataSource.execute(ps);

            //Create "Manage Developer Certificate Identities" privilege tied to existing roles with "Manage Computer Management Framework Settings"
            STATEMENT_MIGRATE = "INSERT INTO user_roles (user_id, role) SELECT user_id, ? FROM user_roles WHERE role=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setString(1, "Manage Developer Certificate Identities");
            ps.setString(2, "Manage Computer Management Framework Settings");
            DataSource.execute(ps);

            //Change "FileVault 1 Status" display name to "FileVault Status"
            STATEMENT_MIGRATE = "UPDATE recon_fields SET field_label = ? WHERE field_label = ?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setString(1, "FileVault Status");
            ps.setString(2, "FileVault 1 Status");
            DataSource.execute(ps);


            //Clean up stranded mobile_device_management_commands
            List<Integer> allComputerCommandIDs = new ArrayList<Integer>();
            List<Integer> allComputerIDs = new ArrayList<Integer>();

            //retrieve all of the computer_ids associated with mobile_device_management_commands  
            STATEMENT_MIGRATE = "SELECT DISTINCT(computer_id) from mobile_device_management_commands where computer_id != ?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_MIGRATE);
            ps.setInt(1, -1);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                allComputerCommandIDs.add(rs.getInt("computer_id"));
            }
            DataSource.closeResultSet(ps, rs);

            //retrieve all computer ids from computers
            STATEMENT_MIGRATE = "SELECT computer_id FROM computers";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_MIGRATE);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                allComputerIDs.add(rs.getInt("computer_id"));
            }
            DataSource.closeResultSet(ps, rs);

            // List.contains scans the whole list for each ID, so this pass grows with commands
            // times computers. Example: command computer IDs [3, 7] with computers [3, 5] give
            // stranded [7].
            List<Integer> stranded = new ArrayList<Integer>();
            for (Integer computerCommandID : allComputerCommandIDs) {
                if (!allComputerIDs.contains(computerCommandID)) {
                    stranded.add(computerCommandID);
                }
            }

            //Remove all stranded MDM commands
            if (!stranded.isEmpty()) {
                jamfLog.info("Deleting mobile_device_management_commands for computer ids: " + stranded);
                STATEMENT_MIGRATE = "DELETE FROM mobile_device_management_commands WHERE computer_id = ?";
                // One prepared statement gets one batch entry per stranded ID, and executeBatch
                // runs them together.
                ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
                for (Integer i : stranded) {
                    ps.setInt(1, i);
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            }

            //Remove all stranded MDM UserPushTokens
            if (!stranded.isEmpty()) {
                jamfLog.info("Deleting UserPushToken for computer ids: " + stranded);
                // Tokens are removed with one UserPushToken call per stranded computer ID.
                for (Integer i : stranded) {
                    if (i != null) {
                        UserPushToken.deleteUserTokenForComputerById(i);
                    }
                }
            }

            //Remove all stranded MDM commands associated with UserPushTokens
            List<Pair<Integer, Integer>> allUserPushTokenIDs = new ArrayList<Pair<Integer, Integer>>();
            String STATEMENT_SELECT = "SELECT computer_id, computer_user_pushtoken_id FROM computer_user_pushtokens";
            // Rows are compared against the allComputerIDs list read earlier; the computers table
            // is not read again here.
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                allUserPushTokenIDs.add(new Pair(rs.getInt("computer_user_pushtoken_id"), rs.getInt("computer_id")));
            }
            DataSource.closeResultSet(ps, rs);

            //Pairs hold (push token id, computer id)
            List<Integer> strandedPushTokenIDs = new ArrayList<Integer>();
            for (Pair<Integer, Integer> id : allUserPushTokenIDs) {
                // Example: a row holding token 12 and computer 7, where computer 7 is absent from
                // computers, adds 12 to strandedPushTokenIDs.
                if (!allComputerIDs.contains(id.getSecond())) {
                    strandedPushTokenIDs.add(id.getFirst());
                }
            }

            if (!strandedPushTokenIDs.isEmpty()) {
                jamfLog.info("Deleting mobile_device_management_commands for computer user pushtoken ids: " + strandedPushTokenIDs);
                STATEMENT_MIGRATE = "DELETE FROM mobile_device_management_commands WHERE computer_user_pushtoken_id = ?";
                // Deletes commands by push token ID, catching commands that the computer_id delete
                // above may not reach.
                ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
                for (Integer i : strandedPushTokenIDs) {
                    ps.setInt(1, i);
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            }
        } catch (Exception e) {
            succeeded = false;
            jamfLog.error(e.toString());
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return succeeded;
    }
}
