/*
 * Change action that re-stores the password of each local account. It reads the users rows with
 * ldap_server_id below 1, decrypts each stored password_encrypted value with PasswordService, and
 * passes the plain value to AccountHelper.updatePassword for the account with that user_id.
 */
package com.pelreren.jss.database.schema.changeactions._8_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class UpdateUserPasswords extends DatabaseChangeAction
{
    private static Logger jamfLog = Logger.getLogger(UpdateUserPasswords.class);

    @Override
    public boolean process()
    {
        boolean succeeded = true;
        PreparedStatement ps = null;
        ResultSet rs = null;

        jamfLog.info("Updating User Passwords to SHA-512 hashing scheme with a random salt for each user");
        try
        {
            // Only rows with ldap_server_id below 1, such as 0, are selected; rows with ids of 1
            // and up are left alone.
            String STATEMENT_SELECT = "SELECT * FROM users WHERE ldap_server_id<1 ";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                // Only the ID is set on this new Account before it is passed to updatePassword.
                Account user = new Account();
                user.setID(rs.getInt("user_id"));
                String password = PasswordService.decrypt(rs.getString("password_encrypted"));

                AccountHelper.updatePassword(user, password);
            }
        }
        catch (Exception e)
        {
            // An exception on one row ends the loop, so later rows keep their old passwords and
            // the method returns false.
            succeeded = false;
            jamfLog.error(e.toString());
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return succeeded;
    }
}
