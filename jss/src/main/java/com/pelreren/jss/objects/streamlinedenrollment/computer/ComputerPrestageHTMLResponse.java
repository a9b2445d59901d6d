/*
 * Drives the admin web page for computer prestage enrollment records: the list view, the edit
 * form, the form's extra buttons, its AJAX calls and the follow-up calls to the remote enrollment
 * service once a save succeeds. The framework calls castObject to bind targetObject to the typed
 * prestage field. After that, readObjectChangesFromRequest copies the form into the prestage,
 * counts errors per tab and records in hasChanged whether anything relevant moved.
 * performSaveComplete then combines hasChanged with the prestage's pending device add and remove
 * sets. From these it decides whether to strip the profile from removed serials, define a profile,
 * or only assign added serials, and then refreshes the instance's device list. AJAX actions and
 * custom actions only change the in-memory prestage, so nothing reaches the service until a save
 * completes or Refresh is pressed.
 */
package com.pelreren.jss.objects.streamlinedenrollment.computer;

import com.pelreren.jss.exceptions.security.CertificateAuthorityCreationException;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.InternalAJAXResponse;
import com.pelreren.jss.frontend.notification.UINotification;
import com.pelreren.jss.frontend.notification.UINotificationHelper;
import com.pelreren.jss.frontend.notification.UINotificationType;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.Directory;
import com.pelreren.jss.mdm.ipcu.payloads.Passcode;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.streamlinedenrollment.DEPDevicesAJAXResponse;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentPrestage;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstance;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstanceHelper;
import com.pelreren.jss.objects.streamlinedenrollment.PrestageAccountSettings;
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

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each overridden hook falls back to the PrestageAdminAccountHTMLResponse version for any action
 * or parameter it does not handle itself.
 */
public class ComputerPrestageHTMLResponse extends PrestageAdminAccountHTMLResponse
{
    private static final Logger jamfLog = Logger.getLogger (ComputerPrestageHTMLResponse.class);

    // Top level fields
    public static final String FIELD_ACCOUNT = "COMPUTER_DEP_PRESTAGE_ACCOUNT";
    /**
     * Request parameter names; checkbox-style fields are read as true when the parameter is
     * present at all and false when it is absent.
     */
    public static final String FIELD_PROFILE_NAME = "COMPUTER_DEP_PRESTAGE_PROFILE_NAME";
    public static final String FIELD_IS_MANDATORY = "COMPUTER_DEP_PRESTAGE_IS_MANDATORY";
    public static final String FIELD_IS_MDM_REMOVABLE = "COMPUTER_DEP_PRESTAGE_IS_MDM_REMOVABLE";
    public static final String FIELD_SUPPORT_PHONE_NUMBER = "COMPUTER_DEP_PRESTAGE_SUPPORT_PHONE_NUMBER";
    public static final String FIELD_SKIP_SETUP_ITEMS = "COMPUTER_DEP_PRESTAGE_SKIP_SETUP_ITEMS";
    public static final String FIELD_STREAMLINED_ENROLLMENT_ACCOUNT_LIST = "COMPUTER_DEP_PRESTAGE_STREAMLINED_ENROLLMENT_ACCOUNT_LIST";
    /**
     * When this checkbox is present, the location fields are replaced by an empty
     * LocationInformation and the authentication prompt becomes editable.
     */
    public static final String FIELD_REQUIRE_AUTH = "FIELD_REQUIRE_AUTH";
    public static final String FIELD_AUTH_PROMPT = "FIELD_AUTH_PROMPT";
    public static final String FIELD_UPLOAD_ANCHOR_CERTS = "FIELD_UPLOAD_ANCHOR_CERTS";
    public static final String FIELD_SUPERVISING_HOST_CERTS = "COMPUTER_DEP_PRESTAGE_SUPERVISING_HOST_CERTS";
    /**
     * Only one prestage per enrollment instance may carry this flag; readObjectChangesFromRequest
     * rejects the form if another prestage already has it.
     */
    public static final String FIELD_DEFAULT_PRESTAGE = "FIELD_DEFAULT_PRESTAGE";
    public static final String FIELD_PRESTAGE_DEPARTMENT = "COMPUTER_DEP_PRESTAGE_DEPARTMENT";
    public static final String LABEL_SETUP_STEPS_TO_SKIP = "COMPUTER_DEP_PRESTAGE_LABEL_STEPS_TO_SKIP";

    // Tab - Settings
    public static final String TAB_SETTINGS = "COMPUTER_DEP_PRESTAGE_TAB_SETTINGS";

    // Tab - Scope
    public static final String TAB_SCOPE = "COMPUTER_DEP_PRESTAGE_TAB_SCOPE";
    
    // Tab - General
    public static final String TAB_GENERAL = "General";
    
    /**
     * Also used as a custom action name: respondToCustomAction adds a fresh Passcode payload when
     * the user action equals this value.
     */
    public static final String FIELD_CONFIGURE_PASSCODE = "FIELD_CONFIGURE_PASSCODE";
    /**
     * Also used as a custom action name that marks the account settings payload as configured and
     * flags the account settings as changed.
     */
    public static final String FIELD_CONFIGURE_PRESTAGE_ACCOUNT = "FIELD_CONFIGURE_PRESTAGE_ACCOUNT";
    
