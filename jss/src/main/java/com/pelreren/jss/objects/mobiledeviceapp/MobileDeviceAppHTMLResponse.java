/*
 * Serves the web page for mobile device apps. It builds the list of apps, with columns for
 * version, source, purchase method and license or code counts. It also reads the edit form into
 * the app being edited, creates an app from a store identifier, and answers AJAX calls that push
 * updates or return the app's volume purchase codes as JSON rows. castObject copies targetObject
 * into the typed mobileDeviceApp field. The object-view, edit, action, AJAX and permission methods
 * all read that field, so castObject must run before any of them.
 */
package com.pelreren.jss.objects.mobiledeviceapp;

import com.pelreren.jss.appmaintenance.updater.IOSAppProxy;
import com.pelreren.jss.appmaintenance.updater.app.AppUpdaterFactory;
import com.pelreren.jss.appmaintenance.updater.app.ios.IOSAppUpdater;
import com.pelreren.jss.frontend.InternalAJAXResponse;
import com.pelreren.jss.frontend.selfservice.ITunesStoreObjectHTMLResponse;
import com.pelreren.jss.mdm.actions.responses.ManagedAppConfigurationResponse;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCode;
import com.pelreren.jss.objects.volumepurchaseprogram.PurchaseMethod;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.objects.vppservice.contentlookup.ContentMetadataLookup;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlistParser;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.NumberUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Request and field names, tab names and AJAX identifiers below are shared between the form page
 * and the methods that read it. Many field keys are also passed to addErrorToRequest so that a
 * validation error appears beside that field and on that tab.
 */
public class MobileDeviceAppHTMLResponse extends ITunesStoreObjectHTMLResponse<MobileDeviceApp> {

    /**
     * Logger for the debug traces and error messages in the methods below.
     */
    private static Logger jamfLog = Logger.getLogger(MobileDeviceAppHTMLResponse.class);

    public final static String TAB_GENERAL = "General";
    public final static String FIELD_DISPLAY_NAME_FOR_APP_STORE = "FIELD_DISPLAY_NAME_FOR_APP_STORE";
    public final static String FIELD_DISPLAY_NAME_FOR_IN_HOUSE = "FIELD_DISPLAY_NAME_FOR_IN_HOUSE";
    public static final String FIELD_SITE = "site";
    public final static String FIELD_VERSION_FOR_APP_STORE = "FIELD_VERSION_FOR_APP_STORE";
    public final static String FIELD_VERSION_FOR_IN_HOUSE = "FIELD_VERSION_FOR_IN_HOUSE";
    public final static String FIELD_BUNDLE_ID_FOR_APP_STORE = "FIELD_BUNDLE_ID_FOR_APP_STORE";
    public final static String FIELD_BUNDLE_ID_FOR_IN_HOUSE = "FIELD_BUNDLE_ID_FOR_IN_HOUSE";
    public final static String FIELD_DEPLOYMENT = "deployment";
    public final static String FIELD_DEPLOY_AS_MANAGED = "deployAsManaged";
    public final static String FIELD_REMOVE_APP = "removeApp";
    public final static String FIELD_PREVENT_BACKUP = "preventBackup";
    public final static String FIELD_AUTOUPDATE_APP = "autoUpdateApp";
    public final static String FIELD_ITUNES_DEFAULT_REGION = "FIELD_ITUNES_DEFAULT_REGION";
    /**
     * Used only as a prefix: the sync time arrives as three parameters ending in _hour, _minute
     * and _ampm.
     */
    public final static String FIELD_ITUNES_SYNC_TIME = "FIELD_ITUNES_SYNC_TIME";
    public final static String FIELD_TAKE_OVER_MANAGEMENT = "FIELD_TAKE_OVER_MANAGEMENT";
    /**
     * Of this field and the one below, only one is read: this one when neither a distribution
     * server nor a cloud distribution point is the master distribution technology.
     */
    public final static String FIELD_HOSTING_LOCATION = "hostingLocation";
    public final static String FIELD_HOSTING_LOCATION_FOR_DIST_POINTS = "FIELD_HOSTING_LOCATION_FOR_DIST_POINTS";
    public final static String FIELD_EXTERNAL_URL = "externalURL";
    public final static String FIELD_APP_ARCHIVE_FILE = "App";
    public final static String FIELD_PROVISIONING_PROFILE = "provisioningProfile";
    public final static String FIELD_IS_FREE = "isFree";
    public final static String FIELD_APP_URL = "appUrl";
    public static final String FIELD_PER_APP_VPN = "FIELD_PER_APP_VPN";

