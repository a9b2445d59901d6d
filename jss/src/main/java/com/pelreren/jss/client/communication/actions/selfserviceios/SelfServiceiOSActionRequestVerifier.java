package com.pelreren.jss.client.communication.actions.selfserviceios;

import com.pelreren.communication.beans.UserLoginType;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.AuthenticationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.objects.user.Account;

/**
 * Shared request check for the iOS Self Service actions.
 */
public class SelfServiceiOSActionRequestVerifier {

    public static void verify(boolean isSignatureValid, ManagementShell device, Account user, boolean credentialsWereProvided)
            throws JSSCommunicationException
    {
        // Loads the Self Service settings on first use when none are cached.
        if(MobileDeviceSelfServiceHelper.getMobileDeviceSelfService() == null)
            new MobileDeviceSelfServiceHelper().refresh();
        UserLoginType loginSetting = UserLoginType.fromValue(MobileDeviceSelfServiceHelper.getMobileDeviceSelfService().getUserLoginLevel());
        verify(isSignatureValid, device, user, credentialsWereProvided, loginSetting);
    }
    public static void verify(boolean isSignatureValid, ManagementShell device, Account user, boolean credentialsWereProvided
			, UserLoginType loginType) throws JSSCommunicationException
    {

		// Rejects a missing or non-mobile device before any login rule is applied.
		if(device == null || !(device instanceof MobileDevice)){
			throw new DeviceNotFoundException();
		}

		// cases in which we throw an error:
		// service type is anonymous and a username WAS provided in the request, but there is not a user with that username
		// service type is authenticated and a username WAS NOT provided - OR - it was provided and there is no user with that username
		boolean requiredUserAuthFailed = loginType.equals(UserLoginType.REQUIRED) && user == null;
		// In anonymous mode a request without credentials passes. Credentials that don't resolve
		// to a user fail.
		boolean anonymousUserAuthFailed =  loginType.equals(UserLoginType.ANONYMOUS) &&
				credentialsWereProvided && user == null;

		// if either of the checks above failed
		if(requiredUserAuthFailed || anonymousUserAuthFailed){
			throw new AuthenticationException();
		}
	}
}