    // Tab - User Info
    public static final String TAB_LOCATION = "User and Location Information";
    /**
     * Location fields are read only when authentication is not required and FIELD_USERNAME was
     * submitted.
     */
    public static final String FIELD_LOCATION_HEADING = "FIELD_LOCATION_HEADING";
    public static final String FIELD_USERNAME = "FIELD_USERNAME";
    public static final String FIELD_REAL_NAME = "FIELD_REAL_NAME";
    public static final String FIELD_EMAIL_ADDRESS = "FIELD_EMAIL_ADDRESS";
    public static final String FIELD_PHONE = "FIELD_PHONE";
    public static final String FIELD_BUILDING = "FIELD_BUILDING";
    public static final String FIELD_DEPARTMENT = "FIELD_DEPARTMENT";
    public static final String FIELD_ROOM = "FIELD_ROOM";
    public static final String FIELD_POSITION = "FIELD_POSITION";
    
    // Tab - Purchasing
    public static final String TAB_PURCHASING = "Purchasing Information";
    public static final String FIELD_PURCHASING_HEADING = "FIELD_PURCHASING_HEADING";
    /**
     * The value must equal exactly "Purchased" to mark the device as purchased; any other value
     * marks it as leased.
     */
    public static final String FIELD_PURCHASED_OR_LEASED = "FIELD_PURCHASED_OR_LEASED";
    public static final String FIELD_PO_NUMBER = "FIELD_PO_NUMBER";
    public static final String FIELD_PO_DATE = "FIELD_PO_DATE";
    public static final String FIELD_VENDOR = "FIELD_VENDOR";
    public static final String FIELD_WARRANTY_EXPIRES = "FIELD_WARRANTY_EXPIRES";
    public static final String FIELD_APPLE_CARE_ID = "FIELD_APPLE_CARE_ID";
    public static final String FIELD_LEASE_EXPIRES = "FIELD_LEASE_EXPIRES";
    public static final String FIELD_PURCHASE_PRICE = "FIELD_PURCHASE_PRICE";
    /**
     * Parsed with Integer.parseInt, so the form must always send a whole number for this field.
     */
    public static final String FIELD_LIFE_EXPECTANCY = "FIELD_LIFE_EXPECTANCY";
    public static final String FIELD_PURCHASING_ACCOUNT = "FIELD_PURCHASING_ACCOUNT";
    public static final String FIELD_PURCHASING_CONTACT = "FIELD_PURCHASING_CONTACT";
    
    // Tab - Attachments
    public static final String TAB_ATTACHMENTS = "Attachments";
    /**
     * Tab and field names used to send the user back to the attachments side tab after an
     * attachment is removed over AJAX.
     */
    public static final String FIELD_UPLOAD_ATTACHMENT = "FIELD_UPLOAD_ATTACHMENT";

    /**
     * AJAX action names matched by respondToAJAXRequest; the add and remove device actions expect
     * a comma-separated "serials" parameter.
     */
    public static final String AJAX_ACTION_DELETE_ATTACHMENT = "AJAX_ACTION_DELETE_ATTACHMENT";
    public static final String AJAX_ACTION_ADD_DEVICE = "AJAX_ACTION_ADD_DEVICE";
    public static final String AJAX_ACTION_REMOVE_DEVICE = "AJAX_ACTION_REMOVE_DEVICE";
    public static final String AJAX_ACTION_DELETE_CERTIFICATE = "AJAX_ACTION_DELETE_CERTIFICATE";

    /**
     * Custom action that appends a new Directory payload whose index equals the current number of
     * bindings.
     */
    public static final String FIELD_CONFIGURE_DIRECTORY = "FIELD_CONFIGURE_DIRECTORY";
    /**
     * Read only in site-aware mode for full-access accounts, and only when it is not blank;
     * otherwise the site comes from the enrollment instance.
     */
    public static final String FIELD_SITE = "site";
    public static final String FIELD_KEEP_EXISTING_SITE_MEMBERSHIP = "FIELD_KEEP_EXISTING_SITE_MEMBERSHIP";
    public static final String FIELD_KEEP_EXISTING_LOCATION = "FIELD_KEEP_EXISTING_LOCATION";

    /**
     * Shown as the alternative action button; pressing it retries a pending profile definition and
     * forces a device refresh.
     */
    private static final String REFRESH_ACTION = "Refresh";

    /**
     * Set to false on the request when the enrollment program is not configured or the user lacks
     * read privilege, so the list page can show that state.
     */
    public static final String DEP_PROGRAM_AVAILABLE = "DEP_PROGRAM_AVAILABLE";

