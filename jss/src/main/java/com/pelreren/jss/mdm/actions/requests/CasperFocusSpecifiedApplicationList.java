/*
 * Handles an application list reply used to check whether the app targeted by a Casper Focus app
 * lock is installed. It compares installed identifiers with the device's stored app lock info and,
 * if the status is still unknown afterwards, marks the app not installed and swaps pending focus
 * commands for a profile list and a follow-up disable Eyes Up command. The app lock info is saved
 * in every case.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.client.communication.focus.CasperFocusCommandFactoryImpl;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.classroom.AppInstallationStatus;
import com.pelreren.jss.objects.classroom.AppLockInfo;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.mobiledevice.InstalledApplication;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.ProfileListCommand;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CasperFocusSpecifiedApplicationList extends ApplicationList {

    private static Logger jamfLog = Logger.getLogger(CasperFocusSpecifiedApplicationList.class);

    public CasperFocusSpecifiedApplicationList(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist) {
        super(mdmSignature, requestContent, device, plist);
    }

    @Override
    public boolean process(HttpServletRequest request, HttpServletResponse response) {
        int deviceId = getDevice().getID();
        AppLockInfo appLockInfo = ClassroomHelper.getInstance().lookupAppLockIdentifierInfo(deviceId);
        for (InstalledApplication app: getInstalledApplications()) {
            // Identifiers are compared ignoring case, and the loop stops at the first match.
            if (app.getIdentifier().equalsIgnoreCase(appLockInfo.getIdentifier())) {
                appLockInfo.setInstallationStatus(AppInstallationStatus.INSTALLED);
                break;
            }
        }

        // Only UNKNOWN triggers the abort; a status already INSTALLED or NOT_INSTALLED before the
        // loop is left alone with no follow-up commands.
        if (appLockInfo.getInstallationStatus() == AppInstallationStatus.UNKNOWN) {
            jamfLog.info("Attempt to Focus iOS device ID " + deviceId + " to " + appLockInfo.getIdentifier() + " aborted, application not installed.");
            appLockInfo.setInstallationStatus(AppInstallationStatus.NOT_INSTALLED);
            // if the application is not installed,
            // stop trying and follow up with a profile list
            // and a disable Eyes Up command
            MDMHelper.markAppLockCommandInactiveForCasperFocus(deviceId);
            // The lock command is marked inactive and queued focus lock commands are cleared
            // before the new commands are added, so the abandoned lock attempt is not sent again.
            MDMHelper.clearQueueForFocusAppLockCommandsForDeviceIds(Collections.singletonList(deviceId));
            AbstractCommand profileList = new ProfileListCommand(MDMCapableType.iPhone);
            profileList.setDeviceId(deviceId);
            CommandFactory.insertCommand(profileList, null);
            MDMHelper.addToQueue(
                    CasperFocusCommandFactoryImpl.getInstance()
                            .buildFollowUpDisableEyesUpCommand(null), CollectionUtils.linkedListWithObjects(getDevice()), 0);
        }
        appLockInfo.update(deviceId);
        // Returns true even when the app is missing; the outcome lives in the saved installation
        // status.
        return true;
    }
}
