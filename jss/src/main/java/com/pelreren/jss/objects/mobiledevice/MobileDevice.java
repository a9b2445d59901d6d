/*
 * Models a managed mobile device as an abstract extension of MobileDeviceShell. It holds hardware,
 * network, security, lost-mode and backup fields, plus per-device lists of apps, eBooks, profiles,
 * certificates and MDM commands, and derives display strings and section summaries from them.
 * Persistence goes through MobileDeviceHelper: the CRUD overrides and the ResultSet constructor
 * delegate to it, and several query methods call other helpers on every call to look up apps,
 * profiles, groups and scope. API input arrives as nested XMLObjectPair lists that
 * set_mobile_device hands to set_* parsers, each returning an empty string on success or the first
 * error message, which ends the walk. Section lists are built once in the static block, shared by
 * every instance, and chosen by whether the device is personal or multi-user.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.google.common.collect.ImmutableMap;
import com.pelreren.VersionUtils;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.audit.Audit;
import com.pelreren.jss.audit.AuditChildObjectID;
import com.pelreren.jss.audit.AuditChildObjectType;
import com.pelreren.jss.audit.Auditable;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.frontend.enrollment.MDMEnrollable;
import com.pelreren.jss.frontend.enrollment.ManagementSection;
import com.pelreren.jss.frontend.iosselfservice.xml.MDSSStatus;
import com.pelreren.jss.mdm.actions.requests.AvailableOSUpdates;
import com.pelreren.jss.mdm.enrollment.MDMProfileHelper;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.android.Android;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachment.FileAttachmentHelper;
import com.pelreren.jss.objects.certs.MobileDeviceInstalledCertificate;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.inventory.InventoryItemSection;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledeviceinventorycollection.MobileDeviceInventoryCollectionHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceOS;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.UpdateMDMCommandQueue;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfile;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.MethodSelector;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.SizeUtils;

import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Abstract, so only subclasses are instantiated, and non-final methods such as getMobileDeviceType
 * can be overridden there. Implementing Cloneable is what Object.clone checks before copying,
 * which getCopy depends on. Each instance owns its lists and its final extensionAttributes copy,
 * while the static section lists declared below are shared by all instances.
 */
public abstract class MobileDevice extends MobileDeviceShell implements Cloneable, MDMEnrollable
{
	//data

	protected Logger jamfLog = Logger.getLogger(this.getClass());

	//inventory sections
	private static final List<InventoryItemSection> INVENTORY_ITEMS = new ArrayList<InventoryItemSection>();
	/**
	 * Declared final but assigned in the static block at the end of the class, after
	 * INVENTORY_ITEMS has been filled. getInventoryItemSections returns this very list to every
	 * multi-user device, so a caller that modified it would change the sections shown for all of
	 * them.
	 */
	private static final List<InventoryItemSection> INVENTORY_ITEMS_SHARED;
	/**
	 * Eight sections for personal devices, assigned in the static block. Like the other inventory
	 * lists, getInventoryItemSections returns it directly rather than a copy.
	 */
	private static final List<InventoryItemSection> PERSONAL_INVENTORY_ITEMS;
	/**
	 * Not final, but assigned only in the static block. getManagementSections copies the entries
	 * it keeps into a new LinkedList, so its callers get their own list rather than this one.
	 */
	private static List<ManagementSection> MANAGEMENT_SECTIONS;
	/**
	 * Holds only COMMANDS, so a personal device can show at most that one management section.
	 */
	private static List<ManagementSection> PERSONAL_MANAGEMENT_SECTIONS;
	
	//basic
	private int configurationProfileId = -1;

	//inventory types
	private String checkInURL = "";
	/**
	 * Set by the API field tethered, where only a case-insensitive true gives true.
	 */
	private boolean tethered;
    /**
     * This field and the other GregorianCalendar date fields are set to the epoch (0 ms) in
     * init(). The Date and Long setters build a new calendar instead of changing the current one,
     * so a calendar obtained earlier from the getter keeps its old time.
     */
    private GregorianCalendar lastBackupDate;
    private GregorianCalendar initialEntryDate;
    private String assetTag = "";
    private String guid = "";
    private String phoneNumber = "";
    private String modemFirmware = "";
    private String network = "";
    private String carrier = "";
    /**
     * Disk sizes are kept in whole megabytes; set_general converts MB, GB and TB input into this
     * unit before storing it.
     */
    private int diskSizeMB = 0;
    private int diskAvailableMB = 0;
    /**
     * A negative value makes getDiskPercentFullDisplay return an empty string instead of a
     * percentage.
     */
    private int diskPercentFull = 0;
    /**
     * Same display rule as diskPercentFull: negative values show as an empty string. An
     * unparseable API value stores 0, not a negative number.
     */
    private int batteryLevel = 0;
    /**
     * Starts at -1, which getCellularTechnologyDisplay shows as None, the same label it gives 0.
     */
    private int cellularTechnology = -1;
    private String meid = "";
    /**
     * Starts at -1; set_computer stores here the ID of a computer found by id, name, UDID, serial
     * number or MAC address.
     */
    private int computerID = -1;
    /**
     * Set to -1 when the hardware_encryption API value is not an integer, because set_security
     * falls back to -1 on a parse failure.
     */
    private int hardwareEncryptionCapabilities = -1;
    private boolean passcodePresent = false;
    private boolean passcodeIsCompliant = false;
    private boolean passcodeIsCompliantWithProfile = false;
    private boolean byoProfileCurrent = false;
    private String carrierSettingsVersion = "";
    private String currentMobileCountryCode = "";
    private String currentMobileNetworkCode = "";
    /**
     * An int rather than a boolean: 1 and 0 display as Yes and No, and any other value, including
     * the -1 default, displays as Not Available.
     */
    private int voiceRoamingEnabled = -1;
    private boolean dataRoamingEnabled = false;
    private String homeMobileCountryCode = "";
    private String homeMobileNetworkCode = "";
    private String modelVersionNumber = "";
    private boolean blockLevelEncryptionCapable = false;
    private boolean fileLevelEncryptionCapable = false;
    private boolean dataProtected = false;
    private boolean isRoaming = false;
    
    /**
     * Cleared by updateForNewEnrollment before the device is saved; getInventorySectionDescription
     * does not use it.
     */
    private boolean inventoryCompleteAfterLastEnroll = false;
    private boolean deviceLocatorServiceEnabled = false;
    private boolean doNotDisturbInEffect = false;
    private String locales = "";
    private String languages = "";
    private String deviceID = "";
    /**
     * Filled from the API field airplay_password in set_general.
     */
    private String tvPassword = "";
    private boolean activationLockEnabled=false;
    /**
     * getManagementSectionDescription reports Configured for ACTIVATION_LOCK_BYPASS when this
     * holds anything other than blank text.
     */
    private String activationLockBypassCode="";
    private boolean cloudBackupEnabled=false;
    private GregorianCalendar lastCloudBackupDate;
	private boolean iTunesStoreAccountActive = false;
	private String iTunesStoreAccountHash = "";
    private boolean isMultiUser = false;
    private boolean IsMDMLostModeEnabled = false;
	/**
	 * Defaults to -1; this class only stores and returns it.
	 */
	private int 	maximumResidentUsers = -1;
    private GregorianCalendar lostModeEnabledDate;
    private GregorianCalendar lostLocationTime;
    /**
     * Latitude and longitude default to 0.0. getLostModeLocationForDisplay shows them only after
     * isLostModeLocationCollected accepts lostLocationTime.
     */
    private double lostLocationLatitude;
    private double lostLocationLongitude;
    private String lostMessage = "";
    private String lostPhone = "";
    private String lostFootnote = "";
    
    private boolean diagnosticSubmissionEnabled = false;
    private boolean appAnalyticsEnabled = false;
    
    /**
     * Each device starts with its own clone of the global extension attribute list, so values set
     * here stay with this device. The field is final, so set_extension_attributes edits and clears
     * this list in place instead of replacing it.
     */
    private final List<MobileDeviceExtensionAttribute> extensionAttributes = MobileDeviceExtensionAttributeHelper.getCloneOfMobileDeviceExtensionAttributes();
    /**
     * set_mobile_device passes this object to APIScopeSiteUtils.set_purchasing, which fills it in
     * place.
     */
    private PurchasingInformation purchasingInformation = new PurchasingInformation();

    /**
     * setAttachments can replace this with any list, including null; addAttachment and
     * clearAttachments then do nothing rather than failing.
     */
    private List<FileAttachment> attachments = new ArrayList<FileAttachment>();
    
    /**
     * The installed, pending and failed app lists follow one rule: setters store the caller's list
     * object itself, and the clear methods swap in a new empty list, so a list fetched before
     * clearing keeps its entries.
     */
    private List<InstalledApplication> installedApplications = new ArrayList<InstalledApplication>();
    private List<InstalledApplication> pendingApplications = new ArrayList<InstalledApplication>();
    private List<InstalledApplication> failedApplications = new ArrayList<InstalledApplication>();
    private List<MobileDeviceInstalledCertificate> certificates = new ArrayList<MobileDeviceInstalledCertificate>();
    private List<MobileDeviceInstalledProfile> profiles = new ArrayList<MobileDeviceInstalledProfile>();
    private List<MobileDeviceInstalledProvisioningProfile> provisioningProfiles = new ArrayList<MobileDeviceInstalledProvisioningProfile>();
    /**
     * The three command lists follow the same store-by-reference and replace-on-clear rule as the
     * app lists. getManagementSectionDescription counts the pending and failed ones.
     */
    private List<MobileDeviceManagementCommand> commandHistory = new ArrayList<MobileDeviceManagementCommand>();
    private List<MobileDeviceManagementCommand> pendingCommands = new ArrayList<MobileDeviceManagementCommand>();
    private List<MobileDeviceManagementCommand> failedCommands = new ArrayList<MobileDeviceManagementCommand>();
	private List<AvailableOSUpdates.AvailableUpdate> availableOsUpdates = new ArrayList<AvailableOSUpdates.AvailableUpdate>();
    /**
     * The reversed comparator makes iteration run from the newest calendar key to the oldest;
     * getLocationHistory hands out this live map.
     */
    private final Map<GregorianCalendar, LocationInformation> locationHistory = new TreeMap<GregorianCalendar, LocationInformation>(Collections.reverseOrder());
    /**
     * Final and never filled by this class; it is only exposed through getSearchResults, where
     * callers fill it.
     */
    private final List<MobileDeviceHTMLResponse.SearchResultCategory> searchResults = new ArrayList<MobileDeviceHTMLResponse.SearchResultCategory>();
    
    private boolean defaultToCloudDistributionPoint = false;
	/**
	 * Defaults to -1; like defaultToCloudDistributionPoint it is only stored and returned here.
	 */
	private int defaultDistributionServerID = -1;

    /**
     * May be set to null through setDeviceName; getManagedName and setManagedName recreate it on
     * demand.
     */
    private DeviceName deviceName = new DeviceName();

    private List<InstalledEBook> installedEBooks = new ArrayList<InstalledEBook>();
    private List<InstalledEBook> pendingEBooks = new ArrayList<InstalledEBook>();
    private List<InstalledEBook> failedEBooks = new ArrayList<InstalledEBook>();

	/**
	 * Its size feeds the SHARED inventory section description.
	 */
	private List<SharedMobileDeviceUser> sharedMobileDeviceUsers = new ArrayList<SharedMobileDeviceUser>();
	
	//-----------------
	
	@Override protected void init()
	{
		// The parent's initialization runs first, then each date field of this class gets its own
		// fresh calendar, so no two devices share a calendar object.
		super.init();

		lastBackupDate = new GregorianCalendar();
		lastCloudBackupDate = new GregorianCalendar();
		initialEntryDate = new GregorianCalendar();
		lostLocationTime = new GregorianCalendar();
		lostModeEnabledDate = new GregorianCalendar();

		// All five dates are set to the epoch, 0 ms. isLostModeLocationCollected compares
		// lostLocationTime against DateUtils.IGNORE_DATES_BEFORE, so this starting value is judged
		// by that same comparison.
		lastBackupDate.setTimeInMillis(0);
		initialEntryDate.setTimeInMillis(0);
		lastCloudBackupDate.setTimeInMillis(0);
		lostLocationTime.setTimeInMillis(0);
		lostModeEnabledDate.setTimeInMillis(0);
	}
	
	/**
	 * Does no work of its own beyond the implicit superclass constructor; fields keep their
	 * declared defaults.
	 */
	public MobileDevice(){ }
	
	/**
	 * The shell constructor reads its own columns from the current row first, then
	 * MobileDeviceHelper fills the remaining fields from the same row. Any SQLException from
	 * either step propagates to the caller.
	 */
	public MobileDevice(ResultSet rs)	throws SQLException
	{
		super(rs);
		MobileDeviceHelper.fillMobileDeviceFromMobileDeviceRecord(rs, this);
	}

	/**
	 * Copies identity, network and management fields from a shell into this device. It ends with
	 * super.init(), not this class's init(), so the five date fields declared here keep their
	 * current values.
	 */
	public void inflate(MobileDeviceShell shell){
		// The shell's push token is stored as this device's APNs token.
		this.setApnToken(shell.getPushToken());
		this.setBluetoothMacAddress(shell.getBluetoothMacAddress());
		this.setDeviceCertificate(shell.getDeviceCertificate());
		this.setID(shell.getID());
		this.setIpAddress(shell.getIpAddress());
		this.setLocationID(shell.getLocationID());
		this.setManaged(shell.isManaged());
		this.setSupervised(shell.isSupervised());
		this.setMdmAccessRights(shell.getMdmAccessRights());
		this.setModelIdentifier(shell.getModelIdentifier());
		this.setName(shell.getName());
		this.setPushMagic(shell.getPushMagic());
		this.setSerialNumber(shell.getSerialNumber());
		this.setUdid(shell.getUdid());
		this.setUserRemovedMDMProfile(shell.getUserRemovedMDMProfile());
		this.setWifiMacAddress(shell.getWifiMacAddress());
		this.setLocationInformation(shell.getLocationInformation());
		this.setSystemIntegrity(shell.getSystemIntegrity());
		super.init();
	}

	/* CRUD Overrides */
	
	@Override public boolean create(Account user){ return MobileDeviceHelper.getInstance(this).create(this, user); }
	/**
	 * Returns whatever the helper loads for this device's ID; the fields of this object are not
	 * refilled.
	 */
	@Override public CRUDObject read(Account user){ return MobileDeviceHelper.getInstance(this).read(this.getID(), user); }
	/**
	 * Like the other CRUD overrides, delegates to the helper that MobileDeviceHelper.getInstance
	 * picks for this device and returns its result.
	 */
	@Override public boolean update(Account user){ return MobileDeviceHelper.getInstance(this).update(this, user); }
	/**
	 * This overload passes null instead of the given account to the helper, so the user argument
	 * does not reach the update.
	 */
	@Override public boolean update(Account user, CRUDHelper.UpdateCriteria... criteria){ return MobileDeviceHelper.getInstance(this).update(this, null, criteria); }
	/**
	 * Delete delegates the same way and returns the helper's success flag.
	 */
	@Override public boolean delete(Account user){ return MobileDeviceHelper.getInstance(this).delete(this, user); }
	
	/**
	 * Empty hook: nothing happens after a read unless a subclass overrides it.
	 */
	public void postRead(){ }

	/**
	 * Hashes the name alone, so devices with equal names collide. Renaming a device held in a
	 * hash-based collection moves its bucket, so it must be removed before setName and added back
	 * afterwards.
	 */
	@Override public int hashCode() 
	{
        // For a null name the result is 31, from 31 * 1 + 0; otherwise the name's String hash is
        // added to 31, with int overflow wrapping around.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getName() == null) ? 0 : getName().hashCode());
        return result;
	}

