/*
 * Models a mobile-device PreStage enrollment. It holds pairing, supervision, multi-user, naming
 * and scope settings on top of the shared prestage state. It can be built empty or from a database
 * row, and create, read, update, delete, device listing and device counts all go through
 * MobileDevicePrestageHelper. toGsonBean copies the settings into a ProfileBean for the enrollment
 * service. uploadFile routes an uploaded file either into the anchor certificate list or into a
 * stored attachment. The multi-user and MDM-removable setters read the supervised flag when they
 * are called, so setSupervised must run first.
 */
package com.pelreren.jss.objects.streamlinedenrollment.mobiledevice;

import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachment.FileAttachmentHelper;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfileHelper;
import com.pelreren.jss.objects.inventory.InventoryItemSection;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentPrestage;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramDevice;
import com.pelreren.jss.objects.streamlinedenrollment.service.DEPDeviceType;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.ProfileBean;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.Selector;

import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;

public class MobileDevicePrestage extends DeviceEnrollmentPrestage {
    private static final Logger jamfLog = Logger.getLogger(MobileDevicePrestage.class);
    /**
     * Sections shown for this prestage's inventory, filled once by the static block below.
     * getInventoryItemSections hands back this same static list when no authentication is
     * required, so a change made through that result affects every instance.
     */
    private static final List<InventoryItemSection> INVENTORY_ITEMS = new ArrayList<InventoryItemSection>();

    static {
        INVENTORY_ITEMS.add(InventoryItemSection.GENERAL);
        INVENTORY_ITEMS.add(InventoryItemSection.NAMES);
        INVENTORY_ITEMS.add(InventoryItemSection.USER);
        INVENTORY_ITEMS.add(InventoryItemSection.PURCHASING);
        INVENTORY_ITEMS.add(InventoryItemSection.ATTACHMENTS);
        INVENTORY_ITEMS.add(InventoryItemSection.ANCHORCERT);
    }

    /**
     * Ways to assign names. ASSIGN_NAMES_USING_MAC_ADDRESS and SCOPE_USING_MAC_ADDRESSES hold the
     * same text, "MAC Addresses", so string comparison cannot tell them apart.
     */
    public static final String ASSIGN_NAMES_USING_DEFAULT = "Default Names";
    public static final String ASSIGN_NAMES_USING_LIST = "List of Names";
    public static final String ASSIGN_NAMES_USING_MAC_ADDRESS = "MAC Addresses";
    public static final String ASSIGN_NAMES_USING_SERIAL_NUMBER = "Serial Numbers";

    //Some settings that we need to send over to the API service
    private boolean allowPairing = true;
    /**
     * Has no initializer, so an object from the no-arg constructor starts unsupervised, and
     * setMultiUser(true) stores false until setSupervised(true) is called.
     */
    private boolean supervised;
    private boolean multiUser = false;
    public static final String SCOPE_USING_NETWORK_SEGMENTS = "Network Segments";
    public static final String SCOPE_USING_MAC_ADDRESSES = "MAC Addresses";
    public static final String SCOPE_USING_SERIAL_NUMBERS = "Serial Numbers";
    private String assignNamesUsing = ASSIGN_NAMES_USING_DEFAULT;
    private String manageScopeUsing = SCOPE_USING_NETWORK_SEGMENTS;
    private List<String> deviceNames = new ArrayList<String>();
    private String deviceNamePrefix = "";
    private String deviceNameSuffix = "";
    private boolean manageNames = false;
    /**
     * The ResultSet constructor never sets limitToCount, manageScopeUsing or deviceNames, so
     * loaded objects keep these defaults.
     */
    private int limitToCount = 10;
    private int maximumSharedAccounts = 10;


    public MobileDevicePrestage() {
        super();
        init();
    }


    /**
     * Reads the subclass columns after the superclass has read its own. Flag columns are true only
     * when they hold exactly 1, so 0 or any other integer gives false.
     */
    public MobileDevicePrestage(ResultSet rs) throws SQLException {
        super(rs);
        allowPairing = rs.getInt("allow_pairing") == 1;
        supervised = rs.getInt("is_supervised") == 1;
        multiUser = rs.getInt("is_multi_user") == 1;
        assignNamesUsing = rs.getString("assign_names_using");
        deviceNamePrefix = rs.getString("assign_names_prefix");
        deviceNameSuffix = rs.getString("assign_names_suffix");
        manageNames = rs.getInt("manage_names") == 1;
        maximumSharedAccounts = rs.getInt("maximum_shared_accounts");
    }


    /**
     * Sets the privilege names checked for each CRUD action and the display names; only the no-arg
     * constructor here calls it.
     */
    protected void init() {
        privilegeCreate = "Create Mobile Device PreStage Enrollments";
        privilegeRead = "Read Mobile Device PreStage Enrollments";
        privilegeUpdate = "Update Mobile Device PreStage Enrollments";
        privilegeDelete = "Delete Mobile Device PreStage Enrollments";
        humanReadableName = "Mobile Device PreStage Enrollment";
        humanReadableNamePlural = "Mobile Device PreStage Enrollments";
        siteAware = true;
    }


