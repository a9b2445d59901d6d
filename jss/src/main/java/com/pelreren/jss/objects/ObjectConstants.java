/*
 * Maps integer type ids to blank objects and to the helpers that read stored objects. The int
 * constants are shared by all the code here. getObjectID on a CRUDObject returns one of them.
 * getCRUDObjectForID switches on them to build an empty object. The other lookups pass a type id
 * into the map from CRUDHelper.getCRUDHelperMap, then ask the helper found there for its parent
 * object or to read one stored object for an account. The uid overloads split a uid into a type id
 * and an object id and take the same helper route.
 */
package com.pelreren.jss.objects;

import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftware;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfile;
import com.pelreren.jss.objects.user.Account;

/**
 * Class with constants that will be used for referencing object types.
 */
public class ObjectConstants {
    /**
     * Every value is a distinct int, but the fields are not kept in numeric order and the numbers
     * have gaps. A new type therefore needs a value checked against the whole list, not just the
     * last entry. Many values are case labels in getCRUDObjectForID, where two equal labels would
     * not compile. Equal values would also make getObjectID results ambiguous.
     */
    public static final int TYPE_COMPUTER = 1;
    public static final int TYPE_LICENSED_SOFTWARE = 2;
    public static final int TYPE_POLICY = 3;
    public static final int TYPE_OSX_CONFIGURATION_PROFILE = 4;
    public static final int TYPE_RESTRICTED_SOFTWARE = 5;
    public static final int TYPE_MANAGED_PREFERENCE_PROFILE = 6;
    public static final int TYPE_COMPUTER_GROUP = 7;
    public static final int TYPE_PERIPHERAL = 8;
    public static final int TYPE_PRESTAGE = 9;
    public static final int TYPE_LICENSED_SOFTWARE_LICENSE = 10;
    public static final int TYPE_PERIPHERAL_TYPE = 11;

    public static final int TYPE_COMPUTER_USER_PUSHTOKEN = 12;

    /**
     * Numbering jumps from 12 to 21 here, and no field uses the values in between.
     */
    public static final int TYPE_MOBILE_DEVICE = 21;
    public static final int TYPE_IOS_CONFIGURATION_PROFILE = 22;
    public static final int TYPE_MOBILE_DEVICE_APP = 23;
    public static final int TYPE_EBOOK = 24;
    public static final int TYPE_MOBILE_DEVICE_GROUP = 25;
    public static final int TYPE_MOBILE_DEVICE_PROVISIONING_PROFILE = 26;
    public static final int TYPE_MOBILE_DEVICE_ENROLLMENT_PROFILE = 27;
    public static final int TYPE_CLASSROOM = 28;
    public static final int TYPE_BUILDING = 41;
    public static final int TYPE_DEPARTMENT = 42;
    public static final int TYPE_NETWORK_SEGMENT = 43;
    public static final int TYPE_SITE = 44;
    public static final int TYPE_NETWORK_INTEGRATION = 45;
    public static final int TYPE_ACCOUNT = 51;
    public static final int TYPE_ACCOUNT_GROUP = 52;
    public static final int TYPE_USER = 53;
    public static final int TYPE_USER_GROUP = 54;
    public static final int TYPE_ADVANCED_USER_SEARCH = 55;
    public static final int TYPE_USER_MIGRATION = 56;
    public static final int TYPE_ADVANCED_USER_CONTENT_SEARCH = 57;
    /**
     * Between 57 and 70 the values are sparse: only 60 and 65 are used.
     */
    public static final int TYPE_ACCOUNT_PREFERENCES = 60;
    public static final int TYPE_PASSWORD_POLICY = 65;
    public static final int TYPE_ADVANCED_COMPUTER_SEARCH = 70;
    public static final int TYPE_ADVANCED_MOBILE_DEVICE_SEARCH = 71;
    public static final int TYPE_CATEGORY = 72;
    public static final int TYPE_COMPUTER_EXTENSION_ATTRIBUTE = 73;
    public static final int TYPE_DISTRIBUTION_SERVER = 74;
    public static final int TYPE_CLOUD_DISTRIBUTION_POINT = 75;
    public static final int TYPE_DISTRIBUTION_POINT = 76;

    public static final int TYPE_REMOVEABLE_MAC_ADDRESS = 77;

