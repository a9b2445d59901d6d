/*
 * Sets disk_encryption_action to the ApplyDiskEncryption value for each policy whose
 * disk_encryption_id is not -1, in a single UPDATE; policies with -1 keep their current action.
 */
package com.pelreren.jss.database.schema.changeactions._9_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.policy.PolicyHelper;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class MigratePolicyDiskEncryption extends DatabaseChangeAction {

    private static final Logger jamfLog = Logger.getLogger(MigratePolicyDiskEncryption.class);

    @Override
    public boolean process() {

        boolean success = true;
        PreparedStatement ps = null;
        String sql = "UPDATE policies SET disk_encryption_action=? WHERE disk_encryption_id<>-1";

        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, PolicyHelper.DiskEncryptionAction.ApplyDiskEncryption.getValue());
            DataSource.execute(ps);
        } catch (Throwable t) {
            // A failure is logged and returns false, and the finally block closes the statement
            // either way.
            jamfLog.error("Error migrating policies with disk ecnryption settings", t);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return success;

    }

}