    protected String getIDColumnName() {
        return "mobile_device_prestage_id";
    }


    /**
     * Each CRUD method makes a new helper per call and passes either this object or its ID.
     */
    public boolean create(Account user) {
        return new MobileDevicePrestageHelper().create(this, user);
    }


    /**
     * Returns the object the helper loads by this ID rather than refreshing this instance.
     */
    public CRUDObject read(Account user) {
        return new MobileDevicePrestageHelper().read(getID(), user);
    }


    public boolean update(Account user) {
        return new MobileDevicePrestageHelper().update(this, user);
    }


    public boolean delete(Account user) {
        return new MobileDevicePrestageHelper().delete(this, user);
    }


    public int getObjectID() {
        return ObjectConstants.TYPE_MOBILE_DEVICE_PRESTAGE;
    }


    public boolean isAllowPairing() {
        return allowPairing;
    }

    public void setAllowPairing(boolean allowPairing) {
        this.allowPairing = allowPairing;
    }

    public boolean isSupervised() {
        return supervised;
    }

    public void setSupervised(boolean isSupervised) {
        this.supervised = isSupervised;
    }

    public int getMaximumSharedAccounts() {
        return maximumSharedAccounts;
    }

    public void setMaximumSharedAccounts(int maximumSharedAccounts) {
        this.maximumSharedAccounts = maximumSharedAccounts;
    }

    /**
     * The loop stops before 11, so the choices are 1 through 10, ten options in all.
     */
    public InputField.SelectOptions getMaximumSharedAccountsOptions() {
        InputField.SelectOptions selectOptions = new InputField.SelectOptions();
        for (int i = 1; i < 11; i++) {
            selectOptions.addOption(i);
        }
        return selectOptions;
    }

    // Unsupervised devices are always MDM removable
    public void setMdmRemovable(boolean isMdmRemovable) {
        // Unsupervised forces true. For example, supervised=false with an argument of false stores
        // true, while supervised=true with false stores false.
        super.setMdmRemovable(isMdmRemovable || !isSupervised());
    }

    public boolean isMultiUser() {
        return multiUser;
    }

    // Multi-user is only available on supervised devices
    public void setMultiUser(boolean multiUser) {
        // Supervision is read at call time. If it is false, multi-user is stored as false whatever
        // is passed in.
        this.multiUser = multiUser && isSupervised();
    }