    public final static String TAB_SCOPE = "Scope";
    public final static String TAB_SELF_SERVICE = "Self Service Web Clip";
    public final static String FIELD_DESCRIPTION_ICON_SYNC = "FIELD_DESCRIPTION_ICON_SYNC";
    public final static String FIELD_DESCRIPTION = "description";
    public final static String FIELD_UPLOAD_ICON = "Icon";

    public final static String TAB_VPP_CODES = "VPP Codes";
    public final static String TAB_VPP_COMBINED = "VPP";
    public final static String TAB_VPP_DEVICE = "Device";
    public final static String FIELD_UPLOAD_VPP_SPREADSHEET = "Spreadsheet";
    public final static String FIELD_VPP_DEVICE_BASED_HEADER = "FIELD_VPP_DEVICE_BASED_HEADER";
    public final static String FIELD_ASSIGN_DEVICE_LICENSES = "FIELD_ASSIGN_DEVICE_LICENSES";
    public final static String FIELD_VPP_ADMIN_ACCOUNT = "FIELD_VPP_ADMIN_ACCOUNT";
    public final static String FIELD_VPP_DEVICE_BASED_NO_LICENSES = "FIELD_VPP_DEVICE_BASED_NO_LICENSES";
    public final static String FIELD_VPP_DEVICE_BASED_INELIGIBLE = "FIELD_VPP_DEVICE_BASED_INELIGIBLE";

    public final static String TAB_MANAGED_APP_CONFIGURATION = "App Configuration";
    public final static String FIELD_CONFIGURATION_PLIST = "FIELD_CONFIGURATION_PLIST";

    public final static String VPP_CODES = "VPP_CODES"; //InternalAJAXResponse id for grabbing vpp codes to build vpp list

    /**
     * Matched against ajaxAction in respondToAJAXRequest to push updates for the current app to
     * devices.
     */
    public final static String AJAX_ACTION_SEND_UPDATES = "AJAX_ACTION_SEND_UPDATES";

    /**
     * When this parameter is present, store metadata is looked up through the given VPP admin
     * account instead of by country.
     */
    public static final String PARAM_VPP_ADMIN_ID = "vppAdminId";

    /**
     * Typed view of targetObject; it stays null until castObject runs.
     */
    MobileDeviceApp mobileDeviceApp;

    /**
     * Sets the page routes and starts with a blank app as targetObject, which creation from the
     * store may replace.
     */
    public MobileDeviceAppHTMLResponse() {
        respondToURI = "mobileDeviceApps.html";
        redirectParentURI = "mobileDeviceApps.html";
        includePageListObjects = "selfservice/categorizedSelfServiceObjects.jsp";
        includePageCRUDForObject = "mobileDeviceApp.jsp";
        targetObject = new MobileDeviceApp();
        parentTabURI = "mobileDevices.html";
        uploadURL = getDefaultUploadURL();
    }

