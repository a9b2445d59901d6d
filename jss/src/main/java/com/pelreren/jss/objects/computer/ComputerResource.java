/*
 * Exposes computer inventory records through the API resource base class. getObject finds one
 * computer by id, UDID, serial number, MAC address or name and stores the detailed record in the
 * inherited crudObject field. mapObjectToXML then renders that field as a nested XMLObjectPair
 * tree, filtered by section bit flags in the inherited subset mask. mapObjectsToXMLList renders
 * lists for a simple search, a username match or all computers. The parse_ methods turn request
 * XML into the same kind of pair tree, which createObject and updateObject apply to a new record
 * or a copy before checkRequiredFields enforces credential, duplicate-identifier and receipt
 * rules.
 */
package com.pelreren.jss.objects.computer;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.api.XMLObjectPair.XMLAttribute;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.certs.ComputerInstalledCertificate;
import com.pelreren.jss.objects.computer.harddrive.HardDrive;
import com.pelreren.jss.objects.computer.harddrive.HardDrivePartition;
import com.pelreren.jss.objects.computer.packagereceipt.PackageReceipt;
import com.pelreren.jss.objects.computer.runningservice.RunningService;
import com.pelreren.jss.objects.computer.softwareupdate.SoftwareUpdate;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.distributionpoint.DistributionPoint;
import com.pelreren.jss.objects.distributionpoint.DistributionPointHelper;
import com.pelreren.jss.objects.filesystem.FileSystemObject;
import com.pelreren.jss.objects.filesystem.installed.ComputerApplication;
import com.pelreren.jss.objects.filesystem.installed.ComputerFont;
import com.pelreren.jss.objects.filesystem.installed.ComputerPlugin;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftware;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.netbootserver.NetbootServer;
import com.pelreren.jss.objects.netbootserver.NetbootServerHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.softwareupdateserver.SoftwareUpdateServer;
import com.pelreren.jss.objects.softwareupdateserver.SoftwareUpdateServerHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.HashUtils;
import com.pelreren.jss.utils.Pair;
import com.pelreren.jss.utils.SizeUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Generic over Computer, so the crudObject, subset, request, user and currentObjectSites members
 * used throughout belong to the base class. This class overrides the lookup, render, parse, create
 * and update hooks and adds one private required-field check.
 */
public class ComputerResource extends APIResource<Computer> {

    /**
     * Hands the base class a blank Computer and a ComputerHelper instance; the lookups below call
     * ComputerHelper's static methods rather than that instance.
     */
    public ComputerResource() {
        super(new Computer(), new ComputerHelper());
    }

    ////////////////////////////////////////
    // Subsets and Data Structures Config
    ////////////////////////////////////////
    private static final int General = 0x1;
    /**
     * Section flags for the detailed view, one distinct bit each from General (0x1, just above)
     * through Certificates (0x400), so any mix can be ORed into the subset mask and tested with a
     * bitwise AND. For example, General plus Hardware gives 0x1 | 0x20 = 0x21.
     */
    private static final int Location = 0x2;
    private static final int Purchasing = 0x4;
    private static final int ExtensionAttributes = 0x8;
    private static final int Peripherals = 0x10;
    private static final int Hardware = 0x20;
    private static final int Software = 0x40;
    private static final int GroupsAccounts = 0x80;
    private static final int MobileDevices = 0x100;
    private static final int ConfigurationProfiles = 0x200;
    private static final int Certificates = 0x400;

    ////////////////////////////////////////
    // Get Object Overrides
    ////////////////////////////////////////
    @Override
    protected Computer getObject(Map<String, Object> uriVariables) {
        //search by id, udid, serial number, MAC address or name
        ComputerShell crudShell = null;
        // All five lookup keys are read up front and cast to String. Any of them may be absent and
        // so null, which StringUtils.isNotBlank treats as blank, so a missing key simply falls
        // through to the next branch.
        String idstr = (String) (uriVariables.get("id"));
        String name = (String) (uriVariables.get("name"));
        String udid = (String) (uriVariables.get("udid"));
        String serialnumber = (String) (uriVariables.get("serialnumber"));
        String macaddress = (String) (uriVariables.get("macaddress"));
        // The id wins only when it is non-blank and all digits. commons-lang isNumeric rejects
        // signs and dots, so an id of "12a" or "-3" skips this branch and the chain tries UDID,
        // serial number, MAC address and name in that order. Only the first non-blank key is ever
        // searched; a miss on it never falls back to a later key.
        if (StringUtils.isNotBlank(idstr) && StringUtils.isNumeric(idstr)) {
            crudShell = ComputerHelper.getComputerByID(idstr);
        } else if (StringUtils.isNotBlank(udid)) {
            // The raw value is tried first, so identifiers that really contain '%' or '+' still
            // match; decoding is attempted only after that lookup returns null.
            crudShell = ComputerHelper.getComputerByUDID(udid);
            if (crudShell == null) {
                //try with url decoding
                try {
                    // URLDecoder turns '+' into a space and %XX escapes into characters, then trim
                    // drops edge whitespace; for example a value received as "ABC%2D12+" becomes
                    // "ABC-12" before the second lookup.
                    udid = URLDecoder.decode(udid, "UTF-8").trim();
                    crudShell = ComputerHelper.getComputerByUDID(udid);
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this branch is not
                    // expected to run; if it did, crudShell stays null and the method returns
                    // null.
                    jamfLog.debug("Problem with decoding udid: " + e);
                }
            }
        } else if (StringUtils.isNotBlank(serialnumber)) {
            // Same raw-then-decoded pattern as the UDID branch, reached only when the id is not
            // numeric and the UDID is blank or absent.
            crudShell = ComputerHelper.getComputerBySerialNumber(serialnumber);
            if (crudShell == null) {
                //try with url decoding
                try {
                    serialnumber = URLDecoder.decode(serialnumber, "UTF-8").trim();
                    crudShell = ComputerHelper.getComputerBySerialNumber(serialnumber);
                } catch (UnsupportedEncodingException e) {
                    jamfLog.debug("Problem with decoding serialNumber: " + e);
                }
            }
        } else if (StringUtils.isNotBlank(macaddress)) {
            // Reached only when id, UDID and serial number are all unusable; the decoded retry
            // turns escapes such as "%3A" into ':' before looking again.
            crudShell = ComputerHelper.getComputerByMACAddress(macaddress);
            if (crudShell == null) {
                //try with url decoding
                try {
                    macaddress = URLDecoder.decode(macaddress, "UTF-8").trim();
                    crudShell = ComputerHelper.getComputerByMACAddress(macaddress);
                } catch (UnsupportedEncodingException e) {
                    jamfLog.debug("Problem with decoding macAddress: " + e);
                }
            }
        } else if (StringUtils.isNotBlank(name)) {
            // Name is the lowest-priority key, so a request carrying both a name and a serial
            // number is resolved by serial number alone. With '+' decoding, a name sent as
            // "Lab+Unit+01" is retried as "Lab Unit 01".
            crudShell = ComputerHelper.getComputerByName(name);
            if (crudShell == null) {
                //try with url decoding
                try {
                    name = URLDecoder.decode(name, "UTF-8").trim();
                    crudShell = ComputerHelper.getComputerByName(name);
                } catch (UnsupportedEncodingException e) {
                    jamfLog.debug("Problem with decoding name: " + e);
                }
            }
        }

        // The shell from the key lookup only supplies the ID. lookupDetailedComputer loads the
        // full record, which is kept in crudObject, and mapObjectToXML later reads it from there
        // instead of receiving it as an argument.
        if (crudShell != null){
            crudObject = ComputerHelper.lookupDetailedComputer(crudShell.getID());
            return crudObject;
        }
        else {
            // Null covers both cases: no usable key, or a key that matched nothing even after
            // decoding. crudObject is left as it was.
            return null;
        }
    }