    /**
     * Points the page at its URIs and JSP, and creates an empty ComputerPrestage as the target;
     * castObject must run before the typed prestage field is usable.
     */
    public ComputerPrestageHTMLResponse()
    {
        respondToURI = "computerEnrollmentPrestage.html";
        redirectParentURI = "computerEnrollmentPrestage.html";
        includePageListObjects = "computerEnrollmentPrestage.jsp";
        includePageCRUDForObject = "computerEnrollmentPrestage.jsp";
        parentTabURI = "computers.html";
        targetObject = new ComputerPrestage();
    }

    /**
     * Typed view of targetObject, assigned by castObject and shared by every handler below.
     */
    private ComputerPrestage prestage;
    /**
     * Set by readObjectChangesFromRequest and consumed by performSaveComplete, so both calls must
     * happen on the same instance and in that order.
     */
    private boolean hasChanged = false;

    /**
     * Counts blank support phone and department errors from the last form read; published to the
     * page so the General tab can show an error count.
     */
    private int errorsGeneral = 0;
    
    /**
     * Sum of the error counts of all Directory payloads from the last form read; reset to zero
     * when the last binding is removed.
     */
    private int errorsDirectories = 0;

    protected void castObject()
    {
        prestage = (ComputerPrestage)targetObject;
    }

