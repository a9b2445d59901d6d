/*
 * Holds the editable settings of one pre-stage enrollment record, with subclasses supplying the
 * device list, ID column, device count, profile helper, JSON bean and device type. A new object
 * starts from field defaults, and the ResultSet constructor fills it from a database row. Device
 * scope changes are queued in separate add and remove lists, not applied to the device collection.
 * Passcode and directory binding settings become configuration profiles, reusing a stored profile
 * when an ID is recorded for that type. Some getters fill blank values on first read, from the
 * enrollment instance or the server URL.
 */
package com.pelreren.jss.objects.streamlinedenrollment;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.mdm.ipcu.payloads.Directory;
import com.pelreren.jss.mdm.ipcu.payloads.Passcode;
import com.pelreren.jss.objects.Attachable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.LocationCapable;
import com.pelreren.jss.objects.Purchasable;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfileHelper;
import com.pelreren.jss.objects.inventory.InventoryItemSection;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.streamlinedenrollment.computer.ComputerPrestageHelper;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestageHelper;
import com.pelreren.jss.objects.streamlinedenrollment.service.DEPDeviceType;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.ProfileBean;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.HashUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.Selector;
import com.pelreren.jss.utils.StringUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Implements location, purchasing and attachment support directly through the fields below, so
 * subclasses only add device-type specific behaviour through the abstract methods.
 */
abstract public class DeviceEnrollmentPrestage extends CRUDObject implements LocationCapable, Purchasable, Attachable
{
    private static final Logger jamfLog = Logger.getLogger(DeviceEnrollmentPrestage.class);

    /**
     * One shared list for every instance, filled once by the static block in the order the
     * inventory sections appear; getInventoryItemSections hands it out directly.
     */
    private static final List<InventoryItemSection> INVENTORY_ITEMS = new ArrayList<InventoryItemSection>();

    static {
        INVENTORY_ITEMS.add(InventoryItemSection.GENERAL);
        INVENTORY_ITEMS.add(InventoryItemSection.ACCOUNT_SETTINGS);
        INVENTORY_ITEMS.add(InventoryItemSection.USER);
        INVENTORY_ITEMS.add(InventoryItemSection.PASSCODE);
        INVENTORY_ITEMS.add(InventoryItemSection.PURCHASING);
        INVENTORY_ITEMS.add(InventoryItemSection.ATTACHMENTS);
        INVENTORY_ITEMS.add(InventoryItemSection.ANCHORCERT);
        INVENTORY_ITEMS.add(InventoryItemSection.DIRECTORIES);

    }

    /**
     * Stays -1 until setID is called, for example by the ResultSet constructor with the subclass's
     * ID column.
     */
    private int id = -1;

    /**
     * Field initializers run before either constructor body, so every new object, including one
     * read from a row, starts with the helper's first instance, or null when none exist.
     */
    private DeviceEnrollmentProgramInstance deviceEnrollmentProgramInstance = getADefaultEnrollmentInstance();

    private String profileName = "";

    /**
     * A blank value is replaced by the computed cloudenroll URL the first time getUrlForMDMServer
     * is called.
     */
    private String urlForMDMServer = "";

    private boolean isMandatory;

    private boolean isMdmRemovable = true;

    private String supportPhoneNumber = "";

    /**
     * A blank value is replaced by the enrollment instance's server UUID on first read through
     * getOrgMagic.
     */
    private String orgMagic = "";

    private String department = "";

    private boolean defaultPrestage = false;

    /**
     * Serial numbers of assigned devices; null until setDevices runs or a subclass fills it in its
     * getDevices.
     */
    protected Collection<String> devices = null;

    /**
     * Serial numbers queued for adding to scope; devicesAddedToScope and devicesRemovedFromScope
     * keep a serial out of both queues at once.
     */
    private Collection<String> devicesToAdd = new LinkedList<String>();

    /**
     * Serial numbers queued for removal from scope, the mirror of devicesToAdd.
     */
    private Collection<String> devicesToRemove = new LinkedList<String>();

    /**
     * Setup steps to skip; setSkipSetupItems may replace it with null, which addSkipStep repairs.
     */
    private Set<SkipSetupItemEnum> skipSetupItems = new HashSet<SkipSetupItemEnum>();

    protected final List<FileAttachment> attachments = new ArrayList<FileAttachment>();

    private LocationInformation location = new LocationInformation();

