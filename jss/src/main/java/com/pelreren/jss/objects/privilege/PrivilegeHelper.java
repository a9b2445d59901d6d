/*
 * Keeps the catalogue of privilege names and groups them for callers. Fixed privileges are static
 * constants that the getters return in new lists. Privileges tied to object types are found by
 * scanning the com.pelreren.jss package with Reflections and creating an instance of each concrete
 * CRUDObject subtype. The results are cached in static fields that the getters build on first use.
 * The site-limited and ignored-for-site lists come from the same build call, and the admin string
 * list is built lazily and shared by several methods.
 */
package com.pelreren.jss.objects.privilege;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.client.imaging.Configuration;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.directorybinding.DirectoryBinding;
import com.pelreren.jss.objects.dockitem.DockItem;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitation;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.MobileDeviceEnrollmentProfile;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.printer.Printer;
import com.pelreren.jss.objects.script.Script;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.reflections.Reflections;

public class PrivilegeHelper {
	/**
	 * Shared logger for both reflection scans; most output is debug or trace, and errors while
	 * creating an instance are logged with their stack trace.
	 */
	private static Logger jamfLog = Logger.getLogger(PrivilegeHelper.class);

	/**
	 * Sorted object types that carry their own privileges, built by createPrivilegeMap; it stays
	 * null until the first getPrivilegeMap call or a direct build call.
	 */
	private static List<CRUDObject> privilegeMap = null;
	/**
	 * Site-aware or site-viewable object types; it is filled in the same pass as the next field,
	 * so both lists are either null or set together.
	 */
	private static List<CRUDObject> siteLimitedPrivilegeMap = null;
	/**
	 * Object types that are neither site-aware nor viewable in sites, but would otherwise qualify
	 * for the site-limited list.
	 */
	private static List<CRUDObject> privilegesToIgnoreForSiteMap = null;

	/**
	 * Cached admin privilege strings; buildCasperAdminList assigns it only after the local list is
	 * fully filled, so a reader of this volatile field sees null, an empty list or a filled list.
	 */
	private static volatile List<String> adminList = null;

	/**
	 * Matched only against the simple name of a class's direct superclass. A class extending
	 * ComputerGroup qualifies, but a class whose direct parent is some other, unlisted subclass is
	 * skipped even if a listed class sits higher in its hierarchy.
	 */
	private final static Set<String> privilegedClassNames = new HashSet<>(Arrays.asList(
			"DeployableObject",
			"CRUDObject",
			"MobileDeviceShell",
			"ComputerShell",
			"AbstractCommand",
			"ManagementShell",
			"AdvancedSearch",
			"ComputerGroup",
			"MobileDeviceGroup",
			"UserGroup",
			"ExtensionAttribute",
			"EnrollmentProfile",
			"Invitation",
			"ConfigurationProfile",
			"DeviceEnrollmentPrestage",
			"SelfServiceObject",
			"App",
			"SelfServiceObjectEvent"));

	//Privileges not tied to objects
	public static final Privilege PRIVILEGE_JSS_CHANGE_PASSWORD = new Privilege(
			"Change Password");

	public static final Privilege PRIVILEGE_JSS_ALLOW_USER_TO_ENROLL = new Privilege(
			"Allow User to Enroll");

	public static final Privilege PRIVILEGE_JSS_ENROLL_COMPUTERS_AND_DEVICES = new Privilege(
			"Enroll Computers and Mobile Devices");

	public static final Privilege PRIVILEGE_JSS_VIEW_LICENSE_SERIAL_NUMBER = new Privilege(
			"View License Serial Numbers");

	public static final Privilege PRIVILEGE_JSS_SEND_EMAIL_TO_USERS = new Privilege(
			"Send Email to End Users via JSS");

	public static final Privilege PRIVILEGE_JSS_SEND_MESSAGES_TO_SELF_SERVICE = new Privilege(
			"Send Messages to Self Service Mobile");

	public static final Privilege PRIVILEGE_JSS_INFORMATION = new Privilege(
			"View JSS Information");

	public static final Privilege PRIVILEGE_JSS_COMPUTER_LOCK = new Privilege(
			"Send Computer Remote Lock Command");

	public static final Privilege PRIVILEGE_JSS_COMPUTER_WIPE = new Privilege(
			"Send Computer Remote Wipe Command");

