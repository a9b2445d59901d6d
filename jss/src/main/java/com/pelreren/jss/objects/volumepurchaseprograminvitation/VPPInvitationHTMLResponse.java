/*
 * Backs the web page for creating, viewing, editing and listing invitations that are tied to an
 * admin account. The page framework calls these hooks. The list view builds one row per
 * invitation, showing an accepted percentage and the account name. The edit path reads and
 * validates form fields into the shared invitation field, which castObject keeps in step with
 * targetObject. Custom actions either redirect to the usage page or resend the invitation. Saving
 * an existing invitation whose scope changed stops once, so the user can confirm the deployment
 * deltas.
 */
package com.pelreren.jss.objects.volumepurchaseprograminvitation;

import com.pelreren.jss.frontend.DeployableObjectHTMLResponse;
import com.pelreren.jss.frontend.DeploymentScopeDelta;
import com.pelreren.jss.frontend.HTMLHref;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.site.SiteChangeAction;
import com.pelreren.jss.objects.site.SiteDependency;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class VPPInvitationHTMLResponse extends DeployableObjectHTMLResponse<VPPInvitation>
{
    /**
     * Debug logging for request parsing.
     */
    private static Logger jamfLog = Logger.getLogger(VPPInvitationHTMLResponse.class);

    /**
     * Tab and button labels; the Usage label doubles as the action name that respondToCustomAction
     * matches.
     */
    public static final String TAB_OPTIONS = "Options";
    public static final String TAB_SCOPE = "Scope";
    public static final String TAB_USAGE = "Usage";

    /**
     * Request parameter names read by readObjectChangesFromRequest and used as keys for field
     * errors.
     */
    public static final String FIELD_NAME = "FIELD_NAME";

    public static final String FIELD_VPP_ADMIN_ACCOUNT_ID = "FIELD_VPP_ADMIN_ACCOUNT_ID";

    public static final String FIELD_MESSAGE = "FIELD_MESSAGE";

    public static final String FIELD_INVITE_METHOD = "FIELD_INVITE_METHOD";

    public static final String FIELD_SUBJECT = "FIELD_SUBJECT";

    public static final String FIELD_SEND_FROM = "FIELD_SEND_FROM";

    public static final String FIELD_SEND_FROM_DISPLAY = "FIELD_SEND_FROM_DISPLAY";

    public static final String FIELD_LOGIN_REQUIRED = "FIELD_LOGIN_REQUIRED";

    public static final String FIELD_VPP_ADMIN_ACCOUNT_AUTO_REGISTER_USERS = "FIELD_VPP_ADMIN_ACCOUNT_AUTO_REGISTER_USERS";

    /**
     * Request attribute set to false when no admin account is configured, so the list page can
     * show that state.
     */
    public static final String VPP_ENABLED = "VPP_ENABLED";

    /**
     * Typed view of targetObject; castObject and initializeCreateObject keep both pointing at the
     * same object.
     */
    VPPInvitation invitation;

    public VPPInvitationHTMLResponse()
    {
        // The list page and the CRUD page use the same JSP include.
        targetObject = new VPPInvitation();

        respondToURI = "volumePurchaseProgramInvitations.html";

        redirectParentURI = "volumePurchaseProgramInvitations.html";

        includePageCRUDForObject = "vpp/vppInvitation.jsp";

        includePageListObjects = "vpp/vppInvitation.jsp";

        parentTabURI = "users.html";        

    }

    @Override
    protected void castObject()
    {
        // Needed before any hook that reads the invitation field, since the framework fills
        // targetObject.
        invitation = (VPPInvitation) targetObject;
    }

    @Override
    protected int initializeCreateObject()
    {

        // Defaults a new invitation to the first account returned. This requires that at least one
        // account exists, because get(0) on an empty list throws.
        VPPAdminAccount vppAdminAccount = VPPAdminAccountHelper.getVppAdminAccounts().get(0);

        invitation = new VPPInvitation();

        invitation.setVppAdminAccount(vppAdminAccount);

        // Reassigned so the superclass works on this prepared object rather than the one made in
        // the constructor.
        targetObject = invitation;

       return super.initializeCreateObject();
    }

    @Override
    protected int prepareListView()
    {
        // Without a configured account, no rows are built and the non-standard list include is
        // returned.
        if(VPPAdminAccountHelper.isAdminAccountConfigured())
        {

            List<VPPInvitation> invitations = VPPInvitationHelper.getAllInvitations();

            // Add the headings we need
            listHeadings.add("Name");
            listHeadings.add("Accepted");
            listHeadings.add("Account");

            listObjects.clear();

            for(VPPInvitation invitation : invitations)
            {

                listObjects.add(invitation);

                // Cleared before refilling so repeated list builds don't stack values on the same
                // object.
                invitation.getDisplayFieldValues().clear();

                // Calculate percent accepted
                List<VPPInvitationUsage> invites = VPPInvitationUsageHelper.getInvitationsForInvitation(invitation);

                // Associated usages count toward both accepted and total. Other usages count
                // toward total only when valid. Invalid unassociated usages are ignored. Example:
                // 3 associated, 1 valid pending and 2 invalid give total 4 and 75%.
                int accepted = 0;
                int total = 0;
                for(VPPInvitationUsage usage : invites)
                {
                    if(usage.getLastAction().isAssociated())
                    {
                        accepted += 1;
                        total += 1;
                    }                        
                    else if(usage.isValid())
                    {
                        total += 1;
                    }                        
                }

                // Double arithmetic avoids integer truncation. A zero total yields 0 instead of
                // dividing by zero.
                double percent = accepted;
                if(total > 0)
                {
                    percent /= total;
                    percent *= 100.0;
                }
                else
                {
                    percent = 0;
                }

                // Add the link to the usages
                HTMLHref href = new HTMLHref(new VPPInvitationUsageHTMLResponse().getRespondToURI() + "?invite=" + invitation.getID(), new DecimalFormat("0").format(percent) + "%");
                invitation.getDisplayFieldValues().add(href);

                // An empty string keeps the Account column aligned when no admin account is set.
                String adminAccountName = "";

                if(invitation.getVppAdminAccount() != null)
                {
                    adminAccountName = invitation.getVppAdminAccount().getName();
                }

                // Add the VPP Admin account
                invitation.getDisplayFieldValues().add(adminAccountName);

            }

            return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
        }
        else
        {
            request.setAttribute(VPP_ENABLED, false);

            return INCLUDE_PAGE_LIST_OBJECTS;
        }
    }

    @Override
    protected int prepareObjectView()
    {

        // Extra buttons only appear in read mode. Resend needs update privilege on this
        // invitation.
        if(operation == 'r')
        {
            request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", TAB_USAGE);

            if(user.isPrivileged(invitation.getPrivilegeUpdate()))
            {
                request.setAttribute("ACTION_ALTERNATIVE_ACTION_SECOND_BUTTON", "Resend");
            }
        }

        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected int respondToCustomAction()
    {
        if(userAction.equals(TAB_USAGE))
        {
            try
            {
                response.sendRedirect(new VPPInvitationUsageHTMLResponse().getRespondToURI() + "?invite=" + invitation.getID());
                // Returns a redirect status so the framework does not also render the CRUD page.
                return HttpServletResponse.SC_TEMPORARY_REDIRECT;
            }
            catch(IOException e)
            {
                // If the redirect fails, the read page is shown again instead.
                e.printStackTrace();
                return INCLUDE_PAGE_CRUD_FOR_OBJECT;
            }
            
        }
        else if(userAction.equals("Resend") && user.isPrivileged(invitation.getPrivilegeUpdate()))
        {

            VPPInvitationHelper.sendInvitations(invitation, null, true);

            // Restores the Usage button after resending, since prepareObjectView's attributes may
            // not apply on this path.
            request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", TAB_USAGE);

        }

        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest()
    {
        // Every check runs and records its own field error, so the user sees all problems at once
        // rather than the first.
        boolean ok = true;

        jamfLog.debug("Updating object from request...");
        
        invitation.setName(request.getParameter(FIELD_NAME));

        if(StringUtils.isBlank(invitation.getName()))
        {
            ok = false;
            addErrorToRequest(FIELD_NAME, "");
        }

        // Runs before the method switch, so the AUTO_REGISTER case below overrides whatever
        // auto-register flag this sets from the account or checkbox.
        ok &= readVppAdminAccountId();

        invitation.setMessage(request.getParameter(FIELD_MESSAGE));

        if(StringUtils.isBlank(invitation.getMessage()))
        {
            ok = false;
            addErrorToRequest(FIELD_MESSAGE, "");
        }

        // Checkbox semantics: the parameter is absent when unchecked.
        invitation.setLoginRequired(request.getParameter(FIELD_LOGIN_REQUIRED) != null);

        // Parses the submitted method ID. A missing or non-numeric value throws
        // NumberFormatException, not a field error.
        invitation.setMethod(VPPInvitation.InvitationMethod.getById(Integer.valueOf(request.getParameter(FIELD_INVITE_METHOD))));

        switch(invitation.getMethod())
        {
            // Only the email method requires subject, sender address and sender display name.
            case EMAIL:
                invitation.setSubject(request.getParameter(FIELD_SUBJECT));
                invitation.setSendFrom(request.getParameter(FIELD_SEND_FROM));
                invitation.setSendFromDisplay(request.getParameter(FIELD_SEND_FROM_DISPLAY));

                if(StringUtils.isBlank(invitation.getSubject()))
                {
                    ok = false;
                    addErrorToRequest(FIELD_SUBJECT, "");
                }

                if(StringUtils.isBlank(invitation.getSendFrom()))
                {
                    ok = false;
                    addErrorToRequest(FIELD_SEND_FROM, "");
                }

                if(StringUtils.isBlank(invitation.getSendFromDisplay()))
                {
                    ok = false;
                    addErrorToRequest(FIELD_SEND_FROM_DISPLAY, "");
                }

                break;
            case AUTO_REGISTER:
                invitation.setAutoRegisterManagedUsersToVPP(true);
                break;
        }

        // Site dependencies are refreshed before the scope delta is computed below.
        siteChangeAction = new SiteChangeAction(invitation);
        invitation.getSiteDependencies().processSiteDependencies(null, siteChangeAction, SiteDependency.SiteDependencyTrigger.SiteRefresh);

        // Applies only to saving an existing object. New objects have ID -1 and skip confirmation.
        if(userAction.equals("Save") && invitation.getID() != -1)
        {

            String confirmed = request.getParameter("FIELD_CONFIRM_SUBMIT");
            if(confirmed != null && Boolean.parseBoolean(confirmed))
            {
                //The user has already confirmed and scopes changed
            }
            else
            {
                List<DeploymentScopeDelta<CRUDObject>> deltas = invitation.getDeploymentScopeDelta();
                // Returns false even when every field is valid, stashing the deltas for the page
                // to show. A resubmission with the confirm flag set to true then passes through.
                if(deltas.size() > 0)
                {
                    request.setAttribute("deltas", deltas);

                    return false;
                }  
            }
        }

        return ok;
    }

    /**
     * Reads the chosen account ID, derives the auto-register flag and assigns the edit site from
     * that account. Returns false when the ID is below 1.
     */
    private boolean readVppAdminAccountId()
    {
        boolean ok = true;

        int vppAdminAccountId = Integer.valueOf(request.getParameter(FIELD_VPP_ADMIN_ACCOUNT_ID));

        // Captured before the setter so a change of account can be detected.
        int currentVppAdminAccountId = invitation.getVppAdminAccountID();

        invitation.setVppAdminAccountID(vppAdminAccountId);

        // If the account ID changed, use the account's setting
        if(currentVppAdminAccountId != invitation.getVppAdminAccountID() && invitation.getVppAdminAccountID() >= 1)
        {
            invitation.setAutoRegisterManagedUsersToVPP(invitation.getVppAdminAccount().isAutoRegisterManagedUsersToVPP());
        }
        // If the account ID didn't change, read the value from the request
        else
        {
            invitation.setAutoRegisterManagedUsersToVPP(request.getParameter(FIELD_VPP_ADMIN_ACCOUNT_AUTO_REGISTER_USERS) != null);
        }

        if(invitation.getVppAdminAccountID() < 1)
        {
            ok = false;

            addErrorToRequest(FIELD_VPP_ADMIN_ACCOUNT_ID, "");
        }
        else
        {
            // The invitation's site follows its admin account's site.
            invitation.setSiteForEdit(invitation.getVppAdminAccount().getSite().getID());
        }

        return ok;
    }

    @Override
    public boolean isCreateable()
    {
        // Creation needs three things: at least one available invitation method, the create
        // privilege (checked against a fresh instance) and at least one admin account in the
        // user's current site.
        return VPPInvitation.InvitationMethod.isAnyInvitationMethodAvailable(invitation) && user.isPrivileged((new VPPInvitation()).getPrivilegeCreate()) && VPPAdminAccountHelper.getVppAdminAccountsBySite(SiteHelper.getSiteByID(user.getCurrentSiteID())).size() > 0;
    }

    public static InputField.SelectOptions getInvitationMethodSelectOptions(VPPInvitation invitation)
    {
        // Only methods available for this invitation are offered, in enum declaration order, keyed
        // by method ID.
        InputField.SelectOptions options = new InputField.SelectOptions();

        for(VPPInvitation.InvitationMethod method : VPPInvitation.InvitationMethod.values() )
        {
            if(method.isInvitationMethodAvailable(invitation))
            {
                options.addOption( method.getId(), method.getDescription() );
            }
        }

        return options;
    }

    @Override
    public CRUDObject getExampleTargetObject()
    {
        return new VPPInvitationUsage();
    }

    @Override
    public VPPInvitation getDeployableObject()
    {
        return invitation;
    }
}
