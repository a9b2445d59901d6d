/*
 * Lists, for the authenticated account, the privileges it holds at each site for the client app
 * named in the request. verifyContent rejects requests with no resolved account, and its message
 * says whether credentials were missing or wrong. processContent then filters the account's
 * privileges against the privilege set for the requested app. It builds one Site entry per site ID
 * in the filtered map, with the site's name, its privileges and whether it is the account's
 * current site.
 */
package com.pelreren.jss.client.communication.actions.clientapps;

import com.pelreren.communication.beans.ClientAppName;
import com.pelreren.communication.beans.ClientSitePrivilegesResponse;
import com.pelreren.communication.beans.Privileges;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.Site;
import com.pelreren.communication.beans.Sites;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.AuthenticationException;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@ActionMapping(command = "com.pelreren.jamf.clientsiteprivilegesrequest")
public class ClientSitePrivileges extends ClientCommunicationAction {

    private static final Logger jamfLog = Logger.getLogger(ClientSitePrivileges.class);


    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {


        RequestContent requestContent = getRequestContent();
        ResponseContent responseContent = getResponseContent();

        responseContent.setCommandData(new ResponseCommandData());

        ClientSitePrivilegesResponse response = new ClientSitePrivilegesResponse();
        Sites sites = new Sites();

        ClientAppName app = requestContent.getCommandData().getClientSitePrivileges().getClientAppName();

        Account user = getUser();

        // Stays null for Composer, for any app not listed, or when no account is resolved; the
        // response then carries an empty Sites list.
        Map<Integer, List<String>> filteredMap = null;
        if (null != user) {
            if (app == ClientAppName.CASPER_ADMIN) {
                // Casper Admin goes through filterSitePrivilegeStrings; the other apps use
                // filterSitePrivileges.
                filteredMap = user.filterSitePrivilegeStrings(PrivilegeHelper.getCasperAdminPrivileges());
            } else if (app == ClientAppName.CASPER_IMAGING) {
                filteredMap = user.filterSitePrivileges(PrivilegeHelper.getCasperImagingPrivileges());
            } else if (app == ClientAppName.CASPER_REMOTE) {
                filteredMap = user.filterSitePrivileges(PrivilegeHelper.getCasperRemotePrivileges());
            } else if (app == ClientAppName.COMPOSER) {
                jamfLog.debug("Composer privileges not configured");
            } else if (app == ClientAppName.RECON) {
                filteredMap = user.filterSitePrivileges(PrivilegeHelper.getReconPrivileges());
            }
        }

        if (filteredMap != null) {
            // Each key is a site ID mapped to the privilege names the account holds there for this
            // app.
            for (Integer siteID : filteredMap.keySet()) {
                Site site = new Site();
                site.setId(siteID);
                // Site ID -1 is labelled "All Sites" without a lookup; every other ID is resolved
                // through SiteHelper to get its name.
                site.setName(siteID == -1 ? "All Sites" : SiteHelper.getSiteByID(siteID).getName());

                Privileges privs = new Privileges();
                privs.getPrivilege().addAll(filteredMap.get(siteID));
                site.setPrivileges(privs);
                // Marks the entry whose ID matches the site the account currently has selected, as
                // set by ClientSiteSelection.
                site.setCurrentUserSite(siteID == user.getCurrentSiteID());

                sites.getSite().add(site);
            }
        }

        response.setSites(sites);
        responseContent.getCommandData().setClientSitePrivileges(response);

        return CollectionUtils.arrayListWithObjects(responseContent);
    }

    @Override
    public boolean isValidSignatureRequired() {
        return false;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        // A null account means either no credentials were sent or they did not match an account;
        // the message reports which case applies.
        if (getUser() == null) {
            String message = isCredentialsProvided() ? "Bad credentials provided." : "No credentials provided.";
            throw new AuthenticationException(message);
        }

    }

}