	public static final Privilege PRIVILEGE_JSS_COMPUTER_UNMANAGE = new Privilege(
			"Send Computer Unmanage Command");

	public static final Privilege PRIVILEGE_JSS_VIEW_FILEVAULT_2_KEY = new Privilege(
			"View Disk Encryption Recovery Key");

	public static final Privilege PRIVILEGE_JSS_VIEW_ACTIVATION_LOCK_BYPASS_CODE = new Privilege(
			"View Activation Lock Bypass Code");

	public static final Privilege PRIVILEGE_JSS_FLUSH_POLICY_LOGS = new Privilege(
			"Flush Policy Logs");

	public static final Privilege PRIVILEGE_JSS_FLUSH_SELF_SERVICE_LOGS = new Privilege(
			"Flush Self Service Logs");

	public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_INVENTORY_REQUEST = new Privilege(
			"Send Inventory Requests to Mobile Devices");

	public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_LOCK = new Privilege(
			"Send Mobile Device Remote Lock Command");

	public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_CLEAR_PASSCODE = new Privilege(
			"Send Mobile Device Remove Passcode Command");

	public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_CLEAR_RESTRICTIONS_PASSWORD = new Privilege(
			"Send Mobile Device Remove Restrictions Password Command");

	public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_WIPE = new Privilege(
			"Send Mobile Device Remote Wipe Command");

	public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_UNMANAGE = new Privilege(
			"Unmanage Mobile Devices");

	public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_MANAGED_SETTINGS = new Privilege(
			"Send Mobile Device Managed Settings Command");

	public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_MIRRORING = new Privilege(
			"Send Mobile Device Mirroring Command");

	public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_MANAGED_APP_CONFIGURATION = new Privilege(
			"Send Mobile Device Manaaged App Configuration");

	public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_WALLPAPER = new Privilege(
			"Send Mobile Device Set Wallpaper Command");

	public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_BLANKPUSH = new Privilege(
			"Send Blank Pushes to Mobile Devices");

	public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_ENABLEVOICEROAMING = new Privilege(
			"Send Mobile Device Enable Voice Roaming Command");

	public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_DISABLEVOICEROAMING = new Privilege(
			"Send Mobile Device Disable Voice Roaming Command");

	public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_ENABLEDATAROAMING = new Privilege(
			"Send Mobile Device Enable Data Roaming Command");

	public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_DISABLEDATAROAMING = new Privilege(
			"Send Mobile Device Disable Data Roaming Command");

	public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_NAME = new Privilege(
			"Send Mobile Device Set Device Name Command");

	public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_OS_UPDATES = new Privilege(
			"Send Mobile Device Remote Command to Download and Install iOS Update");

	public static final Privilege PRIVILEGE_JSS_COMPUTER_OS_UPDATES = new Privilege(
			"Send Computer Remote Command to Download and Install OS X Update");

	public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_LOST_MODE = new Privilege(
			"Send Mobile Device Lost Mode Command");

	public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_LOST_MODE_VIEW_LOCATION = new Privilege(
			"View Mobile Device Lost Mode Location");

	public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_SHARED_MODE = new Privilege(
			"Send Mobile Device Shared iPad Commands");

	public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_ANALYTICS = new Privilege(
			"Send Mobile Device Diagnostics and Usage Reporting and App Analytics Commands");

	public static final Privilege PRIVILEGE_JSS_VIEW_EVENT_LOGS = new Privilege(
			"View Event Logs");

	public static final Privilege PRIVILEGE_JSS_DISMISS_NOTIFICATIONS = new Privilege(
			"Dismiss Notifications");

	/**
	 * These three are plain strings rather than Privilege objects, so none of the list getters
	 * below return them.
	 */
	public static final String PRIVILEGE_JSS_ADVANCED_COMPUTER_SEARCHES_CREATE = "Create Advanced Computer Searches";

	public static final String PRIVILEGE_JSS_ADVANCED_MOBILE_DEVICE_SEARCHES_CREATE = "Create Advanced Mobile Device Searches";

	public static final String PRIVILEGE_ADD_HARDWARE = "Add Hardware";

	//Recon privileges
	public static final Privilege PRIVILEGE_RECON_ADD_COMPUTERS_REMOTELY = new Privilege(
			"Add Computers Remotely");

