package com.pelreren.jss.database.schema.changeactions._9_4;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionActionOrder;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Grants two new enrollment privileges, "Allow User to Enroll" and "Allow User to Assign Device
 * during Enroll", to qualifying user accounts. An account qualifies if its privilege level is
 * Administrator or Enrollment, or if isPrivilegedStringList accepts the listed privilege names.
 * All grants are inserted into user_roles in one batch. Any error is logged and makes process
 * return false.
 */
@VersionChange(version = "9.4", order = VersionActionOrder.AFTER_HELPERS)
public class MigrateEnrollmentPrivs extends DatabaseVersionAction
{
    private static Logger jamfLog = Logger.getLogger(MigrateEnrollmentPrivs.class);

    @Override
    public boolean process()
    {
        boolean success = true;
        // These are the privilege names checked for accounts that are neither Administrator nor
        // Enrollment level.
        String[] neededPrivStrings = {
                "Create Computers", "Read Computers", "Update Computers",
                "Create Computer Enrollment Invitations", "Read Computer Enrollment Invitations", "Update Computer Enrollment Invitations", "Delete Computer Enrollment Invitations",
                "Create Enrollment Profiles", "Read Enrollment Profiles", "Update Enrollment Profiles", "Delete Enrollment Profiles",
                "Create Mobile Device Enrollment Invitations", "Read Mobile Device Enrollment Invitations", "Update Mobile Device Enrollment Invitations", "Delete Mobile Device Enrollment Invitations",
                "Create Mobile Devices", "Read Mobile Devices", "Update Mobile Devices",
                "Create User", "Read User", "Update User"
        };


        List<String> neededPrivs = Arrays.asList(neededPrivStrings);

        // If getUsers returns null, no ids are collected, but the insert statement is still
        // prepared and executed with an empty batch.
        List<Account> accounts = AccountHelper.getUsers();

        List<Integer> ids = new ArrayList<Integer>();
        try
        {
            if (accounts != null)
            {
                for (Account account : accounts)
                {
                    AccountHelper.readPrivileges(account);
                    // Administrator and Enrollment accounts qualify without the string check.
                    // Because of the else-if, each account is added at most once.
                    if (account.getPrivilegeLevel() == Account.PrivilegeLevelType.Administrator || account.getPrivilegeLevel() == Account.PrivilegeLevelType.Enrollment)
                    {
                        ids.add(account.getID());
                    }
                    else if (account.isPrivilegedStringList(neededPrivs))
                    {
                        ids.add(account.getID());
                    }
                }
            }

            PreparedStatement ps = null;
            String insertSQL = "INSERT INTO user_roles (user_id, privilege) VALUES (?,?)";

            ps = DataSource.prepareStatementForExecute(insertSQL);

            // The same statement is rebound for each row. For example, ids [4, 9] produce (4,
            // Enroll), (9, Enroll), (4, Assign), (9, Assign).
            for (int id : ids)
            {
                ps.setInt(1, id);
                ps.setString(2, "Allow User to Enroll");
                ps.addBatch();
            }

            for (int id : ids)
            {
                ps.setInt(1, id);
                ps.setString(2, "Allow User to Assign Device during Enroll");
                ps.addBatch();
            }

            // Both privileges for every qualifying id are sent in this one batch.
            DataSource.executeBatch(ps);
            DataSource.closeStatement(ps);

        }
        catch (Throwable t)
        {
            // Any failure, including one raised while reading privileges or running the batch,
            // marks the step as failed.
            jamfLog.error(t, t);
            success = false;
        }

        return success;
    }
}