    /**
     * Returns the plain list page with no rows when the program is not configured or the user
     * cannot read prestages; otherwise it shows every prestage under a single Name column.
     */
    protected int prepareListView()
    {
        if (!DeviceEnrollmentProgramInstanceHelper.isProgramConfigured() || !user.isPrivileged(new ComputerPrestage().getPrivilegeRead()))
        {
            request.setAttribute(DEP_PROGRAM_AVAILABLE, false);
            return INCLUDE_PAGE_LIST_OBJECTS;
        }
        
        listHeadings.add("Name");
        listObjects.addAll(ComputerPrestageHelper.getPrestages());

        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    protected int prepareObjectView()
    {
    	// Only unsaved prestages, marked by ID -1, get the default anchor certificate; saved ones
    	// keep whatever certificates they already hold.
    	if(prestage != null && prestage.getID() == -1) {
	        // Adds the built-in CA certificate only when no anchor certificate exists yet and the
	        // built-in CA is in use; if the CA cannot be created, the error is logged and the page
	        // still renders.
	        if (prestage.getAnchorCertificates().size() == 0 && TomcatSettingsHelper.getTomcatSettings().isBuiltInCAUsed())
	        {
	            try
	            {
	                prestage.addAnchorCertificate(JAMFCertificateAuthority.getInstance().getCACertificate());
	            }
	            catch (CertificateAuthorityCreationException e)
	            {
	                jamfLog.error(e, e);
	            }
	        }
        }
        
        // Publishes the error counts from the most recent form read so the form can flag the
        // General and Directories sections.
        request.setAttribute("errorsGeneral", errorsGeneral);
        request.setAttribute("errorsDirectories", errorsDirectories);
        request.setAttribute("prestageComputerBinding", true);
        request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", REFRESH_ACTION);

        return super.prepareObjectView();
    }

    /**
     * Resets state tied to the remote service before the base class copies the record: the blank
     * profile UUID later makes performSaveComplete define a new profile, the device list starts
     * empty, and the default flag is dropped so two prestages cannot both claim it.
     */
    protected void getClone(CRUDObject original)
    {
        ComputerPrestage computerPrestage = (ComputerPrestage)original;
        computerPrestage.setProfileUUID("");
        computerPrestage.getDevices().clear();
        computerPrestage.setDefaultPrestage(false);

        super.getClone(original);

        // Both payload profile IDs are set to -1, the unsaved marker used throughout this class,
        // before the helper updates the matching profiles for the copy.
        computerPrestage.setDirectoryBindingsID(-1);
        new ComputerPrestageHelper().updateDirectoryBindingsProfile(computerPrestage);

        computerPrestage.setPasscodeID(-1);
        new ComputerPrestageHelper().updatePasscodeProfile(computerPrestage);

    }

    @Override
    protected boolean readObjectChangesFromRequest()
    {
        // Any validation failure sets ok to false but reading continues, so all field errors reach
        // the page in one pass, except for the two early returns below.
        boolean ok = true;
        errorsGeneral = 0;
        errorsDirectories = 0;
        // Snapshot compared with the hash after all fields are read to decide hasChanged.
        int originalHashCode = prestage.hashCode();

        String instanceIDAsString = request.getParameter(FIELD_ACCOUNT);
        // The account parameter must be present and numeric, otherwise Integer.parseInt throws
        // before any field is read.
        int instanceIDAsInt = Integer.parseInt(instanceIDAsString);
        DeviceEnrollmentProgramInstance enrollmentInstance = new DeviceEnrollmentProgramInstanceHelper().read(instanceIDAsInt);
        // An unknown instance clears the prestage's instance and returns at once, so no other
        // field is read and hasChanged keeps its previous value.
        if (enrollmentInstance == null)
        {
            ok = false;
            prestage.setDeviceEnrollmentProgramInstance(null);
            addErrorToRequest(FIELD_ACCOUNT, "Unable to find an acceptable enrollment instance");
            return ok;
        }

        // Switching to a different instance keeps the old instance for performSaveComplete and
        // queues every current serial for removal, so those devices are released through the old
        // instance's connection.
        if (prestage.getDeviceEnrollmentProgramInstance() != null && prestage.getDeviceEnrollmentProgramInstance().getID() != instanceIDAsInt)
        {
            prestage.setHasSwitchedInstance(true);
            prestage.setPreviousInstance(prestage.getDeviceEnrollmentProgramInstance());
            prestage.devicesRemovedFromScope(new ArrayList<String>(prestage.getDevices()));
        }

        prestage.setDeviceEnrollmentProgramInstance(enrollmentInstance);

        // a 1-many instance maps to a single site
        prestage.setSiteForEdit();
        // The site defaults to the chosen instance's site; only a full-access user in site-aware
        // mode can override it below.
        prestage.setEnrollmentSite(enrollmentInstance.getSite());

        // Full access accounts only can change the site, and only when final assignment to an instance is already set
        if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS && StringUtils.isNotBlank(request.getParameter(FIELD_SITE)))
        {
            // The keep-membership checkbox is read only together with an explicit site, so other
            // users never change it here.
            prestage.setEnrollmentSite(SiteHelper.getSiteByID(request.getParameter(FIELD_SITE)));
            prestage.setKeepExistingSiteMembership(request.getParameter(FIELD_KEEP_EXISTING_SITE_MEMBERSHIP) != null);
        }
        
        String field = request.getParameter(FIELD_PROFILE_NAME);
        // A blank name adds an error on the General tab but does not increase errorsGeneral.
        if (StringUtils.isBlank(field))
        {
            ok = false;
            addErrorToRequest(FIELD_PROFILE_NAME, "", TAB_SETTINGS, TAB_GENERAL, null, null);
        }
        else
        {
            prestage.setName(field.trim());
        }

        // The flag is cleared first and set again only when allowed. For example, if instance 3's
        // default is prestage 7 and prestage 9 is submitted with the box ticked, the form fails
        // and returns early; ticking it on prestage 7 itself keeps the flag.
        boolean makeDefaultPrestage = request.getParameter(FIELD_DEFAULT_PRESTAGE) != null;
        prestage.setDefaultPrestage(false);

        if (makeDefaultPrestage)
        {
            ComputerPrestage defaultPrestage = ComputerPrestageHelper.getDefaultPrestage(prestage.getDeviceEnrollmentProgramInstance().getID());
            if (defaultPrestage == null || (prestage.getID() == defaultPrestage.getID()))
            {
                prestage.setDefaultPrestage(request.getParameter(FIELD_DEFAULT_PRESTAGE) != null);
            }
            else
            {
                ok = false;
                addErrorToRequest(FIELD_DEFAULT_PRESTAGE, "Another prestage is already the default");
                return ok;
            }
        }

        // Checkbox fields: a present parameter means checked and an absent one means unchecked.
        prestage.setMandatory(request.getParameter(FIELD_IS_MANDATORY) != null);
        prestage.setMdmRemovable(request.getParameter(FIELD_IS_MDM_REMOVABLE) != null);
        prestage.setKeepExistingLocationInformation(request.getParameter(FIELD_KEEP_EXISTING_LOCATION) != null);
        
        prestage.setRequireAuthentication(request.getParameter(FIELD_REQUIRE_AUTH) != null);
        
        // With authentication required, stored location data is replaced by an empty record, and
        // the prompt is overwritten only when the parameter is submitted, so an absent prompt
        // keeps its earlier text.
        if (prestage.isRequireAuthentication())
        {
            // if device comes back without user information, reset user information to empty /readable/ values
            prestage.setLocationInformation(new LocationInformation());

            if (request.getParameter(FIELD_AUTH_PROMPT) != null)
            {
                prestage.setAuthenticationPrompt(request.getParameter(FIELD_AUTH_PROMPT));
            }
        }
        else
        {
            prestage.setAuthenticationPrompt("");
        }

        // The skip list is rebuilt from scratch, with one request parameter per enum constant
        // whose name is its toString value; unticked items drop out because they send no
        // parameter.
        prestage.getSkipSetupItems().clear();
        for (SkipSetupItemEnum item : SkipSetupItemEnum.values())
        {
            if (request.getParameter(item.toString()) != null)
            {
                prestage.getSkipSetupItems().add(item);
            }
        }

        // The support phone and department parameters must be present, since trim is called on
        // them directly; blank values count toward errorsGeneral.
        prestage.setSupportPhoneNumber(request.getParameter(FIELD_SUPPORT_PHONE_NUMBER).trim());
        if (StringUtils.isBlank(prestage.getSupportPhoneNumber()))
        {
            ok = false;
            addErrorToRequest(FIELD_SUPPORT_PHONE_NUMBER, "", TAB_SETTINGS, TAB_GENERAL, null, null);
            errorsGeneral++;
        }
        prestage.setDepartment(request.getParameter(FIELD_PRESTAGE_DEPARTMENT).trim());
        if (StringUtils.isBlank(prestage.getDepartment()))
        {
            ok = false;
            addErrorToRequest(FIELD_PRESTAGE_DEPARTMENT, "", TAB_SETTINGS, TAB_GENERAL, null, null);
            errorsGeneral++;
        }

        // Pending additions are merged before pending removals, so a serial queued in both ends up
        // removed from the device set.
        prestage.getDevices().addAll(prestage.getDevicesToAdd());
        prestage.getDevices().removeAll(prestage.getDevicesToRemove());
        // at this point, the device information, also kept in jamf, should match the information in apple

        if (!prestage.isRequireAuthentication() && (!isLocationInformationNull()))
        {
            LocationInformation li = prestage.getLocationInformation();
            li.setUsername(request.getParameter(FIELD_USERNAME));
            li.setRealname(request.getParameter(FIELD_REAL_NAME));
            li.setEmail(request.getParameter(FIELD_EMAIL_ADDRESS));
            li.setPhone(request.getParameter(FIELD_PHONE));
            BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
            li.setBuilding(buildingHelper.getBuildingByID(request.getParameter(FIELD_BUILDING)));
            DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
            li.setDepartment(departmentHelper.getDepartmentByID(request.getParameter(FIELD_DEPARTMENT)));
            li.setRoom(request.getParameter(FIELD_ROOM));
            li.setPosition(request.getParameter(FIELD_POSITION));
        }

        PurchasingInformation p = prestage.getPurchasingInformation();
        // Purchasing data is read on every submit; dates go through DateUtils.getGCFromRequest,
        // and life expectancy must parse as an int.
        p.setPurchased(request.getParameter(ComputerPrestageHTMLResponse.FIELD_PURCHASED_OR_LEASED).equals("Purchased"));
        p.setPoNumber(request.getParameter(ComputerPrestageHTMLResponse.FIELD_PO_NUMBER));
        p.setPoDate(DateUtils.getGCFromRequest(request, ComputerPrestageHTMLResponse.FIELD_PO_DATE));
        p.setVendor(request.getParameter(ComputerPrestageHTMLResponse.FIELD_VENDOR));
        p.setWarrantyDate(DateUtils.getGCFromRequest(request, ComputerPrestageHTMLResponse.FIELD_WARRANTY_EXPIRES));
        p.setAppleCareID(request.getParameter(ComputerPrestageHTMLResponse.FIELD_APPLE_CARE_ID));
        p.setLeaseDate(DateUtils.getGCFromRequest(request, ComputerPrestageHTMLResponse.FIELD_LEASE_EXPIRES));
        p.setPurchasePrice(request.getParameter(ComputerPrestageHTMLResponse.FIELD_PURCHASE_PRICE));
        p.setLifeExpectancy(Integer.parseInt(request.getParameter(ComputerPrestageHTMLResponse.FIELD_LIFE_EXPECTANCY)));
        p.setPurchasingAccount(request.getParameter(ComputerPrestageHTMLResponse.FIELD_PURCHASING_ACCOUNT));
        p.setPurchasingContact(request.getParameter(ComputerPrestageHTMLResponse.FIELD_PURCHASING_CONTACT));

        // Each directory payload reads its own parameters; their error counts add up into
        // errorsDirectories, and any error fails the form.
        for (Directory directory : prestage.getDirectoryBindings())
        {
            directory.readObjectChangesFromRequest(request, this, null);
            if (directory.getErrorCount() != 0)
            {
                ok = false;
                errorsDirectories += directory.getErrorCount();
            }
        }

        Passcode passcode = prestage.getPasscode();
        if (passcode != null)
        {
            passcode.readObjectChangesFromRequest(request, this, null);
            // Passcode errors fail the form but are not added to either tab counter.
            ok &= (passcode.getErrorCount() == 0);
        }

        // The base class reads the admin-account section last, and its result is ANDed into ok.
        ok &= super.readObjectChangesFromRequest();

        int newHashCode = prestage.hashCode();
        // Besides a changed hash, a certificate change, an account settings change or an instance
        // switch also counts as a change, so a new profile definition is triggered for any of
        // them.
        hasChanged = (originalHashCode != newHashCode || prestage.isAnchorCertsChanged() || prestage.isAccountSettingsChanged()
                || prestage.isHasSwitchedInstance());

        return ok;
    }

