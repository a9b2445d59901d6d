/*
 * Brings a user's education whitelist and home screen profiles on a shared device into line with
 * what the user should have. getFirstCommand builds a ProfileList command, and figureStuffOut
 * takes a profile list, matches payload identifiers, and queues install or remove commands through
 * CommandFactory. The two static builders make the profiles, stamping the same identifiers that
 * figureStuffOut searches for. The single instance holds no state.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.actions.requests.ProfileList;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.InstallProfileCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.RemoveProfileCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.mobileshareduserpayload.SharedDevicePayloadHelper;
import com.pelreren.jss.objects.users.User;

import java.util.List;

import org.apache.log4j.Logger;

public class MobileUserCheckinHelper {

	private static final Logger jamfLog = Logger.getLogger(MobileUserCheckinHelper.class);
	/**
	 * Created eagerly during class loading, so getInstance always returns the same instance with
	 * no locking.
	 */
	private static final MobileUserCheckinHelper mobileUserCheckinHelper = new MobileUserCheckinHelper();
	
	public static MobileUserCheckinHelper getInstance(){
		return mobileUserCheckinHelper;
	}
	
	private MobileUserCheckinHelper(){}
	
	/**
	 * Always returns a new ProfileList command, no matter which user is passed.
	 */
	public MobileDeviceManagementCommand getFirstCommand(MobileUserPushToken user) {
		MobileDeviceManagementCommand command = new MobileDeviceManagementCommand();
		command.setCommand(MDMCommand.ProfileList);
	
		return command;
	}
	
	/**
	 * Queues install or remove commands for the whitelist and home screen profiles
	 * based on what the user should have and what the profile list reports.
	 * @param user
	 * @param profileInformation
	 */
	public void figureStuffOut(MobileUserPushToken user, List<ProfileList.ProfileInformation> profileInformation) {
		
		// check if we need to remove whitelist
		
		boolean shouldHaveWhitelistProfile =
			SharedDevicePayloadHelper.needsPayloadForUser(user.getUser(), "com.apple.applicationaccess");

		// Whether the user should have each profile comes from SharedDevicePayloadHelper, keyed by
		// payload type, one for restrictions and one for home screen layout.
		boolean shouldHaveHomeScreenProfile =
			SharedDevicePayloadHelper.needsPayloadForUser(user.getUser(), "com.apple.homescreenlayout");
		
		// list all the profiles
		boolean hasWhitelistProfile = false;
		boolean hasHomeScreenProfile = false;
		
		// Each listed profile must have a non-null payload identifier, since equals is called on
		// it. The |= keeps a flag true once any entry matches, so duplicates are harmless.
		for(ProfileList.ProfileInformation pi: profileInformation) {
			// check for whitelist
			hasWhitelistProfile |=
					pi.getPayloadIdentifier().equals(MDMConstants.PAYLOAD_IDENTIFIER_EDU_WHITELIST_PROFILE);
			
			hasHomeScreenProfile |=
					pi.getPayloadIdentifier().equals(MDMConstants.PAYLOAD_IDENTIFIER_EDU_HOMESCREEN_PROFILE);
		}
		
		// compare shoulds vs have and fix discrepencies
		
		if(!shouldHaveWhitelistProfile && hasWhitelistProfile) {
			//remove
			RemoveProfileCommand removeProfile = new RemoveProfileCommand(MDMCapableType.iPhoneUser);
			// Removal happens only when the user should not have the profile but the list shows
			// it. When the user should not have it and it is absent, nothing is queued.
			removeProfile.setProfileID(MDMConstants.INSTALL_PROFILE_EDU_WHITELIST);
			removeProfile.setProfileUDID(MDMConstants.PROFILE_UUID_EDU_WHITELIST);
			removeProfile.addMobileUser(user);
			
			// The command targets the user's ID, and the profile is identified by the negative
			// install code plus the fixed whitelist UUID.
			AbstractCommand removeProfileCommand = CommandFactory.createCommand(
					MDMCapableType.iPhoneUser,
					removeProfile,
					MDMCommand.RemoveProfile,
					user.getUser().getID(), -1);
			
			CommandFactory.insertCommand(removeProfileCommand, null);
		
		} else if(shouldHaveWhitelistProfile) {
			//install
			InstallProfileCommand installProfile = new InstallProfileCommand(MDMCapableType.iPhoneUser);
			// Install is queued whenever the user should have the profile, even if the list
			// already shows it, so each run re-sends it.
			installProfile.setProfileID(MDMConstants.INSTALL_PROFILE_EDU_WHITELIST);
			installProfile.setProfileUDID(MDMConstants.PROFILE_UUID_EDU_WHITELIST);
			installProfile.addMobileUser(user);

			AbstractCommand installProfileCommand = CommandFactory.createCommand(
					MDMCapableType.iPhoneUser,
					installProfile,
					MDMCommand.InstallProfile,
					user.getUser().getID(), -1);
			
			CommandFactory.insertCommand(installProfileCommand, null);
		}
	
		// The home screen profile is decided separately from the whitelist, so one call can queue
		// up to two commands.
		if(!shouldHaveHomeScreenProfile && hasHomeScreenProfile) {
			//remove
			RemoveProfileCommand removeProfile = new RemoveProfileCommand(MDMCapableType.iPhoneUser);
			removeProfile.setProfileID(MDMConstants.INSTALL_PROFILE_EDU_HOMESCREEN);
			removeProfile.setProfileUDID(MDMConstants.PROFILE_UUID_EDU_HOMESCREEN);
			removeProfile.addMobileUser(user);
			
			AbstractCommand removeProfileCommand = CommandFactory.createCommand(
					MDMCapableType.iPhoneUser,
					removeProfile,
					MDMCommand.RemoveProfile,
					user.getUser().getID(), -1);
			
			CommandFactory.insertCommand(removeProfileCommand, null);
		
		} else if(shouldHaveHomeScreenProfile) {
			//install
			InstallProfileCommand installProfile = new InstallProfileCommand(MDMCapableType.iPhoneUser);
			installProfile.setProfileID(MDMConstants.INSTALL_PROFILE_EDU_HOMESCREEN);
			installProfile.setProfileUDID(MDMConstants.PROFILE_UUID_EDU_HOMESCREEN);
			installProfile.addMobileUser(user);

			AbstractCommand installProfileCommand = CommandFactory.createCommand(
					MDMCapableType.iPhoneUser,
					installProfile,
					MDMCommand.InstallProfile,
					user.getUser().getID(), -1);
			
			CommandFactory.insertCommand(installProfileCommand, null);
		}
	}
	
	/**
	 * Builds a whitelist profile from the user's merged restrictions payload. Both the profile and
	 * its configuration carry the whitelist identifier, which figureStuffOut relies on to detect
	 * it.
	 */
	public static IOSConfigurationProfile buildWhitelistForUser(User user) {
		IOSConfigurationProfile iosConfigurationProfile = new IOSConfigurationProfile();

		Configuration configuration = iosConfigurationProfile.getPayloads();
		iosConfigurationProfile.setPayloadIdentifier(MDMConstants.PAYLOAD_IDENTIFIER_EDU_WHITELIST_PROFILE);
		configuration.setPayloadIdentifier(MDMConstants.PAYLOAD_IDENTIFIER_EDU_WHITELIST_PROFILE);
		configuration.setPayloadDisplayName("WHITELIST");
		
		try {
	        configuration.addPayload(
				 SharedDevicePayloadHelper.getMergedPayloadForUser(
				    user, "com.apple.applicationaccess"));
		} catch (ConfigurationProfileException cpe) {
			// On failure the error is only logged, and a profile with no restrictions payload is
			// still returned.
			jamfLog.error("FAILED building whitelist profile", cpe);
		}
		
        return iosConfigurationProfile;
	}
	
	/**
	 * Mirrors buildWhitelistForUser for the home screen layout payload. On failure it likewise
	 * logs and returns a profile with no payload.
	 */
	public static IOSConfigurationProfile buildHomescreenForUser(User user) {
		IOSConfigurationProfile iosConfigurationProfile = new IOSConfigurationProfile();

		Configuration configuration = iosConfigurationProfile.getPayloads();
		iosConfigurationProfile.setPayloadIdentifier(MDMConstants.PAYLOAD_IDENTIFIER_EDU_HOMESCREEN_PROFILE);
		configuration.setPayloadIdentifier(MDMConstants.PAYLOAD_IDENTIFIER_EDU_HOMESCREEN_PROFILE);
		configuration.setPayloadDisplayName("HOMESCREEN");
		
		try {
	        configuration.addPayload(
				 SharedDevicePayloadHelper.getMergedPayloadForUser(
				    user, "com.apple.homescreenlayout"));
		} catch (ConfigurationProfileException cpe) {
			jamfLog.error("FAILED building homescreen profile", cpe);
		}
		
        return iosConfigurationProfile;
	}	
}