    /*
     The following routines are custom functionality for mobile device apps
     */
    @Override
    protected int initailizeCreateObjectFromITunes(String country, String adamId) {
        // Builds a new app from a store id by one of two routes: account-based lookup when a VPP
        // admin id is sent, otherwise a lookup by country and adamId.
        MobileDeviceAppHelper mdh = new MobileDeviceAppHelper();
        MobileDeviceApp app = null;
        if (request.getParameter(PARAM_VPP_ADMIN_ID) != null) {
            int vppAdminId = NumberUtils.toInt(request.getParameter(PARAM_VPP_ADMIN_ID));
            AppStoreSearchResult result = ContentMetadataLookup.lookup(adamId, VPPAdminAccountHelper.getVppAdminAccount(vppAdminId));
            // A null lookup result leaves app null, which leads to the redirect below.
            if (result != null) {
                app = mdh.buildFromAppStoreSearchResult(result);
            }
        } else {
            app = mdh.findFromAppStore(country, adamId);
        }
        if (app == null) {
            // With no app found, the user is sent back to the creation assistant and the caller is
            // told that the redirect is done.
            try {
                response.sendRedirect(new MobileDeviceAppAssistant().getRespondToURI());
                return REDIRECT_ALREADY_SENT;
            } catch (IOException e) {
                jamfLog.error("Unable to send to mobile device app assistant");
                // If the redirect itself fails, the failure is logged and processing continues
                // with targetObject left as it was.
                return CONTINUE_PROCESSING_RESPONSE;
            }
        } else {
            targetObject = app;
        }
        return CONTINUE_PROCESSING_RESPONSE;
    }

    @Override
    protected void castObject() {
        // Must run before the other methods here, since they all read mobileDeviceApp rather than
        // targetObject.
        mobileDeviceApp = (MobileDeviceApp) targetObject;
    }

