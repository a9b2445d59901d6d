package com.pelreren.jss.mdm.enrollment;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.utils.SecurityUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MDMInvitationHelper
{
	private static Logger jamfLog = Logger.getLogger(MDMInvitationHelper.class);
	
	/**
	 * Returns true if the uuid for the invitation equals the given UUID
	 * @param invitation
	 * @param uuid
	 * @return
	 */
	public static boolean isInvitationValid(String invitation, String uuid)
	{
		// A failed lookup returns null, which never matches. Otherwise the stored and
		// given UUIDs must be equal.
		String storedUUID = getUUIDForInvitation(invitation);
		return storedUUID != null && StringUtils.equals(storedUUID, uuid);
	}
	
	/**
	 * Deletes the invitation for the UUID
	 * @param uuid
	 */
	public static void invalidateForUUID(String uuid)
	{
		PreparedStatement ps = null;
		try
		{
			// Removes every invitation row for the UUID. A database error is logged and swallowed,
			// so callers cannot detect a failure.
			String SQL_STRING = "DELETE FROM mdm_invitation WHERE uuid = ?";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setString(1, uuid);
			DataSource.execute(ps);
		}
		catch (Exception t)
		{
			jamfLog.error("Error deleting mdm invitation", t);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}
		
	/**
	 * Gets the UUID for the given invitation
	 * @param invitation
	 * @return
	 */
	public static String getUUIDForInvitation(String invitation)
	{
		String output = null;

		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			String SQL_STRING = "SELECT uuid FROM mdm_invitation WHERE invitation = ?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setString(1, invitation);
			rs = DataSource.executeQuery(ps);
			// Only the first matching row is used; no match or a query error returns null.
			if (rs.next())
			{
				output = rs.getString("uuid");
			}
		}
		catch (Exception t)
		{
			jamfLog.error("Error looking up uuid from mdm invitations", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return output;
	}
	
	
	/**
	 * Creates a new invitation and stores in the database for the given uuid
	 * @param uuid
	 * @return Invitation code which can be distributed to the clients
	 */
	public static String createInvitationForUUID(String uuid)
	{
		// The invitation is a 64-character random string. It is returned only if the insert
		// succeeds; on any error the method returns null.
		String randomString = SecurityUtils.generateRandomString(64);
		PreparedStatement ps = null;
		try
		{
			String SQL_STRING = "INSERT INTO mdm_invitation(uuid, invitation) VALUES(?,?)";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setString(1, uuid);
			ps.setString(2, randomString);
			DataSource.execute(ps);
		}
		catch (Exception t)
		{
			jamfLog.error(uuid, t);
			randomString = null;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return randomString;
	}
}