    /**
     * Copies the current state into the service bean. The await_device_configured field follows
     * the multi-user flag through shouldAwaitDeviceConfigured.
     */
    public ProfileBean toGsonBean() {
        ProfileBean bean = new ProfileBean();
        bean.setAllow_pairing(isAllowPairing());
        bean.setAnchor_certs(getAnchorCertificateArray());
        bean.setSupervising_host_certs(getSupervisionHostCerts());
        bean.setDepartment(getDepartment());
        bean.setDevices(getDevicesSerialNumbers());
        bean.setIs_mandatory(isMandatory());
        bean.setIs_mdm_removable(isMdmRemovable());
        bean.setIs_supervised(isSupervised());
        bean.setIs_multi_user(isMultiUser());
        bean.setOrg_magic(getOrgMagic());
        bean.setProfile_name(getProfileName());
        bean.setSkip_setup_items(skipSetupItemsStringsOnly());
        bean.setSupport_phone_number(getSupportPhoneNumber());
        bean.setUrl(getUrlForMDMServer());
        bean.setAwait_device_configured(shouldAwaitDeviceConfigured());
        return bean;
    }

    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters) {
        // Calls equals on fileIdentifier, so the identifier must be non-null. Any identifier other
        // than this one is handled as an attachment.
        if (fileIdentifier.equals("FIELD_UPLOAD_ANCHOR_CERTS")) {
            List<X509Certificate> anchorCertificates = getAnchorCertificates();
            List<X509Certificate> uploadedCertificates = CertificateUtils.createCertificates(fileItem.get());
            // Only certificates not already in the list are added. X509Certificate equality
            // compares encoded forms, so uploading only duplicates leaves the list and the changed
            // flag untouched.
            for (X509Certificate cert : uploadedCertificates) {
                if (!anchorCertificates.contains(cert)) {
                    setAnchorCertsChanged(true);
                    addAnchorCertificate(cert);
                }
            }
            // Tells the upload page to run the submitFormAsIs script once the upload finishes.
            fileUploadInformation.setRunJavaScriptWhenDone("submitFormAsIs");
        } else {

            // Stores the attachment with a null account, then links it to this prestage before the
            // in-memory list is updated below.
            FileAttachment attachment = new FileAttachment(fileItem);
            FileAttachmentHelper fileAttachmentHelper = SpringBridge.beans().getFileAttachmentHelper();
            fileAttachmentHelper.create(attachment, null);
            fileAttachmentHelper.assignAttachmentToObject(attachment, this);

            // Any attachment error is passed back to the upload page. The browser is then sent to
            // this prestage's page with o=u, and the Attachments tab is selected.
            fileUploadInformation.setErrorMessage(attachment.getError());
            fileUploadInformation.setRedirectWhenDone(new MobileDevicePrestageHTMLResponse().getRespondToURI() + "?id=" + this.getID() + "&" + "o" + "=" + "u");
            fileUploadInformation.getSession().setAttribute("lastSideTab", "Attachments");
            getAttachments().add(attachment);
        }
    }

    @Override
    public int hashCode() {
        // Uses the same 1231/1237 values as Boolean.hashCode. Only the three flags compared in
        // equals are added to the superclass hash, which keeps hashCode consistent with equals.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (allowPairing ? 1231 : 1237);
        result = prime * result + (supervised ? 1231 : 1237);
        result = prime * result + (multiUser ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Superclass equality is checked first. Beyond it, only allowPairing, supervised and
        // multiUser count; names, scope, counts and shared accounts do not.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MobileDevicePrestage other = (MobileDevicePrestage) obj;
        if (allowPairing != other.allowPairing) {
            return false;
        }
        if (supervised != other.supervised) {
            return false;
        }
        if (multiUser != other.multiUser) {
            return false;
        }
        return true;
    }


    @Override
    public Collection<String> getDevices() {
        // Loads devices lazily on first access and caches them. A loaded empty collection is not
        // null, so it is not fetched again.
        if (devices == null) {
            setDevices(new MobileDevicePrestageHelper().readDevicesForPrestage(this));
        }
        return devices;
    }


    @Override
    protected ConfigurationProfileHelper getConfigurationProfileHelper() {
        // Mobile-device prestages use the iOS configuration profile helper for profile lookups.
        return new IOSConfigurationProfileHelper();
    }


    @Override
    protected int getDeviceCount() {
        // Delegates to the helper's static count method.
        return MobileDevicePrestageHelper.getDeviceCount(this);
    }


    @Override
    public void deleteDeviceAssignment(DeviceEnrollmentProgramDevice device) {
        new MobileDevicePrestageHelper().deleteDeviceAssignment(this, device);
    }

    public String getAssignNamesUsing() {
        return assignNamesUsing;
    }

    public void setAssignNamesUsing(String assignNamesUsing) {
        this.assignNamesUsing = assignNamesUsing;
    }


    public List<String> getDeviceNames() {
        return deviceNames;
    }


    public String getDeviceNamesForTextArea() {
        // Each name is followed by a newline, so ["a","b"] becomes "a\nb\n" with a trailing
        // newline, and an empty list gives "".
        StringBuffer sb = new StringBuffer();
        for (String name : deviceNames) {
            sb.append(name + "\n");
        }
        return sb.toString();
    }


    public void setDeviceNames(List<String> deviceNames) {
        // Stores the caller's list itself, so later changes to that list show through here.
        this.deviceNames = deviceNames;
    }


    public String getDeviceNamePrefix() {
        return deviceNamePrefix;
    }


    public void setDeviceNamePrefix(String deviceNamePrefix) {
        this.deviceNamePrefix = deviceNamePrefix;
    }


    public boolean isManageNames() {
        return manageNames;
    }


    public void setManageNames(boolean manageNames) {
        this.manageNames = manageNames;
    }


    public String getDeviceNameSuffix() {
        return deviceNameSuffix;
    }


    public void setDeviceNameSuffix(String deviceNameSuffix) {
        this.deviceNameSuffix = deviceNameSuffix;
    }


    public int getLimitToCount() {
        return limitToCount;
    }


    public void setLimitToCount(int limitToCount) {
        this.limitToCount = limitToCount;
    }

    public String getManageScopeUsing() {
        return manageScopeUsing;
    }

    public void setManageScopeUsing(String manageScopeUsing) {
        this.manageScopeUsing = manageScopeUsing;
    }


    public List<InventoryItemSection> getInventoryItemSections() {
        // When authentication is required, the selector keeps every section except USER. That
        // yields GENERAL, NAMES, PURCHASING, ATTACHMENTS and ANCHORCERT, five of the six.
        if (isRequireAuthentication()) {
            return CollectionUtils.getAll(INVENTORY_ITEMS, new Selector<InventoryItemSection>() {
                public boolean matches(InventoryItemSection o) {
                    return o != InventoryItemSection.USER;
                }
            });
        } else {
            return INVENTORY_ITEMS;
        }
    }


    @Override
    public DEPDeviceType getDeviceType() {
        // Identifies these prestages as mobile devices for the device-enrollment service layer.
        return DEPDeviceType.MobileDevice;
    }


    /**
     * Waiting for the device to be configured is tied to multi-user, which in turn requires
     * supervision.
     */
    public boolean shouldAwaitDeviceConfigured() {
        return isMultiUser();
    }


}
