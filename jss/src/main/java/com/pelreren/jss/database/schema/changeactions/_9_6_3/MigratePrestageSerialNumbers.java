/*
 * Moves pre-stage entries whose scope is limited by serial numbers from the MAC address table into
 * the serial number table. process reads the matching rows into a set, then for each one deletes
 * any equal serial number row, inserts the value as a serial number and, only if that insert
 * succeeds, deletes the source MAC address row. Errors are logged per row, and process returns
 * true regardless.
 */
package com.pelreren.jss.database.schema.changeactions._9_6_3;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

@VersionChange (version = "9.63")
public class MigratePrestageSerialNumbers extends DatabaseVersionAction
{
    private static final Logger jamfLog = Logger.getLogger (MigratePrestageSerialNumbers.class);

    // Selects every MAC address row belonging to a pre-stage whose limit_scope_by column equals
    // the bound value.
    private static final String preStageQuery = "SELECT psma.* "
                                              + "FROM pre_stages ps "
                                              + "JOIN pre_stage_mac_addresses psma "
                                              + "ON ps.pre_stage_id = psma.pre_stage_id "
                                              + "WHERE ps.limit_scope_by = ?";

    @Override
    public boolean process ()
    {
        jamfLog.warn ("Entering MigratePrestageSerialNumbers upgrade step.");

        // An empty set, including the one returned after a failed query, makes the loop do
        // nothing.
        Set<PreStageMacAddress> addresses = getFilteredList ();
        int updateCount = 0;

        // Move serial numbers stored in the MAC address table into the serial number table
        for (PreStageMacAddress address : addresses)
        {

            // Clearing any existing row for the same pre-stage and value first keeps the insert
            // below from adding a second copy of it.
            deleteSerialNumber (address);

            // The source row is removed only after a successful insert, so a value whose insert
            // fails stays in the MAC address table.
            if (insertSerialNumber (address))
            {
                deleteMacAddress (address);
                updateCount++;
            }

        }

        jamfLog.warn ("Exiting MigratePrestageSerialNumbers upgrade step. " + updateCount + " records have been updated.");
        return true;
    }

    private Set <PreStageMacAddress> getFilteredList ()
    {
        Set <PreStageMacAddress> items = new HashSet<PreStageMacAddress> ();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery (preStageQuery);
            ps.setString (1, "Serial Numbers");
            rs = ps.executeQuery ();

            // The mac_address column of these rows holds the value that is copied into
            // serial_number.
            while (rs.next ())
                items.add (new PreStageMacAddress (rs.getInt ("pre_stage_id"), rs.getString ("mac_address")));
        }
        catch (Exception e)
        {
            // Rows read before the failure stay in the set and are still migrated.
            jamfLog.error ("MigratePrestageSerialNumbers: Error while accessing serial numbers from pre_stage_mac_addresses table", e);
        }
        finally
        {
            DataSource.closeResultSet (ps,rs);
        }
        return items;
    }

    private void deleteSerialNumber (PreStageMacAddress address)
    {
        PreparedStatement ps = null;
        try
        {
            // Failures here are only logged; the insert is still attempted afterwards.
            ps = DataSource.prepareStatementForExecute ("DELETE FROM pre_stage_serial_numbers WHERE pre_stage_id = ? AND serial_number = ?");
            ps.setInt (1, address.getPreStageId ());
            ps.setString (2, address.getMacAddress ());
            ps.executeUpdate ();
        }
        catch (Exception e)
        {
            jamfLog.error ("Error while deleting serial number with prestage id: " + address.getPreStageId () + " and value: " + address.getMacAddress ());
        }
        finally
        {
            DataSource.closeStatement (ps);
        }
    }

    // Returns true only when the insert affects at least one row; any exception yields false after
    // logging.
    private boolean insertSerialNumber(PreStageMacAddress address)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForAutoID ("INSERT INTO pre_stage_serial_numbers " +
                    "(pre_stage_id, serial_number) " +
                    "VALUES (?, ?)");
            ps.setInt (1, address.getPreStageId ());
            ps.setString (2, address.getMacAddress ());
            return ps.executeUpdate () > 0;
        }
        catch (Exception e)
        {
            jamfLog.error ("MigratePrestageSerialNumbers: Error while inserting serial number with prestage id: " + address.getPreStageId () + " and value: " + address.getMacAddress ());
            return false;
        }
        finally
        {
            DataSource.closeStatement (ps);
        }
    }

    // Called only after a successful insert; a failed delete here is logged, leaving the value in
    // both tables.
    private void deleteMacAddress(PreStageMacAddress address)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute ("DELETE FROM pre_stage_mac_addresses WHERE pre_stage_id = ? AND mac_address = ?");
            ps.setInt (1, address.getPreStageId ());
            ps.setString (2, address.getMacAddress ());
            ps.executeUpdate ();
        }
        catch (Exception e)
        {
            jamfLog.error ("MigratePrestageSerialNumbers: Error while deleting mac address with prestage id: " + address.getPreStageId () + " and value: " + address.getMacAddress ());
        }
        finally
        {
            DataSource.closeStatement (ps);
        }
    }
}
