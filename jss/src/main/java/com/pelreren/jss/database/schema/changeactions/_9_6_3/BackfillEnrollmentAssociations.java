/*
 * Backfills enrollment association rows for mobile devices that have none recorded under the
 * mobile-device object type. process first collects those device ids, then looks up each device's
 * most recently used management invitation, builds an EnrollmentAssociation from it, sets its date
 * from the device's initial entry date and inserts it. Each step opens and closes its own
 * statements through DataSource. Database errors are logged and the affected device or step is
 * skipped, and process returns true in every case.
 */
package com.pelreren.jss.database.schema.changeactions._9_6_3;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@VersionChange (version = "9.63")
public class BackfillEnrollmentAssociations extends DatabaseVersionAction
{
    private static final Logger jamfLog = Logger.getLogger (BackfillEnrollmentAssociations.class);

    // Mobile devices that have no enrollment association yet
    private static final String selectAssociations = "SELECT md.mobile_device_id " +
            "FROM mobile_devices md " +
            "LEFT JOIN enrollment_associations ea " +
            "ON md.mobile_device_id = ea.object_id AND ea.object_type = ? " +
            "WHERE ea.object_id IS NULL";

    // Most recently used invitation for a mobile device
    private static final String selectInvitations = "SELECT * " +
            "FROM mobile_device_management_invitations " +
            "WHERE invite_id = (" +
            "SELECT mobile_device_management_invitation_id " +
            "FROM mobile_device_management_invitation_usage " +
            "WHERE mobile_device_id = ? " +
            "ORDER BY id " +
            "DESC LIMIT 1)";

    // Values are positional, so their order must match the table's column order: object type,
    // object id, enrollment object type, enrollment object id, enrollment date epoch.
    private static final String insertAssociation = "INSERT INTO enrollment_associations VALUES (?, ?, ?, ?, ?)";

    private static final String getInitialEntryDateForMobileDevice = "SELECT initial_entry_date_epoch FROM mobile_devices WHERE mobile_device_id = ?";

    @Override
    public boolean process ()
    {
        jamfLog.warn ("Executing BackfillEnrollmentAssociations upgrade step.");
        int updateCount = 0;

        // getMobileDeviceIds also returns an empty list when its query fails, so a failed lookup
        // ends the step here with success as well.
        List<Integer> mobileDeviceIds = getMobileDeviceIds ();
        if (mobileDeviceIds.size () == 0)
        {
            jamfLog.warn ("Exiting BackfillEnrollmentAssociations; No mobile devices need to be updated");
            return true;
        }

        // Devices with no recorded invitation usage get no map entry, and so get no association
        // row.
        Map<Integer, MobileDeviceInvitation> mobileDeviceInvitations = getMobileDeviceInvitations (mobileDeviceIds);
        for (Map.Entry<Integer, MobileDeviceInvitation> mapEntry : mobileDeviceInvitations.entrySet ())
        {
            EnrollmentAssociation enrollmentAssociation = new EnrollmentAssociation (mapEntry.getKey (), mapEntry.getValue ());
            // The date comes from a separate query per device and falls back to 0 when the device
            // row is missing or the query fails.
            enrollmentAssociation.setEnrollmentDateEpoch (getInitialEntryDate (mapEntry.getKey ()));
            // Only inserts that affect a row are counted; a failed insert is logged inside
            // insertAssociation and the loop moves on.
            if(insertAssociation (enrollmentAssociation))
                updateCount++;

        }

        jamfLog.warn ("Exiting BackfillEnrollmentAssociations. " + updateCount + " rows have been inserted.");
        return true;
    }