	public static final Privilege PRIVILEGE_RECON_CREATE_QUICK_ADD = new Privilege(
			"Create QuickAdd Packages");

	//Casper Imaging privileges
	public static final Privilege PRIVILEGE_CASPER_IMAGING_LAUNCH = new Privilege(
			"Use Casper Imaging");

	public static final Privilege PRIVILEGE_CASPER_IMAGING_CUSTOMIZE_CONFIGURATION = new Privilege(
			"Customize a Configuration");

	public static final Privilege PRIVILEGE_CASPER_IMAGING_STORE_AUTORUN = new Privilege(
			"Store Autorun Data");

	//Casper Remote privileges
	public static final Privilege PRIVILEGE_CASPER_REMOTE_LAUNCH = new Privilege(
			"Use Casper Remote");

	public static final Privilege PRIVILEGE_CASPER_REMOTE_PACKAGES = new Privilege(
			"Install/Uninstall Software Remotely");

	public static final Privilege PRIVILEGE_CASPER_REMOTE_SCRIPTS = new Privilege(
			"Run Scripts Remotely");

	public static final Privilege PRIVILEGE_CASPER_REMOTE_PRINTERS = new Privilege(
			"Map Printers Remotely");

	public static final Privilege PRIVILEGE_CASPER_REMOTE_DOCK_ITEMS = new Privilege(
			"Add Dock Items Remotely");

	public static final Privilege PRIVILEGE_CASPER_REMOTE_LOCAL_ACCOUNTS = new Privilege(
			"Manage Local User Accounts Remotely");

	public static final Privilege PRIVILEGE_CASPER_REMOTE_MANAGEMENT_ACCOUNT = new Privilege(
			"Change Management Account Remotely");

	public static final Privilege PRIVILEGE_CASPER_REMOTE_BIND = new Privilege(
			"Bind to Active Directory Remotely");

	public static final Privilege PRIVILEGE_CASPER_REMOTE_EFI = new Privilege(
			"Set Open Firmware/EFI Passwords Remotely");

	public static final Privilege PRIVILEGE_CASPER_REMOTE_REBOOT = new Privilege(
			"Reboot Computers Remotely");

	public static final Privilege PRIVILEGE_CASPER_REMOTE_MAINTENANCE = new Privilege(
			"Perform Maintenance Tasks Remotely");

	public static final Privilege PRIVILEGE_CASPER_REMOTE_FILES_PROCESSES = new Privilege(
			"Search for Files/Processes Remotely");

	public static final Privilege PRIVILEGE_CASPER_REMOTE_DISK_ENCRYPTION = new Privilege(
			"Enable Disk Encryption Configurations Remotely");

	public static final Privilege PRIVILEGE_CASPER_REMOTE_SCREEN_SHARE = new Privilege(
			"Screen Share with Remote Computers");

	public static final Privilege PRIVILEGE_CASPER_REMOTE_SCREEN_SHARE_NO_PROMPT = new Privilege(
			"Screen Share with Remote Computers Without Asking");

	//Privilege Sets
	public static final PrivilegeSet PRIVILEGE_SET_ADMIN_SAVE = new PrivilegeSet(
			"Save With Casper Admin",
			new com.pelreren.jss.objects.packages.Package(),
			new Script(),
			new DirectoryBinding(),
			new Printer(),
			new Configuration(),
			new DockItem(),
			new Category()
	);

	/**
	 * Unlike the save set, which is given whole object instances, this set is given only each
	 * object's read privilege string.
	 */
	public static final PrivilegeSet PRIVILEGE_SET_ADMIN_USE = new PrivilegeSet(
			"Use Casper Admin",
			new com.pelreren.jss.objects.packages.Package().getPrivilegeRead(),
			new Script().getPrivilegeRead(),
			new DirectoryBinding().getPrivilegeRead(),
			new Printer().getPrivilegeRead(),
			new Configuration().getPrivilegeRead(),
			new DockItem().getPrivilegeRead(),
			new Category().getPrivilegeRead()
	);

	/**
	 * getPrivilegeSetByName searches only the sets listed here, so a new set needs an entry here
	 * to be found by name.
	 */
	private final static PrivilegeSet[] ALL_PRIVILEGE_SETS = {
			PRIVILEGE_SET_ADMIN_SAVE,
			PRIVILEGE_SET_ADMIN_USE
	};

