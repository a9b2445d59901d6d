/*
 * Serves the web page for network integration settings, covering both the list of integrations and
 * the create, edit and clone form. init fixes the page URIs and a blank target object, and
 * castObject copies targetObject into the typed networkIntegration field that the view and read
 * methods use. prepareListView, isCreateable and isCloneable keep at most one integration per
 * site: site-scoped users are sent to their existing one, and creating or cloning is offered only
 * while a site is still free. readObjectChangesFromRequest checks the site first, then reads the
 * type-specific fields, collecting errors rather than stopping at the first. performSaveComplete
 * calls refresh on a new helper after each save.
 */
package com.pelreren.jss.objects.networkintegration;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;

import org.apache.log4j.Logger;

public class NetworkIntegrationHTMLResponse extends HTMLResponse<NetworkIntegration>
{

    private static final Logger jamfLog = Logger.getLogger(NetworkIntegrationHTMLResponse.class);

    /**
     * Request parameter names read by readObjectChangesFromRequest, so the form must post its
     * fields under exactly these names.
     */
    public static final String FIELD_NETWORK_INTEGRATION_NAME = "FIELD_NETWORK_INTEGRATION_NAME";
    public static final String FIELD_NETWORK_INTEGRATION_TYPE = "FIELD_NETWORK_INTEGRATION_TYPE";
    public static final String FIELD_SITE = "FIELD_SITE";
    public static final String FIELD_SERVICE_URL = "FIELD_SERVICE_URL";
    public static final String FIELD_COMPUTER_COMPLIANCE = "FIELD_COMPUTER_COMPLIANCE";
    public static final String FIELD_COMPUTER_FAILURE_REASON = "FIELD_COMPUTER_FAILURE_REASON";
    public static final String FIELD_COMPUTER_REMEDIATION = "FIELD_COMPUTER_REMEDIATION";
    public static final String FIELD_MOBILE_DEVICE_COMPLIANCE = "FIELD_MOBILE_DEVICE_COMPLIANCE";
    public static final String FIELD_MOBILE_DEVICE_FAILURE_REASON = "FIELD_MOBILE_DEVICE_FAILURE_REASON";
    public static final String FIELD_MOBILE_DEVICE_REMEDIATION = "FIELD_MOBILE_DEVICE_REMEDIATION";
    public static final String FIELD_COMPUTER_PASSCODE = "FIELD_COMPUTER_PASSCODE";
    public static final String FIELD_COMPUTER_PASSCODE_TYPE = "FIELD_COMPUTER_PASSCODE_TYPE";

    /**
     * Typed view of targetObject; it stays null until castObject runs and is replaced whenever
     * targetObject is.
     */
    private NetworkIntegration networkIntegration = null;

    public NetworkIntegrationHTMLResponse()
    {
        init();
    }

