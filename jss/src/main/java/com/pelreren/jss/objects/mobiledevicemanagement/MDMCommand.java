/*
 * Enumerates MDM command types and maps text names back to constants. Each constant is built with
 * the no-argument constructor, so its command name equals its constant name.
 * MDM_COMMAND_PRIORITY_COMPARATOR makes declaration order the priority order. A fixed set marks
 * the commands that need an app store.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.google.common.collect.Sets;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

public enum MDMCommand
{
	EraseDevice,
	DeviceLock,
	ClearPasscode,
	DeleteUser,
	UnmanageDevice,
	DeviceInformation,
	DeviceLocation,
	InstallBYOProfile,
	RemoveProfile,
	InstallProfile,
	ReinstallProfile,
	InstallProvisioningProfile,
	ProfileList,
	RemoveProvisioningProfile,
	CertificateList,
	InstalledApplicationList,
	ManagedApplicationList,
	InstallApplication,
	RemoveApplication,
	ManagedMediaList,
	InstallMedia,
	RemoveMedia,
	ApplyRedemptionCode,
	SetupConfiguration,
	MaximumResidentUsers,
	DeviceConfigured,
	Restrictions,
	SecurityInfo,
	MarkAsUnmanaged,
	QueryResponses,
	AvailableOSUpdates,
	ProvisioningProfileList,
	ScheduleOSUpdate,
	OSUpdateStatus,
	UpdateInventory,
	InviteToProgram,
	PushTrigger,
	ActivationLockBypassCode,
	ClearRestrictionsPassword,
	ClearActivationLockBypassCode,
	SettingsManagedAppConfiguration,
	BlankPush,
	CorporateWipe,
	DeviceInfoAccountHash,
	DeviceInfoITunesActive,
	DeviceInfoLastCloudBackupDate,
	DeviceName,
	EnableActivationLock,
	LastCloudBackupDate,
	MarkAsCorporateWipe,
	RequestMirroring,
	Settings,
	SettingsDisableDataRoaming,
	SettingsDisableVoiceRoaming,
	SettingsDisableDiagnosticSubmission,
	SettingsDisableAppAnalytics,
	SettingsEnableDataRoaming,
	SettingsEnableVoiceRoaming,
	SettingsEnableDiagnosticSubmission,
	SettingsEnableAppAnalytics,
	SettingsMobileDevicePerAppVpn,
	StopMirroring,
	Wallpaper,
	ScheduleOSUpdateScan,
	EnableLostMode,
	DisableLostMode,
	LogOutUser,
	UserList,
	ValidateApplications,
	UnknownCommand;



	private String commandName;

	/**
	 * Provide the list of MDM Commands that require a cluster refresh on giving
	 * command to the targets
	 */
	public final static List<MDMCommand> MobileCommandsThatRequireClusterRefresh =
		CollectionUtils.linkedListWithObjects(
		);

	public final static List<MDMCommand> AppleTVCommandsThatRequireClusterRefresh =
		CollectionUtils.linkedListWithObjects(
		);

	public final static List<MDMCommand> ComputerCommandsThatRequireClusterRefresh =
		CollectionUtils.linkedListWithObjects(
		);

	/**
	 * Compares by ordinal, so moving a constant in the list above changes its priority. For
	 * example, EraseDevice sorts before DeviceLock because it is declared earlier.
	 */
	public final static Comparator<MDMCommand> MDM_COMMAND_PRIORITY_COMPARATOR = new Comparator<MDMCommand>()
	{
		@Override
		public int compare(MDMCommand o1, MDMCommand o2)
		{
			return o1.compareTo(o2);
		}
	};

	MDMCommand(String commandName)
	{
		this.commandName = commandName;
	}

	MDMCommand()
	{
		this.commandName = this.name();
	}

	public String getCommandName()
	{
		return commandName;
	}

	/**
	 * Compares the input, ignoring case, with each command name in declaration order. For example,
	 * "devicelock" gives DeviceLock, while null or an unknown string gives UnknownCommand instead
	 * of throwing.
	 */
	public static MDMCommand fromString(String s)
	{
		if (s != null)
		{
			for (MDMCommand c : values())
			{
				if (s.equalsIgnoreCase(c.getCommandName()))
				{
					return c;
				}
			}
		}
		return UnknownCommand;
	}

	public boolean isCommandRequiringAppStore()
	{
		// True only for InstallApplication, ApplyRedemptionCode and InviteToProgram.
		return commandsRequiringAppStore.contains(this);
	}

	public static Set<MDMCommand> getCommandsRequiringAppStore()
	{
		// The set comes from Sets.immutableEnumSet, so callers cannot add or remove commands
		// through it.
		return commandsRequiringAppStore;
	}

	/**
	 * Java initialises the enum constants before this field even though it is declared later, so
	 * the set can safely refer to them.
	 */
	private static final Set<MDMCommand> commandsRequiringAppStore = Sets.immutableEnumSet(InstallApplication, ApplyRedemptionCode, InviteToProgram);
}