    /**
     * The missing username parameter is the only test used to decide that the whole location
     * section was left off the form.
     */
    private boolean isLocationInformationNull()
    {
        return request.getParameter(FIELD_USERNAME) == null;
    }

    /**
     * Does nothing after a failed save. Example: a profile UUID exists, settings are unchanged,
     * the prestage is not dirty, and two serials were added. Removal is skipped, definition is
     * skipped, the two serials are assigned to the existing profile, and the device list is
     * refreshed.
     */
    public void performSaveComplete(boolean success)
    {
        if (!success) return;

        boolean profileIsInTheSystem = StringUtils.isNotBlank(prestage.getProfileUUID());
        boolean profileSettingsHaveChanged = hasChanged;
        boolean devicesHaveBeenAdded = prestage.getDevicesToAdd() != null && !prestage.getDevicesToAdd().isEmpty();
        boolean devicesHaveBeenRemoved = prestage.getDevicesToRemove() != null && !prestage.getDevicesToRemove().isEmpty();

        // Removal needs an existing profile UUID; a prestage that was never defined has nothing to
        // strip from devices.
        boolean shouldCallRemoveService = devicesHaveBeenRemoved && profileIsInTheSystem;
        // Definition runs for a new profile, for changed settings, or when an earlier call failed
        // and left the dirty bit set.
        boolean shouldCallDefineService = !profileIsInTheSystem || profileSettingsHaveChanged || ComputerPrestageHelper.isDirty(prestage);
        DeviceEnrollmentProgramConnection conn = new DeviceEnrollmentProgramConnection(prestage.getDeviceEnrollmentProgramInstance());

        if (shouldCallRemoveService)
        {
            // After an instance switch, removed devices are released through the previous
            // instance's connection and that instance's device list is refreshed.
            if (prestage.isHasSwitchedInstance())
            {
                // devices previously associated with another instance are removed through that instance
                DeviceEnrollmentProgramConnection removeConn = new DeviceEnrollmentProgramConnection(
                        prestage.getPreviousInstance());
                removeProfileFromRemovedDevices(removeConn, prestage.getDevicesToRemove());
                prestage.getPreviousInstance().updateDevicesFromApple(false);
            }
            else
            {
                removeProfileFromRemovedDevices(conn, prestage.getDevicesToRemove());
            }
        }

        // Definition and assignment exclude each other: when a profile is defined, added devices
        // are not sent separately.
        if (shouldCallDefineService)
        {
            defineNewProfile(conn);
        }
        else if (devicesHaveBeenAdded)
        {
            // at this point i know that a devices have been added, but they weren't added to a new profile
            assignNewDevicesToExistingProfile(conn, prestage.getDevicesToAdd());
        }

        // meaning we did something, and need to update
        if (shouldCallRemoveService || shouldCallDefineService || devicesHaveBeenAdded)
        {
            // Refreshes the current instance's device list without forcing it, but only when at
            // least one remote call was attempted.
            prestage.getDeviceEnrollmentProgramInstance().updateDevicesFromApple(false);
        }
    }