    private PurchasingInformation purchasing = new PurchasingInformation();

    private PrestageAccountSettings accountSettings = new PrestageAccountSettings();

    /**
     * Null means no passcode payload; the inventory description then shows an empty string and no
     * payload is added to the passcode profile.
     */
    private Passcode passcode = null;

    /**
     * setAnchorCertificates stores a sorted copy, but addAnchorCertificate appends, so readers go
     * through getAnchorCertificates to get sorted order.
     */
    private List<X509Certificate> anchorCertificates = new LinkedList<X509Certificate>();

    /**
     * Set by removeAnchorCertificateByHash; the add, remove and set methods leave it unchanged.
     */
    private boolean anchorCertsChanged = false;

    private boolean accountSettingsChanged = false;

    private boolean requireAuthentication = false;

    private String authenticationPrompt = "";

    private List<Directory> directoryBindings = Lists.newArrayList();

    /**
     * Maps each configuration profile type to its stored profile ID; a missing key reads as -1
     * through getConfigProfileIDForType.
     */
    private Map<ConfigProfileType, Integer> prestageConfigProfiles = Maps.newHashMap();

    private String profileUUID;

    /**
     * Kept non-null: both the row constructor and setEnrollmentSite replace null with NO_SITE.
     */
    protected Site enrollmentSite = Site.NO_SITE;
    
    protected boolean keepExistingSiteMembership = false;

    private boolean keepExistingLocationInformation = false;

    /**
     * Plain flag with previousInstance below; this class only stores them for callers to set and
     * read.
     */
    private boolean hasSwitchedInstance = false;

    private DeviceEnrollmentProgramInstance previousInstance = null;

    public DeviceEnrollmentPrestage()
    {

    }

    /**
     * init runs first so the privilege and display names are in place before any field is read;
     * flag columns count as true only when they hold exactly 1, so 0 or 2 both read as false.
     */
    public DeviceEnrollmentPrestage(final ResultSet rs) throws SQLException
    {
        init();
        // The subclass names the ID column, since computer and mobile device rows use different
        // keys.
        setID(rs.getInt(getIDColumnName()));

        requireAuthentication = rs.getInt("require_authentication") == 1;
        authenticationPrompt = rs.getString("authentication_prompt");
        profileUUID = rs.getString("profile_uuid");

        profileName = rs.getString("profile_name");
        urlForMDMServer = rs.getString("url");

        isMandatory = rs.getInt("is_mandatory") == 1;

        isMdmRemovable = rs.getInt("is_mdm_removable") == 1;

        supportPhoneNumber = rs.getString("support_phone_number");

        orgMagic = rs.getString("org_magic");

        department = rs.getString("department");

        // An ID with no matching site comes back null from the helper and falls back to NO_SITE
        // below.
        enrollmentSite = SiteHelper.getSiteByID(rs.getInt("enrollment_site_id"));

        if (enrollmentSite == null) {
            enrollmentSite = Site.NO_SITE;
        }

        keepExistingSiteMembership = rs.getInt("keep_existing_site_membership") == 1;

        keepExistingLocationInformation = rs.getInt("keep_existing_location_information") == 1;

        defaultPrestage = rs.getInt("default_prestage") == 1;

        // A null or empty blob leaves anchorCertificates as the empty list from its initializer.
        byte[] certData = rs.getBytes("anchor_certs");

        if (certData != null && certData.length != 0) {
            setAnchorCertificates(CertificateUtils.createCertificates(certData));
        }
    }

    /**
     * Sets the privilege names and display names inherited from CRUDObject and marks the object
     * site aware.
     */
    @Override
    protected void init()
    {
        privilegeCreate = "Create PreStage Enrollments";
        privilegeRead = "Read PreStage Enrollments";
        privilegeUpdate = "Update PreStage Enrollments";
        privilegeDelete = "Delete PreStage Enrollments";

        humanReadableName = "PreStage Enrollment";
        humanReadableNamePlural = "PreStage Enrollments";

        siteAware = true;
    }

