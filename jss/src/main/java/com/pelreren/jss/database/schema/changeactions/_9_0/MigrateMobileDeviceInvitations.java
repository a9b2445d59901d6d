/*
 * Converts each known text value of last_action in mobile_device_management_invitations into a
 * numeric last_action_enum code from MobileDeviceInvitationLastAction. It runs nine UPDATEs in a
 * fixed order: eight match one exact string each, and one matches any text ending in "logged in".
 * A row whose text matches none of them keeps its previous last_action_enum. A SQLException stops
 * the remaining updates, and process then returns false.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationLastAction;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 *
 *         Moves data from last_action into last_action_enum column
 */
public class MigrateMobileDeviceInvitations extends DatabaseChangeAction
{
	private static Logger jamfLog = Logger.getLogger(MigrateMobileDeviceInvitations.class);

	@Override
	public boolean process()
	{
		boolean succeeded = true;
		String STATEMENT_MIGRATE = "";
		PreparedStatement ps = null;

		try
		{
			// Each literal must equal the stored last_action text, because the updates compare
			// with =. If a spelling differs here, the matching rows are left without a code.
			String STRING_USER_LOGIN = "User viewed login page";
			String STRING_REQUESTED_CERT = "Requested Certificate";
			String STRING_REQUESTED_ENROLLMENT = "Requested Enrollment Profile";
			String STRING_REQUESTED_MDM = "Requested MDM Profile";
			String STRING_REQUESTED_SCEP = "Requested SCEP Profile";
			String STRING_USER_VIEWED = "User viewed invitation";
			String STRING_ENROLLMENT_COMPLETE = "Complete";
			String STRING_API_CREATE = "Created via API";

			// user viewed login page
			STATEMENT_MIGRATE = "UPDATE mobile_device_management_invitations SET last_action_enum=? WHERE last_action=? ";
			// Parameter 1 is the code to write and parameter 2 is the old text it replaces. The
			// same pattern repeats for each value below.
			ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
			ps.setInt(1, MobileDeviceInvitationLastAction.UserViewedLoginPage.getValue());
			ps.setString(2, STRING_USER_LOGIN);
			DataSource.execute(ps);

			// requested cert
			STATEMENT_MIGRATE = "UPDATE mobile_device_management_invitations SET last_action_enum=? WHERE last_action=? ";
			ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
			ps.setInt(1, MobileDeviceInvitationLastAction.CertificateRequested.getValue());
			ps.setString(2, STRING_REQUESTED_CERT);
			DataSource.execute(ps);

			// requested enrollment
			STATEMENT_MIGRATE = "UPDATE mobile_device_management_invitations SET last_action_enum=? WHERE last_action=? ";
			ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
			ps.setInt(1, MobileDeviceInvitationLastAction.EnrollmentProfileWritten.getValue());
			ps.setString(2, STRING_REQUESTED_ENROLLMENT);
			DataSource.execute(ps);

			// requested mdm
			STATEMENT_MIGRATE = "UPDATE mobile_device_management_invitations SET last_action_enum=? WHERE last_action=? ";
			ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
			ps.setInt(1, MobileDeviceInvitationLastAction.MDMProfileWritten.getValue());
			ps.setString(2, STRING_REQUESTED_MDM);
			DataSource.execute(ps);

			// requested SCEP
			STATEMENT_MIGRATE = "UPDATE mobile_device_management_invitations SET last_action_enum=? WHERE last_action=? ";
			ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
			ps.setInt(1, MobileDeviceInvitationLastAction.SCEPWritten.getValue());
			ps.setString(2, STRING_REQUESTED_SCEP);
			DataSource.execute(ps);

			// User viewed invitation
			STATEMENT_MIGRATE = "UPDATE mobile_device_management_invitations SET last_action_enum=? WHERE last_action=? ";
			ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
			ps.setInt(1, MobileDeviceInvitationLastAction.UserViewedInvitation.getValue());
			ps.setString(2, STRING_USER_VIEWED);
			DataSource.execute(ps);

			// Logged In
			STATEMENT_MIGRATE = "UPDATE mobile_device_management_invitations SET last_action_enum=? WHERE last_action like \"%logged in\"";
			// The pattern is written inline and not bound, so only the code parameter is set. Any
			// text with a name before " logged in", such as "user1 logged in", maps to
			// UserLoggedIn.
			ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
			ps.setInt(1, MobileDeviceInvitationLastAction.UserLoggedIn.getValue());
			DataSource.execute(ps);

			// Complete
			STATEMENT_MIGRATE = "UPDATE mobile_device_management_invitations SET last_action_enum=? WHERE last_action=? ";
			// "Complete" is matched exactly, so longer text that contains it is not converted.
			ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
			ps.setInt(1, MobileDeviceInvitationLastAction.EnrollmentComplete.getValue());
			ps.setString(2, STRING_ENROLLMENT_COMPLETE);
			DataSource.execute(ps);

			// API Create
			STATEMENT_MIGRATE = "UPDATE mobile_device_management_invitations SET last_action_enum=? WHERE last_action=? ";
			ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
			ps.setInt(1, MobileDeviceInvitationLastAction.CreatedWithAPI.getValue());
			ps.setString(2, STRING_API_CREATE);
			DataSource.execute(ps);
		}
		catch (SQLException e)
		{
			jamfLog.error("Error migrating mobile device invitations", e);
			succeeded = false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return succeeded;
	}
}