    public static final int TYPE_FILE_ATTACHMENT = 78;
    public static final int TYPE_ICON = 79;
    public static final int TYPE_LDAP_SERVER = 80;
    public static final int TYPE_NETBOOT_SERVER = 81;
    public static final int TYPE_SOFTWARE_UPDATE_SERVER = 82;
    public static final int TYPE_SELF_SERVICE_PLUGIN = 83;
    public static final int TYPE_COMPUTER_INVITATION = 84;
    public static final int TYPE_COMPUTER_INVITATION_USAGE = 85;
    public static final int TYPE_MOBILE_DEVICE_EXTENSION_ATTRIBUTE = 86;
    public static final int TYPE_USER_EXTENSION_ATTRIBUTE = 87;
    public static final int TYPE_REPORT = 88;
    public static final int TYPE_PACKAGE = 90;
    public static final int TYPE_SCRIPT = 91;
    public static final int TYPE_PRINTER = 92;

    public static final int TYPE_CONFIGURATION = 93;

    public static final int TYPE_DOCK_ITEM = 94;
    public static final int TYPE_DISK_ENCRYPTION = 95;

    public static final int TYPE_DIRECTORY_BINDING = 96;

    public static final int TYPE_SOFTWARE_UPDATE = 97;
    public static final int TYPE_NETBOOT_IMAGE = 98;
    public static final int TYPE_LOG = 99;

    public static final int TYPE_LOG_ACTION = 100;

    public static final int TYPE_POLICY_HISTORY = 103;

    public static final int TYPE_SCEP_CHALLENGE = 104;

    public static final int TYPE_FILE_VAULT_2_COMPUTER_KEY = 105;

    /**
     * Numbering resumes at 110 after 105, and nothing uses 106 to 109.
     */
    public static final int TYPE_MOBILE_DEVICE_INVITATION = 110;
    public static final int TYPE_MESSAGE = 111;
    public static final int TYPE_MOBILE_DEVICE_MANAGEMENT_COMMAND = 112;
    public static final int TYPE_APPLE_CONNECT = 113;
    public static final int TYPE_JSS_AUDIT = 114;
    public static final int TYPE_CASPER_IMAGING_PREFERENCES = 115;
    public static final int TYPE_COMPUTER_EXTENSION_ATTRIBUTE_TEMPLATE = 116;
    public static final int TYPE_AUTORUN_PREFERENCES = 117;
    public static final int TYPE_CLIENT_CHECKIN = 118;
    public static final int TYPE_CLIENT_SECURITY = 119;
    public static final int TYPE_COMPUTER_ENROLLMENT = 120;
    public static final int TYPE_DEVELOPER_CERTIFICATE_IDENTITY = 121;
    public static final int TYPE_COMPUTER_INVENTORY_COLLECTION = 122;
    public static final int TYPE_SELF_SERVICE = 123;
    public static final int TYPE_GSX_CONNECTION = 124;
    public static final int TYPE_JSS_SERVER_URL = 125;
    public static final int TYPE_LICENSED_SOFTWARE_TEMPLATE = 126;
    public static final int TYPE_NOTIFICATION = 127;
    public static final int TYPE_MOBILE_DEVICE_INVENTORY_COLLECTION = 128;
    public static final int TYPE_MDM_ACCESS_RIGHTS = 129;
    public static final int TYPE_MDM_ENROLLMENT = 130;
    public static final int TYPE_SELF_SERVICE_WEB_CLIP = 131;
    public static final int TYPE_PUSH_NOTIFICATION_SETTINGS = 132;
    public static final int TYPE_ACTIVATION_CODE = 133;
    public static final int TYPE_CHANGE_MANAGEMENT = 134;
    public static final int TYPE_CLUSTERING = 135;
    public static final int TYPE_SMTP_SERVER = 136;

    public static final int TYPE_TOMCAT_SETTINGS = 137;

    public static final int TYPE_COMPUTER_INVENTORY = 138;
    public static final int TYPE_MOBILE_DEVICE_INVENTORY = 139;
    public static final int TYPE_SETUP_ASSISTANT = 140;

    public static final int TYPE_PUSH_NOTIFICATION_KEYSTORE = 141;


    /**
     * Command types.
     */

    public static final int TYPE_CERTIFICATE_LIST_COMMAND = 142;

    /**
     * The values under the Command types heading continue the same sequence as the fields above,
     * so command type ids share one number space with every other type id here.
     */
    public static final int TYPE_CLEAR_PASSCODE_COMMAND = 143;

    public static final int TYPE_CONFIGURATION_PROFILE_COMMAND = 144;

    public static final int TYPE_DEVICE_INFORMATION_COMMAND = 145;

