/*
 * Exposes mobile device records through an XML API resource built on APIResource. getObject
 * resolves one device from URI variables and stores it in crudObject, which mapObjectToXML then
 * renders as nested XMLObjectPair lists limited by a bit mask of sections; mapObjectsToXMLList
 * renders device lists by search, index range or summary. Incoming XML goes through
 * parse_mobile_device and its section parsers into the same pair tree, which createObject and
 * updateObject apply with set_mobile_device before checkRequiredFields enforces required and
 * unique identifiers. An update whose first entry is a command is diverted to qMdCommand, which
 * queues an MDM command and sends a check-in push.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.VersionUtils;
import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.android.Android;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.certs.MobileDeviceInstalledCertificate;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.LockCommand;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.pushnotification.connection.MdmApnsConnectionHelper;
import com.pelreren.jss.utils.Pair;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MobileDeviceResource extends APIResource<MobileDevice> {

	/**
	 * Section flags for the subset mask, each a distinct power of two so several can be ORed
	 * together and tested with a single &; the twelve values from 0x01 to 0x800 together make
	 * 0xFFF, the mask used when no subset is requested.
	 */
	private static final int General = 0x01;
	private static final int Location = 0x02;
	private static final int Purchasing = 0x04;
	private static final int Applications = 0x08;
	private static final int Security = 0x10;
	private static final int Network = 0x20;
	private static final int Certificates = 0x40;
	private static final int ConfigurationProfiles = 0x80;
	private static final int ProvisioningProfiles = 0x100;
	private static final int MobileDeviceGroups = 0x200;
	private static final int ExtensionAttributes = 0x400;
	private static final int Android = 0x800;

	/**
	 * Hands the base class a fresh device object and the helper itself, both taken from
	 * MobileDeviceHelper.getDefaultInstance().
	 */
	public MobileDeviceResource() {
		super( MobileDeviceHelper.getDefaultInstance().createNewObject(), MobileDeviceHelper.getDefaultInstance() );
	}

	/**
	 * Resolves a device from the first usable URI variable in a fixed priority: numeric id, then
	 * udid, serialnumber, macaddress and finally name. Only one key is tried even if several are
	 * present, and a non-numeric id is ignored rather than rejected, so the chain falls through to
	 * the next key. On a hit the full device is loaded by ID, stored in crudObject for the later
	 * rendering and update steps, and returned; otherwise null is returned and crudObject keeps
	 * whatever it held before.
	 */
	@Override
	protected MobileDevice getObject( Map<String,Object> uriVariables ) {
		// The lookups return a lightweight shell; only its ID is used, to load the complete device
		// at the end.
		MobileDeviceShell o = null;

		String id = (String)uriVariables.get("id");
		String name = (String)uriVariables.get("name");
		String udid = (String)uriVariables.get("udid");
		String serialNumber = (String)uriVariables.get("serialnumber");
		String macAddress = (String)uriVariables.get("macaddress");

		// isNotBlank guards the numeric test because the commons-lang isNumeric treats an empty
		// string as numeric; a value such as "12a" or "-3" fails isNumeric and the udid branch is
		// tried next.
		if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
			o = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(id);
		} else if (StringUtils.isNotBlank(udid)) {
			o = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByUDID(udid);
			// A second lookup is made only when the raw value matched nothing; URLDecoder turns
			// percent escapes and '+' into characters, so "AB%20CD+1" becomes "AB CD 1", and trim
			// then drops outer spaces before the retry.
			if (o == null) {
				try {
					udid = URLDecoder.decode(udid,"UTF-8").trim();
					o = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByUDID(udid);
				} catch (UnsupportedEncodingException e) {
					jamfLog.debug( "UDID Encoding problem: " + e );
				}
			}
		} else if (StringUtils.isNotBlank(serialNumber)) {
			o = MobileDeviceHelper.getDefaultInstance().getMobileDeviceBySerialNumber(serialNumber);
			// Same raw-then-decoded retry as for udid, applied to the serial number, and reached
			// only when id and udid are both unusable.
			if (o == null) {
				try {
					serialNumber = URLDecoder.decode(serialNumber,"UTF-8").trim();
					o = MobileDeviceHelper.getDefaultInstance().getMobileDeviceBySerialNumber(serialNumber);
				} catch (UnsupportedEncodingException e) {
					jamfLog.debug( "Serial Number Encoding problem: " + e );
				}
			}
		} else if (StringUtils.isNotBlank(macAddress)) {
			// The MAC lookup is a single helper call; which stored MAC fields it searches is
			// decided inside MobileDeviceHelper, not here.
			o = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByMACAddress(macAddress);
			if (o == null) {
				try {
					macAddress = URLDecoder.decode(macAddress,"UTF-8").trim();
					o = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByMACAddress(macAddress);
				} catch (UnsupportedEncodingException e) {
					jamfLog.debug( "MAC Address Encoding problem: " + e );
				}
			}
		} else if (StringUtils.isNotBlank(name)) {
			// Name is the lowest-priority key, used only when id, udid, serialnumber and
			// macaddress are all blank or the id is not numeric.
			o = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByName(name);
			if (o == null) {
				try {
					name = URLDecoder.decode(name,"UTF-8").trim();
					o = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByName(name);
				} catch (UnsupportedEncodingException e) {
					jamfLog.debug( "Device Name Encoding problem: " + e );
				}
			}
		}

		if (o != null){
			// Reloading by ID replaces the shell with the full device, and assigning crudObject
			// here is what makes the device reachable from mapObjectToXML, which reads that field
			// instead of taking a parameter.
			crudObject = MobileDeviceHelper.getDefaultInstance().getDevice(o.getID());
			return crudObject;
		}
		return null;
	}

	/**
	 * Builds the detail view of crudObject, so getObject must have succeeded first. The requested
	 * sections are ORed into the inherited subset field, then each section whose bit is set
	 * appends its own child list to objectXML in a fixed order: general, android, location,
	 * purchasing, applications, security, network, certificates, configuration profiles,
	 * provisioning profiles, groups and extension attributes.
	 */
	@Override
	protected List<XMLObjectPair> mapObjectToXML( Map<String,Object> uriVariables ) {
		MobileDevice o = crudObject;
		// Host identifier of the incoming request, used only to prefix attachment download URIs in
		// the purchasing section.
		String host = request.getHostRef().getHostIdentifier();

        String subsets = (String)uriVariables.get("subset");
        // With no subset variable every section is included, since 0xFFF is the union of all
        // twelve flags. Bits are ORed into whatever subset already holds and are never cleared
        // here.
        if (StringUtils.isBlank(subsets)) {
			subset |= 0xFFF;
		} else {
			// Matching is a case-insensitive substring search, so separators do not matter:
			// "General&Location" lowercases and sets General|Location, 0x003, while an unknown
			// word such as "foo" sets nothing.
			subsets = subsets.toLowerCase();
			if (subsets.indexOf("general") != -1)
				subset |= General;
			if (subsets.indexOf("location") != -1)
				subset |= Location;
			if (subsets.indexOf("purchasing") != -1)
				subset |= Purchasing;
			if (subsets.indexOf("applications") != -1)
				subset |= Applications;
			if (subsets.indexOf("security") != -1)
				subset |= Security;
			if (subsets.indexOf("network") != -1)
				subset |= Network;
			if (subsets.indexOf("certificates") != -1)
				subset |= Certificates;
			if (subsets.indexOf("configurationprofiles") != -1)
				subset |= ConfigurationProfiles;
			if (subsets.indexOf("provisioningprofiles") != -1)
				subset |= ProvisioningProfiles;
			if (subsets.indexOf("mobiledevicegroups") != -1)
				subset |= MobileDeviceGroups;
			// Both spellings select the same section, one matching the extension_attributes
			// element name written below and one without the underscore.
			if (subsets.indexOf("extensionattributes") != -1 || subsets.indexOf("extension_attributes") != -1)
				subset |= ExtensionAttributes;
			if (subsets.indexOf("android") != -1)
				subset |= Android;
		}

		List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
		// The first entry names the root element and carries the list itself as its value; each
		// top-level list built in this class starts the same way.
		objectXML.add( new XMLObjectPair( "mobile_device", objectXML ) );

		if ((subset&General) != 0) {
			List<XMLObjectPair> generalXML = new ArrayList<XMLObjectPair>();
			objectXML.add( new XMLObjectPair( "general", generalXML ) );

			// The device name is repeated under display_name, device_name and name, so all three
			// always carry the same value.
			generalXML.add( new XMLObjectPair( "id", Integer.valueOf( o.getID() ) ) );
			generalXML.add( new XMLObjectPair( "display_name", o.getName() ) );
			generalXML.add( new XMLObjectPair( "device_name", o.getName() ) );
			generalXML.add( new XMLObjectPair( "name", o.getName() ) );
			generalXML.add( new XMLObjectPair( "asset_tag", o.getAssetTag() ) );
			// Dates appear as formatted display text plus an _epoch value from getTimeInMillis and
			// a _utc string, all derived from the same last report date.
			generalXML.add( new XMLObjectPair( "last_inventory_update", APIUtils.getVerboseLegacyDateTimeDisplay(o.getLastReportDate(),null) ) );
			generalXML.add( new XMLObjectPair( "last_inventory_update_epoch", Long.valueOf( o.getLastReportDate().getTimeInMillis() ) ) );
			generalXML.add( new XMLObjectPair( "last_inventory_update_utc", APIUtils.getUTCDateTimeDisplay(o.getLastReportDate(),null) ) );
			// capacity and capacity_mb carry the same megabyte value, as do available and
			// available_mb.
			generalXML.add( new XMLObjectPair( "capacity", Integer.valueOf( o.getDiskSizeMB() ) ) );
			generalXML.add( new XMLObjectPair( "capacity_mb", Integer.valueOf( o.getDiskSizeMB() ) ) );
			generalXML.add( new XMLObjectPair( "available", Integer.valueOf( o.getDiskAvailableMB() ) ) );
			generalXML.add( new XMLObjectPair( "available_mb", Integer.valueOf( o.getDiskAvailableMB() ) ) );
			generalXML.add( new XMLObjectPair( "percentage_used", Integer.valueOf( o.getDiskPercentFull() ) ) );
			// Any MDM type other than Android is reported as iOS.
			generalXML.add( new XMLObjectPair( "os_type", o.getMDMCapableType() == MDMCapableType.Android ? "Android" : "iOS") );
			generalXML.add( new XMLObjectPair( "os_version", o.getOperatingSystemVersion() ) );
			generalXML.add( new XMLObjectPair( "os_build", o.getOperatingSystemBuild() ) );
			generalXML.add( new XMLObjectPair( "serial_number", o.getSerialNumber() ) );
			generalXML.add( new XMLObjectPair( "udid", o.getUdid() ) );
			generalXML.add( new XMLObjectPair( "initial_entry_date_epoch", Long.valueOf( o.getInitialEntryDate().getTimeInMillis() ) ) );
			generalXML.add( new XMLObjectPair( "initial_entry_date_utc", APIUtils.getUTCDateTimeDisplay(o.getInitialEntryDate(),null) ) );
			generalXML.add( new XMLObjectPair( "phone_number", o.getPhoneNumber() ) );
			generalXML.add( new XMLObjectPair( "ip_address", o.getIpAddress() ) );
			generalXML.add( new XMLObjectPair( "wifi_mac_address", o.getWifiMacAddress() ) );
			generalXML.add( new XMLObjectPair( "bluetooth_mac_address", o.getBluetoothMacAddress() ) );
			generalXML.add( new XMLObjectPair( "modem_firmware", o.getModemFirmware() ) );
			// model, modelDisplay and model_display all come from getModelDisplay, which
			// substitutes a name looked up from the identifier when the stored model is blank.
			generalXML.add( new XMLObjectPair( "model", getModelDisplay( o.getModel(), o.getModelIdentifier() ) ) );
			generalXML.add( new XMLObjectPair( "model_identifier", o.getModelIdentifier() ) );
			generalXML.add( new XMLObjectPair("model_number", o.getModelVersionNumber() ));
			// The extra Pair attaches a DEPRECATED attribute with value "9.4" to this element;
			// model_display on the next line carries the same value without it.
			generalXML.add( new XMLObjectPair( "modelDisplay", getModelDisplay( o.getModel(), o.getModelIdentifier() ), new Pair<XMLObjectPair.XMLAttribute, String>( XMLObjectPair.XMLAttribute.DEPRECATED, "9.4" ) ) );
			generalXML.add( new XMLObjectPair( "model_display", getModelDisplay( o.getModel(), o.getModelIdentifier() ) ) );
			// Ownership is a two-way choice from isPersonal: Personal when true, Institutional
			// otherwise.
			generalXML.add( new XMLObjectPair( "device_ownership_level", o.isPersonal() ? "Personal" : "Institutional" ) );
			generalXML.add( new XMLObjectPair( "last_enrollment_epoch", Long.valueOf( o.getLastEnrolledDate().getTimeInMillis() ) ) );
			generalXML.add( new XMLObjectPair( "last_enrollment_utc", APIUtils.getUTCDateTimeDisplay(o.getLastEnrolledDate(), null) ) );
			generalXML.add( new XMLObjectPair( "managed", Boolean.valueOf( o.isManaged() ) ) );
			generalXML.add( new XMLObjectPair( "supervised", Boolean.valueOf( o.isSupervised() ) ) );
			generalXML.add( new XMLObjectPair( "shared", o.getMultiUserDisplay() ) );
			// tethered is always written as an empty string.
			generalXML.add( new XMLObjectPair( "tethered", "" ) );
			generalXML.add( new XMLObjectPair( "battery_level", Integer.valueOf( o.getBatteryLevel() ) ) );
			generalXML.add( new XMLObjectPair( "ble_capable", Boolean.valueOf( o.isBleCapable() ) ) );
            // The lost-mode block, including message, phone and footnote, is emitted only for
            // users holding the lost-mode privilege; other callers get none of these elements.
            if ( user.isPrivileged( PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_LOST_MODE ) ) {
                String enabled = String.valueOf( o.isMDMLostModeEnabled() );
                // enabled starts as "true" or "false" and may be overwritten twice: first when the
                // version comparison with 9.3 fails or the device is not MDM capable, then when
                // the device is unsupervised. The supervision check runs last, so an unsupervised
                // device always reports "Unsupervised Device" whatever its OS version.
                if(!VersionUtils.isVersionGreaterThanOrEqual("9.3", o.getOperatingSystemVersion())  || !o.isMDMCapable()){
                    enabled = "Unsupported OS Versione";
                }
                if(!o.isSupervised()){
                    enabled = "Unsupervised Device";
                }
            	generalXML.add( new XMLObjectPair( "lost_mode_enabled", enabled ) );
            	// The issued date is written whether or not lost mode is currently enabled.
            	generalXML.add( new XMLObjectPair( "lost_mode_enable_issued_epoch", Long.valueOf( o.getLostModeEnabledDate().getTimeInMillis() ) ) );
            	generalXML.add( new XMLObjectPair( "lost_mode_enable_issued_utc", APIUtils.getUTCDateTimeDisplay(o.getLostModeEnabledDate(), null) ) );
            	generalXML.add( new XMLObjectPair( "lost_mode_message", o.getLostMessage() ) );
            	generalXML.add( new XMLObjectPair( "lost_mode_phone", o.getLostPhone() ) );
            	generalXML.add( new XMLObjectPair( "lost_mode_footnote", o.getLostFootnote() ) );
            	// Coordinates need a second privilege on top of the lost-mode one, because this
            	// check is nested inside that block.
            	if ( user.isPrivileged( PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_LOST_MODE_VIEW_LOCATION ) ) {
	            	generalXML.add( new XMLObjectPair( "lost_location_epoch", Long.valueOf( o.getLostLocationTime().getTimeInMillis() ) ) );
	            	generalXML.add( new XMLObjectPair( "lost_location_utc", APIUtils.getUTCDateTimeDisplay(o.getLostLocationTime(), null) ) );
	            	// Latitude and longitude go out as String.valueOf text rather than as numeric
	            	// values.
	            	generalXML.add( new XMLObjectPair( "lost_location_latitude", String.valueOf( o.getLostLocationLatitude() ) ) );
	            	generalXML.add( new XMLObjectPair( "lost_location_longitude", String.valueOf( o.getLostLocationLongitude() ) ) );
            	}
			}
            // From here on the general fields are written for every caller again, outside the
            // privilege checks.
            generalXML.add( new XMLObjectPair( "airplay_password", o.getTvPassword() ) );
            generalXML.add( new XMLObjectPair( "device_id", o.getDeviceID() ) );
            generalXML.add( new XMLObjectPair( "locales", o.getLocales() ) );
            generalXML.add( new XMLObjectPair( "device_locator_service_enabled", Boolean.valueOf( o.isDeviceLocatorServiceEnabled() ) ) );
            generalXML.add( new XMLObjectPair( "do_not_disturb_enabled", Boolean.valueOf( o.isDoNotDisturbInEffect() ) ) );
            generalXML.add( new XMLObjectPair( "cloud_backup_enabled", Boolean.valueOf( o.isCloudBackupEnabled() ) ) );
            generalXML.add( new XMLObjectPair( "last_cloud_backup_date_epoch", Long.valueOf( o.getLastCloudBackupDate().getTimeInMillis() ) ) );
            generalXML.add( new XMLObjectPair( "last_cloud_backup_date_utc", APIUtils.getUTCDateTimeDisplay(o.getLastCloudBackupDate(), null) ) );
            generalXML.add( new XMLObjectPair( "location_services_enabled", Boolean.valueOf( o.isLocationServicesEnabled() ) ) );
            generalXML.add( new XMLObjectPair( "itunes_store_account_is_active", Boolean.valueOf( o.isiTunesStoreAccountActive() ) ) );

			List<XMLObjectPair> computerXML = new ArrayList<XMLObjectPair>();
			generalXML.add( new XMLObjectPair( "computer", computerXML ) );
			// The computer element always carries the stored computer ID; its name is added only
			// when ComputerHelper finds that computer, so an unmatched ID yields an element
			// holding just id.
			computerXML.add( new XMLObjectPair( "id", Integer.valueOf( o.getComputerID() ) ) );
			ComputerShell computer = ComputerHelper.getComputerByID( o.getComputerID() );
			if ( computer != null ) {
				computerXML.add( new XMLObjectPair( "name", computer.getName() ) );
			}
			generalXML.add( new XMLObjectPair( "last_backup_time_epoch", Long.valueOf( o.getLastBackupDate().getTimeInMillis() ) ) );
			generalXML.add( new XMLObjectPair( "last_backup_time_utc", APIUtils.getUTCDateTimeDisplay(o.getLastBackupDate(), null) ) );

			// Site XML is produced by the shared scope helper, whose parse_site is also what
			// parse_general uses when reading input.
			generalXML.add( new XMLObjectPair( "site", APIScopeSiteUtils.getSiteXML( o.getSite() ) ) );
		}

		if ((subset & Android) != 0) {
			// The cast to Android is guarded by the MDM type check; a non-Android device asked for
			// this section gets no android element at all, unlike location or purchasing, which
			// still emit an empty element.
			if (o.getMDMCapableType() == MDMCapableType.Android) {
				Android droid = (Android) o;
				List<XMLObjectPair> androidXML = new ArrayList<XMLObjectPair>();
				objectXML.add(new XMLObjectPair("android", androidXML));
				androidXML.add(new XMLObjectPair("os_name", droid.getOperatingSystemName()));
				androidXML.add(new XMLObjectPair("manufacturer", droid.getManufacturer()));
				androidXML.add(new XMLObjectPair("model", droid.getAndroidModel()));
				// api_level comes from getSdkVerison, spelled as the getter is declared on
				// Android.
				androidXML.add(new XMLObjectPair("api_level", Integer.valueOf(droid.getSdkVerison())));
				// Internal and external storage each report capacity, available space and
				// percentage used from separate getters, independent of the general capacity
				// fields.
				androidXML.add(new XMLObjectPair("internal_capacity_mb", Integer.valueOf(droid.getInternalDiskSizeMB())));
				androidXML.add(new XMLObjectPair("internal_available_mb", Integer.valueOf(droid.getInternalDiskAvailableMB())));
				androidXML.add(new XMLObjectPair("internal_percentage_used", Integer.valueOf(droid.getInternalDiskPercentFull())));
				androidXML.add(new XMLObjectPair("external_capacity_mb", Integer.valueOf(droid.getExternalDiskSizeMB())));
				androidXML.add(new XMLObjectPair("external_available_mb", Integer.valueOf(droid.getExternalDiskAvailableMB())));
				androidXML.add(new XMLObjectPair("external_percentage_used", Integer.valueOf(droid.getExternalDiskPercentFull())));
			}
		}

		if ((subset&Location) != 0) {
			List<XMLObjectPair> locationXML = new ArrayList<XMLObjectPair>();
			objectXML.add( new XMLObjectPair( "location", locationXML ) );
			// The location element is added before the null check, so a device without
			// LocationInformation still gets an empty location element.
			LocationInformation l = o.getLocationInformation();
			if (l != null) {
				locationXML.add( new XMLObjectPair( "username", l.getUsername() ) );
				locationXML.add( new XMLObjectPair( "real_name", l.getRealname() ) );
				locationXML.add( new XMLObjectPair( "email_address", l.getEmail() ) );
                locationXML.add( new XMLObjectPair( "position", l.getPosition() ) );
				locationXML.add( new XMLObjectPair( "phone", l.getPhone() ) );
				Department d = l.getDepartment();
				// A missing department or building becomes an empty string, so both elements are
				// present whenever location information exists.
				if (d != null) {
					locationXML.add( new XMLObjectPair( "department", d.getName() ) );
				} else {
					locationXML.add( new XMLObjectPair( "department", "" ) );
				}
				Building b = l.getBuilding();
				if (b != null) {
					locationXML.add( new XMLObjectPair( "building", b.getName() ) );
				} else {
					locationXML.add( new XMLObjectPair( "building", "" ) );
				}
				locationXML.add( new XMLObjectPair( "room", l.getRoom() ) );
			}
		}

		if ((subset&Purchasing) != 0) {
			List<XMLObjectPair> purchasingXML = new ArrayList<XMLObjectPair>();
			objectXML.add( new XMLObjectPair( "purchasing", purchasingXML ) );
			// Attachments are nested inside purchasing, so they are listed only when the device
			// has PurchasingInformation, even though the list itself is read from the device.
			PurchasingInformation q = o.getPurchasingInformation();
			if (q != null) {
				purchasingXML.add( new XMLObjectPair( "is_purchased", Boolean.valueOf( q.isPurchased() ) ) );
				purchasingXML.add( new XMLObjectPair( "is_leased", Boolean.valueOf( q.isLeased() ) ) );
				purchasingXML.add( new XMLObjectPair( "po_number", q.getPoNumber() ) );
				purchasingXML.add( new XMLObjectPair( "vendor", q.getVendor() ) );
				purchasingXML.add( new XMLObjectPair( "applecare_id", q.getAppleCareID() ) );
				purchasingXML.add( new XMLObjectPair( "purchase_price", q.getPurchasePrice() ) );
				purchasingXML.add( new XMLObjectPair( "purchasing_account", q.getPurchasingAccount() ) );
				// Purchase, warranty and lease dates each appear as a date display, an epoch
				// millisecond value and a UTC string.
				purchasingXML.add( new XMLObjectPair( "po_date", APIUtils.getLegacyDateDisplay(q.getPoDate(),null) ) );
				purchasingXML.add( new XMLObjectPair( "po_date_epoch", Long.valueOf( q.getPoDate().getTimeInMillis() ) ) );
				purchasingXML.add( new XMLObjectPair( "po_date_utc", APIUtils.getUTCDateTimeDisplay(q.getPoDate(),null) ) );
				purchasingXML.add( new XMLObjectPair( "warranty_expires", APIUtils.getLegacyDateDisplay(q.getWarrantyDate(),null) ) );
				purchasingXML.add( new XMLObjectPair( "warranty_expires_epoch", Long.valueOf( q.getWarrantyDate().getTimeInMillis() ) ) );
				purchasingXML.add( new XMLObjectPair( "warranty_expires_utc", APIUtils.getUTCDateTimeDisplay(q.getWarrantyDate(),null) ) );
				purchasingXML.add( new XMLObjectPair( "lease_expires", APIUtils.getLegacyDateDisplay(q.getLeaseDate(),null) ) );
				purchasingXML.add( new XMLObjectPair( "lease_expires_epoch", Long.valueOf( q.getLeaseDate().getTimeInMillis() ) ) );
				purchasingXML.add( new XMLObjectPair( "lease_expires_utc", APIUtils.getUTCDateTimeDisplay(q.getLeaseDate(),null) ) );
				purchasingXML.add( new XMLObjectPair( "life_expectancy", Integer.valueOf( q.getLifeExpectancy() ) ) );
				purchasingXML.add( new XMLObjectPair( "purchasing_contact", q.getPurchasingContact() ) );

				List<XMLObjectPair> attachmentsXML = new ArrayList<XMLObjectPair>();
				purchasingXML.add( new XMLObjectPair( "attachments", attachmentsXML ) );
				List<FileAttachment> attachments = o.getAttachments();
				for (FileAttachment a : attachments) {
					List<XMLObjectPair> attachmentXML = new ArrayList<XMLObjectPair>();
					attachmentsXML.add( new XMLObjectPair( "attachment", attachmentXML ) );
					attachmentXML.add( new XMLObjectPair( "id", Integer.valueOf( a.getID() ) ) );
					attachmentXML.add( new XMLObjectPair( "filename", a.getName() ) );
					// The download URI is built by concatenation: for attachment ID 7 it is the
					// host identifier followed by "/attachment.html?id=7&o=r".
					attachmentXML.add( new XMLObjectPair( "uri", host+"/attachment.html?id="+a.getID()+"&o=r" ) );
				}
			}
		}

		if ((subset&Applications) != 0) {
			List<InstalledApplication> installedApplications = o.getApplications();
			List<XMLObjectPair> applicationsXML = new ArrayList<XMLObjectPair>();
			objectXML.add( new XMLObjectPair( "applications", applicationsXML ) );
			// size is written before the items and equals the number of application elements that
			// follow.
			applicationsXML.add( new XMLObjectPair( "size", Integer.valueOf( installedApplications.size() ) ) );
			for (InstalledApplication a : installedApplications) {
				List<XMLObjectPair> applicationXML = new ArrayList<XMLObjectPair>();
				applicationsXML.add( new XMLObjectPair( "application", applicationXML ) );
				applicationXML.add( new XMLObjectPair( "application_name", a.getApplicationName() ) );
				applicationXML.add( new XMLObjectPair( "application_version", a.getApplicationVersion() ) );
				applicationXML.add( new XMLObjectPair( "identifier", a.getIdentifier() ) );
			}
		}

		if ((subset&Security) != 0) {
			List<XMLObjectPair> securityXML = new ArrayList<XMLObjectPair>();
			objectXML.add( new XMLObjectPair( "security", securityXML ) );
			securityXML.add( new XMLObjectPair( "data_protection", Boolean.valueOf( o.isDataProtected() ) ) );
			securityXML.add( new XMLObjectPair( "block_level_encryption_capable", Boolean.valueOf( o.isBlockLevelEncryptionCapable() ) ) );
			securityXML.add( new XMLObjectPair( "file_level_encryption_capable", Boolean.valueOf( o.isFileLevelEncryptionCapable() ) ) );
			securityXML.add( new XMLObjectPair( "passcode_present", Boolean.valueOf( o.isPasscodePresent() ) ) );
			securityXML.add( new XMLObjectPair( "passcode_compliant", Boolean.valueOf( o.isPasscodeIsCompliant() ) ) );
			securityXML.add( new XMLObjectPair( "passcode_compliant_with_profile", Boolean.valueOf( o.isPasscodeIsCompliantWithProfile() ) ) );
			// hardware_encryption is the integer that checkRequiredFields sets: 1 for block level,
			// 2 for file level, 3 for both.
			securityXML.add( new XMLObjectPair( "hardware_encryption", Integer.valueOf( o.getHardwareEncryptionCapabilities() ) ) );
			securityXML.add( new XMLObjectPair( "activation_lock_enabled", Boolean.valueOf( o.isActivationLockEnabled() ) ) );
			// jailbreak_detected holds the display text of the system integrity value rather than
			// a boolean.
			securityXML.add( new XMLObjectPair( "jailbreak_detected", o.getSystemIntegrity().getDisplayValue() ) );
		}

		if ((subset&Network) != 0) {
			List<XMLObjectPair> networkXML = new ArrayList<XMLObjectPair>();
			objectXML.add( new XMLObjectPair( "network", networkXML ) );
			networkXML.add( new XMLObjectPair( "home_carrier_network", o.getCarrier() ) );
			// Cellular technology and voice roaming come from display getters, so they are
			// rendered text rather than raw values.
			networkXML.add( new XMLObjectPair( "cellular_technology", o.getCellularTechnologyDisplay() ) );
			networkXML.add( new XMLObjectPair( "voice_roaming_enabled", o.getVoiceRoamingEnabledDisplay() ) );
			networkXML.add( new XMLObjectPair( "imei", o.getImei() ) );
			networkXML.add( new XMLObjectPair( "iccid", o.getIccid() ) );
			networkXML.add( new XMLObjectPair( "meid", o.getMeid() ) );
			networkXML.add( new XMLObjectPair( "current_carrier_network", o.getNetwork() ) );
			networkXML.add( new XMLObjectPair( "carrier_settings_version", o.getCarrierSettingsVersion() ) );
			networkXML.add( new XMLObjectPair( "current_mobile_country_code", o.getCurrentMobileCountryCode() ) );
			networkXML.add( new XMLObjectPair( "current_mobile_network_code", o.getCurrentMobileNetworkCode() ) );
			networkXML.add( new XMLObjectPair( "home_mobile_country_code", o.getHomeMobileCountryCode() ) );
			networkXML.add( new XMLObjectPair( "home_mobile_network_code", o.getHomeMobileNetworkCode() ) );
			networkXML.add( new XMLObjectPair( "data_roaming_enabled", Boolean.valueOf( o.isDataRoamingEnabled() ) ) );
			networkXML.add( new XMLObjectPair( "roaming", Boolean.valueOf( o.isRoaming() ) ) );
			// The phone number also appears in the general section; both read getPhoneNumber.
			networkXML.add( new XMLObjectPair( "phone_number", o.getPhoneNumber() ) );
        }

		if ((subset&Certificates) != 0) {
			// Certificates, configuration profiles and provisioning profiles follow the same
			// pattern: a size entry with the list length, then one child element per item.
			List<MobileDeviceInstalledCertificate> certificates = o.getCertificates();
			List<XMLObjectPair> certificatesXML = new ArrayList<XMLObjectPair>();
			objectXML.add( new XMLObjectPair( "certificates", certificatesXML ) );
			certificatesXML.add( new XMLObjectPair( "size", Integer.valueOf( certificates.size() ) ) );
			for (MobileDeviceInstalledCertificate cert : certificates) {
				List<XMLObjectPair> certificateXML = new ArrayList<XMLObjectPair>();
				certificatesXML.add( new XMLObjectPair( "certificate", certificateXML ) );
				certificateXML.add( new XMLObjectPair( "common_name", cert.getCommonName() ) );
				certificateXML.add( new XMLObjectPair( "identity", Boolean.valueOf( cert.isIdentity() ) ) );
			}
		}

		if ((subset&ConfigurationProfiles) != 0) {
			List<MobileDeviceInstalledProfile> profiles = o.getInstalledConfigurationProfiles();
			List<XMLObjectPair> configurationProfilesXML = new ArrayList<XMLObjectPair>();
			objectXML.add( new XMLObjectPair( "configuration_profiles", configurationProfilesXML ) );
			configurationProfilesXML.add( new XMLObjectPair( "size", Integer.valueOf( profiles.size() ) ) );
			for (MobileDeviceInstalledProfile p : profiles) {
				List<XMLObjectPair> configurationProfileXML = new ArrayList<XMLObjectPair>();
				configurationProfilesXML.add( new XMLObjectPair( "configuration_profile", configurationProfileXML ) );
				configurationProfileXML.add( new XMLObjectPair( "display_name", p.getDisplayName() ) );
				configurationProfileXML.add( new XMLObjectPair( "version", p.getVersion() ) );
				configurationProfileXML.add( new XMLObjectPair( "identifier", p.getIdentifier() ) );
				configurationProfileXML.add( new XMLObjectPair( "uuid", p.getUuid() ) );
	        }
		}

		if ((subset&ProvisioningProfiles) != 0) {
			List<MobileDeviceInstalledProvisioningProfile> provisioningProfiles = o.getProvisioningProfiles();
			List<XMLObjectPair> provisioningProfilesXML = new ArrayList<XMLObjectPair>();
			objectXML.add( new XMLObjectPair( "provisioning_profiles", provisioningProfilesXML ) );
			provisioningProfilesXML.add( new XMLObjectPair( "size", Integer.valueOf( provisioningProfiles.size() ) ) );
			for (MobileDeviceInstalledProvisioningProfile p : provisioningProfiles) {
				List<XMLObjectPair> provisioningProfileXML = new ArrayList<XMLObjectPair>();
				provisioningProfilesXML.add( new XMLObjectPair( "provisioning_profile", provisioningProfileXML ) );
				provisioningProfileXML.add( new XMLObjectPair( "display_name", p.getDisplayName() ) );
				// Each provisioning profile expiration date is given as a date display, epoch
				// milliseconds and UTC text.
				provisioningProfileXML.add( new XMLObjectPair( "expiration_date", APIUtils.getLegacyDateDisplay(p.getExpirationDate(),null) ) );
				provisioningProfileXML.add( new XMLObjectPair( "expiration_date_epoch", Long.valueOf( p.getExpirationDate().getTimeInMillis() ) ) );
				provisioningProfileXML.add( new XMLObjectPair( "expiration_date_utc", APIUtils.getUTCDateTimeDisplay(p.getExpirationDate(),null) ) );
				provisioningProfileXML.add( new XMLObjectPair( "uuid", p.getProfileUUID() ) );
	        }
		}

		if ((subset&MobileDeviceGroups) != 0) {
			// Groups are fetched from MobileDeviceGroupHelper by device ID rather than read from
			// the device object, so this section performs its own lookup.
			List<MobileDeviceGroup> groups = MobileDeviceGroupHelper.getMobileDeviceGroupsByMobileDeviceID( o.getID() );
			List<XMLObjectPair> mobileDeviceGroupsXML = new ArrayList<XMLObjectPair>();
			objectXML.add( new XMLObjectPair( "mobile_device_groups", mobileDeviceGroupsXML ) );
			mobileDeviceGroupsXML.add( new XMLObjectPair( "size", Integer.valueOf( groups.size() ) ) );
			for (MobileDeviceGroup g : groups) {
				List<XMLObjectPair> mobileDeviceGroupXML = new ArrayList<XMLObjectPair>();
				mobileDeviceGroupsXML.add( new XMLObjectPair( "mobile_device_group", mobileDeviceGroupXML ) );
				mobileDeviceGroupXML.add( new XMLObjectPair( "id", Integer.valueOf( g.getID() ) ) );
				mobileDeviceGroupXML.add( new XMLObjectPair( "name", g.getName() ) );
	        }
		}

		// Unlike the other list sections, extension attributes carry no size element.
		if ((subset&ExtensionAttributes) != 0) {
			List<XMLObjectPair> extensionAttributesXML = new ArrayList<XMLObjectPair>();
			objectXML.add( new XMLObjectPair( "extension_attributes", extensionAttributesXML ) );

			List<MobileDeviceExtensionAttribute> attributes = o.getExtensionAttributes();
			for(MobileDeviceExtensionAttribute attribute: attributes) {
				List<XMLObjectPair> attributeXML = new ArrayList<XMLObjectPair>();
				extensionAttributesXML.add( new XMLObjectPair( "extension_attribute", attributeXML ) );
				attributeXML.add( new XMLObjectPair("id", Integer.valueOf(attribute.getID()) ) );
				attributeXML.add( new XMLObjectPair("name", attribute.getName() ) );
				attributeXML.add( new XMLObjectPair("type", attribute.getDataTypeOption() ) );
				// value is the value reported on the client, and type is the attribute's data type
				// option.
				attributeXML.add( new XMLObjectPair("value", attribute.getValueOnClient() ) );
			}
		}

		return objectXML;
	}

	/**
	 * Renders device lists in one of four modes chosen by URI variables: a match search, an index
	 * range when subset is given, the basic summary, or the default summary. Each mode that
	 * produces output starts with a self-referencing mobile_devices entry followed by size. A
	 * subset variable without both range variables, or with fruit present, returns an empty list.
	 */
	@Override
	protected List<XMLObjectPair> mapObjectsToXMLList( Map<String, Object> uriVariables ) {
		List<XMLObjectPair> objectListXML = new ArrayList<XMLObjectPair>();

		if (uriVariables.containsKey("match")) {
            // The match text is URL-decoded and trimmed; if decoding throws, the raw value is kept
            // untrimmed and the search proceeds with it.
            String match = (String)uriVariables.get("match");
            try {
	            match = URLDecoder.decode(match,"UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
			} catch (IllegalArgumentException e) { }
			// The fully qualified name is needed because StringUtils already refers to the
			// commons-lang class in this file; this project helper splits the match text into
			// terms using ',' as the separator.
			List<String> searchTerms = com.pelreren.jss.utils.StringUtils.getSearchTerms(match, ',');
			Site checkSite = null;
			// Only the first entry of currentObjectSites restricts the search; when there are
			// none, checkSite stays null.
			if ( currentObjectSites != null && currentObjectSites.size() > 0 ) {
				checkSite = currentObjectSites.get(0);
            }
			List<MobileDevice> matchingDevices = MobileDeviceHelper.getDefaultInstance().getMobileDevicesBySimpleSearch(checkSite, searchTerms);

			objectListXML.add( new XMLObjectPair( "mobile_devices", objectListXML ) );
			// Both the count and the loop are given the requesting user, and the loop walks a
			// SiteIterable over the matches rather than the raw list.
			objectListXML.add( new XMLObjectPair( "size", Integer.valueOf( APIUtils.objectCount(matchingDevices, user) ) ) );

			for (MobileDevice o : new SiteIterable<MobileDevice>(matchingDevices, user)) {
				List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
				objectListXML.add( new XMLObjectPair( "mobile_device", objectXML ) );
				objectXML.add( new XMLObjectPair( "id", Integer.valueOf( o.getID() ) ) );
				objectXML.add( new XMLObjectPair( "name", o.getName() ) );
				objectXML.add( new XMLObjectPair( "udid", o.getUDID() ) );
				objectXML.add( new XMLObjectPair( "serial_number", o.getSerialNumber() ) );
				// This mode lists both mac_address and wifi_mac_address, plus location details
				// under username, realname, email, room, position and the building and department
				// names.
				objectXML.add( new XMLObjectPair( "mac_address", o.getMacAddress() ) );
				objectXML.add( new XMLObjectPair( "wifi_mac_address", o.getWifiMacAddress() ) );
				objectXML.add( new XMLObjectPair( "username", o.getLocationInformation().getUsername()) );
				objectXML.add( new XMLObjectPair( "realname", o.getLocationInformation().getRealname() ));
				objectXML.add( new XMLObjectPair( "email", o.getLocationInformation().getEmail() ) );
				objectXML.add( new XMLObjectPair( "room", o.getLocationInformation().getRoom()) );
				objectXML.add( new XMLObjectPair( "position", o.getLocationInformation().getPosition() ) );
				objectXML.add( new XMLObjectPair( "building_name", o.getLocationInformation().getBuilding().getName() ) ) ;
				objectXML.add( new XMLObjectPair( "department_name", o.getLocationInformation().getDepartment().getName() ) );
			}

		} else {
			if (uriVariables.containsKey("subset")) {
				// Range mode needs both beginning_range and end_range and no fruit variable;
				// end_range is used as a count of entries, not as an end index.
				if (!uriVariables.containsKey("fruit") && uriVariables.containsKey("beginning_range") && uriVariables.containsKey("end_range")) {
					int first = 0;
					// Defaults are start 0 and count -1, meaning all. Parse failures are
					// swallowed; if only end_range fails, first keeps its parsed value and count
					// stays -1.
					int count = -1;
					try {
						first = Integer.parseInt((String)uriVariables.get("beginning_range"));
						count = Integer.parseInt((String)uriVariables.get("end_range"));
					} catch (Exception e) { }
					try {
						List<MobileDeviceShell> results = MobileDeviceHelper.getMobileDevices();
						objectListXML.add( new XMLObjectPair( "mobile_devices", objectListXML ) );
						// Clamping, traced with 10 devices: count -1 becomes 10; first 8 with
						// count 5 overshoots, so count becomes 10-8 = 2 and indexes 8 and 9 are
						// listed; first 12 gives 10-12 = -2, clamped to 0. A negative first is not
						// clamped and makes results.get throw, which the catch below logs,
						// returning what was built so far.
						count = count == -1 ? results.size() : count;
						count = first + count > results.size() ? results.size()-first : count;
						count = count >= 0 ? count : 0;
						// size is the clamped window length, counted before the site filter below,
						// so it can exceed the number of mobile_device entries actually written.
						objectListXML.add( new XMLObjectPair( "size", Integer.valueOf( count ) ) );
						for (int i = 0; i < count; i++) {
							MobileDeviceShell o = results.get(first+i);
							// In site-aware mode a user without full access sees only devices
							// assigned to their current site; skipped devices still use up
							// positions in the window.
							if (SiteHelper.isSiteAware() && user.getAccessLevel() != Account.FULL_ACCESS) {
								Site site = SiteHelper.getSiteForObject(o);
								if ( !site.isAssigned() || user.getCurrentSiteID() != site.getID() ) {
									continue;
								}
							}
							List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
							objectListXML.add( new XMLObjectPair( "mobile_device", objectXML ) );
							objectXML.add( new XMLObjectPair( "id", Integer.valueOf( o.getID() ) ) );
							objectXML.add( new XMLObjectPair( "name", o.getName() ) );
						}
					} catch (Exception e) { jamfLog.debug( "Exception in mobile device mapXMLObjectsToList" + e, e ); }
				}
            }  else if (uriVariables.containsKey("basic")) {
                // The basic summary adds identifiers, management flags, model fields and the two
                // last inventory values; its phone_number comes from the location information, not
                // the device phone number used in the detail view.
                try {
                    // Each summary mode fetches every device through the static
                    // MobileDeviceHelper.getMobileDevices and then filters per user through
                    // SiteIterable.
                    List<MobileDeviceShell> results = MobileDeviceHelper.getMobileDevices();
                    objectListXML.add( new XMLObjectPair( "mobile_devices", objectListXML ) );
                    objectListXML.add( new XMLObjectPair( "size", Integer.valueOf( APIUtils.objectCount(results, user) ) ) );
                    for (MobileDeviceShell o : new SiteIterable<MobileDeviceShell>(results, user)) {
                    	List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                        objectListXML.add( new XMLObjectPair( "mobile_device", objectXML ) );
                        objectXML.add( new XMLObjectPair( "id", Integer.valueOf( o.getID() ) ) );
                        objectXML.add( new XMLObjectPair( "name", o.getName() ) );
                        objectXML.add( new XMLObjectPair( "device_name", o.getName() ) );
                        objectXML.add( new XMLObjectPair( "udid", o.getUDID() ) );
                        objectXML.add( new XMLObjectPair( "serial_number", o.getSerialNumber() ) );
                        objectXML.add( new XMLObjectPair( "phone_number", o.getLocationInformation().getPhone() ) );
                        objectXML.add( new XMLObjectPair( "wifi_mac_address", o.getWifiMacAddress() ) );
                        objectXML.add( new XMLObjectPair( "managed", Boolean.valueOf( o.isManaged() ) ) );
                        objectXML.add( new XMLObjectPair( "supervised", Boolean.valueOf( o.isSupervised() ) ) );
                        objectXML.add( new XMLObjectPair( "model", getModelDisplay( o.getModel(), o.getModelIdentifier() ) ) );
                        objectXML.add( new XMLObjectPair( "model_identifier", o.getModelIdentifier() ) );
                        objectXML.add( new XMLObjectPair( "modelDisplay", getModelDisplay( o.getModel(), o.getModelIdentifier() ), new Pair<XMLObjectPair.XMLAttribute, String>( XMLObjectPair.XMLAttribute.DEPRECATED, "9.4" ) ) );
						objectXML.add( new XMLObjectPair( "model_display", getModelDisplay( o.getModel(), o.getModelIdentifier() ) ) );
                        objectXML.add( new XMLObjectPair( "username", o.getLocationInformation().getUsername() ) );
                        objectXML.add( new XMLObjectPair( "last_inventory_update_utc", APIUtils.getUTCDateTimeDisplay(o.getLastReportDate(), null) ) );
                        objectXML.add( new XMLObjectPair( "last_inventory_update_epoch", Long.valueOf( o.getLastReportDate().getTimeInMillis() ) ) );
                    }
                } catch (Exception e) {
                    jamfLog.debug( "Exception in mobile device mapXMLObjectsToList" + e, e );
                }
            } else {
				// Default summary: the same fields as the basic summary without the two last
				// inventory update values.
				try {
					List<MobileDeviceShell> results = MobileDeviceHelper.getMobileDevices();
					objectListXML.add( new XMLObjectPair( "mobile_devices", objectListXML ) );
					objectListXML.add( new XMLObjectPair( "size", Integer.valueOf( APIUtils.objectCount(results, user) ) ) );
					for (MobileDeviceShell o : new SiteIterable<MobileDeviceShell>(results, user)) {
						List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
						objectListXML.add( new XMLObjectPair( "mobile_device", objectXML ) );
						objectXML.add( new XMLObjectPair( "id", Integer.valueOf( o.getID() ) ) );
						objectXML.add( new XMLObjectPair( "name", o.getName() ) );
						objectXML.add( new XMLObjectPair( "device_name", o.getName() ) );
						objectXML.add( new XMLObjectPair( "udid", o.getUDID() ) );
						objectXML.add( new XMLObjectPair( "serial_number", o.getSerialNumber() ) );
						objectXML.add( new XMLObjectPair( "phone_number", o.getLocationInformation().getPhone() ) );
						objectXML.add( new XMLObjectPair( "wifi_mac_address", o.getWifiMacAddress() ) );
						objectXML.add( new XMLObjectPair( "managed", Boolean.valueOf( o.isManaged() ) ) );
						objectXML.add( new XMLObjectPair( "supervised", Boolean.valueOf( o.isSupervised() ) ) );
                        objectXML.add( new XMLObjectPair( "model", getModelDisplay( o.getModel(), o.getModelIdentifier() ) ) );
                        objectXML.add( new XMLObjectPair( "model_identifier", o.getModelIdentifier() ) );
                        objectXML.add( new XMLObjectPair( "modelDisplay", getModelDisplay( o.getModel(), o.getModelIdentifier() ), new Pair<XMLObjectPair.XMLAttribute, String>( XMLObjectPair.XMLAttribute.DEPRECATED, "9.4" ) ) );
						objectXML.add( new XMLObjectPair( "model_display", getModelDisplay( o.getModel(), o.getModelIdentifier() ) ) );
						objectXML.add( new XMLObjectPair( "username", o.getLocationInformation().getUsername() ) );
					}
				} catch (Exception e) {
					jamfLog.debug( "Exception in mobile device mapXMLObjectsToList" + e, e );
				}
			}
		}

		return objectListXML;
	}

	/**
	 * Converts the request body into the pair tree consumed by createObject and updateObject by
	 * parsing the root element's direct children.
	 */
	@Override
	protected List<XMLObjectPair> mapXMLToObject( Element root ) {
		List<XMLObjectPair> elements = parse_mobile_device(root.getChildNodes());
		return elements;
	}

	/**
	 * Walks the root's children, skipping the whitespace text nodes named #text, and dispatches
	 * each known section to its parser, which returns a nested list. Any other element becomes a
	 * leaf: an empty element maps to "", one with a single child maps to that child's trimmed
	 * text, and one with more children is dropped silently. The command element keeps the trimmed
	 * text of its first child.
	 */
	protected List<XMLObjectPair> parse_mobile_device(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i< nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
				String nodeName = n.getNodeName();
			if ( !"#text".equals(nodeName)) {
				if ("command".equals(nodeName)) {
					// command is read from item(0) of its children, so the element must contain
					// text; updateObject looks for an entry with this name to divert the request
					// into qMdCommand.
					arguments.add(new XMLObjectPair( nodeName, x.item(0).getTextContent().trim() ));
				} else if ("general".equals(nodeName)) {
					arguments.add(new XMLObjectPair( nodeName, parse_general(x) ) );
				} else if ("android".equals(nodeName)) {
					arguments.add(new XMLObjectPair( nodeName, parse_android(x) ) );
				} else if ("location".equals(nodeName)) {
					arguments.add(new XMLObjectPair( nodeName, parse_location(x) ) );
				} else if ("purchasing".equals(nodeName)) {
					arguments.add(new XMLObjectPair( nodeName, parse_purchasing(x) ) );
				} else if ("applications".equals(nodeName)) {
					arguments.add(new XMLObjectPair( nodeName, parse_applications(x) ) );
				} else if ("security".equals(nodeName)) {
					arguments.add(new XMLObjectPair( nodeName, parse_security(x) ) );
				} else if ("network".equals(nodeName)) {
					arguments.add(new XMLObjectPair( nodeName, parse_network(x) ) );
				} else if ("certificates".equals(nodeName)) {
					arguments.add(new XMLObjectPair( nodeName, parse_certificates(x) ) );
				} else if ("configuration_profiles".equals(nodeName)) {
					arguments.add(new XMLObjectPair( nodeName, parse_configuration_profiles(x) ) );
				} else if ("provisioning_profiles".equals(nodeName)) {
					arguments.add(new XMLObjectPair( nodeName, parse_provisioning_profiles(x) ) );
				} else if ("mobile_device_groups".equals(nodeName)) {
					arguments.add(new XMLObjectPair( nodeName, parse_mobile_device_groups(x) ) );
				} else if ("extension_attributes".equals(nodeName)) {
					arguments.add(new XMLObjectPair( nodeName, parse_extension_attributes(x) ) );
				} else {
					// The child count decides the leaf case: <name> iPad </name> has one text
					// child and yields ("name", "iPad"), and <name/> yields ("name", ""). Only
					// #text nodes are skipped, so a comment node among the children counts toward
					// the length.
					if ( x.getLength() == 0 ) {
						arguments.add( new XMLObjectPair( nodeName, "" ) );
					} else if ( x.getLength() == 1 ) {
						arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
					}
				}
			}
		}

		return arguments;
	}

	/**
	 * Parses the general section with the same leaf rule, except that site is parsed by
	 * APIScopeSiteUtils.parse_site and computer is parsed into its own nested list.
	 */
	protected List<XMLObjectPair> parse_general(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i< nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ( !"#text".equals(nodeName)) {
				if ("site".equals(nodeName)) {
					arguments.add(new XMLObjectPair( nodeName, new APIScopeSiteUtils().parse_site(x) ));
				} else if ("computer".equals(nodeName)) {
					arguments.add(new XMLObjectPair( nodeName, parse_computer(x) ));
				} else {
					if ( x.getLength() == 0 ) {
						arguments.add( new XMLObjectPair( nodeName, "" ) );
					} else if ( x.getLength() == 1 ) {
						arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
					}
				}
			}
		}

		return arguments;
	}

	/**
	 * Android fields are flat, so every element follows the leaf rule; createObject only checks
	 * that this list is non-empty when choosing an Android device.
	 */
	protected List<XMLObjectPair> parse_android(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i< nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ( !"#text".equals(nodeName)) {
				if ( x.getLength() == 0) {
					arguments.add( new XMLObjectPair( nodeName, "" ) );
				} else if ( x.getLength() == 1) {
					arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
				}
			}
		}

		return arguments;
	}

	/**
	 * The nested computer element is flat: each child such as id or name becomes a leaf pair.
	 */
	protected List<XMLObjectPair> parse_computer(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i< nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ( !"#text".equals(nodeName)) {
				if ( x.getLength() == 0) {
					arguments.add( new XMLObjectPair( nodeName, "" ) );
				} else if ( x.getLength() == 1) {
					arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
				}
			}
		}

		return arguments;
	}

	/**
	 * Location values are flat leaves; department and building arrive as names, matching how
	 * mapObjectToXML writes them.
	 */
	protected List<XMLObjectPair> parse_location(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i< nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ( !"#text".equals(nodeName)) {
				if ( x.getLength() == 0) {
					arguments.add( new XMLObjectPair( nodeName, "" ) );
				} else if ( x.getLength() == 1) {
					arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
				}
			}
		}

		return arguments;
	}

	/**
	 * Purchasing is flat apart from attachments, which is delegated so that each attachment stays
	 * grouped in its own list.
	 */
	protected List<XMLObjectPair> parse_purchasing(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i< nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ( !"#text".equals(nodeName)) {
				if (  "attachments".equals(nodeName)) {
					arguments.add(new XMLObjectPair( nodeName, parse_attachments(x) ));
				} else {
					if ( x.getLength() == 0 ) {
						arguments.add( new XMLObjectPair( nodeName, "" ) );
					} else if ( x.getLength() == 1 ) {
						arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
					}
				}
			}
		}

		return arguments;
	}

	/**
	 * Each attachment element becomes its own nested list; any other child falls back to the leaf
	 * rule.
	 */
	protected List<XMLObjectPair> parse_attachments(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i< nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ( !"#text".equals(nodeName)) {
				if ( "attachment".equals(nodeName) ) {
					arguments.add(new XMLObjectPair( nodeName, parse_attachment(x)) );
				} else {
					if ( x.getLength() == 0 ) {
						arguments.add( new XMLObjectPair( nodeName, "" ) );
					} else if ( x.getLength() == 1 ) {
						arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
					}
				}
			}
		}

		return arguments;
	}

	/**
	 * Fields of one attachment, such as id, filename and uri, become leaf pairs.
	 */
	protected List<XMLObjectPair> parse_attachment(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i< nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ( !"#text".equals(nodeName)) {
				if ( x.getLength() == 0) {
					arguments.add( new XMLObjectPair( nodeName, "" ) );
				} else if ( x.getLength() == 1) {
					arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
				}
			}
		}

		return arguments;
	}

	/**
	 * Each application element is grouped through parse_application; a size element, which
	 * mapObjectToXML writes, is kept here as an ordinary leaf.
	 */
	protected List<XMLObjectPair> parse_applications(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i< nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ( !"#text".equals(nodeName)) {
				if ( "application".equals(nodeName) ) {
					arguments.add(new XMLObjectPair( nodeName,  parse_application(x)));
				} else {
					if ( x.getLength() == 0) {
						arguments.add( new XMLObjectPair( nodeName, "" ) );
					} else if ( x.getLength() == 1) {
						arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
					}
				}
			}
		}

		return arguments;
	}

	/**
	 * Leaf pairs for one application, for example application_name, application_version and
	 * identifier.
	 */
	protected List<XMLObjectPair> parse_application(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i< nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ( !"#text".equals(nodeName)) {
				if ( x.getLength() == 0) {
					arguments.add( new XMLObjectPair( nodeName, "" ) );
				} else if ( x.getLength() == 1) {
					arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
				}
			}
		}

		return arguments;
	}

	/**
	 * Accepts both extension_attribute and attribute as the per-item name. A size element with
	 * text is dropped, while an empty one still yields ("size", "").
	 */
	protected List<XMLObjectPair> parse_extension_attributes(NodeList nl){
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i< nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ( !"#text".equals(nodeName)) {
				if ( "extension_attribute".equals(nodeName) || "attribute".equals(nodeName)) {
					arguments.add(new XMLObjectPair( nodeName, parse_attribute(x)));
				} else {
					if ( x.getLength() == 0) {
						arguments.add( new XMLObjectPair( nodeName, "" ) );
					} else if ( !"size".equals(nodeName) && x.getLength() == 1) {
						arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
					}
				}
			}
		}

		return arguments;
	}

	/**
	 * Leaf pairs for one attribute, such as id, name, type and value.
	 */
	protected List<XMLObjectPair> parse_attribute(NodeList nl){
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i< nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ( !"#text".equals(nodeName)) {
				if ( x.getLength() == 0) {
					arguments.add( new XMLObjectPair( nodeName, "" ) );
				} else if ( x.getLength() == 1) {
					arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
				}
			}
		}

		return arguments;
	}

	/**
	 * Security values are flat leaves.
	 */
	protected List<XMLObjectPair> parse_security(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i< nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ( !"#text".equals(nodeName)) {
				if ( x.getLength() == 0) {
					arguments.add( new XMLObjectPair( nodeName, "" ) );
				} else if ( x.getLength() == 1) {
					arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
				}
			}
		}

		return arguments;
	}

	/**
	 * Network values are flat leaves.
	 */
	protected List<XMLObjectPair> parse_network(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i< nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ( !"#text".equals(nodeName)) {
				if ( x.getLength() == 0) {
					arguments.add( new XMLObjectPair( nodeName, "" ) );
				} else if ( x.getLength() == 1) {
					arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
				}
			}
		}

		return arguments;
	}

	/**
	 * As in the extension attribute parser, a size element with text is discarded, so the count
	 * written by mapObjectToXML does not come back as a field.
	 */
	protected List<XMLObjectPair> parse_certificates(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i< nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ( !"#text".equals(nodeName)) {
				if ( "certificate".equals(nodeName) ) {
					arguments.add(new XMLObjectPair( nodeName, parse_certificate(x)) );
				} else {
					if ( x.getLength() == 0) {
						arguments.add( new XMLObjectPair( nodeName, "" ) );
					} else if ( !"size".equals(nodeName) && x.getLength() == 1) {
						arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
					}
				}
			}
		}

		return arguments;
	}

	/**
	 * Leaf pairs for one certificate, for example common_name and identity.
	 */
	protected List<XMLObjectPair> parse_certificate(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i< nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ( !"#text".equals(nodeName)) {
				if ( x.getLength() == 0) {
					arguments.add( new XMLObjectPair( nodeName, "" ) );
				} else if ( x.getLength() == 1) {
					arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
				}
			}
		}

		return arguments;
	}

	/**
	 * Same size-dropping rule; each configuration_profile is grouped into its own list.
	 */
	protected List<XMLObjectPair> parse_configuration_profiles(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i< nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ( !"#text".equals(nodeName)) {
				if ( "configuration_profile".equals(nodeName) ) {
					arguments.add(new XMLObjectPair( nodeName, parse_configuration_profile(x)) );
				} else {
					if ( x.getLength() == 0) {
						arguments.add( new XMLObjectPair( nodeName, "" ) );
					} else if ( !"size".equals(nodeName) && x.getLength() == 1) {
						arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
					}
				}
			}
		}

		return arguments;
	}

	/**
	 * Leaf pairs for one installed profile: display_name, version, identifier and uuid.
	 */
	protected List<XMLObjectPair> parse_configuration_profile(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i< nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ( !"#text".equals(nodeName)) {
				if ( x.getLength() == 0) {
					arguments.add( new XMLObjectPair( nodeName, "" ) );
				} else if ( x.getLength() == 1) {
					arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
				}
			}
		}

		return arguments;
	}

	/**
	 * Same size-dropping rule; each provisioning_profile is grouped into its own list.
	 */
	protected List<XMLObjectPair> parse_provisioning_profiles(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i< nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ( !"#text".equals(nodeName)) {
				if ( "provisioning_profile".equals(nodeName) ) {
					arguments.add(new XMLObjectPair( nodeName, parse_provisioning_profile(x)) );
				} else {
					if ( x.getLength() == 0) {
						arguments.add( new XMLObjectPair( nodeName, "" ) );
					} else if ( !"size".equals(nodeName) && x.getLength() == 1) {
						arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
					}
				}
			}
		}

		return arguments;
	}

	/**
	 * Leaf pairs for one provisioning profile, including its expiration date fields.
	 */
	protected List<XMLObjectPair> parse_provisioning_profile(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i< nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ( !"#text".equals(nodeName)) {
				if ( x.getLength() == 0) {
					arguments.add( new XMLObjectPair( nodeName, "" ) );
				} else if ( x.getLength() == 1) {
					arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
				}
			}
		}

		return arguments;
	}

	/**
	 * Here size is not filtered, so a size element with text becomes an ordinary leaf pair next to
	 * the groups.
	 */
	protected List<XMLObjectPair> parse_mobile_device_groups(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i< nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ( !"#text".equals(nodeName)) {
				if ( "mobile_device_group".equals(nodeName) ) {
					arguments.add(new XMLObjectPair( nodeName, parse_mobile_device_group(x)) );
				} else {
					if ( x.getLength() == 0) {
						arguments.add( new XMLObjectPair( nodeName, "" ) );
					} else if ( x.getLength() == 1) {
						arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
					}
				}
			}
		}

		return arguments;
	}

	/**
	 * Leaf pairs for one group, such as id and name.
	 */
	protected List<XMLObjectPair> parse_mobile_device_group(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i< nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ( !"#text".equals(nodeName)) {
				if ( x.getLength() == 0) {
					arguments.add( new XMLObjectPair( nodeName, "" ) );
				} else if ( x.getLength() == 1) {
					arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
				}
			}
		}

		return arguments;
	}

	/**
	 * Chooses the device class from the definition, applies every field with set_mobile_device,
	 * then checks privilege and required fields. The returned status starts successful and is
	 * downgraded with a message on the first failure; the device is built and populated even when
	 * the user lacks the privilege.
	 */
	@Override
	protected CRUDStatus<MobileDevice> createObject( List<XMLObjectPair> elements )	{
		// getObjectDefinition narrows the parsed elements to the section list scanned below and
		// later passed to set_mobile_device.
		List<XMLObjectPair> definition = getObjectDefinition(elements);

		MobileDevice mobileDevice = null;
		// Sections are scanned in order and a later match replaces an earlier one: a general
		// model_identifier picks a type through MobileDeviceTypes.findByModelId, and a non-empty
		// android section switches to an Android device. With neither, an iOS device is created.
		for ( XMLObjectPair element : definition ) {
			if ( "general".equals( element.getFirst() ) ) {
				for ( XMLObjectPair general : (List<XMLObjectPair>)element.getSecond() ) {
					if ( "model_identifier".equals( general.getFirst() ) ) {
						MobileDeviceTypes type = MobileDeviceTypes.findByModelId((String)general.getSecond());
						mobileDevice = MobileDeviceHelper.createDevice( type );
						// break ends only the inner scan of general fields, so the outer loop
						// still visits an android section that follows.
						break;
					}
				}
			} else if ( "android".equals( element.getFirst() ) ) {
				// An empty <android/> element parses to an empty list and does not switch the
				// class.
				if (!((List<XMLObjectPair>)element.getSecond()).isEmpty()) {
					mobileDevice = AndroidHelper.getInstance().createNewObject();
				}
			}
		}

		if (mobileDevice == null)
			mobileDevice = MobileIOSDeviceHelper.getInstance().createNewObject();

		// The status wraps the new device from the start, so even a failed status carries it.
		CRUDStatus<MobileDevice> status = new CRUDStatus<MobileDevice>(true,mobileDevice);
		// set_mobile_device returns a message on failure; a blank result means every field was
		// applied.
		String worked = mobileDevice.set_mobile_device(definition);

		if ( isPrivilegedForUser( request ) ) {
			// update_location_from_existing receives the device's current location; a non-null
			// result replaces it, and null leaves it as set.
			LocationInformation li = new APIScopeSiteUtils().update_location_from_existing( mobileDevice.getLocationInformation() );
			if ( li != null ) {
				mobileDevice.setLocationInformation( li );
			}
			if ( StringUtils.isBlank( worked ) ) {
				jamfLog.debug("CreateObject -- mobile device:"+status.getCrudObject());
				// Field validation and duplicate checks run only after set_mobile_device reported
				// no error.
				status = checkRequiredFields( status );
			} else {
				status.setSuccessful(false);
				status.setMessage( worked );
			}
		} else {
			status.setSuccessful(false);
			status.setMessage("Not authorized for a user " + request.getMethod().getName() );
		}

		return status;
	}

	/**
	 * Either runs a command or applies a regular update. The object returned by crudObject.getCopy
	 * is what gets edited and returned in the status, and a regular update follows the same
	 * privilege, location and checkRequiredFields steps as createObject.
	 */
	@Override
	protected CRUDStatus<MobileDevice> updateObject( MobileDevice crudObject, List<XMLObjectPair> elements ) {
		MobileDevice mobileDevice = crudObject.getCopy();
		// The status carries the copy, so a successful update hands back the edited object.
		CRUDStatus<MobileDevice> status = new CRUDStatus<MobileDevice>(true,mobileDevice);

		try {
			// Command probe: the first element's value is cast to a list and its first entry
			// tested for the name command. Any exception here, including a ClassCastException when
			// that value is a string, is swallowed and the request is handled as an ordinary
			// update.
			if (!elements.isEmpty()) {
				XMLObjectPair pair = elements.get(0);
				List<XMLObjectPair> possibleCommand = (List<XMLObjectPair>)pair.getSecond();
				if (!possibleCommand.isEmpty()) {
					String element = possibleCommand.get(0).getFirst();
					if ("command".equals(element)) {
						// The privilege check comes before qMdCommand, so an unauthorised request
						// queues nothing.
						if ( !isPrivilegedForUser( request ) ) {
							status.setSuccessful(false);
							status.setMessage("Not authorized for a user " + request.getMethod().getName() );
							return status;
						}
						String command = (String)possibleCommand.get(0).getSecond();
						jamfLog.debug("Mobile device command:"+command);
						boolean worked = qMdCommand(mobileDevice, command);

						// The status stays successful even when no command was issued; only the
						// message tells the outcome, such as "command:Unable to execute
						// command:Foo" for a name qMdCommand does not handle.
						status.setSuccessful(true);
						if (worked) {
							status.setMessage("command:" + command);
						} else {
							status.setMessage("command:Unable to execute command:" + command);
						}
						return status;
					}
				}
			}
		} catch (Exception e) {
			// Not a command; continue with a normal update
		}

		// Regular update path: fields are applied to the copy before the privilege check, in the
		// same order as createObject.
		String worked = mobileDevice.set_mobile_device(getObjectDefinition(elements));
		if ( isPrivilegedForUser( request ) ) {
			LocationInformation li = new APIScopeSiteUtils().update_location_from_existing( mobileDevice.getLocationInformation() );
			if ( li != null ) {
				mobileDevice.setLocationInformation( li );
			}
			if ( StringUtils.isBlank( worked ) ) {
				status = checkRequiredFields( status );
			} else {
				status.setSuccessful(false);
				status.setMessage( worked );
			}
		} else {
			status.setSuccessful(false);
			status.setMessage("Not authorized for a user " + request.getMethod().getName() );
		}

		return status;
	}

	/**
	 * Maps commandName with MDMCommand.fromString and acts on it. Most branches build a command
	 * through CommandFactory, always with MDMCapableType.iPhone; UpdateInventory calls the helper
	 * directly and BlankPush only sends a push. MarkAsUnmanaged deletes management information
	 * without setting issuedCommand, so it returns false and no push follows. When issuedCommand
	 * is true, any built command is inserted and then a check-in push is sent.
	 */
	private boolean qMdCommand(MobileDevice mobileDevice, String commandName) {
		boolean issuedCommand = false;
		MDMCommand command = MDMCommand.fromString(commandName);

		AbstractCommand mdmCommand = null;
		if (command == MDMCommand.DeviceLock) {
			// Device lock first builds a LockCommand with empty text arguments and passes it to a
			// CommandFactory overload that also takes the command type and device ID.
			AbstractCommand lockCommand = new LockCommand(MDMCapableType.iPhone,"","","");
			mdmCommand = CommandFactory.createCommand(MDMCapableType.iPhone, lockCommand, MDMCommand.DeviceLock, mobileDevice.getId(), 0);
			issuedCommand = true;
		} else if (command == MDMCommand.UpdateInventory) {
			// Inventory updates go through MobileDeviceHelper with the requesting user, so
			// mdmCommand stays null and insertion is skipped below.
			MobileDeviceHelper.requestInventoryUpdate(user, mobileDevice);
			issuedCommand = true;
		} else if (command == MDMCommand.EraseDevice) {
			mdmCommand = CommandFactory.createCommand(MDMCapableType.iPhone, MDMCommand.EraseDevice, mobileDevice.getId());
			issuedCommand = true;
		} else if (command == MDMCommand.UnmanageDevice) {
			mdmCommand = CommandFactory.createCommand(MDMCapableType.iPhone, MDMCommand.UnmanageDevice, mobileDevice.getId());
			issuedCommand = true;
		} else if (command == MDMCommand.MarkAsUnmanaged) {
			MobileDeviceHelper.getDefaultInstance().deleteManagementInformation(mobileDevice, false);
		} else if (command == MDMCommand.ClearPasscode) {
			mdmCommand = CommandFactory.createCommand(MDMCapableType.iPhone, MDMCommand.ClearPasscode, mobileDevice.getId());
			issuedCommand = true;
		} else if (command.getCommandName().startsWith(MDMCommand.Settings.getCommandName())) {
			mdmCommand = CommandFactory.createCommand(MDMCapableType.iPhone, command, mobileDevice.getId());
			issuedCommand = true;
		} else if (command == MDMCommand.RequestMirroring) {
			mdmCommand = CommandFactory.createCommand(MDMCapableType.iPhone, MDMCommand.RequestMirroring, mobileDevice.getId());
			issuedCommand = true;
		} else if (command == MDMCommand.StopMirroring) {
			mdmCommand = CommandFactory.createCommand(MDMCapableType.iPhone, MDMCommand.StopMirroring, mobileDevice.getId());
			issuedCommand = true;
		} else if (command == MDMCommand.BlankPush || "blank".equalsIgnoreCase(commandName)) {
			command = MDMCommand.BlankPush;
			issuedCommand = true;
		} else if (command == MDMCommand.ClearRestrictionsPassword) {
			mdmCommand = CommandFactory.createCommand(MDMCapableType.iPhone, MDMCommand.ClearRestrictionsPassword, mobileDevice.getId());
			issuedCommand = true;
		}

		if(issuedCommand) {
			// A null mdmCommand counts as success, so inventory updates and blank pushes still
			// trigger the push. The push is skipped when insertion failed; when
			// MdmApnsConnectionHelper reports failure, a warning is logged and
			// PushNotificationUtility is tried with true as its second argument.
			boolean commandSuccess = mdmCommand == null ? true : CommandFactory.insertCommand(mdmCommand, user);
			jamfLog.debug("Sending command from API: " + command.getCommandName() + " to device: " + mobileDevice.getName());
			if(commandSuccess && !MdmApnsConnectionHelper.sendCheckInNotification(mobileDevice))
			{
				jamfLog.warn("Failed to send APNS check in notification");
				PushNotificationUtility.sendCheckInNotification(mobileDevice, true);
			}
		}

		// The returned flag reflects whether a command was recognised and issued, not whether
		// insertion or the push succeeded.
		jamfLog.debug("md command: " + command.getCommandName() + " for device id: " + mobileDevice.getId() + " worked: " + issuedCommand);
		return issuedCommand;
	}

	/**
	 * Validates a populated device in a fixed order and returns at the first failure with its
	 * message: name, UDID and serial number must be non-blank, then UDID, serial number and any
	 * wifi or bluetooth MAC must not belong to a device with a different ID, and bluetooth must
	 * differ from wifi. When all pass, the hardware encryption value is derived from the two
	 * capability flags.
	 */
	private CRUDStatus<MobileDevice> checkRequiredFields(CRUDStatus<MobileDevice> status) {
		MobileDevice mobileDevice = status.getCrudObject();

		// Name is required
		if ( StringUtils.isBlank( mobileDevice.getName() ) ) {
			status.setSuccessful( false );
			status.setMessage("Mobile device name is required");
			return status;
		}

		// Check UDID
		if (StringUtils.isBlank(mobileDevice.getUdid())) {
			status.setSuccessful(false);
			status.setMessage("Mobile device UDID is required");
			return status;
		}

		// Check serialNumber
		if (StringUtils.isBlank(mobileDevice.getSerialNumber())) {
			status.setSuccessful(false);
			status.setMessage("Mobile device serial number is required");
			return status;
		}

		MobileDeviceShell check = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByName(mobileDevice.getName());

		// Check UDID
		check = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByUDID(mobileDevice.getUDID());
		// A match with the same ID is the device being updated and passes; a match with any other
		// ID is treated as a conflict.
		if (check != null && check.getID() != mobileDevice.getID()) {
			status.setSuccessful(false);
			status.setMessage("Duplicate UDID");
			return status;
		}

		// Check serialNumber
		check = MobileDeviceHelper.getDefaultInstance().getMobileDeviceBySerialNumber(mobileDevice.getSerialNumber());
		if (check != null && check.getID() != mobileDevice.getID()) {
			status.setSuccessful(false);
			status.setMessage("Duplicate serial number");
			return status;
		}

		// Check wifiMacAddress
		if (StringUtils.isNotBlank( mobileDevice.getWifiMacAddress() ) ) {
			// MAC checks run only for non-blank addresses, so devices without a wifi or bluetooth
			// address never clash on them.
			check = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByMACAddress(mobileDevice.getWifiMacAddress());
			if (check != null && check.getID() != mobileDevice.getID()) {
				status.setSuccessful(false);
				status.setMessage("Duplicate wifi address");
				return status;
			}
		}

		// Check bluetoothMacAddress
		if ( StringUtils.isNotBlank( mobileDevice.getBluetoothMacAddress() )) {
			check = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByMACAddress(mobileDevice.getBluetoothMacAddress());
			if (check != null && check.getID() != mobileDevice.getID()) {
				status.setSuccessful(false);
				status.setMessage("Duplicate wifi address");
				return status;
			}
			// A bluetooth address equal to the device's own wifi address is also rejected;
			// String.equals makes this comparison case-sensitive.
			if (mobileDevice.getBluetoothMacAddress().equals(mobileDevice.getWifiMacAddress())) {
				status.setSuccessful(false);
				status.setMessage("Duplicate wifi address");
				return status;
			}
		}

		// Traced: block true and file false gives 1; both true gives 3. If neither flag is set,
		// setHardwareEncryptionCapabilities is not called and the existing value stays.
		boolean block = mobileDevice.isBlockLevelEncryptionCapable();
		boolean file = mobileDevice.isFileLevelEncryptionCapable();

		// Bit set: 1 = block level, 2 = file level, 3 = both
		if ( block && file ) {
			mobileDevice.setHardwareEncryptionCapabilities(3);
		} else if ( block ) {
			mobileDevice.setHardwareEncryptionCapabilities(1);
		} else if ( file ) {
			mobileDevice.setHardwareEncryptionCapabilities(2);
		}
		return status;
	}

	/**
	 * Returns the model text used by the list and detail views: identifier "Android" always yields
	 * "Android"; otherwise a blank model is replaced by MobileDeviceHelper's display name for the
	 * identifier, and a non-blank model is returned as stored.
	 */
	String getModelDisplay( String model, String modelIdentifier ) {
		if ("Android".equals(modelIdentifier)) {
			model = "Android";
		} else if (StringUtils.isBlank( model )) {
			model = MobileDeviceHelper.getModelDisplay( modelIdentifier );
		}
		return model;
	} 
}