    @Override
    protected int prepareListView() {
        List<MobileDeviceApp> apps = MobileDeviceAppHelper.getMobileDeviceApps();
        // When the helper returns true, the method stops with REDIRECT_ALREADY_SENT and builds no
        // list.
        if (handleAdamIdFilteringAndRedirectToReadIfNecessary(apps)) {
            return REDIRECT_ALREADY_SENT;
        }
        pageTitle = "Apps";
        createURL = new MobileDeviceAppAssistant().getRespondToURI();
        // Six headings are added. Each branch below adds exactly five display values per app
        // (version, source, purchase label, total, remaining), one for each heading after Name,
        // which keeps the columns aligned.
        listHeadings.add("Name");
        listHeadings.add("Version");
        listHeadings.add("Source");
        listHeadings.add("VPP");
        listHeadings.add("Available");
        listHeadings.add("Remaining");
        for (MobileDeviceApp mobileDeviceApp : apps) {
            listObjects.add(mobileDeviceApp);
            mobileDeviceApp.getDisplayFieldValues().add(mobileDeviceApp.getVersion());
            if (mobileDeviceApp.getType() == App.AppType.AppStore) {
                mobileDeviceApp.getDisplayFieldValues().add("App Store");
                if (!mobileDeviceApp.isFree()) {
                    int total = 0;
                    int remaining = 0;
                    if (mobileDeviceApp.getPurchaseMethod() == PurchaseMethod.VPPLicense) {
                        mobileDeviceApp.getDisplayFieldValues().add("License");
                        // If the stored iTunes ID does not parse as a long, the exception is
                        // ignored and the lookup runs with adamId 0.
                        long adamId = 0;
                        try {
                            adamId = Long.parseLong(mobileDeviceApp.getiTunesID());
                        } catch (Exception e) {

                        }
                        // Only the first license record sets the total. For example, records with
                        // counts 50 and 20 show 50. A null or empty list leaves the total at 0.
                        List<VPPProgramLicense> vpl = VPPProgramLicenseHelper.getProgramLicensesByAdamID(adamId);
                        if (vpl != null) {
                            if (!vpl.isEmpty()) {
                                total = vpl.get(0).getLicenseCount();
                            }
                        }
                        // License-based apps always show 0 in the Remaining column.
                        remaining = 0;
                    } else {
                        mobileDeviceApp.getDisplayFieldValues().add("Codes");
                        // Code-based purchases take both numbers from the helper. For example, if
                        // it reports 30 total and 12 free, the row shows 30 and 12.
                        total = MobileDeviceAppHelper.getTotalCodeCountForApp(mobileDeviceApp);
                        remaining = MobileDeviceAppHelper.getFreeCodeCountForApp(mobileDeviceApp);
                    }
                    mobileDeviceApp.getDisplayFieldValues().add(Integer.toString(total));
                    mobileDeviceApp.getDisplayFieldValues().add(Integer.toString(remaining));
                } else {
                    // Free store apps have no purchase data, so their last three columns are
                    // blank.
                    mobileDeviceApp.getDisplayFieldValues().add("");
                    mobileDeviceApp.getDisplayFieldValues().add("");
                    mobileDeviceApp.getDisplayFieldValues().add("");
                }
            } else {
                mobileDeviceApp.getDisplayFieldValues().add("In-House");
                mobileDeviceApp.getDisplayFieldValues().add("");
                mobileDeviceApp.getDisplayFieldValues().add("");
                mobileDeviceApp.getDisplayFieldValues().add("");
            }
        }
        return INCLUDE_PAGE_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView() {
        // The delete warning is set only for managed apps; unmanaged apps get no warning.
        if (mobileDeviceApp.isDeployAsManagedApp()) {
            request.setAttribute("ACTION_DELETE_WARNING", mobileDeviceApp.getName() + " will be removed from all mobile devices in the scope.");
        }
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        jamfLog.debug("Updating mobileDeviceApp from request...");
        // Validation starts from the parent's result. Each failing field below sets ok to false
        // and records an error but does not return, so all errors come back in one pass.
        boolean ok = super.readObjectChangesFromRequest();
        mobileDeviceApp.setFeatureOnMainPage(request.getParameter("FIELD_FEATURE_ON_SELF_SERVICE_MAIN_PAGE") != null);
        // The parameter name depends on the app type, and the same key is used for the error, so
        // the message appears beside the field the user actually filled in.
        String name = request.getParameter((mobileDeviceApp.getType() == App.AppType.AppStore ? FIELD_DISPLAY_NAME_FOR_APP_STORE : FIELD_DISPLAY_NAME_FOR_IN_HOUSE));
        if (StringUtils.isBlank(name)) {
            ok = false;
            addErrorToRequest((mobileDeviceApp.getType() == App.AppType.AppStore ? FIELD_DISPLAY_NAME_FOR_APP_STORE : FIELD_DISPLAY_NAME_FOR_IN_HOUSE), "", TAB_GENERAL, null, null, null);
        } else {
            mobileDeviceApp.setName(name.trim());
        }

        // The site is changed only on site-aware servers and by full-access users; otherwise the
        // app keeps its current site.
        if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS) {
            jamfLog.debug("Setting SiteID to :" + request.getParameter(FIELD_SITE));
            mobileDeviceApp.setSiteForEdit(request.getParameter(FIELD_SITE));
            jamfLog.debug("SiteID:" + mobileDeviceApp.getSite().getID());
        }

        // A bundle id is required for both app types, each read from its own field. These two
        // errors are recorded without a tab.
        if (mobileDeviceApp.getType() == App.AppType.AppStore) {
            String bundleID = request.getParameter(FIELD_BUNDLE_ID_FOR_APP_STORE);
            if (StringUtils.isBlank(bundleID)) {
                ok = false;
                addErrorToRequest(FIELD_BUNDLE_ID_FOR_APP_STORE, "");
            } else {
                mobileDeviceApp.setBundleID(bundleID.trim());
            }
        } else {
            String bundleID = request.getParameter(FIELD_BUNDLE_ID_FOR_IN_HOUSE);
            if (StringUtils.isBlank(bundleID)) {
                ok = false;
                addErrorToRequest(FIELD_BUNDLE_ID_FOR_IN_HOUSE, "");
            } else {
                mobileDeviceApp.setBundleID(bundleID.trim());
            }
        }

        String version = request.getParameter(mobileDeviceApp.getType() == App.AppType.AppStore ? FIELD_VERSION_FOR_APP_STORE : FIELD_VERSION_FOR_IN_HOUSE);
        // A blank version field keeps the stored version. An error is raised only when the app
        // ends up with no version at all. For example, a stored "2.1" and an empty field leave
        // "2.1" with no error.
        if (StringUtils.isNotBlank(version)) {
            mobileDeviceApp.setVersion(version.trim());
        }
        if (mobileDeviceApp.getVersion() == null || mobileDeviceApp.getVersion().isEmpty()) {
            ok = false;
            addErrorToRequest(mobileDeviceApp.getType() == App.AppType.AppStore ? FIELD_VERSION_FOR_APP_STORE : FIELD_VERSION_FOR_IN_HOUSE, "", TAB_GENERAL, null, null, null);
        }

        // Only the value "selfservice" counts as Self Service deployment. Any other value, or
        // none, means automatic deployment, which is then always managed.
        mobileDeviceApp.setDeployedViaSelfService("selfservice".equals(request.getParameter(FIELD_DEPLOYMENT)));
        mobileDeviceApp.setMakeAvailableAfterInstall(StringUtils.isNotBlank(request.getParameter("FIELD_SHOW_APP_AFTER_INSTALL")));
        if (mobileDeviceApp.isDeployedViaSelfService()) {
            mobileDeviceApp.setDeployAsManagedApp(StringUtils.isNotBlank(request.getParameter(FIELD_DEPLOY_AS_MANAGED)));
        } else {
            mobileDeviceApp.setDeployAsManagedApp(true);
        }
        // The three managed-only options are read only for managed apps. For unmanaged apps they
        // are forced to false so that earlier values do not persist.
        if (mobileDeviceApp.isDeployAsManagedApp()) {
            mobileDeviceApp.setRemoveAppWhenMDMProfileIsRemoved(StringUtils.isNotBlank(request.getParameter(FIELD_REMOVE_APP)));
            mobileDeviceApp.setPreventBackupOfAppData(StringUtils.isNotBlank(request.getParameter(FIELD_PREVENT_BACKUP)));
            mobileDeviceApp.setTakeOverManagement(StringUtils.isNotBlank(request.getParameter(FIELD_TAKE_OVER_MANAGEMENT)));
        } else {
            mobileDeviceApp.setRemoveAppWhenMDMProfileIsRemoved(false);
            mobileDeviceApp.setPreventBackupOfAppData(false);
            mobileDeviceApp.setTakeOverManagement(false);
        }
        mobileDeviceApp.setKeepDescriptionAndIconUpToDate(StringUtils.isNotBlank(request.getParameter(FIELD_DESCRIPTION_ICON_SYNC)));
        String iTunesRegion = request.getParameter(FIELD_ITUNES_DEFAULT_REGION);
        // A blank region keeps the stored region.
        if (StringUtils.isNotBlank(iTunesRegion)) {
            mobileDeviceApp.setITunesRegion(iTunesRegion);
        }
        // The sync time is stored as seconds since midnight. The hour is taken mod 12, and 12 is
        // added for "pm", so 12 am becomes 0, 12 pm becomes 12 and 3:30 pm becomes 15*3600 + 30*60
        // = 55800. Any ampm value other than exactly "pm" counts as morning. When _hour is
        // present, _minute must be numeric too, or Integer.parseInt throws NumberFormatException.
        if (request.getParameter(FIELD_ITUNES_SYNC_TIME + "_hour") != null) {
            int hour = 0;
            hour = Integer.parseInt(request.getParameter(FIELD_ITUNES_SYNC_TIME + "_hour")) % 12;
            int minute = Integer.parseInt(request.getParameter(FIELD_ITUNES_SYNC_TIME + "_minute"));
            String AM_PM = request.getParameter(FIELD_ITUNES_SYNC_TIME + "_ampm");
            if ("pm".equals(AM_PM)) {
                hour += 12;
            }
            mobileDeviceApp.setITunesSyncTime((hour * 3600) + minute * 60);
        }

        String description = request.getParameter(FIELD_DESCRIPTION);
        // A blank description keeps the stored description.
        if (StringUtils.isNotBlank(description)) {
            mobileDeviceApp.setDescription(description.trim());
        }

        if (mobileDeviceApp.getType() == App.AppType.InHouse) {
            // The hosting location is chosen only while it is still HOSTED_UNKNOWN. Once it is
            // set, later saves ignore the form's choice.
            if (mobileDeviceApp.getHostingLocation() == MobileDeviceApp.HOSTED_UNKNOWN) {
                int hostingLocationChosen = 0;
                if (DistributionServerHelper.isMasterDistributionTechnology() || CloudDistributionPointHelper.isMasterDistributionTechnology()) {
                    hostingLocationChosen = Integer.parseInt(request.getParameter(FIELD_HOSTING_LOCATION_FOR_DIST_POINTS));
                } else {
                    hostingLocationChosen = Integer.parseInt(request.getParameter(FIELD_HOSTING_LOCATION));
                }
                // The distribution-server choice requires that the app already has an archive
                // name; this branch does not itself set the hosting location. Choice values other
                // than the two tested leave the location unknown and raise no error.
                if (hostingLocationChosen == MobileDeviceApp.HOSTED_IN_DISTRIBUTION_SERVER) {
                    if ((mobileDeviceApp.getIpaName() == null || mobileDeviceApp.getIpaName().isEmpty())) {
                        ok = false;
                        addErrorToRequest(FIELD_APP_ARCHIVE_FILE, "", TAB_GENERAL, null, null, null);
                    }
                } else if (hostingLocationChosen == MobileDeviceApp.HOSTED_EXTNERALLY) {
                    if (request.getParameter(FIELD_EXTERNAL_URL) == null || request.getParameter(FIELD_EXTERNAL_URL).isEmpty()) {
                        ok = false;
                        addErrorToRequest(FIELD_EXTERNAL_URL, "", TAB_GENERAL, null, null, null);
                    } else {
                        // External hosting is recorded only when a URL was supplied.
                        mobileDeviceApp.setHostingLocation(MobileDeviceApp.HOSTED_EXTNERALLY);
                    }
                }
            }
            // The external URL is copied on every in-house save, whatever the hosting location,
            // and may be null when the field is absent.
            mobileDeviceApp.setExternalURL(request.getParameter(FIELD_EXTERNAL_URL));
            if (request.getParameter(FIELD_PROVISIONING_PROFILE) != null) {
                mobileDeviceApp.setProvisioningProfileID(Integer.parseInt(request.getParameter(FIELD_PROVISIONING_PROFILE)));
            }
        } else {
            // Whether the app is free depends only on the checkbox being present. The store URL is
            // required.
            mobileDeviceApp.setFree(request.getParameter(FIELD_IS_FREE) != null);
            String appUrl = request.getParameter(FIELD_APP_URL);
            if (StringUtils.isBlank(appUrl)) {
                ok = false;
                addErrorToRequest(FIELD_APP_URL, "", TAB_GENERAL, null, null, null);
            } else {
                mobileDeviceApp.setiTunesStoreURL(appUrl.trim());
            }
            mobileDeviceApp.setAssignVppDeviceBasedLicenses((request.getParameter(FIELD_ASSIGN_DEVICE_LICENSES) != null));
            if (mobileDeviceApp.isAssignVppDeviceBasedLicenses()) {
                // If the admin account id fails to parse, the error is logged and -1 is stored. -1
                // is the same value stored when device-based licenses are not assigned.
                int vppAdminAccountId = -1;
                try {
                    vppAdminAccountId = Integer.parseInt(request.getParameter(FIELD_VPP_ADMIN_ACCOUNT));
                } catch (NumberFormatException e) {
                    jamfLog.error("Error parsing VPP admin account ID");
                }
                mobileDeviceApp.setVppAdminAccountId(vppAdminAccountId);
            } else {
                mobileDeviceApp.setVppAdminAccountId(-1);
            }

        }

        // The plist is parsed only to validate it. The raw text is stored even when parsing fails,
        // in which case ok is set to false and an "Incorrect format" error is shown on the App
        // Configuration tab.
        ManagedAppConfiguration appPref = mobileDeviceApp.getManagedAppConfiguration();
        String newConfiguration = request.getParameter(FIELD_CONFIGURATION_PLIST);
        Plist plist = null;
        try {
            plist = JAXBPlistParser.load(ManagedAppConfigurationResponse.formatPlistString(newConfiguration));
        } catch (Exception e) {
            jamfLog.error("Error parsing App Configuration plist", e);
        }
        if (plist == null) {
            ok = false;
            addErrorToRequest(FIELD_CONFIGURATION_PLIST, "Incorrect format", TAB_MANAGED_APP_CONFIGURATION, null, null, null);
        }
        // The changed flag is computed before setConfigurationPlist, so it compares the new text
        // against the text stored before this edit.
        appPref.setChanged(newConfiguration.equals(mobileDeviceApp.getManagedAppConfiguration().getConfigurationPlist()) == false);
        appPref.setConfigurationPlist(newConfiguration);
        mobileDeviceApp.setManagedAppConfiguration(appPref);

        String vpnUuid = request.getParameter(FIELD_PER_APP_VPN);
        String oldVpnUuid = mobileDeviceApp.getPerAppVpnUUID();
        // The selection has the form uuid_name. For example, "ABC_Office" stores the UUID "ABC"
        // and the name "Office".
        if (vpnUuid != null) {
            String[] split = vpnUuid.split("_");
            mobileDeviceApp.setPerAppStatusChanged(vpnUuid.equals(oldVpnUuid) == false);
            mobileDeviceApp.setPerAppVpnUUID(split[0]);
            mobileDeviceApp.setPerAppVpnName(split[1]);
        } else {
            // With no selection the app is reset to UUID "-1" and name "None". The status counts
            // as changed unless the stored UUID was already "-1".
            mobileDeviceApp.setPerAppStatusChanged(oldVpnUuid.equals("-1") == false);
            mobileDeviceApp.setPerAppVpnUUID("-1");
            mobileDeviceApp.setPerAppVpnName("None");
        }
        return ok;
    }