    //stores the uploaded file as an attachment of this device
    public void uploadFile(String fileIdentifier,
                           FileItem fileItem,
                           FileUploadListener.FileUploadStats fileUploadInformation,
                           Map<String, String> parameters) {

        // Logs the identifier and the uploaded file's original name before any storage work.
        jamfLog.debug("Received upload request for " + fileIdentifier + ":" + fileItem.getName());
        // The attachment is created with a null account and only then linked to this device. The
        // in-memory attachments list of this object is not updated here.
        FileAttachment attachment = new FileAttachment(fileItem);
		FileAttachmentHelper fileAttachmentHelper = SpringBridge.beans().getFileAttachmentHelper();
		fileAttachmentHelper.create(attachment, null);
        fileAttachmentHelper.assignAttachmentToObject(attachment, this);
        // Failures surface through the upload stats: whatever error the attachment holds after
        // creation is copied into them, and no exception is thrown for it.
        fileUploadInformation.setErrorMessage(attachment.getError());
    }

	/**
	 * Clears the device certificate and the inventory-after-enrollment flag, then saves the device.
	 *
	 * @param user the account performing the update
	 * @return true if the update was completed successfully false other wise.
	 */
	public boolean updateForNewEnrollment(Account user) {
		// Both changes happen before the single update call, so they are saved together. If the
		// update fails, this object still holds the cleared values.
		setDeviceCertificate(null);
		setInventoryCompleteAfterLastEnroll(false);
		return this.update(user);
	}

	/**
	 * Creates a report for this device, then saves the device.
	 *
	 * @param user the account performing the update
	 * @return true if the update was completed successfully false other wise.
	 */
	public boolean updateWithReport(Account user) {
		// The report is created first, and the update that follows runs whatever the report step
		// did; only the update's result is returned.
		MobileDeviceHelper.createReport(this,false);
		return this.update(user);
	}

	/* Getters */
	public int getId(){
		// Returns the inherited id field directly; ActivationCodeBypassAuditor reads the device ID
		// through this method.
		return id;
	}
	public void setId(int id){
		this.id = id;
	}


	public int getConfigurationProfileId() {
		return configurationProfileId;
	}

	public void setConfigurationProfileId(int configurationProfileId) {
		this.configurationProfileId = configurationProfileId;
	}

	/**
	 * This and the other display methods map the stored flag to fixed English labels.
	 */
	public String getManagedDisplay()
    {
        if( this.isManaged() )
            return "Managed";
        else
            return "Unmanaged";
    }
	
	public String getSupervisedDisplay()
    {
	    if( this.isSupervised() )
	        return "Yes";
	    else
	        return "No";
    }
	
	public String getPersonalDisplay()
    {
	    return (this.isPersonal() ? "Personal" : "Corporate");
    }
	
	public String getAssetTag() 
	{
		return assetTag;
	}	
	
	public void setAssetTag(String assetTag) 
	{
		this.assetTag = assetTag;
	}
	
	public GregorianCalendar getLastBackupDate() 
	{
		return lastBackupDate;
	}

	public void setLastBackupDate(GregorianCalendar lastBackupDate) 
	{
		this.lastBackupDate = lastBackupDate;
	}
	
	public void setLastBackupDate(Date date)
	{
	    this.lastBackupDate = new GregorianCalendar();
	    this.lastBackupDate.setTime(date);
	}
	
	public void setLastBackupDate(Long millis)
	{
	    this.lastBackupDate = new GregorianCalendar();
	    this.lastBackupDate.setTimeInMillis(millis);
	}
	
	public GregorianCalendar getLastCloudBackupDate()
	{
		return lastCloudBackupDate;
	}

	public void setLastCloudBackupDate(GregorianCalendar lastCloudBackupDate) 
	{
		this.lastCloudBackupDate = lastCloudBackupDate;
	}
	
	public void setLastCloudBackupDate(Date date)
	{
	    this.lastCloudBackupDate = new GregorianCalendar();
	    this.lastCloudBackupDate.setTime(date);
	}
	
	public void setLastCloudBackupDate(Long millis)
	{
	    this.lastCloudBackupDate = new GregorianCalendar();
	    this.lastCloudBackupDate.setTimeInMillis(millis);
	}

	public GregorianCalendar getInitialEntryDate()
	{
		return initialEntryDate;
	}
	
	public void setInitialEntryDate(Date date)
    {
        this.initialEntryDate = new GregorianCalendar();
        this.initialEntryDate.setTime(date);
    }

	public void setInitialEntryDate(GregorianCalendar initialEntryDate)
	{
		this.initialEntryDate = initialEntryDate;
	}
	
	public String getGuid() 
	{
		return guid;
	}
	
	public void setGuid(String guid) 
	{
		this.guid = guid;
	}
	
	public String getPhoneNumber() 
	{
		return phoneNumber;
	}
	
	public void setPhoneNumber(String phoneNumber) 
	{
		this.phoneNumber = phoneNumber;
	}
	
	public String getModemFirmware() 
	{
		return modemFirmware;
	}
	
	public void setModemFirmware(String modemFirmware) 
	{
		this.modemFirmware = modemFirmware;
	}
	
	public String getNetwork() 
	{
		return network;
	}
	
	public void setNetwork(String network) 
	{
		this.network = network;
	}
	
	public String getCarrier() 
	{
		return carrier;
	}
	
	public void setCarrier(String carrier) 
	{
		this.carrier = carrier;
	}
	
	/**
	 * Uses the MDM-removability check in MDMProfileHelper, not isMDMProfileRemovable, which reads
	 * the installed MDM profile's payload flag.
	 */
	public String getMDMRemovalAllowedDisplay()
    {
		return this.isMDMProfileMDMRemovable() ? "Yes" : "No";
    }

	public List<MobileDeviceExtensionAttribute> getExtensionAttributes()
	{
		return this.extensionAttributes;
	}

	/**
	 * Returns null only when the attribute list is null. Otherwise names are matched ignoring case
	 * and the first match's client value is returned; with no match the result is a single space,
	 * not null or empty.
	 */
	public String getExtensionAttributeLookup(String eaName)
	{
		String s = " ";
		if (this.extensionAttributes == null)
		{
			return null;
		}
		else
		{
			for (MobileDeviceExtensionAttribute ea : this.extensionAttributes)
			{
				if(ea.getName().equalsIgnoreCase(eaName))
				{
					// A matching attribute whose client value is null yields null.
					s = ea.getValueOnClient();
					break;
				}
			}
			return s;
		}
	}

	/**
	 * Personal devices always get an empty list, which also makes isInventorySectionDisplay hide
	 * the EXTENSION section for them.
	 */
	public List<MobileDeviceExtensionAttribute> getExtensionAttributesForSection(String section)
    {
		List<MobileDeviceExtensionAttribute> extensionAttributesForSection = new ArrayList<MobileDeviceExtensionAttribute>();

		if (!this.isPersonal())
		{
			for(MobileDeviceExtensionAttribute ea : this.extensionAttributes)
			{
				// Section names match ignoring case, and results keep the order of the device's
				// attribute list.
				if(ea.getDisplayInSection().equalsIgnoreCase(section))
				{
					extensionAttributesForSection.add(ea);
				}
			}
		}

		return extensionAttributesForSection;
    }

	/**
	 * Reads the attribute ID and value from the current row of the result set, so the caller must
	 * have positioned the cursor. Personal devices ignore the row.
	 */
	public void setExtensionAttributeValueOnClient(ResultSet rs) throws SQLException
	{
		if (!this.isPersonal())
		{
			int extensionAttributeID = rs.getInt("mobile_device_extension_attribute_id");
			String value = rs.getString("value_on_client");

			// There is no break, so every attribute carrying that ID receives the value.
			for (MobileDeviceExtensionAttribute ea : this.extensionAttributes)
			{
				if (ea.getID() == extensionAttributeID)
				{
					ea.setValueOnClient(value);
				}
			}
		}
	}

    /*
     sets newValue as the name of every extension attribute whose name equals oldValue
     */
    public void updateExtensionAttributeName(String oldValue, String newValue)
    {
        // Skipped for personal devices. The comparison is case-sensitive, unlike
        // getExtensionAttributeLookup, and a null oldValue throws NullPointerException when the
        // list has any entries.
        if(!this.isPersonal()) {
            for (MobileDeviceExtensionAttribute ea : this.extensionAttributes) {
                if( oldValue.equals(ea.getName()) ) {
                    ea.setName(newValue);
                }
            }
        }
    }

	/**
	 * Same matching as the ResultSet overload but with the values passed in: every attribute with
	 * the ID is updated, and personal devices are skipped.
	 */
	public void setExtensionAttributeValueOnClient(int extensionAttributeID, String value)
	{
		if (!this.isPersonal())
		{
			for (MobileDeviceExtensionAttribute ea : this.extensionAttributes)
			{
				if (ea.getID() == extensionAttributeID)
				{
					ea.setValueOnClient(value);
				}
			}
		}
	}
	
	public int getDiskSizeMB() 
	{
		return diskSizeMB;
	}
	
	public void setDiskSizeMB(int diskSize) 
	{
		this.diskSizeMB = diskSize;
	}
	
	public int getDiskAvailableMB() 
	{
		return diskAvailableMB;
	}
	
	public void setDiskAvailableMB(int diskAvailable) 
	{
		this.diskAvailableMB = diskAvailable;
	}
	
	public int getDiskPercentFull() 
	{
		return diskPercentFull;
	}
	
    public String getDiskPercentFullDisplay()
    {
        // Example: 37 displays as 37%, 0 as 0%, and -1 as an empty string.
        if (this.diskPercentFull < 0)
        {
            return "";
        }

	    return "" +this.diskPercentFull + "%";
    }

    public void setDiskPercentFull(int diskUsed) 
	{
		this.diskPercentFull = diskUsed;
	}

    public String getBatteryLevelDisplay()
    {
        // Example: a level of 80 displays as 80%, and any negative level as an empty string.
        if (this.batteryLevel < 0)
        {
            return "";
        }

	    return "" +this.batteryLevel + "%";
    }

    public int getBatteryLevel() 
	{
		return batteryLevel;
	}
	
	public void setBatteryLevel(int batteryLevel) 
	{
		this.batteryLevel = batteryLevel;
	}
	
	public int getCellularTechnology() 
	{
		return cellularTechnology;
	}
	
	public void setCellularTechnology(int cellularTechnology) 
	{
		this.cellularTechnology = cellularTechnology;
	}
	
	/**
	 * Maps the stored code to a label: -1 and 0 both give None, 1 gives GSM, 2 gives CDMA, and any
	 * other number gives Unknown.
	 */
	public String getCellularTechnologyDisplay()
    {
		String display;
        switch( cellularTechnology) {
            case -1:
                display = "None";
                break;
            case 0:
                display = "None";
                break;
            case 1:
                display = "GSM";
                break;
            case 2:
                display = "CDMA";
                break;
				
			default:
				display = "Unknown";
				break;
        }
		return display;
    }

	public String getMeid() 
	{
		return meid;
	}
	
	public void setMeid(String meid) 
	{
		this.meid = meid;
	}
	
	public int getComputerID() 
	{
		return computerID;
	}
	
	public void setComputerID(int computerID) 
	{
		this.computerID = computerID;
	}
	
	public int getHardwareEncryptionCapabilities() 
	{
		return hardwareEncryptionCapabilities;
	}
	
	public void setHardwareEncryptionCapabilities(int hardwareEncryptionCapabilities) 
	{
		this.hardwareEncryptionCapabilities = hardwareEncryptionCapabilities;
	}
	
	public boolean isPasscodePresent() 
	{
		return passcodePresent;
	}
	
	public void setPasscodePresent(boolean passcodePresent) 
	{
		this.passcodePresent = passcodePresent;
	}
	
	public boolean isPasscodeIsCompliant() 
	{
		return passcodeIsCompliant;
	}
	
	public void setPasscodeIsCompliant(boolean passcodeIsCompliant) 
	{
		this.passcodeIsCompliant = passcodeIsCompliant;
	}
	
	public boolean isPasscodeIsCompliantWithProfile() 
	{
		return passcodeIsCompliantWithProfile;
	}
	
	public void setPasscodeIsCompliantWithProfile(boolean passcodeIsCompliantWithProfile) 
	{
		this.passcodeIsCompliantWithProfile = passcodeIsCompliantWithProfile;
	}
	
	public boolean isByoProfileCurrent() 
	{
		return byoProfileCurrent;
	}
	
	public void setByoProfileCurrent(boolean byoProfileCurrent) 
	{
		this.byoProfileCurrent = byoProfileCurrent;
	}

	public String getCarrierSettingsVersion() 
	{
		return carrierSettingsVersion;
	}

	public void setCarrierSettingsVersion(String carrierSettingsVersion) 
	{
		this.carrierSettingsVersion = carrierSettingsVersion;
	}
	
	public String getCurrentMobileCountryCode() 
	{
		return currentMobileCountryCode;
	}
	
	public void setCurrentMobileCountryCode(String currentMobileCountryCode) 
	{
		this.currentMobileCountryCode = currentMobileCountryCode;
	}
	
	public String getCurrentMobileNetworkCode() 
	{
		return currentMobileNetworkCode;
	}
	
	public void setCurrentMobileNetworkCode(String currentMobileNetworkCode) 
	{
		this.currentMobileNetworkCode = currentMobileNetworkCode;
	}
	
	public int getVoiceRoamingEnabled() 
	{
		return voiceRoamingEnabled;
	}

	public void setVoiceRoamingEnabled(int voiceRoamingEnabled) 
	{
		this.voiceRoamingEnabled = voiceRoamingEnabled;
	}
	
	/**
	 * @return A display version of what voice roaming is
	 */
	public String getVoiceRoamingEnabledDisplay()
    {
        // Example: set_network stores -1 when the input is neither Enabled nor Disabled, and that
        // shows here as Not Available.
        if(this.voiceRoamingEnabled == 1)
        {
            return "Yes";
        }
        else if(this.voiceRoamingEnabled == 0)
        {
            return "No";
        }
        else
        {
            return "Not Available";
        }
    }
	
	public boolean isDataRoamingEnabled() 
	{
		return dataRoamingEnabled;
	}
	
	public void setDataRoamingEnabled(boolean dataRoamingEnabled) 
	{
		this.dataRoamingEnabled = dataRoamingEnabled;
	}
	
	public String getDataRoamingEnabledDisplay()
    {

        if(this.isDataRoamingEnabled())
        {
            return "Yes";
        }
        else
        {
            return "No";
        }
    }
		
	public String getHomeMobileCountryCode() 
	{
		return homeMobileCountryCode;
	}

	public void setHomeMobileCountryCode(String homeMobileCountryCode) 
	{
		this.homeMobileCountryCode = homeMobileCountryCode;
	}
	
	public String getHomeMobileNetworkCode() 
	{
		return homeMobileNetworkCode;
	}
	
	public void setHomeMobileNetworkCode(String homeMobileNetworkCode) 
	{
		this.homeMobileNetworkCode = homeMobileNetworkCode;
	}
	
	public String getModelVersionNumber() 
	{
		return modelVersionNumber;
	}

	public void setModelVersionNumber(String modelVersionNumber) 
	{
		this.modelVersionNumber = modelVersionNumber;
	}

	public boolean isBlockLevelEncryptionCapable() 
	{
		return blockLevelEncryptionCapable;
	}
	
	public void setBlockLevelEncryptionCapable(boolean blockLevelEncryptionCapable) 
	{
		this.blockLevelEncryptionCapable = blockLevelEncryptionCapable;
	}
	