    public static final int TYPE_ERASE_DEVICE_COMMAND = 146;

    public static final int TYPE_INSTALLED_APPLICATION_LIST_COMMAND = 147;

    public static final int TYPE_INSTALL_PROVISING_PROFILE_COMMAND = 148;

    public static final int TYPE_LOCK_COMMAND = 149;

    public static final int TYPE_MANAGED_APPLICATION_LIST_COMMAND = 150;

    public static final int TYPE_PROFILE_LIST_COMMAND = 151;

    public static final int TYPE_PROVISIONING_PROFILE_LIST_COMMAND = 152;

    public static final int TYPE_SECURITY_INFO_COMMAND = 153;

    public static final int TYPE_UNMANAGE_DEVICE_COMMAND = 154;

    public static final int TYPE_MESSAGE_NOTIFICATION = 155;
    public static final int TYPE_AUTORUNDATA = 156;
    public static final int TYPE_SEARCH_ACTION = 157;

    public static final int TYPE_PKI = 158;
    public static final int TYPE_ISSUED_CERTIFICATE = 159;

    public static final int TYPE_MANAGED_SETTINGS_COMMAND = 160;

    public static final int TYPE_USER_NOTIFICATIONS = 161;

    public static final int TYPE_USER_EXTENSION_ATTRIBUTE_TEMPLATE = 162;

    public static final int TYPE_USER_INITIATED_ENROLLMENT = 163;

    public static final int TYPE_DEVICE_NAME_COMMAND = 164;

    public static final int TYPE_LAST_CLOUD_BACKUP_DATE_COMMAND = 165;

    public static final int TYPE_JSS_STARTUP_MESSAGE = 166;

    public static final int TYPE_KEYSTORE = 167;
    public static final int TYPE_GSX_CONNECTION_KEYSTORE = 168;
    public static final int TYPE_IOS_APP_MAINTENANCE = 169;
    public static final int TYPE_IDENTITY_CERTIFICATES = 170;
    public static final int TYPE_MAC_APP_SETTINGS = 171;

    public static final int TYPE_AVAILABLE_OS_UPDATES_COMMAND = 172;

    public static final int TYPE_SSO_SETTINGS = 173;
    public static final int TYPE_JSS_SUMMARY = 180;
    public static final int TYPE_SERVER_STATUS = 181;
    public static final int TYPE_DATABASE_SERVER_STATUS = 182;
    public static final int TYPE_LIMITED_ACCESS_MODE = 183;
    public static final int TYPE_LOGGING = 184;
    public static final int TYPE_ACKNOWLEDGEMENTS = 185;
    public static final int TYPE_FILE_ATTACHMENT_ASSIGNMENT = 186;

    public static final int TYPE_PRESTAGE_LOG = 200;
    public static final int TYPE_DISTRIBUTION_TECHNOLOGY_SETTINGS = 210;
    public static final int TYPE_RETENTION_POLICY = 220;
    public static final int TYPE_RETENTION_POLICY_SETTINGS = 221;
    public static final int TYPE_UPDATE_INVENTORY_COMMAND = 222;
    public static final int TYPE_PLUGIN_SETTINGS = 223;
    public static final int TYPE_VPP_USER_ACCOUNT = 250;
    public static final int TYPE_VPP_ADMIN_ACCOUNT = 252;
    public static final int TYPE_VPP_PROGRAM_LICENSE = 254;

    /**
     * 258 is declared before 255, 256 and 257; position in the class has no effect, only the value
     * does.
     */
    public static final int TYPE_VPP_ASSOCIATED_LICENSE = 258;
    public static final int TYPE_VPP_INVITATION = 255;
    public static final int TYPE_VPP_ASSIGNMENT = 256;
    public static final int TYPE_VPP_INVITATION_USAGE = 257;
    public static final int TYPE_APPLE_TV = 270;

    public static final int TYPE_REQUEST_MIRRORING_COMMAND = 271;

    public static final int TYPE_STOP_MIRRORING_COMMAND = 272;

    public static final int TYPE_MOBILE_DEVICE_MANAGED_APP_CONFIGURATION = 290;

    public static final int TYPE_MOBILE_DEVICE_MANAGED_APP_CONFIGURATION_COMMAND = 291;

    public static final int TYPE_SCHEMA_VERSION_INFORMATION = 300;

    public static final int TYPE_DISTRIBUTION_SERVER_INVITATION = 301;

