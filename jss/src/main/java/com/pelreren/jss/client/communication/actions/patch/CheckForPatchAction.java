/*
 * Handles a client's check-for-patches request by replying with a check-for-patches response type
 * and empty command data. verifyContent turns away any device with an id above -1 that is not a
 * ComputerShell. A private helper copies a ServerSettings into a DistributionPointSettings bean.
 */
package com.pelreren.jss.client.communication.actions.patch;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.DistributionPointSettings;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.actions.policy.ServerSettings;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;

import org.apache.log4j.Logger;

@ActionMapping(command = "com.pelreren.jamf.checkforpatchesrequest")
public class CheckForPatchAction extends ClientCommunicationAction
{
    private static final Logger jamfLog = Logger.getLogger(com.pelreren.jss.client.communication.actions.patch.CheckForPatchAction.class);

    @Override
    public List<ResponseContent> processContent()
            throws JSSCommunicationException
    {
        jamfLog.debug("In Process for check for patches");
        getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_CHECKFORPATCHESRESPONSE);
        // The command data is left empty, so no patch details go back in this response.
        getResponseContent().setCommandData(new ResponseCommandData());
        return CollectionUtils.arrayListWithObjects(getResponseContent());

    }

    @Override
    public boolean isValidSignatureRequired()
    {
        return true;
    }

    @Override
    public void verifyContent(boolean isSignatureValid)
            throws JSSCommunicationException
    {
        // Ids of -1 or below pass whatever the device type. For example, a mobile device with id 5
        // throws, while any device with id -1 passes.
        if (getDevice().getID() > -1 && !(getDevice() instanceof ComputerShell)) {
            throw new DeviceNotFoundException();
        }
    }

    /**
     * The settings id comes from the caller, and the distribution point id comes from ss.
     */
    private DistributionPointSettings createDistributionPointSettings(int id, ServerSettings ss)
    {
        DistributionPointSettings dps = new DistributionPointSettings();
        dps.setDistributionPointSettingsId(id);
        dps.setDistributionPointId(ss.getId());
        dps.setDisplayName(ss.getDisplayName());
        // The connection type and the auth type must both be non-null, because toString is called
        // on them directly.
        dps.setConnectionType(ss.getConnectionType().toString());
        dps.setAuthMethod(ss.getAuthType().toString());

        // Username, password, certificate name and URL are each set only when non-null and
        // non-empty, so an empty string leaves the bean field unset instead of blank.
        if (ss.getUsername() != null && !ss.getUsername().isEmpty()) {
            dps.setUsername(ss.getUsername());
        }

        if (ss.getPassword() != null && !ss.getPassword().isEmpty()) {
            dps.setPassword(ss.getPassword());
        }

        if (ss.getCertificateName() != null && !ss.getCertificateName().isEmpty()) {
            dps.setHttpCertificateName(ss.getCertificateName());
        }

        if (ss.getConnectionUrl() != null && !ss.getConnectionUrl().isEmpty()) {
            dps.setMountUrl(ss.getConnectionUrl());
        }

        return dps;
    }

}