	/**
	 * Builds a new list on each call, so callers can change it without touching the constants. It
	 * is sorted by privilege text.
	 */
	public static List<Privilege> getJSSPrivileges() {
		List<Privilege> privileges = new ArrayList<>();

		privileges.add(PRIVILEGE_JSS_ALLOW_USER_TO_ENROLL);
		privileges.add(PRIVILEGE_JSS_ENROLL_COMPUTERS_AND_DEVICES);
		privileges.add(PRIVILEGE_JSS_CHANGE_PASSWORD);
		privileges.add(PRIVILEGE_JSS_VIEW_LICENSE_SERIAL_NUMBER);
		privileges.add(PRIVILEGE_JSS_SEND_EMAIL_TO_USERS);
		privileges.add(PRIVILEGE_JSS_COMPUTER_LOCK);
		privileges.add(PRIVILEGE_JSS_COMPUTER_WIPE);
		privileges.add(PRIVILEGE_JSS_COMPUTER_UNMANAGE);
		privileges.add(PRIVILEGE_JSS_VIEW_FILEVAULT_2_KEY);
		privileges.add(PRIVILEGE_JSS_VIEW_ACTIVATION_LOCK_BYPASS_CODE);
		privileges.add(PRIVILEGE_JSS_FLUSH_POLICY_LOGS);
		privileges.add(PRIVILEGE_JSS_MOBILE_DEVICE_INVENTORY_REQUEST);
		privileges.add(PRIVILEGE_JSS_MOBILE_DEVICE_LOCK);
		privileges.add(PRIVILEGE_JSS_MOBILE_DEVICE_CLEAR_PASSCODE);
		privileges.add(PRIVILEGE_JSS_MOBILE_DEVICE_CLEAR_RESTRICTIONS_PASSWORD);
		privileges.add(PRIVILEGE_JSS_MOBILE_DEVICE_WIPE);
		privileges.add(PRIVILEGE_JSS_MOBILE_DEVICE_UNMANAGE);
		privileges.add(PRIVILEGE_JSS_MOBILE_DEVICE_MANAGED_SETTINGS);
		privileges.add(PRIVILEGE_JSS_MOBILE_DEVICE_MIRRORING);
		privileges.add(PRIVILEGE_JSS_MOBILE_DEVICE_WALLPAPER);
		privileges.add(PRIVILEGE_JSS_MOBILE_DEVICE_BLANKPUSH);
		privileges.add(PRIVILEGE_JSS_MOBILE_DEVICE_ENABLEVOICEROAMING);
		privileges.add(PRIVILEGE_JSS_MOBILE_DEVICE_DISABLEVOICEROAMING);
		privileges.add(PRIVILEGE_JSS_MOBILE_DEVICE_ENABLEDATAROAMING);
		privileges.add(PRIVILEGE_JSS_MOBILE_DEVICE_DISABLEDATAROAMING);
		privileges.add(PRIVILEGE_JSS_MOBILE_DEVICE_NAME);
		privileges.add(PRIVILEGE_JSS_MOBILE_DEVICE_OS_UPDATES);
		privileges.add(PRIVILEGE_JSS_COMPUTER_OS_UPDATES);
		privileges.add(PRIVILEGE_JSS_MOBILE_DEVICE_LOST_MODE);
		privileges.add(PRIVILEGE_JSS_MOBILE_DEVICE_LOST_MODE_VIEW_LOCATION);
		privileges.add(PRIVILEGE_JSS_MOBILE_DEVICE_SHARED_MODE);
		privileges.add(PRIVILEGE_JSS_MOBILE_DEVICE_ANALYTICS);
		privileges.add(PRIVILEGE_JSS_INFORMATION);
		privileges.add(PRIVILEGE_JSS_SEND_MESSAGES_TO_SELF_SERVICE);
		privileges.add(PRIVILEGE_JSS_VIEW_EVENT_LOGS);
		privileges.add(PRIVILEGE_JSS_DISMISS_NOTIFICATIONS);

		// Case-sensitive String.compareTo, so uppercase letters sort before lowercase; for example
		// "Allow User to Enroll" comes before "Change Password" because 'A' < 'C'.
		Collections.sort(privileges, new Comparator<Privilege>() {
			public int compare(Privilege p1, Privilege p2) {
				return p1.getPrivilege().compareTo(p2.getPrivilege());
			}
		});

		return privileges;
	}

