/*
 * Converts legacy privilege labels and notification event labels into the privilege strings and
 * notification preference keys supplied by the current object model. An API privilege arrives as a
 * resource name followed by an HTTP method name and becomes one Create, Read, Update or Delete
 * privilege string, with a small rename table applied to the resource part first. A role privilege
 * label is matched exactly against a fixed list and expanded into a set of privilege strings.
 * Those strings come from the CRUD privileges a CRUDObject reports, from single Privilege
 * constants, or from the members of predefined privilege sets. A notification event label maps to
 * a single preference key. All methods are static, and the only shared state is the rename table,
 * filled once in the static initializer and only read afterwards.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearch;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearch;
import com.pelreren.jss.objects.autorun.PreStage;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.computermanagementframework.autorunpreferences.AutorunPreferences;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPoint;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.computergroup.SmartComputerGroup;
import com.pelreren.jss.objects.computergroup.StaticComputerGroup;
import com.pelreren.jss.objects.computermanagementframework.autorunpreferences.AutorunPreferences;
import com.pelreren.jss.objects.computermanagementframework.clientcheckin.ClientCheckIn;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurity;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollection;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.computermanagementframework.peripheral.PeripheralType;
import com.pelreren.jss.objects.computermanagementframework.removablemacaddress.RemovableMACAddress;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfService;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServicePlugin;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.diskencryption.DiskEncryption;
import com.pelreren.jss.objects.diskencryption.FileVault2Certificate;
import com.pelreren.jss.objects.distributionpoint.DistributionPoint;
import com.pelreren.jss.objects.distributionserver.DistributionServer;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.enrollment.Enrollment;
import com.pelreren.jss.objects.globalmanagement.gsxconnection.GSXConnection;
import com.pelreren.jss.objects.globalmanagement.jssserverurl.JSSServerURL;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitation;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftware;
import com.pelreren.jss.objects.managedpreferenceprofile.ManagedPreferenceProfile;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.MobileDeviceEnrollmentProfile;
import com.pelreren.jss.objects.mobiledevicegroup.SmartMobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.StaticMobileDeviceGroup;
import com.pelreren.jss.objects.mobiledeviceinventorycollection.MobileDeviceInventoryCollection;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfService;
import com.pelreren.jss.objects.netbootserver.NetbootServer;
import com.pelreren.jss.objects.networksegment.NetworkSegment;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.pki.PKI;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfile;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystore;
import com.pelreren.jss.objects.restrictedsoftware.RestrictedSoftware;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.softwareupdateserver.SoftwareUpdateServer;
import com.pelreren.jss.objects.system.activationcode.ActivationCode;
import com.pelreren.jss.objects.system.changemanagement.ChangeManagement;
import com.pelreren.jss.objects.system.clustering.Clustering;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.system.limitedaccess.LimitedAccessSettings;
import com.pelreren.jss.objects.system.retentionpolicy.RetentionPolicySettings;
import com.pelreren.jss.objects.system.smtpserver.SMTPServer;
import com.pelreren.jss.objects.system.tomcat.TomcatSettings;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications.UserNotificationEvent;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static conversions; each public converter builds and returns a fresh set or a string,
 * so a caller may modify a returned set without affecting later calls.
 */
public class UpdateUserAndGroupPrivilegeHelper {
    /**
     * Renames applied to the resource part of an API privilege before the verb prefix is added;
     * keys must match the text before the method name exactly, including case, and resources
     * without an entry pass through unchanged.
     */
    private static final Map<String, String> legacyAPIPrivileges = new HashMap<String, String>();

    static {
        // Example: "Computer Invitations GET" has the resource "Computer Invitations", which this
        // entry turns into the privilege "Read Computer Enrollment Invitations".
        legacyAPIPrivileges.put("Computer Invitations", "Computer Enrollment Invitations");
        legacyAPIPrivileges.put("Mobile Device Enrollment Profiles", "Enrollment Profiles");
        legacyAPIPrivileges.put("Configuration Profiles", "iOS Configuration Profiles");
        legacyAPIPrivileges.put("Mobile Device Invitations", "Mobile Device Enrollment Invitations");
        legacyAPIPrivileges.put("Mobile Device Provisioning Profiles", "Provisioning Profiles");
    }

