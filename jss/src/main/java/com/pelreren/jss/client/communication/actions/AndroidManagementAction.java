/*
 * Answers a client's Android management settings request by reporting whether encryption should be
 * enabled and the server's HTTPS URL. processContent creates the settings bean and attaches it to
 * the shared response content. It then finds the mobile device invitation that matches the
 * request's invitation string. The BYO profile helper decides encryption from that invitation, the
 * device and the user. No valid signature is required, and verifyContent has an empty body, so
 * processContent runs on any request that reaches it.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.AndroidManagementSettingsResponse;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationHelper;
import com.pelreren.jss.spring.SpringBridge;

import java.util.Arrays;
import java.util.List;

@ActionMapping(command = "com.pelreren.jamf.androidmanagementsettingsrequest")
public class AndroidManagementAction extends ClientCommunicationAction
{
    public AndroidManagementAction()
    {
    }

    public List<ResponseContent> processContent() throws JSSCommunicationException
    {
        AndroidManagementSettingsResponse response = new AndroidManagementSettingsResponse();

        // The command data holder is created and attached first, so the settings bean is part of
        // the response before any of its fields are filled.
        getResponseContent().setCommandData(new ResponseCommandData());
        getResponseContent().getCommandData().setAndroidManagementSettings(response);

        MobileDeviceInvitation invite = MobileDeviceInvitationHelper.getMobileDeviceInvitationByInvitationString(getInvitationString());

        // Encryption is decided from three inputs together: the invitation found above, the
        // requesting device and the requesting user.
        boolean isEncryptionEnabled = SpringBridge.beans().getBYOProfileHelper().determineEncryptionEnablement(invite, getDevice(), getUser());

        response.setEncryptionEnabled(isEncryptionEnabled);
        response.setJssURL(SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps());

        // The result is a one-element list that wraps the shared response content.
        return Arrays.asList(getResponseContent());
    }

    @Override
    public boolean isValidSignatureRequired()
    {
        // Returning false lets this command be processed without a valid signature.
        return false;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException
    {

    }
}
