/*
 * Changes the authenticated account's current site to the site ID in the request, but only if the
 * account holds privileges at that site. Otherwise it sets an InvalidMessageContentError status on
 * the response. In both cases an empty selection response is attached. processContent reads
 * getUser() without a null check, so it relies on verifyContent having already rejected requests
 * with no account.
 */
package com.pelreren.jss.client.communication.actions.clientapps;

import com.pelreren.communication.beans.ClientSiteSelectionResponse;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.Status;
import com.pelreren.communication.beans.StatusCode;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.AuthenticationException;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;

import org.apache.log4j.Logger;

@ActionMapping(command = "com.pelreren.jamf.clientsiteselectionrequest")
public class ClientSiteSelection extends ClientCommunicationAction {

    private static final Logger jamfLog = Logger.getLogger(ClientSiteSelection.class);


    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {


        RequestContent requestContent = getRequestContent();
        ResponseContent responseContent = getResponseContent();

        responseContent.setCommandData(new ResponseCommandData());

        ClientSiteSelectionResponse response = new ClientSiteSelectionResponse();

        Integer siteID = requestContent.getCommandData().getClientSiteSelection().getSiteID();

        Account user = getUser();

        // The privileges-by-site map is the permission test. For example, an account with keys
        // {-1, 3} may select site 3, but asking for 5 gives the error status.
        if (user.getPrivilegesBySiteID().containsKey(siteID)) {
            jamfLog.debug("Setting current site for: " + user.getName() + " to: " + siteID);
            // The choice is stored on the account object; ClientSitePrivileges reads it later to
            // flag the current site.
            user.setCurrentSiteID(siteID);
        } else {
            Status status = new Status();
            status.setCode(StatusCode.InvalidMessageContentError);
            responseContent.setStatus(status);
        }

        // The response body is empty either way; the outcome shows only through the presence or
        // absence of the error status.
        responseContent.getCommandData().setClientSiteSelection(response);

        return CollectionUtils.arrayListWithObjects(responseContent);

    }

    @Override
    public boolean isValidSignatureRequired() {
        return false;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        if (getUser() == null) {
            String message = isCredentialsProvided() ? "Bad credentials provided." : "No credentials provided.";
            throw new AuthenticationException(message);
        }

    }

}