    /**
     * Assigned devices come from the subclass count, while enrolled devices come from
     * EnrollmentAssociationHelper counting associations for this prestage.
     */
    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", getID());
        description.addAttribute("Name", getProfileName(), false);
        description.addAttribute("Assigned Devices", getDeviceCount());
        description.addAttribute("Enrolled Devices", EnrollmentAssociationHelper.countAssociations(this));
        return description.toString();
    }

    abstract protected int getDeviceCount();

    abstract protected String getIDColumnName();

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public void setID(int ID)
    {
        this.id = ID;
    }

    @Override
    public String getName()
    {
        return profileName;
    }

    @Override
    public void setName(final String name)
    {
        profileName = name;
    }

    public String getProfileName()
    {
        return profileName;
    }

    public void setProfileName(String profileName)
    {
        this.profileName = profileName;
    }

    /**
     * On first read of a blank value the computed default is stored in the field, so later calls,
     * hashCode and equals all see that URL instead of the blank.
     */
    public String getUrlForMDMServer()
    {
        if (StringUtils.isBlank(urlForMDMServer)) {
            urlForMDMServer = getTypicalURL();
        }
        return urlForMDMServer;
    }

    public void setUrlForMDMServer(String urlForMDMServer)
    {
        this.urlForMDMServer = urlForMDMServer;
    }

    public boolean isMandatory()
    {
        return isMandatory;
    }

    public void setMandatory(boolean isMandatory)
    {
        this.isMandatory = isMandatory;
    }

    public boolean isMdmRemovable()
    {
        return isMdmRemovable;
    }

    public void setMdmRemovable(boolean isMdmRemovable)
    {
        this.isMdmRemovable = isMdmRemovable;
    }

    public String getSupportPhoneNumber()
    {
        return supportPhoneNumber;
    }

    public void setSupportPhoneNumber(String supportPhoneNumber)
    {
        this.supportPhoneNumber = supportPhoneNumber;
    }

    /**
     * When the stored value is blank this reads the server UUID from
     * deviceEnrollmentProgramInstance and keeps it, so an instance must be set by then.
     */
    public String getOrgMagic()
    {
        if (StringUtils.isBlank(orgMagic)) {
            orgMagic = deviceEnrollmentProgramInstance.getServerUuid();
        }
        return orgMagic;
    }

    public void setOrgMagic(String orgMagic)
    {
        this.orgMagic = orgMagic;
    }

    public String getDepartment()
    {
        return department;
    }

    public void setDepartment(String department)
    {
        this.department = department;
    }

    public DeviceEnrollmentProgramInstance getDeviceEnrollmentProgramInstance()
    {
        return deviceEnrollmentProgramInstance;
    }

    public void setDeviceEnrollmentProgramInstance(DeviceEnrollmentProgramInstance deviceEnrollmentProgramInstance)
    {
        this.deviceEnrollmentProgramInstance = deviceEnrollmentProgramInstance;
    }

    abstract public Collection<String> getDevices();

    /**
     * Stores only the serial numbers, in a HashSet, so a device listed twice collapses to one
     * entry and order is not kept.
     */
    public void setDevices(Collection<DeviceEnrollmentProgramDevice> devices)
    {
        this.devices = new HashSet<String>(
                CollectionUtils.getCollectionFromCollection(devices, DeviceEnrollmentProgramDeviceHelper.serialNumberSelector));
    }

    /**
     * Relies on the subclass's getDevices, so whatever that returns decides assignment.
     */
    public boolean isDeviceAssigned(DeviceEnrollmentProgramDevice device)
    {
        return getDevices().contains(device.getSerialNumber());
    }

    public boolean isDeviceAssigned(String serialNubmer)
    {
        return getDevices().contains(serialNubmer);
    }

    public Collection<String> getDevicesToAdd()
    {
        return devicesToAdd;
    }

    public Collection<String> getDevicesToRemove()
    {
        return devicesToRemove;
    }

    /**
     * Each serial joins the add queue and leaves the remove queue, so the latest call wins;
     * LinkedList keeps duplicates, and remove drops only the first matching entry.
     */
    public void devicesAddedToScope(List<String> serialNumbers)
    {
        for (String serialNumber : serialNumbers) {
            devicesToAdd.add(serialNumber);
            devicesToRemove.remove(serialNumber);
        }
    }

    /**
     * Mirror of devicesAddedToScope: each serial moves into the remove queue and out of the add
     * queue.
     */
    public void devicesRemovedFromScope(List<String> serialNumbers)
    {
        for (String serialNumber : serialNumbers) {
            devicesToRemove.add(serialNumber);
            devicesToAdd.remove(serialNumber);
        }
    }

    public Set<SkipSetupItemEnum> getSkipSetupItems()
    {
        return skipSetupItems;
    }

    public void setSkipSetupItems(Set<SkipSetupItemEnum> skipSetupItems)
    {
        this.skipSetupItems = skipSetupItems;
    }

    public boolean hasSkipItem(SkipSetupItemEnum skipItem)
    {
        return skipSetupItems.contains(skipItem);
    }

    /**
     * Recreates the set when setSkipSetupItems stored null, so adding a step works after that.
     */
    public void addSkipStep(SkipSetupItemEnum skipItem)
    {
        if (skipSetupItems == null) {
            skipSetupItems = new HashSet<SkipSetupItemEnum>();
        }
        skipSetupItems.add(skipItem);
    }

    /**
     * Converts each skip step to its database string; the array order follows HashSet iteration,
     * so it is not fixed.
     */
    protected String[] skipSetupItemsStringsOnly()
    {
        String[] stringArray = new String[skipSetupItems.size()];
        int i = 0;
        for (SkipSetupItemEnum item : skipSetupItems) {
            stringArray[i] = item.toDbString();
            i++;
        }
        return stringArray;
    }

    /**
     * Sorting a copy here restores order after addAnchorCertificate appends, and changes to the
     * returned list do not touch the stored one.
     */
    public List<X509Certificate> getAnchorCertificates()
    {
        LinkedList<X509Certificate> certificates = new LinkedList<X509Certificate>(anchorCertificates);
        Collections.sort(certificates, certSorter);
        return certificates;
    }

    /**
     * A null list becomes an empty one through the recursive call, so the field is not set to null
     * here.
     */
    public void setAnchorCertificates(List<X509Certificate> anchorCertificates)
    {
        if (anchorCertificates != null) {
            LinkedList<X509Certificate> certificates = new LinkedList<X509Certificate>(anchorCertificates);
            Collections.sort(certificates, certSorter);
            this.anchorCertificates = certificates;
        } else {
            setAnchorCertificates(new LinkedList<X509Certificate>());
        }
    }

    /**
     * Each certificate becomes Base64 text of its encoded form, in sorted order; if encoding fails
     * the error is logged and the entries from that point on stay null.
     */
    public String[] getAnchorCertificateArray()
    {
        List<X509Certificate> certificates = new LinkedList<X509Certificate>(getAnchorCertificates());
        String[] output = new String[certificates.size()];
        try {
            Certificate c = null;
            for (int i = 0; i < certificates.size(); i++) {
                c = certificates.get(i);
                byte[] certData = EncodingUtils.base64Encode(c.getEncoded());
                output[i] = new String(certData, EncodingUtils.DEFAULT_CHARSET);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        }
        return output;
    }

    /**
     * Orders by serial number as BigInteger, so serial 5 sorts before 12 rather than after it as
     * text would, and breaks ties by the subject DN string.
     */
    private static Comparator<X509Certificate> certSorter = new Comparator<X509Certificate>()
    {

        @Override
        public int compare(X509Certificate o1, X509Certificate o2)
        {
            int output = o1.getSerialNumber().compareTo(o2.getSerialNumber());
            if (output == 0) {
                output = o1.getSubjectDN().toString().compareTo(o2.getSubjectDN().toString());
            }
            return output;
        }
    };

    /**
     * Appends without sorting or setting anchorCertsChanged.
     */
    public void addAnchorCertificate(X509Certificate cert)
    {
        anchorCertificates.add(cert);
    }

    public void removeAnchorCertificate(X509Certificate cert)
    {
        anchorCertificates.remove(cert);
    }

    /**
     * A supervision host cert from each organization that is required for the
     * supervision identity.  Currently, there will be only one supervision host
     * certificate per organization.
     */
    public String[] getSupervisionHostCerts()
    {
        // An empty array is returned when the instance has no DER certificate or the conversion
        // throws.
        String[] supervisionHostCerts = new String[0];
        try {
            Optional<byte[]> derCert = deviceEnrollmentProgramInstance.getSupervisionIdentity().getDerFormattedCertificate();
            if (derCert.isPresent()) {
                byte[] derCert64BitEncoded = EncodingUtils.base64Encode(derCert.get());
                supervisionHostCerts = new String[] { new String(derCert64BitEncoded, EncodingUtils.DEFAULT_CHARSET) };
            }
        } catch (GeneralSecurityException e) {
            jamfLog.debug("Error converting supervision identity to der encoded certificate.", e);
        } catch (IOException e) {
            jamfLog.debug("Error converting supervision identity to der encoded certificate.", e);
        }
        return supervisionHostCerts;
    }

    /**
     * Matches certificates whose encoded form, hashed with MD5 and hex encoded, equals the given
     * string; certificates that fail to encode are kept, and the changed flag is set even when
     * nothing matched.
     */
    public void removeAnchorCertificateByHash(final String cert)
    {
        CollectionUtils.remove(anchorCertificates, new Selector<X509Certificate>()
        {

            @Override
            public boolean matches(X509Certificate o)
            {
                try {
                    return EncodingUtils.hexEncode(HashUtils.hash(o.getEncoded(), HashUtils.HashAlgorithm.MD5)).equals(cert);
                } catch (CertificateEncodingException ex) {
                    return false;
                }
            }
        });
        setAnchorCertsChanged(true);
    }

    public boolean isAnchorCertsChanged()
    {
        return anchorCertsChanged;
    }

    public void setAnchorCertsChanged(boolean anchorCertsChanged)
    {
        this.anchorCertsChanged = anchorCertsChanged;
    }

    public boolean isRequireAuthentication()
    {
        return requireAuthentication;
    }

    public void setRequireAuthentication(boolean requireAuthentication)
    {
        this.requireAuthentication = requireAuthentication;
    }

    public String getAuthenticationPrompt()
    {
        return authenticationPrompt;
    }

    public void setAuthenticationPrompt(String authenticationPrompt)
    {
        this.authenticationPrompt = authenticationPrompt;
    }

    public Site getEnrollmentSite()
    {
        return enrollmentSite;
    }

    /**
     * Null becomes NO_SITE so getEnrollmentSite, hashCode and equals need no null case from this
     * path.
     */
    public void setEnrollmentSite(Site site)
    {
        if (site != null) {
            this.enrollmentSite = site;
        } else {
            this.enrollmentSite = Site.NO_SITE;
        }
    }
    
    public boolean isKeepExistingSiteMembership() {
        return keepExistingSiteMembership;
    }
    
    public void setKeepExistingSiteMembership(boolean keepExistingSiteMembership) {
        this.keepExistingSiteMembership = keepExistingSiteMembership;
    }

    public String getProfileUUID()
    {
        return profileUUID;
    }

    public void setProfileUUID(String profileUUID)
    {
        this.profileUUID = profileUUID;
    }

    /**
     * Returns the first instance from the helper's list, or null when the list is null or empty;
     * it is called from the field initializer during construction.
     */
    public DeviceEnrollmentProgramInstance getADefaultEnrollmentInstance()
    {
        List<DeviceEnrollmentProgramInstance> instances = DeviceEnrollmentProgramInstanceHelper.getInstances();
        if (instances != null && !instances.isEmpty()) {
            return instances.get(0);
        }
        return null;
    }

    /**
     * Takes the server's HTTPS URL, adds a slash only when it lacks one, then appends cloudenroll,
     * so bases with and without a trailing slash give the same result.
     */
    private static String getTypicalURL()
    {
        String baseURL = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps();
        if (!baseURL.endsWith("/")) {
            baseURL += "/";
        }
        baseURL += "cloudenroll";
        return baseURL;
    }

    /**
     * Calls getDevices twice, so a subclass that rebuilds the collection on each call does that
     * work twice.
     */
    protected String[] getDevicesSerialNumbers()
    {
        return getDevices().toArray(new String[getDevices().size()]);
    }

    @Override
    public List<FileAttachment> getAttachments()
    {
        return attachments;
    }

    @Override
    public void clearAttachments()
    {
        getAttachments().clear();
    }

    @Override
    public void addAttachment(FileAttachment fa)
    {
        getAttachments().add(fa);
    }

    @Override
    public void setPurchasingInformation(PurchasingInformation p)
    {
        purchasing = p;
    }

    @Override
    public PurchasingInformation getPurchasingInformation()
    {
        return purchasing;
    }

    public PrestageAccountSettings getAccountSettings()
    {
        return accountSettings;
    }

    public void setAccountSettings(PrestageAccountSettings accountSettings)
    {
        this.accountSettings = accountSettings;
    }

    @Override
    public LocationInformation getLocationInformation()
    {
        return location;
    }

    @Override
    public void setLocationInformation(LocationInformation li)
    {
        location = li;
    }

    /**
     * The site comes from the enrollment program instance, not from enrollmentSite, and is NO_SITE
     * when no instance is set.
     */
    @Override
    public Site getSite()
    {
        return getDeviceEnrollmentProgramInstance() != null ? getDeviceEnrollmentProgramInstance().getSite() : Site.NO_SITE;
    }

    /**
     * Both overloads below ignore their argument and route here, so the edit site is always the
     * instance's site from getSite.
     */
    public void setSiteForEdit()
    {
        setSiteForEdit(getSite());
    }

    @Override
    public void setSiteForEdit(int siteID)
    {
        setSiteForEdit();
    }

    @Override
    public void setSiteForEdit(String siteID)
    {
        setSiteForEdit();
    }

    public boolean isKeepExistingLocationInformation() {
        return keepExistingLocationInformation;
    }

    public void setKeepExistingLocationInformation(boolean keepExistingLocationInformation) {
        this.keepExistingLocationInformation = keepExistingLocationInformation;
    }

    abstract protected ConfigurationProfileHelper getConfigurationProfileHelper();

    /**
     * Uses the usual 31 multiplier, with 1231 and 1237 for true and false; the enrollment
     * instance, device list and queues do not feed the hash.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + id;
        result = prime * result + ((anchorCertificates == null) ? 0 : anchorCertificates.hashCode());
        result = prime * result + ((authenticationPrompt == null) ? 0 : authenticationPrompt.hashCode());
        result = prime * result + ((department == null) ? 0 : department.hashCode());
        result = prime * result + ((enrollmentSite == null) ? 0 : enrollmentSite.hashCode());
        result = prime * result + (isMandatory ? 1231 : 1237);
        result = prime * result + (isMdmRemovable ? 1231 : 1237);
        result = prime * result + ((orgMagic == null) ? 0 : orgMagic.hashCode());
        result = prime * result + ((profileName == null) ? 0 : profileName.hashCode());
        result = prime * result + ((profileUUID == null) ? 0 : profileUUID.hashCode());
        result = prime * result + (requireAuthentication ? 1231 : 1237);
        result = prime * result + ((skipSetupItems == null) ? 0 : skipSetupItems.hashCode());
        result = prime * result + ((supportPhoneNumber == null) ? 0 : supportPhoneNumber.hashCode());
        result = prime * result + ((urlForMDMServer == null) ? 0 : urlForMDMServer.hashCode());
        result = prime * result + ((accountSettings == null) ? 0 : accountSettings.hashCode());

        // Each directory binding is folded in one after another, so the same bindings in a
        // different order give a different hash.
        for (Directory d : getDirectoryBindings()) {
            result = prime * result + ((d == null) ? 0 : d.hashCode());
        }
        return result;
    }

    /**
     * Requires super.equals and the same runtime class, so a computer prestage never equals a
     * mobile device one, then compares each field with null-safe checks.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DeviceEnrollmentPrestage other = (DeviceEnrollmentPrestage) obj;
        // Lists compare element by element in order, so two objects holding the same certificates
        // are equal only if their lists are in the same order.
        if (anchorCertificates == null) {
            if (other.anchorCertificates != null) {
                return false;
            }
        } else if (!anchorCertificates.equals(other.anchorCertificates)) {
            return false;
        }
        if (authenticationPrompt == null) {
            if (other.authenticationPrompt != null) {
                return false;
            }
        } else if (!authenticationPrompt.equals(other.authenticationPrompt)) {
            return false;
        }
        if (department == null) {
            if (other.department != null) {
                return false;
            }
        } else if (!department.equals(other.department)) {
            return false;
        }
        if (enrollmentSite == null) {
            if (other.enrollmentSite != null) {
                return false;
            }
        } else if (!enrollmentSite.equals(other.enrollmentSite)) {
            return false;
        }
        if (isMandatory != other.isMandatory) {
            return false;
        }
        if (isMdmRemovable != other.isMdmRemovable) {
            return false;
        }
        if (orgMagic == null) {
            if (other.orgMagic != null) {
                return false;
            }
        } else if (!orgMagic.equals(other.orgMagic)) {
            return false;
        }
        if (profileName == null) {
            if (other.profileName != null) {
                return false;
            }
        } else if (!profileName.equals(other.profileName)) {
            return false;
        }
        if (profileUUID == null) {
            if (other.profileUUID != null) {
                return false;
            }
        } else if (!profileUUID.equals(other.profileUUID)) {
            return false;
        }
        if (requireAuthentication != other.requireAuthentication) {
            return false;
        }
        if (skipSetupItems == null) {
            if (other.skipSetupItems != null) {
                return false;
            }
        } else if (!skipSetupItems.equals(other.skipSetupItems)) {
            return false;
        }
        if (supportPhoneNumber == null) {
            if (other.supportPhoneNumber != null) {
                return false;
            }
        } else if (!supportPhoneNumber.equals(other.supportPhoneNumber)) {
            return false;
        }
        if (urlForMDMServer == null) {
            if (other.urlForMDMServer != null) {
                return false;
            }
        } else if (!urlForMDMServer.equals(other.urlForMDMServer)) {
            return false;
        }
        if (accountSettings == null) {
            if (other.accountSettings != null) {
                return false;
            }
        } else if (!accountSettings.equals(other.accountSettings)) {
            return false;
        }

        return true;
    }

    /**
     * With authentication required a new list without the USER section is built; otherwise the
     * shared static list itself is returned.
     */
    public List<InventoryItemSection> getInventoryItemSections()
    {
        if (isRequireAuthentication()) {
            return CollectionUtils.getAll(INVENTORY_ITEMS, new Selector<InventoryItemSection>()
            {

                @Override
                public boolean matches(InventoryItemSection o)
                {
                    return o != InventoryItemSection.USER;
                }
            });
        }
        return INVENTORY_ITEMS;
    }

    /**
     * Pluralises by count: 1 attachment gives "1 Attachment" and 3 directory bindings give "3
     * Directories"; sections without a description return an empty string.
     */
    public String getInventorySectionDescription(InventoryItemSection item)
    {
        switch (item) {
            case USER:
                return getLocationInformation().getUsername();
            case PASSCODE:
                return getPasscode() == null ? "" : "1 Payload Configured";
            case ATTACHMENTS:
                return getAttachments().size() + " Attachment" + (getAttachments().size() == 1 ? "" : "s");
            case DIRECTORIES:
                return getDirectoryBindings().size() + " Director" + (getDirectoryBindings().size() == 1 ? "y" : "ies");
            default:
                return "";
        }
    }

    /**
     * A blank UUID returns null straight away, and a device type other than computer or iOS falls
     * through to null as well.
     */
    public static DeviceEnrollmentPrestage prestageByProfileUUID(final DeviceType deviceType, final String profileUUID)
    {
        if (StringUtils.isBlank(profileUUID)) {
            return null;
        }
        DeviceEnrollmentPrestage matchingPrestage = null;
        // The first prestage with a matching profile UUID is returned.
        if (deviceType.equals(DeviceType.COMPUTER)) {
            for (DeviceEnrollmentPrestage dep : ComputerPrestageHelper.getPrestages()) {
                if (StringUtils.isNotBlank(dep.getProfileUUID()) && dep.getProfileUUID().equals(profileUUID)) {
                    matchingPrestage = dep;
                    break;
                }
            }

        } else if (deviceType.equals(DeviceType.IOS)) {
            for (DeviceEnrollmentPrestage dep : MobileDevicePrestageHelper.getPrestages()) {
                if (StringUtils.isNotBlank(dep.getProfileUUID()) && dep.getProfileUUID().equals(profileUUID)) {
                    matchingPrestage = dep;
                    break;
                }
            }

        }
        return matchingPrestage;
    }

    public List<Directory> getDirectoryBindings()
    {
        return directoryBindings;
    }

    public void setDirectoryBindings(List<Directory> list)
    {
        directoryBindings = list;
    }

    /**
     * Each binding is added as a payload; one that throws is logged at debug level and skipped
     * while the rest are still added.
     */
    public OSXConfigurationProfile getDirectoriesConfigurationProfile()
    {
        OSXConfigurationProfile profile = getConfigurationProfile("com.apple.DirectoryService.managed",
                getDirectoryBindingsID(), "Directory Binding");
        for (Directory d : getDirectoryBindings()) {
            try {
                profile.getPayloads().addPayload(d);
            } catch (ConfigurationProfileException e) {
                jamfLog.debug(e);
            }
        }
        return profile;
    }

    public int getDirectoryBindingsID()
    {
        return getConfigProfileIDForType(ConfigProfileType.DirectoryBinding);
    }

    public void setDirectoryBindingsID(int directoryBindingsID)
    {
        prestageConfigProfiles.put(ConfigProfileType.DirectoryBinding, directoryBindingsID);
    }

    public Passcode getPasscode()
    {
        return passcode;
    }

    public void setPasscode(Passcode passcode)
    {
        this.passcode = passcode;
    }

    public OSXConfigurationProfile getPasscodeConfigurationProfile()
    {
        OSXConfigurationProfile profile = getConfigurationProfile("com.apple.mobiledevice.passwordpolicy", getPasscodeID(),
                "Passcode Policy");
        if (getPasscode() != null) {
            try {
                profile.getPayloads().addPayload(getPasscode());
            } catch (ConfigurationProfileException e) {
                jamfLog.debug(e);
            }
        }
        return profile;
    }

    /**
     * A stored ID above -1 loads that profile and strips its payloads of this type so rebuilding
     * does not duplicate them; otherwise a new hidden, user-removable profile is made. Either way
     * a prestage named Lab with Passcode Policy gets the name "Lab - Passcode Policy".
     */
    private OSXConfigurationProfile getConfigurationProfile(String type, int id, String displayName)
    {
        OSXConfigurationProfile profile;
        if (id > -1) {
            profile = OSXConfigurationProfileHelper.getOSXConfigurationProfileByID(id);
            profile.getPayloads().removeAllPayloads(type);
        } else {
            profile = new OSXConfigurationProfile();
            profile.setUserRemovable(true);
            profile.setIsHiddenProfile(true);
        }
        profile.setName(getName() + " - " + displayName);
        profile.getPayloads().setPayloadDisplayName(getName() + " - " + displayName);
        profile.getPayloads().setPayloadRemovalDisallowed(false);
        return profile;
    }

    public int getPasscodeID()
    {
        return getConfigProfileIDForType(ConfigProfileType.Passcode);
    }

    public void setPasscodeID(int passcodeID)
    {
        prestageConfigProfiles.put(ConfigProfileType.Passcode, passcodeID);
    }

    /**
     * Returns -1 for a type with no entry, the value getConfigurationProfile reads as a request to
     * build a new profile.
     */
    public int getConfigProfileIDForType(ConfigProfileType configType)
    {
        Integer configProfileId = prestageConfigProfiles.get(configType);
        return configProfileId == null ? -1 : configProfileId;
    }

    public Map<ConfigProfileType, Integer> getPrestageConfigProfileIdsByType()
    {
        return prestageConfigProfiles;
    }

    /**
     * Replaces the map reference, so later setPasscodeID and setDirectoryBindingsID calls write
     * into the map passed here.
     */
    public void setPrestageConfigProfileIdsByType(Map<ConfigProfileType, Integer> prestageConfigProfileIdsByType)
    {
        this.prestageConfigProfiles = prestageConfigProfileIdsByType;
    }

    abstract public ProfileBean toGsonBean();

    abstract public DEPDeviceType getDeviceType();

    public boolean isDefaultPrestage()
    {
        return defaultPrestage;
    }

    public void setDefaultPrestage(boolean defaultPrestage)
    {
        this.defaultPrestage = defaultPrestage;
    }

    abstract public void deleteDeviceAssignment(DeviceEnrollmentProgramDevice device);

    abstract public boolean shouldAwaitDeviceConfigured();

    public boolean isAccountSettingsChanged()
    {
        return accountSettingsChanged;
    }

    public void setAccountSettingsChanged(boolean accountSettingsChanged)
    {
        this.accountSettingsChanged = accountSettingsChanged;
    }

    /**
     * Plain flag stored for callers; nothing in this class sets or reads it besides these
     * accessors.
     */
    public boolean isHasSwitchedInstance()
    {
        return hasSwitchedInstance;
    }

    public void setHasSwitchedInstance(boolean hasSwitchedInstance)
    {
        this.hasSwitchedInstance = hasSwitchedInstance;
    }

    public DeviceEnrollmentProgramInstance getPreviousInstance()
    {
        return previousInstance;
    }

    /**
     * Stored as given, null included; this class does not read it itself.
     */
    public void setPreviousInstance(DeviceEnrollmentProgramInstance previousInstance)
    {
        this.previousInstance = previousInstance;
    }

}
