/*
 * Reacts to VPP user account events by recalculating license assignments and refreshing smart user
 * groups that depend on the "VPP Invitation Status" field. A new user that is Associated or
 * Registered gets both steps. A user moving into Associated also has app-install work retried on
 * their computers and managed mobile devices. Failed commands tied to this admin account are
 * marked active again, qualifying pending commands get a zero delay, and affected devices receive
 * check-in pushes. License events are ignored.
 */
package com.pelreren.jss.objects.vppservice;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.group.usergroup.SmartUserGroupHelper;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAssociatedLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignmentHelper;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class UserRegisteredAssignLicensesListener implements VppStateChangeListener
{
	private static final Logger jamfLog = Logger.getLogger(UserRegisteredAssignLicensesListener.class);
	public void newUser(VPPAdminAccount adminAccount, VPPUserAccount vppUser)
	{
		// A null user, or any status other than Associated or Registered, skips both the
		// assignment recalculation and the group refresh.
		if(vppUser != null && (vppUser.getStatus() == VPPUserAccount.VPPAccountStatus.Associated || vppUser.getStatus() == VPPUserAccount.VPPAccountStatus.Registered))
		{
			User user = UserHelper.getUserFromVppUser(vppUser); 
			
			checkAssignmentsForUser(adminAccount, user);
			recalcInviationSmartGroups(user);
		}
	}

	public void userStateChanged(VPPAdminAccount adminAccount, VPPUserAccount oldUser, VPPUserAccount newUser)
	{
		// A null old account counts as not associated, so an account first seen as Associated is
		// still treated as a transition.
		boolean wasAssociated = oldUser != null && oldUser.getStatus() == VPPUserAccount.VPPAccountStatus.Associated;
		boolean associated = newUser != null && newUser.getStatus() == VPPUserAccount.VPPAccountStatus.Associated; 
	
		User user = UserHelper.getUserFromVppUser(newUser); 
		// With no matching User, the method returns before any work, including the group refresh
		// at the end.
		if(user == null)
		{
			return;
		}
		

		
		// Only the change into Associated retries commands; an Associated-to-Associated update
		// only refreshes groups.
		if(!wasAssociated && associated)
		{
			checkAssignmentsForUser(adminAccount, user);		
			
			List<MobileDeviceManagementCommand> failedCommands = new ArrayList<MobileDeviceManagementCommand>();
			List<AppleMDMCapable> devicesToCheckIn = new ArrayList<AppleMDMCapable>();
			
			// 1 = computers
			for(ComputerShell computer : ComputerHelper.getComputers(UserHelper.getObjectsForUser(user, ObjectConstants.TYPE_COMPUTER)))
			{
				List<MobileDeviceManagementCommand> failedForComputer = ComputerHelper.lookupFailedInstallApplicationCommands(computer.getID());

				for(MobileDeviceManagementCommand command : failedForComputer)
				{
					if(command.getCommand() == MDMCommand.InstallApplication)
					{
						// A non-null result is the VPP account through which the user holds the
						// item named by the command's profile ID; the admin ID check limits
						// retries to this token's licenses.
						VPPUserAccount vua = VppAssignmentHelper.isUserAssignedItem(user, command.getProfileID());

						if(vua != null && vua.getAdminAccountID() == adminAccount.getID()) 
						{
							failedCommands.add(command);
							
							// The command's first target is queued for a push, once per matching
							// command.
							devicesToCheckIn.add(command.getUsers().get(0));
						}
					}
				}
			}
				
			// 21 = mobile devices
			for(MobileDevice md : MobileDeviceHelper.getDefaultInstance().getManagedDevices(UserHelper.getObjectsForUser(user, ObjectConstants.TYPE_MOBILE_DEVICE)))
			{
				// Tracked per device, so a device is queued for a check-in at most once however
				// many of its commands match.
				boolean pushNeeded = false;
				
				// Runs before the loops below, which read this device's failed and pending command
				// lists.
				MobileDeviceHelper.fillMDMCommands(md);
				
				// Unlike the computer loop, failed mobile commands are not limited to
				// InstallApplication; any failed command whose profile ID is assigned through this
				// admin account qualifies.
				for(MobileDeviceManagementCommand command : md.getFailedCommands())
				{
					VPPUserAccount vua = VppAssignmentHelper.isUserAssignedItem(user, command.getProfileID());

					if(vua != null && vua.getAdminAccountID() == adminAccount.getID())
					{
						failedCommands.add(command);
						pushNeeded = true;
					}
				}	

				for(MobileDeviceManagementCommand command : md.getPendingCommands())
				{
					if(command.getCommand() == MDMCommand.InstallApplication)
					{
						MDMHelper.delayCommand(md, command.getUuid(), Long.valueOf(0));
						
						pushNeeded = true;
					}
					else if(command.getCommand() == MDMCommand.InstallProfile && command.getProfileID() == MDMConstants.INSTALL_APP_STORE_RESTRICTION)
					{
						MDMHelper.delayCommand(command, 0);
						
						pushNeeded = true;						
					}
				} 				

				if(pushNeeded)
				{
					devicesToCheckIn.add(md);
				}
			}
			
			// The reactivation and the push both run after both loops, so every collected command
			// and device is handled in one batch.
			MDMHelper.markActive(failedCommands, true);	
			
			PushNotificationUtility.sendCheckInNotifications(devicesToCheckIn, false);

		}
		
		// Runs for every user found here, whether or not the Associated transition happened.
		recalcInviationSmartGroups(user);
	}

	public void newLicense(VPPAdminAccount adminAccount, VPPAssociatedLicense license)
	{
	}

	public void licenseStateChanged(VPPAdminAccount adminAccount, VPPAssociatedLicense oldLicense, VPPAssociatedLicense newLicense)
	{
	}
	
	/**
	 * Fixed priority of 0 returned to whatever orders the listeners.
	 */
	public int getPriority()
	{
		return 0;
	}
	
	private void checkAssignmentsForUser(VPPAdminAccount adminAccount, User user)
	{
		// Either argument being null skips the recalculation; otherwise the user and admin account
		// are passed as one-element sets, with the two trailing arguments null.
		if (adminAccount != null && user != null)
		{
			VppAssignmentHelper.recalculateForUsersAndAdminAccounts(Collections.singleton(user), Collections.singleton(adminAccount), null, null);
		}
	}

	private void recalcInviationSmartGroups(User user)
	{
		if(user != null)
		{
			// Only the field name is set; it identifies which smart group criterion is
			// re-evaluated for this single user.
			ReconField rf = new ReconField();
			rf.setName("VPP Invitation Status");
		
			SmartUserGroupHelper helper = new SmartUserGroupHelper();
			helper.updateGroupMemberships(Collections.singletonList(user), rf);
		}
	}
}