    /**
     * Returns the renamed resource, or the input itself when the table has no entry for it, so
     * unknown resources keep their legacy names.
     */
    private static String getLegacyAPIPrivilege(String privilege) {
        if (legacyAPIPrivileges.containsKey(privilege)) {
            return legacyAPIPrivileges.get(privilege);
        } else {
            return privilege;
        }
    }

    /**
     * Turns one legacy API privilege string into at most one new privilege: the text before the
     * method name, minus one separator character, is renamed and then prefixed with Read, Update,
     * Create or Delete for GET, PUT, POST or DELETE. The result is an empty set for an empty
     * string or when none of the four method names appears. The input must not be null, because
     * equals is called on it.
     */
    public static Set<String> convertLegacyAPIPrivilege(String legacyAPIPrivilege) {
        Set<String> privileges = new HashSet<String>();

        // An empty input skips all parsing and yields the empty set.
        if (!legacyAPIPrivilege.equals("")) {
            // indexOf is case-sensitive and finds the first occurrence anywhere in the string, so
            // the method name need not come last; pos - 1 drops the single character assumed to
            // separate it from the resource, so at least one character must precede the method
            // name or the end index would be negative.
            int pos = legacyAPIPrivilege.indexOf("GET");
            String thisPriv = "";
            boolean change = false;

            // The last matching HTTP method determines the resulting privilege
            if (pos != -1) {
                // Example: for "Policies GET", pos is 9 and substring(0, 8) is "Policies", which
                // has no rename entry, so thisPriv becomes "Read Policies".
                thisPriv = "Read " + getLegacyAPIPrivilege(legacyAPIPrivilege.substring(0, pos - 1));
                change = true;
            }

            // The four checks run independently, so a string holding several method names still
            // yields a single privilege, built from the text before the method checked last.
            pos = legacyAPIPrivilege.indexOf("PUT");
            if (pos != -1) {
                thisPriv = "Update " + getLegacyAPIPrivilege(legacyAPIPrivilege.substring(0, pos - 1));
                change = true;
            }

            pos = legacyAPIPrivilege.indexOf("POST");
            if (pos != -1) {
                thisPriv = "Create " + getLegacyAPIPrivilege(legacyAPIPrivilege.substring(0, pos - 1));
                change = true;
            }

            // DELETE is checked last, so its result replaces whatever an earlier method produced
            // for the same string.
            pos = legacyAPIPrivilege.indexOf("DELETE");
            if (pos != -1) {
                thisPriv = "Delete " + getLegacyAPIPrivilege(legacyAPIPrivilege.substring(0, pos - 1));
                change = true;
            }

            // change keeps the unset initial value of thisPriv out of the result when no method
            // name matched.
            if (change) {
                privileges.add(thisPriv);
            }
        }

        return privileges;
    }