    public static final int TYPE_MOBILE_DEVICE_APP_INVITATION = 302;
    public static final int TYPE_ACCOUNT_INVITATION = 303;
    public static final int TYPE_DEVICE_ENROLLMENT_PROGRAM_INSTANCE = 310;
    public static final int TYPE_MOBILE_DEVICE_PRESTAGE = 312;
    public static final int TYPE_COMPUTER_DEP_PRESTAGE = 313;
    public static final int TYPE_CONFIGURATOR_ENROLLMENT = 314;
    public static final int TYPE_JSS_METRICS = 320;
    public static final int TYPE_CHANGE_PASSWORD = 321;
    public static final int TYPE_BYO_PROFILE = 330;
    public static final int TYPE_ANDROID_DEVICE = 331;
    public static final int TYPE_BYO_PROFILE_CONFIGURATION = 332;
    public static final int TYPE_PUSH_PROXY_SETTINGS = 340;

    public static final int TYPE_MAC_APP = 350;

    public static final int TYPE_SELF_SERVICE_NOTIFICATION = 351;
    public static final int TYPE_IBEACON = 360;
    public static final int TYPE_DEVICE_NAME_PATTERN = 370;
    public static final int TYPE_OSX_CONFIGURATION_PROFILE_HISTORY = 380;
    public static final int TYPE_SELF_SERVICE_OBJECT_EVENT = 381;

    /**
     * 600 and 601 appear in the source before the 390s. As with the other fields, only the value
     * matters.
     */
    public static final int TYPE_SOFTWARE_TITLE = 600;
    public static final int TYPE_PATCH_SOFTWARE_TITLE_SUMMARY = 601;

    /**
     * These pick the sequence up at 390 after 381, even though they sit after the 600 block in
     * source order.
     */
    public static final int TYPE_JSAM = 390;
    public static final int TYPE_JSAM_INVITATION = 391;
    public static final int TYPE_JSAM_DISTRIBUTION_SERVER = 392;

    public static final int TYPE_LPS_SERVER_SETTINGS = 400;
    public static final int TYPE_WEBHOOK = 500;

    /**
     * UICRUDObject.getObjectID returns this value, so getTypeAsIntForObject yields 1234 for any
     * subclass that does not override it.
     */
    public static final int TYPE_UI_CRUD_OBJECT = 1234;

    public static final int TYPE_EDUCATION_FEATURE_SETTINGS = 4000;

    /**
     * 4000 and 4001 are the largest values here, and neither is a case label in
     * getCRUDObjectForID, so that method returns null for both.
     */
    public static final int TYPE_ASM_INSTANCE = 4001;

