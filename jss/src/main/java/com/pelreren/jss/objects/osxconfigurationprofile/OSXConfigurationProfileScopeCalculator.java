/*
 * Recomputes which computers should carry one macOS configuration profile and queues the matching
 * install and remove commands, each followed by check-in notifications. run delegates to
 * calculateAndDeploy, which first clears the profile's queued commands and then branches on the
 * profile level. The computer branch takes the difference between the target list and the
 * computers already holding the profile, also strips user-level installs, and then sends removals
 * before installs. Any other level only removes the profile from computers that have it.
 */
package com.pelreren.jss.objects.osxconfigurationprofile;

import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfile;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

import org.apache.commons.collections.ListUtils;
import org.apache.log4j.Logger;

public class OSXConfigurationProfileScopeCalculator extends PriorityRunnable
{

    private static final Logger jamfLog = Logger.getLogger(OSXConfigurationProfileScopeCalculator.class);
    /**
     * Fixed at construction; every run works on this same profile.
     */
    private OSXConfigurationProfile configurationProfile;

    public OSXConfigurationProfileScopeCalculator(OSXConfigurationProfile configurationProfile)
    {
        this.configurationProfile = configurationProfile;
    }

    @Override
    public void run()
    {
        calculateAndDeploy();
    }

    public void calculateAndDeploy()
    {
        // Runs before either branch, so both branches start from a cleared queue for this profile.
        MDMHelper.clearQueueForOSXConfigurationProfile(configurationProfile.getID(), true);

        // Only the exact lowercase string "computer" picks the computer branch; any other level,
        // including null, goes to the user branch.
        if ("computer".equals(configurationProfile.getLevel()))
        {
            calculateAndDeployComputer(configurationProfile);
        }
        else
        {
            calculateAndDeployUser(configurationProfile);
        }
    }

    // calculating computer levels
    private void calculateAndDeployComputer(OSXConfigurationProfile profile)
    {
        List<ComputerShell> allComputersThatShouldHaveProfile;
        try
        {
            allComputersThatShouldHaveProfile = profile.calculateTargetComputers();
        }
        catch (NamingException e)
        {
            jamfLog.warn("Unable to determine scope of OS X configuration profile: " + profile.getName(), e);
            // The queue was already cleared above, so a scope failure leaves this run with no
            // install or remove commands for the profile.
            return;
        }

        // Compute which computers already have the profile and which computers need the profile removed
        List<ComputerShell> computersThatHaveProfile = OSXConfigurationProfileHelper.getComputersWithProfileInstalled(profile, true);
        List<ComputerShell> computersThatNeedProfileRemoved = new ArrayList<ComputerShell>(computersThatHaveProfile);
        // removeAll relies on ComputerShell equality. For example, targets {A,B,C} and installed
        // {B,D} give a removal list of {D}.
        computersThatNeedProfileRemoved.removeAll(allComputersThatShouldHaveProfile);

        // Remove any user level installs of this profile
        List<UserPushToken> users = OSXConfigurationProfileHelper.getUsersWithProfileInstalled(profile);
        if (!users.isEmpty())
        {
            // A computer-level profile must not stay installed at user level, so every user
            // install is removed regardless of scope.
            MDMHelper.removeProfile(profile, users);
            PushNotificationUtility.sendCheckInNotifications(users, true);
        }

        List<ComputerShell> computersThatNeedProfile = new ArrayList<ComputerShell>();
        boolean redeploy = profile.isRedployOnUpdate();

        // With targets {A,B,C} and installed {B,D}: automatic with redeploy sends {A,B,C},
        // automatic without redeploy sends {A,C}, and any other method with redeploy sends {B}.
        if (ConfigurationProfile.DEPLOY_AUTOMATICALLY == profile.getDeploymentMethod())
        {
            if (redeploy)
            {
                computersThatNeedProfile.addAll(allComputersThatShouldHaveProfile);
            }
            else
            {
                computersThatNeedProfile.addAll(ListUtils.subtract(allComputersThatShouldHaveProfile, computersThatHaveProfile));
            }
        }
        else
        {
            // Any other method installs nothing new; with redeploy it re-sends to computers
            // that have it and stay in scope, and without redeploy the list stays empty.
            if (redeploy)
            {
                computersThatNeedProfile.addAll(ListUtils.subtract(computersThatHaveProfile, computersThatNeedProfileRemoved));
            }
        }

        // remove things no longer in scope
        if (!computersThatNeedProfileRemoved.isEmpty())
        {
            // Removals are queued before installs, and each list gets its own notification batch.
            MDMHelper.removeProfile(profile, computersThatNeedProfileRemoved);
            PushNotificationUtility.sendCheckInNotifications(computersThatNeedProfileRemoved, true);
        }

        // add things in scope that need to be added
        if (!computersThatNeedProfile.isEmpty())
        {
            MDMHelper.installProfile(profile, computersThatNeedProfile);
            PushNotificationUtility.sendCheckInNotifications(computersThatNeedProfile, true);
        }
    }

    // user level profiles are not deployed; remove the profile from computers that have it
    private void calculateAndDeployUser(OSXConfigurationProfile profile)
    {
        // Uses the same installed-computers lookup as the computer branch, so every computer
        // install is removed whatever its scope.
        List<ComputerShell> computers = OSXConfigurationProfileHelper.getComputersWithProfileInstalled(profile, true);
        if (!computers.isEmpty())
        {
            MDMHelper.removeProfile(profile, computers);
            PushNotificationUtility.sendCheckInNotifications(computers, true);
        }
    }
}
