/*
 * Serves the VPP assignment pages. It builds the list view of assignments, prepares the edit form
 * with license choices for the chosen admin account, and reads the submitted form back into one
 * VppAssignment. vppAssignment starts as null, so castObject has to run before the other methods
 * read or write it. Saving an existing assignment goes through a confirmation step that shows the
 * scope changes before they are accepted.
 */
package com.pelreren.jss.objects.volumepurchaseprogramassignments;

import com.pelreren.jss.frontend.DeployableObjectHTMLResponse;
import com.pelreren.jss.frontend.DeploymentScopeDelta;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteChangeAction;
import com.pelreren.jss.objects.site.SiteDependency;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.store.StoreSearchEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class VppAssignmentHTMLResponse extends DeployableObjectHTMLResponse<VppAssignment> {

    private static Logger jamfLog = Logger.getLogger(VppAssignmentHTMLResponse.class);

    private VppAssignment vppAssignment = null;

    public static final String TAB_OPTIONS = "TAB_OPTIONS";
    public static final String TAB_SCOPE = "TAB_SCOPE";
    public static final String SIDE_TAB_GENERAL = "General";
    public static final String FIELD_NAME = "FIELD_NAME";
    public static final String FIELD_VPP_ADMIN_ACCOUNT_ID = "FIELD_VPP_ADMIN_ACCOUNT_ID";
    public static final String SIDE_TAB_APPS = "Apps";
    public static final String SUB_TAB_MAC_APP = "Mac Apps";
    public static final String SUB_TAB_MOBILE_APP = "iOS Apps";
    public static final String SIDE_TAB_EBOOKS = "eBooks";
    public static final String FIELD_EBOOK_WARNING = "FIELD_EBOOK_WARNING";

    public static final String VPP_ENABLED = "VPP_ENABLED";

    public VppAssignmentHTMLResponse() {
        super();
        this.respondToURI = "volumePurchaseProgramAssignments.html";
        this.redirectParentURI = "volumePurchaseProgramAssignments.html";
        this.includePageCRUDForObject = "vpp/vppAssignment.jsp";
        this.includePageListObjects = "vpp/vppAssignment.jsp";
        this.parentTabURI = "users.html";
        this.targetObject = new VppAssignment();
    }

    @Override
    protected void castObject() {
        vppAssignment = (VppAssignment) targetObject;
    }

    @Override
    protected int prepareListView() {
        // if no admin accounts are setup don't display existing vpp assignments
        if (VPPAdminAccountHelper.isAdminAccountConfigured()) {
            // There is one column for the name and one for the account; each row's display values
            // are cleared and set to just the admin account name.
            listHeadings.add("Name");
            listHeadings.add("VPP Account");
            for (VppAssignment va : VppAssignmentHelper.getAllVppAssignments()) {
                // Assignments whose admin account lookup returns null are left out of the list.
                VPPAdminAccount adminAccount = VPPAdminAccountHelper.getVppAdminAccount(va.getVppAdminAccountId());
                if (adminAccount != null) {
                    String adminAccountName = adminAccount == null ? "" : adminAccount.getName();
                    va.getDisplayFieldValues().clear();
                    va.getDisplayFieldValues().add(adminAccountName);
                    listObjects.add(va);
                }
            }
            return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
        }
        // With no admin account configured, the page gets VPP_ENABLED set to false and the plain
        // list include.
        request.setAttribute(VPP_ENABLED, false);
        return INCLUDE_PAGE_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView() {

        Site currentSite = SiteHelper.getSiteByID(user.getCurrentSiteID());

        // A new assignment gets a default admin account: the first one whose site equals the
        // current site, or simply the first one if there is no current site. If none matches, the
        // id stays -1.
        if (vppAssignment.getVppAdminAccountId() == -1) {
            for (VPPAdminAccount a : VPPAdminAccountHelper.getVppAdminAccounts()) {
                if (currentSite == null || currentSite.equals(a.getSite())) {
                    vppAssignment.setVppAdminAccountId(a.getID());
                    break;
                }
            }
        }

        // Licenses are grouped by store type, and the mobile list merges the iPhone and iPad
        // entries. The adam ids of items in the catalog for the current site are passed to each
        // bean builder.
        Map<StoreSearchEntity, List<VPPProgramLicense>> licensesByType = VPPProgramLicenseHelper.getProgramLicensesByAdminAccountIdByType(vppAssignment.getVppAdminAccountId());
        Set<Long> adamIds = VPPProgramLicenseHelper.adamIdsFromItemsInJssCatalog(currentSite);

        request.setAttribute("mobileLicenses", VppAssignmentHelper.displayBeansForType(vppAssignment, licensesByType, adamIds, StoreSearchEntity.iPhoneApp, StoreSearchEntity.iPadApp));
        request.setAttribute("macLicenses", VppAssignmentHelper.displayBeansForType(vppAssignment, licensesByType, adamIds, StoreSearchEntity.MacApp));
        request.setAttribute("ebookLicenses", VppAssignmentHelper.displayBeansForType(vppAssignment, licensesByType, adamIds, StoreSearchEntity.EBook));
        request.setAttribute("ACTION_DELETE_WARNING", "This deletion will also revoke all licenses currently assigned.");

        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        boolean ok = true;
        jamfLog.debug("Updating object from request...");

        vppAssignment.setName(request.getParameter(FIELD_NAME));
        // A blank name and an admin account id below 1 are each recorded as field errors, but
        // parsing goes on, so all errors are reported together.
        if (StringUtils.isBlank(vppAssignment.getName())) {
            ok = false;
            addErrorToRequest(FIELD_NAME, "");
        }

        vppAssignment.setVppAdminAccountId(Integer.valueOf(request.getParameter(FIELD_VPP_ADMIN_ACCOUNT_ID)));
        if (vppAssignment.getVppAdminAccountId() < 1) {
            ok = false;
            addErrorToRequest(FIELD_VPP_ADMIN_ACCOUNT_ID, "");

        }

        // Each list is built from scratch, so a missing parameter clears that category on the
        // assignment.
        List<Long> mobileApps = new ArrayList<Long>();
        List<Long> osxApps = new ArrayList<Long>();
        List<Long> ebooks = new ArrayList<Long>();
        if (request.getParameterValues("mobileApp") != null) {
            for (String s : request.getParameterValues("mobileApp")) {
                mobileApps.add(Long.parseLong(s));
            }
        }
        if (request.getParameterValues("macApp") != null) {
            for (String s : request.getParameterValues("macApp")) {
                osxApps.add(Long.parseLong(s));
            }
        }
        if (request.getParameterValues("ebook") != null) {
            for (String s : request.getParameterValues("ebook")) {
                ebooks.add(Long.parseLong(s));
            }
        }

        vppAssignment.setMobileDeviceAppAdamIds(mobileApps);
        vppAssignment.setOsxAppAdamIds(osxApps);
        vppAssignment.setEbookAdamIds(ebooks);

        // filter the scope targets by site
        this.siteChangeAction = new SiteChangeAction(vppAssignment);
        // Runs the SiteRefresh dependencies with no user; VppAssignment registers its site filter
        // for its targets under that trigger.
        vppAssignment.getSiteDependencies().processSiteDependencies(null,
                siteChangeAction, SiteDependency.SiteDependencyTrigger.SiteRefresh);

        // if this is an existing object check out scoping changes
        if (userAction.equals("Save") && vppAssignment.getID() != -1) {
            // Applies only to Save on an existing object. Unless FIELD_CONFIRM_SUBMIT parses as
            // true, any scope deltas are put on the request and false is returned so the page can
            // ask for confirmation. Resubmitting with the flag skips this check.
            String confirmed = request.getParameter("FIELD_CONFIRM_SUBMIT");
            if (confirmed == null || !Boolean.parseBoolean(confirmed)) {
                List<DeploymentScopeDelta<CRUDObject>> deltas = vppAssignment.getDeploymentScopeDelta();
                if (deltas.size() > 0) {
                    request.setAttribute("deltas", deltas);
                    return false;
                }
            }
        }
        return ok;
    }

    @Override
    public VppAssignment getDeployableObject() {
        return vppAssignment;
    }

    @Override
    public boolean isCreateable() {
        // Creating needs the create privilege and at least one admin account in the user's current
        // site; a new VppAssignment supplies the privilege name set in its init.
        return (
                user.isPrivileged(new VppAssignment().getPrivilegeCreate())
                && VPPAdminAccountHelper.getVppAdminAccountsBySite(SiteHelper.getSiteByID(user.getCurrentSiteID())).size() > 0
                );
    }
}