	/**
	 * Returned in insertion order, not sorted, unlike the general list above.
	 */
	public static List<Privilege> getReconPrivileges() {
		List<Privilege> privileges = new ArrayList<>();
		privileges.add(PRIVILEGE_RECON_ADD_COMPUTERS_REMOTELY);
		privileges.add(PRIVILEGE_RECON_CREATE_QUICK_ADD);

		return privileges;
	}

	public static List<Privilege> getCasperImagingPrivileges() {
		List<Privilege> privileges = new ArrayList<>();
		privileges.add(PRIVILEGE_CASPER_IMAGING_LAUNCH);
		privileges.add(PRIVILEGE_CASPER_IMAGING_CUSTOMIZE_CONFIGURATION);
		privileges.add(PRIVILEGE_CASPER_IMAGING_STORE_AUTORUN);

		return privileges;
	}

	public static List<Privilege> getCasperRemotePrivileges() {
		List<Privilege> privileges = new ArrayList<>();
		privileges.add(PRIVILEGE_CASPER_REMOTE_LAUNCH);
		privileges.add(PRIVILEGE_CASPER_REMOTE_PACKAGES);
		privileges.add(PRIVILEGE_CASPER_REMOTE_SCRIPTS);
		privileges.add(PRIVILEGE_CASPER_REMOTE_PRINTERS);
		privileges.add(PRIVILEGE_CASPER_REMOTE_DOCK_ITEMS);
		privileges.add(PRIVILEGE_CASPER_REMOTE_LOCAL_ACCOUNTS);
		privileges.add(PRIVILEGE_CASPER_REMOTE_MANAGEMENT_ACCOUNT);
		privileges.add(PRIVILEGE_CASPER_REMOTE_BIND);
		privileges.add(PRIVILEGE_CASPER_REMOTE_EFI);
		privileges.add(PRIVILEGE_CASPER_REMOTE_REBOOT);
		privileges.add(PRIVILEGE_CASPER_REMOTE_MAINTENANCE);
		privileges.add(PRIVILEGE_CASPER_REMOTE_FILES_PROCESSES);
		privileges.add(PRIVILEGE_CASPER_REMOTE_DISK_ENCRYPTION);
		privileges.add(PRIVILEGE_CASPER_REMOTE_SCREEN_SHARE);
		privileges.add(PRIVILEGE_CASPER_REMOTE_SCREEN_SHARE_NO_PROMPT);

		return privileges;
	}

	/**
	 * Returns the cached adminList itself rather than a copy, so a caller that changes it also
	 * changes what later callers and hasAdminSavePrivileges see.
	 */
	public static Collection<? extends String> getCasperAdminPrivileges() {
		buildCasperAdminList();
		return adminList;
	}

	/**
	 * Wraps each cached string in a new Privilege. Duplicate strings in the cache produce
	 * duplicate entries here.
	 */
	public static List<Privilege> getCasperAdminPrivilegesAsPrivileges() {
		buildCasperAdminList();
		List<Privilege> privileges = new ArrayList<>();

		for (String s : adminList) {
			privileges.add(new Privilege(s));
		}
		return privileges;
	}

	/**
	 * Builds the cache first so the account is never checked against a null list; a null account
	 * throws NullPointerException.
	 */
	public static boolean hasAdminSavePrivileges(Account user) {
		buildCasperAdminList();
		return user.isPrivilegedStringList(adminList);
	}

	/**
	 * New list on each call, with the use set before the save set.
	 */
	public static List<PrivilegeSet> getCasperAdminPrivilegeSets() {
		List<PrivilegeSet> sets = new ArrayList<>();
		sets.add(PRIVILEGE_SET_ADMIN_USE);
		sets.add(PRIVILEGE_SET_ADMIN_SAVE);
		return sets;
	}

	/**
	 * Linear search over ALL_PRIVILEGE_SETS using exact, case-sensitive equals; returns null when
	 * no set's name matches.
	 */
	public static PrivilegeSet getPrivilegeSetByName(String name) {
		PrivilegeSet result = null;
		for (PrivilegeSet ps : ALL_PRIVILEGE_SETS) {
			if (ps.getName().equals(name)) {
				result = ps;
				break;
			}
		}

		return result;
	}