    @Override
    protected int respondToCustomAction() {
        // Empties all three VPP code collections and marks them as cleared. It then rereads the
        // form so that the request's other edits are applied to the object as well. Any action
        // name leads back to the edit page.
        if (userAction.equals("clearVPPCodes")) {
            mobileDeviceApp.getUploadedVPPCodes().clear();
            mobileDeviceApp.getVppCodes().clear();
            mobileDeviceApp.getVppCodesMap().clear();
            mobileDeviceApp.setVppCodesWereCleared(true);
            this.readObjectChangesFromRequest();
        }
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    public boolean isCloneable() {
        // Mobile device apps always report that they cannot be cloned.
        return false;
    }

    @Override
    public MobileDeviceApp getDeployableObject() {
        // Returns the typed field, which is null until castObject has run.
        return mobileDeviceApp;
    }

    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root) {
        // Wraps this one app in a proxy and hands a one-element list to the updater that the
        // factory builds for MobileDeviceApp. The cast requires that updater to be an
        // IOSAppUpdater. It returns 0 when the action matches; any other action gets BAD_REQUEST.
        if (ajaxAction.equals(AJAX_ACTION_SEND_UPDATES)) {
            IOSAppProxy proxy = new IOSAppProxy(mobileDeviceApp);
            ((IOSAppUpdater) AppUpdaterFactory.buildAppUpdaterFor(MobileDeviceApp.class)).sendUpdates(Collections.singletonList(proxy));
            return 0;
        }
        return BAD_REQUEST;
    }