    // Returns ids of mobile devices with no association row of the mobile-device type, found by a
    // left join that keeps devices whose join partner is null.
    private List<Integer> getMobileDeviceIds ()
    {
        List<Integer> mobileDeviceIds = new ArrayList<> ();
        PreparedStatement associationStatement = null;
        ResultSet associationResultSet = null;
        try
        {
            associationStatement = DataSource.prepareStatementForExecuteQuery (selectAssociations);
            // The type is bound into the join condition, not the WHERE clause, so a device that
            // only has associations of some other object type is still returned.
            associationStatement.setInt (1, ObjectConstants.TYPE_MOBILE_DEVICE);
            associationResultSet = associationStatement.executeQuery ();

            // If an exception occurs while reading rows, the ids added so far are kept and
            // returned.
            while (associationResultSet.next ())
                mobileDeviceIds.add (associationResultSet.getInt ("mobile_device_id"));
        }
        catch (Exception e)
        {
            jamfLog.error ("BackfillEnrollmentAssociations: Error looking up mobile device associations.  Exiting the current upgrade step", e);
        }
        finally
        {
            DataSource.closeResultSet (associationStatement,associationResultSet);
        }
        return mobileDeviceIds;
    }

    // Runs one query per device, preparing and closing the statement on each pass so that a
    // failure for one device does not stop the others.
    private Map <Integer, MobileDeviceInvitation> getMobileDeviceInvitations (List<Integer> mobileDeviceIds)
    {
        Map<Integer, MobileDeviceInvitation> mobileDeviceInvitations = new HashMap<Integer, MobileDeviceInvitation> ();
        PreparedStatement invitationStatement = null;
        ResultSet invitationResultSet = null;

        for(Integer mobileDeviceId : mobileDeviceIds)
        {
            try
            {

                invitationStatement = DataSource.prepareStatementForExecuteQuery (selectInvitations);
                invitationStatement.setInt (1, mobileDeviceId);
                invitationResultSet = invitationStatement.executeQuery ();

                // The subquery picks the usage row with the highest id. With no usage rows the
                // subquery yields NULL, the outer comparison matches nothing, and the device is
                // left out of the map.
                if (invitationResultSet.next ())
                    mobileDeviceInvitations.put (mobileDeviceId, new MobileDeviceInvitation (invitationResultSet));
            }
            catch (Exception e)
            {
                jamfLog.error ("BackfillEnrollmentAssociations: Error retrieving mobile device invitation(s) for mobile device: " + mobileDeviceId, e);
            }
            finally
            {
                DataSource.closeResultSet (invitationStatement,invitationResultSet);
            }
        }

        return mobileDeviceInvitations;
    }

    // Returns true only when the insert reports at least one affected row; any exception yields
    // false after logging.
    private boolean insertAssociation (EnrollmentAssociation enrollmentAssociation)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute (insertAssociation);
            ps.setInt (1, enrollmentAssociation.getObjectType ());
            ps.setInt (2, enrollmentAssociation.getObjectId ());
            ps.setInt (3, enrollmentAssociation.getEnrollmentObjectType ());
            ps.setInt (4, enrollmentAssociation.getEnrollmentObjectId ());
            ps.setLong (5, enrollmentAssociation.getEnrollmentDateEpoch ());

            return ps.executeUpdate () > 0;
        }
        catch (Exception e)
        {
            jamfLog.error ("BackfillEnrollmentAssociations: Error while inserting enrollment association record for mobile device: " + enrollmentAssociation.getObjectId (), e);
            return false;
        }
        finally
        {
            DataSource.closeStatement (ps);
        }
    }

    // Returns the stored initial entry epoch, or 0 when no row matches or the query fails.
    private long getInitialEntryDate (int mobileDeviceId)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery (getInitialEntryDateForMobileDevice);
            ps.setInt (1, mobileDeviceId);

            rs = ps.executeQuery ();

            if (rs.next ())
                return rs.getLong ("initial_entry_date_epoch");
        }
        catch (Exception e)
        {
            jamfLog.error ("BackfillEnrollmentAssociations: Error while getting initial entry date for mobile device: " + mobileDeviceId);
        }
        finally
        {
            DataSource.closeResultSet (ps,rs);
        }

        return 0;
    }
}