	public boolean isFileLevelEncryptionCapable() 
	{
		return fileLevelEncryptionCapable;
	}
	
	public void setFileLevelEncryptionCapable(boolean fileLevelEncryptionCapable) 
	{
		this.fileLevelEncryptionCapable = fileLevelEncryptionCapable;
	}
	
	public boolean isDataProtected() 
	{
		return dataProtected;
	}
		
	public void setDataProtected(boolean dataProtected) 
	{
		this.dataProtected = dataProtected;
	}

	public boolean isRoaming()
    {
		return this.isRoaming;
    }
    
    public void setRoaming(boolean isRoaming)
    {
        this.isRoaming = isRoaming;
    }
    
    public String getRoamingEnabledDisplay()
    {

        if(this.isRoaming())
        {
            return "Yes";
        }
        else
        {
            return "No";
        }
    }

	public String getCheckInURL()
	{
		return checkInURL;
	}

	public void setCheckInURL(String checkInURL)
	{
		this.checkInURL = checkInURL;
	}
	
	public boolean isTethered()
	{
		return tethered;
	}
	
	public void setTethered(boolean value)
	{
		tethered = value;
	}
	
	/**
	 * @return True if the inventory for this device has been completed after the most recent re-enrollment
	 */
	public boolean isInventoryCompleteAfterLastEnroll()
    {
		return inventoryCompleteAfterLastEnroll;
    }
	
	/**
	 * @param update   The new value
	 */
	public void setInventoryCompleteAfterLastEnroll(boolean update)
    {
		this.inventoryCompleteAfterLastEnroll = update;
    }

	@Override
	/**
	 * @return The purchasing information associated with this Mobile Device
	 */
	public PurchasingInformation getPurchasingInformation()
	{
		return purchasingInformation;
	}

	@Override
	/**
	 * Sets the purchasing information of this Mobile Device
	 */
	public void setPurchasingInformation(PurchasingInformation purchasingInformation)
	{
		this.purchasingInformation = purchasingInformation;
	}

	/**
	 * @return The applications this Mobile Device has installed.
	 */
	public List<InstalledApplication> getApplications()
	{
		return installedApplications;
	}
	
	public void setApplications(List<InstalledApplication> installedApplications)
	{
		this.installedApplications = installedApplications;
	}
	
	/**
	 * Replaces the list instead of clearing it, so a list obtained earlier from getApplications
	 * keeps its entries.
	 */
	public void clearApplications()
	{
		this.installedApplications = new ArrayList<InstalledApplication>();
	}
	
	public void addApplication(InstalledApplication a)
	{
		this.installedApplications.add(a);
	}
	
	/**
	 * Removes an app from the installed applications
	 * @param app The app to remove
	 * @return Returns true if the application was removed
	 */
	public boolean removeApplication(InstalledApplication app)
	{
		// Removes the first element that equals app by its equals method and reports whether one
		// was found.
		return this.installedApplications.remove(app);
	}

	/**
	 * @return The Operating System updates available for this Mobile Device
	 */
	public List<AvailableOSUpdates.AvailableUpdate> getAvailableOsUpdates()
	{
		// Holds the OS updates reported for the device; the same store-by-reference and
		// replace-on-clear rules as the app lists apply.
		return availableOsUpdates;
	}
	
	public void setAvailableOsUpdates(List<AvailableOSUpdates.AvailableUpdate> availableOsUpdates)
	{
		this.availableOsUpdates = availableOsUpdates;
	}
	
	public void clearAvailableOsUpdates()
	{
		this.availableOsUpdates = new ArrayList<AvailableOSUpdates.AvailableUpdate>();
	}
	
	public void addAvailableOsUpdate(AvailableOSUpdates.AvailableUpdate a)
	{
		this.availableOsUpdates.add(a);
	}
	
	/**
	 * Lost-mode state is only stored and returned here; nothing in these accessors issues a device
	 * command.
	 */
	public boolean isMDMLostModeEnabled(){return this.IsMDMLostModeEnabled;}
	public void setMDMLostModeEnabled(boolean mdmLostModeEnabled){IsMDMLostModeEnabled = mdmLostModeEnabled;}

	public int getMaximumResidentUsers(){return maximumResidentUsers;}
	public void setMaximumResidentUsers(int maximumResidentUsers) { this.maximumResidentUsers = maximumResidentUsers; }

	public GregorianCalendar getLostModeEnabledDate(){return lostModeEnabledDate;}
	public void setLostModeEnabledDate(GregorianCalendar lostModeEnabledDate){this.lostModeEnabledDate = lostModeEnabledDate;}
	/**
	 * Wraps the Date in a new calendar. Passing null to this or the Long overload throws
	 * NullPointerException, since setTime and unboxing need a value.
	 */
	public void setLostModeEnabledDate(Date date)
    {
        this.lostModeEnabledDate = new GregorianCalendar();
        this.lostModeEnabledDate.setTime(date);
    }
	public void setLostModeEnabledDate(Long millis)
    {
        this.lostModeEnabledDate = new GregorianCalendar();
        this.lostModeEnabledDate.setTimeInMillis(millis);
    }

	public GregorianCalendar getLostLocationTime(){return lostLocationTime;}
	public void setLostLocationTime(GregorianCalendar lostLocationTime){this.lostLocationTime = lostLocationTime;}
	public void setLostLocationTime(Date date)
    {
        this.lostLocationTime = new GregorianCalendar();
        this.lostLocationTime.setTime(date);
    }
        public void setLostLocationTime(Long millis)
    {
        this.lostLocationTime = new GregorianCalendar();
        this.lostLocationTime.setTimeInMillis(millis);
    }
    
	public double getLostLocationLatitude(){return lostLocationLatitude;}
	public void setLostLocationLatitude(double lostLocationLatitude){this.lostLocationLatitude = lostLocationLatitude;}
	
	public double getLostLocationLongitude(){return lostLocationLongitude;}
	public void setLostLocationLongitude(double lostLocationLongitude){this.lostLocationLongitude = lostLocationLongitude;}

	/**
	 * Returns Waiting for device until a location time has been collected. Otherwise each
	 * coordinate gets a hemisphere letter and its absolute value, so latitude -33.5 and longitude
	 * 151.2 give S 33.5, E 151.2.
	 */
	public String getLostModeLocationForDisplay()
    {
        if( !this.isLostModeLocationCollected() )
        {
            return "Waiting for device";
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            // Zero latitude counts as north here, and zero longitude counts as east below.
            if( this.getLostLocationLatitude() >= 0 )
            {
                sb.append("N ");
            }
            else
            {
                sb.append("S ");
            }
            // The number is appended with Java's default double formatting, so 12.0 prints as
            // 12.0, not 12.
            sb.append(Math.abs(this.getLostLocationLatitude()));
            sb.append(", ");
            if( this.getLostLocationLongitude() >= 0 )
            {
                sb.append("E ");
            }
            else
            {
                sb.append("W ");
            }
            sb.append(Math.abs(this.getLostLocationLongitude()));
            return sb.toString();
        }
    }

	/**
	 * Null, or any time before DateUtils.IGNORE_DATES_BEFORE, means no location has been
	 * collected; the epoch value set in init() goes through the same comparison.
	 */
	public boolean isLostModeLocationCollected()
    {
        return this.getLostLocationTime() != null && !this.getLostLocationTime().before(DateUtils.IGNORE_DATES_BEFORE);
    }

	public String getLostMessage(){return lostMessage;}
	public void setLostMessage(String lostMessage)	{this.lostMessage = lostMessage;}

	public String getLostPhone(){return lostPhone;}
	public void setLostPhone(String lostPhone){this.lostPhone = lostPhone;}

	public String getLostFootnote(){return lostFootnote;}
	public void setLostFootnote(String lostFootnote){this.lostFootnote = lostFootnote;}
	
    /**
	 * @return True if diagnostic submission is enabled on the device
	 */
	public boolean isDiagnosticSubmissionEnabled()
	{
    	return this.diagnosticSubmissionEnabled;
	}

	/**
	 * Uses Enabled and Not Enabled rather than the Yes and No labels of the other display methods;
	 * getAppAnalyticsEnabledDisplay does the same.
	 */
	public String getDiagnosticSubmissionEnabledDisplay()
    {
    	return this.diagnosticSubmissionEnabled ? "Enabled" : "Not Enabled";
    }

	public void setDiagnosticSubmissionEnabled(boolean enabled)
	{
    	this.diagnosticSubmissionEnabled = enabled;
	}
	
	    /**
	 * @return True if app analytics is enabled on the device
	 */
	public boolean isAppAnalyticsEnabled()
	{
    	return this.appAnalyticsEnabled;
	}

	public String getAppAnalyticsEnabledDisplay()
    {
    	return this.appAnalyticsEnabled ? "Enabled" : "Not Enabled";
    }

	public void setAppAnalyticsEnabled(boolean enabled)
	{
    	this.appAnalyticsEnabled = enabled;
	}
	
	/**
	 * Installed eBooks are split by isBookstore: this method keeps those where it is false and
	 * getBookstoreEBooks keeps the rest, so together they cover the whole list exactly once.
	 */
	public List<InstalledEBook> getInHouseEBooks()
	{
		List<InstalledEBook> books = new ArrayList<InstalledEBook>();
		
		for (InstalledEBook book : this.getInstalledEBooks())
		{
			if (!book.isBookstore())
			{
				books.add(book);
			}
		}

		return books;
	}
	
	public List<InstalledEBook> getBookstoreEBooks()
	{
		List<InstalledEBook> books = new ArrayList<InstalledEBook>();

		for (InstalledEBook book : this.getInstalledEBooks())
		{
			if (book.isBookstore())
			{
				books.add(book);
			}
		}

		return books;
	}
	
	/**
	 * Runs one database lookup per installed app with a non-empty identifier, so the cost grows
	 * with the number of apps. As a side effect, the icon URL of each in-house match is
	 * overwritten.
	 */
	public List<InstalledApplication> getInHouseApplications()
	{
		List<InstalledApplication> inHouseApps = new ArrayList<InstalledApplication>();
		for ( InstalledApplication ipa : this.getApplications() )
		{
			//you can't tell this from just the installed app; look it up in the DB
			if ( !ipa.getIdentifier().equals(""))
			{

				//make a call to see if it's an inhouse app, because the installed app doesn't carry that property
				List<MobileDeviceApp> apps = MobileDeviceAppHelper.getMobileDeviceAppsByBundleID(ipa.getIdentifier());
				// An app is added once, at the first InHouse record for its bundle ID; further
				// records for that ID are not examined.
				for (MobileDeviceApp app : apps)
				{
					if (app.getType() == App.AppType.InHouse)
					{
						inHouseApps.add(ipa);
						// Example: icon name icon.png and icon ID 12 give
						// attachment/icon.png?id=12.
						ipa.setApplicationIconUrl("attachment/"+app.getIconName()+"?id=" + app.getIconID());
						break;
					}
				}
			}
		}

		return inHouseApps;
	}
	
	/**
	 * Same lookup pattern as getInHouseApplications, but keeps apps with a record of type AppStore
	 * and sets their icon URLs the same way.
	 */
	public List<InstalledApplication> getRecommendedAppStoreApplications()
	{
		List<InstalledApplication> recommendedAppStoreApps = new ArrayList<InstalledApplication>();
		for ( InstalledApplication ipa : this.getApplications() )
		{
			//you can't tell this from just the installed app; look it up in the DB
			if (!ipa.getIdentifier().equals(""))
			{
				//make a call to see if it's an appstore app
				List<MobileDeviceApp> apps = MobileDeviceAppHelper.getMobileDeviceAppsByBundleID(ipa.getIdentifier());
				for (MobileDeviceApp app : apps)
				{
					if (app.getType() == App.AppType.AppStore)
					{
						recommendedAppStoreApps.add(ipa);
						ipa.setApplicationIconUrl("attachment/" + app.getIconName() + "?id=" + app.getIconID());
						break;
					}
				}
			}
		}
		return recommendedAppStoreApps;
		
	}
	
	public List<InstalledApplication> getAppStoreApplications()
	{
		List<InstalledApplication> appStoreApps = new ArrayList<InstalledApplication>();

		for ( InstalledApplication ipa : this.getApplications() )
		{	
			boolean found ;
			// Apps with an empty identifier skip the lookup and end up in the result.
			if (ipa.getIdentifier().equals(""))
			{
				found = false;
			}
			else
			{
				// If an app is returned in this lookup it means its in DB, and cant be an App Store App
				found = MobileDeviceAppHelper.getMobileDeviceAppsByBundleID(ipa.getIdentifier()).size() != 0;
			}

			if (!found)
			{
				appStoreApps.add(ipa);
			}
		}
		
		return appStoreApps;
	}

	public boolean isAppInstalled(MobileDeviceApp mdApp)
	{
		for (InstalledApplication app : this.getApplications())
		{
			// Bundle IDs are compared ignoring case; a null installed identifier only fails the
			// match, since equalsIgnoreCase(null) is false.
			if (mdApp.getBundleID().equalsIgnoreCase(app.getIdentifier()))
			{
				return true;
			}
		}

		return false;
	}