    /**
     * Sends the added serials to the existing profile UUID. On success, earlier assign
     * notifications are cleared along with the dirty bit. On failure, the error is logged, a UI
     * notification is saved and the dirty bit is set, so the next save or Refresh defines the
     * profile again.
     */
    private void assignNewDevicesToExistingProfile(DeviceEnrollmentProgramConnection conn, Collection<String> toBeAdded)
    {
        // since i know a profile is already in the system and isn't changing right now, i can add devices without hitting the define service
        String[] addedSerialNumberList = toBeAdded.toArray(new String[toBeAdded.size()]);
        jamfLog.debug("adding devices to profile " + prestage.getProfileUUID() + "\n" + Arrays.toString(addedSerialNumberList));
        AssignProfileRequest request = new AssignProfileRequest(prestage.getProfileUUID(), addedSerialNumberList);
        try
        {
            conn.sendRequest(request);
            UINotificationHelper.clearErrors(UINotificationType.DEP_ASSIGN_DEVICES, prestage.getObjectID(), prestage.getID());
            ComputerPrestageHelper.markDirtyBit(prestage, false);
        }
        catch (DeviceEnrollmentProgramException e)
        {
            jamfLog.error(e, e);
            UINotificationHelper.saveNotification(new UINotification(
                    UINotificationType.DEP_ASSIGN_DEVICES, "Unable to contact " +
                            DeviceEnrollmentURLHelper.getBaseURL() + " to add a device to a PreStage enrollment"), prestage.getObjectID(), prestage.getID());
            ComputerPrestageHelper.markDirtyBit(prestage, true);
        }
    }

    /**
     * The removal request carries only serial numbers, with no profile UUID; on success or failure
     * it updates notifications and the dirty bit in the same way as assignment, under the
     * remove-devices notification type.
     */
    private void removeProfileFromRemovedDevices(DeviceEnrollmentProgramConnection conn, Collection<String> toBeRemoved)
    {
        String[] removedSerialNumberList = toBeRemoved.toArray(new String[toBeRemoved.size()]);
        jamfLog.debug("removing devices from profile " + prestage.getProfileUUID() + "\n" + Arrays.toString(removedSerialNumberList));
        RemoveProfileRequest request = new RemoveProfileRequest(removedSerialNumberList);
        try
        {
            conn.sendRequest(request);
            UINotificationHelper.clearErrors(UINotificationType.DEP_REMOVE_DEVICES, prestage.getObjectID(), prestage.getID());
            ComputerPrestageHelper.markDirtyBit(prestage, false);
        }
        catch (DeviceEnrollmentProgramException e)
        {
            jamfLog.error(e, e);
            UINotificationHelper.saveNotification(new UINotification(
                    UINotificationType.DEP_REMOVE_DEVICES, "Unable to contact " +
                            DeviceEnrollmentURLHelper.getBaseURL() + " to remove a device from a PreStage enrollment"), prestage.getObjectID(), prestage.getID());
            ComputerPrestageHelper.markDirtyBit(prestage, true);
        }
    }

