/*
 * Answers SCEP challenge events by running the dynamically loaded challenge creators against the
 * device and user shells carried in the event, and returns the generated challenge password inside
 * a response shell. The creator list is loaded once when the class initialises, and the monitor
 * only registers for the SCEP challenge event while that list is non-empty. Outcomes are told
 * apart by the response: return code -1 with no object when the timestamp, device or user is
 * missing, code 1 with an IllegalStateException for an event it is not registered for, and
 * otherwise no code set and the shell attached.
 */
package com.pelreren.jss.api.scep;

import com.pelreren.api.SCEPProfileChallengeCreator;
import com.pelreren.api.device.DeviceShell;
import com.pelreren.api.device.IComputerShell;
import com.pelreren.api.device.IMobileDeviceShell;
import com.pelreren.api.device.IUserShell;
import com.pelreren.eventnotifications.JAMFEventNotificationMonitor;
import com.pelreren.eventnotifications.JAMFEventNotificationMonitorResponse;
import com.pelreren.eventnotifications.JAMFEventNotificationParameter;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.objects.scep.SCEPChallengeHelper;

import java.util.Date;
import java.util.List;

/**
 * EventMonitor for SCEPChallengeEvents. Applies all SCEPProfileChallengeCreators
 * that have implemented this interface and can be dynamically loaded.
 */
public class SCEPProfileChallengeEventMonitor implements JAMFEventNotificationMonitor {

    /**
     * Loaded once at class initialisation and shared by every instance; an empty list makes
     * isRegisteredForEvent return false for every event.
     */
    private static final List<? extends SCEPProfileChallengeCreator> scepChallengeClasses = SCEPChallengeHelper.getDynamicChallengeClasses();

    @Override
    public JAMFEventNotificationMonitorResponse eventOccurred(JAMFEventNotificationParameter param) {
        if (isRegisteredForEvent(param.getEventType().getIdentifier())) {
            JAMFEventNotificationMonitorResponse response = new JAMFEventNotificationMonitorResponse(this);
            Date timestamp = (Date) param.getInfoMap().get(JAMFEventNotificationParameter.InfoMapKeys.EventTimestamp);
            DeviceShell device = (DeviceShell) param.getInfoMap().get(SCEPProfileChallengeConfiguration.DEVICE_SHELL);
            IUserShell user = (IUserShell) param.getInfoMap().get(SCEPProfileChallengeConfiguration.USER_SHELL);

            // All three values are required; the timestamp is checked here and not used
            // afterwards.
            if (timestamp == null || device == null || user == null) {
                response.setReturnCode(-1);
            } else {
                SCEPProfileChallengeResponseShell shell = new SCEPProfileChallengeResponseShell();
                // Each creator overwrites the password set by the one before it, so with several
                // creators the shell carries the last one's result; a device that is neither a
                // computer nor a mobile device shell leaves the password null but the shell is
                // still returned.
                for (SCEPProfileChallengeCreator challengeClass : scepChallengeClasses) {

                    //Set shell fields based on whether it's a computer response or mobile device response.
                    if (device instanceof IComputerShell) {
                        shell.setChallengePassword(
                                challengeClass.generateSCEPChallenge(
                                        user.getUid(),
                                        user.getRoom(),
                                        user,
                                        (IComputerShell) device));
                    } else if (device instanceof IMobileDeviceShell) {
                        shell.setChallengePassword(
                                challengeClass.generateSCEPChallenge(
                                        user.getUid(),
                                        user.getRoom(),
                                        user,
                                        (IMobileDeviceShell) device));
                    }
                }

                response.setObject(shell);
            }
            return response;
        }


        // Reached for any event type other than the SCEP challenge, or when no creators were
        // loaded.
        JAMFEventNotificationMonitorResponse response = new JAMFEventNotificationMonitorResponse(this);
        response.setReturnCode(1);
        response.setException(new IllegalStateException("Monitor received an event it is unable to respond to. Event: " + param.getEventType().getIdentifier()));
        return response;
    }

    @Override
    public boolean isRegisteredForEvent(EventType.EventTypeIdentifier e) {
        return e == EventType.EventTypeIdentifier.SCEPChallenge && scepChallengeClasses.size() > 0;
    }
}
