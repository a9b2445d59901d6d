package com.pelreren.jss.objects.streamlinedenrollment.mobiledevice;

import com.pelreren.jss.exceptions.security.CertificateAuthorityCreationException;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.InternalAJAXResponse;
import com.pelreren.jss.frontend.notification.UINotification;
import com.pelreren.jss.frontend.notification.UINotificationHelper;
import com.pelreren.jss.frontend.notification.UINotificationType;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.streamlinedenrollment.DEPDevicesAJAXResponse;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstance;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstanceHelper;
import com.pelreren.jss.objects.streamlinedenrollment.SkipSetupItemEnum;
import com.pelreren.jss.objects.streamlinedenrollment.service.DeviceEnrollmentProgramException;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramConnection;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentURLHelper;
import com.pelreren.jss.objects.streamlinedenrollment.service.requests.AssignProfileRequest;
import com.pelreren.jss.objects.streamlinedenrollment.service.requests.RemoveProfileRequest;
import com.pelreren.jss.objects.system.tomcat.TomcatSettingsHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MobileDevicePrestageHTMLResponse
        extends HTMLResponse<MobileDevicePrestage> {

    /**
     * The JAMF log.
     */
    private static final Logger jamfLog = Logger
            .getLogger(MobileDevicePrestageHTMLResponse.class);

    public static final String FIELD_ACCOUNT =
            "MOBILE_DEVICE_PRESTAGE_ACCOUNT";

    /** FIELD - PROFILE_NAME - Field - name representing Name of the profile. */
    public static final String FIELD_PROFILE_NAME =
            "MOBILE_DEVICE_PRESTAGE_PROFILE_NAME";

    /** FIELD - FIELD_ALLOW_PAIRING - Field - name representing Allow
     * pairing. */
    public static final String FIELD_ALLOW_PAIRING =
            "MOBILE_DEVICE_PRESTAGE_ALLOW_PAIRING";

    /** FIELD - FIELD_IS_SUPERVISED - Field - name representing Devices
     * are supervised. */
    public static final String FIELD_IS_SUPERVISED =
            "MOBILE_DEVICE_PRESTAGE_IS_SUPERVISED";

    /** FIELD - FIELD_IS_MULTI_USER - Field - name representing Devices
     * support multi user accounts. */
    public static final String FIELD_IS_MULTI_USER =
            "MOBILE_DEVICE_PRESTAGE_IS_MULTI_USER";

    /** FIELD - FIELD_IS_MAXIMUM_SHARED_ACCOUNTS - Field - name
     * representing the maximum number of shared accounts for devices which
     * support multi user accounts. */
    public static final String FIELD_IS_MAXIMUM_SHARED_ACCOUNTS =
            "FIELD_IS_MAXIMUM_SHARED_ACCOUNTS";

    /** FIELD - FIELD_IS_MANDATORY - Field - name representing
     * Devices are managed, and the user cannot modify the profile. */
    public static final String FIELD_IS_MANDATORY =
            "MOBILE_DEVICE_PRESTAGE_IS_MANDATORY";

    /** FIELD - FIELD_IS_MDM_REMOVABLE - Field - name representing
     * Profile can be removed. */
    public static final String FIELD_IS_MDM_REMOVABLE =
            "MOBILE_DEVICE_PRESTAGE_IS_MDM_REMOVABLE";

    /** FIELD - FIELD_SUPPORT_PHONE_NUMBER - Field - name representing
     * support phone number. */
    public static final String FIELD_SUPPORT_PHONE_NUMBER =
            "MOBILE_DEVICE_PRESTAGE_SUPPORT_PHONE_NUMBER";

    /** FIELD - FIELD_SKIP_SETUP_ITEMS - Field - name representing Steps
     * to skip. */
    public static final String FIELD_SKIP_SETUP_ITEMS =
            "MOBILE_DEVICE_PRESTAGE_SKIP_SETUP_ITEMS";

    /** FIELD - FIELD_STREAMLINED_ENROLLMENT_ACCOUNT_LIST - Field -
     * name representing list of Enrollment accounts. */
    public static final String FIELD_STREAMLINED_ENROLLMENT_ACCOUNT_LIST =
            "MOBILE_DEVICE_PRESTAGE_STREAMLINED_ENROLLMENT_ACCOUNT_LIST";

    /** FIELD - FIELD_REQUIRE_AUTH - Field - name representing
     * Require authentication during setup prompt. */
    public static final String FIELD_REQUIRE_AUTH =
            "FIELD_REQUIRE_AUTH";

    /** FIELD - FIELD_AUTH_PROMPT - Field - name representing
     * Prompt to be used when requiring user authentication. */
    public static final String FIELD_AUTH_PROMPT = "FIELD_AUTH_PROMPT";

    public static final String FIELD_UPLOAD_ANCHOR_CERTS =
            "FIELD_UPLOAD_ANCHOR_CERTS";

    /** FIELD - FIELD_SUPERVISING_HOST_CERTS - Field - name representing
     * supervising host certificates. */
    public static final String FIELD_SUPERVISING_HOST_CERTS =
            "MOBILE_DEVICE_PRESTAGE_SUPERVISING_HOST_CERTS";

    public static final String FIELD_DEFAULT_PRESTAGE =
            "FIELD_DEFAULT_PRESTAGE";

    public static final String FIELD_PRESTAGE_DEPARTMENT =
            "MOBILE_DEVICE_PRESTAGE_DEPARTMENT";

    public static final String LABEL_SETUP_STEPS_TO_SKIP =
            "MOBILE_DEVICE_PRESTAGE_LABEL_STEPS_TO_SKIP";

    /** TAB - TAB_SETTINGS - Static Tab used for Settings */
    public static final String TAB_SETTINGS =
            "MOBILE_DEVICE_PRESTAGE_TAB_SETTINGS";

    /** TAB - TAB_SCOPE - Static Tab used for Scope */
    public static final String TAB_SCOPE =
            "MOBILE_DEVICE_PRESTAGE_TAB_SCOPE";

    /** FIELD - FIELD_MANAGE_SCOPE_USING - Field - name representing
     * manage scope using. */
    public static final String FIELD_MANAGE_SCOPE_USING =
            "FIELD_MANAGE_SCOPE_USING";

    /** FIELD - FIELD_MAC_ADDRESSES - Field - name representing MAC
     * addresses. */
    public static final String FIELD_MAC_ADDRESSES =
            "FIELD_MAC_ADDRESSES";

    /** FIELD - FIELD_SERIAL_NUMBERS - Field - name representing serial
     * numbers. */
    public static final String FIELD_SERIAL_NUMBERS =
            "FIELD_SERIAL_NUMBERS";

    /** TAB - TAB_GENERAL - Static Tab used for General */
    public static final String TAB_GENERAL =
            "General";

    /** TAB - TAB_DEVICE_NAMES - Static Tab used for Device names */
    public static final String TAB_DEVICE_NAMES =
            "Mobile Device Names";

    /** FIELD - FIELD_MANAGE_NAMES - Field - name representing Manage
     * names. */
    public static final String FIELD_MANAGE_NAMES =
            "FIELD_MANAGE_NAMES";

    /** FIELD - FIELD_ASSIGN_NAMES_USING - Field - name representing
     * Assign names using. */
    public static final String FIELD_ASSIGN_NAMES_USING =
            "FIELD_ASSIGN_NAMES_USING";

    /** FIELD - FIELD_DEVICE_NAMES - Field - name representing Names. */
    public static final String FIELD_DEVICE_NAMES =
            "FIELD_DEVICE_NAMES";

    /** FIELD - FIELD_PREFIX - Field - name representing Prefix */
    public static final String FIELD_PREFIX =
            "FIELD_PREFIX";

    /** FIELD - FIELD_SUFFIX - Field - name representing Suffix */
    public static final String FIELD_SUFFIX =
            "FIELD_SUFFIX";

    /** FIELD - FIELD_LIMIT_TO - Field - name representing Limit to */
    public static final String FIELD_LIMIT_TO =
            "FIELD_LIMIT_TO";

    /** TAB - TAB_LOCATION - Static Tab used for Location */
    public static final String TAB_LOCATION =
            "User and Location Information";

    /** FIELD - FIELD_LOCATION_HEADING - Field - name representing
     * Location heading. */
    public static final String FIELD_LOCATION_HEADING =
            "FIELD_LOCATION_HEADING";

    /** FIELD - FIELD_USERNAME - Field - name representing Username */
    public static final String FIELD_USERNAME =
            "FIELD_USERNAME";

    /** FIELD - FIELD_REAL_NAME - Field - name representing Real name */
    public static final String FIELD_REAL_NAME =
            "FIELD_REAL_NAME";

    /** FIELD - FIELD_EMAIL_ADDRESS - Field - name representing Email
     * address. */
    public static final String FIELD_EMAIL_ADDRESS =
            "FIELD_EMAIL_ADDRESS";

    /** FIELD - FIELD_PHONE - Field - name representing Phone number */
    public static final String FIELD_PHONE =
            "FIELD_PHONE";

    /** FIELD - FIELD_BUILDING - Field - name representing Building */
    public static final String FIELD_BUILDING =
            "FIELD_BUILDING";

    /** FIELD - FIELD_DEPARTMENT - Field - name representing Department */
    public static final String FIELD_DEPARTMENT =
            "FIELD_DEPARTMENT";

    /** FIELD - FIELD_ROOM - Field - name representing Room */
    public static final String FIELD_ROOM =
            "FIELD_ROOM";

    /** FIELD - FIELD_POSITION - Field - name representing Position */
    public static final String FIELD_POSITION =
            "FIELD_POSITION";

    /** TAB - TAB_PURCHASING - Static Tab used for Purchasing */
    public static final String TAB_PURCHASING =
            "Purchasing Information";

    /** FIELD - FIELD_PURCHASING_HEADING - Field - name representing
     * Purchasing heading. */
    public static final String FIELD_PURCHASING_HEADING =
            "FIELD_PURCHASING_HEADING";

    /** FIELD - FIELD_PURCHASED_OR_LEASED - Field - name representing
     * Purchased or leased. */
    public static final String FIELD_PURCHASED_OR_LEASED =
            "FIELD_PURCHASED_OR_LEASED";

    /** FIELD - FIELD_PO_NUMBER - Field - name representing Po number */
    public static final String FIELD_PO_NUMBER =
            "FIELD_PO_NUMBER";

    /** FIELD - FIELD_PO_DATE - Field - name representing Po date */
    public static final String FIELD_PO_DATE =
            "FIELD_PO_DATE";

    /** FIELD - FIELD_VENDOR - Field - name representing Vendor */
    public static final String FIELD_VENDOR =
            "FIELD_VENDOR";

    /** FIELD - FIELD_WARRANTY_EXPIRES - Field - name representing
     * Warranty expires. */
    public static final String FIELD_WARRANTY_EXPIRES =
            "FIELD_WARRANTY_EXPIRES";

    /** FIELD - FIELD_APPLE_CARE_ID - Field - name representing Apple
     * care ID */
    public static final String FIELD_APPLE_CARE_ID =
            "FIELD_APPLE_CARE_ID";

    /** FIELD - FIELD_LEASE_EXPIRES - Field - name representing Lease
     * expires. */
    public static final String FIELD_LEASE_EXPIRES =
            "FIELD_LEASE_EXPIRES";

    /** FIELD - FIELD_PURCHASE_PRICE - Field - name representing
     * Purchase price. */
    public static final String FIELD_PURCHASE_PRICE =
            "FIELD_PURCHASE_PRICE";

    /** FIELD - FIELD_LIFE_EXPECTANCY - Field - name representing Life
     * expectancy. */
    public static final String FIELD_LIFE_EXPECTANCY =
            "FIELD_LIFE_EXPECTANCY";

    /** FIELD - FIELD_PURCHASING_ACCOUNT - Field - name representing
     * Purchasing account. */
    public static final String FIELD_PURCHASING_ACCOUNT =
            "FIELD_PURCHASING_ACCOUNT";

    /** FIELD - FIELD_PURCHASING_CONTACT - Field - name representing
     * Purchasing contact. */
    public static final String FIELD_PURCHASING_CONTACT =
            "FIELD_PURCHASING_CONTACT";

    /** TAB - TAB_ATTACHMENTS - Static Tab used for Attachments */
    public static final String TAB_ATTACHMENTS =
            "Attachments";

    /** FIELD - FIELD_UPLOAD_ATTACHMENT - Field - name representing
     * Upload attachment. */
    public static final String FIELD_UPLOAD_ATTACHMENT =
            "FIELD_UPLOAD_ATTACHMENT";

    public static final String AJAX_ACTION_DELETE_ATTACHMENT =
            "AJAX_ACTION_DELETE_ATTACHMENT";

    public static final String AJAX_ACTION_ADD_DEVICE =
            "AJAX_ACTION_ADD_DEVICE";

    public static final String AJAX_ACTION_REMOVE_DEVICE =
            "AJAX_ACTION_REMOVE_DEVICE";

    public static final String AJAX_ACTION_DELETE_CERTIFICATE =
            "AJAX_ACTION_DELETE_CERTIFICATE";

    /** FIELD - FIELD_SITE - Field - name representing Site */
    public static final String FIELD_SITE =
            "site";

    /** FIELD - FIELD_KEEP_EXISTING_SITE_MEMBERSHIP - Field - name
     * representing Keep existing site membership. */
    public static final String FIELD_KEEP_EXISTING_SITE_MEMBERSHIP =
            "FIELD_KEEP_EXISTING_SITE_MEMBERSHIP";

    /** FIELD - FIELD_KEEP_EXISTING_LOCATION - Field - name representing
     * Keep existing location information. */
    public static final String FIELD_KEEP_EXISTING_LOCATION =
            "FIELD_KEEP_EXISTING_LOCATION";

    private static final String REFRESH_ACTION = "Refresh";

    private MobileDevicePrestage prestage;

    private boolean hasChanged = false;

    /**
     * Instantiates a new mobile device prestage html response.
     */
    public MobileDevicePrestageHTMLResponse() {
        respondToURI = "mobileDevicePrestage.html";
        redirectParentURI = "mobileDevicePrestage.html";
        includePageListObjects = "mobileDevicePrestage.jsp";
        includePageCRUDForObject = "mobileDevicePrestage.jsp";
        targetObject = new MobileDevicePrestage();
        parentTabURI = "mobileDevices.html";
    }

    /**
     * @see com.pelreren.jss.frontend.HTMLResponse#castObject()
     */
    protected void castObject() {
        // The typed reference is a cast of targetObject, so it reflects whichever object the base
        // class loaded.
        prestage = (MobileDevicePrestage) targetObject;
    }

    /**
     * @see com.pelreren.jss.frontend.HTMLResponse#prepareListView()
     */
    protected int prepareListView() {

        // only display list if an instance is set up
        if (DeviceEnrollmentProgramInstanceHelper.isProgramConfigured()
                && user.isPrivileged(new MobileDevicePrestage()
                        .getPrivilegeRead())) {
            listHeadings.add("Name");
            listObjects.addAll(MobileDevicePrestageHelper
                    .getPrestages());
            // Returns 1 for the list view. With no configured program or without read privilege, a
            // flag tells the page that enrollment is unavailable, and 0 is returned.
            return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
        }
        else {
            request.setAttribute("DEP_PROGRAM_AVAILABLE", false);
            return INCLUDE_PAGE_LIST_OBJECTS;
        }
    }

    /**
     * @see com.pelreren.jss.frontend.HTMLResponse#prepareObjectView()
     */
    protected int prepareObjectView() {

        // add anchor certificate to new items. Used for default installs that use built in CA
        if (prestage != null
                && prestage.getID() == -1
                && prestage.getAnchorCertificates().size() == 0
                && TomcatSettingsHelper.getTomcatSettings().isBuiltInCAUsed()) {
            try {
                prestage
                        .addAnchorCertificate(JAMFCertificateAuthority
                                .getInstance().getCACertificate());
            } catch (CertificateAuthorityCreationException e) {
                jamfLog.error(e,e);
            }
        }

        // add a refresh button to the edit page
        request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", REFRESH_ACTION);

        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * @see com.pelreren.jss.frontend.HTMLResponse#getClone(com.pelreren.jss.objects.CRUDObject)
     */
    protected void getClone(CRUDObject original) {
        // A clone must not share the source's Apple profile UUID, devices or default flag.
        // Otherwise saving it would reuse the same profile, or there would be two defaults on one
        // instance.
        MobileDevicePrestage mdPrestage =
                (MobileDevicePrestage) original;
        mdPrestage.setProfileUUID("");
        mdPrestage.getDevices().clear();
        mdPrestage.setDefaultPrestage(false);
        super.getClone(original);
    }

    /**
     * @see com.pelreren.jss.frontend.HTMLResponse#readObjectChangesFromRequest()
     */
    protected boolean readObjectChangesFromRequest() {

        boolean ok = true;
        // The hash taken before any field is read is compared with the hash taken after all are
        // read, which sets hasChanged. Every setter that should count as a profile change must
        // therefore run between these two points.
        int originalHashCode = prestage.hashCode();
        // instance information
        String instanceIDAsString =
                request.getParameter(FIELD_ACCOUNT);
        // A missing or non-numeric account parameter throws NumberFormatException here, before any
        // validation error can be recorded.
        int instanceIDAsInt = Integer.parseInt(instanceIDAsString);
        DeviceEnrollmentProgramInstance enrollmentInstance =
                new DeviceEnrollmentProgramInstanceHelper()
                        .read(instanceIDAsInt);
        // rare case: instance found in drop down is somehow no longer available
        if (enrollmentInstance == null) {
            ok = false;
            prestage.setDeviceEnrollmentProgramInstance(null);
            addErrorToRequest(FIELD_ACCOUNT,
                    "Unable to find an acceptable enrollment instance");
            return ok;
        }
        // switching instance
        if (prestage.getDeviceEnrollmentProgramInstance() != null
                && prestage.getDeviceEnrollmentProgramInstance().getID() != instanceIDAsInt) {
            prestage.setHasSwitchedInstance(true);
            prestage.setPreviousInstance(prestage.getDeviceEnrollmentProgramInstance());
            prestage.devicesRemovedFromScope(new ArrayList<String>(prestage.getDevices()));
        }
        prestage.setDeviceEnrollmentProgramInstance(enrollmentInstance);
        prestage.setSiteForEdit();
        prestage.setEnrollmentSite(enrollmentInstance.getSite());
        // Only full-access users on a site-aware server may override the site taken from the
        // enrollment instance. Everyone else always gets the instance's site.
        if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS) {
            if (StringUtils.isNotBlank(request.getParameter(FIELD_SITE))) {
                prestage.setEnrollmentSite(SiteHelper.getSiteByID(request.getParameter(FIELD_SITE)));
                prestage.setKeepExistingSiteMembership(request.getParameter(FIELD_KEEP_EXISTING_SITE_MEMBERSHIP) != null);
            }
        }

        // name of profile
        String field = request.getParameter(FIELD_PROFILE_NAME);
        if (StringUtils.isBlank(field)) {
            ok = false;
            addErrorToRequest(FIELD_PROFILE_NAME, "", TAB_SETTINGS,
                    TAB_GENERAL, null, null);
        }
        else {
            prestage.setName(field.trim());
        }

        // check if changing default prestage
        boolean makeDefaultPrestage = request.getParameter(FIELD_DEFAULT_PRESTAGE) != null;
        // The default flag is reset first, so leaving the box unchecked clears it. If another
        // prestage on the same instance is already the default, this returns early and every field
        // below goes unread.
        prestage.setDefaultPrestage(false);
        if (makeDefaultPrestage) {
            MobileDevicePrestage defaultPrestage =
                    MobileDevicePrestageHelper
                            .getDefaultPrestage(prestage
                                    .getDeviceEnrollmentProgramInstance()
                                    .getID());
            if (defaultPrestage != null
                    && prestage.getID() != defaultPrestage.getID()) {
                ok = false;
                addErrorToRequest(FIELD_DEFAULT_PRESTAGE,
                        "Another prestage is already the default");
                return ok;
            }
            else {
                prestage
                        .setDefaultPrestage(request
                                .getParameter(FIELD_DEFAULT_PRESTAGE) != null);
            }
        }

        // supervised
        prestage
                .setSupervised(request.getParameter(FIELD_IS_SUPERVISED) != null);

        // multi user
        prestage
                .setMultiUser(request.getParameter(FIELD_IS_MULTI_USER) != null);
        // number of shared accounts
        prestage.setMaximumSharedAccounts(Integer.parseInt(request
                .getParameter(FIELD_IS_MAXIMUM_SHARED_ACCOUNTS)));

        // allow pairing
        prestage
                .setAllowPairing(request.getParameter(FIELD_ALLOW_PAIRING) != null);

        // mandatory
        prestage
                .setMandatory(request.getParameter(FIELD_IS_MANDATORY) != null);

        // mdm removable
        prestage
                .setMdmRemovable(request.getParameter(FIELD_IS_MDM_REMOVABLE) == null);

        // assign device names using
        prestage
                .setAssignNamesUsing(request
                        .getParameter(FIELD_ASSIGN_NAMES_USING));

        // device name prefix
        prestage.setDeviceNamePrefix(request.getParameter(FIELD_PREFIX));

        // device name suffix
        prestage.setDeviceNameSuffix(request.getParameter(FIELD_SUFFIX));

        // managed names
        prestage.setManageNames(request.getParameter(FIELD_MANAGE_NAMES) != null);

        // keep existing location information
        prestage.setKeepExistingLocationInformation(request.getParameter(FIELD_KEEP_EXISTING_LOCATION) != null);

        // list of names
        prestage.getDeviceNames().clear();
        // Only the "List of Names" mode reads the names field, and the list is cleared first so
        // that switching to another mode leaves no stale names. The string must match the choice
        // in getAssignNamesUsingChoices exactly; a null mode throws here.
        if (prestage.getAssignNamesUsing().equals(
                "List of Names")) {
            String names = request.getParameter(FIELD_DEVICE_NAMES);
            // Commas and carriage returns become newlines so every separator reads alike. For
            // example "a, b\r\nc" turns into "a\n b\n\nc", which the tokenizer splits into "a", "
            // b" and "c". The tokenizer skips empty runs, and trim plus the empty check drops
            // blank entries.
            names = names.replaceAll(",", "\n");
            names = names.replaceAll("\r", "\n");
            names = names.replaceAll("\t", "");
            StringTokenizer st = new StringTokenizer(names, "\n");
            while (st.hasMoreTokens()) {
                String name = st.nextToken().trim();
                if (!name.equals("")) {
                    prestage.getDeviceNames().add(name);
                }
            }
            // The limit follows the number of names actually kept, so a list of three names with
            // one blank line yields a limit of 3.
            prestage.setLimitToCount(prestage.getDeviceNames().size());
        }

        // require authentication
        prestage
                .setRequireAuthentication(request
                        .getParameter(FIELD_REQUIRE_AUTH) != null);
        // Requiring authentication replaces any location information with an empty one. The block
        // further down then leaves location fields untouched while authentication is on.
        if (prestage.isRequireAuthentication()) {
            prestage.setLocationInformation(new LocationInformation());

            // A missing prompt parameter keeps the earlier prompt. Turning authentication off
            // clears it.
            if (request.getParameter(FIELD_AUTH_PROMPT) != null) {
                prestage
                        .setAuthenticationPrompt(request
                                .getParameter(FIELD_AUTH_PROMPT));
            }

        }
        else {
            prestage.setAuthenticationPrompt("");
        }

        // steps to skip
        prestage.getSkipSetupItems().clear();
        // Each skip item is read from a parameter named after the enum's toString value, so
        // renaming an enum constant changes the form field it binds to.
        for (SkipSetupItemEnum item : SkipSetupItemEnum.values()) {
            if (request.getParameter(item.toString()) != null) {
                prestage.getSkipSetupItems().add(item);
            }
        }

        // support phone number
        field = request.getParameter(FIELD_SUPPORT_PHONE_NUMBER);
        if (StringUtils.isBlank(field)) {
            ok = false;
            addErrorToRequest(FIELD_SUPPORT_PHONE_NUMBER, "",
                    TAB_SETTINGS, TAB_GENERAL, null, null);
        }
        else {
            prestage.setSupportPhoneNumber(field.trim());
        }

        // department
        field = request.getParameter(FIELD_PRESTAGE_DEPARTMENT);
        if (StringUtils.isBlank(field)) {
            ok = false;
            addErrorToRequest(FIELD_PRESTAGE_DEPARTMENT, "",
                    TAB_SETTINGS, TAB_GENERAL, null, null);
        }
        else {
            prestage.setDepartment(field.trim());
        }

        // devices
        prestage.getDevices()
                .addAll(
                        prestage.getDevicesToAdd());
        prestage.getDevices().removeAll(
                prestage.getDevicesToRemove());

        // location information
        if (!prestage.isRequireAuthentication() && !isLoactionInforamationNull()) {
            LocationInformation li = prestage.getLocationInformation();
            li.setUsername(request.getParameter(FIELD_USERNAME));
            li.setRealname(request.getParameter(FIELD_REAL_NAME));
            li.setEmail(request.getParameter(FIELD_EMAIL_ADDRESS));
            li.setPhone(request.getParameter(FIELD_PHONE));
            BuildingHelper buildingHelper =
                    SpringBridge.beans().getBuildingHelper();
            li.setBuilding(
                    buildingHelper
                            .getBuildingByID(request
                                    .getParameter(FIELD_BUILDING)));
            DepartmentHelper departmentHelper =
                    SpringBridge.beans().getDepartmentHelper();
            li.setDepartment(departmentHelper
            .getDepartmentByID(request
                    .getParameter(FIELD_DEPARTMENT)));
            li.setRoom(request.getParameter(FIELD_ROOM));
            li.setPosition(request.getParameter(FIELD_POSITION));
        }

        // purchasing information
        PurchasingInformation p = prestage
                .getPurchasingInformation();
        // A missing purchased-or-leased parameter throws here, and any value other than
        // "Purchased" means leased.
        p
                .setPurchased(request.getParameter(
                        FIELD_PURCHASED_OR_LEASED).equals("Purchased"));
        p.setPoNumber(request.getParameter(FIELD_PO_NUMBER));
        p.setPoDate(DateUtils.getGCFromRequest(request,
                FIELD_PO_DATE));
        p.setVendor(request.getParameter(FIELD_VENDOR));
        p.setWarrantyDate(DateUtils.getGCFromRequest(
                request, FIELD_WARRANTY_EXPIRES));
        p.setAppleCareID(request
                .getParameter(FIELD_APPLE_CARE_ID));
        p.setLeaseDate(DateUtils.getGCFromRequest(
                request, FIELD_LEASE_EXPIRES));
        p.setPurchasePrice(request
                .getParameter(FIELD_PURCHASE_PRICE));
        // Life expectancy must be a number, and a blank value throws NumberFormatException.
        p
                .setLifeExpectancy(
                        Integer.parseInt(request
                                .getParameter(FIELD_LIFE_EXPECTANCY)));
        p.setPurchasingAccount(request
                .getParameter(FIELD_PURCHASING_ACCOUNT));
        p.setPurchasingContact(request
                .getParameter(FIELD_PURCHASING_CONTACT));

        int newHashCode = prestage.hashCode();
        // The hash compare alone misses a certificate change or an instance switch, so those flags
        // force a redefine as well.
        hasChanged = originalHashCode != newHashCode || prestage.isAnchorCertsChanged()
                || prestage.isHasSwitchedInstance();

        return ok;
    }

    /**
     * This is true when the location fields were not posted at all, not when their values are
     * empty.
     */
    private boolean isLoactionInforamationNull() {
        return request.getParameter(FIELD_USERNAME) == null;
    }

    /**
     * If saving successful, send request to sync devices to Apple.
     *
     * @param success successfully saved.
     * @see com.pelreren.jss.frontend.HTMLResponse#performSaveComplete(boolean)
     */
    public void performSaveComplete(boolean success) {

        // cut out early if save failed
        if (!success){
            return;
        }

        // determine what must be done
        boolean profileIsInTheSystem =
                StringUtils.isNotBlank(prestage.getProfileUUID());
        boolean profileSettingsHaveChanged = hasChanged;
        boolean devicesHaveBeenAdded =
                prestage.getDevicesToAdd() != null
                        && !prestage.getDevicesToAdd().isEmpty();
        boolean devicesHaveBeenRemoved =
                prestage.getDevicesToRemove() != null
                        && !prestage.getDevicesToRemove().isEmpty();
        // A remove call only makes sense for a profile Apple already knows, meaning one with a
        // UUID. A prestage that has never been defined has no assignment to remove.
        boolean shouldCallRemoveService =
                devicesHaveBeenRemoved && profileIsInTheSystem;
        // Defining a profile covers the whole device set, so added devices are not assigned
        // separately when a define also happens. A dirty bit left by an earlier failed call forces
        // a redefine.
        boolean shouldCallDefineService =
                !profileIsInTheSystem
                        || profileSettingsHaveChanged
                        || MobileDevicePrestageHelper.isDirty(prestage);

        // connection to Apple for the current instance
        DeviceEnrollmentProgramConnection conn =
                new DeviceEnrollmentProgramConnection(
                        prestage.getDeviceEnrollmentProgramInstance());

        // send these requests in order
        if (shouldCallRemoveService) {
            if (prestage.isHasSwitchedInstance()) {
                DeviceEnrollmentProgramConnection removeConn = new DeviceEnrollmentProgramConnection(prestage.getPreviousInstance());
                removeProfileFromRemovedDevices(removeConn, prestage.getDevicesToRemove());
                // After a switch, the old instance's device list is refreshed too, because those
                // devices have just changed state there.
                prestage.getPreviousInstance().updateDevicesFromApple(false);
            } else {
                removeProfileFromRemovedDevices(conn, prestage.getDevicesToRemove());
            }
        }
        if (shouldCallDefineService) {
            defineNewProfile(conn);
        }
        else if (devicesHaveBeenAdded) {
            assignNewDevicesToExistingProfile(conn, prestage.getDevicesToAdd());
        }

        // refresh the device list from Apple after calling
        if (shouldCallRemoveService || shouldCallDefineService || devicesHaveBeenAdded) {
            prestage.getDeviceEnrollmentProgramInstance().updateDevicesFromApple(false);
        }

    }

    /**
     * On success this clears the assign-device notifications and the dirty bit. On failure it
     * records a notification and sets the dirty bit, so the next save or Refresh redefines the
     * profile.
     */
    private void assignNewDevicesToExistingProfile(
                                                   DeviceEnrollmentProgramConnection conn,
                                                   Collection<String> toBeAdded) {
        // assign added devices to profile
        String[] addedSerialNumberList =
                toBeAdded.toArray(new String[toBeAdded.size()]);
        jamfLog.debug("adding devices to profile " + prestage.getProfileUUID()
                + "\n" + Arrays.toString(addedSerialNumberList));
        AssignProfileRequest request =
                new AssignProfileRequest(prestage.getProfileUUID(),
                        addedSerialNumberList);
        try {
            conn.sendRequest(request);
            UINotificationHelper.clearErrors(UINotificationType.DEP_ASSIGN_DEVICES,
                    prestage.getObjectID(), prestage.getID());
            MobileDevicePrestageHelper
                    .markDirtyBit(prestage, false);
        }
        catch (DeviceEnrollmentProgramException e) {
            // error messages are shown on frontend if there is any.
            jamfLog.error(e,e);
            UINotificationHelper
                    .saveNotification(new UINotification(UINotificationType.DEP_ASSIGN_DEVICES,
                            "Unable to contact " + DeviceEnrollmentURLHelper.getBaseURL()
                                    + " to add a device to a PreStage enrollment"), prestage.getObjectID(), prestage
                            .getID());
            MobileDevicePrestageHelper
                    .markDirtyBit(prestage, true);
        }
    }

    /**
     * The remove request carries only serial numbers, not the profile UUID, so it detaches them
     * from whatever profile they hold on the connection's instance. Failure handling matches the
     * assign path.
     */
    private void removeProfileFromRemovedDevices(
                                                 DeviceEnrollmentProgramConnection conn,
                                                 Collection<String> toBeRemoved) {
        // remove profile from deleted devices
        String[] removedSerialNumberList =
                toBeRemoved.toArray(new String[toBeRemoved.size()]);
        jamfLog.debug("removing devices from profile "
                + prestage.getProfileUUID() + "\n" + Arrays.toString(removedSerialNumberList));
        RemoveProfileRequest request =
                new RemoveProfileRequest(removedSerialNumberList);
        try {
            conn.sendRequest(request);
            UINotificationHelper.clearErrors(UINotificationType.DEP_REMOVE_DEVICES,
                    prestage.getObjectID(), prestage.getID());
            MobileDevicePrestageHelper
                    .markDirtyBit(prestage, false);
        }
        catch (DeviceEnrollmentProgramException e) {
            // error messages are shown on frontend if there is any.
            jamfLog.error(e,e);
            UINotificationHelper.saveNotification(
                    new UINotification(UINotificationType.DEP_REMOVE_DEVICES, "Unable to contact "
                            + DeviceEnrollmentURLHelper.getBaseURL() + " to remove a device from a PreStage enrollment"), prestage
                            .getObjectID(), prestage.getID());
            MobileDevicePrestageHelper
                    .markDirtyBit(prestage, true);
        }
    }

    private void defineNewProfile(DeviceEnrollmentProgramConnection conn) {
        MobileDevicePrestageHelper.defineProfile(prestage, conn);
    }

    /**
     * @see com.pelreren.jss.frontend.HTMLResponse#respondToCustomAction()
     */
    protected int respondToCustomAction() {

        // refresh
        if (userAction.equals(REFRESH_ACTION)) {

            // define a new profile
            if (MobileDevicePrestageHelper.isDirty(prestage)) {
                // A null connection is passed here, unlike the save path, which builds one for the
                // instance.
                defineNewProfile(null);
            }

            prestage.getDeviceEnrollmentProgramInstance().updateDevicesFromApple(true);

            prepareObjectView();
            return INCLUDE_PAGE_CRUD_FOR_OBJECT;
        }

        // fall back to super lookup
        return super.respondToCustomAction();
    }

    /**
     * @see com.pelreren.jss.frontend.HTMLResponse#generateInternalAJAXResponse(java.lang.String)
     */
    public InternalAJAXResponse generateInternalAJAXResponse(
                                                             String requestParameter) {
        if ("ACCOUNT_DEVICES".equalsIgnoreCase(requestParameter)) {
            return new DEPDevicesAJAXResponse(this, prestage.getDeviceEnrollmentProgramInstance(), prestage);
        }
        return super.generateInternalAJAXResponse(requestParameter);
    }

    /**
     * @see com.pelreren.jss.frontend.HTMLResponse#respondToAJAXRequest(org.w3c.dom.Document,
     *      org.w3c.dom.Element)
     */
    public int respondToAJAXRequest(Document xmldoc, Element root) {
        if (ajaxAction.equals(AJAX_ACTION_ADD_DEVICE)) {
            // Serials arrive as one comma-joined string, and a missing parameter throws. An empty
            // string yields one empty serial.
            String serialsConcated =
                    request.getParameter("serials");
            List<String> serials =
                    Arrays.asList(serialsConcated.split(","));
            prestage.devicesAddedToScope(serials);
            return 0;
        }
        if (ajaxAction.equals(AJAX_ACTION_REMOVE_DEVICE)) {
            String serialsConcated =
                    request.getParameter("serials");
            List<String> serials =
                    Arrays.asList(serialsConcated.split(","));
            prestage.devicesRemovedFromScope(serials);
            return 0;
        }

        if (ajaxAction.equals(AJAX_ACTION_DELETE_ATTACHMENT)) {
            FileAttachment attachment = new FileAttachment();
            // The attachment is only unassigned from this prestage. A non-numeric ID throws.
            attachment.setID(Integer.parseInt(request
                    .getParameter("attachmentID")));
            SpringBridge
                    .beans()
                    .getFileAttachmentHelper()
                    .unassignAttachmentToObject(attachment,
                            prestage);

            // set attachment selected
            session.setAttribute("lastSideTab",
                    MobileDevicePrestageHTMLResponse.TAB_ATTACHMENTS);

            return 0;
        }

        if (ajaxAction.equals(AJAX_ACTION_DELETE_CERTIFICATE)) {
            String cert = request.getParameter("cert");
            prestage.removeAnchorCertificateByHash(cert);
            return 0;
        }

        return super.respondToAJAXRequest(xmldoc, root);
    }

    /**
     * Get instances that could be assigned to a pre-stage enrollment for a site.
     * @param user the user making the request.
     * @param currentSite the site to filter by.
     * @return the select options for the GUI.
     */
    public static InputField.SelectOptions getDEPInstanceSelectOptions(
                                                            Account user,
                                                            Site currentSite) {
        List<DeviceEnrollmentProgramInstance> instancesToSelect =
                new LinkedList<DeviceEnrollmentProgramInstance>(DeviceEnrollmentProgramInstanceHelper.getInstances());
        InputField.SelectOptions options =  new InputField.SelectOptions();

        // present to any full access obj and selected site for basic access
        if (SiteHelper.isSiteAware()
                && user.getAccessLevel() != Account.FULL_ACCESS) {
            // Users who are not full access see only instances in their current site. The list is
            // copied so the helper's list is not filtered in place.
            currentSite.filterArrayList(instancesToSelect);
        }

        for (DeviceEnrollmentProgramInstance instance : instancesToSelect) {
            options.addOption(instance.getID(),
                    instance.getName());
        }
        // shouldn't happen, isCreateable is guarded
        if (options.isEmpty()) {
            options.addOption(-1, "No instances available");
        }
        return options;
    }

    /**
     * Get a site or sites that can be assigned to a particular prestage.
     * @param user the user making the request.
     * @param prestage the pre-stage to get potential sites from.
     * @return the select options for the GUI.
     */
    public static InputField.SelectOptions getSiteSelectOptions(Account user,
                                                     MobileDevicePrestage prestage) {
        InputField.SelectOptions options =
                new InputField.SelectOptions();

        // display current site ID
        Site prestageSite = prestage.getSite();
        // The prestage's current site is always the first option. Other sites are offered only for
        // full-access users on a site-aware server when the prestage has no site, that is ID -1.
        options.addOption(prestageSite.getID(),
                prestageSite.getName());

        // retrieve selectable sites, edit only
        if (SiteHelper.isSiteAware()
                && user.getAccessLevel() == Account.FULL_ACCESS
                && prestageSite.getID() == -1) {
            for (Site site : SiteHelper.getSites()) {
                options.addOption(site.getID(),
                        site.getName());
            }
        }
      return options;
    }

    /**
     * @return the choices for how device names are assigned.
     */
    public static InputField.SelectOptions getAssignNamesUsingChoices() {
        InputField.SelectOptions options =
                new InputField.SelectOptions();
        // These labels are stored as the assign-names mode and compared by exact text in
        // readObjectChangesFromRequest.
        options.addOption("Default Names");
        options.addOption("Serial Numbers");
        options.addOption("List of Names");
        return options;
    }

    /**
     * Only creatable when an instance is available for the current site.
     * @see com.pelreren.jss.frontend.HTMLResponse#isCreateable()
     */
    public boolean isCreateable() {
        // The button is hidden when the current site has no enrollment instance, so
        // getDEPInstanceSelectOptions should not return only its placeholder.
        return !DeviceEnrollmentProgramInstanceHelper.getInstancesForSite(currentSite).isEmpty()
                && super.isCreateable();
    }
}
