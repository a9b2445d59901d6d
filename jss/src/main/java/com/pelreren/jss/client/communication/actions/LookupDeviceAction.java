/*
 * Answers a lookup command by returning the numeric ID of the device that sent the request, inside
 * the base class's response content. A valid signature is not required. Instead, verifyContent
 * rejects every call unless this class's logger has debug enabled and the requesting user holds
 * the read privilege for both computers and mobile devices. processContent uses the device the
 * base class has already resolved, and throws DeviceNotFoundException with the request's UUID when
 * there is none.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.Status;
import com.pelreren.communication.beans.StatusCode;
import com.pelreren.communication.beans.TestLookupDevice;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.AuthenticationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.exceptions.authentication.InvalidPermissionsException;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;

/**
 * This action is a hidden API for debugging purposes. If the log level is set to debug a user with the read privileges
 * for both computers and mobile devices can lookup a device and its ID number without a valid signature.
 */
@ActionMapping(command = "com.pelreren.testing.lookupdevice")
public class LookupDeviceAction extends ClientCommunicationAction {

    private static final org.apache.log4j.Logger jamfLog = org.apache.log4j.Logger.getLogger(LookupDeviceAction.class);
    /**
     * Read privilege of a fresh Computer, resolved once when the class loads; verifyContent checks
     * the user against it.
     */
    private static final String CREATE_COMPUTER_PERMISSION = new Computer().getPrivilegeRead();
    /**
     * Read privilege of a new mobile device object made through the helper's default instance,
     * also resolved once at class load.
     */
    private static final String CREATE_MOBILEDEVICE_PERMISSION = MobileDeviceHelper.getDefaultInstance().createNewObject().getPrivilegeRead();

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {
        ManagementShell device = getDevice();
        // A null device means no match was found for the request, so the else branch builds its
        // message from the UUID in the device information.
        if (device != null) {
            int id = device.getID();
            ResponseContent responseContent = getResponseContent();
            ResponseCommandData cd = new ResponseCommandData();
            TestLookupDevice tld = new TestLookupDevice();
            tld.setId(id);
            cd.setTestLookupDevice(tld);
            responseContent.setCommandData(cd);
            Status status = new Status();
            status.setCode(StatusCode.StatusOK);
            status.setTimestamp(System.currentTimeMillis());
            // The single-element list holds the shared response content, whose command data now
            // carries only the device ID.
            return CollectionUtils.arrayListWithObjects(responseContent);
        } else {
            throw new DeviceNotFoundException("Unable to find device for UUID: " + getDeviceInformation().getUuid());
        }
    }

    @Override
    public boolean isValidSignatureRequired() {
        // With no signature demanded, the debug-level and privilege checks in verifyContent are
        // what admit a caller.
        return false;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        // Tested before anything else, so with debug logging off every request fails with
        // InvalidPermissionsException, whoever the user is.
        if (!jamfLog.isDebugEnabled()) {
            throw new InvalidPermissionsException();
        }
        if (isValidSignatureRequired() && !isSignatureValid) {
            throw new AuthenticationException();
        }
        // A null user, or a user missing either privilege, falls through to the exception below;
        // both privileges are needed.
        if (getUser() != null && getUser().isPrivileged(CREATE_COMPUTER_PERMISSION) && getUser().isPrivileged(CREATE_MOBILEDEVICE_PERMISSION)) {
            return;
        }
        throw new InvalidPermissionsException();
    }
}
