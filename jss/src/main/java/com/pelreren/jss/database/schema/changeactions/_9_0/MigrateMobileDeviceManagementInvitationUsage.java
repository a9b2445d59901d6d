/*
 * Works in three phases on mobile_device_management_invitations. First it marks invitations whose
 * sent_to does not contain "User navigated to URL" as EMAIL type. Next it reads every invite_id
 * with its mobile_device_id into a map. Last it inserts one usage row for each invitation whose
 * device id is not -1. Each phase logs its own failure and sets the result to false, and the later
 * phases still run.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 *         Handles migrating the mobile device management invitation usage to the
 *         new multi-uses invitation. This also sets the invitation type
 */
public class MigrateMobileDeviceManagementInvitationUsage extends DatabaseChangeAction
{
	private static final Logger	jamfLog	= Logger.getLogger(MigrateMobileDeviceManagementInvitationUsage.class);

	@Override
	public boolean process()
	{
		boolean success = true;
		PreparedStatement ps = null;
		try
		{
			String STATEMENT_MIGRATE = "UPDATE mobile_device_management_invitations SET invite_type = ? WHERE sent_to NOT LIKE '%User navigated to URL%'";
			ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
			ps.setInt(1, MobileDeviceInvitationType.EMAIL.getValue());
			DataSource.execute(ps);
		}
		catch (Throwable t)
		{
			jamfLog.error("Unable to set types for mobile_device_management_invitations", t);
			success = false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

		// The map is keyed by invite_id, so a duplicate id keeps only the device read last. If the
		// select fails, the map is empty or partial and fewer rows are inserted.
		Map<Integer, Integer> invitationUsage = new HashMap<Integer, Integer>();
		ResultSet rs = null;
		try
		{
			String STATEMENT_SELECT = "SELECT invite_id, mobile_device_id FROM mobile_device_management_invitations";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				invitationUsage.put(rs.getInt("invite_id"), rs.getInt("mobile_device_id"));
			}
			DataSource.closeResultSet(ps, rs);
		}
		catch (Throwable t)
		{
			jamfLog.error("Unable to create mobile_device_management_invitations map", t);
			success = false;
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		for (Integer inviteID : invitationUsage.keySet())
		{
			try
			{
				int mobileDeviceID = invitationUsage.get(inviteID);
				// A device id of -1 means no device. For example, invite 5 with device 12 becomes
				// usage row (12, 5), while invite 6 with device -1 adds no row.
				if (mobileDeviceID != -1)
				{
					String STATEMENT_MIGRATE = "INSERT INTO mobile_device_management_invitation_usage(mobile_device_id, mobile_device_management_invitation_id) VALUES(?,?)";
					ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
					ps.setInt(1, mobileDeviceID);
					ps.setInt(2, inviteID);
					DataSource.execute(ps);
				}
			}
			catch (Throwable t)
			{
				// A failed insert is logged, and the loop moves on to the next invitation.
				jamfLog.error("Unable to migrate mobile_device_management_invitation_usage", t);
				success = false;
			}
			finally
			{
				DataSource.closeStatement(ps);
			}
		}
		return success;
	}
}