	/**
	 * Rebuilds when the cache is null or empty. It collects the CRUD privilege strings of six
	 * object types in a fixed order, keeping any duplicates, and it runs before every read of
	 * adminList in this class.
	 */
	private static void buildCasperAdminList() {
		if (adminList == null || adminList.isEmpty()) {
			List<String> list = new ArrayList<>();

			list.addAll(new Configuration().getCRUDPrivileges());
			list.addAll(new Category().getCRUDPrivileges());
			list.addAll(new DockItem().getCRUDPrivileges());
			list.addAll(new Script().getCRUDPrivileges());
			list.addAll(new Printer().getCRUDPrivileges());
			list.addAll(new com.pelreren.jss.objects.packages.Package().getCRUDPrivileges());
			adminList = list;
		}
	}

	/**
	 * Scans all CRUDObject subtypes and keeps an instance of each type that has its own
	 * privileges. Each call rescans and replaces privilegeMap.
	 */
	public static void createPrivilegeMap() {
		Reflections reflections = new Reflections("com.pelreren.jss");

		jamfLog.debug("Looking for CRUDObjects...");
		// getSubTypesOf returns indirect subtypes as well, which is why the superclass-name check
		// below is still needed.
		List<Class<? extends CRUDObject>> objects = new ArrayList<Class<? extends CRUDObject>>(reflections.getSubTypesOf(CRUDObject.class));
		List<CRUDObject> instances = new ArrayList<>();
		CRUDObject object;
		// Every class is handled inside its own try, so a failure on one class is logged and the
		// loop moves on to the next.
		for (Class<? extends CRUDObject> c : objects) {
			jamfLog.debug("Privilege: " + c.getName());
			try {
				//Skip classes that cannot be instantiated
				if (Modifier.isAbstract(c.getModifiers()) || c.isSynthetic() || c.isAnonymousClass()) continue;

				// Needs an accessible no-argument constructor; otherwise an exception is thrown,
				// which the catch below logs.
				object = c.newInstance();
				jamfLog.trace("Anaylizing object: " + object.getClass().getSimpleName() + "/" + c.getSuperclass().getSimpleName() + "/" + object.getHumanReadableName());

				if (privilegedClassNames.contains(c.getSuperclass().getSimpleName())) {
					//Check inheritance here
					if ((object.getInheritPrivilegesFromObject() == null) && !object.isPrivilegesFromAction()) {
						// When one privilege covers all four operations, the type is kept only if
						// its create privilege is non-empty; an empty create string means it has
						// nothing to grant.
						if (object.isPrivilegesAreEqual()) {
							if (!object.getPrivilegeCreate().isEmpty()) {
								jamfLog.debug("Privilege for object: " + object.getPrivilegeCreate());
								instances.add(object);
							}
						} else {
							if (!object.getPrivilegeCreate().isEmpty()) {
								jamfLog.trace("Create: \t" + object.getPrivilegeCreate());
							}
							if (!object.getPrivilegeRead().isEmpty()) {
								jamfLog.trace("Read: \t" + object.getPrivilegeRead());
							}
							if (!object.getPrivilegeUpdate().isEmpty()) {
								jamfLog.trace("Update: \t" + object.getPrivilegeUpdate());
							}
							if (!object.getPrivilegeDelete().isEmpty()) {
								jamfLog.trace("Delete: \t" + object.getPrivilegeDelete());
							}
							instances.add(object);
						}
					} else {
						jamfLog.debug("Privilege for object " + c.getSimpleName() + " inherited from " + ((object.getInheritPrivilegesFromObject() == null) ? "Action" : object.getInheritPrivilegesFromObject().getHumanReadableName()));
					}

				} else {
					jamfLog.debug("Ignoring class: " + c.getSimpleName());
					jamfLog.debug(c.getSimpleName() + ": " + c.getSuperclass().getSimpleName());
				}
			} catch (Exception e) {
				jamfLog.error("Error analyzing " + c.getName() + "/" + c.getSimpleName() + ": " + e.toString(), e);
			}
		}
		// Sorted in place by plural display name, ignoring case, before the list is published.
		privilegeMap = sortByName(instances);
	}