    /**
     * Delegates to ComputerPrestageHelper.defineProfile; the Refresh action passes a null
     * connection here.
     */
    private void defineNewProfile(DeviceEnrollmentProgramConnection conn)
    {
        ComputerPrestageHelper.defineProfile(prestage, conn);
    }

    /**
     * Every handled action changes only the in-memory prestage, then rebuilds the view and returns
     * the edit page; unmatched actions go to the base class.
     */
    protected int respondToCustomAction()
    {

        if (userAction.equals(REFRESH_ACTION))
        {
            // Refresh first retries the profile definition when an earlier remote call failed,
            // then forces a device refresh by passing true.
            if (ComputerPrestageHelper.isDirty(prestage))
            {
                defineNewProfile(null);
            }
            prestage.getDeviceEnrollmentProgramInstance().updateDevicesFromApple(true);
            prepareObjectView();
            return INCLUDE_PAGE_CRUD_FOR_OBJECT;
        }

        if (userAction.equals(FIELD_CONFIGURE_DIRECTORY))
        {
            Directory newDirectory = new Directory();
            // The new binding's index equals the old list size, so indices stay contiguous from 0.
            newDirectory.setIndex(prestage.getDirectoryBindings().size());// starts at 0 and goes up
            prestage.getDirectoryBindings().add(newDirectory);
            prepareObjectView();
            return INCLUDE_PAGE_CRUD_FOR_OBJECT;
        }

        if (userAction.equals("RemoveDirectory"))
        {
            // Rebuilds the list without the chosen binding and renumbers the rest. Example:
            // removing index 1 from bindings 0, 1, 2 keeps old 0 as 0 and makes old 2 into 1. An
            // index outside the list removes nothing.
            int directoryIndex = Integer.parseInt(request.getParameter("directoryIndex").toString());
            List<Directory> newBindings = new ArrayList<Directory>();
            int k = 0;
            for (int i = 0; i < prestage.getDirectoryBindings().size(); i++)
            {
                if (i != directoryIndex)
                {
                    Directory d = prestage.getDirectoryBindings().get(i);
                    d.setIndex(k++);
                    newBindings.add(d);
                }
            }
            prestage.setDirectoryBindings(newBindings);

            // With no bindings left, the error count is cleared and the bindings profile ID goes
            // back to -1, the unsaved marker.
            if (newBindings.isEmpty())
            {
                errorsDirectories = 0;
                prestage.setDirectoryBindingsID(-1);
            }
            prepareObjectView();
            return INCLUDE_PAGE_CRUD_FOR_OBJECT;
        }

        if (userAction.equals(FIELD_CONFIGURE_PASSCODE))
        {
            // A prestage holds a single passcode payload, so its index is always 0.
            Passcode passcode = new Passcode();
            passcode.setIndex(0);
            prestage.setPasscode(passcode);
            prepareObjectView();
            return INCLUDE_PAGE_CRUD_FOR_OBJECT;
        }

        if (userAction.equals("RemovePasscode"))
        {
            // Drops the passcode payload and resets its profile ID to -1.
            prestage.setPasscode(null);
            prestage.setPasscodeID(-1);
            prepareObjectView();
            return INCLUDE_PAGE_CRUD_FOR_OBJECT;
        }

        if (userAction.equals(FIELD_CONFIGURE_PRESTAGE_ACCOUNT))
        {
            prestage.getAccountSettings().setPayloadConfigured(true);
            prestage.setAccountSettingsChanged(true);
            prepareObjectView();
            return INCLUDE_PAGE_CRUD_FOR_OBJECT;
        }

        if (userAction.equals("RemovePrestageAccount"))
        {
            // Replaces the account settings with a new default object and flags them as changed,
            // so hasChanged is true at the next read.
            prestage.setAccountSettings(new PrestageAccountSettings());
            prestage.setAccountSettingsChanged(true);
            prepareObjectView();
            return INCLUDE_PAGE_CRUD_FOR_OBJECT;
        }
        
        return super.respondToCustomAction();
    }

    @Override
    protected int processCancel() {
        // Reloads the object from the session and recasts it so that prestage points at the
        // reloaded instance before it is stored back.
        readObjectFromSession();
        castObject();
        addObjectToSession();
        
        // For an unsaved prestage, deletes every config profile whose ID is recorded on it, by
        // type.
        if (prestage.getID() == -1) {
            for (Integer profileId : prestage.getPrestageConfigProfileIdsByType().values()) {
                deleteProfileByID(profileId);
            }
        }
        return super.processCancel();
    }
    
    private void deleteProfileByID(int profileId) {
        // -1 marks an unset profile ID, and a profile that is no longer found is skipped.
        if (profileId != -1) {
            OSXConfigurationProfile profile = OSXConfigurationProfileHelper.getOSXConfigurationProfileByID(profileId);
            if (profile != null) {
                new OSXConfigurationProfileHelper().delete(profile, null);
            }
        }
    }
    