    private void init()
    {
        this.respondToURI = "networkIntegration.html";
        this.redirectParentURI = "view/settings/network";
        this.includePageListObjects = "";
        this.includePageCRUDForObject = "networkIntegration.jsp";
        this.targetObject = new NetworkIntegration();
        this.parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject()
    {
        this.networkIntegration = (NetworkIntegration)this.targetObject;
    }

    @Override
    protected int prepareListView()
    {
        // A site ID of -1 means the user has no current site; the checks in this class treat that
        // as a global user.
        int siteId = user.getCurrentSiteID();
        if (siteId != -1) {
            // site users should get the edit page when they visit the list page
            NetworkIntegration ni = NetworkIntegrationHelper.getNetworkIntegrationBySite(siteId);
            if (ni != null) {
                this.targetObject = ni;
                // The response is already sent at this point, so the method returns before any
                // list headings or objects are added.
                redirectRequestToRead();
                return REDIRECT_ALREADY_SENT;
            }
        }

        // Reached by global users, and by site users whose site has no integration yet.
        listHeadings.add("Name");
        listObjects.addAll(NetworkIntegrationHelper.getNetworkIntegrations());

        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    @Override
    public boolean isCreateable()
    {
        // Only narrows the base class result; if the base class refuses creation, no lookup is
        // made.
        boolean createable = super.isCreateable();
        if (createable) {
            int siteId = user.getCurrentSiteID();
            if (siteId == -1) {
                // global admins can have multiple network integrations, but only one per site
                createable = !NetworkIntegrationHelper.getAvailableSites().isEmpty();
            } else {
                // site-scoped admins can have only 1 network integration for their site
                createable = (NetworkIntegrationHelper.getNetworkIntegrationBySite(siteId) == null);
            }
        } 
        // Example: a global admin on a server where every site already has an integration gets an
        // empty available-site list, so creation is refused.
        return createable;
    }

    @Override
    public boolean isCloneable()
    {
        // Same rule as isCreateable, except that site-scoped users can never clone, because a
        // clone would be a second integration for their site.
        boolean cloneable = super.isCloneable();
        if (cloneable) {
            int siteId = user.getCurrentSiteID();
            if (siteId == -1) {
                // global admins can have multiple network integrations, but only one per site
                cloneable = !NetworkIntegrationHelper.getAvailableSites().isEmpty();
            } else {
                // site-scoped admins can have only 1 network integration for their site (disable clone)
                cloneable = false;
            }
        } 
        return cloneable;
    }


    @Override
    public void performSaveComplete(boolean success)
    {
        // The success flag is ignored, so refresh also runs after a failed save.
        NetworkIntegrationHelper helper = new NetworkIntegrationHelper();
        helper.refresh();
    }

    @Override
    protected int prepareObjectView()
    {
        Site site = currentSite;
        InputField.SelectOptions siteOptions = NetworkIntegrationHelper.getSitesAsSelectOptions(this.networkIntegration);
        // Stays -1 when there are no site options or when the first option's value is not an
        // integer.
        int firstSiteId = -1;
        if (siteOptions.getOptions().size() > 0) {
            try {
                firstSiteId = Integer.parseInt(siteOptions.getOptions().get(0).getValue());
            }
            catch (Exception e) {
            }
        }
        boolean foundCurrent = false;
        // Option values are compared as strings against the site ID in decimal, so site 5 matches
        // the option "5".
        for (InputField.SelectOption opt : siteOptions.getOptions()) {
            if (opt.getValue().equals(""+this.networkIntegration.getSite().getID())) {
                foundCurrent = true;
                break;
            }
        }
        // When the integration's site is not offered, for example a new object, the first offered
        // site is selected instead, so the form shows a valid choice.
        if (!foundCurrent) {
            this.networkIntegration.setSiteForEdit(firstSiteId);
        }
        // Read again after the possible change above, so the compliance searches listed below
        // belong to the site shown in the form.
        site = this.networkIntegration.getSite();
        request.setAttribute("sites", siteOptions);
        request.setAttribute("types", NetworkIntegrationHelper.getTypeOptions());
        request.setAttribute("computerPasscodeTypes", NetworkIntegrationHelper.getComputerPasscodeTypeOptions());
        request.setAttribute("computerComplianceSearches", NetworkIntegrationHelper.getComputerComplianceSearches(site));
        request.setAttribute("mobileDeviceComplianceSearches", NetworkIntegrationHelper.getMobileDeviceComplianceSearches(site));

        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest()
    {
        // Field errors clear this flag but do not stop the method, so every invalid field gets its
        // own error in one pass; only the site checks return early.
        boolean success = true;


        // get site first; it is needed for the validation below
        String siteIdStr = request.getParameter(FIELD_SITE);
        // -2 marks "not parsed", separate from -1 (no site). A parameter that is present but not
        // numeric, such as "", keeps -2 and fails below; a missing parameter also keeps -2 but
        // goes on to the lookup.
        int siteId = -2;
        try {
            siteId = Integer.parseInt(siteIdStr);
        }
        catch (Exception e) {
        }
        if (siteIdStr != null && siteId == -2) {
            jamfLog.error("no sites available for NetworkIntegration create. shouldn't " +
                    "be here under normal use");
            addErrorToRequest(FIELD_SITE, "");
            return false;
        }
        NetworkIntegration existingForSite = NetworkIntegrationHelper.getNetworkIntegrationBySite(siteId);
        // Comparing IDs lets an integration be saved again for its own site while blocking a
        // second integration for that site.
        if (existingForSite != null && existingForSite.getID() != this.networkIntegration.getID()) {
            addErrorToRequest(FIELD_SITE, "Network Integration setting already exists for this site");
            jamfLog.error("Cannot create another Network Integration for site "+siteId);
            return false;
        }
        // The site from the request is applied only for full-access users on a site-aware server;
        // otherwise the integration's existing site is used for the cross-site search checks below.
        if(SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS)
        {
            jamfLog.debug("Setting SiteID to :"+request.getParameter(FIELD_SITE));
            this.networkIntegration.setSiteForEdit(request.getParameter(FIELD_SITE));
            jamfLog.debug("SiteID:"+this.networkIntegration.getSite().getID());
        }
        Site siteForEdit = this.networkIntegration.getSite();
        // The type must be a valid integer; unlike the other numeric fields, a parse failure here
        // is not caught.
        int type = Integer.parseInt(request.getParameter(FIELD_NETWORK_INTEGRATION_TYPE));
        this.networkIntegration.setNetworkIntegrationType(NetworkIntegrationType.getByTypeId(type));

        // Only CiscoISE reads the remaining fields; for any other type, only the site and type are
        // changed.
        if (this.networkIntegration.getNetworkIntegrationType() == NetworkIntegrationType.CiscoISE) {
            String name = request.getParameter(FIELD_NETWORK_INTEGRATION_NAME);
            if (name != null && !name.isEmpty()) {
                this.networkIntegration.setName(name);
            } else {
                success = false;
                addErrorToRequest(FIELD_NETWORK_INTEGRATION_NAME, "");
            }

            String computerFailureReason = request.getParameter(FIELD_COMPUTER_FAILURE_REASON);
            String computerRemediation = request.getParameter(FIELD_COMPUTER_REMEDIATION);
            // -1 means no search. If parsing fails, the ID stays -1 and the error is only logged,
            // so the site check below is skipped.
            int computerSavedSearchId = -1;
            String computerSavedSearchIdStr = request.getParameter(FIELD_COMPUTER_COMPLIANCE);
            if (computerSavedSearchIdStr != null && !computerSavedSearchIdStr.isEmpty()) {
                try {
                    computerSavedSearchId = Integer.parseInt(computerSavedSearchIdStr);
                }
                catch (NumberFormatException e) {
                    jamfLog.error("Could not parse computer compliance search id", e);
                }
            } else {
                success = false;
                addErrorToRequest(FIELD_COMPUTER_COMPLIANCE, "");
            }
            // Checked only when a search was chosen and the integration has a real site. Example:
            // search 12 is rejected when it is not among the site's advanced computer search IDs.
            if (computerSavedSearchId != -1 && siteForEdit != null && siteForEdit.getID() != -1 && !siteForEdit.getIDsForType(ObjectConstants.TYPE_ADVANCED_COMPUTER_SEARCH).contains(computerSavedSearchId)) {
            	success = false;
            	addErrorToRequest(FIELD_COMPUTER_COMPLIANCE, "Cannot use a search from another Site");
            }
            // Built and set even when the checks above failed, so the object always holds what was
            // submitted.
            NetworkIntegration.NetworkIntegrationCompliance computerCompliance = new NetworkIntegration.NetworkIntegrationCompliance();
            computerCompliance.setFailureReason(computerFailureReason);
            computerCompliance.setRemediation(computerRemediation);
            computerCompliance.setSavedSearchId(computerSavedSearchId);
            this.networkIntegration.setComputerCompliance(computerCompliance);

            String mobileDeviceFailureReason = request.getParameter(FIELD_MOBILE_DEVICE_FAILURE_REASON);
            String mobileDeviceRemediation = request.getParameter(FIELD_MOBILE_DEVICE_REMEDIATION);
            int mobileDeviceSavedSearchId = -1;
            String mobileDeviceSavedSearchIdStr = request.getParameter(FIELD_MOBILE_DEVICE_COMPLIANCE);
            if (mobileDeviceSavedSearchIdStr != null && !mobileDeviceSavedSearchIdStr.isEmpty()) {
                try {
                    mobileDeviceSavedSearchId = Integer.parseInt(mobileDeviceSavedSearchIdStr);
                }
                catch (NumberFormatException e) {
                    jamfLog.error("Could not parse mobile device compliance search id", e);
                }
            } else {
                success = false;
                addErrorToRequest(FIELD_MOBILE_DEVICE_COMPLIANCE, "");
            }
            // Same site rule as for computers, checked against the site's advanced mobile device
            // searches.
            if (mobileDeviceSavedSearchId != -1 && siteForEdit != null && siteForEdit.getID() != -1 && !siteForEdit.getIDsForType(ObjectConstants.TYPE_ADVANCED_MOBILE_DEVICE_SEARCH).contains(mobileDeviceSavedSearchId)) {
            	success = false;
            	addErrorToRequest(FIELD_MOBILE_DEVICE_COMPLIANCE, "Cannot use a search from another Site");
            }
            NetworkIntegration.NetworkIntegrationCompliance mobileDeviceCompliance = new NetworkIntegration.NetworkIntegrationCompliance();
            mobileDeviceCompliance.setFailureReason(mobileDeviceFailureReason);
            mobileDeviceCompliance.setRemediation(mobileDeviceRemediation);
            mobileDeviceCompliance.setSavedSearchId(mobileDeviceSavedSearchId);
            this.networkIntegration.setMobileDeviceCompliance(mobileDeviceCompliance);

            // Falls back to RANDOM when the parameter is missing or not numeric, or when
            // getByValue throws.
            NetworkIntegration.ComputerPasscodeType passcodeType = NetworkIntegration.ComputerPasscodeType.RANDOM;
            try {
                passcodeType = NetworkIntegration.ComputerPasscodeType.getByValue(Integer.parseInt(request.getParameter(FIELD_COMPUTER_PASSCODE_TYPE)));
            }
            catch (Exception e) {

            }
            this.networkIntegration.setComputerPasscodeType(passcodeType);
            // A defined passcode must be exactly 6 characters, all ASCII digits. "12345" gets the
            // length error, and "12345a" passes the length test but gets the digits error.
            if (passcodeType == NetworkIntegration.ComputerPasscodeType.DEFINED) {
                String computerPasscode = request.getParameter(FIELD_COMPUTER_PASSCODE);
                if (computerPasscode != null && computerPasscode.length() == 6) {
                    if (!validNumbers(computerPasscode)) {
                        success = false;
                        addErrorToRequest(FIELD_COMPUTER_PASSCODE, "Must contain only numbers");
                    }
                } else {
                    success = false;
                    addErrorToRequest(FIELD_COMPUTER_PASSCODE, "Must be exactly 6 numbers");
                }
                // Stored even when invalid, matching how the compliance settings above are set
                // before the result is known.
                this.networkIntegration.setComputerPasscode(computerPasscode);
            }
        }

        return success;
    } 

    /**
     * Returns true only for a non-empty string whose every character lies between '0' and '9';
     * null and empty strings return false.
     */
    private boolean validNumbers(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        // only the ASCII digits 0-9 are allowed, no sign
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

}