    @Override
    public InternalAJAXResponse generateInternalAJAXResponse(String requestParameter) {
        // The match is case-insensitive. Each volume purchase code is turned into one JSON row on
        // the thread pool, and the response waits on a latch sized to the number of codes. With
        // zero codes, await returns at once and an empty list is written.
        if (VPP_CODES.equalsIgnoreCase(requestParameter)) {
            return new InternalAJAXResponse() {
                public int process() throws IOException {
                    if (getDeployableObject() != null) {
                        List<VolumePurchaseCode> vppCodes = getDeployableObject().getVppCodes();
                        CountDownLatch latch = new CountDownLatch(vppCodes.size());
                        // A Vector is used because tasks on several pool threads add to it at
                        // once. Rows appear in the order the tasks finish, not in the order of the
                        // code list.
                        final Vector<JSONArray> vppResponse = new Vector<JSONArray>();
                        for (final VolumePurchaseCode code : vppCodes) {
                            ThreadPool.submit(new PriorityRunnable() {
                                public void run() {
                                    try {
                                    // Row columns in order: HTML-encoded code, status, redeemed
                                    // date formatted for this request, HTML-encoded user, and then
                                    // a device link or an empty string.
                                    JSONArray array = new JSONArray();
                                    array.put(HTMLEncoding.encodeHTML(code.getCode()));
                                    array.put(code.isRedeemed() ? "Redeemed" : "Available");
                                    array.put(DateUtils.getDisplayDateTime(code.getDateRedeemed(), request));
                                    array.put(HTMLEncoding.encodeHTML(code.getUsedByUser()));
                                    // A link is built only when the device id is positive and the
                                    // device object is loaded. The device name is HTML-encoded;
                                    // the numeric id is inserted as it is.
                                    if (code.getUsedByMobileDeviceID() > 0 && code.getMobileDevice() != null) {
                                        array.put("<a href=\"mobileDevices.html?id=" + code.getUsedByMobileDeviceID() + "\">" + HTMLEncoding.encodeHTML(code.getMobileDevice().getNameForList()) + "</a>");
                                    } else {
                                        array.put("");
                                    }
                                    // countDown is in a finally block, so a task that throws
                                    // still releases its count and await does not block.
                                    vppResponse.add(array);
                                    } finally {
                                        latch.countDown();
                                    }
                                }
                            });
                        }
                        try {
                            latch.await();
                        } catch (InterruptedException ie) {
                        }
                        writeAOData(vppResponse);
                        return REDIRECT_ALREADY_SENT;
                    } else {
                        // When there is no app, only an error is logged and no data is written,
                        // but the same return code is used as on success.
                        jamfLog.error("Unable to process VPP_CODES InternalAJAXResponse. Deployable Object was null.");
                        return REDIRECT_ALREADY_SENT;
                    }
                }
            };
        } else {
            // Any other request parameter is handled by the parent class.
            return super.generateInternalAJAXResponse(requestParameter);
        }
    }

    @Override
    public boolean isWaitingOnUserMigration() {
        // Returns the helper's migration result unchanged.
        return UserMigrationHelper.hasUserMigrationOccurred();
    }

    @Override
    public boolean isEditable() {
        // A deleted app is never editable, whatever the parent allows.
        return super.isEditable() && !mobileDeviceApp.isDeleted();
    }

    @Override
    public boolean isDeleteable() {
        // A deleted app can never be deleted again, whatever the parent allows.
        return super.isDeleteable() && !mobileDeviceApp.isDeleted();
    }
}
