/*
 * Declares builders for the focus commands sent to mobile devices. The set builders return a
 * CasperFocusCommandSet with an immediate primary command; where an expiration date is accepted,
 * it may also hold delayed auxiliary commands. The boolean flags say whether some target devices
 * are already url locked or eyes up, so the builder can tag the command with the matching state.
 * The follow-up builders return a single command carrying the transition or eyes-up state strings
 * passed in.
 */
package com.pelreren.jss.client.communication.focus;

import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

import org.joda.time.DateTime;

public interface CasperFocusCommandFactory
{
    CasperFocusCommandSet buildInstallAppLockCommandSet(
            boolean someDevicesAreUrlLocked,
            boolean someDevicesAreEyesUp,
            DateTime expirationDate);

    CasperFocusCommandSet buildRemoveAppLockCommandSet(
            boolean someDevicesAreUrlLocked,
            boolean someDevicesAreEyesUp);

    CasperFocusCommandSet buildUrlLockCommandSet(
            boolean someDevicesAreEyesUp,
            DateTime expirationDate);

    CasperFocusCommandSet buildClearPasscodeCommandSet();

    CasperFocusCommandSet buildRequestMirroringCommandSet(
            int appleTVID);

    CasperFocusCommandSet buildStopMirroringCommandSet();

    CasperFocusCommandSet buildEnableEyesUpCommandSet(
            boolean someDevicesAreUrlLocked,
            DateTime expirationDate,
            String message);

    CasperFocusCommandSet buildDisableEyesUpCommandSet(
            boolean someDevicesAreUrlLocked);

    MobileDeviceManagementCommand buildFollowUpRemoveUrlLockCommand(
            String transitionState,
            String eyesUpState);

    MobileDeviceManagementCommand buildFollowUpInstallAppLockCommand(
            String transitionState,
            String eyesUpState);

    MobileDeviceManagementCommand buildFollowUpEnableEyesUpCommand(
            String message,
            String transitionState);

    MobileDeviceManagementCommand buildFollowUpDisableEyesUpCommand(
            String transitionState);
}
