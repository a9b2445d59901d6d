package com.pelreren.jss.database.schema.changeactions._9_3;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Encrypts configuration profile fields containing potentially sensitive information.
 *
 * Encryption is applied one profile at a time. If encryption fails for any profile, encryption is rolled back
 * for all profiles that were already encrypted.
 */
public class ApplyConfigurationProfileEncryption extends DatabaseVersionAction
{
    private static final Logger jamfLog = Logger.getLogger(ApplyConfigurationProfileEncryption.class);

    private static final int GENERIC_FAILURE = -1;

    /**
     * These lists accumulate across calls on one instance, so a failure recorded by one table
     * blocks encryption of every later table on the same instance.
     */
    private List<Integer> profiles = new ArrayList<Integer>();
    private List<Integer> complete = new ArrayList<Integer>();
    private List<Integer> failures = new ArrayList<Integer>();
    private List<Integer> rollback = new ArrayList<Integer>();

    @Override
    public final boolean process()
    {
        // No encryption is applied as part of this version change.
        return true;
    }

    /**
     * Attempts to encrypt or decrypt the entirety of a given column's contents.
     *
     * @param table The table whose contents will be processed
     * @param id The numerical id column of the rows
     * @param setting The BLOB or TEXT column to process
     * @param encrypt true to encrypt, false to decrypt
     * @return The ids of the rows that could not be processed, if any
     */
    public final List<Integer> encrypt(String table, String id, String setting, boolean encrypt)
    {
        // These locals shadow the fields: failures here only reports this call's outcome, while
        // the fields keep the cross-call state.
        List<Integer> profiles = new ArrayList<Integer>();
        List<Integer> failures = new ArrayList<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {

            // Table and column names are concatenated into the SQL, so callers must pass fixed
            // identifiers, never user input.
            String sql = "SELECT " + id + " FROM " + table;
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                profiles.add(rs.getInt(1));
            }
            this.profiles.addAll(profiles);
        }
        catch (Throwable t)
        {
            jamfLog.error(t, t);
            // GENERIC_FAILURE stands in for a row id when the id list itself could not be read,
            // and it stops any row from being processed.
            failures.add(GENERIC_FAILURE);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        // Any catastrophic failure should abort and return before attempting to encrypt anything.
        if (failures.size() == 0)
        {
            failures.addAll(encrypt(table, id, setting, profiles, encrypt));
        }

        return failures;
    }

    public final List<Integer> encrypt(String table, String id, String setting, List<Integer> profiles, boolean encrypt)
    {
        // Encryption errors collect in the failures field and rollback errors in the rollback
        // field, matching the lists reportFailure writes to.
        List<Integer> failures = encrypt ? this.failures : rollback;

        // Once any earlier profile has failed, further encryption calls do nothing and report
        // every requested id as a failure, since none of them was processed.
        if (failures.size() > 0 && encrypt)
        {
            // If we've already failed, don't encrypt any further.
            return new ArrayList<Integer>(profiles);
        }
        int start = complete.size();

        PreparedStatement ps = null;
        ResultSet rs = null;
        String select = "SELECT " + setting + " FROM " + table + " WHERE " + id + " = ?";
        String update = "UPDATE " + table + " SET " + setting + " = ? WHERE " + id + " = ?";

        for (Integer profile : profiles)
        {
            byte[] contents = null;
            try
            {
                ps = DataSource.prepareStatementForExecuteQuery(select);
                ps.setInt(1, profile);
                rs = DataSource.executeQuery(ps);
                // If the row has vanished, contents stays null and the next step fails for that
                // row.
                if (rs.next())
                {
                    contents = rs.getBytes(1);
                }
            }
            catch (Throwable t)
            {
                reportFailure(t, table, profile, encrypt);
                continue;
            }
            finally
            {
                DataSource.closeResultSet(ps, rs);

            }

            try
            {
                if (encrypt)
                {
                    // Bytes are converted through the platform default charset both ways, so the
                    // stored text must survive that round trip.
                    contents = PasswordService.encrypt(new String(contents)).getBytes();
                }
                else
                {
                    contents = PasswordService.decrypt(new String(contents)).getBytes();
                }
            }
            catch (Throwable t)
            {
                reportFailure(t, table, profile, encrypt);
                continue;
            }

            try
            {
                ps = DataSource.prepareStatementForExecuteQuery(update);
                ps.setBytes(1, contents);
                ps.setInt(2, profile);
                DataSource.execute(ps);
            }
            catch (Throwable t)
            {
                reportFailure(t, table, profile, encrypt);
                continue;
            }
            finally
            {
                DataSource.closeStatement(ps);
            }

            // Only encrypted profiles are tracked; the rollback iterates this list.
            if (encrypt)
            {
                // complete spans every table processed by this instance; a rollback only decrypts
                // the ids added during this call, against the current table's column.
                complete.add(profile);
            }
        }
        // Roll back completed profiles when one or more profiles fail.
        if (encrypt && failures.size() > 0)
        {
            encrypt(table, id, setting, new ArrayList<Integer>(complete.subList(start, complete.size())), false);
        }

        // For encryption this is the shared failures field, so it also contains failures from
        // earlier calls.
        return failures;
    }

    private final void reportFailure(Throwable t, String table, int profile, boolean encrypt)
    {
        if (encrypt)
        {
            failures.add(profile);
        }
        else
        {
            rollback.add(profile);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Failed to ").append(encrypt ? "apply encryption to" : "roll back encryption of");
        sb.append(" profile #").append(profile).append(" in ").append(table).append(": ").append(t.getMessage());

        jamfLog.fatal(sb.toString(), t);
    }
}
