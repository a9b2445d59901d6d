/*
 * Handles the VPP admin accounts pages: the list view with license totals, the single-account view
 * with licenses grouped by store type, reading and validating edits, post-save site processing and
 * several AJAX actions. castObject stores the typed account in vppAdminAccount, which the view,
 * edit, save and AJAX methods all read. readObjectChangesFromRequest creates siteChangeAction
 * under the same site-aware, full-access condition that performSaveComplete checks before using
 * it.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteChangeAction;
import com.pelreren.jss.objects.site.SiteDependency;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitation;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationHelper;
import com.pelreren.jss.objects.vppservice.VppServiceHelper;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VPPAdminAccountHTMLResponse extends HTMLResponse<VPPAdminAccount>
{
    private static Logger jamfLog             = Logger.getLogger(VPPAdminAccountHTMLResponse.class);

    public static final String TAB_DETAILS             = "TAB_DETAILS";
    public static final String TAB_NOT_LICENSES        = "TAB_NOT_LICENSES";

    public final static String SUB_TAB_MAC_APP            = "Mac Apps";
    public final static String SUB_TAB_MOBILE_APP         = "iOS Apps";
    public final static String SUB_TAB_EBOOK              = "eBooks";

    /**
     * Form field names. VPP_ADMIN_ACCOUNT_SITE is read both when saving and by the auto-register
     * AJAX check.
     */
    public static final String VPP_ADMIN_ACCOUNT_DISPLAY_NAME  = "VPP_ADMIN_ACCOUNT_DISPLAY_NAME";
    public static final String VPP_ADMIN_ACCOUNT_SITE          = "VPP_ADMIN_ACCOUNT_SITE";
    public static final String VPP_ADMIN_ACCOUNT_EXPIRATION    = "VPP_ADMIN_ACCOUNT_EXPIRATION";
    public static final String VPP_ADMIN_ACCOUNT_ORG           = "VPP_ADMIN_ACCOUNT_ORG";
    public static final String VPP_ADMIN_ACCOUNT_CONTACT       = "VPP_ADMIN_ACCOUNT_CONTACT";
    public static final String VPP_ADMIN_ACCOUNT_APPLE_ID      = "VPP_ADMIN_ACCOUNT_APPLE_ID";
    public static final String VPP_ADMIN_ACCOUNT_STORE_REGION  = "VPP_ADMIN_ACCOUNT_STORE_REGION";
    public static final String VPP_ADMIN_ACCOUNT_POPULATE_CATALOG  = "VPP_ADMIN_ACCOUNT_POPULATE_CATALOG";
    public static final String VPP_ADMIN_ACCOUNT_NOTIFY_DISASSOCIATION  = "VPP_ADMIN_ACCOUNT_NOTIFY_DISASSOCIATION";
    public static final String VPP_ADMIN_ACCOUNT_AUTO_REGISTER_USERS    = "VPP_ADMIN_ACCOUNT_AUTO_REGISTER_USERS";

    public static final String VPP_ADMIN_ACCOUNT_FILE_UPLOAD = "VPP_ADMIN_ACCOUNT_FILE_UPLOAD";

    public static final String AUTO_REGISTER_INVITATIONS = "AUTO_REGISTER_INVITATIONS";

    /**
     * Compared with equals against the ajaxAction sent by the page.
     */
    public static final String AJAX_ACTION_REVOKE_ALL_LICENSES  = "AJAX_ACTION_REVOKE_ALL_LICENSES ";
    public static final String AJAX_ACTION_UPDATE_APP_LICENSES  = "AJAX_ACTION_UPDATE_APP_LICENSES";
    public static final String AJAX_ACTION_RECLAIM_CLIENT_CONTEXT  = "AJAX_ACTION_RECLAIM_CLIENT_CONTEXT";
    public static final String AJAX_ACTION_CHECK_DISPLAY_AUTO_REGISTER   = "AJAX_ACTION_CHECK_DISPLAY_AUTO_REGISTER";

    public static final String VPP_SHOULD_DISPLAY_AUTO_REGISTRATION     = "VPP_SHOULD_DISPLAY_AUTO_REGISTRATION";

    /**
     * The typed view of targetObject. It stays null until castObject runs.
     */
    VPPAdminAccount vppAdminAccount = null;

    public VPPAdminAccountHTMLResponse()
    {
        respondToURI = "vppAdminAccounts.html";
        redirectParentURI = "vppAdminAccounts.html";
        includePageListObjects = "vpp/vppAdminAccounts.jsp";
        includePageCRUDForObject = "vpp/vppAdminAccount.jsp";
        targetObject = new VPPAdminAccount();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject()
    {
        vppAdminAccount = (VPPAdminAccount)targetObject;
    }

    @Override
    protected int prepareListView()
    {
        // Three headings, and each account contributes two display values: its purchased count and
        // its used count.
        listHeadings.add("Account Name");
        listHeadings.add("Total Purchased");
        listHeadings.add("Total in Use");

        for (VPPAdminAccount acct : VPPAdminAccountHelper.getVppAdminAccounts())
        {
            listObjects.add(acct);
            // Cleared first so that values from any earlier fill of the list are not kept ahead of
            // the new counts.
            acct.getDisplayFieldValues().clear();
            acct.getDisplayFieldValues().add(String.valueOf(VPPProgramLicenseHelper.getLicenseCountForVPPUserAccount(acct.getID())));
            acct.getDisplayFieldValues().add(String.valueOf(VPPProgramLicenseHelper.getUsedLicenseCountForVPPUserAccount(acct.getID())));
        }
        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }


    @Override
    protected int prepareObjectView()
    {
        // Until user migration has happened, the single-account view is refused with BAD_REQUEST.
        if (!UserMigrationHelper.hasUserMigrationOccurred())
        {
            return BAD_REQUEST;
        }

        Map<StoreSearchEntity, List<VPPProgramLicense>> licensesMap = VPPProgramLicenseHelper.getAllProgramLicensesByAdminAccountIdByType(vppAdminAccount.getID());
        request.setAttribute("licensesMap",  licensesMap);
        // Tab names follow the map's key iteration order. A null key holds licenses in the map but
        // gets no tab.
        List<String> tabs = new ArrayList<String>(licensesMap.keySet().size());
        for (StoreSearchEntity entity : licensesMap.keySet())
        {
            if (entity != null)
                tabs.add(entity.getDisplayName());
        }
        request.setAttribute("licensesMapTabs", tabs);

        request.setAttribute(VPP_SHOULD_DISPLAY_AUTO_REGISTRATION, VPPAdminAccountHelper.isAbleToAutoRegisterUsers(vppAdminAccount.getSite()));

        // An ID of -1 marks an account with no saved record, so invitations are looked up only for
        // saved accounts with auto-register on. Only invitations that also have auto-register on
        // are kept.
        if (vppAdminAccount.getID() != -1 && vppAdminAccount.isAutoRegisterManagedUsersToVPP())
        {
            List<VPPInvitation> autoRegisterInvitations = new ArrayList<VPPInvitation>();
            List<VPPInvitation> invitations = VPPInvitationHelper.getVppInvitationsByAdminId(vppAdminAccount.getID());
            for (VPPInvitation invitation : invitations)
            {
                if (invitation.isAutoRegisterManagedUsersToVPP())
                {
                    autoRegisterInvitations.add(invitation);
                }
            }
            request.setAttribute(AUTO_REGISTER_INVITATIONS, autoRegisterInvitations);
        }

        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest()
    {
        // Errors accumulate rather than returning early, so every invalid field is reported. Later
        // fields are still copied even when ok is already false.
        boolean ok = true;

        jamfLog.debug("Updating object from request...");

        vppAdminAccount.setName(request.getParameter(VPP_ADMIN_ACCOUNT_DISPLAY_NAME));
        if (StringUtils.isBlank(vppAdminAccount.getName()))
        {
            ok = false;
            addErrorToRequest(VPP_ADMIN_ACCOUNT_DISPLAY_NAME, "");
        }

        // A lookup ID of -1 means no account holds the token. For example, if account 7 submits a
        // token already stored on account 3, then 3 is not -1 and 3 is not 7, so Duplicate is
        // reported. Account 3 re-saving its own token passes.
        int existingAdminAccountWithToken = VPPAdminAccountHelper.getVppAdminAccountByToken(vppAdminAccount.getServiceToken()).getID();
        if (existingAdminAccountWithToken != -1 && vppAdminAccount.getID() != existingAdminAccountWithToken)
        {
            ok = false;
            addErrorToRequest(VPP_ADMIN_ACCOUNT_FILE_UPLOAD, "Duplicate");
        }

        // A blank token gives a second, separate error on the same upload field.
        if (StringUtils.isBlank(vppAdminAccount.getServiceToken()))
        {
            ok = false;
            addErrorToRequest(VPP_ADMIN_ACCOUNT_FILE_UPLOAD, "");
        }


        vppAdminAccount.setItunesStoreRegion(request.getParameter(VPP_ADMIN_ACCOUNT_STORE_REGION));
        vppAdminAccount.getPurchasingInfo().setContact(request.getParameter(VPP_ADMIN_ACCOUNT_CONTACT));
        vppAdminAccount.getPurchasingInfo().setOrgAppleID(request.getParameter(VPP_ADMIN_ACCOUNT_APPLE_ID));
        // These checkbox fields count as checked only when the parameter is present. A missing
        // parameter sets false.
        vppAdminAccount.setPopulateCatalogFromVppContent(request.getParameter(VPP_ADMIN_ACCOUNT_POPULATE_CATALOG) != null);
        vppAdminAccount.setNotifyDisassociation(request.getParameter(VPP_ADMIN_ACCOUNT_NOTIFY_DISASSOCIATION) != null);
        
        vppAdminAccount.setAutoRegisterManagedUsersToVPP(request.getParameter(VPP_ADMIN_ACCOUNT_AUTO_REGISTER_USERS)  != null);

        // The site can only be changed by full-access users when sites are enabled.
        // siteChangeAction records the change for performSaveComplete.
        if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS)
        {
            vppAdminAccount.setSiteForEdit(request.getParameter(VPP_ADMIN_ACCOUNT_SITE));
            siteChangeAction = new SiteChangeAction(vppAdminAccount);
        }

        return ok;
    }

    @Override
    public void performSaveComplete(boolean success)
    {
        // Site dependencies are processed only after a successful save. When sites were both added
        // and removed, only the SiteAdded trigger runs, because of the else-if.
        if (success && SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS )
        {
            if (siteChangeAction.getSitesAdded().size() > 0)
            {
                vppAdminAccount.getSiteDependencies().processSiteDependencies(null, siteChangeAction, SiteDependency.SiteDependencyTrigger.SiteAdded);
            }
            else if (siteChangeAction.getSitesRemoved().size() > 0)
            {
                vppAdminAccount.getSiteDependencies().processSiteDependencies(null, siteChangeAction, SiteDependency.SiteDependencyTrigger.SiteRemoved);
            }
        }
    }


    @Override
    protected int respondToCustomAction()
    {
        // "Test" redirects to the test page with the account ID and o=r. Every action, matched or
        // not, returns REDIRECT_ALREADY_SENT.
        if (userAction.equals("Test"))
        {
            try
            {
                response.sendRedirect("vppAdminAccountTest.html?"
                        + "id" + "=" + targetObject.getID() + "&"
                        + "o" + "=" + "r" );
            }catch(Exception e) {}
        }
        return REDIRECT_ALREADY_SENT;
    }

    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root)
    {
        // Each handled action returns 0, and the revoke and update branches report their boolean
        // result in a "status" element.
        if (ajaxAction.equals(AJAX_ACTION_REVOKE_ALL_LICENSES))
        {
            boolean status = VPPLicenseHelper.revokeAll(vppAdminAccount);
            XMLUtils.addElementToDocument(xmldoc, root, "status", String.valueOf(status));
            return 0;
        }
        if (ajaxAction.equals(AJAX_ACTION_UPDATE_APP_LICENSES))
        {
            // adamID must parse as a long, or NumberFormatException is thrown.
            long adamId = Long.parseLong(request.getParameter("adamID"));
            boolean status = VPPProgramLicenseHelper.updateLicensesForApp(vppAdminAccount, adamId);
            XMLUtils.addElementToDocument(xmldoc, root, "status", String.valueOf(status));
            return 0;
        }
        if (ajaxAction.equals(AJAX_ACTION_CHECK_DISPLAY_AUTO_REGISTER))
        {
            // When sites are not enabled, no element is written, but the request still returns 0.
            if (SiteHelper.isSiteAware())
            {
                Site site = SiteHelper.getSiteByIDNoSite(request.getParameter(VPP_ADMIN_ACCOUNT_SITE));
                XMLUtils.addElementToDocument(xmldoc, root, "displayAutoRegister", String.valueOf(VPPAdminAccountHelper.isAbleToAutoRegisterUsers(site)));
            }
            return 0;
        }
        if (ajaxAction.equals(AJAX_ACTION_RECLAIM_CLIENT_CONTEXT))
        {
            // The service helper is shut down whether or not setting the client config succeeded.
            // Failure maps to INTERNAL_SERVER_ERROR.
            VppServiceHelper vsh = new VppServiceHelper(vppAdminAccount);
            boolean success = vsh.setClientConfig();
            vsh.shutdown();
            return (success)? 0 : INTERNAL_SERVER_ERROR;
        }
        // Any unrecognized action is answered with BAD_REQUEST.
        return BAD_REQUEST;
    }

    @Override
    public boolean isCloneable()
    {
        // Cloning is turned off for admin accounts.
        return false;
    }
}