    ////////////////////////////////////////
    // Map To XML
    ////////////////////////////////////////
    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        // Renders the record loaded by getObject, so crudObject must be non-null here; every
        // section dereferences crud without a check.
        Computer crud = crudObject;
        // When the subset variable is missing or blank, 0xfff is ORed in, which covers all eleven
        // defined flags. The mask is never cleared here, so bits already set in the inherited
        // field stay set.
        String subsets = (String) (uriVariables.get("subset"));
        String host = this.request.getHostRef().getHostIdentifier();
        if (StringUtils.isBlank(subsets)) {
            subset = subset | 0xfff;
        } else { // subsets listed
            // Matching is case-insensitive substring search, not token parsing, so separators do
            // not matter. "General&Hardware" lowercases to "general&hardware" and sets 0x1 | 0x20
            // = 0x21. A word that matches nothing, such as "disks", sets no bit; if the mask was
            // zero before, only the root entry is produced.
            subsets = subsets.toLowerCase();
            if (subsets.indexOf("general") != -1) {
                subset = subset | General;
            }
            if (subsets.indexOf("location") != -1) {
                subset = subset | Location;
            }
            if (subsets.indexOf("purchasing") != -1) {
                subset = subset | Purchasing;
            }
            // The joined and the underscored spelling select the same flag; the
            // groups-and-accounts test below accepts both spellings the same way.
            if (subsets.indexOf("extensionattributes") != -1 || subsets.indexOf("extension_attributes") != -1) {
                subset = subset | ExtensionAttributes;
            }
            if (subsets.indexOf("peripherals") != -1) {
                subset = subset | Peripherals;
            }
            if (subsets.indexOf("hardware") != -1) {
                subset = subset | Hardware;
            }
            if (subsets.indexOf("software") != -1) {
                subset = subset | Software;
            }
            if (subsets.indexOf("groupsaccounts") != -1 || subsets.indexOf("groups_accounts") != -1) {
                subset = subset | GroupsAccounts;
            }
            // The mobile-devices flag is selected by its own keyword rather than a word derived
            // from the constant's name. Enabling it only yields the fixed-size section near the
            // end.
            if (subsets.indexOf("iphones") != -1) {
                subset = subset | MobileDevices;
            }
            if (subsets.indexOf("configurationprofiles") != -1) {
                subset = subset | ConfigurationProfiles;
            }
            if (subsets.indexOf("certificates") != -1) {
                subset = subset | Certificates;
            }
        }

        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
        // The list opens with an entry that pairs the root element name with this same list. Every
        // section is appended after it, so sections appear in the fixed order of the if blocks,
        // whatever order the words had in the subset variable.
        objectXML.add(new XMLObjectPair("computer", objectXML));
        // Each section creates its child list and appends it to the parent before filling it. The
        // child's position is fixed at that moment, and everything added to the child later still
        // appears inside it.
        if ((subset & General) != 0) {
            List<XMLObjectPair> generalXML = new ArrayList<XMLObjectPair>();
            objectXML.add(new XMLObjectPair("general", generalXML));
            generalXML.add(new XMLObjectPair("id", crud.getID()));
            generalXML.add(new XMLObjectPair("name", crud.getName()));
            generalXML.add(new XMLObjectPair("mac_address", crud.getMacAddress()));
            generalXML.add(new XMLObjectPair("alt_mac_address", crud.getAltMacAddress()));
            generalXML.add(new XMLObjectPair("ip_address", crud.getIpAddress()));
            generalXML.add(new XMLObjectPair("last_reported_ip", crud.getReportedIpAddress()));
            generalXML.add(new XMLObjectPair("serial_number", crud.getSerialNumber()));
            generalXML.add(new XMLObjectPair("udid", crud.getUdid()));
            generalXML.add(new XMLObjectPair("jamf_version", crud.getJamfBinaryVersion()));
            // getPlatform() must be non-null because value() is called on its result directly.
            generalXML.add(new XMLObjectPair("platform", crud.getPlatform().value()));
            generalXML.add(new XMLObjectPair("barcode_1", crud.getBarCode1()));
            generalXML.add(new XMLObjectPair("barcode_2", crud.getBarCode2()));
            generalXML.add(new XMLObjectPair("asset_tag", crud.getAssetTag()));
            List<XMLObjectPair> remoteManagementXML = new ArrayList<XMLObjectPair>();
            generalXML.add(new XMLObjectPair("remote_management", remoteManagementXML));
            remoteManagementXML.add(new XMLObjectPair("managed", crud.isManaged()));
            remoteManagementXML.add(new XMLObjectPair("management_username", crud.getManagementUsername()));
            // Unlike the managed and username pairs before it, the password pair also carries a
            // SHA-256 algorithm selector and a SINCE attribute pair; XMLObjectPair decides how
            // those extras shape the output.
            remoteManagementXML.add(new XMLObjectPair("management_password", crud.getManagementPassword(), HashUtils.HashAlgorithm.SHA256, new Pair<XMLAttribute, String>(XMLAttribute.SINCE, "9.23")));
            generalXML.add(new XMLObjectPair("mdm_capable", crud.isMDMCapable()));
            //iterate through mdm_capable_users
            List<XMLObjectPair> mdmUsers = new ArrayList<XMLObjectPair>();
            generalXML.add(new XMLObjectPair("mdm_capable_users", mdmUsers));
            // Usernames come from a separate UserPushToken lookup keyed by the computer ID, not
            // from the record itself. With no users, mdm_capable_users is still emitted, just
            // empty.
            for (String user : UserPushToken.lookupUsernamesForDevice(crud.getID())) {
                mdmUsers.add(new XMLObjectPair("mdm_capable_user", user));
            }
            // Each of these timestamps is written in up to three forms: legacy display text,
            // milliseconds since the epoch from getTimeInMillis, and UTC display text. The epoch
            // calls dereference the calendars directly, so the report, contact and entry dates
            // must be non-null.
            generalXML.add(new XMLObjectPair("report_date", APIUtils.getLegacyDateTimeDisplay(crud.getLastReportDate(), null)));
            generalXML.add(new XMLObjectPair("report_date_epoch", crud.getLastReportDate().getTimeInMillis()));
            generalXML.add(new XMLObjectPair("report_date_utc", APIUtils.getUTCDateTimeDisplay(crud.getLastReportDate(), null)));
            generalXML.add(new XMLObjectPair("last_contact_time", APIUtils.getLegacyDateTimeDisplay(crud.getLastContactTime(), null)));
            generalXML.add(new XMLObjectPair("last_contact_time_epoch", crud.getLastContactTime().getTimeInMillis()));
            generalXML.add(new XMLObjectPair("last_contact_time_utc", APIUtils.getUTCDateTimeDisplay(crud.getLastContactTime(), null)));
            // The initial entry date's first form uses the date-only legacy display, while the
            // report and contact times use the date-time variant.
            generalXML.add(new XMLObjectPair("initial_entry_date", APIUtils.getLegacyDateDisplay(crud.getInitialEntryDate(), null)));
            generalXML.add(new XMLObjectPair("initial_entry_date_epoch", crud.getInitialEntryDate().getTimeInMillis()));
            generalXML.add(new XMLObjectPair("initial_entry_date_utc", APIUtils.getUTCDateTimeDisplay(crud.getInitialEntryDate(), null)));
            // The cloud-backup and enrollment dates are written only in epoch and UTC form, with
            // no legacy display element.
            generalXML.add(new XMLObjectPair("last_cloud_backup_date_epoch", crud.getLastCloudBackupDate().getTimeInMillis()));
            generalXML.add(new XMLObjectPair("last_cloud_backup_date_utc", APIUtils.getUTCDateTimeDisplay(crud.getLastCloudBackupDate(), null)));
            generalXML.add(new XMLObjectPair("last_enrolled_date_epoch", crud.getLastEnrolledDate().getTimeInMillis()));
            generalXML.add(new XMLObjectPair("last_enrolled_date_utc", APIUtils.getUTCDateTimeDisplay(crud.getLastEnrolledDate(), null)));

            // Default server IDs are resolved to names through their helpers. An ID that resolves
            // to no object gives an empty string instead of dropping the element, and the same
            // rule holds for the update server and netboot server just below.
            DistributionPoint dp = DistributionPointHelper.getDistributionPointByID(crud.getDefaultDistributionPointID());
            generalXML.add(new XMLObjectPair("distribution_point", dp == null ? "" : dp.getName()));

            SoftwareUpdateServer sus = SoftwareUpdateServerHelper.getSoftwareUpdateServerByID(crud.getDefaultSoftwareUpdateServerID());
            generalXML.add(new XMLObjectPair("sus", sus == null ? "" : sus.getName()));
            NetbootServer ns = NetbootServerHelper.getNetbootServerByID(crud.getDefaultNetBootServerID());
            generalXML.add(new XMLObjectPair("netboot_server", ns == null ? "" : ns.getName()));

            // The site element holds whatever APIScopeSiteUtils.getSiteXML builds for the record's
            // site; parse_general reads it back through parse_site.
            generalXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(crud.getSite())));
            generalXML.add(new XMLObjectPair("itunes_store_account_is_active", crud.isiTunesStoreAccountActive()));
        }
        if ((subset & Location) != 0) {
            // A missing location object still yields an empty location element, so the section is
            // present whenever its flag is set. When the object exists, department and building
            // are dereferenced for their names, so both must be non-null.
            LocationInformation li = crud.getLocationInformation();
            if (li != null) {
                List<XMLObjectPair> locationXML = new ArrayList<XMLObjectPair>();
                objectXML.add(new XMLObjectPair("location", locationXML));
                locationXML.add(new XMLObjectPair("username", li.getUsername()));
                locationXML.add(new XMLObjectPair("real_name", li.getRealname()));
                locationXML.add(new XMLObjectPair("email_address", li.getEmail()));
                locationXML.add(new XMLObjectPair("position", li.getPosition()));
                locationXML.add(new XMLObjectPair("phone", li.getPhone()));
                locationXML.add(new XMLObjectPair("department", li.getDepartment().getName()));
                locationXML.add(new XMLObjectPair("building", li.getBuilding().getName()));
                locationXML.add(new XMLObjectPair("room", li.getRoom()));
            } else {
                objectXML.add(new XMLObjectPair("location", ""));
            }
        }
        if ((subset & Purchasing) != 0) {
            // Same present-or-empty rule as location: null purchasing information yields an empty
            // purchasing element and no attachments.
            PurchasingInformation pi = crud.getPurchasingInformation();
            if (pi != null) {
                List<XMLObjectPair> purchasingXML = new ArrayList<XMLObjectPair>();
                objectXML.add(new XMLObjectPair("purchasing", purchasingXML));
                purchasingXML.add(new XMLObjectPair("is_purchased", pi.isPurchased()));
                purchasingXML.add(new XMLObjectPair("is_leased", pi.isLeased()));
                purchasingXML.add(new XMLObjectPair("po_number", pi.getPoNumber()));
                purchasingXML.add(new XMLObjectPair("vendor", pi.getVendor()));
                purchasingXML.add(new XMLObjectPair("applecare_id", pi.getAppleCareID()));
                purchasingXML.add(new XMLObjectPair("purchase_price", pi.getPurchasePrice()));
                purchasingXML.add(new XMLObjectPair("purchasing_account", pi.getPurchasingAccount()));
                purchasingXML.add(new XMLObjectPair("po_date", APIUtils.getLegacyDateDisplay(pi.getPoDate(), null)));
                purchasingXML.add(new XMLObjectPair("po_date_epoch", pi.getPoDate().getTimeInMillis()));
                purchasingXML.add(new XMLObjectPair("po_date_utc", APIUtils.getUTCDateTimeDisplay(pi.getPoDate(), null)));
                purchasingXML.add(new XMLObjectPair("warranty_expires", APIUtils.getLegacyDateDisplay(pi.getWarrantyDate(), null)));
                purchasingXML.add(new XMLObjectPair("warranty_expires_epoch", pi.getWarrantyDate().getTimeInMillis()));
                purchasingXML.add(new XMLObjectPair("warranty_expires_utc", APIUtils.getUTCDateTimeDisplay(pi.getWarrantyDate(), null)));
                purchasingXML.add(new XMLObjectPair("lease_expires", APIUtils.getLegacyDateDisplay(pi.getLeaseDate(), null)));
                purchasingXML.add(new XMLObjectPair("lease_expires_epoch", pi.getLeaseDate().getTimeInMillis()));
                purchasingXML.add(new XMLObjectPair("lease_expires_utc", APIUtils.getUTCDateTimeDisplay(pi.getLeaseDate(), null)));
                purchasingXML.add(new XMLObjectPair("life_expectancy", pi.getLifeExpectancy()));
                purchasingXML.add(new XMLObjectPair("purchasing_contact", pi.getPurchasingContact()));
                // These two elements are always empty strings; no field of the purchasing object
                // feeds them.
                purchasingXML.add(new XMLObjectPair("os_applecare_id", ""));
                purchasingXML.add(new XMLObjectPair("os_maintenance_expires", ""));

                // Computer-level attachments are listed inside purchasing without a size child,
                // whereas the peripheral attachments below start with one. The attachments element
                // is emitted even when the list is empty.
                List<FileAttachment> attachments = crud.getAttachments();
                List<XMLObjectPair> attachmentsXML = new ArrayList<XMLObjectPair>();
                purchasingXML.add(new XMLObjectPair("attachments", attachmentsXML));
                for (FileAttachment attachment : attachments) {
                    String f = attachment.getName();
                    // The link is the request's host identifier followed by the attachment page
                    // path, the numeric ID and a fixed o=r parameter; for ID 7 the tail reads
                    // /attachment.html?id=7&o=r.
                    String uri = host + "/attachment.html?id=" + (attachment.getID()) + "&o=r";
                    List<XMLObjectPair> attachmentXML = new ArrayList<XMLObjectPair>();
                    attachmentsXML.add(new XMLObjectPair("attachment", attachmentXML));
                    attachmentXML.add(new XMLObjectPair("id", attachment.getID()));
                    attachmentXML.add(new XMLObjectPair("filename", f));
                    attachmentXML.add(new XMLObjectPair("uri", uri));
                }
            } else {
                objectXML.add(new XMLObjectPair("purchasing", ""));
            }
        }
        if ((subset & Peripherals) != 0) {
            // Unlike location and purchasing, a null peripheral list omits the section entirely
            // instead of emitting an empty element.
            List<Peripheral> peripherals = crud.getPeripherals();
            if (peripherals != null) {
                List<XMLObjectPair> peripheralsXML = new ArrayList<XMLObjectPair>();
                objectXML.add(new XMLObjectPair("peripherals", peripheralsXML));
                // The size child passes this.user to APIUtils.objectCount and the loop passes it
                // to SiteIterable, so the count and the listed peripherals are both derived with
                // the requesting user.
                peripheralsXML.add(new XMLObjectPair("size", APIUtils.objectCount(peripherals, this.user)));
                for (Peripheral peripheral : new SiteIterable<Peripheral>(peripherals, this.user)) {
                    List<XMLObjectPair> peripheralXML = new ArrayList<XMLObjectPair>();
                    peripheralsXML.add(new XMLObjectPair("peripheral", peripheralXML));
                    peripheralXML.add(new XMLObjectPair("id", peripheral.getID()));
                    peripheralXML.add(new XMLObjectPair("type", peripheral.getType()));
                    peripheralXML.add(new XMLObjectPair("bar_code_1", peripheral.getBarCode1()));
                    peripheralXML.add(new XMLObjectPair("bar_code_2", peripheral.getBarCode2()));
                    peripheralXML.add(new XMLObjectPair("field_0", peripheral.getField_0()));
                    peripheralXML.add(new XMLObjectPair("field_1", peripheral.getField_1()));
                    peripheralXML.add(new XMLObjectPair("field_2", peripheral.getField_2()));
                    peripheralXML.add(new XMLObjectPair("field_3", peripheral.getField_3()));
                    peripheralXML.add(new XMLObjectPair("field_4", peripheral.getField_4()));
                    peripheralXML.add(new XMLObjectPair("field_5", peripheral.getField_5()));
                    peripheralXML.add(new XMLObjectPair("field_6", peripheral.getField_6()));
                    // Every peripheral gets a purchasing child. It stays empty when the peripheral
                    // has no purchasing information, and its attachments are skipped only in that
                    // case.
                    List<XMLObjectPair> purchasingXML = new ArrayList<XMLObjectPair>();
                    peripheralXML.add(new XMLObjectPair("purchasing", purchasingXML));
                    PurchasingInformation peripheralPurchasing = peripheral.getPurchasingInformation();
                    if (peripheralPurchasing != null) {
                        purchasingXML.add(new XMLObjectPair("is_purchased", peripheralPurchasing.isPurchased()));
                        purchasingXML.add(new XMLObjectPair("is_leased", peripheralPurchasing.isLeased()));
                        purchasingXML.add(new XMLObjectPair("po_number", peripheralPurchasing.getPoNumber()));
                        purchasingXML.add(new XMLObjectPair("vendor", peripheralPurchasing.getVendor()));
                        purchasingXML.add(new XMLObjectPair("applecare_id", peripheralPurchasing.getAppleCareID()));
                        purchasingXML.add(new XMLObjectPair("purchase_price", peripheralPurchasing.getPurchasePrice()));
                        purchasingXML.add(new XMLObjectPair("purchasing_account", peripheralPurchasing.getPurchasingAccount()));
                        purchasingXML.add(new XMLObjectPair("po_date", APIUtils.getLegacyDateDisplay(peripheralPurchasing.getPoDate(), null)));
                        purchasingXML.add(new XMLObjectPair("po_date_epoch", peripheralPurchasing.getPoDate().getTimeInMillis()));
                        purchasingXML.add(new XMLObjectPair("po_date_utc", APIUtils.getUTCDateTimeDisplay(peripheralPurchasing.getPoDate(), null)));
                        purchasingXML.add(new XMLObjectPair("warranty_expires", APIUtils.getLegacyDateDisplay(peripheralPurchasing.getWarrantyDate(), null)));
                        purchasingXML.add(new XMLObjectPair("warranty_expires_epoch", peripheralPurchasing.getWarrantyDate().getTimeInMillis()));
                        purchasingXML.add(new XMLObjectPair("warranty_expires_utc", APIUtils.getUTCDateTimeDisplay(peripheralPurchasing.getWarrantyDate(), null)));
                        purchasingXML.add(new XMLObjectPair("lease_expires", APIUtils.getLegacyDateDisplay(peripheralPurchasing.getLeaseDate(), null)));
                        purchasingXML.add(new XMLObjectPair("lease_expires_epoch", peripheralPurchasing.getLeaseDate().getTimeInMillis()));
                        purchasingXML.add(new XMLObjectPair("lease_expires_utc", APIUtils.getUTCDateTimeDisplay(peripheralPurchasing.getLeaseDate(), null)));
                        purchasingXML.add(new XMLObjectPair("life_expectancy", peripheralPurchasing.getLifeExpectancy()));
                        purchasingXML.add(new XMLObjectPair("purchasing_contact", peripheralPurchasing.getPurchasingContact()));

                        List<FileAttachment> attachments = peripheral.getAttachments();
                        List<XMLObjectPair> attachmentsXML = new ArrayList<XMLObjectPair>();
                        purchasingXML.add(new XMLObjectPair("attachments", attachmentsXML));
                        // This size is the raw attachment count; no user is passed in.
                        attachmentsXML.add(new XMLObjectPair("size", attachments.size()));
                        for (FileAttachment attachment : attachments) {
                            List<XMLObjectPair> attachmentXML = new ArrayList<XMLObjectPair>();
                            attachmentsXML.add(new XMLObjectPair("attachment", attachmentXML));
                            attachmentXML.add(new XMLObjectPair("id", attachment.getID()));
                            attachmentXML.add(new XMLObjectPair("filename", attachment.getName()));
                            attachmentXML.add(new XMLObjectPair("uri", host + "/attachment.html?id=" + (attachment.getID()) + "&o=r"));
                        }
                    }
                }
            }
        }
        if ((subset & Hardware) != 0) {

            List<XMLObjectPair> hardwareXML = new ArrayList<XMLObjectPair>();
            objectXML.add(new XMLObjectPair("hardware", hardwareXML));
            // Several values below appear under two element names, a plain one and a unit-suffixed
            // one, both fed by the same getter. This holds for processor speed, total RAM, bus
            // speed and cache size here, and for the MB size of disks and partitions.
            hardwareXML.add(new XMLObjectPair("make", crud.getMake()));
            hardwareXML.add(new XMLObjectPair("model", crud.getModel()));
            hardwareXML.add(new XMLObjectPair("model_identifier", crud.getModelIdentifier()));
            hardwareXML.add(new XMLObjectPair("os_name", crud.getOperatingSystemName()));
            hardwareXML.add(new XMLObjectPair("os_version", crud.getOperatingSystemVersion()));
            hardwareXML.add(new XMLObjectPair("os_build", crud.getOperatingSystemBuild()));
            hardwareXML.add(new XMLObjectPair("master_password_set", crud.isMasterPasswordSet()));
            hardwareXML.add(new XMLObjectPair("active_directory_status", crud.getActiveDirectoryStatus()));
            hardwareXML.add(new XMLObjectPair("service_pack", crud.getServicePack()));
            hardwareXML.add(new XMLObjectPair("processor_type", crud.getProcessorType()));
            hardwareXML.add(new XMLObjectPair("processor_architecture", crud.getProcessorArchitecture()));
            hardwareXML.add(new XMLObjectPair("processor_speed", crud.getProcessorSpeedMHZ()));
            hardwareXML.add(new XMLObjectPair("processor_speed_mhz", crud.getProcessorSpeedMHZ()));
            hardwareXML.add(new XMLObjectPair("number_processors", crud.getProcessorCount()));
            hardwareXML.add(new XMLObjectPair("number_cores", crud.getTotalCoreCount()));
            hardwareXML.add(new XMLObjectPair("total_ram", crud.getTotalRamMB()));
            hardwareXML.add(new XMLObjectPair("total_ram_mb", crud.getTotalRamMB()));
            hardwareXML.add(new XMLObjectPair("boot_rom", crud.getBootRom()));
            hardwareXML.add(new XMLObjectPair("bus_speed", crud.getBusSpeedMHZ()));
            hardwareXML.add(new XMLObjectPair("bus_speed_mhz", crud.getBusSpeedMHZ()));
            hardwareXML.add(new XMLObjectPair("battery_capacity", crud.getBatteryCapacity()));
            hardwareXML.add(new XMLObjectPair("cache_size", crud.getCacheSizeKB()));
            hardwareXML.add(new XMLObjectPair("cache_size_kb", crud.getCacheSizeKB()));
            hardwareXML.add(new XMLObjectPair("available_ram_slots", crud.getOpenRamSlots()));
            hardwareXML.add(new XMLObjectPair("optical_drive", crud.getOpticalDrive()));
            hardwareXML.add(new XMLObjectPair("nic_speed", crud.getNicSpeed()));
            hardwareXML.add(new XMLObjectPair("smc_version", crud.getSmcVersion()));
            hardwareXML.add(new XMLObjectPair("ble_capable", crud.isBleCapable()));
            // This element carries a message string from the record, not a boolean flag.
            hardwareXML.add(new XMLObjectPair("institutional_recovery_key", crud.getFileVault2InstitutionalKeyPresentMessage()));
            hardwareXML.add(new XMLObjectPair("disk_encryption_configuration", crud.getDiskEncryptionConfiguration()));
            // The encryption user list is iterated directly, so it must be non-null; an empty list
            // still yields an empty users element.
            List<String> fv2Users = crud.getFileVault2Users();
            List<XMLObjectPair> fv2UsersXML = new ArrayList<XMLObjectPair>();
            hardwareXML.add(new XMLObjectPair("filevault2_users", fv2UsersXML));
            for (String user : fv2Users) {
                fv2UsersXML.add(new XMLObjectPair("user", user));
            }
            // Each drive becomes one device element, and its partitions are appended to that same
            // device list after the drive's own fields.
            List<HardDrive> harddrives = crud.getDisks();
            List<XMLObjectPair> storageXML = new ArrayList<XMLObjectPair>();
            hardwareXML.add(new XMLObjectPair("storage", storageXML));
            for (HardDrive harddrive : harddrives) {
                List<XMLObjectPair> deviceXML = new ArrayList<XMLObjectPair>();
                storageXML.add(new XMLObjectPair("device", deviceXML));
                deviceXML.add(new XMLObjectPair("disk", harddrive.getDevEntry()));
                deviceXML.add(new XMLObjectPair("model", harddrive.getModel()));
                deviceXML.add(new XMLObjectPair("revision", harddrive.getRevision()));
                deviceXML.add(new XMLObjectPair("serial_number", harddrive.getSerialNumber()));
                deviceXML.add(new XMLObjectPair("size", harddrive.getSizeMB()));
                deviceXML.add(new XMLObjectPair("drive_capacity_mb", harddrive.getSizeMB()));
                // The connection type is upper-cased, so a stored "sata" is reported as "SATA";
                // getType() must be non-null.
                deviceXML.add(new XMLObjectPair("connection_type", harddrive.getType().toUpperCase()));
                deviceXML.add(new XMLObjectPair("smart_status", harddrive.getSmartStatus()));
                // iterate over partitions
                List<HardDrivePartition> partitions = harddrive.getPartitions();
                // A drive's partition list is filtered again by parent device entry, so only
                // partitions whose parent entry equals this drive's entry are written under it;
                // any other partition is skipped. equals is called on the partition's value, so
                // that value must be non-null.
                for (HardDrivePartition partition : partitions) {
                    if (partition.getParentDevEntry().equals(harddrive.getDevEntry())) {
                        List<XMLObjectPair> partitionXML = new ArrayList<XMLObjectPair>();
                        deviceXML.add(new XMLObjectPair("partition", partitionXML));
                        partitionXML.add(new XMLObjectPair("name", partition.getName()));
                        partitionXML.add(new XMLObjectPair("size", partition.getSizeMB()));
                        partitionXML.add(new XMLObjectPair("type", partition.getPartitionType()));
                        partitionXML.add(new XMLObjectPair("partition_capacity_mb", partition.getSizeMB()));
                        partitionXML.add(new XMLObjectPair("percentage_full", partition.getPercentUsed()));
                        partitionXML.add(new XMLObjectPair("filevault_status", partition.getFileVault2Status()));
                        partitionXML.add(new XMLObjectPair("filevault_percent", partition.getFileVault2Percent()));
                        partitionXML.add(new XMLObjectPair("filevault2_status", partition.getFileVault2Status()));
                        partitionXML.add(new XMLObjectPair("filevault2_percent", partition.getFileVault2Percent()));

                        // Only the boot partition gets these extra fields. Its available-space
                        // figure comes from the computer record, which createObject and
                        // updateObject compute from the boot-drive percent full and total size.
                        if (partition.isBootPartition()) {
                            partitionXML.add(new XMLObjectPair("boot_drive_available_mb", crud.getBootDriveAvailableMB()));
                            partitionXML.add(new XMLObjectPair("lvgUUID", partition.getLvgUUID()));
                            partitionXML.add(new XMLObjectPair("lvUUID", partition.getLvUUID()));
                            partitionXML.add(new XMLObjectPair("pvUUID", partition.getPvUUID()));

                        }
                    }
                }
            }
            // Printers are written as name, URI, type and location, in that order, under
            // mapped_printers; an empty printer list leaves that element empty.
            List<Computer.Printer> printers = crud.getPrinters();
            List<XMLObjectPair> printersXML = new ArrayList<XMLObjectPair>();
            hardwareXML.add(new XMLObjectPair("mapped_printers", printersXML));
            for (Computer.Printer pr : printers) {
                List<XMLObjectPair> printerXML = new ArrayList<XMLObjectPair>();
                printersXML.add(new XMLObjectPair("printer", printerXML));
                printerXML.add(new XMLObjectPair("name", pr.getPrinterName()));
                printerXML.add(new XMLObjectPair("uri", pr.getUri()));
                printerXML.add(new XMLObjectPair("type", pr.getType()));
                printerXML.add(new XMLObjectPair("location", pr.getLocation()));
            }
        }

        // Certificates come after hardware even though their flag is the highest bit; section
        // order follows these if blocks, not the flag values.
        if ((subset & Certificates) != 0) {
            List<XMLObjectPair> certificatesXML = new ArrayList<XMLObjectPair>();
            objectXML.add(new XMLObjectPair("certificates", certificatesXML));
            for (ComputerInstalledCertificate cert : crud.getCertificates()) {
                List<XMLObjectPair> certificateXML = new ArrayList<XMLObjectPair>();
                certificatesXML.add(new XMLObjectPair("certificate", certificateXML));
                certificateXML.add(new XMLObjectPair("common_name", cert.getCommonName()));
                certificateXML.add(new XMLObjectPair("identity", cert.isIdentity()));
                // A fresh calendar is created for each certificate because getUTCDateTimeDisplay
                // takes a calendar while the certificate stores a Date; setTime moves that instant
                // into it.
                GregorianCalendar cal = new GregorianCalendar();
                if (cert.getCertificateExpirationDate() != null) {
                    cal.setTime(cert.getCertificateExpirationDate());
                    certificateXML.add(new XMLObjectPair("expires_utc", APIUtils.getUTCDateTimeDisplay(cal, null)));
                    // Date.getTime gives milliseconds since the epoch, the same unit as the
                    // getTimeInMillis values in the other sections.
                    certificateXML.add(new XMLObjectPair("expires_epoch", cert.getCertificateExpirationDate().getTime()));
                } else {
                    // A certificate without an expiration date still gets both expiry elements,
                    // each an empty string, so every certificate entry has the same set of
                    // children.
                    certificateXML.add(new XMLObjectPair("expires_utc", ""));
                    certificateXML.add(new XMLObjectPair("expires_epoch", ""));
                }
                // The name element is filled from the certificate's username; the common name is
                // written separately above.
                certificateXML.add(new XMLObjectPair("name", cert.getUsername()));
            }
        }
        if ((subset & Software) != 0) {
            // The application list is fetched at the start of the section but used only after the
            // receipt, update and service lists.
            List<ComputerApplication> apps = crud.getApplications();

            List<XMLObjectPair> softwareXML = new ArrayList<XMLObjectPair>();
            objectXML.add(new XMLObjectPair("software", softwareXML));

            // unix_executables is always emitted and always empty; nothing is ever added to this
            // list.
            List<XMLObjectPair> unixExecutablesXML = new ArrayList<XMLObjectPair>();
            softwareXML.add(new XMLObjectPair("unix_executables", unixExecutablesXML));

            List<LicensedSoftware> licensedSoftware = crud.getLicensedSoftware();
            List<XMLObjectPair> licensedSoftwareXML = new ArrayList<XMLObjectPair>();
            softwareXML.add(new XMLObjectPair("licensed_software", licensedSoftwareXML));
            // Licensed titles are flat name elements directly under licensed_software, with no
            // wrapper per title.
            for (LicensedSoftware ls : licensedSoftware) {
                licensedSoftwareXML.add(new XMLObjectPair("name", ls.getName()));
            }

            // Both receipt lists are written as flat package elements, each holding only the
            // receipt's name. checkRequiredFields concatenates the same two lists into the
            // record's combined receipts.
            List<XMLObjectPair> jamfPackageReceiptsXML = new ArrayList<XMLObjectPair>();
            softwareXML.add(new XMLObjectPair("installed_by_casper", jamfPackageReceiptsXML));
            for (PackageReceipt pr : crud.getJAMFPackageReceipts()) {
                jamfPackageReceiptsXML.add(new XMLObjectPair("package", pr.getPackageReceiptName()));
            }

            List<XMLObjectPair> applePackageReceiptsXML = new ArrayList<XMLObjectPair>();
            softwareXML.add(new XMLObjectPair("installed_by_installer_swu", applePackageReceiptsXML));
            for (PackageReceipt pr : crud.getApplePackageReceipts()) {
                applePackageReceiptsXML.add(new XMLObjectPair("package", pr.getPackageReceiptName()));
            }

            List<XMLObjectPair> cachedPackageReceiptsXML = new ArrayList<XMLObjectPair>();
            softwareXML.add(new XMLObjectPair("cached_by_casper", cachedPackageReceiptsXML));
            // Cached packages are reported by file name, through the fully qualified Package type.
            for (com.pelreren.jss.objects.packages.Package pr : crud.getCachedPackages()) {
                cachedPackageReceiptsXML.add(new XMLObjectPair("package", pr.getFileName()));
            }

            // One software-update list feeds two elements. Here each update gives only its name;
            // available_updates below gives display name, package name and version. For an update
            // with name N and display name D, N appears here and as package_name below, while D
            // becomes that entry's name.
            List<XMLObjectPair> softwareUpdatesXML = new ArrayList<XMLObjectPair>();
            softwareXML.add(new XMLObjectPair("available_software_updates", softwareUpdatesXML));
            for(SoftwareUpdate su: crud.getSoftwareUpdates()){
                softwareUpdatesXML.add(new XMLObjectPair("name", su.getName()));
            }

            List<XMLObjectPair> availableUpdatesXML = new ArrayList<XMLObjectPair>();
            softwareXML.add(new XMLObjectPair("available_updates", availableUpdatesXML));
            for (SoftwareUpdate su : crud.getSoftwareUpdates()) {
                List<XMLObjectPair> updateXML = new ArrayList<XMLObjectPair>();
                availableUpdatesXML.add(new XMLObjectPair("update", updateXML));
                updateXML.add(new XMLObjectPair("name", su.getDisplayName()));
                updateXML.add(new XMLObjectPair("package_name", su.getName()));
                updateXML.add(new XMLObjectPair("version", su.getVersion()));
            }

            List<XMLObjectPair> servicesXML = new ArrayList<XMLObjectPair>();
            softwareXML.add(new XMLObjectPair("running_services", servicesXML));
            // Running services are flat name elements, one per service.
            for (RunningService runningService : crud.getRunningServices()) {
                servicesXML.add(new XMLObjectPair("name", runningService.getServiceName()));
            }

            List<XMLObjectPair> applicationsXML = new ArrayList<XMLObjectPair>();
            softwareXML.add(new XMLObjectPair("applications", applicationsXML));
            // Applications, fonts and plugins each start with a size child equal to the plain list
            // size, not a user-based count. The parsers for these three sections drop that size
            // element when reading input.
            applicationsXML.add(new XMLObjectPair("size", apps.size()));
            for (FileSystemObject app : apps) {
                List<XMLObjectPair> applicationXML = new ArrayList<XMLObjectPair>();
                applicationsXML.add(new XMLObjectPair("application", applicationXML));
                applicationXML.add(new XMLObjectPair("name", app.getName()));
                applicationXML.add(new XMLObjectPair("path", app.getPath()));
                applicationXML.add(new XMLObjectPair("version", app.getVersion()));
            }

            // Fonts and plugins follow the applications layout, reading name, path and version
            // through the shared FileSystemObject type.
            List<ComputerFont> fonts = crud.getFonts();
            List<XMLObjectPair> fontsXML = new ArrayList<XMLObjectPair>();
            softwareXML.add(new XMLObjectPair("fonts", fontsXML));
            fontsXML.add(new XMLObjectPair("size", fonts.size()));
            for (FileSystemObject f : fonts) {
                List<XMLObjectPair> fontXML = new ArrayList<XMLObjectPair>();
                fontsXML.add(new XMLObjectPair("font", fontXML));
                fontXML.add(new XMLObjectPair("name", f.getName()));
                fontXML.add(new XMLObjectPair("path", f.getPath()));
                fontXML.add(new XMLObjectPair("version", f.getVersion()));
            }

            List<ComputerPlugin> plugins = crud.getPlugins();
            List<XMLObjectPair> pluginsXML = new ArrayList<XMLObjectPair>();
            softwareXML.add(new XMLObjectPair("plugins", pluginsXML));
            pluginsXML.add(new XMLObjectPair("size", plugins.size()));
            for (FileSystemObject pl : plugins) {
                List<XMLObjectPair> pluginXML = new ArrayList<XMLObjectPair>();
                pluginsXML.add(new XMLObjectPair("plugin", pluginXML));
                pluginXML.add(new XMLObjectPair("name", pl.getName()));
                pluginXML.add(new XMLObjectPair("path", pl.getPath()));
                pluginXML.add(new XMLObjectPair("version", pl.getVersion()));
            }
        }
        if ((subset & ExtensionAttributes) != 0) {
            List<XMLObjectPair> extensionAttributesXML = new ArrayList<XMLObjectPair>();
            objectXML.add(new XMLObjectPair("extension_attributes", extensionAttributesXML));
            // Each attribute is written with its ID, name, data type option and client-side value.
            // The list must be non-null; an empty one gives an empty extension_attributes element.
            for (ComputerExtensionAttribute attribute : crud.getExtensionAttributes()) {
                List<XMLObjectPair> attributeXML = new ArrayList<XMLObjectPair>();
                extensionAttributesXML.add(new XMLObjectPair("extension_attribute", attributeXML));
                attributeXML.add(new XMLObjectPair("id", attribute.getID()));
                attributeXML.add(new XMLObjectPair("name", attribute.getName()));
                attributeXML.add(new XMLObjectPair("type", attribute.getDataTypeOption()));
                attributeXML.add(new XMLObjectPair("value", attribute.getValueOnClient()));
            }
        }
        if ((subset & GroupsAccounts) != 0) {
            List<XMLObjectPair> groupsAccountsXML = new ArrayList<XMLObjectPair>();
            objectXML.add(new XMLObjectPair("groups_accounts", groupsAccountsXML));

            List<XMLObjectPair> groupsXML = new ArrayList<XMLObjectPair>();
            groupsAccountsXML.add(new XMLObjectPair("computer_group_memberships", groupsXML));
            // Group memberships are looked up by computer ID through ComputerHelper on every
            // render instead of being read from the record; only group names are written.
            for (ComputerGroup cg : ComputerHelper.lookupComputerGroupMemberships(crud.getID())) {
                groupsXML.add(new XMLObjectPair("group", cg.getName()));
            }

            List<XMLObjectPair> localAccountsXML = new ArrayList<XMLObjectPair>();
            groupsAccountsXML.add(new XMLObjectPair("local_accounts", localAccountsXML));
            for (Computer.LocalUserAccount user : crud.getLocalUserAccounts()) {
                List<XMLObjectPair> userXML = new ArrayList<XMLObjectPair>();
                localAccountsXML.add(new XMLObjectPair("user", userXML));
                userXML.add(new XMLObjectPair("name", user.getUsername()));
                userXML.add(new XMLObjectPair("realname", user.getRealname()));
                userXML.add(new XMLObjectPair("uid", user.getUserID()));
                userXML.add(new XMLObjectPair("home", user.getHomeDirectory()));
                // home_size is the same MB figure with an "MB" suffix: 2048 is written as "2048MB"
                // beside a home_size_mb of 2048.
                userXML.add(new XMLObjectPair("home_size", user.getHomeDirectorySizeMB() + "MB"));
                userXML.add(new XMLObjectPair("home_size_mb", user.getHomeDirectorySizeMB()));
                userXML.add(new XMLObjectPair("administrator", user.isAdmin()));
                // The single encryption flag written here is true when either of the account's two
                // version-specific flags is set, and false only when both are false.
                userXML.add(new XMLObjectPair("filevault_enabled", user.isFileVault1Enabled() || user.isFileVault2Enabled()));
            }
        }
        if ((subset & MobileDevices) != 0) {
            List<XMLObjectPair> devicesXML = new ArrayList<XMLObjectPair>();
            // This section always reports the same fixed size and no device entries.
            objectXML.add(new XMLObjectPair("iphones", devicesXML));
            // FEATURE remove hard-coded size
            devicesXML.add(new XMLObjectPair("size", 0));
        }

        if ((subset & ConfigurationProfiles) != 0) {
            // The profile list must be non-null. Its size child is the plain list size, and each
            // profile follows with ID, name, UUID and removability.
            List<OSXInstalledConfigurationProfile> installedConfigurationProfiles = crud.getInstalledConfigurationProfiles();
            List<XMLObjectPair> configurationProfilesXML = new ArrayList<XMLObjectPair>();
            objectXML.add(new XMLObjectPair("configuration_profiles", configurationProfilesXML));
            configurationProfilesXML.add(new XMLObjectPair("size", installedConfigurationProfiles.size()));
            for (OSXInstalledConfigurationProfile profile : installedConfigurationProfiles) {
                List<XMLObjectPair> configurationProfileXML = new ArrayList<XMLObjectPair>();
                configurationProfilesXML.add(new XMLObjectPair("configuration_profile", configurationProfileXML));
                configurationProfileXML.add(new XMLObjectPair("id", profile.getId()));
                // The name element is filled from the profile's username getter, and the uuid
                // element from its profile ID.
                configurationProfileXML.add(new XMLObjectPair("name", profile.getUsername()));
                configurationProfileXML.add(new XMLObjectPair("uuid", profile.getProfileID()));
                // is_removable inverts the stored removal-disallowed flag, so a profile with
                // removal disallowed is written as false. Like the password pair, it carries a
                // SINCE attribute pair.
                configurationProfileXML.add(new XMLObjectPair("is_removable", !profile.isRemovalDisallowed(), new Pair<XMLAttribute, String>(XMLAttribute.SINCE, "9.73")));
            }
        }
        // Nothing here resets subset, so any later rendering on this same instance starts from the
        // bits this call set.
        return objectXML;
    }

    /**
     * Lists computers in one of three modes. A match variable runs a comma-separated simple search
     * and returns at once with a fixed set of identity and location fields. Otherwise a matchname
     * variable selects computers for a username, or all computers are loaded. Those entries get id
     * and name, plus extra fields when the basic subset is requested, and an explicit site check
     * decides which of them are listed.
     */
    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables) {
        List<XMLObjectPair> objectListXML = new ArrayList<XMLObjectPair>();

        //check for Simple Search
        if (uriVariables.containsKey("match")) {
            // The match value is decoded and trimmed before splitting; the empty catch leaves the
            // raw value in place if decoding throws.
            String match = (String) (uriVariables.get("match"));
            try {
                match = URLDecoder.decode(match, "UTF-8").trim();
            } catch (UnsupportedEncodingException usee) {
            }
            jamfLog.debug("Match:" + match + ":");
            // The project's own StringUtils, not commons-lang, turns the text into search terms
            // with ',' as the separator. The debug line above logs the decoded text between
            // colons, which shows any leading or trailing spaces.
            List<String> searchTerms = com.pelreren.jss.utils.StringUtils.getSearchTerms(match, ',');
            // Only the first of the current object sites goes to the search, and null goes when
            // that list is null or empty.
            Site checkSite = null;
            if (this.currentObjectSites != null && this.currentObjectSites.size() > 0) {
                checkSite = this.currentObjectSites.get(0);
            }
            List<Computer> matchingComputers = ComputerHelper.getComputersBySimpleSearch(checkSite, searchTerms);

            //we got a request for computers, then for multiple
            //print out plural, then the computer list.
            objectListXML.add(new XMLObjectPair("computers", objectListXML));
            // The size comes from APIUtils.objectCount with the requesting user, and the loop
            // walks the same results through SiteIterable with that user.
            objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(matchingComputers, this.user)));
            for (Computer computer : new SiteIterable<Computer>(matchingComputers, this.user)) {

                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                objectListXML.add(new XMLObjectPair("computer", objectXML));
                objectXML.add(new XMLObjectPair("id", computer.getID()));
                objectXML.add(new XMLObjectPair("name", computer.getName()));
                objectXML.add(new XMLObjectPair("udid", computer.getUDID()));
                objectXML.add(new XMLObjectPair("serial_number", computer.getSerialNumber()));
                objectXML.add(new XMLObjectPair("mac_address", computer.getMacAddress()));
                objectXML.add(new XMLObjectPair("alt_mac_address", computer.getAltMacAddress()));
                objectXML.add(new XMLObjectPair("asset_tag", computer.getAssetTag()));
                objectXML.add(new XMLObjectPair("bar_code_1", computer.getBarCode1()));
                objectXML.add(new XMLObjectPair("bar_code_2", computer.getBarCode2()));
                // Unlike the detailed view, these location reads have no null check: every matched
                // computer must have location information with a non-null building and department.
                objectXML.add(new XMLObjectPair("username", computer.getLocationInformation().getUsername()));
                objectXML.add(new XMLObjectPair("realname", computer.getLocationInformation().getRealname()));
                objectXML.add(new XMLObjectPair("email", computer.getLocationInformation().getEmail()));
                objectXML.add(new XMLObjectPair("room", computer.getLocationInformation().getRoom()));
                objectXML.add(new XMLObjectPair("position", computer.getLocationInformation().getPosition()));
                objectXML.add(new XMLObjectPair("building_name", computer.getLocationInformation().getBuilding().getName()));
                objectXML.add(new XMLObjectPair("department_name", computer.getLocationInformation().getDepartment().getName()));
            }
            // The search mode returns here, so matchname and subset are not consulted when match
            // is present.
            return objectListXML;
        }

        List<ComputerShell> results;
        //check for Match Name
        if (uriVariables.containsKey("matchname")) {
            String matchName = (String) (uriVariables.get("matchname"));
            try {
                matchName = URLDecoder.decode(matchName, "UTF-8").trim();
            } catch (UnsupportedEncodingException usee) {
            }
            // A decoded, trimmed matchname selects computers through getComputersForUsername;
            // without it, every computer shell is loaded.
            results = ComputerHelper.getComputersForUsername(matchName);
        } else {
            //get all computer shells
            results = ComputerHelper.getComputers();
        }

        //determine if we're returning full data or just id and name
        if (uriVariables.containsKey("subset")) {
            // In list mode only the word basic matters, and it sets the General bit, which the
            // loop below tests with an equality check rather than a bitwise AND.
            String subsets = (String) (uriVariables.get("subset"));
            subsets = subsets.toLowerCase();
            if (subsets.indexOf("basic") != -1) {
                subset = subset | General;
            }
        }

        //return xml formatted data
        int offset = 0;
        // With offset fixed at 0 and length equal to the result count, the loop visits every
        // result once; the second bound keeps the index inside the list even if length exceeds its
        // size.
        int length = results.size();

        // All rendering sits inside one try, so an exception while building an entry stops the
        // loop and leaves the entries already added in place.
        try {
            objectListXML.add(new XMLObjectPair("computers", objectListXML));
            // The size here is the user-aware count, while the loop filters with the explicit site
            // check below, not SiteIterable.
            objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, this.user)));
            for (int i = 0; i < length && offset + i < results.size(); i++) {
                ComputerShell computer = results.get(offset + i);
                // When sites are in use and the caller lacks full access, a computer is skipped
                // unless its site is assigned and its ID equals the user's current site ID. For
                // example, a user on site 4 sees a computer on site 4 but not one on site 5 or one
                // without a site. Full-access users see every result.
                if (SiteHelper.isSiteAware() && this.user.getAccessLevel() != Account.FULL_ACCESS) {
                    Site site = SiteHelper.getSiteForObject(computer);
                    if (!site.isAssigned() || this.user.getCurrentSiteID() != site.getID()) {
                        continue;
                    }
                }
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                objectListXML.add(new XMLObjectPair("computer", objectXML));
                objectXML.add(new XMLObjectPair("id", computer.getID()));
                objectXML.add(new XMLObjectPair("name", computer.getName()));
                // Extra fields are written only when subset is exactly General. If the mask
                // already held another bit, giving for example 0x21, the equality fails and each
                // entry keeps just id and name.
                if (this.subset == General) {
                    objectXML.add(new XMLObjectPair("managed", computer.isManaged()));
                    objectXML.add(new XMLObjectPair("username", computer.getLocationInformation().getUsername()));
                    objectXML.add(new XMLObjectPair("model", computer.getModelIdentifier()));
                    objectXML.add(new XMLObjectPair("department", computer.getLocationInformation().getDepartment().getName()));
                    objectXML.add(new XMLObjectPair("building", computer.getLocationInformation().getBuilding().getName()));
                    objectXML.add(new XMLObjectPair("mac_address", computer.getMacAddress()));
                    objectXML.add(new XMLObjectPair("udid", computer.getUdid()));
                    objectXML.add(new XMLObjectPair("serial_number", computer.getSerialNumber()));
                    objectXML.add(new XMLObjectPair("report_date_utc", APIUtils.getUTCDateTimeDisplay(computer.getLastReportDate(), null)));
                    objectXML.add(new XMLObjectPair("report_date_epoch", computer.getLastReportDate().getTimeInMillis()));
                }
            }
        } catch (Exception ex) {
            // The exception is logged at debug level with its stack trace and not rethrown, and
            // the partly built list is returned as the response.
            jamfLog.debug("Exception in computer mapXMLObjectsToList" + ex, ex);
        }
        return objectListXML;
    }

    ////////////////////////////////////////
    // Parse XML -> setProperty
    ////////////////////////////////////////
    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        // Parsing starts from the children of the request's root element; the root's own name is
        // not checked here.
        List<XMLObjectPair> elements = parse_computer(root.getChildNodes());
        return elements;
    }

    /**
     * Every parse_ method walks one element's child nodes the same way: text nodes are ignored, a
     * child whose name has a sub-parser recurses into it, and any other child becomes a leaf pair.
     * The result lists name/value pairs in document order, each value a string or a nested list,
     * with repeated names kept as separate entries.
     */
    protected List<XMLObjectPair> parse_computer(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            // Whitespace between elements arrives as #text nodes and is skipped; other node kinds,
            // such as comments, keep their node name and fall into the leaf rules.
            if (!"#text".equals(nodeName)) {
                if ("general".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_general(x)));
                } else if ("location".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_location(x)));
                } else if ("purchasing".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_purchasing(x)));
                } else if ("hardware".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_hardware(x)));
                } else if ("software".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_software(x)));
                } else if ("groups_accounts".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_groups_accounts(x)));
                } else if ("extension_attributes".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_extension_attributes(x)));
                } else if ("configuration_profiles".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_configuration_profiles(x)));
                } else if (x.getLength() == 0) {
                    // Leaf rules: a child with no nodes becomes an empty string, one with exactly
                    // one node takes that node's trimmed text, and one with two or more nodes,
                    // such as an unknown section holding indented sub-elements, is dropped without
                    // an entry. For <room>  B12  </room> the value is "B12".
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    // The single node's text content is used, so an element wrapping one child
                    // element with no whitespace, such as <a><b>x</b></a>, yields "x".
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Only site and remote_management recurse; every other general child is a leaf. A child
     * holding several nodes, such as an indented mdm_capable_users list, therefore produces no
     * entry.
     */
    protected List<XMLObjectPair> parse_general(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("site".equals(nodeName)) {
                    // Each site element gets a new APIScopeSiteUtils instance, and its parse_site
                    // result becomes the nested value.
                    arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_site(x)));
                } else if ("remote_management".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_remote_management(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * The remote management block is flat, so its managed, username and password children are all
     * leaf pairs.
     */
    protected List<XMLObjectPair> parse_remote_management(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    //set location_information
    protected List<XMLObjectPair> parse_location(NodeList nl) {
        // Every location child is a leaf; department and building are read as plain text, the same
        // names the output writes.
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Only attachments is nested inside purchasing; the date, epoch and UTC variants that output
     * writes come back as separate leaf pairs.
     */
    protected List<XMLObjectPair> parse_purchasing(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("attachments".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_attachments(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Attachment entries recurse, and a size child is kept here as a leaf, unlike the
     * application-style parsers that drop size.
     */
    protected List<XMLObjectPair> parse_attachments(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("attachment".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_attachment(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * The id, filename and uri children of one attachment become leaf pairs.
     */
    protected List<XMLObjectPair> parse_attachment(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Storage, mapped printers and the encryption user list recurse; every other hardware child is
     * a leaf.
     */
    protected List<XMLObjectPair> parse_hardware(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("storage".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_storage(x)));
                } else if ("mapped_printers".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_mapped_printers(x)));
                } else if ("filevault2_users".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_filevault2_users(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Each device element becomes one nested entry, so several devices give several device pairs
     * in document order.
     */
    protected List<XMLObjectPair> parse_storage(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("device".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_device(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Partitions nest under their device, as on output, where partition entries follow the drive's
     * own fields inside device.
     */
    protected List<XMLObjectPair> parse_device(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("partition".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_partition(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Every partition field, including the boot-partition extras, is a leaf.
     */
    protected List<XMLObjectPair> parse_partition(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Each printer element recurses into parse_printer; other children are leaves.
     */
    protected List<XMLObjectPair> parse_mapped_printers(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("printer".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_printer(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    // FEATURE this could be done as a list
    protected List<XMLObjectPair> parse_filevault2_users(NodeList nl) {
        // Only user children are collected; any other element child is ignored instead of becoming
        // a leaf.
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("user".equals(nodeName)) {
                    // The first child's text is read without checking how many nodes the element
                    // has, so a user element needs content: an empty one has no first child, and
                    // getFirstChild returns null.
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Printer name, uri, type and location become leaf pairs.
     */
    protected List<XMLObjectPair> parse_printer(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Each list element of the software section recurses through its own sub-parser.
     * unix_executables has no sub-parser, so when sent empty it becomes a leaf with an empty
     * string.
     */
    protected List<XMLObjectPair> parse_software(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("licensed_software".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_licensed_software(x)));
                } else if ("installed_by_casper".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_installed_by_casper(x)));
                } else if ("installed_by_installer_swu".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_installed_by_installer_swu(x)));
                } else if ("cached_by_casper".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_cached_by_casper(x)));
                } else if ("available_software_updates".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_available_software_updates(x)));
                } else if ("available_updates".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_available_updates(x)));
                } else if ("running_services".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_running_services(x)));
                } else if ("applications".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_applications(x)));
                } else if ("fonts".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_fonts(x)));
                } else if ("plugins".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_plugins(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Application entries recurse into parse_application.
     */
    protected List<XMLObjectPair> parse_applications(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("application".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_application(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (!"size".equals(nodeName) && (x.getLength() == 1)) {
                    // A size child with text is skipped because output derives it from the list.
                    // The empty-element check runs first, so an empty <size/> is still kept as an
                    // empty pair.
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Name, path and version of one application become leaf pairs.
     */
    protected List<XMLObjectPair> parse_application(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * The licensed software list is flat: each name child becomes its own leaf pair, and repeated
     * names are kept.
     */
    protected List<XMLObjectPair> parse_licensed_software(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Package children of the first receipt list become flat leaf pairs.
     */
    protected List<XMLObjectPair> parse_installed_by_casper(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Same flat package-name parsing for the second receipt list.
     */
    protected List<XMLObjectPair> parse_installed_by_installer_swu(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Cached package file names come back as flat leaf pairs.
     */
    protected List<XMLObjectPair> parse_cached_by_casper(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Update names from the names-only list become flat leaf pairs.
     */
    protected List<XMLObjectPair> parse_available_software_updates(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Update entries recurse, and a text size child is dropped as in applications.
     */
    protected List<XMLObjectPair> parse_available_updates(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("update".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_update(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (!"size".equals(nodeName) && (x.getLength() == 1)) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Display name, package name and version of one update become leaf pairs.
     */
    protected List<XMLObjectPair> parse_update(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Service names come back as flat leaf pairs.
     */
    protected List<XMLObjectPair> parse_running_services(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Same size-skipping, recursive shape as applications, for font entries.
     */
    protected List<XMLObjectPair> parse_fonts(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("font".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_font(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (!"size".equals(nodeName) && (x.getLength() == 1)) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * The fields of one font become leaf pairs.
     */
    protected List<XMLObjectPair> parse_font(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Same size-skipping, recursive shape for plugin entries.
     */
    protected List<XMLObjectPair> parse_plugins(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("plugin".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_plugin(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (!"size".equals(nodeName) && (x.getLength() == 1)) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * The fields of one plugin become leaf pairs.
     */
    protected List<XMLObjectPair> parse_plugin(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Group memberships and local accounts recurse; other children are leaves.
     */
    protected List<XMLObjectPair> parse_groups_accounts(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("computer_group_memberships".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_computer_group_memberships(x)));
                } else if ("local_accounts".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_local_accounts(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Group names become flat leaf pairs; nothing here checks them against existing groups.
     */
    protected List<XMLObjectPair> parse_computer_group_memberships(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Each user element recurses into parse_user.
     */
    protected List<XMLObjectPair> parse_local_accounts(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("user".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_user(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Account fields, including both home size forms, become leaf pairs.
     */
    protected List<XMLObjectPair> parse_user(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Both the extension_attribute and the attribute element name are routed to the same
     * sub-parser, and each pair keeps whichever name was sent; a text size child is skipped.
     */
    protected List<XMLObjectPair> parse_extension_attributes(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("extension_attribute".equals(nodeName) || "attribute".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_attribute(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (!"size".equals(nodeName) && (x.getLength() == 1)) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * ID, name, type and value of one attribute become leaf pairs.
     */
    protected List<XMLObjectPair> parse_attribute(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Profile entries recurse, and a text size child is skipped.
     */
    protected List<XMLObjectPair> parse_configuration_profiles(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("configuration_profile".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_configuration_profile(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (!"size".equals(nodeName) && (x.getLength() == 1)) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * The fields of one profile become leaf pairs.
     */
    protected List<XMLObjectPair> parse_configuration_profile(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    ////////////////////////////////////////
    // Create And Update Object Overrides
    ////////////////////////////////////////
    @Override
    protected CRUDStatus<Computer> createObject(List<XMLObjectPair> elements) {
        // Builds a new record from the parsed pairs. The status starts out successful with that
        // record attached and becomes a failure only through the setter's error text, missing
        // privilege or checkRequiredFields.
        Computer newObject = new Computer();
        CRUDStatus<Computer> crudStatus = new CRUDStatus<Computer>(true, newObject);
        String worked;
        // set_computer applies the definition built from the parsed pairs and returns error text,
        // and a blank result counts as success below. It runs before the privilege check, so the
        // record is filled in even for a caller who is then refused.
        worked = newObject.set_computer(getObjectDefinition(elements));
        // The privilege decision comes from the current request, through the inherited
        // isPrivilegedForUser.
        boolean wasPrivileged = isPrivilegedForUser(request);
        if (wasPrivileged) {
            //we must handle site for location information since it does
            // not have it's own rollup
            LocationInformation li = new APIScopeSiteUtils().update_location_from_existing(newObject.getLocationInformation());
            // The location from APIScopeSiteUtils replaces the record's location only when it is
            // non-null; otherwise the location set by set_computer stays.
            if (li != null) {
                newObject.setLocationInformation(li);
            }
            // Required-field and duplicate checks run only when the setter reported no error, so
            // those checks never overwrite a setter error message.
            if (StringUtils.isBlank(worked)) {
                crudStatus = checkRequiredFields(crudStatus);
            } else {
                crudStatus.setSuccessful(false);
                crudStatus.setMessage(worked);
            }
        } else {
            crudStatus.setSuccessful(false);
            // The refusal message ends with the name of the request method.
            crudStatus.setMessage("Not authorized for a user " + this.request.getMethod().getName());
        }
        // The boot drive's available space is recomputed through SizeUtils from its percent full
        // and total size, whatever the outcome, refusals and failed checks included. The detailed
        // view writes this value on the boot partition.
        newObject.setBootDriveAvailableMB(SizeUtils.inventorySizeUsedToMB(newObject.getBootDrivePercentFull(), newObject.getHardDriveSizeMB()));
        return crudStatus;
    }

    /**
     * Same flow as createObject, but applied to a copy of the existing record, so this method
     * leaves the loaded object untouched; the status carries the copy.
     */
    @Override
    protected CRUDStatus<Computer> updateObject(Computer crudObject, List<XMLObjectPair> elements) {
        Computer modifiedObject = crudObject.getCopy();
        CRUDStatus<Computer> crudStatus = new CRUDStatus<Computer>(true, modifiedObject);
        String worked;
        // The copy, not the original, receives the parsed values, and checkRequiredFields later
        // reaches it through the status.
        worked = modifiedObject.set_computer(getObjectDefinition(elements));
        boolean wasPrivileged = isPrivilegedForUser(request);
        if (wasPrivileged) {
            //we must handle site for location information since it does
            // not have it's own rollup
            LocationInformation li = new APIScopeSiteUtils().update_location_from_existing(modifiedObject.getLocationInformation());
            if (li != null) {
                modifiedObject.setLocationInformation(li);
            }
            if (StringUtils.isBlank(worked)) {
                crudStatus = checkRequiredFields(crudStatus);
            } else {
                crudStatus.setSuccessful(false);
                crudStatus.setMessage(worked);
            }
        } else {
            crudStatus.setSuccessful(false);
            crudStatus.setMessage("Not authorized for a user " + this.request.getMethod().getName());
        }
        // Recomputed on the copy whatever the outcome, as in createObject.
        modifiedObject.setBootDriveAvailableMB(SizeUtils.inventorySizeUsedToMB(modifiedObject.getBootDrivePercentFull(), modifiedObject.getHardDriveSizeMB()));
        return crudStatus;
    }

    /**
     * Checks the record held by the status in a fixed order: management credentials, then UDID,
     * serial number, MAC and alternate MAC uniqueness, then primary against alternate MAC. The
     * first duplicate returns at once. A credential failure does not return, so a later duplicate
     * overwrites its message. Only a record with no duplicate reaches the receipt rebuild at the
     * end.
     */
    private CRUDStatus<Computer> checkRequiredFields(CRUDStatus<Computer> crudStatus) {
        Computer computer = crudStatus.getCrudObject();
        // For a managed record the username is checked before the password, so with both blank
        // only the username message is set.
        if (computer.isManaged()) {
            if (StringUtils.isBlank(computer.getManagementUsername())) {
                crudStatus.setSuccessful(false);
                crudStatus.setMessage("Management username is required");
            } else if (StringUtils.isBlank(computer.getManagementPassword())) {
                crudStatus.setSuccessful(false);
                crudStatus.setMessage("Management password is required");
            }
        } else {
            // An unmanaged record has both credentials cleared before updateManagedState runs, so
            // credentials from the request or the copied record are not kept.
            computer.setManagementUsername("");
            computer.setManagementPassword("");
            computer.updateManagedState();
        }
        ComputerShell checkObject = null;
        //we might have duplicates by UDID
        if (StringUtils.isNotBlank(computer.getUDID())) {
            // Each identifier lookup is skipped when the value is blank, so records without a
            // UDID, serial number or MAC address never clash on it.
            checkObject = ComputerHelper.getComputerByUDID(computer.getUDID());
            // A hit on the record's own ID is not a duplicate, which lets an update keep its
            // existing identifiers. Updating computer 12 with a UDID already stored on 12 passes,
            // but one stored on computer 31 fails with Duplicate UDID.
            if (checkObject != null && checkObject.getID() != computer.getID()) {
                crudStatus.setSuccessful(false);
                crudStatus.setMessage("Duplicate UDID");
                return crudStatus;
            }
        }
        //we might have duplicates by serialnumber
        if (StringUtils.isNotBlank(computer.getSerialNumber())) {
            // Serial numbers are checked the same way. For a managed record with a blank username
            // and a serial number already used by another computer, the final message is Duplicate
            // serial number, because this step replaces the credential message.
            checkObject = ComputerHelper.getComputerBySerialNumber(computer.getSerialNumber());
            if (checkObject != null && checkObject.getID() != computer.getID()) {
                crudStatus.setSuccessful(false);
                crudStatus.setMessage("Duplicate serial number");
                return crudStatus;
            }
        }
        //we might have duplicates by macAddress and altMacAddress
        if (StringUtils.isNotBlank(computer.getMacAddress())) {
            // Primary MAC address uniqueness, checked with the same MAC lookup the alternate
            // address uses below.
            checkObject = ComputerHelper.getComputerByMACAddress(computer.getMacAddress());
            if (checkObject != null && checkObject.getID() != computer.getID()) {
                crudStatus.setSuccessful(false);
                crudStatus.setMessage("Duplicate MAC address");
                return crudStatus;
            }
        }
        if (StringUtils.isNotBlank(computer.getAltMacAddress())) {
            // The alternate address goes through getComputerByMACAddress like the primary, so it
            // counts as a duplicate when that lookup finds another computer for it.
            checkObject = ComputerHelper.getComputerByMACAddress(computer.getAltMacAddress());
            if (checkObject != null && checkObject.getID() != computer.getID()) {
                crudStatus.setSuccessful(false);
                crudStatus.setMessage("Duplicate alternate MAC address");
                return crudStatus;
            }
        }
        // if altMacaddress is set, cannot be equal to macaddress
        if (StringUtils.isNotBlank(computer.getAltMacAddress()) && computer.getMacAddress().equals(computer.getAltMacAddress())) {
            // Equal primary and alternate addresses are rejected with the same message as a
            // primary clash; the equals call in the condition needs a non-null primary address
            // whenever the alternate is set.
            crudStatus.setSuccessful(false);
            crudStatus.setMessage("Duplicate MAC address");
            return crudStatus;
        }
        //set package receipts
        computer.getPackageReceipts().clear();
        // The combined receipt list is rebuilt from scratch: it is cleared, then filled with the
        // first receipt list followed by the second, so no earlier combined content survives.
        computer.getPackageReceipts().addAll(computer.getJAMFPackageReceipts());
        computer.getPackageReceipts().addAll(computer.getApplePackageReceipts());
        // The returned status is the same object that was passed in, marked failed with the last
        // message set if any check failed.
        return crudStatus;
    }

} //end ComputerResource