    /**
     * Same case-insensitive bundle match as isAppInstalled, but against the pending list.
     */
    public boolean isAppPending(MobileDeviceApp mdApp)
    {
        for (InstalledApplication app : this.getPendingApplications())
        {
            if (mdApp.getBundleID().equalsIgnoreCase(app.getIdentifier()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * For each installed entry with the same bundle ID, an update is needed when the catalog
     * version equals neither its full nor its short version. Example: catalog 2.1 against
     * installed 210 with short version 2.1 needs no update; against 2.0 and 2.0 it does.
     */
    public boolean isAppUpdateNeeded(MobileDeviceApp mdApp)
	{
		for (InstalledApplication app : this.getApplications())
		{
			//Only check app if BundleIDs make a match
			if(mdApp.getBundleID().equalsIgnoreCase(app.getIdentifier()))
			{
				if(!mdApp.getVersion().equalsIgnoreCase(app.getApplicationVersion())&& !mdApp.getVersion().equalsIgnoreCase(app.getApplicationShortVersion()))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Keeps the input order and tests each app with isAppUpdateNeeded, so apps that are not
	 * installed are never included.
	 */
	public List<MobileDeviceApp> getAppUpdatesNeeded(List<MobileDeviceApp> apps)
	{
		List<MobileDeviceApp> appsNeedingUpdates = new ArrayList<MobileDeviceApp>();

		for (MobileDeviceApp app : apps)
		{
			if(this.isAppUpdateNeeded(app))
			{
				appsNeedingUpdates.add(app);
			}
		}

		return appsNeedingUpdates;
	}

    /**
     * isAppPending searches this list.
     */
    public List<InstalledApplication> getPendingApplications()
	{
		return pendingApplications;
	}
	
	public void setPendingApplications(List<InstalledApplication> installedApplications)
	{
		this.pendingApplications = installedApplications;
	}
	
	public void clearPendingApplications()
	{
		this.pendingApplications = new ArrayList<InstalledApplication>();
	}
	
	public void addPendingApplication(InstalledApplication a)
	{
		this.pendingApplications.add(a);
	}


	/**
	 * @return The failed applications currently on this device
	 */
    public List<InstalledApplication> getFailedApplications()
	{
		return failedApplications;
	}
	
	public void setFailedApplications(List<InstalledApplication> installedApplications)
	{
		this.failedApplications = installedApplications;
	}
	
	public void clearFailedApplications()
	{
		this.failedApplications = new ArrayList<InstalledApplication>();
	}
	
	public void addFailedApplication(InstalledApplication a)
	{
		this.failedApplications.add(a);
	}

	/**
	 * @return A list of installed eBooks on this device
	 */
	public List<InstalledEBook> getInstalledEBooks()
	{
		return installedEBooks;
	}

	public void setInstalledEBooks(List<InstalledEBook> installedEBooks)
	{
		this.installedEBooks = installedEBooks;
	}

	public void addInstalledEBook(InstalledEBook installedEBook)
	{
		this.installedEBooks.add(installedEBook);
	}

	/**
	 *
	 * @return A list of InstalledEbooks that are also managed
	 */
	public List<InstalledEBook> getManagedEBooks()
	{
		List<InstalledEBook> managed = new ArrayList<InstalledEBook>();
		for (InstalledEBook ebook : this.getInstalledEBooks())
		{
			// Only eBooks whose managed state is in OK_STATES count as managed.
			if (InstalledEBook.ManagementState.OK_STATES.contains(ebook.getManagedState()))
			{
				managed.add(ebook);
			}
		}

		return managed;
	}

	/**
	 * Check for an installed eBook
	 * @param ebook  The {@link EBook} to check for
	 * @return True if installed on device
	 */
	public boolean isEBookInstalled(EBook ebook)
	{
		for (InstalledEBook installed : this.installedEBooks)
		{
			// Matches through InstalledEBook.equals given the EBook; only the MANAGED and
			// INSTALLED states count as installed.
			if (installed.equals(ebook) && (installed.getManagedState() == InstalledEBook.ManagementState.MANAGED || installed.getManagedState() == InstalledEBook.ManagementState.INSTALLED))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Determine if the version of an {@link EBook} on the device matches the version in the database
	 * If the installed version is null it is treated as up to date
	 * @param ebook The {@link EBook} to check
	 * @return True if the version installed is out of date
	 */
	public boolean isEBookUpdateNeeded(EBook ebook)
	{
		for (InstalledEBook installed : this.installedEBooks)
		{
			// The first equal entry decides the result, whatever entries follow it. Example:
			// installed 1.0 against database 1.1 returns true.
			if (installed.equals(ebook))
			{
				if (installed.getVersion() != null && !installed.getVersion().equals(ebook.getVersion()))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * @return A list of pending eBooks as {@link InstalledEBook}
	 */
	public List<InstalledEBook> getPendingEBooks()
	{
		return pendingEBooks;
	}

	public void setPendingEBooks(List<InstalledEBook> installedEBooks)
	{
		this.pendingEBooks = installedEBooks;
	}

	public void clearPendingEBooks()
	{
		this.pendingEBooks = new ArrayList<InstalledEBook>();
	}

	public void addPendingEBook(InstalledEBook a)
	{
		this.pendingEBooks.add(a);
	}


	/**
	 * @return A list of failed eBooks as {@link InstalledEBook}
	 */
	public List<InstalledEBook> getFailedEBooks()
	{
		return failedEBooks;
	}

	public void setFailedEBooks(List<InstalledEBook> installedEBooks)
	{
		this.failedEBooks = installedEBooks;
	}

	public void clearFailedEBooks()
	{
		this.failedEBooks = new ArrayList<InstalledEBook>();
	}

	public void addFailedEBook(InstalledEBook a)
	{
		this.failedEBooks.add(a);
	}
	
    /**
	 * @return The Certificates installed on this Mobile Device
	 */
    public List<MobileDeviceInstalledCertificate> getCertificates()
	{
		return certificates;
	}
	
	public void setCertificates(List<MobileDeviceInstalledCertificate> certificates)
	{
		this.certificates = certificates;
	}
	
	public void clearCertificates()
	{
		this.certificates = new ArrayList<MobileDeviceInstalledCertificate>();
	}
	
	public void addCertificate(MobileDeviceInstalledCertificate c)
	{
		this.certificates.add(c);
	}


	/**
	 * @return A list of installed profiles on this device.
	 */
	@Override
	public List<MobileDeviceInstalledProfile> getInstalledConfigurationProfiles()
	{
		// isProfileInstalled, isMDMProfileRemovable and the PROFILES inventory description all
		// read this list.
		return profiles;
	}

	public void setProfiles(List<MobileDeviceInstalledProfile> profiles)
	{
		this.profiles = profiles;
	}
	
	public void clearProfiles()
	{
		this.profiles = new ArrayList<MobileDeviceInstalledProfile>();
	}
	
	public void addProfile(MobileDeviceInstalledProfile p)
	{
		this.profiles.add(p);
	}

	/**
	 * Appends without checking for duplicates.
	 */
	public void addProfiles(List<MobileDeviceInstalledProfile> p){ this.profiles.addAll(p); }
	
    /**
	 * @return The Provisioning profiles currently installed on this Mobile Device
	 */
    public List<MobileDeviceInstalledProvisioningProfile> getProvisioningProfiles()
	{
		return provisioningProfiles;
	}
	
	public void setProvisioningProfiles(List<MobileDeviceInstalledProvisioningProfile> provisioningProfiles)
	{
		this.provisioningProfiles = provisioningProfiles;
	}
	
	public void clearProvisioningProfiles()
	{
		this.provisioningProfiles = new ArrayList<MobileDeviceInstalledProvisioningProfile>();
	}
	
	public void addProvisioningProfile(MobileDeviceInstalledProvisioningProfile p)
	{
		this.provisioningProfiles.add(p);
	}
	
	public List<MobileDeviceManagementCommand> getCommandHistory()
	{
		return commandHistory;
	}
	
	public void setCommandHistory(List<MobileDeviceManagementCommand> commandHistory)
	{
		this.commandHistory = commandHistory;
	}
	
	public void clearCommandHistory()
	{
		this.commandHistory = new ArrayList<MobileDeviceManagementCommand>();
	}
	
	public void addCommandHistory(MobileDeviceManagementCommand c)
	{
		this.commandHistory.add(c);
	}

    public List<MobileDeviceManagementCommand> getPendingCommands()
	{
		return pendingCommands;
	}
	
	public void setPendingCommands(List<MobileDeviceManagementCommand> pendingCommands)
	{
		this.pendingCommands = pendingCommands;
	}
	
	public void clearPendingCommands()
	{
		this.pendingCommands = new ArrayList<MobileDeviceManagementCommand>();
	}
	
	public void addPendingCommand(MobileDeviceManagementCommand c)
	{
		this.pendingCommands.add(c);
	}

    public List<MobileDeviceManagementCommand> getFailedCommands()
	{
		return failedCommands;
	}
	
	public void setFailedCommands(List<MobileDeviceManagementCommand> failedCommands)
	{
		this.failedCommands = failedCommands;
	}
	
	public void clearFailedCommands()
	{
		this.failedCommands = new ArrayList<MobileDeviceManagementCommand>();
	}	
	
	public void addFailedCommand(MobileDeviceManagementCommand c)
	{
		this.failedCommands.add(c);
	}
	
	/**
	 * Returns the live map, so callers add entries directly while the key order stays newest
	 * first.
	 */
	public Map<GregorianCalendar, LocationInformation> getLocationHistory()
	{
		return this.locationHistory;
	}
	
	@Override public List<FileAttachment> getAttachments()
    {
        return this.attachments;
    }
	
	public void setAttachments(List<FileAttachment> attachments)
	{
		this.attachments = attachments;
	}

    public boolean isDeviceLocatorServiceEnabled()
    {
        return deviceLocatorServiceEnabled;
    }

    public void setDeviceLocatorServiceEnabled(boolean deviceLocatorServiceEnabled)
    {
        this.deviceLocatorServiceEnabled = deviceLocatorServiceEnabled;
    }

    public String getDeviceLocatorServiceEnabledDisplay()
    {
		String s;
        if(this.deviceLocatorServiceEnabled)
            s = "Yes";
        else
            s = "No";
        return s;
    }

	public String getActivationLockEnabledDisplay()
	{
		String s;
		if(this.activationLockEnabled)
			s = "Yes";
		else
			s = "No";
		return s;
	}

    public boolean isDoNotDisturbInEffect()
    {
        return doNotDisturbInEffect;
    }

    public void setDoNotDisturbInEffect(boolean doNotDisturbInEffect)
    {
        this.doNotDisturbInEffect = doNotDisturbInEffect;
    }

    public String getDoNotDisturbInEffectDisplay()
    {
		String s;
        if(this.doNotDisturbInEffect)
            s = "Yes";
        else
            s = "No";
        return s;
    }

    public boolean isCloudBackupEnabled()
    {
        return cloudBackupEnabled;
    }

    public void setCloudBackupEnabled(boolean cloudBackupEnabled)
    {
        this.cloudBackupEnabled = cloudBackupEnabled;
    }

    public String getCloudBackupEnabledDisplay()
    {
		String s;
        if(this.cloudBackupEnabled)
            s = "Yes";
        else
            s = "No";
        return s;
    }

    /**
     * Before answering, moves a site association stored under TYPE_MOBILE_DEVICE to this object's
     * own type when the two types differ. The method therefore can write to the site store, and
     * callers such as getObjectDescription and getFindAndReplaceMap may trigger that move.
     */
    @Override
    public Site getSite()
    {
        Site site = null;
        if( this.getObjectID() != ObjectConstants.TYPE_MOBILE_DEVICE )
        {
            //a site stored under object type 21 is moved to this object's type
            site = (new SiteHelper()).getSiteByIDAndType(this.getID(), ObjectConstants.TYPE_MOBILE_DEVICE);
            // Nothing is moved when no site is stored under the mobile device type for this ID.
            if( site != null )
            {
                SiteHelper.removeSiteForObject( this, ObjectConstants.TYPE_MOBILE_DEVICE, true );
                // The site is added under the current type only if none is there yet, so an
                // existing association there is left as it is.
                if( (new SiteHelper()).getSiteByIDAndType( this.getID(), this.getObjectID()) ==null)
                {
                    SiteHelper.addSiteToObject(this, site.getID() );
                }
            }
        }

        // The answer comes from the parent's lookup after any move, not from the site found above.
        return super.getSite();
    }

    /**
     * Lists ID, name, site and enrollment method; reading the site may move its association as
     * described on getSite.
     */
    @Override public String getObjectDescription(boolean html)	{
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", this.getID());
        description.addAttribute("Name", this.getName(), false);
        description.addAttribute("Site", this.getSite());
        description.addAttribute("Enrollment Method", this.getEnrollmentObjectDescription(false), true);
        return description.toString();
    }

    public boolean isDefaultToCloudDistributionPoint()
    {
        return defaultToCloudDistributionPoint;
    }

    public void setDefaultToCloudDistributionPoint(boolean defaultToCloudDistributionPoint)
    {
        this.defaultToCloudDistributionPoint = defaultToCloudDistributionPoint;
    }

    public int getDefaultDistributionServerID()
    {
        return defaultDistributionServerID;
    }

    public void setDefaultDistributionServerID(int defaultDistributionServerID)
    {
        this.defaultDistributionServerID = defaultDistributionServerID;
    }

    public DeviceName getDeviceName()
    {
        return deviceName;
    }

    public void setDeviceName(DeviceName deviceName)
    {
        this.deviceName = deviceName;
    }

    /**
     * When deviceName is null a new one is created and seeded with the device's name, so the first
     * call returns that name and later calls return the stored value.
     */
    public String getManagedName()
    {
        if(deviceName == null)
        {
            deviceName = new DeviceName();
            deviceName.setDeviceNameValue(this.getName());
        }
        return deviceName.getDeviceNameValue();
    }

    /**
     * Creates an empty DeviceName when needed, then stores the given name; unlike getManagedName
     * it does not seed from getName.
     */
    public void setManagedName(String name)
    {
        if(deviceName == null)
        {
            deviceName = new DeviceName();
        }
        deviceName.setDeviceNameValue(name);
    }

    /**
     * All four conditions must hold: MDM capable, supervised, an OS of at least iOS7 as judged by
     * isIosVersionAtLeast, and a type other than AppleTV. In this class getMobileDeviceType
     * returns Mobile, so the last test only matters for an override.
     */
    public boolean isWallpaperCapable()
    {
        return this.isMDMCapable() && isSupervised() && isIosVersionAtLeast(MobileDeviceOS.iOS7) && getMobileDeviceType() != MobileDeviceTypes.AppleTV;
    }


    public boolean isLostModeCapable()
    {
        // Passes the literal 9.3 and the device's reported OS version to VersionUtils for the
        // version test; the other three conditions match isWallpaperCapable.
        return isMDMCapable() && isSupervised() && VersionUtils.isVersionGreaterThanOrEqual("9.3", getOperatingSystemVersion()) && getMobileDeviceType() != MobileDeviceTypes.AppleTV;
    }
    
    /**
     * Static nested class, so it holds no reference to a device. Equality and hashing use only the
     * identifier, so two entries with the same bundle identifier count as equal whatever their
     * names or versions.
     */
    public static class Application
	{
        private int id = -1;
        private String applicationName = "";
        private String applicationVersion = "";
        private String applicationShortVersion = "";
        private String applicationPrice = "";
        private String purchasedByAppleId = "";
        private String purchasedByUsername = "";
        private GregorianCalendar purchaseDate = new GregorianCalendar();
        private String purchasePrice = "";
        private String applicationIconUrl = "";
		private String bundleSizeBytes = "";
		private String dynamicSizeBytes = "";
		private String identifier = "";
        /**
         * The error fields are package-private, unlike the others, and getErrorDescription reads
         * them.
         */
        int errorCode = -1;
        String errorDomain = "";
        String errorLocalizedDescription = "";
        String errorEnglishDescription = "";
        /**
         * getObjectDescription writes the two management rows only for the values 0, 1, 4 and 5.
         */
        private int managementFlags = 0;
		/**
		 * Starts as Unmanaged; setStatus keeps this value when given an empty string.
		 */
		private String status = "Unmanaged";
		
		@Override public int hashCode()	{
	        final int prime = 31;
	        int result = 1;
	        // Example: a null identifier hashes to 31; otherwise the String hash is added to 31,
	        // which keeps hashing consistent with equals.
	        result = prime * result + ((this.identifier == null) ? 0 : this.identifier.hashCode());
	        return result;
		}

		@Override public boolean equals(Object o) {	
			if( o == this ) return true;
			if( !(o instanceof Application) ) return false;
			Application a = (Application) o;
			// Two null identifiers count as equal; a null on one side only counts as unequal.
			return a.identifier == null ? this.identifier == null : a.identifier.equals(this.identifier);
		}

		public int getId()
        {
            return id;
        }

        public void setId(int id)
        {
            this.id = id;
        }

        public String getApplicationName()
        {
            return applicationName;
        }

        public void setApplicationName(String applicationName)
        {
            this.applicationName = applicationName;
        }

        public String getApplicationVersion()
        {
            return applicationVersion;
        }

        public void setApplicationVersion(String applicationVersion)
        {
            this.applicationVersion = applicationVersion;
        }

        public String getApplicationPrice()
        {
            return applicationPrice;
        }

        public void setApplicationPrice(String applicationPrice)
        {
            this.applicationPrice = applicationPrice;
        }

        public String getPurchasedByAppleId()
        {
            return purchasedByAppleId;
        }

        public void setPurchasedByAppleId(String purchasedByAppleId)
        {
            this.purchasedByAppleId = purchasedByAppleId;
        }

        public String getPurchasedByUsername()
        {
            return purchasedByUsername;
        }

        public void setPurchasedByUsername(String purchasedByUsername)
        {
            this.purchasedByUsername = purchasedByUsername;
        }

        public GregorianCalendar getPurchaseDate()
        {
            return purchaseDate;
        }

        public void setPurchaseDate(GregorianCalendar purchaseDate)
        {
            this.purchaseDate = purchaseDate;
        }
        
        public void setPurchaseDate(Date date)
        {
            this.purchaseDate = new GregorianCalendar();
            this.purchaseDate.setTime(date);
        }

        public String getPurchasePrice()
        {
            return purchasePrice;
        }

        public void setPurchasePrice(String purchasePrice)
        {
            this.purchasePrice = purchasePrice;
        }

        public String getApplicationIconUrl()
        {
            return applicationIconUrl;
        }

        public void setApplicationIconUrl(String applicationIconUrl)
        {
            this.applicationIconUrl = applicationIconUrl;
        }
		
		public String getApplicationShortVersion()
        {
            return applicationShortVersion;
        }
		
		public void setApplicationShortVersion(String applicationShortVersion)
        {
            this.applicationShortVersion = applicationShortVersion;
        }
		
		public String getBundleSizeBytes()
        {
            return bundleSizeBytes;
        }
		
		public void setBundleSizeBytes(String bundleSize)
        {
            this.bundleSizeBytes = bundleSize;
        }
		
		public String getDynamicSizeBytes()
        {
            return dynamicSizeBytes;
        }
		
		public void setDynamicSizeBytes(String dynamicSize)
        {
            this.dynamicSizeBytes = dynamicSize;
        }
		
		public String getIdentifier()
        {
            return identifier;
        }
		
		public void setIdentifier(String identifier)
        {
            this.identifier = identifier;
        }

        public int getManagementFlags()
        {
            return managementFlags;
        }

        public void setManagementFlags(int managementFlags)
        {
            this.managementFlags = managementFlags;
        }

		public String getStatus()
		{
			return status;
		}

		public void setStatus(String status)
		{
			// An empty string is ignored, and a null status throws NullPointerException from the
			// equals call.
			if (!status.equals(""))
			{
				this.status = status;
			}
		}

        public int getErrorCode()
        {
            return errorCode;
        }

        public void setErrorCode(int errorCode)
        {
            this.errorCode = errorCode;
        }

        public String getErrorDomain()
        {
            return errorDomain;
        }

        public void setErrorDomain(String errorDomain)
        {
            this.errorDomain = errorDomain;
        }

        public String getErrorLocalizedDescription()
        {
            return errorLocalizedDescription;
        }

        public void setErrorLocalizedDescription(String errorLocalizedDescription)
        {
            this.errorLocalizedDescription = errorLocalizedDescription;
        }

        public String getErrorEnglishDescription()
        {
            return errorEnglishDescription;
        }

        public void setErrorEnglishDescription(String errorEnglishDescription)
        {
            this.errorEnglishDescription = errorEnglishDescription;
        }

        public String getErrorDescription(boolean html) 
        {
	        // Writes code, domain and both descriptions; the boolean selects HTML or plain output
	        // in ObjectDescriptionWriter.
	        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
	        description.addAttribute("Error Code", this.errorCode);
	        description.addAttribute("Error Domain", this.errorDomain,false);
	        description.addAttribute("Error (US English)", this.errorEnglishDescription,false);
	        description.addAttribute("Error (Localized)", this.errorLocalizedDescription,false);
	        return description.toString();
        }
        
		public String getObjectDescription(boolean html) 
		{
	        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
	        description.addAttribute("App Name", this.applicationName,false);
	        description.addAttribute("Identifier", this.identifier,false);
	        description.addAttribute("Version", this.applicationVersion,false);
	        description.addAttribute("Short Version", this.applicationShortVersion,false);
	        
            // Flag 0 gives No and No, 1 gives Yes for deletion, 4 gives Yes for preventing backup,
            // and 5 gives Yes for both. Any other value leaves both rows out of the description.
            if( this.managementFlags == 0)
            {
                description.addAttribute("Delete app when MDM Profile is removed", "No", false);
                description.addAttribute("Prevent backup of data", "No", false);
            }
            else if (this.managementFlags == 1)
            {
                description.addAttribute("Delete app when MDM Profile is removed", "Yes", false);
                description.addAttribute("Prevent backup of data", "No", false);
            }
			else if (this.managementFlags ==4)
			{
                description.addAttribute("Delete app when MDM Profile is removed", "No", false);
                description.addAttribute("Prevent backup of data", "Yes", false);
			}
			else if (this.managementFlags==5)
			{
                description.addAttribute("Delete app when MDM Profile is removed", "Yes", false);
                description.addAttribute("Prevent backup of data", "Yes", false);
			}
	        
	        // Sizes are held as byte-count strings and converted for display by SizeUtils.
	        description.addAttribute("Bundle Size", SizeUtils.bytesToDisplaySize(this.getBundleSizeBytes()),false);
	        description.addAttribute("Dynamic Size", SizeUtils.bytesToDisplaySize(this.dynamicSizeBytes),false);
	        return description.toString();
		}

		
		/**
		 * These selectors let generic code pull the ID or the bundle identifier out of an
		 * Application without naming its getters.
		 */
		public static final MethodSelector<Application, Integer> ID_SELECTOR = new MethodSelector<Application, Integer>() {
			@Override public Integer performMethod(Application o){ return o.getId(); }
		};
		public static final MethodSelector<Application, String> BUNDLE_SELECTOR = new MethodSelector<Application, String>() {
			@Override public String performMethod(Application o){ return o.getIdentifier(); }
		};
    }
	/**
	 * Returns a clone typed as MobileDevice. If cloning throws CloneNotSupportedException the
	 * error is logged and null is returned, so callers must handle null.
	 */
	@Override public MobileDevice getCopy()
	{
		MobileDevice o = null;
		try {
			// Whether list fields are shared with the original depends on the clone behaviour of
			// the class hierarchy, since no list is copied here.
			o = (MobileDevice) this.clone();
		} catch (CloneNotSupportedException cnse) {
			jamfLog.error("MobileDevice CloneNotSupportedException " + cnse);
		}
		return o;
	}

	public String getLocales()
	{
		return locales;
	}

	public void setLocales(String locales)
	{
		this.locales = locales;
	}

	public String getLanguages()
	{
		return languages;
	}

	public void setLanguages(String languages)
	{
		this.languages = languages;
	}

	public String getDeviceID()
	{
		return deviceID;
	}

	public void setDeviceID(String deviceID)
	{
		this.deviceID = deviceID;
	}
	
    public String getTvPassword()
    {
        return tvPassword;
    }

    public void setTvPassword(String password)
    {
        this.tvPassword = password;
    }
    
	public boolean isActivationLockEnabled()
	{
		return activationLockEnabled;
	}
	
	public void setActivationLockEnabled(boolean activationLockEnabled)
	{
		this.activationLockEnabled = activationLockEnabled;
	}
	
	public String getActivationLockBypassCode()
	{
		return activationLockBypassCode;
	}

	public void setActivationLockBypassCode(String activationLockBypassCode)
	{
		this.activationLockBypassCode = activationLockBypassCode;
	}

	/**
	 * @return True if there is an iTunes store account associated with this device
	 */
	public boolean isiTunesStoreAccountActive()
	{
		return iTunesStoreAccountActive;
	}

	/**
	 * Sets whether the iTunes Store account is active.
	 */
	public void setiTunesStoreAccountActive(boolean iTunesStoreAccountActive)
	{
		this.iTunesStoreAccountActive = iTunesStoreAccountActive;
	}

	/**
	 * @return The hash of the iTunes Store account associated with this device
	 */
	public String getiTunesStoreAccountHash()
	{
		return this.iTunesStoreAccountHash;
	}

	/**
	 * Sets the hash of the iTunes Store account associated with this device.
	 */
	public void setiTunesStoreAccountHash(String iTunesStoreAccountHash)
	{
		this.iTunesStoreAccountHash = iTunesStoreAccountHash;
	}
	
	public boolean isMultiUser()
	{
		return this.isMultiUser;
	}
	
	public void setMultiUser(boolean isMulti)
	{
		this.isMultiUser = isMulti;
	}
	
	/**
	 * @return A yes or no string
	 */
	public String getMultiUserDisplay()
	{
		if (this.isMultiUser())
		{
			return "Yes";
		}
		else
		{
			return "No";
		}
	}
	
	public List<SharedMobileDeviceUser> getSharedMobileDeviceUsers()
	{
		return sharedMobileDeviceUsers;
	}
	
	public void setSharedMobileDeviceUsers(List<SharedMobileDeviceUser> sharedMobileDeviceUsers)
	{
		this.sharedMobileDeviceUsers = sharedMobileDeviceUsers;
	}

	/**
	 * Builds the short text shown beside an inventory section. Count sections use the singular
	 * only for exactly one, so 1 app gives 1 App and 3 give 3 Apps.
	 */
	public String getInventorySectionDescription(InventoryItemSection item)
    {
	    switch (item)
        {
            case GENERAL:
                return this.getName();
            case HARDWARE:
                return this.getModel();
            case APPS:
                return this.getApplications().size() + " App" + (this.getApplications().size() == 1 ? "" : "s");
            case EBOOKS:
                // Counts every entry in installedEBooks, labelled as managed eBooks.
                return this.getInstalledEBooks().size() + " Managed eBook" + (this.getInstalledEBooks().size() == 1 ? "" : "s");
            case USER:
                // Shows the username from the location information; a null location object throws
                // NullPointerException here.
                return this.getLocationInformation().getUsername();
            case SECURITY:
                return "Data protection is " + (this.isDataProtected() ? "enabled" : "not enabled");
            case CERTIFICATES:
                return this.getCertificates().size() + " Certificate" + (this.getCertificates().size() == 1 ? "" : "s");
            case PROFILES:
                return this.getInstalledConfigurationProfiles().size() + " Profile" + (this.getInstalledConfigurationProfiles().size() == 1 ? "" : "s");
            case PROVISIONING:
                return this.getProvisioningProfiles().size() + " Provisioning Profile" + (this.getProvisioningProfiles().size() == 1 ? "" : "s");
            case ATTACHMENTS:
                return this.getAttachments().size() + " Attachment" + (this.getAttachments().size() == 1 ? "" : "s");
            case IBEACONS:
                // The count comes from getIBeaconsInRange on the parent.
                int size = this.getIBeaconsInRange().size();
                return size + " iBeacon Region" + (size == 1 ? "" : "s");
			case SHARED:
                // Always uses the plural wording, even for one user.
                return this.sharedMobileDeviceUsers.size() + " Shared iPad Users";
            // PURCHASING, EXTENSION, NETWORK and any other section not listed above get an empty
            // string.
            default:
                return "";
        }
    }

    /**
     * IBEACONS depends on the global inventory collection setting, and EXTENSION on whether this
     * device has any attribute assigned to the extension section, which is never so for personal
     * devices. Every other section is shown.
     */
    @Override public boolean isInventorySectionDisplay(InventoryItemSection item)
    {
    	switch (item)
		{
			case IBEACONS:
				return MobileDeviceInventoryCollectionHelper.getInventoryCollection().isMonitorBeacons();
			case EXTENSION:
				return !this.getExtensionAttributesForSection(MobileDeviceExtensionAttribute.DISPLAY_SECTION_EXTENSION_ATTRIBUTES).isEmpty();
			default:
				return true;
		}
    }

    /**
     * @return A list of all the Inventory Item Sections that this superclass and its implementations will show.
     */
    @Override public List<InventoryItemSection> getInventoryItemSections()
    {
    	// Personal takes precedence over multi-user, so a personal shared device gets the eight
    	// personal sections. The list returned is the shared static one.
    	if (this.isPersonal())
    	{
    		return PERSONAL_INVENTORY_ITEMS;
    	}
    	else if (isMultiUser)
    	{
    		return INVENTORY_ITEMS_SHARED;
    	}
    	return INVENTORY_ITEMS;
    }

	/**
	 * @return The management sections the given user may see for this device.
	 */
	@Override public List<ManagementSection> getManagementSections(Account user)
	{
		// Copies the chosen static list into a new LinkedList, so the caller can change the result
		// without touching the shared lists.
		List<ManagementSection> output = new LinkedList<ManagementSection>();

		List<ManagementSection> sections = null;
		if (this.isPersonal())
		{
			sections = PERSONAL_MANAGEMENT_SECTIONS;
		}
		else
		{
			sections = MANAGEMENT_SECTIONS;
		}

		for (ManagementSection section : sections)
		{
			// ACTIVATION_LOCK_BYPASS is dropped for users lacking the view privilege; every other
			// section passes through in its original order.
			if(section == ManagementSection.ACTIVATION_LOCK_BYPASS && !user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_VIEW_ACTIVATION_LOCK_BYPASS_CODE))
            {
                continue;
            }
            else
            {
				output.add(section);
			}
		}

		return output;
	}

	/**
	 * @return The descriptor to show to beside the section name in the frontend
	 */
	@Override public String getManagementSectionDescription(ManagementSection section)
	{
		// Scope counts are recomputed on every call by loading all profiles, apps or eBooks and
		// filtering them by scope for this device, so each call costs a full load.
		switch (section)
		{
			case COMMANDS:
				// Example: two pending and no failed commands give 2 Pending, 0 Failed.
				return this.getPendingCommands().size() + " Pending, " + this.getFailedCommands().size() + " Failed";
			case PROFILES:
				try
				{
					// Any exception while loading or scoping is logged with the device ID and
					// becomes the text Error calculating scope instead of propagating.
					return DeployableObject.getInScope(this, IOSConfigurationProfileHelper.getProfiles()).size() + " in scope";
				}
				catch (Exception e)
				{
					jamfLog.error("Error getting profiles for mobile device with ID: " + this.id + ".  Message: " + e.getMessage());
					return "Error calculating scope";
				}
			case APPS:
				try
				{
					// Personal devices get the suffix in profile, others in scope.
					return DeployableObject.getInScope(this, MobileDeviceAppHelper.getMobileDeviceApps()).size() + (this.isPersonal() ? " in profile" : " in scope");
				}
				catch (Exception e)
				{
					jamfLog.error("Error getting apps for mobile device with ID: " + this.id + ".  Message: " + e.getMessage());
					return "Error calculating scope";
				}
			case EBOOKS:
				try
				{
					return DeployableObject.getInScope(this, EBookHelper.getEBooks()).size() + " in scope";
				}
				catch (Exception e)
				{
					jamfLog.error("Error getting eBooks for mobile device with ID: " + this.id + ".  Message: " + e.getMessage());
					return "Error calculating scope";
				}
			case ACTIVATION_LOCK_BYPASS:
                return StringUtils.isNotBlank(getActivationLockBypassCode()) ? "Configured" : "Not Configured";
            case GROUPS:
                int smart = 0;
                int stat = 0;
                // Each group membership is counted once as smart or static. Example: memberships
                // smart, static, smart give 2 smart, 1 static.
                for (MobileDeviceGroup group : MobileDeviceHelper.lookupMobileDeviceGroupMemberships(this.id))
                {
                    if (group.isSmart())
                    {
                        smart++;
					}
					else
					{
                        stat++;
					}
				}
                return smart + " smart, " + stat + " static";
			default:
				return "";
		}
	}
	
	/**
	 * Subtracts the inventory interval from the current time and reports an update as needed when
	 * the last report came strictly before that point. Example with interval 100 and now 1000: a
	 * report at 899 gives true and one at 900 gives false.
	 */
	public boolean isInventoryUpdateNeeded()
    {
        long inventoryInterval = UpdateMDMCommandQueue.getInventoryInterval();
        // getLastReportDate must not return null here, since its millisecond value is read
        // directly.
        long lastReportDate = this.getLastReportDate().getTimeInMillis();
        long now = DateUtils.now();
        long neededInventoryEpoch = (now - inventoryInterval);
        
        if(lastReportDate < neededInventoryEpoch)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

	/**
	 * @return True if the MDM profile has the Allow user to delete payload setting enabled
	 */
	public boolean isMDMProfileRemovable()
	{
		// The first installed profile that MDMConstants recognises as the MDM profile decides the
		// answer; with none installed the result is false.
		for (MobileDeviceInstalledProfile p : this.getInstalledConfigurationProfiles())
		{
			if (MDMConstants.isMDMProfile(p.getIdentifier()))
			{
				return !p.isPayloadRemovalDisallowed();
			}
		}

		return false;
	}

	/**
	 * Inner rather than static so its constructor can read the enclosing device's name, ID and
	 * UDID. Those values are fixed when the auditor is created, and later changes to the device
	 * are not seen.
	 */
	@Auditable
	protected class ActivationCodeBypassAuditor
	{

		@Audit
		private final String deviceName;
		@Audit @AuditChildObjectID
		private final int deviceID;
		@Audit private final String deviceUUID;
		/**
		 * Fixed value read by the audit framework through the AuditChildObjectType annotation.
		 */
		@AuditChildObjectType
		private final int parentObjectType = 21;

		/**
		 * Must be created from a device instance, since it reads that device's getters.
		 */
		public ActivationCodeBypassAuditor()
		{
			deviceName = getName();
			deviceID = getId();
			deviceUUID = getUdid();
		}
	}

	/**
	 * Return a status for an mdm command
	 * @param mdmc the command to describe
	 * @return a message that shows the status of the command
	 */
	public String getCommandStatusMessage(MobileDeviceManagementCommand mdmc)
	{
		// Only an InstallApplication command with an empty APNs status that MDMHelper does not
		// consider ready produces text; every other case returns an empty string.
		try
		{
			// A null APNs status throws NullPointerException here, which the catch below logs
			// before an empty string is returned.
			if (mdmc.getCommand() != null && mdmc.getCommand() == MDMCommand.InstallApplication && mdmc.getApnsResultStatus().equals("") && !MDMHelper.isCommandReady(mdmc, this))
			{
				return " - Application is not available to install";
			}

			return "";
		}
		catch (Exception t)
		{
			// Logged with an empty message and the exception; the caller still gets an empty
			// string.
			jamfLog.error("", t);
		}

		return "";
	}

	public boolean hasInstalledProvisioningProfile(ProvisioningProfile pp)
	{
		for(MobileDeviceInstalledProvisioningProfile ipp : this.getProvisioningProfiles())
		{
			// Nulls on either side, including missing UUIDs, never count as a match, so a null
			// profile gives false.
			if(pp != null && ipp != null && ipp.getProfileUUID() != null && pp.getUUID() != null && ipp.getProfileUUID().equals(pp.getUUID()))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the certificate's notAfter time in milliseconds, or -1 when the device has no
	 * certificate.
	 */
	public long getDeviceCertificateExpiration()
	{
		X509Certificate deviceCert = this.getDeviceCertificate();
		if(deviceCert != null)
		{
			return deviceCert.getNotAfter().getTime();
		}
		else
		{
			return -1;
		}
	}
	
	/**
	 * This and the next two methods delegate to MDMProfileHelper with this device.
	 */
	public MDMProfileHelper.MDMProfileRemovalPolicy getMDMProfileRemovalPolicy()
	{
		return MDMProfileHelper.getMDMProfileRemovalPolicy(this);
	}

	public boolean isMDMProfileMDMRemovable()
	{
		return MDMProfileHelper.isMDMProfileMDMRemovable(this);
	}

	public boolean isMDMProfileUserRemovable()
	{
		return MDMProfileHelper.isMDMProfileUserRemovable(this);
	}

	/**
	 * Builds the substitution map for device and user variables. Each key is a regular expression
	 * whose dollar sign is escaped, so it matches literal text such as $DEVICENAME.
	 */
	public Map<String,String> getFindAndReplaceMap()
	{
		// ImmutableMap.Builder rejects null values, and getSite() is dereferenced, so a null name,
		// serial number, site or location field makes this throw. REALNAME and FULLNAME both take
		// the real name.
		ImmutableMap.Builder<String, String> findAndReplace = ImmutableMap.<String, String>builder()
				.put("\\$DEVICENAME",getName())
				.put("\\$SERIALNUMBER",getSerialNumber())
				.put("\\$EMAIL",getLocationInformation().getEmail())
				.put("\\$USERNAME",getLocationInformation().getUsername())
				.put("\\$REALNAME",getLocationInformation().getRealname())
				.put("\\$FULLNAME",getLocationInformation().getRealname())
				.put("\\$POSITION",getLocationInformation().getPosition())
				.put("\\$ROOM",getLocationInformation().getRoom())
				.put("\\$BUILDINGID",String.valueOf(getLocationInformation().getBuilding().getID()))
				.put("\\$BUILDINGNAME",getLocationInformation().getBuilding().getName())
				.put("\\$DEPARTMENTNAME",getLocationInformation().getDepartment().getName())
				.put("\\$DEPARTMENTID",String.valueOf(getLocationInformation().getDepartment().getID()))
				.put("\\$PHONE",getLocationInformation().getPhone())
				.put("\\$UDID",getUdid())
				.put("\\$MACADDRESS",getMacAddress())
				.put("\\$JSSID",String.valueOf(getID()))
				.put("\\$SITEID",String.valueOf(getSite().getID()))
				.put("\\$SITENAME",getSite().getName())
				.put("\\$ASSET_TAG",getAssetTag());

		// Add the LDAP extension attribute values
		for (MobileDeviceExtensionAttribute extensionAttribute : MobileDeviceHelper.getExtensionAttributeValues(this, MobileDeviceExtensionAttribute.TYPE_LDAP))
		{
			// Attribute keys end in the attribute ID, for example $EXTENSIONATTRIBUTE_7 for ID 7,
			// and their values are HTML-encoded while the fixed entries above are not.
			findAndReplace.put("\\$EXTENSIONATTRIBUTE_" + extensionAttribute.getID(), HTMLEncoding.encodeHTML(extensionAttribute.getValueOnClient()));
		}

		// build() throws IllegalArgumentException if the same key was put twice.
		return findAndReplace.build();
	}

	/**
	 * One APIScopeSiteUtils per device, used for location, purchasing and the site field inside
	 * general.
	 */
	APIScopeSiteUtils dsu = new APIScopeSiteUtils();

	/**
	 * Walks the top-level API fields in order and hands each known section to its parser; unknown
	 * names are skipped. The first non-blank message stops the walk and is returned, so sections
	 * after a failing one are not applied while those before it stay applied to this object.
	 */
	public String set_mobile_device(List<XMLObjectPair> fields)
	{
		String worked = "";
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("general".equals(fieldName)) {
					// Each section value is cast to a list of pairs; a value that is not a List
					// raises ClassCastException, which the catch below turns into a message.
					worked = this.set_general((List<XMLObjectPair>) fieldValue);
				} else if ("location".equals(fieldName)) {
					worked = dsu.set_location(this.getLocationInformation(), (List<XMLObjectPair>) fieldValue);
				} else if ("purchasing".equals(fieldName)) {
					worked = dsu.set_purchasing(this.getPurchasingInformation(), (List<XMLObjectPair>) fieldValue);
				} else if ("applications".equals(fieldName)) {
					worked = this.set_applications((List<XMLObjectPair>) fieldValue);
				} else if ("security".equals(fieldName)) {
					worked = this.set_security((List<XMLObjectPair>) fieldValue);
				} else if ("network".equals(fieldName)) {
					worked = this.set_network((List<XMLObjectPair>) fieldValue);
				} else if ("configuration_profiles".equals(fieldName)) {
					worked = this.set_configuration_profiles((List<XMLObjectPair>) fieldValue);
				} else if ("provisioning_profiles".equals(fieldName)) {
					worked = this.set_provisioning_profiles((List<XMLObjectPair>) fieldValue);
				} else if ("extension_attributes".equals(fieldName)) {
					worked = this.set_extension_attributes((List<XMLObjectPair>) fieldValue);
				} else if ("site".equals(fieldName)) {
					worked = (new APIScopeSiteUtils()).set_site(this, (List<XMLObjectPair>) fieldValue);
				}
				// A blank message, including the empty string returned on success, lets the walk
				// continue.
				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				jamfLog.error(e, e);
				// The exception text is appended to the message and the loop stops at once.
				worked = "Problem with mobile_device: " + e;
				break;
			}
		}
		return worked;
	}

	/**
	 * Applies the general fields one by one; the first field that sets a message stops the loop,
	 * leaving earlier fields applied. Dates accept up to three forms: a long-form string, a UTC
	 * string and epoch digits.
	 */
	public String set_general(List<XMLObjectPair> fields)
	{
		String worked = "";
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("id".equals(fieldName)) {
					// the id is not set from here
				} else if ("name".equals(fieldName) || "display_name".equals(fieldName) || "device_name".equals(fieldName)) {
					// Any of the three names sets the device name, so when several are present the
					// last one wins.
					this.setName((String) fieldValue);
				} else if ("asset_tag".equals(fieldName)) {
					this.setAssetTag((String) fieldValue);
				} else if ("last_inventory_update".equals(fieldName)) {
					// Blank date strings are ignored rather than clearing the date.
					if (StringUtils.isNotBlank((String) fieldValue)) {
						try {
							// Parse failures set a message naming the expected format, which stops
							// the loop at the check further down.
							this.setLastReportDate(APIUtils.getStandardLongFormDateTime((String) fieldValue));
						} catch (Exception e) {
							worked = "Problem with last_inventory_update, use format: EEEEEEEEEE, MMMMMMMMMMM dd yyyy 'at' h:mm aa";
						}
					}
				} else if ("last_inventory_update_utc".equals(fieldName)) {
					if (StringUtils.isNotBlank((String) fieldValue)) {
						try {
							this.setLastReportDate(APIUtils.getUTCDateTime((String) fieldValue));
						} catch (Exception e) {
							worked = "Problem with last_inventory_update_utc, use format: yyyy-MM-dd'T'HH:mm:ss'.'SSSZ";
						}
					}
				} else if ("last_inventory_update_epoch".equals(fieldName)) {
					if (StringUtils.isNotBlank((String) fieldValue)) {
						try {
							// Parsed with Long.parseLong; anything that is not a whole number sets
							// the message.
							this.setLastReportDate(Long.parseLong((String) fieldValue));
						} catch (Exception e) {
							worked = "Problem with last_inventory_update_epoch";
						}
					}
				} else if ("capacity".equals(fieldName)) {
					// Lower-cases the text, strips one unit suffix and scales to megabytes.
					// Example: 64 GB becomes 64 times 1024 = 65536, 2tb becomes 2 times 1048576 =
					// 2097152, and a number with no suffix is taken as MB.
					String size = ((String) fieldValue).toLowerCase();
					int multiplier = 1;
					// Suffixes are tried in the order mb, gb, tb, and only the first one found is
					// removed.
					if (size.indexOf("mb") != -1) {
						size = size.replace("mb", "");
					} else if (size.indexOf("gb") != -1) {
						size = size.replace("gb", "");
						multiplier = 1024;
					} else if (size.indexOf("tb") != -1) {
						size = size.replace("tb", "");
						multiplier = 1048576;
					}
					if (StringUtils.isNotBlank(size)) {
						try {
							// Double.parseDouble tolerates the leftover spaces and Math.round
							// rounds fractional results, so 1.5 gb becomes 1536.
							this.setDiskSizeMB((int) Math.round(Double.parseDouble(size) * multiplier));
						} catch (Exception e) {
							worked = "Capacity must be numeric";
						}
					}
				} else if ("disk_size_mb".equals(fieldName)) {
					if (StringUtils.isNotBlank(((String) fieldValue).trim())) {
						try {
							// Unlike capacity, this field takes plain megabytes and truncates with
							// a cast, so 100.9 becomes 100.
							this.setDiskSizeMB((int) Double.parseDouble(((String) fieldValue).trim()));
						} catch (Exception e) {
							worked = "Capacity must be numeric";
						}
					}
				} else if ("available".equals(fieldName)) {
					// Same unit handling as capacity, stored as available megabytes.
					String size = ((String) fieldValue).toLowerCase();
					int multiplier = 1;
					if (size.indexOf("mb") != -1) {
						size = size.replace("mb", "");
					} else if (size.indexOf("gb") != -1) {
						size = size.replace("gb", "");
						multiplier = 1024;
					} else if (size.indexOf("tb") != -1) {
						size = size.replace("tb", "");
						multiplier = 1048576;
					}
					if (StringUtils.isNotBlank(size)) {
						try {
							this.setDiskAvailableMB((int) Math.round(Double.parseDouble(size) * multiplier));
						} catch (Exception e) {
							worked = "Disk available must be numeric";
						}
					}
				} else if ("disk_available_mb".equals(fieldName)) {
					if (StringUtils.isNotBlank(((String) fieldValue).trim())) {
						try {
							// Truncates like disk_size_mb.
							this.setDiskAvailableMB((int) Double.parseDouble(((String) fieldValue).trim()));
						} catch (Exception e) {
							worked = "Disk available must be numeric";
						}
					}
				} else if ("percentage_used".equals(fieldName)) {
					// Removes every percent sign, and the cast truncates, so 45.7% becomes 45.
					String percentage = ((String) fieldValue).replace("%", "");
					if (StringUtils.isNotBlank(percentage)) {
						try {
							this.setDiskPercentFull((int) Double.parseDouble(percentage.trim()));
						} catch (Exception e) {
							worked = "Percentage must be numeric";
						}
					}
				} else if ("os_version".equals(fieldName)) {
					this.setOperatingSystemVersion((String) fieldValue);
				} else if ("os_build".equals(fieldName)) {
					this.setOperatingSystemBuild((String) fieldValue);
				} else if ("serial_number".equals(fieldName)) {
					this.setSerialNumber((String) fieldValue);
				} else if ("udid".equals(fieldName)) {
					this.setUdid((String) fieldValue);
				} else if ("phone_number".equals(fieldName)) {
					this.setPhoneNumber((String) fieldValue);
				} else if ("ip_address".equals(fieldName)) {
					this.setIpAddress((String) fieldValue);
				} else if ("wifi_mac_address".equals(fieldName)) {
					this.setWifiMacAddress((String) fieldValue);
				} else if ("bluetooth_mac_address".equals(fieldName)) {
					this.setBluetoothMacAddress((String) fieldValue);
				} else if ("battery_level".equals(fieldName)) {
					// The '%' is replaced with a space, which the trim below drops. Any value that
					// fails to parse leaves the level at 0 instead of reporting an error.
					String batteryValue = ((String) fieldValue).replace('%', ' ');
					int batteryLevel = 0;
					if (StringUtils.isNotBlank(batteryValue)) {
						try {
							batteryLevel = Integer.parseInt(batteryValue.trim());
						} catch (Exception e) {
						}
					}
					this.setBatteryLevel(batteryLevel);
				} else if ("modem_firmware".equals(fieldName)) {
					this.setModemFirmware((String) fieldValue);
				} else if ("modelDisplay".equals(fieldName)) {
					// Find the model identifier whose display name matches the value
					if (!StringUtils.isBlank((String) fieldValue)) {
						// Reverse lookup that finds the model code whose display name equals the
						// value exactly. The first match in the map's iteration order wins, and no
						// match leaves the identifier unchanged.
						Map<String, String> modelMap = MobileDeviceHelper.getModelNamesByCode();
						String found = "";
						for (String key : modelMap.keySet()) {
							String modelLongForm = modelMap.get(key);
							if (modelLongForm.equals(fieldValue)) {
								found = key;
								break;
							}
						}
						if (StringUtils.isNotBlank(found)) {
							this.setModelIdentifier(found);
						}
					} else {
						// A blank display value clears the model identifier to null.
						this.setModelIdentifier(null);
					}
				} else if ("model_number".equals(fieldName)) {
					this.setModelVersionNumber((String) fieldValue);
				} else if ("model_identifier".equals(fieldName) || "model".equals(fieldName)) {
					// A blank value sets an empty identifier, not null as modelDisplay does.
					if (StringUtils.isBlank((String) fieldValue)) {
						this.setModelIdentifier("");
					} else if (this.getClass().equals(Android.class)) {
						// An object whose class is exactly Android gets the identifier Android,
						// whatever value was sent.
						this.setModelIdentifier("Android");
					} else if (StringUtils.isBlank(this.getModelIdentifier())) {
						Map<String, String> modelMap = MobileDeviceHelper.getModelNamesByCode();
						// For other devices a value is stored only when no identifier is set yet
						// and the value is a known model code, so this branch never replaces an
						// existing identifier.
						if (modelMap.keySet().contains(fieldValue)) {
							this.setModelIdentifier((String) fieldValue);
						}
					}
				} else if ("device_ownership_level".equals(fieldName)) {
					// Only personal, in any case, marks the device personal; every other value,
					// including blank, makes it corporate.
					if ("personal".equalsIgnoreCase((String) fieldValue)) {
						this.setPersonal(true);
					} else {
						this.setPersonal(false);
					}
				} else if ("managed".equals(fieldName)) {
					// These boolean fields treat only a case-insensitive true as true.
					this.setManaged("true".equalsIgnoreCase((String) fieldValue));
				} else if ("tethered".equals(fieldName)) {
					this.setTethered("true".equalsIgnoreCase((String) fieldValue));
				} else if ("supervised".equals(fieldName)) {
					this.setSupervised("true".equalsIgnoreCase((String) fieldValue));
				} else if ("ble_capable".equals(fieldName)) {
					this.setBleCapable("true".equalsIgnoreCase((String) fieldValue));
				} else if ("lost_mode_enable_issued_utc".equals(fieldName)) {
					if (StringUtils.isNotBlank((String) fieldValue)) {
						try {
							this.setLostModeEnabledDate(APIUtils.getUTCDateTime((String) fieldValue));
						} catch (Exception e) {
							worked = "Problem with lost_mode_enable_issued_utc, use format: yyyy-MM-dd'T'HH:mm:ss'.'SSSZ " + e;
						}
					}
				} else if ("lost_mode_enable_issued_epoch".equals(fieldName)) {
					if (StringUtils.isNotBlank((String) fieldValue)) {
						try {
							this.setLostModeEnabledDate(Long.parseLong((String) fieldValue));
						} catch (Exception e) {
							worked = "Problem with lost_mode_enable_issued_epoch " + e;
						}
					}
				} else if ("lost_mode_message".equals(fieldName)) {
					this.setLostMessage((String) fieldValue);
				} else if ("lost_mode_phone".equals(fieldName)) {
					this.setLostPhone((String) fieldValue);
				} else if ("lost_mode_footnote".equals(fieldName)) {
					this.setLostFootnote((String) fieldValue);
				} else if ("lost_location_utc".equals(fieldName)) {
					if (StringUtils.isNotBlank((String) fieldValue)) {
						try {
							this.setLostLocationTime(APIUtils.getUTCDateTime((String) fieldValue));
						} catch (Exception e) {
							worked = "Problem with lost_location_utc, use format: yyyy-MM-dd'T'HH:mm:ss'.'SSSZ " + e;
						}
					}
				} else if ("lost_location_epoch".equals(fieldName)) {
					if (StringUtils.isNotBlank((String) fieldValue)) {
						try {
							this.setLostLocationTime(Long.parseLong((String) fieldValue));
						} catch (Exception e) {
							worked = "Problem with lost_location_epoch " + e;
						}
					}
				}
				else if ("itunes_store_account_is_active".equals(fieldName)) {
					// This comparison is case-sensitive, so True is read as false.
					this.setiTunesStoreAccountActive("true".equals(fieldValue));
				}else if ("lost_location_latitude".equals(fieldName)) {
					if (StringUtils.isNotBlank((String) fieldValue)) {
						try {
							this.setLostLocationLatitude(Double.parseDouble((String) fieldValue));
						} catch (Exception e) {
							worked = "Problem with lost_location_latitude " + e;
						}
					}
				} else if ("lost_location_longitude".equals(fieldName)) {
					if (StringUtils.isNotBlank((String) fieldValue)) {
						try {
							this.setLostLocationLongitude(Double.parseDouble((String) fieldValue));
						} catch (Exception e) {
							worked = "Problem with lost_location_longitude " + e;
						}
					}
				} else if ("computer".equals(fieldName)) {
					// A failed computer lookup returns its message, which stops the general loop
					// at the check below.
					worked = this.set_computer((List<XMLObjectPair>) fieldValue);
				} else if ("last_backup_time_utc".equals(fieldName)) {
					if (StringUtils.isNotBlank((String) fieldValue)) {
						try {
							this.setLastBackupDate(APIUtils.getUTCDateTime((String) fieldValue));
						} catch (Exception e) {
							worked = "Problem with last_backup_time_utc, use format: yyyy-MM-dd'T'HH:mm:ss'.'SSSZ " + e;
						}
					}
				} else if ("last_backup_time_epoch".equals(fieldName)) {
					if (StringUtils.isNotBlank((String) fieldValue)) {
						try {
							this.setLastBackupDate(Long.parseLong((String) fieldValue));
						} catch (Exception e) {
							worked = "Problem with last_backup_time_epoch " + e;
						}
					}
				} else if ("site".equals(fieldName)) {
					// Uses the shared dsu instance, whereas set_mobile_device creates a new
					// APIScopeSiteUtils for its site section.
					worked = dsu.set_site(this, (List<XMLObjectPair>) fieldValue);
				} else if("airplay_password".equals(fieldName)){
					this.setTvPassword((String) fieldValue);
				} else if("device_id".equals(fieldName)){
					this.setDeviceID((String) fieldValue);
				} else if("languages".equals(fieldName)){
					this.setLanguages((String) fieldValue);
				} else if("locales".equals(fieldName)){
					this.setLocales((String) fieldValue);
				} else if("shared".equals(fieldName)){
					// Accepts true or Yes in any case.
					this.setMultiUser("true".equalsIgnoreCase((String) fieldValue) || "Yes".equalsIgnoreCase((String) fieldValue));
				} else if("do_not_disturb_enabled".equals(fieldName)){
					// The do-not-disturb, locator and location-services flags also accept Enabled
					// in any case.
					this.setDoNotDisturbInEffect("true".equalsIgnoreCase((String) fieldValue) || "Enabled".equalsIgnoreCase((String) fieldValue));
				} else if("device_locator_service_enabled".equals(fieldName)){
					this.setDeviceLocatorServiceEnabled("true".equalsIgnoreCase((String) fieldValue) || "Enabled".equalsIgnoreCase((String) fieldValue));
				} else if("location_services_enabled".equals(fieldName)){
					this.setLocationServicesEnabled("true".equalsIgnoreCase((String) fieldValue) || "Enabled".equalsIgnoreCase((String) fieldValue));
				} else if("cloud_backup_enabled".equals(fieldName)){
					this.setCloudBackupEnabled("true".equalsIgnoreCase((String) fieldValue));
				} else if("last_cloud_backup_date_utc".equals(fieldName)) {
					if (StringUtils.isNotBlank((String) fieldValue))
					{
						try
						{
							this.setLastCloudBackupDate(APIUtils.getUTCDateTime((String) fieldValue));
						}
						catch (Exception e)
						{
							worked = "Problem with last_cloud_backup_date_utc, use format: yyyy-MM-dd'T'HH:mm:ss'.'SSSZ " + e;
						}
					}
				} else if("last_cloud_backup_date_epoch".equals(fieldName)){
					if (StringUtils.isNotBlank((String) fieldValue)) {
						try
						{
							this.setLastCloudBackupDate(Long.parseLong((String) fieldValue));
						}
						catch (Exception e)
						{
							worked = "Problem with last_cloud_backup_date_epoch " + e;
						}
					}
				} else if("last_enrollment_utc".equals(fieldName))
				{
					if (StringUtils.isNotBlank((String) fieldValue))
					{
						try
						{
							this.setLastEnrolledDate(APIUtils.getUTCDateTime((String) fieldValue));
						}
						catch (Exception e)
						{
							worked = "Problem with last_enrollment_utc, use format: yyyy-MM-dd'T'HH:mm:ss'.'SSSZ " + e;
						}
					}
				}
				else if("last_enrollment_epoch".equals(fieldName)){
					if (StringUtils.isNotBlank((String) fieldValue))
					{
						try
						{
							this.setLastEnrolledDate(Long.parseLong((String) fieldValue));
						}
						catch (Exception e)
						{
							worked = "Problem with last_enrollment_epoch " + e;
						}
					}
				}


				// Stops at the first field whose handling produced a message.
				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				jamfLog.error(e, e);
				// This catch does not break; the message stays in worked, so the loop ends after
				// the next field that completes without an exception.
				worked = "Problem with general:" + e;
			}
		}
		return worked;
	}

	/**
	 * Resolves a computer from whichever identifying fields are present and stores its ID. The
	 * loop never breaks, so the last successful lookup decides the ID, and a failure message, once
	 * set, is returned even if a later lookup succeeds, unless a later failure replaces it.
	 */
	public String set_computer(List<XMLObjectPair> fields)
	{
		String worked = "";
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("id".equals(fieldName)) {
					// A non-numeric id throws NumberFormatException, which the catch maps to
					// Problem with computer.
					this.setComputerID(Integer.parseInt((String) fieldValue));
				} else if ("name".equals(fieldName)) {
					ComputerShell c = ComputerHelper.getComputerByName((String) fieldValue);
					if (c != null) {
						this.setComputerID(c.getID());
					} else {
						worked = "Problem with computer name";
					}
				} else if ("udid".equals(fieldName)) {
					ComputerShell c = ComputerHelper.getComputerByUDID((String) fieldValue);
					if (c != null) {
						this.setComputerID(c.getID());
					} else {
						worked = "Problem with computer UDID";
					}
				} else if ("serial_number".equals(fieldName)) {
					ComputerShell c = ComputerHelper.getComputerBySerialNumber((String) fieldValue);
					if (c != null) {
						this.setComputerID(c.getID());
					} else {
						worked = "Problem with computer serial number";
					}
				} else if ("mac_address".equals(fieldName)) {
					ComputerShell c = ComputerHelper.getComputerByMACAddress((String) fieldValue);
					if (c != null) {
						this.setComputerID(c.getID());
					} else {
						worked = "Problem with computer MAC address";
					}
				}
			} catch (Exception e) {
				jamfLog.error(e, e);
				worked = "Problem with computer";
			}
		}
		return worked;
	}

	/**
	 * Replaces the whole installed app list: it is cleared first, then one app is appended per
	 * application child, so an empty field list leaves the device with no apps.
	 */
	public String set_applications(List<XMLObjectPair> fields)
	{
		String worked = "";
		this.clearApplications();
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("application".equals(fieldName)) {
					InstalledApplication installedApplication = new InstalledApplication();
					// The app is added before its fields are filled, so it stays in the list even
					// if parsing it fails.
					this.addApplication(installedApplication);
					// The message returned by set_application is not assigned to worked; only an
					// exception in this loop sets a message here.
					this.set_application(installedApplication, (List<XMLObjectPair>) fieldValue);
				}

				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				jamfLog.error(e, e);
				worked = "Problem with applications";
			}
		}
		return worked;
	}

	/**
	 * Fills name, version and identifier and ignores other fields. worked is set only by an
	 * exception, after which the loop ends at the next field that completes without one.
	 */
	public String set_application(InstalledApplication installedApplication, List<XMLObjectPair> fields)
	{
		String worked = "";
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("application_name".equals(fieldName)) {
					installedApplication.setApplicationName((String) fieldValue);
				} else if ("application_version".equals(fieldName)) {
					installedApplication.setApplicationVersion((String) fieldValue);
				} else if ("identifier".equals(fieldName)) {
					installedApplication.setIdentifier((String) fieldValue);
				}
				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				jamfLog.error(e, e);
				worked = "Problem with application";
			}
		}
		return worked;
	}

	/**
	 * Security booleans follow the same case-insensitive true rule as the general fields.
	 */
	public String set_security(List<XMLObjectPair> fields)
	{
		String worked = "";
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("data_protection".equals(fieldName)) {
					this.setDataProtected("true".equalsIgnoreCase((String) fieldValue));
				} else if ("block_level_encryption_capable".equals(fieldName)) {
					this.setBlockLevelEncryptionCapable("true".equalsIgnoreCase((String) fieldValue));
				} else if ("file_level_encryption_capable".equals(fieldName)) {
					this.setFileLevelEncryptionCapable("true".equalsIgnoreCase((String) fieldValue));
				} else if ("passcode_present".equals(fieldName)) {
					this.setPasscodePresent("true".equalsIgnoreCase((String) fieldValue));
				} else if ("passcode_compliant".equals(fieldName)) {
					this.setPasscodeIsCompliant("true".equalsIgnoreCase((String) fieldValue));
				} else if ("passcode_compliant_with_profile".equals(fieldName)) {
					this.setPasscodeIsCompliantWithProfile("true".equalsIgnoreCase((String) fieldValue));
				} else if ("hardware_encryption".equals(fieldName)) {
					try {
						// A non-integer value stores -1 instead of producing a message.
						this.setHardwareEncryptionCapabilities(Integer.parseInt((String) fieldValue));
					} catch (Exception e) {
						this.setHardwareEncryptionCapabilities(-1);
					}
				} else if ("activation_lock_enabled".equals(fieldName)) {
					this.setActivationLockEnabled("true".equalsIgnoreCase((String) fieldValue));
				} else if ("jailbreak_detected".equals(fieldName)) {
					// A display value that fromDisplayValue does not recognise becomes UNKNOWN
					// instead of failing.
					MobileDeviceSystemIntegrity mdsi = MobileDeviceSystemIntegrity.fromDisplayValue((String) fieldValue);
					if (mdsi == null) {
						mdsi = MobileDeviceSystemIntegrity.UNKNOWN;
					}
					this.setSystemIntegrity(mdsi);
				}
				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				jamfLog.error(e, e);
				worked = "Problem with security";
			}
		}
		return worked;
	}

	public String set_network(List<XMLObjectPair> fields)
	{
		String worked = "";
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("home_carrier_network".equals(fieldName)) {
					this.setCarrier((String) fieldValue);
				} else if ("cellular_technology".equals(fieldName)) {
					// Converts the text to the numeric code through the helper's
					// CellularTechnologyOptions.
					int technology = MobileDeviceHelper.CellularTechnologyOptions.getCellularTechnologyValue((String) fieldValue);
					this.setCellularTechnology(technology);
				} else if ("voice_roaming_enabled".equals(fieldName)) {
					// Enabled gives 1, Disabled gives 0, and anything else gives -1, which
					// displays as Not Available.
					int enabled = -1;
					if ("Enabled".equalsIgnoreCase((String) fieldValue)) {
						enabled = 1;
					} else if ("Disabled".equalsIgnoreCase((String) fieldValue)) {
						enabled = 0;
					}
					this.setVoiceRoamingEnabled(enabled);
				} else if ("imei".equals(fieldName)) {
					this.setImei((String) fieldValue);
				} else if ("iccid".equals(fieldName)) {
					this.setIccid((String) fieldValue);
				} else if ("meid".equals(fieldName)) {
					this.setMeid((String) fieldValue);
				} else if ("phone_number".equals(fieldName)) {
					this.setPhoneNumber((String) fieldValue);
				} else if ("current_carrier_network".equals(fieldName)) {
					this.setNetwork((String) fieldValue);
				} else if ("carrier_settings_version".equals(fieldName)) {
					this.setCarrierSettingsVersion((String) fieldValue);
				} else if ("current_mobile_country_code".equals(fieldName)) {
					this.setCurrentMobileCountryCode((String) fieldValue);
				} else if ("current_mobile_network_code".equals(fieldName)) {
					this.setCurrentMobileNetworkCode((String) fieldValue);
				} else if ("home_mobile_country_code".equals(fieldName)) {
					this.setHomeMobileCountryCode((String) fieldValue);
				} else if ("home_mobile_network_code".equals(fieldName)) {
					this.setHomeMobileNetworkCode((String) fieldValue);
				} else if ("data_roaming_enabled".equals(fieldName)) {
					this.setDataRoamingEnabled("true".equalsIgnoreCase((String) fieldValue));
				} else if ("roaming".equals(fieldName)) {
					this.setRoaming("true".equalsIgnoreCase((String) fieldValue));
				}
				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				jamfLog.error(e, e);
				worked = "Problem with network";
			}
		}
		return worked;
	}

