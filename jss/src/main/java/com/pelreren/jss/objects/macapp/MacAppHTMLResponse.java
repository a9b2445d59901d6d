/*
 * Serves the list, edit and AJAX requests for Mac apps. prepareListView builds one table row per
 * app, and readObjectChangesFromRequest validates the edit form and copies it into the app.
 * generateInternalAJAXResponse returns the app's VPP codes as table rows built on a thread pool.
 * castObject copies targetObject into the macApp field, so the form, custom-action,
 * deployable-object and AJAX-update methods need it to have run. An App Store app that cannot be
 * found in the store sends the user to MacAppAssistant.
 */
package com.pelreren.jss.objects.macapp;

import com.pelreren.jss.appmaintenance.updater.MacAppProxy;
import com.pelreren.jss.appmaintenance.updater.app.AppUpdaterFactory;
import com.pelreren.jss.appmaintenance.updater.app.mac.MacAppUpdater;
import com.pelreren.jss.frontend.InternalAJAXResponse;
import com.pelreren.jss.frontend.selfservice.ITunesStoreObjectHTMLResponse;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.frontend.selfservice.SelfServiceObjectHTMLResponse;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCode;
import com.pelreren.jss.objects.volumepurchaseprogram.PurchaseMethod;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.HTMLEncoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MacAppHTMLResponse extends ITunesStoreObjectHTMLResponse<MacApp> {
    private static Logger jamfLog = Logger.getLogger(SelfServiceObjectHTMLResponse.class);
    
    public static final String TAB_GENERAL = "General";
    public static final String FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME";
    public static final String FIELD_VERSION = "FIELD_VERSION";
    public static final String FIELD_BUNDLE_ID = "FIELD_BUNDLE_ID_FOR_APP_STORE";
    public static final String FIELD_DEPLOY_AS_MANAGED = "deployAsManaged";
    public static final String FIELD_REMOVE_APP = "removeApp";
    public static final String FIELD_PREVENT_BACKUP = "preventBackup";
    public static final String FIELD_APP_ARCHIVE_FILE = "App";
    public static final String FIELD_PROVISIONING_PROFILE = "provisioningProfile";
    public static final String FIELD_IS_FREE = "isFree";
    public static final String FIELD_APP_URL = "appUrl";
    public static final String FIELD_DEPLOYMENT_METHOD = "FIELD_DEPLOYMENT_METHOD";
    
    public static final String FIELD_DESCRIPTION = "description";

    public static final String TAB_VPP = "VPP Codes";
    public static final String TAB_VPP_COMBINED = "VPP";
    public static final String FIELD_UPLOAD_VPP_SPREADSHEET = "FIELD_UPLOAD_VPP_SPREADSHEET";

    public static final String TAB_MANAGED_APP_CONFIGURATION = "App Configuration";
    public static final String FIELD_CONFIGURATION_PLIST = "FIELD_CONFIGURATION_PLIST";

    public static final String FIELD_VPP_DEVICE_BASED_HEADER = "FIELD_VPP_DEVICE_BASED_HEADER";
    public static final String FIELD_ASSIGN_DEVICE_LICENSES = "FIELD_ASSIGN_DEVICE_LICENSES";
    public static final String FIELD_VPP_ADMIN_ACCOUNT = "FIELD_VPP_ADMIN_ACCOUNT";
    public static final String FIELD_VPP_DEVICE_BASED_NO_LICENSES = "FIELD_VPP_DEVICE_BASED_NO_LICENSES";
    public static final String FIELD_VPP_DEVICE_BASED_INELIGIBLE = "FIELD_VPP_DEVICE_BASED_INELIGIBLE";

    public static final String FIELD_AUTOUPDATE_MAC_APP = "FIELD_AUTOUPDATE_MAC_APP";
    public static final String FIELD_MAC_APP_ITUNES_SYNC = "FIELD_MAC_APP_ITUNES_SYNC";
    public static final String FIELD_ITUNES_SYNC_TIME = "FIELD_ITUNES_SYNC_TIME";
    public static final String FIELD_ITUNES_DEFAULT_REGION = "FIELD_ITUNES_DEFAULT_REGION";

    public static final String AJAX_ACTION_SEND_UPDATES = "AJAX_ACTION_SEND_UPDATES";
	
	public static final String VPP_CODES = "VPP_CODES";

    /**
     * Typed alias of targetObject, null until castObject runs; reassigning targetObject, as
     * initailizeCreateObjectFromITunes does, does not update it.
     */
    MacApp macApp;

    public MacAppHTMLResponse()
    {
        super();

        respondToURI = "macApps.html";
        redirectParentURI = "macApps.html";
		includePageListObjects = "selfservice/categorizedSelfServiceObjects.jsp";
		includePageCRUDForObject = "macApp.jsp";
        targetObject = new MacApp();
        parentTabURI = "computers.html";
        
        uploadURL = getDefaultUploadURL();
    }//constructor

    /**
     * The default system cast: Just cast targetObject itself as accessable object
     */
    protected void castObject()
    {
        macApp = (MacApp)targetObject;
    }

    /**
     * Looks the app up by store country and adamId. When nothing is found the browser goes to the
     * assistant and REDIRECT_ALREADY_SENT is returned. If that redirect fails, the error is logged
     * and processing continues with the current targetObject.
     */
    protected int initailizeCreateObjectFromITunes(String country, String adamId)
    {
        MacApp app = new MacAppHelper().findFromAppStore(country, adamId);
        if (app == null)
        {
            try
            {
                response.sendRedirect(new MacAppAssistant().getRespondToURI());
                return REDIRECT_ALREADY_SENT;
            }
            catch (IOException e)
            {
                jamfLog.error("Unable to send to mobile device app assistant");
                return CONTINUE_PROCESSING_RESPONSE;
            }
        }
        else
        {
            targetObject = app;
        }
        return CONTINUE_PROCESSING_RESPONSE;
    }

    /**
     * Works on a new list copied after the helper refreshes, so changes to apps here, such as the
     * AdamId filtering, leave the helper's own collection alone.
     */
    protected int prepareListView() {
        new MacAppHelper().refresh();
        List<MacApp> apps = new ArrayList<>(MacAppHelper.getMacApps());
		
		// Deal with AdamId filtering.
		if (handleAdamIdFilteringAndRedirectToReadIfNecessary (apps)) return REDIRECT_ALREADY_SENT;


        pageTitle = "Mac App Store Apps";
        createURL = new MacAppAssistant().getRespondToURI();

        // Every branch below appends exactly five display values per app, the version plus four
        // more, one for each heading after Name. Free and in-house apps pad with empty strings to
        // keep the columns aligned.
        listHeadings.add("Name"); // 0
        listHeadings.add("Version"); // 1
        listHeadings.add("Source");// 2
        listHeadings.add("VPP"); // 3
        listHeadings.add("Available"); // 4
        listHeadings.add("Remaining"); // 5

        for (MacApp macApp : apps)
        {
            listObjects.add(macApp);
            macApp.getDisplayFieldValues().add(macApp.getVersion());

            if (macApp.getType() == App.AppType.AppStore)
            {
                macApp.getDisplayFieldValues().add("App Store");
                if (macApp.isFree())
                {
                    macApp.getDisplayFieldValues().add("");
                    macApp.getDisplayFieldValues().add("");
                    macApp.getDisplayFieldValues().add("");
                }
                else
                {
	                int total = 0;
	                int remaining = 0;
					
					// License-based apps show the license count of the first program license found
					// for the app's adamId. The count is 0 when none is found or the ID is not
					// numeric, and Remaining is always 0 in this branch.
					if (macApp.getPurchaseMethod() == PurchaseMethod.VPPLicense)
					{
						macApp.getDisplayFieldValues().add("License");
						
						long adamId = 0L;
						try {
							adamId = Long.parseLong(macApp.getiTunesID());
						} catch (Exception e) {
							// Keep adamId at 0 when the iTunes ID is not a number.
						}

						List<VPPProgramLicense> vpl = VPPProgramLicenseHelper.getProgramLicensesByAdamID(adamId);
						if (vpl != null && !vpl.isEmpty()) {
							total = vpl.get(0).getLicenseCount();
						}
						remaining = 0;
					}
					else 
					{
						// Code-based apps show the helper's total and free code counts, e.g.
						// Available 10 and Remaining 3.
						macApp.getDisplayFieldValues().add("Codes");
						total = MacAppHelper.getTotalCodeCountForApp(macApp);
						remaining = MacAppHelper.getFreeCodeCountForApp(macApp);
					}
                    macApp.getDisplayFieldValues().add(Integer.toString(total));
                    macApp.getDisplayFieldValues().add(Integer.toString(remaining));
                }
            }
            else
            {
                macApp.getDisplayFieldValues().add("In-House");
                macApp.getDisplayFieldValues().add("");
                macApp.getDisplayFieldValues().add("");
                macApp.getDisplayFieldValues().add("");
            }
        }

        return INCLUDE_PAGE_LIST_OBJECTS;
    }

    /**
     * Prepares for display of management tabs of a Self Service object.
     * @return Always returns 2
     */
    protected int prepareObjectView() {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * Gets field information from a form and updates the mac app with it. If you override this implementation is recommended 
     * you call super.readObjectChangesFromRequest()
     */
    protected boolean readObjectChangesFromRequest() {
        jamfLog.debug ("Updating macApp from request...");
        // ok only ever turns false. Validation carries on after a failure, so every field error is
        // added to the request in the same pass.
        boolean ok = true;//have all required fields been saved.

        String name = request.getParameter(FIELD_DISPLAY_NAME);
        if (StringUtils.isBlank(name))
        {
            ok = false;
            addErrorToRequest(FIELD_DISPLAY_NAME, "", TAB_GENERAL, null, null, null);
        }
        else
        {
            macApp.setName(name.trim());
        }
        // The site comes from the form only when sites are in use and the account has full access;
        // otherwise the app keeps its current site.
        if(SiteHelper.isSiteAware() && this.user.getAccessLevel() == Account.FULL_ACCESS)
        {
            jamfLog.debug("Setting SiteID to :"+request.getParameter("FIELD_SITE"));
            macApp.setSiteForEdit(request.getParameter("FIELD_SITE"));
            jamfLog.debug("SiteID:" + macApp.getSite().getID());
        }
        // Runs after the name is set, so the duplicate check sees the new name; a blank name
        // leaves the previous name in place to be checked.
        if (MacAppHelper.nameExists(macApp)) {
            ok = false;
            addErrorToRequest(FIELD_DISPLAY_NAME, "Duplicate", TAB_GENERAL, null, null, null);
        }

        String bundleID = request.getParameter(FIELD_BUNDLE_ID);
        if (StringUtils.isBlank(bundleID))
        {
            ok = false;
            addErrorToRequest(FIELD_BUNDLE_ID, "");
        }
        else
        {
            macApp.setBundleID(bundleID.trim());
        }

        // A blank version field keeps the stored version, so the error fires only when both the
        // field and the stored version are empty.
        String version = request.getParameter(FIELD_VERSION);
        if (StringUtils.isNotBlank(version))
        {
            macApp.setVersion(version.trim());
        }
        if (macApp.getVersion().isEmpty())
        {
            ok = false;
            addErrorToRequest(FIELD_VERSION, "", TAB_GENERAL, null, null, null);
        }

        String description = request.getParameter(FIELD_DESCRIPTION);
        if (StringUtils.isNotBlank(description))
        {
            macApp.setDescription(description.trim());
        }

        // A checkbox parameter is sent only when ticked, so null means false.
        macApp.setFree(request.getParameter(FIELD_IS_FREE) != null);

        macApp.setAssignVppDeviceBasedLicenses(request.getParameter(FIELD_ASSIGN_DEVICE_LICENSES) != null);
        // The admin account ID stays -1 when the box is unticked or the ID is missing or not a
        // number; parseInt throws NumberFormatException on null too.
        if (macApp.isAssignVppDeviceBasedLicenses()) {
            int vppAdminAccountId = -1;
            try {
                vppAdminAccountId = Integer.parseInt(request.getParameter(FIELD_VPP_ADMIN_ACCOUNT));
            } catch (NumberFormatException e) {
                jamfLog.error("Error parsing VPP admin account ID");
            }
            macApp.setVppAdminAccountId(vppAdminAccountId);
        } else {
            macApp.setVppAdminAccountId(-1);
        }

        String appUrl = request.getParameter(FIELD_APP_URL);
        if (StringUtils.isBlank(appUrl))
        {
            ok = false;
            addErrorToRequest(FIELD_APP_URL, "", TAB_GENERAL, null, null, null);
        }
        else
        {
            macApp.setiTunesStoreURL(appUrl.trim());
        }

        macApp.setDeploymentMethod(SelfServiceObject.DeploymentOptions.getByValue(request.getParameter(FIELD_DEPLOYMENT_METHOD)));

        macApp.setKeepDescriptionAndIconUpToDate(StringUtils.isNotBlank(request.getParameter(FIELD_MAC_APP_ITUNES_SYNC)));
        // A blank region leaves the stored region unchanged.
        String iTunesRegion = request.getParameter(FIELD_ITUNES_DEFAULT_REGION);
        if (StringUtils.isNotBlank(iTunesRegion))
        {
            macApp.setITunesRegion(iTunesRegion);
        }
        // The time arrives as 12-hour fields. The hour is reduced mod 12 first, so 12 AM becomes 0
        // and 12 PM becomes 12. Example: 3:30 pm gives hour 15 and 15 * 3600 + 30 * 60 = 55800.
        // Once an hour is present the minute must parse, or NumberFormatException is thrown.
        if (request.getParameter (FIELD_ITUNES_SYNC_TIME+"_hour") != null) {
            int hour = Integer.parseInt(request.getParameter (FIELD_ITUNES_SYNC_TIME+"_hour"))%12;
            int minute = Integer.parseInt(request.getParameter (FIELD_ITUNES_SYNC_TIME+"_minute"));
            String AM_PM = request.getParameter (FIELD_ITUNES_SYNC_TIME+"_ampm");
            if ("pm".equals(AM_PM)) {
                hour += 12;
            }
            // sync time is stored as seconds since midnight
            macApp.setITunesSyncTime(hour * 3600 + minute * 60);
        }

        // Runs after this class's fields are copied; the returned ok reflects only the checks
        // above.
        super.readObjectChangesFromRequest();
        
        return ok;
    }

    /**
     * clearVPPCodes empties the uploaded codes, the code list and the code map, and flags that
     * they were cleared. It then rereads the form, so the other field values from the page are
     * applied as well. Any other action just redisplays the edit page; userAction must be non-null
     * here.
     */
    protected int respondToCustomAction()
    {
        if (userAction.equals("clearVPPCodes"))
        {
            macApp.getUploadedVPPCodes().clear();
            macApp.getVppCodes().clear();
            macApp.getVppCodesMap().clear();
            macApp.setVppCodesWereCleared(true);
            readObjectChangesFromRequest();
        }

        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * @return false.
     */
    public boolean isCloneable() {
        return false;
    }

    public MacApp getDeployableObject() {
        return macApp;
    }

    public InternalAJAXResponse generateInternalAJAXResponse(String requestParameter) {
        // VPP_CODES is matched ignoring case; any other parameter goes to the parent class.
        if (VPP_CODES.equalsIgnoreCase(requestParameter)) {
            return new InternalAJAXResponse() {
                @Override
                public int process() throws IOException {
                    if (getDeployableObject() != null) {
                        List<VolumePurchaseCode> vppCodes = getDeployableObject().getVppCodes();
                        // One latch count per code: each pooled task adds its row and counts down,
                        // so await returns once every row is built. With no codes the latch starts
                        // at zero and an empty set of rows is written.
                        final CountDownLatch latch = new CountDownLatch(vppCodes.size());
                        // Vector's add is synchronized, which suits rows added from several pool
                        // threads at once. Rows land in completion order, not in the order of the
                        // code list.
                        final Vector<JSONArray> vppResponse = new Vector<>();
                        for (final VolumePurchaseCode code : vppCodes) {
                            ThreadPool.submit(new PriorityRunnable() {
                                public void run() {
                                    try {
                                    // Each row has five cells: the code, Redeemed or Available,
                                    // the redemption date, the user, and a device link or an empty
                                    // string. Text from the code record is HTML-encoded before it
                                    // goes into the markup.
                                    JSONArray array = new JSONArray();
                                    array.put(HTMLEncoding.encodeHTML(code.getCode()));
                                    array.put(code.isRedeemed() ? "Redeemed" : "Available");
									array.put (DateUtils.getDisplayDateTime(code.getDateRedeemed(), MacAppHTMLResponse.this.request));
                                    array.put (HTMLEncoding.encodeHTML(code.getUsedByUser()));
                                    // The link is built only when the device ID is above 0 and a
                                    // device object is present.
                                    if (code.getUsedByMobileDeviceID() > 0 && code.getMobileDevice() != null)
                                    {
                                        array.put("<a href=\"mobileDevices.html?id=" + code.getUsedByMobileDeviceID() +
                                                "\">" + HTMLEncoding.encodeHTML(code.getMobileDevice().getNameForList()) + "</a>");
                                    }
                                    else
                                    {
                                        array.put("");
                                    }
                                    vppResponse.add(array);
                                    } finally {
                                    // countDown runs even if building the row throws, so the
                                    // latch always reaches zero and await returns.
                                    latch.countDown();
                                    }
                                }
                            });
                        }
                        try {
                            latch.await();
                        } catch (InterruptedException e) {
                            //do nothing.
                        }
                        writeAOData(vppResponse);
                    } else {
                        jamfLog.error("Unable to process VPP_CODES InternalAJAXResponse. Deployable Object was null.");
                    }
                    // REDIRECT_ALREADY_SENT is returned on both paths, including when there is no
                    // deployable object and nothing is written.
                    return REDIRECT_ALREADY_SENT;
                }};
        } else {
            return super.generateInternalAJAXResponse(requestParameter);
        }

    }

    /**
     * @return false.
     */
    public boolean isWaitingOnUserMigration() {
        return false;
    }

    public int respondToAJAXRequest(Document xmldoc, Element root) {
        // Icon selection goes to the shared handler and unknown actions get BAD_REQUEST.
        if (ajaxAction.equals ("AJAX_ACTION_ICON_SELECTED")){
            return respondToIconSelectionAjaxRequest(xmldoc, root);
        } else if (ajaxAction.equals(AJAX_ACTION_SEND_UPDATES)) {
            // Sending updates wraps this one app in a single-element proxy list for the Mac
            // updater and returns 0. The cast needs the factory to return a MacAppUpdater for
            // MacApp.class.
            List<MacAppProxy> appProxies = Collections.singletonList(new MacAppProxy(macApp));
            ((MacAppUpdater) AppUpdaterFactory.buildAppUpdaterFor(MacApp.class)).sendUpdates(appProxies);
            return 0;
        }
        return BAD_REQUEST;
    }
}