	/**
	 * Same scan and inclusion rules as createPrivilegeMap, but qualifying types are split in two.
	 * For example, a type with isSiteAware true goes to siteLimitedPrivilegeMap, and one with both
	 * flags false goes to privilegesToIgnoreForSiteMap.
	 */
	public static void createSiteLimitedPrivilegeMap() {
		Reflections reflections = new Reflections("com.pelreren.jss");

		jamfLog.debug("Looking for CRUDObjects...");
		List<Class<? extends CRUDObject>> objects = new ArrayList<Class<? extends CRUDObject>>(reflections.getSubTypesOf(CRUDObject.class));
		List<CRUDObject> instances = new ArrayList<>();
		List<CRUDObject> instancesForIgnore = new ArrayList<>();
		for (Class<? extends CRUDObject> c : objects) {
			try {
				//Skip classes that cannot be instantiated
				if (Modifier.isAbstract(c.getModifiers()) || c.isSynthetic() || c.isAnonymousClass()) continue;

				CRUDObject object = c.newInstance();
				jamfLog.trace("Anaylizing object: " + object.getHumanReadableName());

				if (privilegedClassNames.contains(c.getSuperclass().getSimpleName())) {
					//Separate objects that are not site aware or viewable
					if (object.isSiteAware() || object.isViewableInSites()) {
						//Check inheritance here
						if ((object.getInheritPrivilegesFromObject() == null) && !object.isPrivilegesFromAction()) {
							if (object.isPrivilegesAreEqual()) {
								if (!object.getPrivilegeCreate().isEmpty()) {
									instances.add(object);
								}
							} else {
								instances.add(object);
							}
						} else {
							jamfLog.debug("Privilege for object " + c.getSimpleName() + " inherited from " + ((object.getInheritPrivilegesFromObject() == null) ? "Action" : object.getInheritPrivilegesFromObject().getHumanReadableName()));
						}
					} else {
						// Same inheritance and create-privilege rules as the branch above, so both
						// lists use the same rules for deciding which types qualify.
						if ((object.getInheritPrivilegesFromObject() == null) && !object.isPrivilegesFromAction()) {
							if (object.isPrivilegesAreEqual()) {
								if (!object.getPrivilegeCreate().isEmpty()) {
									instancesForIgnore.add(object);
								}
							} else {
								instancesForIgnore.add(object);
							}
						} else {
							jamfLog.debug("Privilege for object " + c.getSimpleName() + " inherited from " + ((object.getInheritPrivilegesFromObject() == null) ? "Action" : object.getInheritPrivilegesFromObject().getHumanReadableName()));
						}
					}
				} else {
					jamfLog.debug("Ignoring class: " + c.getSimpleName());
				}
			} catch (Exception e) {
				jamfLog.error("Error analyzing " + c.getName() + "/" + c.getSimpleName() + ": " + e.toString(), e);
			}
		}
		// Both fields are assigned only after the loop ends.
		siteLimitedPrivilegeMap = sortByName(instances);
		privilegesToIgnoreForSiteMap = sortByName(instancesForIgnore);
	}

	/**
	 * Builds a new set for enrollment users. Being a set, it removes duplicate strings shared
	 * between object types. Computers and mobile devices give only create and read, the invitation
	 * types and the enrollment profile give all four, and the user type gives create, read and
	 * update.
	 */
	public static Set<String> getEnrollmentUserPrivilegeMap() {
		Set<String> set = new HashSet<>();
		CRUDObject object = new Computer();
		set.add(object.getPrivilegeCreate());
		set.add(object.getPrivilegeRead());
		object = new ComputerInvitation();
		set.add(object.getPrivilegeCreate());
		set.add(object.getPrivilegeRead());
		set.add(object.getPrivilegeUpdate());
		set.add(object.getPrivilegeDelete());

		// The mobile device instance comes from the helper's default instance rather than a direct
		// constructor.
		object = MobileDeviceHelper.getDefaultInstance().createNewObject();
		set.add(object.getPrivilegeCreate());
		set.add(object.getPrivilegeRead());
		object = new MobileDeviceInvitation();
		set.add(object.getPrivilegeCreate());
		set.add(object.getPrivilegeRead());
		set.add(object.getPrivilegeUpdate());
		set.add(object.getPrivilegeDelete());

		object = new MobileDeviceEnrollmentProfile();
		set.add(object.getPrivilegeCreate());
		set.add(object.getPrivilegeRead());
		set.add(object.getPrivilegeUpdate());
		set.add(object.getPrivilegeDelete());

		// User privileges are added only after the migration check passes; otherwise none of them
		// are in the set.
		if (UserMigrationHelper.hasUserMigrationOccurred()) {
			object = new User();
			set.add(object.getPrivilegeCreate());
			set.add(object.getPrivilegeRead());
			set.add(object.getPrivilegeUpdate());
		}

		// Four fixed privileges are always included, whatever the checks above return.
		set.add(PRIVILEGE_RECON_ADD_COMPUTERS_REMOTELY.getPrivilege());
		set.add(PRIVILEGE_RECON_CREATE_QUICK_ADD.getPrivilege());
		set.add(PRIVILEGE_JSS_ALLOW_USER_TO_ENROLL.getPrivilege());
		set.add(PRIVILEGE_JSS_ENROLL_COMPUTERS_AND_DEVICES.getPrivilege());

		return set;
	}

