/*
 * Runs the backfill upgrade step against a throwaway database and checks that mobile device 7 gets
 * its own enrollment association, although a computer row with the same object id 7 already has
 * one.
 */
package com.pelreren.jss.database.schema.changeactions._9_6_3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.database.TestDatabase;
import com.pelreren.jss.objects.ObjectConstants;

import org.junit.Test;

/**
 * The 9.63 upgrade step gives a mobile device without an enrollment association one from the last
 * invitation it used, even when a computer with the same id has its own.
 */
public class BackfillEnrollmentAssociationsTest
{
    @Test
    public void aMobileDeviceGetsItsAssociationBesideAComputerWithTheSameId() throws Exception
    {
        TestDatabase database = TestDatabase.create("backfill");
        try
        {
            // Device 7's initial entry date is the value the final assertion expects to find in
            // its new association.
            database.execute("INSERT INTO mobile_devices (mobile_device_id, initial_entry_date_epoch) VALUES (7, 1500000000000)");
            // The computer's association shares object id 7 with the device, so it must not count
            // as the device's own.
            database.execute("INSERT INTO enrollment_associations (object_type, object_id, enrollment_object_type, enrollment_object_id, enrollment_date_epoch)"
                    + " VALUES (" + ObjectConstants.TYPE_COMPUTER + ", 7, -1, -1, 0)");
            database.execute("INSERT INTO mobile_device_management_invitations (invite_id, invitation, invite_type) VALUES (3, 'abc', 0)");
            database.execute("INSERT INTO mobile_device_management_invitation_usage (mobile_device_management_invitation_id, mobile_device_id) VALUES (3, 7)");

            assertTrue(new BackfillEnrollmentAssociations().process());

            assertEquals("1500000000000", database.value("SELECT enrollment_date_epoch FROM enrollment_associations WHERE object_type="
                    + ObjectConstants.TYPE_MOBILE_DEVICE + " AND object_id=7"));
        }
        finally
        {
            // Dropped in finally so that a failed assertion still removes the database.
            database.drop();
        }
    }
}
