/*
 * Builds the device commands behind focus actions: installing or removing the app lock and url
 * lock profiles, turning eyes-up on and off, clearing a passcode, and starting or stopping
 * mirroring. Each set builder creates a fresh command and tags its attributes with transition or
 * eyes-up states according to the caller's flags. It then wraps the command with zero delay as the
 * primary command. Timed actions also get a delayed app lock removal from addRemovalIfNecessary,
 * whose delay comes from secondsUntilDate. The follow-up builders return bare, unwrapped commands,
 * and the class is a singleton with no instance fields.
 */
package com.pelreren.jss.client.communication.focus;

import com.pelreren.jss.client.communication.legacy.focus.CasperFocusEyesUpState;
import com.pelreren.jss.client.communication.legacy.focus.CasperFocusTransitionStates;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandAttributes;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommandDelayWrapper;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class CasperFocusCommandFactoryImpl implements CasperFocusCommandFactory
{
    /**
     * Created eagerly; the private constructor keeps callers on getInstance, and the lack of
     * instance fields lets every caller share this one object.
     */
    private static CasperFocusCommandFactory instance = new CasperFocusCommandFactoryImpl();
    /**
     * Delay given to every primary command wrapper; only the removals queued by
     * addRemovalIfNecessary carry a non-zero delay.
     */
    private static final int NO_DELAY = 0;

    public static CasperFocusCommandFactory getInstance() {return instance;}

    private CasperFocusCommandFactoryImpl()
    {
    }

    /**
     * Installs the app lock profile. The RemoveUrlLock transition is set when some devices are url
     * locked, and the DisablingEyesUp state when some are eyes up. With an expiration date, a
     * timed removal of the app lock is queued.
     */
    public CasperFocusCommandSet buildInstallAppLockCommandSet(boolean someDevicesAreUrlLocked, boolean someDevicesAreEyesUp, DateTime expirationDate)
    {
        CasperFocusCommandSet commandSet = new CasperFocusCommandSet();

        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        mdmc.setCommand(MDMCommand.InstallProfile);
        mdmc.setProfileUDID("com.pelreren.applock");
        mdmc.setProfileID(MDMConstants.INSTALL_APP_LOCK_PROFILE);

        MDMCommandAttributes commandAttributes = new MDMCommandAttributes();

        if (someDevicesAreUrlLocked) {
            commandAttributes.setCasperFocusTransitionState(CasperFocusTransitionStates.RemoveUrlLock.toString());
        }

        if (someDevicesAreEyesUp) {
            commandAttributes.setCasperFocusEyesUpState(CasperFocusEyesUpState.DisablingEyesUp.toString());
        }
        mdmc.setCommandAttributes(commandAttributes);

        commandSet.setPrimaryCommand(new MobileDeviceManagementCommandDelayWrapper(mdmc, NO_DELAY));

        // Both flags are false, so the timed removal gets empty attributes. With a null
        // expirationDate nothing is added and the set holds only the primary command.
        addRemovalIfNecessary(commandSet, expirationDate, false, false);

        return commandSet;
    }

    /**
     * Same profile and flag tagging as the install builder but with RemoveProfile; there is no
     * expiration, so the auxiliary list stays empty.
     */
    public CasperFocusCommandSet buildRemoveAppLockCommandSet(boolean someDevicesAreUrlLocked, boolean someDevicesAreEyesUp)
    {
        CasperFocusCommandSet commandSet = new CasperFocusCommandSet();

        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        mdmc.setCommand(MDMCommand.RemoveProfile);
        mdmc.setProfileUDID("com.pelreren.applock");
        mdmc.setProfileID(MDMConstants.INSTALL_APP_LOCK_PROFILE);

        MDMCommandAttributes commandAttributes = new MDMCommandAttributes();

        if(someDevicesAreUrlLocked) {
            commandAttributes.setCasperFocusTransitionState(CasperFocusTransitionStates.RemoveUrlLock.toString());
        }

        if (someDevicesAreEyesUp) {
            commandAttributes.setCasperFocusEyesUpState(CasperFocusEyesUpState.DisablingEyesUp.toString());
        }
        mdmc.setCommandAttributes(commandAttributes);

        commandSet.setPrimaryCommand(new MobileDeviceManagementCommandDelayWrapper(mdmc, NO_DELAY));

        return commandSet;
    }

    /**
     * Installs the url lock profile. Its timed removal targets the app lock profile with
     * RemoveUrlLock set, because removeUrlLock is passed as true.
     */
    public CasperFocusCommandSet buildUrlLockCommandSet(boolean someDevicesAreEyesUp, DateTime expirationDate)
    {
        CasperFocusCommandSet commandSet = new CasperFocusCommandSet();

        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        MDMCommandAttributes commandAttributes = new MDMCommandAttributes();

        mdmc.setCommand(MDMCommand.InstallProfile);
        mdmc.setCommandAttributes(commandAttributes);
        mdmc.setProfileUDID("com.pelreren.urllock");
        mdmc.setProfileID(MDMConstants.INSTALL_URL_LOCK_PROFILE);

        // Unlike the app lock builders, this transition state is set whatever the flags are.
        commandAttributes.setCasperFocusTransitionState(CasperFocusTransitionStates.InstallAppLock.toString());
        if (someDevicesAreEyesUp) {
            commandAttributes.setCasperFocusEyesUpState(CasperFocusEyesUpState.DisablingEyesUp.toString());
        }
        mdmc.setCommandAttributes(commandAttributes);

        commandSet.setPrimaryCommand(new MobileDeviceManagementCommandDelayWrapper(mdmc, NO_DELAY));

        addRemovalIfNecessary(commandSet, expirationDate, true, false);

        return commandSet;
    }

    /**
     * A single immediate ClearPasscode command with no profile or attributes set.
     */
    public CasperFocusCommandSet buildClearPasscodeCommandSet()
    {
        CasperFocusCommandSet commandSet = new CasperFocusCommandSet();

        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        mdmc.setCommand(MDMCommand.ClearPasscode);

        commandSet.setPrimaryCommand(new MobileDeviceManagementCommandDelayWrapper(mdmc, NO_DELAY));

        return commandSet;
    }

    public CasperFocusCommandSet buildRequestMirroringCommandSet(int appleTVID)
    {
        CasperFocusCommandSet commandSet = new CasperFocusCommandSet();

        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        mdmc.setCommand(MDMCommand.RequestMirroring);
        // The appleTVID value travels in the profile ID field; no profile UDID or attributes are
        // set.
        mdmc.setProfileID(appleTVID);

        commandSet.setPrimaryCommand(new MobileDeviceManagementCommandDelayWrapper(mdmc, NO_DELAY));

        return commandSet;
    }

    public CasperFocusCommandSet buildStopMirroringCommandSet()
    {
        CasperFocusCommandSet commandSet = new CasperFocusCommandSet();

        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        mdmc.setCommand(MDMCommand.StopMirroring);

        commandSet.setPrimaryCommand(new MobileDeviceManagementCommandDelayWrapper(mdmc, NO_DELAY));

        return commandSet;
    }

    /**
     * Eyes-up is sent as an app lock profile install whose attributes carry EnablingEyesUp and the
     * message. RemoveUrlLock is added when some devices are url locked. Any timed removal carries
     * DisablingEyesUp, because removeEyesUp is passed as true.
     */
    public CasperFocusCommandSet buildEnableEyesUpCommandSet(boolean someDevicesAreUrlLocked, DateTime expirationDate, String message)
    {
        CasperFocusCommandSet commandSet = new CasperFocusCommandSet();

        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        MDMCommandAttributes commandAttributes = new MDMCommandAttributes();

        mdmc.setProfileUDID("com.pelreren.applock");
        mdmc.setCommand(MDMCommand.InstallProfile);
        mdmc.setProfileID(MDMConstants.INSTALL_APP_LOCK_PROFILE);

        commandAttributes.setCasperFocusEyesUpState(CasperFocusEyesUpState.EnablingEyesUp.toString());
        commandAttributes.setCasperFocusEyesUpMessage(message);

        if(someDevicesAreUrlLocked) {
            commandAttributes.setCasperFocusTransitionState(CasperFocusTransitionStates.RemoveUrlLock.toString());
        }

        mdmc.setCommandAttributes(commandAttributes);
        commandSet.setPrimaryCommand(new MobileDeviceManagementCommandDelayWrapper(mdmc, NO_DELAY));

        addRemovalIfNecessary(commandSet, expirationDate, false, true);

        return commandSet;
    }

    /**
     * Uses the app lock removal from buildRemoveEyesUpAppLockCommand, which already carries
     * DisablingEyesUp. It then adds RemoveUrlLock through the wrapper's command when some devices
     * are url locked. With no expiration, no auxiliary commands are added.
     */
    public CasperFocusCommandSet buildDisableEyesUpCommandSet(boolean someDevicesAreUrlLocked)
    {
        CasperFocusCommandSet commandSet = new CasperFocusCommandSet();

        MobileDeviceManagementCommandDelayWrapper removeAppLock = buildRemoveEyesUpAppLockCommand(NO_DELAY);

        if(someDevicesAreUrlLocked) {
            removeAppLock.getCommand().getCommandAttributes().setCasperFocusTransitionState(CasperFocusTransitionStates.RemoveUrlLock.toString());
        }

        commandSet.setPrimaryCommand(removeAppLock);

        return commandSet;
    }

    /**
     * Does nothing for a null expirationDate. Otherwise it appends one app lock RemoveProfile
     * command to the auxiliary list, delayed by the seconds left until expirationDate.
     * removeUrlLock adds RemoveUrlLock and removeEyesUp adds DisablingEyesUp to that command's
     * attributes.
     */
    private void addRemovalIfNecessary(CasperFocusCommandSet commandSet, DateTime expirationDate, boolean removeUrlLock, boolean removeEyesUp)
    {
        if(expirationDate != null) {
            // The long result is narrowed to int: an expiration 90 minutes ahead gives 5400. A
            // date already past gives a negative value, which is passed on as is.
            int durationUntilRemoval = (int) secondsUntilDate(expirationDate);

            MobileDeviceManagementCommand removeAppLockCommand = new MobileDeviceManagementCommand();
            removeAppLockCommand.setCommand(MDMCommand.RemoveProfile);
            removeAppLockCommand.setProfileUDID("com.pelreren.applock");
            removeAppLockCommand.setProfileID(MDMConstants.INSTALL_APP_LOCK_PROFILE);
            MDMCommandAttributes commandAttributes = new MDMCommandAttributes();

            if(removeUrlLock) {
                commandAttributes.setCasperFocusTransitionState(CasperFocusTransitionStates.RemoveUrlLock.toString());
            }
            if(removeEyesUp) {
                commandAttributes.setCasperFocusEyesUpState(CasperFocusEyesUpState.DisablingEyesUp.toString());
            }
            removeAppLockCommand.setCommandAttributes(commandAttributes);

            // getAuxCommands returns the set's own list, so this add changes the set directly.
            commandSet.getAuxCommands().add(new MobileDeviceManagementCommandDelayWrapper(removeAppLockCommand, durationUntilRemoval));
        }
    }

    /**
     * Millisecond instants do not depend on the zone, so the difference is pure elapsed time.
     * Integer division truncates toward zero: 2,500 ms ahead gives 2, and 2,500 ms past gives -2.
     */
    private long secondsUntilDate(DateTime date)
    {
        DateTime now = new DateTime(date.getZone());
        return (date.getMillis() - now.getMillis()) / 1000L;
    }

    /**
     * Removes the url lock profile. It writes through getCommandAttributes on the fresh command
     * rather than attaching a new attributes object. Null or blank state strings are skipped, so
     * those attributes stay unset.
     */
    public MobileDeviceManagementCommand buildFollowUpRemoveUrlLockCommand(String transitionState, String eyesUpState)
    {
        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        mdmc.setCommand(MDMCommand.RemoveProfile);
        mdmc.setProfileUDID("com.pelreren.urllock");
        mdmc.setProfileID(MDMConstants.INSTALL_URL_LOCK_PROFILE);

        if (StringUtils.isNotBlank(transitionState)) {
            mdmc.getCommandAttributes().setCasperFocusTransitionState(transitionState);
        }

        if (StringUtils.isNotBlank(eyesUpState)) {
            mdmc.getCommandAttributes().setCasperFocusEyesUpState(eyesUpState);
        }

        return mdmc;
    }

    /**
     * Same pattern as the url lock follow-up, but installs the app lock profile.
     */
    public MobileDeviceManagementCommand buildFollowUpInstallAppLockCommand(String transitionState, String eyesUpState)
    {
        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        mdmc.setCommand(MDMCommand.InstallProfile);
        mdmc.setProfileUDID("com.pelreren.applock");
        mdmc.setProfileID(MDMConstants.INSTALL_APP_LOCK_PROFILE);

        if (StringUtils.isNotBlank(transitionState)) {
            mdmc.getCommandAttributes().setCasperFocusTransitionState(transitionState);
        }

        if (StringUtils.isNotBlank(eyesUpState)) {
            mdmc.getCommandAttributes().setCasperFocusEyesUpState(eyesUpState);
        }

        return mdmc;
    }

    /**
     * Sent as a SettingsManagedAppConfiguration command for the eyesup identifier with profile ID
     * -5, not as a profile install. The eyes-up state is always EnablingEyesUp with the message,
     * and the transition state is copied only when not blank.
     */
    public MobileDeviceManagementCommand buildFollowUpEnableEyesUpCommand(String message, String transitionState)
    {
        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();

        mdmc.setCommand(MDMCommand.SettingsManagedAppConfiguration);
        mdmc.setProfileUDID("com.pelreren.eyesup");
        mdmc.setProfileID(-5);

        MDMCommandAttributes commandAttributes = new MDMCommandAttributes();

        if (StringUtils.isNotBlank(transitionState)) {
            commandAttributes.setCasperFocusTransitionState(transitionState);
        }

        commandAttributes.setCasperFocusEyesUpState(CasperFocusEyesUpState.EnablingEyesUp.toString());
        commandAttributes.setCasperFocusEyesUpMessage(message);

        mdmc.setCommandAttributes(commandAttributes);

        return mdmc;
    }

    /**
     * Counterpart of the enable follow-up: the same command and identifier, with DisablingEyesUp
     * and no message.
     */
    public MobileDeviceManagementCommand buildFollowUpDisableEyesUpCommand(String transitionState)
    {
        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();

        mdmc.setCommand(MDMCommand.SettingsManagedAppConfiguration);
        mdmc.setProfileUDID("com.pelreren.eyesup");
        mdmc.setProfileID(-5);

        MDMCommandAttributes commandAttributes = new MDMCommandAttributes();

        if (StringUtils.isNotBlank(transitionState)) {
            commandAttributes.setCasperFocusTransitionState(transitionState);
        }

        commandAttributes.setCasperFocusEyesUpState(CasperFocusEyesUpState.DisablingEyesUp.toString());
        mdmc.setCommandAttributes(commandAttributes);

        return mdmc;
    }

    private MobileDeviceManagementCommandDelayWrapper buildRemoveUrlLockCommand(int delay)
    {
        MobileDeviceManagementCommand removeAppCommand = new MobileDeviceManagementCommand();
        removeAppCommand.setCommand(MDMCommand.RemoveProfile);
        removeAppCommand.setProfileUDID("com.pelreren.applock");
        removeAppCommand.setProfileID(MDMConstants.INSTALL_APP_LOCK_PROFILE);
        MDMCommandAttributes removeCommandAttributes = new MDMCommandAttributes();
        removeCommandAttributes.setCasperFocusTransitionState(CasperFocusTransitionStates.SkipClearingQueue.toString());
        removeAppCommand.setCommandAttributes(removeCommandAttributes);

        return new MobileDeviceManagementCommandDelayWrapper(removeAppCommand, delay);
    }

    /**
     * App lock removal tagged DisablingEyesUp and wrapped with the given delay;
     * buildDisableEyesUpCommandSet calls it with NO_DELAY.
     */
    private MobileDeviceManagementCommandDelayWrapper buildRemoveEyesUpAppLockCommand(int delay)
    {
        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        MDMCommandAttributes commandAttributes = new MDMCommandAttributes();
        mdmc.setCommand(MDMCommand.RemoveProfile);
        mdmc.setProfileUDID("com.pelreren.applock");
        mdmc.setProfileID(MDMConstants.INSTALL_APP_LOCK_PROFILE);
        commandAttributes.setCasperFocusEyesUpState(CasperFocusEyesUpState.DisablingEyesUp.toString());
        mdmc.setCommandAttributes(commandAttributes);

        return new MobileDeviceManagementCommandDelayWrapper(mdmc, delay);
    }

}
