/*
 * Creates MobileIOSDevice objects for the iOS device helper and extends its recalculation for
 * mobile devices. recalculate runs the parent's recalculation first. It then refreshes
 * configuration profiles, managed apps and managed eBooks for non-personal devices. Last, it sends
 * MDM-method VPP invitations when the device is managed and reports an OS version. getDependsOn
 * turns a User into the iOS devices among that user's mobile devices and otherwise defers to the
 * parent.
 */
package com.pelreren.jss.objects.mobileiosdevice;

import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.iosdevice.IOSDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitation;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationHelper;
import com.pelreren.jss.utils.CollectionUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class MobileIOSDeviceHelper extends IOSDeviceHelper<MobileIOSDevice>
{
	/**
	 * The logger is keyed to MobileDeviceHelper, so these messages appear under that class's
	 * category.
	 */
	private static final Logger jamfLog = Logger.getLogger(MobileDeviceHelper.class);

	public MobileIOSDeviceHelper()
	{
		super(new MobileIOSDevice());
	}

	public MobileIOSDevice createNewObject()
	{
		return new MobileIOSDevice();
	}

	public MobileIOSDevice createNewObject(ResultSet rs) throws SQLException
	{
		return new MobileIOSDevice(rs);
	}

	/**
	 * Reads only the os_version column into the device and always returns true.
	 */
	@Override
	protected boolean fillDeviceDetails(MobileIOSDevice device, ResultSet rs) throws SQLException
	{
		device.setOperatingSystemVersion(rs.getString("os_version"));
		return true;
	}

    public static MobileIOSDeviceHelper getInstance()
    {
        return CRUDHelper.getCRUDHelper(MobileIOSDeviceHelper.class);
    }

    @Override
    public List<MobileIOSDevice> getDependsOn(CRUDObject dependency)
    {
        if (dependency instanceof User)
        {
            List<MobileIOSDevice> devices = new ArrayList<MobileIOSDevice>();

            // Keeps only the MobileIOSDevice entries among the user's mobile devices. A user with
            // none gets an empty list rather than the parent's result.
            for (MobileDevice device : ((User) dependency).getMobileDevices())
            {
                if (device instanceof MobileIOSDevice)
                {
                    devices.add((MobileIOSDevice) device);
                }
            }

            return devices;
        }

        return super.getDependsOn(dependency);
    }

	/**
	 * Defaults onlyDeviceSite to false.
	 */
	public void recalculate(MobileIOSDevice device)
	{
		recalculate(device, false);
	}

	public void recalculate(MobileIOSDevice device, boolean onlyDeviceSite)
	{
		super.recalculate(device, onlyDeviceSite);

		// Personal devices skip the profile, app and eBook recalculation but can still reach the
		// VPP invitation step below.
		if (!device.isPersonal())
		{
			recalculateConfigurationProfiles(device);
			recalculateManagedApplications(device);
			recalculateManagedEBooks(device);
		}

		// If the device is managed and reports an OS version, check whether VPP invitations should be sent
		if (device.isManaged() && !device.getOperatingSystemVersion().isEmpty())
		{
			recalculateVppInvitation(device);
		}
	}

	private static void recalculateVppInvitation(MobileDevice device)
	{
		// Nothing is sent until user migration has occurred.
		if (!UserMigrationHelper.hasUserMigrationOccurred())
		{
			return;
		}

		User user = UserHelper.getUserForObject(device);
		// A device with no user has no one to invite.
		if (user == null)
		{
			return;
		}

		// Null means the scope has not been computed yet. It is only computed once some account is
		// found that the user is not already associated with, so a user associated with every
		// account never triggers the scope query.
		List<VPPInvitation> invitationsInScope = null;
		for (VPPAdminAccount vppAccount : VPPAdminAccountHelper.getVPPAccounts())
		{
			VPPUserAccount vppUser = VPPUserAccountHelper.getVPPUserAccountForUserIdAndVPPAdminAccountID(user.getID(), vppAccount.getID());
			// Only an existing record with Associated status skips the account. A missing VPP user
			// record or any other status continues to the invitations.
			if (vppUser != null && vppUser.getStatus() == VPPUserAccount.VPPAccountStatus.Associated)
			{
				continue;
			}

			try
			{
				if (invitationsInScope == null)
				{
					// computed once and reused for all vpp accounts
					invitationsInScope = DeployableObject.getInScope(new DeployableTarget().setUser(user), VPPInvitationHelper.getAllInvitations());
				}

				for (VPPInvitation invite : invitationsInScope)
				{
					// Only invitations that belong to this account and use the MDM method are
					// sent, each to this single user.
					if (invite.getVppAdminAccountID() == vppAccount.getID() && invite.getMethod() == VPPInvitation.InvitationMethod.MDM)
					{
						VPPInvitationHelper.sendInvitations(invite, CollectionUtils.arrayListWithObjects(user), false);
					}
				}
			}
			catch (NamingException e)
			{
				jamfLog.error("Error calculating scope for user " + user.getID(), e);
				// A scope failure logs the error and abandons all remaining accounts, not just the
				// current one.
				return;
			}
		}
	}
}