    @Override
    public InternalAJAXResponse generateInternalAJAXResponse(String requestParameter)
    {
        // The parameter match ignores case; the response lists the devices of the prestage's
        // current instance.
        if ("ACCOUNT_DEVICES".equalsIgnoreCase(requestParameter))
        {
            return new DEPDevicesAJAXResponse(this, prestage.getDeviceEnrollmentProgramInstance(), prestage);
        }
        return super.generateInternalAJAXResponse(requestParameter);
    }

    /**
     * Device actions only update the pending scope sets; nothing is sent to the service until
     * performSaveComplete. For example, "A1,B2" yields the serials A1 and B2. Every handled action
     * returns 0.
     */
    public int respondToAJAXRequest(Document xmldoc, Element root)
    {
        if (ajaxAction.equals(AJAX_ACTION_ADD_DEVICE))
        {
            String serialsConcated = request.getParameter("serials");
            List<String> serials = Arrays.asList(serialsConcated.split(","));
            prestage.devicesAddedToScope(serials);
            return 0;
        }

        if (ajaxAction.equals(AJAX_ACTION_REMOVE_DEVICE))
        {
            String serialsConcated = request.getParameter("serials");
            List<String> serials = Arrays.asList(serialsConcated.split(","));
            prestage.devicesRemovedFromScope(serials);
            return 0;
        }

        if (ajaxAction.equals(AJAX_ACTION_DELETE_ATTACHMENT))
        {
            FileAttachment attachment = new FileAttachment();
            // Only the attachment's link to this prestage is removed, looked up by ID, and the
            // side tab is set so the page reopens on Attachments.
            attachment.setID(Integer.parseInt(request.getParameter("attachmentID")));
            SpringBridge.beans().getFileAttachmentHelper().unassignAttachmentToObject(attachment, prestage);
            this.session.setAttribute("lastSideTab", TAB_ATTACHMENTS);
            return 0;
        }
        
        if (ajaxAction.equals(AJAX_ACTION_DELETE_CERTIFICATE))
        {
            String cert = request.getParameter("cert");
            // Certificates are identified by the hash sent in the "cert" parameter.
            prestage.removeAnchorCertificateByHash(cert);
            return 0;
        }

        if (Directory.isDirectoryAjaxRequest(ajaxAction))
        {
            // Directory AJAX actions go to the binding at payloadIndex, which must be numeric and
            // within the list of bindings.
            Directory d = (Directory)getPayloadAtRequestedIndex();
            d.respondToAJAXRequest(ajaxAction, xmldoc, root, request);
            return 0;
        }

        return super.respondToAJAXRequest(xmldoc, root);
    }

    private Payload getPayloadAtRequestedIndex()
    {
        int index = Integer.parseInt(request.getParameter("payloadIndex"));
        return prestage.getDirectoryBindings().get(index);
    }

    /**
     * Works on a copy of the instance list so that filtering by site does not touch the helper's
     * list. Non-full-access users in site-aware mode see only their site's instances, and an empty
     * result yields a single placeholder option with ID -1.
     */
    static public com.pelreren.jss.frontend.InputField.SelectOptions getDEPInstanceSelectOptions(Account user, Site currentSite)
    {
        List<DeviceEnrollmentProgramInstance> instancesToSelect = new LinkedList<>(DeviceEnrollmentProgramInstanceHelper.getInstances());
        InputField.SelectOptions options = new InputField.SelectOptions();
        if (SiteHelper.isSiteAware() && user.getAccessLevel() != Account.FULL_ACCESS)
        {
            currentSite.filterArrayList(instancesToSelect);
        }
        for (DeviceEnrollmentProgramInstance instance : instancesToSelect)
        {
            options.addOption(instance.getID(), instance.getName());
        }

        if (options.isEmpty())
        {
            options.addOption(-1, "No instances available");
        }

        return options;
    }

    /**
     * The prestage's current site is always the first option. Only a full-access user in
     * site-aware mode whose prestage has site ID -1 also gets every site to choose from.
     */
    static public InputField.SelectOptions getSiteSelectOptions(Account user, ComputerPrestage prestage)
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        Site prestageSite = prestage.getSite();
        options.addOption(prestageSite.getID(), prestageSite.getName());

        // full access admin, putting the prestage in the global site?
        if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS && prestageSite.getID() == -1)
        {
            for (Site site : SiteHelper.getSites())
            {
                options.addOption(site.getID(), site.getName());
            }
        }

        return options;
    }

    /**
     * this prevents a user from creating a prestage when no instances appear
     */
    @Override
    public boolean isCreateable()
    {
        // Creation also needs at least one enrollment instance visible in the current site.
        return !DeviceEnrollmentProgramInstanceHelper.getInstancesForSite(currentSite).isEmpty() && super.isCreateable();
    }

    @Override
    public DeviceEnrollmentPrestage getPrestage()
    {
        // Returns the typed prestage set by castObject, or null before castObject has run.
        return prestage;
    }
}
