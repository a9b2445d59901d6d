/*
 * Records and queries which mobile devices used which invitation, through the
 * mobile_device_management_invitation_usage table that links an invitation id to a device id. Each
 * static method prepares a statement via DataSource, logs and absorbs any exception, and closes
 * the statement in finally. As a result, callers never see a failure: they get no insert, a
 * possibly partial device list, or false.
 */
package com.pelreren.jss.objects.mobiledeviceinvitation;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MobileDeviceInvitationUsage
{

    private static Logger jamfLog = Logger.getLogger(MobileDeviceInvitationUsage.class);

    /**
     * Inserts one usage row for the invitation and device ids. Nothing here prevents the same pair
     * from being inserted twice.
     */
    public static void addUsageForDevice(MobileDeviceShell shell, MobileDeviceInvitation invite)
    {
        PreparedStatement ps = null;
        try
        {
            String SQL_STRING = "INSERT INTO mobile_device_management_invitation_usage(mobile_device_management_invitation_id, mobile_device_id) VALUES(?,?)";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, invite.getID());
            ps.setInt(2, shell.getID());
            DataSource.execute(ps);
        } catch (Exception t)
        {
            jamfLog.error("Unable to add usage for mobile device invitation", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Returns the mobile devices that used the invitation with the given id.
     */
    public static List<MobileDeviceShell> getMobileDevicesForInviteID(int id)
    {
        // Ids are collected first and turned into device shells only after the statement is
        // closed.
        List<Integer> ids = new ArrayList<Integer>();
        PreparedStatement ps = null;
        try
        {


            String SQL_STRING = "SELECT mobile_device_id FROM mobile_device_management_invitation_usage WHERE mobile_device_management_invitation_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, id);
            ResultSet rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                ids.add(rs.getInt("mobile_device_id"));
            }
        } catch (Exception t)
        {
            jamfLog.error("Unable to look up usage for mobile device invitation", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }

        // Runs even after a failed query, so the ids gathered so far, possibly none, are passed to
        // getDeviceShells.
        return MobileDeviceHelper.getDefaultInstance().getDeviceShells(ids);
    }

    /**
     * Reports whether at least one usage row exists for the invitation id. It returns false both
     * when there is none and when the query fails.
     */
    public static boolean isAMobileDeviceEnrolledForID(int id)
    {
        boolean output = false;
        PreparedStatement ps = null;
        try
        {
            // LIMIT 1 is enough, because only the existence of a row matters.
            String SQL_STRING = "SELECT mobile_device_id FROM mobile_device_management_invitation_usage WHERE mobile_device_management_invitation_id = ? LIMIT 1";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, id);
            ResultSet rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                output = true;
            }
        } catch (Exception t)
        {
            jamfLog.error("Unable to look up usage for mobile device invitation", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }
        return output;
    }
}