	/**
	 * Lazy build on first call; later calls return the same cached list without rescanning.
	 */
	public static List<CRUDObject> getPrivilegeMap() {
		if (privilegeMap == null)
			createPrivilegeMap();

		return privilegeMap;
	}

	public static List<CRUDObject> getSiteLimitedPrivilegeMap() {
		if (siteLimitedPrivilegeMap == null)
			createSiteLimitedPrivilegeMap();

		return siteLimitedPrivilegeMap;
	}

	/**
	 * Tests siteLimitedPrivilegeMap rather than its own field because one build call fills both. A
	 * null check on either field would lead to the same rebuild.
	 */
	public static List<CRUDObject> getPrivilegesToIgnoreForSiteMap() {
		if (siteLimitedPrivilegeMap == null)
			createSiteLimitedPrivilegeMap();

		return privilegesToIgnoreForSiteMap;
	}

	/**
	 * Union of the non-empty create, read, update and delete strings of every ignored type. The
	 * HashSet removes duplicates, and iteration order is unspecified.
	 */
	public static Set<String> getAllPrivilegesIgnoredForSite() {
		Set<String> set = new HashSet<>();

		for (CRUDObject object : getPrivilegesToIgnoreForSiteMap()) {
			if (!object.getPrivilegeCreate().isEmpty())
				set.add(object.getPrivilegeCreate());

			if (!object.getPrivilegeRead().isEmpty())
				set.add(object.getPrivilegeRead());
			if (!object.getPrivilegeUpdate().isEmpty())
				set.add(object.getPrivilegeUpdate());

			if (!object.getPrivilegeDelete().isEmpty())
				set.add(object.getPrivilegeDelete());
		}
		return set;
	}

	/**
	 * Same collection as getAllPrivilegesIgnoredForSite, but drawn from the site-limited list,
	 * which triggers its build if needed.
	 */
	public static Set<String> getAllPossibleSitePrivileges() {
		Set<String> set = new HashSet<>();

		for (CRUDObject object : getSiteLimitedPrivilegeMap()) {
			if (!object.getPrivilegeCreate().isEmpty())
				set.add(object.getPrivilegeCreate());

			if (!object.getPrivilegeRead().isEmpty())
				set.add(object.getPrivilegeRead());

			if (!object.getPrivilegeUpdate().isEmpty())
				set.add(object.getPrivilegeUpdate());

			if (!object.getPrivilegeDelete().isEmpty())
				set.add(object.getPrivilegeDelete());
		}
		return set;
	}

	/**
	 * Compares plural display names ignoring case; for example "buildings" sorts before
	 * "Categories". This public static field is used by sortByName for every cached list.
	 */
	public static Comparator<CRUDObject> CompareName = new Comparator<CRUDObject>() {
		public int compare(CRUDObject o1, CRUDObject o2) {
			return o1.getHumanReadableNamePlural().compareToIgnoreCase(o2.getHumanReadableNamePlural());
		}
	};

	/**
	 * Sorts the given list in place and returns that same list, so the argument must be
	 * modifiable.
	 */
	public static List<CRUDObject> sortByName(List<CRUDObject> list) {
		Collections.sort(list, CompareName);
		return list;
	}
}