    /**
     * Expands one legacy role privilege label into the set of new privilege strings that grant the
     * same rights. Labels are compared with case-sensitive equals in a single if/else chain, so
     * only the first matching branch runs and any label not listed returns an empty set. A null
     * label throws, because equals is called on it. The HashSet merges duplicates, so a privilege
     * added twice within a branch appears once.
     */
    public static Set<String> convertLegacyRolePrivilege(String legacyRolePrivilege) {
        Set<String> privileges = new HashSet<String>();

        if (legacyRolePrivilege.equals("Manage Buildings and Departments")) {
            // Manage-style labels grant all four CRUD privileges of each object named; the new
            // instances exist only to ask for their privilege strings.
            privileges.addAll(addPrivilegesFromObject(new Building()));
            privileges.addAll(addPrivilegesFromObject(new Department()));
        } else if (legacyRolePrivilege.equals("Manage Network Segments")) {
            privileges.addAll(addPrivilegesFromObject(new NetworkSegment()));
        } else if (legacyRolePrivilege.equals("Manage Computer Management Framework Settings")) {
            // The framework settings label covers five separate objects, each contributing its
            // full set of CRUD privileges.
            privileges.addAll(addPrivilegesFromObject(new ClientCheckIn()));
            privileges.addAll(addPrivilegesFromObject(new ClientSecurity()));
            privileges.addAll(addPrivilegesFromObject(new Enrollment()));
            privileges.addAll(addPrivilegesFromObject(new SelfService()));
            privileges.addAll(addPrivilegesFromObject(new SelfServicePlugin()));
        } else if (legacyRolePrivilege.equals("Manage Disk Encryption")) {
            privileges.addAll(addPrivilegesFromObject(new DiskEncryption()));
        } else if (legacyRolePrivilege.equals("Manage Disk Encryption Institutional Key")) {
            privileges.addAll(addPrivilegesFromObject(new FileVault2Certificate()));
        } else if (legacyRolePrivilege.equals("Manage Autorun Preferences")) {
            privileges.addAll(addPrivilegesFromObject(new AutorunPreferences()));
        } else if (legacyRolePrivilege.equals("Manage Servers")) {
            // All five server and distribution point types receive full CRUD privileges from this
            // one label.
            privileges.addAll(addPrivilegesFromObject(new DistributionPoint()));
            privileges.addAll(addPrivilegesFromObject(new SoftwareUpdateServer()));
            privileges.addAll(addPrivilegesFromObject(new NetbootServer()));
            privileges.addAll(addPrivilegesFromObject(new CloudDistributionPoint()));
            privileges.addAll(addPrivilegesFromObject(new DistributionServer()));
        } else if (legacyRolePrivilege.equals("Manage Inventory Preferences")) {
            // Inventory preferences span both computer and mobile device collection settings as
            // well as computer extension attributes.
            privileges.addAll(addPrivilegesFromObject(new ComputerInventoryCollection()));
            privileges.addAll(addPrivilegesFromObject(new ComputerExtensionAttribute()));
            privileges.addAll(addPrivilegesFromObject(new MobileDeviceInventoryCollection()));
        } else if (legacyRolePrivilege.equals("Manage Peripheral Types")) {
            privileges.addAll(addPrivilegesFromObject(new PeripheralType()));
        } else if (legacyRolePrivilege.equals("Manage Removable MAC Addresses")) {
            privileges.addAll(addPrivilegesFromObject(new RemovableMACAddress()));
        } else if (legacyRolePrivilege.equals("Manage Saved Searches")) {
            privileges.addAll(addPrivilegesFromObject(new AdvancedComputerSearch()));
            privileges.addAll(addPrivilegesFromObject(new AdvancedMobileDeviceSearch()));
        } else if (legacyRolePrivilege.equals("Use Casper Admin")) {
            // The admin-use and admin-save labels copy every member of a predefined privilege set
            // instead of naming objects, so their result follows whatever that set contains.
            for (Privilege p : PrivilegeHelper.PRIVILEGE_SET_ADMIN_USE.getMembers()) {
                privileges.add(p.getPrivilege());
            }
        } else if (legacyRolePrivilege.equals("Save With Casper Admin")) {
            for (Privilege p : PrivilegeHelper.PRIVILEGE_SET_ADMIN_SAVE.getMembers()) {
                privileges.add(p.getPrivilege());
            }
        } else if (legacyRolePrivilege.equals("Manage Mobile Device Management Framework Settings")) {
            // Enrollment is also granted by the computer management framework label above, so the
            // result sets of these two labels overlap.
            privileges.addAll(addPrivilegesFromObject(new Enrollment()));
            privileges.addAll(addPrivilegesFromObject(new MobileDeviceSelfService()));
        } else if (legacyRolePrivilege.equals("Manage Global Management Framework Settings")) {
            privileges.addAll(addPrivilegesFromObject(new JSSServerURL()));
        } else if (legacyRolePrivilege.equals("Manage JSS Accounts")) {
            // Managing accounts also grants full CRUD privileges on sites.
            privileges.addAll(addPrivilegesFromObject(new Account()));
            privileges.addAll(addPrivilegesFromObject(new Site()));
        } else if (legacyRolePrivilege.equals("Manage LDAP Servers")) {
            privileges.addAll(addPrivilegesFromObject(new LDAPServer()));
        } else if (legacyRolePrivilege.equals("Manage General JSS Settings")) {
            // General settings expand to nine settings objects, each granting its four CRUD
            // privileges.
            privileges.addAll(addPrivilegesFromObject(new ActivationCode()));
            privileges.addAll(addPrivilegesFromObject(new Clustering()));
            privileges.addAll(addPrivilegesFromObject(new ChangeManagement()));
            privileges.addAll(addPrivilegesFromObject(new GSXConnection()));
            privileges.addAll(addPrivilegesFromObject(new SMTPServer()));
            privileges.addAll(addPrivilegesFromObject(new TomcatSettings()));
            privileges.addAll(addPrivilegesFromObject(new LimitedAccessSettings()));
            privileges.addAll(addPrivilegesFromObject(new PKI()));
            privileges.addAll(addPrivilegesFromObject(new PushNotificationKeystore()));
        } else if (legacyRolePrivilege.equals("View Database/Web Application Health")) {
            // Maps to no privilege
        } else if (legacyRolePrivilege.equals("Flush Database Logs")) {
            privileges.addAll(addPrivilegesFromObject(new RetentionPolicySettings()));
        } else if (legacyRolePrivilege.equals("Manage Policies")) {
            privileges.addAll(addPrivilegesFromObject(new Policy()));
        } else if (legacyRolePrivilege.equals("Manage Configuration Profiles")) {
            // This label grants privileges only for the configuration profile type built here;
            // mobile device profiles are handled by a separate label further down.
            privileges.addAll(addPrivilegesFromObject(new OSXConfigurationProfile()));
        } else if (legacyRolePrivilege.equals("Manage Managed Preferences")) {
            privileges.addAll(addPrivilegesFromObject(new ManagedPreferenceProfile()));
        } else if (legacyRolePrivilege.equals("Manage PreStages")) {
            privileges.addAll(addPrivilegesFromObject(new PreStage()));
        } else if (legacyRolePrivilege.equals("Manage Restricted Software")) {
            privileges.addAll(addPrivilegesFromObject(new RestrictedSoftware()));
        } else if (legacyRolePrivilege.equals("Manage Smart Computer Groups")) {
            privileges.addAll(addPrivilegesFromObject(new SmartComputerGroup()));
        } else if (legacyRolePrivilege.equals("Manage Static Computer Groups")) {
            privileges.addAll(addPrivilegesFromObject(new StaticComputerGroup()));
        } else if (legacyRolePrivilege.equals("Send Computer Remote Lock Command")) {
            // Command-style labels map to one fixed Privilege constant each through
            // addPrivilegesFromPrivilege, rather than to object CRUD rights.
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_JSS_COMPUTER_LOCK));
        } else if (legacyRolePrivilege.equals("Send Computer Remote Wipe Command")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_JSS_COMPUTER_WIPE));
        } else if (legacyRolePrivilege.equals("Send Computer Unmanage Command")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_JSS_COMPUTER_UNMANAGE));
        } else if (legacyRolePrivilege.equals("Manage Licensed Software")) {
            privileges.addAll(addPrivilegesFromObject(new LicensedSoftware()));
        } else if (legacyRolePrivilege.equals("Screen Share with Remote Computers")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_REMOTE_SCREEN_SHARE));
        } else if (legacyRolePrivilege.equals("Screen Share with Remote Computers Without Asking")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_REMOTE_SCREEN_SHARE_NO_PROMPT));
        } else if (legacyRolePrivilege.equals("Perform Advanced Searches")) {
            // The three advanced-search labels split the CRUD rights of both search types between
            // them: performing grants create, saving grants update and delete, and viewing grants
            // read, so all three together equal what Manage Saved Searches grants in one label.
            privileges.addAll(addCreateFromObject(new AdvancedComputerSearch()));
            privileges.addAll(addCreateFromObject(new AdvancedMobileDeviceSearch()));
        } else if (legacyRolePrivilege.equals("Save Advanced Searches")) {
            privileges.addAll(addUpdateFromObject(new AdvancedComputerSearch()));
            privileges.addAll(addDeleteFromObject(new AdvancedComputerSearch()));
            privileges.addAll(addUpdateFromObject(new AdvancedMobileDeviceSearch()));
            privileges.addAll(addDeleteFromObject(new AdvancedMobileDeviceSearch()));
        } else if (legacyRolePrivilege.equals("View Saved Searches")) {
            privileges.addAll(addReadFromObject(new AdvancedComputerSearch()));
            privileges.addAll(addReadFromObject(new AdvancedMobileDeviceSearch()));
        } else if (legacyRolePrivilege.equals("Add Computers Manually")) {
            privileges.addAll(addCreateFromObject(new Computer()));
        } else if (legacyRolePrivilege.equals("View Details on Inventory Items")) {
            privileges.addAll(addReadFromObject(new Computer()));
        } else if (legacyRolePrivilege.equals("Edit Inventory Items")) {
            // Editing inventory grants read and update, but not create or delete, on computers,
            // peripherals and mobile devices; the mobile device object comes from the helper's
            // default instance rather than from a constructor.
            privileges.addAll(addReadFromObject(new Computer()));
            privileges.addAll(addReadFromObject(new Peripheral()));
            privileges.addAll(addReadFromObject(MobileDeviceHelper.getDefaultInstance().createNewObject()));
            privileges.addAll(addUpdateFromObject(new Computer()));
            privileges.addAll(addUpdateFromObject(new Peripheral()));
            privileges.addAll(addUpdateFromObject(MobileDeviceHelper.getDefaultInstance().createNewObject()));
        } else if (legacyRolePrivilege.equals("Edit Autorun Data")) {
            // Editing autorun data is expressed as update rights on computers only.
            privileges.addAll(addUpdateFromObject(new Computer()));
        } else if (legacyRolePrivilege.equals("Send Email to End Users via JSS")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_JSS_SEND_EMAIL_TO_USERS));
        } else if (legacyRolePrivilege.equals("Delete Inventory Items")) {
            // Deleting inventory grants only the delete privilege of each of the three inventory
            // object types.
            privileges.addAll(addDeleteFromObject(new Computer()));
            privileges.addAll(addDeleteFromObject(new Peripheral()));
            privileges.addAll(addDeleteFromObject(MobileDeviceHelper.getDefaultInstance().createNewObject()));
        } else if (legacyRolePrivilege.equals("Add Hardware")) {
            privileges.addAll(addCreateFromObject(new Computer()));
            privileges.addAll(addCreateFromObject(new Peripheral()));
            privileges.addAll(addCreateFromObject(MobileDeviceHelper.getDefaultInstance().createNewObject()));
            // User create is added only when user migration has already occurred, so this label
            // can yield one more privilege depending on that state at the moment of the call.
            if (UserMigrationHelper.hasUserMigrationOccurred()) {
                privileges.addAll(addCreateFromObject(new User()));
            }
        } else if (legacyRolePrivilege.equals("Add Computers Remotely")) {
            // Adding computers remotely, creating packages for adding computers, and enrolling
            // computers each combine create on computers with one specific privilege.
            privileges.addAll(addCreateFromObject(new Computer()));
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_RECON_ADD_COMPUTERS_REMOTELY));
        } else if (legacyRolePrivilege.equals("Create QuickAdd Packages")) {
            privileges.addAll(addCreateFromObject(new Computer()));
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_RECON_CREATE_QUICK_ADD));
        } else if (legacyRolePrivilege.equals("Enroll OS X Computers")) {
            privileges.addAll(addCreateFromObject(new Computer()));
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_JSS_ENROLL_COMPUTERS_AND_DEVICES));
        } else if (legacyRolePrivilege.equals("Manage Mobile Device Profiles")) {
            // Mobile device profile management covers both configuration and provisioning profiles
            // with full CRUD rights.
            privileges.addAll(addPrivilegesFromObject(new IOSConfigurationProfile()));
            privileges.addAll(addPrivilegesFromObject(new ProvisioningProfile()));
        } else if (legacyRolePrivilege.equals("Manage Computer Enrollment Preferences")) {
            privileges.addAll(addPrivilegesFromObject(new ComputerInvitation()));
        } else if (legacyRolePrivilege.equals("Send Mobile Device Remote Lock Command")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_LOCK));
        } else if (legacyRolePrivilege.equals("Send Mobile Device Remove Passcode Command")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_CLEAR_PASSCODE));
        } else if (legacyRolePrivilege.equals("Send Mobile Device Remote Wipe Command")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_WIPE));
            // The remote wipe label also grants the managed settings privilege, so it yields two
            // privilege strings.
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_MANAGED_SETTINGS));
        } else if (legacyRolePrivilege.equals("Manage Mobile Device Enrollments")) {
            // Managing enrollments grants full CRUD rights on both enrollment profiles and
            // enrollment invitations for mobile devices.
            privileges.addAll(addPrivilegesFromObject(new MobileDeviceEnrollmentProfile()));
            privileges.addAll(addPrivilegesFromObject(new MobileDeviceInvitation()));
        } else if (legacyRolePrivilege.equals("Manage Mobile Device App Catalog")) {
            privileges.addAll(addPrivilegesFromObject(new MobileDeviceApp()));
        } else if (legacyRolePrivilege.equals("Manage Mobile Device eBook Catalog")) {
            privileges.addAll(addPrivilegesFromObject(new EBook()));
        } else if (legacyRolePrivilege.equals("Manage Smart Mobile Device Groups")) {
            privileges.addAll(addPrivilegesFromObject(new SmartMobileDeviceGroup()));
        } else if (legacyRolePrivilege.equals("Manage Static Mobile Device Groups")) {
            privileges.addAll(addPrivilegesFromObject(new StaticMobileDeviceGroup()));
        } else if (legacyRolePrivilege.equals("Manage Classes")) {
            privileges.addAll(addPrivilegesFromObject(new Classroom()));
        } else if (legacyRolePrivilege.equals("Send Inventory Requests to Mobile Devices")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_INVENTORY_REQUEST));
        } else if (legacyRolePrivilege.equals("Enroll Mobile Devices")) {
            // Mobile device enrollment mirrors computer enrollment: create on a mobile device plus
            // the same shared enrollment privilege used by the computer enrollment label.
            privileges.addAll(addCreateFromObject(MobileDeviceHelper.getDefaultInstance().createNewObject()));
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_JSS_ENROLL_COMPUTERS_AND_DEVICES));
        } else if (legacyRolePrivilege.equals("Unmanage Mobile Devices")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_UNMANAGE));
        } else if (legacyRolePrivilege.equals("Change Password")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_JSS_CHANGE_PASSWORD));
        } else if (legacyRolePrivilege.equals("View License Serial Numbers")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_JSS_VIEW_LICENSE_SERIAL_NUMBER));
        } else if (legacyRolePrivilege.equals("View Disk Encryption Recovery Key")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_JSS_VIEW_FILEVAULT_2_KEY));
        } else if (legacyRolePrivilege.equals("Flush Policy Histories")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_JSS_FLUSH_POLICY_LOGS));
        } else if (legacyRolePrivilege.equals("Use Casper Imaging")) {
            // Launching imaging also grants read and update, but not create or delete, on autorun
            // preferences.
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_IMAGING_LAUNCH));
            privileges.addAll(addReadFromObject(new AutorunPreferences()));
            privileges.addAll(addUpdateFromObject(new AutorunPreferences()));
        } else if (legacyRolePrivilege.equals("Customize a Configuration")) {
            // The six local-setting labels below map to this same customize-configuration
            // privilege, so any one of them alone grants the whole customization right.
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_IMAGING_CUSTOMIZE_CONFIGURATION));
        } else if (legacyRolePrivilege.equals("Store Autorun Data")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_IMAGING_STORE_AUTORUN));
        } else if (legacyRolePrivilege.equals("Create Local Accounts")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_IMAGING_CUSTOMIZE_CONFIGURATION));
        } else if (legacyRolePrivilege.equals("Bind to Active Directory Locally")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_IMAGING_CUSTOMIZE_CONFIGURATION));
        } else if (legacyRolePrivilege.equals("Set Open Firmware Password Locally")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_IMAGING_CUSTOMIZE_CONFIGURATION));
        } else if (legacyRolePrivilege.equals("Modify Network Settings Locally")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_IMAGING_CUSTOMIZE_CONFIGURATION));
        } else if (legacyRolePrivilege.equals("Set ARD Fields Locally")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_IMAGING_CUSTOMIZE_CONFIGURATION));
        } else if (legacyRolePrivilege.equals("Use Advanced Options Locally")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_IMAGING_CUSTOMIZE_CONFIGURATION));
        } else if (legacyRolePrivilege.equals("Use Casper Remote")) {
            // The remaining labels each map to exactly one remote-action Privilege constant.
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_REMOTE_LAUNCH));
        } else if (legacyRolePrivilege.equals("Install/Uninstall Software Remotely")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_REMOTE_PACKAGES));
        } else if (legacyRolePrivilege.equals("Run Scripts Remotely")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_REMOTE_SCRIPTS));
        } else if (legacyRolePrivilege.equals("Map Printers Remotely")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_REMOTE_PRINTERS));
        } else if (legacyRolePrivilege.equals("Add Dock Items Remotely")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_REMOTE_DOCK_ITEMS));
        } else if (legacyRolePrivilege.equals("Manage Local User Accounts Remotely")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_REMOTE_LOCAL_ACCOUNTS));
        } else if (legacyRolePrivilege.equals("Change Casper's SSH Accounts Remotely")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_REMOTE_MANAGEMENT_ACCOUNT));
        } else if (legacyRolePrivilege.equals("Bind to Active Directory Remotely")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_REMOTE_BIND));
        } else if (legacyRolePrivilege.equals("Set Open Firmware/EFI Passwords Remotely")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_REMOTE_EFI));
        } else if (legacyRolePrivilege.equals("Reboot Computers Remotely")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_REMOTE_REBOOT));
        } else if (legacyRolePrivilege.equals("Perform Maintenance Tasks Remotely")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_REMOTE_MAINTENANCE));
        } else if (legacyRolePrivilege.equals("Search for Files/Processes Remotely")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_REMOTE_FILES_PROCESSES));
        } else if (legacyRolePrivilege.equals("Enable Disk Encryption Configurations Remotely")) {
            privileges.addAll(addPrivilegesFromPrivilege(PrivilegeHelper.PRIVILEGE_CASPER_REMOTE_DISK_ENCRYPTION));
        }

        // Unrecognized labels, and the health-view label, reach this point with the set still
        // empty.
        return privileges;
    }

    /**
     * Maps a legacy notification event label to the preference key of the matching notification
     * event; matching is exact and case-sensitive, and a null label throws because equals is
     * called on it.
     */
    public static String convertLegacyNotificationEvent(String legacyNotificationEvent) {
        if (legacyNotificationEvent.equals("Computer Added from PreStage")) {
            return UserNotificationEvent.COMPUTER_ADDED_FROM_PRESTAGE.getPreferenceKey();
        } else if (legacyNotificationEvent.equals("Imaging/Autorun Error")) {
            return UserNotificationEvent.IMAGING_ERROR.getPreferenceKey();
        } else if (legacyNotificationEvent.equals("Policy Execution Error")) {
            return UserNotificationEvent.POLICY_ERROR.getPreferenceKey();
        } else if (legacyNotificationEvent.equals("Restricted Software Violation")) {
            return UserNotificationEvent.RESTRICTED_SOFTWARE_VIOLATION.getPreferenceKey();
        } else if (legacyNotificationEvent.equals("Software License Violation")) {
            return UserNotificationEvent.SOFTWARE_LICENSE_VIOLATION.getPreferenceKey();
        } else if (legacyNotificationEvent.equals("Smart Computer Group Change")) {
            return UserNotificationEvent.SMART_COMPUTER_GROUP_CHANGE.getPreferenceKey();
        } else if (legacyNotificationEvent.equals("Smart Mobile Device Group Change")) {
            return UserNotificationEvent.SMART_MOBILE_DEVICE_GROUP_CHANGE.getPreferenceKey();
        } else if (legacyNotificationEvent.equals("JSS Service Restart")) {
            return UserNotificationEvent.JSS_SERVICE_RESTART.getPreferenceKey();
        } else if (legacyNotificationEvent.equals("Successful Backup of Database")) {
            return UserNotificationEvent.SUCCESSFUL_BACKUP_OF_DATABASE.getPreferenceKey();
        } else if (legacyNotificationEvent.equals("Unsuccessful Backup of Database")) {
            return UserNotificationEvent.UNSUCCESSFUL_BACKUP_OF_DATABASE.getPreferenceKey();
        } else if (legacyNotificationEvent.equals("JDS/Cloud File Upload Failure")) {
            return UserNotificationEvent.FILE_UPLOAD_FAILED.getPreferenceKey();
        }
        // Any unrecognized label returns an empty string rather than null.
        return "";
    }

    /**
     * Each of the four single-operation helpers wraps one CRUD privilege of the object in a new
     * one-element set, so the caller can pass it to addAll just like the full-CRUD helper's
     * result.
     */
    private static Set<String> addCreateFromObject(CRUDObject o) {
        Set<String> privileges = new HashSet<String>();
        privileges.add(o.getPrivilegeCreate());
        return privileges;
    }

    private static Set<String> addReadFromObject(CRUDObject o) {
        Set<String> privileges = new HashSet<String>();
        privileges.add(o.getPrivilegeRead());
        return privileges;
    }

    private static Set<String> addUpdateFromObject(CRUDObject o) {
        Set<String> privileges = new HashSet<String>();
        privileges.add(o.getPrivilegeUpdate());
        return privileges;
    }

    private static Set<String> addDeleteFromObject(CRUDObject o) {
        Set<String> privileges = new HashSet<String>();
        privileges.add(o.getPrivilegeDelete());
        return privileges;
    }

    /**
     * Wraps one Privilege constant's string in a new set, so single privileges merge into the
     * result the same way object privileges do.
     */
    private static Set<String> addPrivilegesFromPrivilege(Privilege p) {
        Set<String> privileges = new HashSet<String>();
        privileges.add(p.getPrivilege());
        return privileges;
    }

    /**
     * Collects the create, read, update and delete privileges of the object; if it reports the
     * same string for two operations, the set keeps it once, so the result can have fewer than
     * four entries.
     */
    private static Set<String> addPrivilegesFromObject(CRUDObject o) {
        Set<String> privileges = new HashSet<String>();
        privileges.add(o.getPrivilegeCreate());
        privileges.add(o.getPrivilegeRead());
        privileges.add(o.getPrivilegeUpdate());
        privileges.add(o.getPrivilegeDelete());
        return privileges;
    }
}