	public String set_configuration_profiles(List<XMLObjectPair> fields)
	{
		String worked = "";
		// The existing profiles are discarded first. A new profile is appended for every
		// configuration_profile child field.
		this.clearProfiles();
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("configuration_profile".equals(fieldName)) {
					MobileDeviceInstalledProfile profile = new MobileDeviceInstalledProfile();
					// As with applications, the profile is added before its fields are filled, so
					// a partly parsed profile still stays in the list.
					this.addProfile(profile);
					this.set_configuration_profile(profile, (List<XMLObjectPair>) fieldValue);
				}
				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				jamfLog.error(e, e);
				worked = "Problem with configuration_profiles";
			}
		}
		return worked;
	}

	/**
	 * Sets display name, version, identifier and UUID and ignores other fields.
	 */
	public String set_configuration_profile(MobileDeviceInstalledProfile profile, List<XMLObjectPair> fields)
	{
		String worked = "";
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("display_name".equals(fieldName)) {
					profile.setDisplayName((String) fieldValue);
				} else if ("version".equals(fieldName)) {
					profile.setVersion((String) fieldValue);
				} else if ("identifier".equals(fieldName)) {
					profile.setIdentifier((String) fieldValue);
				} else if ("uuid".equals(fieldName)) {
					profile.setUuid((String) fieldValue);
				}
				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				jamfLog.error(e, e);
				worked = "Problem with configuration_profile";
			}
		}
		return worked;
	}

	public String set_provisioning_profiles(List<XMLObjectPair> fields)
	{
		String worked = "";
		// This discards existing provisioning profiles in the same way, and appends one entry
		// per provisioning_profile child field.
		this.clearProvisioningProfiles();
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("provisioning_profile".equals(fieldName)) {
					MobileDeviceInstalledProvisioningProfile profile = new MobileDeviceInstalledProvisioningProfile();
					// Added before being filled, as with configuration profiles.
					this.addProvisioningProfile(profile);
					this.set_provisioning_profile(profile, (List<XMLObjectPair>) fieldValue);
				}
				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				jamfLog.error(e, e);
				worked = "Problem with provisioning_profiles";
			}
		}
		return worked;
	}

	/**
	 * Three expiration formats are accepted, and when several are sent the last one parsed wins. A
	 * parse failure records a message naming the expected format and stops the loop.
	 */
	public String set_provisioning_profile(MobileDeviceInstalledProvisioningProfile profile, List<XMLObjectPair> fields)
	{
		String worked = "";
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("display_name".equals(fieldName)) {
					profile.setDisplayName((String) fieldValue);
				} else if ("expiration_date".equals(fieldName)) {
					if (StringUtils.isNotBlank((String) fieldValue)) {
						try {
							profile.setExpirationDate(APIUtils.getStandardDate((String) fieldValue));
						} catch (Exception e) {
							worked = "Problem with expiration_date, use format: yyyy-MM-dd HH:mm:ss";
						}
					}
				} else if ("expiration_date_epoch".equals(fieldName)) {
					if (StringUtils.isNotBlank((String) fieldValue)) {
						try {
							profile.setExpirationDate(Long.parseLong((String) fieldValue));
						} catch (Exception e) {
							worked = "Problem with expiration_date_epoch";
						}
					}
				} else if ("expiration_date_utc".equals(fieldName)) {
					if (StringUtils.isNotBlank((String) fieldValue)) {
						try {
							profile.setExpirationDate(APIUtils.getUTCDateTime((String) fieldValue));
						} catch (Exception e) {
							worked = "Problem with expiration_date_utc, use format: yyyy-MM-dd'T'HH:mm:ss'.'SSSZ";
						}
					}
				} else if ("uuid".equals(fieldName)) {
					profile.setProfileUUID((String) fieldValue);
				}
				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				jamfLog.error(e, e);
				worked = "Problem with provisioning_profile";
			}
		}
		return worked;
	}

	public String set_extension_attributes(List<XMLObjectPair> fields)
	{
		String worked = "";
		// An empty list removes every attribute from this device, in place on the final list.
		if (fields.isEmpty()) {
			this.extensionAttributes.clear();    //clear them out
		} else {
			for (XMLObjectPair field : fields) {
				String fieldName = field.getFirst();
				Object fieldValue = field.getSecond();
				try {
					if ("extension_attribute".equals(fieldName) || "attribute".equals(fieldName)) {
						// A blank name is set up front so the name check below falls back to the
						// ID when no name field was sent.
						MobileDeviceExtensionAttribute valueHolder = new MobileDeviceExtensionAttribute();
						valueHolder.setName("");
						worked = this.set_extension_attribute(valueHolder, (List<XMLObjectPair>) fieldValue);

						if (StringUtils.isBlank(worked)) {
							MobileDeviceExtensionAttribute a = null;

							// The name is looked up first and the ID only when the name is blank;
							// an ID of -1 means neither was given, and the entry is skipped.
							if (StringUtils.isNotBlank(valueHolder.getName())) {
								a = MobileDeviceExtensionAttributeHelper.getMobileDeviceExtensionAttributeByName(valueHolder.getName());
							} else if (valueHolder.getID() != -1) {
								a = MobileDeviceExtensionAttributeHelper.getMobileDeviceExtensionAttributeByID(valueHolder.getID());
							}

							// Unknown names or IDs are skipped without any message.
							if (a != null) {
								// A clone of the global definition carries the value, so the
								// shared definition itself is not changed.
								MobileDeviceExtensionAttribute attribute = a.getClone();
								attribute.setValueOnClient(valueHolder.getValueOnClient());
								// indexOf relies on MobileDeviceExtensionAttribute.equals; a
								// matching entry is replaced in place, otherwise the attribute is
								// appended.
								int pos = this.extensionAttributes.indexOf(attribute);
								if (pos > -1) {
									this.extensionAttributes.set(pos, attribute);
								} else {
									this.extensionAttributes.add(attribute);
								}
							}
						}
					}
					if (StringUtils.isNotBlank(worked)) {
						break;
					}
				} catch (Exception e) {
					// not logged; the problem is reported through the returned message
					worked = "Problem with extension attributes";
				}
			}
		}
		return worked;
	}

	/**
	 * The id check stands apart from the if-else chain below, so both run for every field. A
	 * non-integer id sets the message and ends the loop.
	 */
	public String set_extension_attribute(MobileDeviceExtensionAttribute attribute, List<XMLObjectPair> fields)
	{
		String worked = "";
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("id".equals(fieldName)) {
					attribute.setID(Integer.parseInt((String) fieldValue));
				}
				if ("name".equals(fieldName)) {
					attribute.setName((String) fieldValue);
				} else if ("value".equals(fieldName)) {
					attribute.setValueOnClient((String) fieldValue);
				}
				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				worked = "Problem with extension attribute";
			}
		}
		return worked;
	}

	public boolean isProfilePending(IOSConfigurationProfile profile)	{
		// True when getPendingProfileCommand finds a matching command.
		return this.getPendingProfileCommand(profile) != null;
	}

	public MobileDeviceManagementCommand getPendingProfileCommand(IOSConfigurationProfile profile) {
		for (MobileDeviceManagementCommand c : this.getPendingCommands()) {
			// A command matches when it is an InstallProfile for this profile ID whose APNs status
			// is the pending value or empty; the first match in the pending list is returned.
			if (c.getCommand() == MDMCommand.InstallProfile && (MDSSStatus.PENDING.value().equals(c.getApnsResultStatus()) || "".equals(c.getApnsResultStatus())) && c.getProfileID() == profile.getID()) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Reports that no update is needed for any profile.
	 */
	public boolean isProfileUpdateNeeded(IOSConfigurationProfile profile){ return false; }

	public boolean isProfileInstalled(IOSConfigurationProfile profile) {
		for (MobileDeviceInstalledProfile md_profile : profiles) {
			// Compares installed identifiers with the profile's payload identifier, ignoring case;
			// a null installed identifier throws NullPointerException here.
			if (md_profile.getIdentifier().equalsIgnoreCase(profile.getPayloadIdentifier())) {
				return true;
			}
		}
		return false;
	}

	public boolean isWebclipInstalled() {

		for (MobileDeviceInstalledProfile profile : this.profiles) {
			// Checks for a fixed web clip identifier, ignoring case.
			if (profile.getIdentifier().equalsIgnoreCase("com.pelreren.selfservicewebclip")) {
				return true;
			}
		}
		return false;
	}

	public boolean isSelfServiceAppInstalled() {

		for (InstalledApplication mobileDeviceApp : this.getApplications()) {
			// Fetches the self-service app from the helper on every iteration and compares bundle
			// IDs ignoring case.
			if (mobileDeviceApp.getIdentifier().equalsIgnoreCase(MobileDeviceSelfServiceHelper.getMobileDeviceSelfServiceApp().getBundleID())) {
				return true;
			}
		}
		return false;
	}

	public List<MobileDeviceHTMLResponse.SearchResultCategory> getSearchResults(){
		return this.searchResults;
	}

	/**
	 * Both attachment methods do nothing when the list is null.
	 */
	@Override public void clearAttachments()
	{
		if( this.getAttachments() != null )
		{
			this.getAttachments().clear();
		}
	}

	@Override public void addAttachment(FileAttachment fa)
	{
		if( this.getAttachments() != null )
		{
			this.getAttachments().add(fa);
		}
	}

	/**
	 * @return The type of this Mobile Device
	 */
	public MobileDeviceTypes getMobileDeviceType()
	{
		// Base value; isWallpaperCapable and isLostModeCapable compare it with AppleTV, so a
		// subclass changes their answers by overriding this.
		return MobileDeviceTypes.Mobile;
	}

    /**
     * Runs once when the class loads, after INVENTORY_ITEMS was created by its initializer. The
     * order of additions here is the order in which sections are listed.
     */
    static
	{
		INVENTORY_ITEMS.add(InventoryItemSection.GENERAL);
		INVENTORY_ITEMS.add(InventoryItemSection.HARDWARE);
		INVENTORY_ITEMS.add(InventoryItemSection.USER);
		INVENTORY_ITEMS.add(InventoryItemSection.PURCHASING);
		INVENTORY_ITEMS.add(InventoryItemSection.SECURITY);
		INVENTORY_ITEMS.add(InventoryItemSection.EXTENSION);
		INVENTORY_ITEMS.add(InventoryItemSection.APPS);
		INVENTORY_ITEMS.add(InventoryItemSection.EBOOKS);
		INVENTORY_ITEMS.add(InventoryItemSection.NETWORK);
		INVENTORY_ITEMS.add(InventoryItemSection.IBEACONS);
		INVENTORY_ITEMS.add(InventoryItemSection.CERTIFICATES);
		INVENTORY_ITEMS.add(InventoryItemSection.PROFILES);
		INVENTORY_ITEMS.add(InventoryItemSection.PROVISIONING);
		INVENTORY_ITEMS.add(InventoryItemSection.ATTACHMENTS);
	
		// The shared-device list is the standard one with SHARED inserted after USER, fifteen
		// sections in all.
		INVENTORY_ITEMS_SHARED = new ArrayList<InventoryItemSection>();
		INVENTORY_ITEMS_SHARED.add(InventoryItemSection.GENERAL);
		INVENTORY_ITEMS_SHARED.add(InventoryItemSection.HARDWARE);
		INVENTORY_ITEMS_SHARED.add(InventoryItemSection.USER);
		INVENTORY_ITEMS_SHARED.add(InventoryItemSection.SHARED);
		INVENTORY_ITEMS_SHARED.add(InventoryItemSection.PURCHASING);
		INVENTORY_ITEMS_SHARED.add(InventoryItemSection.SECURITY);
		INVENTORY_ITEMS_SHARED.add(InventoryItemSection.EXTENSION);
		INVENTORY_ITEMS_SHARED.add(InventoryItemSection.APPS);
		INVENTORY_ITEMS_SHARED.add(InventoryItemSection.EBOOKS);
		INVENTORY_ITEMS_SHARED.add(InventoryItemSection.NETWORK);
		INVENTORY_ITEMS_SHARED.add(InventoryItemSection.IBEACONS);
		INVENTORY_ITEMS_SHARED.add(InventoryItemSection.CERTIFICATES);
		INVENTORY_ITEMS_SHARED.add(InventoryItemSection.PROFILES);
		INVENTORY_ITEMS_SHARED.add(InventoryItemSection.PROVISIONING);
		INVENTORY_ITEMS_SHARED.add(InventoryItemSection.ATTACHMENTS);
		
		
		
		// Personal devices leave out PURCHASING, EBOOKS, NETWORK, IBEACONS, PROFILES and
		// ATTACHMENTS.
		PERSONAL_INVENTORY_ITEMS = new ArrayList<InventoryItemSection>();
		PERSONAL_INVENTORY_ITEMS.add(InventoryItemSection.GENERAL);
		PERSONAL_INVENTORY_ITEMS.add(InventoryItemSection.HARDWARE);
		PERSONAL_INVENTORY_ITEMS.add(InventoryItemSection.USER);
		PERSONAL_INVENTORY_ITEMS.add(InventoryItemSection.SECURITY);
		PERSONAL_INVENTORY_ITEMS.add(InventoryItemSection.EXTENSION);
		PERSONAL_INVENTORY_ITEMS.add(InventoryItemSection.APPS);
		PERSONAL_INVENTORY_ITEMS.add(InventoryItemSection.CERTIFICATES);
		PERSONAL_INVENTORY_ITEMS.add(InventoryItemSection.PROVISIONING);

		// Six management sections for non-personal devices; getManagementSections may drop
		// ACTIVATION_LOCK_BYPASS for a given user.
		MANAGEMENT_SECTIONS = new ArrayList<ManagementSection>();
		MANAGEMENT_SECTIONS.add(ManagementSection.COMMANDS);
		MANAGEMENT_SECTIONS.add(ManagementSection.PROFILES);
		MANAGEMENT_SECTIONS.add(ManagementSection.ACTIVATION_LOCK_BYPASS);
		MANAGEMENT_SECTIONS.add(ManagementSection.APPS);
		MANAGEMENT_SECTIONS.add(ManagementSection.EBOOKS);
		MANAGEMENT_SECTIONS.add(ManagementSection.GROUPS);

		PERSONAL_MANAGEMENT_SECTIONS = new ArrayList<ManagementSection>();
		PERSONAL_MANAGEMENT_SECTIONS.add(ManagementSection.COMMANDS);
	}
}