    /**
     * Static method that returns a CRUDObject specific to the passed in typeID
     *
     * @param typeID
     * @return the <b>CRUDObject</b> that corresponds to the passed in typeID, or null if none does.
     */
    public static CRUDObject getCRUDObjectForID(int typeID) {
        // Every branch, including default, assigns this before breaking, so the compiler accepts
        // the read at the return without an initializer.
        CRUDObject objectReturn;
        // Only the cases that call a constructor or a static get() factory can give a non-null
        // result. For example, 3 returns a new Policy, while 1 and an unlisted id such as 5000
        // both return null.
        switch (typeID) {
            // The explicit null cases behave exactly as default does, so a caller cannot tell a
            // listed type with no object apart from an unknown id.
            case TYPE_COMPUTER:
                objectReturn = null;
                break;
            case TYPE_LICENSED_SOFTWARE:
                objectReturn = new LicensedSoftware();
                break;
            case TYPE_POLICY:
                objectReturn = new Policy();
                break;
            case TYPE_OSX_CONFIGURATION_PROFILE:
                objectReturn = new OSXConfigurationProfile();
                break;
            case TYPE_RESTRICTED_SOFTWARE:
                objectReturn = null;
                break;
            case TYPE_MANAGED_PREFERENCE_PROFILE:
                objectReturn = null;
                break;
            case TYPE_COMPUTER_GROUP:
                // Built through the group class's static get() rather than a constructor, unlike
                // most other non-null cases.
                objectReturn = ComputerGroup.get();
                break;
            case TYPE_MOBILE_DEVICE:
                objectReturn = null;
                break;
            case TYPE_IOS_CONFIGURATION_PROFILE:
                objectReturn = new IOSConfigurationProfile();
                break;
            case TYPE_MOBILE_DEVICE_APP:
                objectReturn = new MobileDeviceApp();
                break;
            case TYPE_EBOOK:
                objectReturn = new EBook();
                break;
            case TYPE_MOBILE_DEVICE_GROUP:
                // Also built through a static get(), like the computer group case.
                objectReturn = MobileDeviceGroup.get();
                break;
            case TYPE_MOBILE_DEVICE_PROVISIONING_PROFILE:
                objectReturn = new ProvisioningProfile();
                break;
            case TYPE_BUILDING:
                objectReturn = null;
                break;
            case TYPE_DEPARTMENT:
                objectReturn = null;
                break;
            case TYPE_NETWORK_SEGMENT:
                objectReturn = null;
                break;
            case TYPE_ACCOUNT:
                objectReturn = null;
                break;
            case TYPE_ACCOUNT_GROUP:
                objectReturn = null;
                break;
            case TYPE_ADVANCED_COMPUTER_SEARCH:
                objectReturn = null;
                break;
            case TYPE_ADVANCED_MOBILE_DEVICE_SEARCH:
                objectReturn = null;
                break;
            case TYPE_COMPUTER_EXTENSION_ATTRIBUTE:
                objectReturn = new ComputerExtensionAttribute();
                break;
            case TYPE_PACKAGE:
                // Fully qualified because there is no import for this class, and the simple name
                // Package would otherwise resolve to java.lang.Package.
                objectReturn = new com.pelreren.jss.objects.packages.Package();
                break;
            case TYPE_SCRIPT:
                objectReturn = null;
                break;
            case TYPE_POLICY_HISTORY:
                objectReturn = null;
                break;
            case TYPE_MESSAGE_NOTIFICATION:
                objectReturn = null;
                break;
            case TYPE_AUTORUNDATA:
                objectReturn = null;
                break;
            case TYPE_IDENTITY_CERTIFICATES:
                objectReturn = null;
                break;
            case TYPE_MAC_APP:
                objectReturn = new MacApp();
                break;
            // Any id not listed lands here and returns null, including negative ids and
            // TYPE_UI_CRUD_OBJECT.
            default:
                objectReturn = null;
                break;
        }
        // May be null for most ids, so callers must check the result before using it.
        return objectReturn;
    }

    /**
     * Static method that returns the type ID that corresponds to the object per
     * the static integers included in this class.
     *
     * @param object
     * @return The <b>int</b> that corresponds to the passed in object.
     */
    public static int getTypeAsIntForObject(CRUDObject object) {
        // The id comes from the object itself rather than from a lookup here. A null argument
        // therefore throws NullPointerException, and the result is whatever the subclass's
        // getObjectID returns, such as 1234 for a UICRUDObject that does not override it.
        return object.getObjectID();
    }

    /**
     * Returns the parent object of the helper registered for the given type id.
     *
     * @param typeOfObject
     */
    public static CRUDObject getCRUDObjectForIDCompleteObjects(int typeOfObject) {
        // Unlike getCRUDObjectForID, this goes through the registered helper, so it covers any
        // type that has a helper, not only the switch cases. The lookup result is used without a
        // check, so the type id must have a helper registered.
        CRUDHelper helper = CRUDHelper.getCRUDHelperMap().get(typeOfObject);
        return helper.getParentObject();
    }

    /**
     * Returns a populated version of the object for the type id and object id
     *
     * @param typeIDOfObject
     * @param idOfObject
     * @param userAccount
     */
    public static CRUDObject getObjectForID(int typeIDOfObject, int idOfObject, Account userAccount) {
        // The lookup is the same as above, but the helper then reads the stored object with the
        // given id for the account. What happens for an object id with no stored object depends on
        // the helper's read.
        CRUDHelper helper = CRUDHelper.getCRUDHelperMap().get(typeIDOfObject);
        return helper.read(idOfObject, userAccount);
    }

    /**
     * Reads the object that a uid string names, by the same helper route as getObjectForID.
     */
    public static CRUDObject getObjectForUID(String uid, Account userAccount) {
        // Parsing splits the string into objectType, which selects the helper, and objectId, which
        // is passed to read.
        JamfUID parsedUID = JamfUID.parse(uid);
        CRUDHelper helper = CRUDHelper.getCRUDHelperMap().get(parsedUID.objectType);

        return helper.read(parsedUID.objectId, userAccount);
    }

    /**
     * Takes an already parsed uid and skips parsing by passing its two fields to getObjectForID,
     * so both overloads end in the same helper read.
     */
    public static CRUDObject getObjectForUID(JamfUID uid, Account userAccount) {
        return getObjectForID(uid.objectType, uid.objectId, userAccount);
    }
}
