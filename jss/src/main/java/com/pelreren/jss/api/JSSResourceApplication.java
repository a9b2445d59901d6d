/*
 * Builds the Restlet routing tree for a REST API. createInboundRoot makes a root router, and each
 * request first reaches a ChallengeAuthenticator that asks for HTTP Basic credentials and checks
 * them with a verifier. Only after that check does the request pass to a child router, which maps
 * the rest of the path to a ServerResource class. Most resources get their guard and child router
 * from createRouter, and the attach helper mounts that guard under one or more prefixes, so
 * aliases such as /iphones and /mobiledevices share one guard. Four prefixes build their child
 * routers by hand, because they send different sub-paths to two different resource classes.
 */
package com.pelreren.jss.api;

import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearchResource;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearchResource;
import com.pelreren.jss.objects.advancedsearch.AdvancedUserSearchResource;
import com.pelreren.jss.objects.advancedsearch.ComputerReportResource;
import com.pelreren.jss.objects.advancedsearch.SavedSearchResource;
import com.pelreren.jss.objects.building.BuildingResource;
import com.pelreren.jss.objects.byoprofile.BYOProfileResource;
import com.pelreren.jss.objects.category.CategoryResource;
import com.pelreren.jss.objects.classroom.ClassroomResource;
import com.pelreren.jss.objects.client.imaging.ConfigurationResource;
import com.pelreren.jss.objects.computer.ComputerApplicationUsageResource;
import com.pelreren.jss.objects.computer.ComputerApplicationsResource;
import com.pelreren.jss.objects.computer.ComputerExtensionAttributeResource;
import com.pelreren.jss.objects.computer.ComputerHardwareSoftwareReportsResource;
import com.pelreren.jss.objects.computer.ComputerHistoryResource;
import com.pelreren.jss.objects.computer.ComputerResource;
import com.pelreren.jss.objects.computergroup.ComputerGroupResource;
import com.pelreren.jss.objects.computermanagementframework.clientcheckin.ClientCheckInResource;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollectionResource;
import com.pelreren.jss.objects.computermanagementframework.peripheral.PeripheralResource;
import com.pelreren.jss.objects.computermanagementframework.peripheral.PeripheralTypeResource;
import com.pelreren.jss.objects.computermanagementframework.removablemacaddress.RemovableMACAddressResource;
import com.pelreren.jss.objects.department.DepartmentResource;
import com.pelreren.jss.objects.directorybinding.DirectoryBindingResource;
import com.pelreren.jss.objects.diskencryption.DiskEncryptionResource;
import com.pelreren.jss.objects.distributionpoint.DistributionPointResource;
import com.pelreren.jss.objects.dockitem.DockItemResource;
import com.pelreren.jss.objects.ebook.EBookResource;
import com.pelreren.jss.objects.globalmanagement.gsxconnection.GSXConnectionResource;
import com.pelreren.jss.objects.group.usergroup.UserGroupResource;
import com.pelreren.jss.objects.ibeacon.IBeaconResource;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitationResource;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileResource;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftwareResource;
import com.pelreren.jss.objects.logs.LogFlushResource;
import com.pelreren.jss.objects.macapp.MacAppResource;
import com.pelreren.jss.objects.managedpreferenceprofile.ManagedPreferenceProfileResource;
import com.pelreren.jss.objects.managedpreferenceprofile.ManagedPreferenceSettingResource;
import com.pelreren.jss.objects.managedpreferenceprofile.ManagedPreferenceSettingsResource;
import com.pelreren.jss.objects.messaging.MessageResource;
import com.pelreren.jss.objects.messaging.notifications.NotificationResource;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceExtensionAttributeResource;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHistoryResource;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceResource;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppResource;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.EnrollmentProfileResource;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupResource;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationResource;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFlushResource;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.ComputerCommandResource;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.ComputerCommandsResource;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.MobileDeviceCommandResource;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.MobileDeviceCommandsResource;
import com.pelreren.jss.objects.netbootserver.NetbootServerResource;
import com.pelreren.jss.objects.networksegment.NetworkSegmentResource;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileResource;
import com.pelreren.jss.objects.packages.PackageResource;
import com.pelreren.jss.objects.policy.PolicyResource;
import com.pelreren.jss.objects.printer.PrinterResource;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfileResource;
import com.pelreren.jss.objects.restrictedsoftware.RestrictedSoftwareResource;
import com.pelreren.jss.objects.script.ScriptResource;
import com.pelreren.jss.objects.site.SiteResource;
import com.pelreren.jss.objects.softwareupdateserver.SoftwareUpdateServerResource;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeResource;
import com.pelreren.jss.objects.system.ldap.LDAPServerResource;
import com.pelreren.jss.objects.system.smtpserver.SMTPServerResource;
import com.pelreren.jss.objects.user.AccountGroupResource;
import com.pelreren.jss.objects.user.AccountResource;
import com.pelreren.jss.objects.user.JSSUserResource;
import com.pelreren.jss.objects.users.UserExtensionAttributeResource;
import com.pelreren.jss.objects.users.UserResource;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountResource;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignmentResource;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationResource;
import com.pelreren.jss.patch.PatchResource;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.CharacterSet;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.security.Verifier;

/**
 * Restlet calls createInboundRoot on this Application to get the handler for all inbound requests,
 * so every route must be registered there before the router is returned.
 */
public class JSSResourceApplication extends Application {

	/**
	 * Static logger for the whole class; it is used only for the startup message that reports the
	 * default character set.
	 */
	private final static Logger jamfLog = Logger
			.getLogger(JSSResourceApplication.class);

	/**
	 * These path-template fragments are matched against whatever is left after a prefix such as
	 * /mobiledevices. Each brace pair names a request attribute that the resource class can read,
	 * for example /udid/ABC gives udid=ABC.
	 */
	private static final String MACADDRESS_SQUIGGLY = "/macaddress/{macaddress}";
	/**
	 * Combined with the /mobiledevices prefix, a request to /mobiledevices/serialnumber/C02X binds
	 * serialnumber=C02X.
	 */
	private static final String SERIALNUMBER_SQUIGGLY = "/serialnumber/{serialnumber}";
	private static final String UDID_SQUIGGLY = "/udid/{udid}";
	/**
	 * Fragment shared by most resources, so /name/{name} lookups behave the same everywhere; most
	 * resources also take the ID fragment below.
	 */
	private static final String NAME_SQUIGGLY = "/name/{name}";
	/**
	 * Only the literal text is fixed here; whether {id} must be numeric is left to the resource
	 * that reads the attribute.
	 */
	private static final String ID_SQUIGGLY = "/id/{id}";
	/**
	 * Realm text for the HTTP Basic challenge; every guard built in this class uses it, so clients
	 * see the same realm whichever path they call.
	 */
	private static final String RESTFUL_JSS_ACCESS_PLEASE_SUPPLY_YOUR_CREDENTIALS = "Restful JSS Access -- Please supply your credentials";
	
	/**
	 * A single verifier instance shared by every guard in this class except the one on /jssuser.
	 * It is static, so all applications of this class in one JVM use the same object, and it must
	 * cope with concurrent requests.
	 */
	private static final JSSVerifier jssVerifier = new JSSVerifier();

	/**
	 * The no-argument constructor does nothing; Restlet supplies the context later, and
	 * getContext() is only used inside createInboundRoot and the helpers it calls.
	 */
	public JSSResourceApplication() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.restlet.Application#createInboundRoot()
	 */
	@Override
	public Restlet createInboundRoot() {
		/* Set the default character set for all requests to UTF-8 */
		getMetadataService().setDefaultCharacterSet(CharacterSet.UTF_8);
		// Logs the value that is actually in effect, read back from the metadata service, rather
		// than the constant that was just set.
		jamfLog.debug("API Startup.  Default character set: "
				+ getMetadataService().getDefaultCharacterSet());
		/* initialize our router to multiplex our routes for the application */
		Router router = new Router(getContext());
		// With starts-with matching, a prefix such as /buildings also matches /buildings/id/7, and
		// the unmatched rest, /id/7, is handed to the guard and then to the child router. Without
		// this setting, the sub-paths would not reach the child routers.
		router.setDefaultMatchingMode(Template.MODE_STARTS_WITH);
		// Best-match routing compares all matching routes instead of taking the first one
		// attached. This matters where one prefix starts with another, as /computers does with
		// /computers/peripherals/peripheral, so the longer and more specific mount is not hidden
		// by the order of attachment.
		router.setRoutingMode(Router.MODE_BEST_MATCH);

		// Activation Code
		attach(router,
				createRouter(ActivationCodeResource.class,
						""), "/activationcode");

		// Client Check-in
		attach(router,
				createRouter(ClientCheckInResource.class,
						""), "/computercheckin");

		// Computer Extension Attributes
		attach(router,
				createRouter(ComputerExtensionAttributeResource.class,
						"", ID_SQUIGGLY, NAME_SQUIGGLY), "/computerextensionattributes");

		// Computer Inventory Collection
		attach(router,
				createRouter(ComputerInventoryCollectionResource.class,
						""), "/computerinventorycollection");

		// GSX Connection
		attach(router,
				createRouter(GSXConnectionResource.class,
						""), "/gsxconnection");

		// SMTP Server
		attach(router, createRouter(SMTPServerResource.class, ""),
				"/smtpserver");

		// User Groups
		attach(router, createRouter(UserGroupResource.class, "",
				NAME_SQUIGGLY, ID_SQUIGGLY), "/usergroups");

		// VPP Accounts
		attach(router, createRouter(VPPAdminAccountResource.class, "",
				ID_SQUIGGLY), "/vppaccounts");

		// VPP Assignments
		attach(router, createRouter(VppAssignmentResource.class, "",
				ID_SQUIGGLY), "/vppassignments");

		// VPP Invitations
		attach(router, createRouter(VPPInvitationResource.class, "",
				ID_SQUIGGLY, "/id/{id}/subset/{subset}"), "/vppinvitations");

		// JSS accounts and account groups
		Router ar = new Router(getContext());
		// Built by hand rather than through createRouter, because user accounts and account groups
		// share the /accounts prefix but are served by different resource classes. The empty
		// template serves the bare /accounts path.
		ar.attach("", AccountResource.class);
		// The user and group templates bind the same attribute names, id and name; the resource
		// class is what tells a user lookup from a group lookup.
		ar.attach("/userid/{id}", AccountResource.class);
		ar.attach("/username/{name}", AccountResource.class);
		// Group routes use the literal segments groupid and groupname, so /accounts/groupid/3 can
		// never be mistaken for /accounts/userid/3.
		ar.attach("/groupid/{id}", AccountGroupResource.class);
		ar.attach("/groupname/{name}", AccountGroupResource.class);
		// Sets up the same guard that createRouter would build: HTTP Basic, the shared verifier
		// and the common realm, placed in front of the hand-built router.
		ChallengeAuthenticator accountsGuard = new ChallengeAuthenticator(
				getContext(), ChallengeScheme.HTTP_BASIC,
				RESTFUL_JSS_ACCESS_PLEASE_SUPPLY_YOUR_CREDENTIALS);
		// If the verifier were not set, the authenticator would have nothing to check credentials
		// with, and the account routes would lose the check every other path gets.
		accountsGuard.setVerifier(jssVerifier);
		// setNext links the guard to the child router; a request that passes authentication
		// continues to the account templates above.
		accountsGuard.setNext(ar);
		// The guard is attached directly here, not through the attach helper, because this prefix
		// has no aliases.
		router.attach("/accounts", accountsGuard);

		// JSS user, checked by its own verifier
		attach(router, createRouter(JSSUserResource.class,
				new JSSUserVerifier(), ""), "/jssuser");

		// AdvancedComputerSearch
		attach(
				router,
				createRouter(AdvancedComputerSearchResource.class, "",
						ID_SQUIGGLY, NAME_SQUIGGLY),
				"/advancedcomputersearches");

		// AdvancedMobileDeviceSearch
		attach(
				router,
				createRouter(AdvancedMobileDeviceSearchResource.class, "",
						ID_SQUIGGLY, NAME_SQUIGGLY),
				"/advancedmobiledevicesearches");

		// AdvancedUserSearch
		attach(
				router,
				createRouter(AdvancedUserSearchResource.class, "",
						ID_SQUIGGLY, NAME_SQUIGGLY),
				"/advancedusersearches");

		// Buildings
		attach(router,
				createRouter(BuildingResource.class, "",
						ID_SQUIGGLY, NAME_SQUIGGLY),
				"/buildings");

		// BYO Profiles
		attach(router,
				createRouter(BYOProfileResource.class, "",
						"/site/name/{siteName}", "/site/id/{siteId}",
						NAME_SQUIGGLY, ID_SQUIGGLY),
				"/byoprofiles");

		// Categories
		attach(router,
				createRouter(CategoryResource.class, "",
						ID_SQUIGGLY, NAME_SQUIGGLY),
				"/categories");

		// Classes
		attach(router, createRouter(ClassroomResource.class, "", ID_SQUIGGLY,
				"/id/{id}/action/{action}", NAME_SQUIGGLY,
				"/name/{name}/action/{action}"), "/classes");

		// Computer Applications
		attach(router,
				createRouter(ComputerApplicationsResource.class,
						"/application/{application}",
						"/application/{application}/inventory/{inventory}",
						"/application/{application}/version/{version}",
						"/application/{application}/version/{version}/inventory/{inventory}"),
				"/computerapplications", "/computerapps");

		// Computers
		attach(
				router,
				createRouter(ComputerResource.class, "",
						"/subset/{subset}", "/match/{match}",
						"/match/name/{matchname}",
						"/match/name/{matchname}/subset/{subset}", "/name/{name}",
						"/name/{name}/subset/{subset}", ID_SQUIGGLY, "/id/{id}/subset/{subset}",
						"/serialnumber/{serialnumber}",
						"/serialnumber/{serialnumber}/subset/{subset}",
						"/macaddress/{macaddress}", "/macaddress/{macaddress}/subset/{subset}",
						"/udid/{udid}", "/udid/{udid}/subset/{subset}"),
				"/computers");

		// Application usage accepts a date range as one path segment, written as two variables
		// joined by an underscore. For example, /computerapplicationusage/id/5/{start}_{end} binds
		// id, start_date and end_date. The templates without a date range only identify the
		// computer.
		attach(
				router,
				createRouter(ComputerApplicationUsageResource.class, "",
						ID_SQUIGGLY, NAME_SQUIGGLY,
						"/serialnumber/{serialnumber}",
						"/macaddress/{macaddress}", "/udid/{udid}",
						"/name/{name}/{start_date}_{end_date}",
						"/id/{id}/{start_date}_{end_date}",
						"/serialnumber/{serialnumber}/{start_date}_{end_date}",
						"/macaddress/{macaddress}/{start_date}_{end_date}",
						"/udid/{udid}/{start_date}_{end_date}"),
				"/computerapplicationusage");

		// Computer History
		attach(router, createRouter(ComputerHistoryResource.class, "",
				"/name/{name}", "/name/{name}/subset/{subset}",
				ID_SQUIGGLY, "/id/{id}/subset/{subset}",
				"/serialnumber/{serialnumber}",
				"/serialnumber/{serialnumber}/subset/{subset}",
				"/macaddress/{macaddress}",
				"/macaddress/{macaddress}/subset/{subset}",
				"/udid/{udid}", "/udid/{udid}/subset/{subset}"),
				"/computerhistory");

		// Same identifier and date-range shapes as application usage, plus a /subset/{subset}
		// suffix after the date range. A subset can only be asked for together with a date range,
		// because no plain identifier template here carries a subset.
		attach(
				router,
				createRouter(ComputerHardwareSoftwareReportsResource.class,
						"", ID_SQUIGGLY, NAME_SQUIGGLY,
						"/serialnumber/{serialnumber}",
						"/macaddress/{macaddress}", "/udid/{udid}",
						"/name/{name}/{start_date}_{end_date}",
						"/id/{id}/{start_date}_{end_date}",
						"/serialnumber/{serialnumber}/{start_date}_{end_date}",
						"/macaddress/{macaddress}/{start_date}_{end_date}",
						"/udid/{udid}/{start_date}_{end_date}",
						"/name/{name}/{start_date}_{end_date}/subset/{subset}",
						"/id/{id}/{start_date}_{end_date}/subset/{subset}",
						"/serialnumber/{serialnumber}/{start_date}_{end_date}/subset/{subset}",
						"/macaddress/{macaddress}/{start_date}_{end_date}/subset/{subset}",
						"/udid/{udid}/{start_date}_{end_date}/subset/{subset}"),
				"/computerhardwaresoftwarereports");

		// computer commands
		Router cc = new Router(getContext());
		// Hand-built router: the bare /computercommands path goes to the collection resource, and
		// every sub-path goes to the single-command resource.
		cc.attach("", ComputerCommandsResource.class);

		// The id, uuid and name templates each bind one lookup attribute; which one is present is
		// how the resource tells the kind of lookup.
		cc.attach("/id/{id}", ComputerCommandResource.class);
		cc.attach("/uuid/{uuid}", ComputerCommandResource.class);
		cc.attach("/name/{name}", ComputerCommandResource.class);
		// The bare /command/{command} form binds only the command name, with no target id.
		cc.attach("/command/{command}", ComputerCommandResource.class);
		// Adding /id/{id} after the command binds both the command and the computer it targets.
		cc.attach("/command/{command}/id/{id}", ComputerCommandResource.class);
		// This template needs a passcode segment between the command and the id, so
		// /command/X/passcode/123456/id/9 binds command=X, passcode=123456, id=9. The shorter
		// command/id template cannot match this path, because its id segment would fall where
		// passcode stands.
		cc.attach("/command/{command}/passcode/{passcode}/id/{id}",
				ComputerCommandResource.class);
		// The status lookup binds an attribute named statusuuid, which is separate from the uuid
		// used by the /uuid/{uuid} template.
		cc.attach("/status/{statusuuid}", ComputerCommandResource.class);
		// A subset can only follow the id form; the uuid, name and command forms have no subset
		// variant here.
		cc.attach("/id/{id}/subset/{subset}", ComputerCommandResource.class);
		// A hand-built guard with the same Basic scheme, shared verifier and realm as those from
		// createRouter.
		ChallengeAuthenticator commandsGuard = new ChallengeAuthenticator(
				getContext(), ChallengeScheme.HTTP_BASIC,
				RESTFUL_JSS_ACCESS_PLEASE_SUPPLY_YOUR_CREDENTIALS);
		// Uses the same shared verifier, so the same credentials that work on other paths are
		// accepted here.
		commandsGuard.setVerifier(jssVerifier);
		// Completes the chain for /computercommands: guard first, then the command templates.
		commandsGuard.setNext(cc);
		// Attached once, with no alias prefix.
		router.attach("/computercommands", commandsGuard);

		// Computer Configurations
		attach(router, createRouter(ConfigurationResource.class, "",
				NAME_SQUIGGLY, ID_SQUIGGLY),
				"/computerconfigurations");

		// Computer Groups
		attach(router, createRouter(ComputerGroupResource.class, "",
				NAME_SQUIGGLY, ID_SQUIGGLY),
				"/computergroups");

		// Computer Invitations
		attach(
				router,
				createRouter(ComputerInvitationResource.class, "",
						NAME_SQUIGGLY, "/invitation/{name}", ID_SQUIGGLY),
				"/computerinvitations", "/computerenrollmentinvitations");

		// Computer Reports
		attach(
				router,
				createRouter(ComputerReportResource.class, "",
						NAME_SQUIGGLY, "/invitation/{name}", ID_SQUIGGLY),
				"/computerreports");

		// IOS Configuration Profiles
		attach(
				router,
				createRouter(IOSConfigurationProfileResource.class,
						"", NAME_SQUIGGLY, "/name/{name}/subset/{subset}",
						ID_SQUIGGLY, "/id/{id}/subset/{subset}"),
				"/configurationprofiles", "/iosconfigurationprofiles", "/mobiledeviceconfigurationprofiles");

		// Departments
		attach(router,
				createRouter(DepartmentResource.class, "",
						ID_SQUIGGLY, NAME_SQUIGGLY),
				"/departments");

		// Directory Bindings
		attach(router,
				createRouter(DirectoryBindingResource.class, "",
						ID_SQUIGGLY, NAME_SQUIGGLY),
				"/directorybindings");

		// Disk Encryption Configurations
		attach(router,
				createRouter(DiskEncryptionResource.class, "",
						ID_SQUIGGLY, NAME_SQUIGGLY),
				"/diskencryptionconfigurations", "/diskencryptions");

		// Distribution Point Resource
		attach(
				router,
				createRouter(DistributionPointResource.class, "",
						ID_SQUIGGLY, NAME_SQUIGGLY, "/master/{master}"),
				"/fileservers", "/distributionpoints");

		// Dock Items
		attach(router,
				createRouter(DockItemResource.class, "",
						ID_SQUIGGLY, NAME_SQUIGGLY),
				"/dockitems");

		// eBooks
		attach(
				router,
				createRouter(EBookResource.class, "", ID_SQUIGGLY,
						NAME_SQUIGGLY, "/id/{id}/subset/{subset}",
						"/name/{name}/subset/{subset}"), "/ebooks");

		// Licensed Software
		attach(router,
				createRouter(LicensedSoftwareResource.class,
						"", ID_SQUIGGLY, NAME_SQUIGGLY),
				"/licensedsoftware");

		// LDAP Servers
		attach(
				router,
				createRouter(LDAPServerResource.class, "",
						ID_SQUIGGLY, NAME_SQUIGGLY,
						"/id/{id}/user/{user}", "/id/{id}/group/{group}",
						"/id/{id}/group/{group}/user/{user}",
						"/name/{name}/user/{user}", "/name/{name}/group/{group}",
						"/name/{name}/group/{group}/user/{user}"),
				"/ldapservers");

		// Log Flush
		attach(router, createRouter(LogFlushResource.class, "", "/{log}",
				"/{log}/interval/{interval}",
				"/{log}/id/{id}/interval/{interval}"), "/logflush");

		// Messages
		attach(router, createRouter(MessageResource.class, "", NAME_SQUIGGLY, ID_SQUIGGLY), "/messages");

		// Mobile Devices
		attach(
				router,
				createRouter(MobileDeviceResource.class, "",
						"/subset/{subset}/{beginning_range}_{end_range}",
						"/subset/{subset}/{beginning_range}-{end_range}",
						"/subset/{basic}", "/match/{match}", ID_SQUIGGLY, NAME_SQUIGGLY,
						UDID_SQUIGGLY, SERIALNUMBER_SQUIGGLY, MACADDRESS_SQUIGGLY,
						"/id/{id}/subset/{subset}",
						"/name/{name}/subset/{subset}",
						"/udid/{udid}/subset/{subset}",
						"/serialnumber/{serialnumber}/subset/{subset}",
						"/macaddress/{macaddress}/subset/{subset}"),
				"/iphones", "/mobiledevices");

		// Mobile Device History
		attach(
				router,
				createRouter(MobileDeviceHistoryResource.class, "",
						ID_SQUIGGLY, NAME_SQUIGGLY, UDID_SQUIGGLY,
						SERIALNUMBER_SQUIGGLY, MACADDRESS_SQUIGGLY,
						"/id/{id}/subset/{subset}",
						"/name/{name}/subset/{subset}",
						"/udid/{udid}/subset/{subset}",
						"/serialnumber/{serialnumber}/subset/{subset}",
						"/macaddress/{macaddress}/subset/{subset}"),
				"/mobiledevicehistory");

		// Mobile Device Extension Attributes
		attach(router, createRouter(MobileDeviceExtensionAttributeResource.class, "", ID_SQUIGGLY, NAME_SQUIGGLY),
				"/mobiledeviceextensionattributes");

		// Managed Preference Profiles
		attach(
				router,
				createRouter(ManagedPreferenceProfileResource.class,
						"", NAME_SQUIGGLY, ID_SQUIGGLY,
						"/name/{name}/subset/{subset}",
						"/id/{id}/subset/{subset}"),
				"/managedpreferenceprofiles");

		// Managed Preferences
		Router cfg = new Router(getContext());
		// Two resource classes again: the bare path lists the settings, and the name or id forms,
		// with or without a subset, go to the single-setting class.
		cfg.attach("", ManagedPreferenceSettingsResource.class);

		// The name and id templates each bind only their own lookup attribute.
		cfg.attach("/name/{name}", ManagedPreferenceSettingResource.class);
		cfg.attach("/id/{id}", ManagedPreferenceSettingResource.class);
		// The subset forms add a subset attribute on top of the name or id.
		cfg.attach("/name/{name}/subset/{subset}", ManagedPreferenceSettingResource.class);
		cfg.attach("/id/{id}/subset/{subset}", ManagedPreferenceSettingResource.class);
		// The same guard setup as the other hand-built routes, repeated instead of shared, so each
		// prefix has its own authenticator instance.
		ChallengeAuthenticator guard = new ChallengeAuthenticator(getContext(),
				ChallengeScheme.HTTP_BASIC,
				RESTFUL_JSS_ACCESS_PLEASE_SUPPLY_YOUR_CREDENTIALS);
		// Shares the verifier with every other guard except the one on /jssuser.
		guard.setVerifier(jssVerifier);
		// Ties this guard to the managed-preference router built just above.
		guard.setNext(cfg);
		// The hand-built guard is mounted on /managedpreferences.
		router.attach("/managedpreferences", guard);

		// Mac Apps
		attach(
				router,
				createRouter(MacAppResource.class, "", NAME_SQUIGGLY,
						"/name/{name}/subset/{subset}",
						ID_SQUIGGLY, "/id/{id}/subset/{subset}"),
				"/macapplications");

		// mobile device commands
		Router ac = new Router(getContext());
		// Both "" and "/" go to the collection resource, so /mobiledevicecommands and
		// /mobiledevicecommands/ reach the same list.
		ac.attach("", MobileDeviceCommandsResource.class);
		ac.attach("/", MobileDeviceCommandsResource.class);
		// Each lookup form, id, uuid or name, binds one attribute for the single-command resource.
		ac.attach("/id/{id}", MobileDeviceCommandResource.class);
		ac.attach("/uuid/{uuid}", MobileDeviceCommandResource.class);
		ac.attach(NAME_SQUIGGLY, MobileDeviceCommandResource.class);
		// Generic command forms: the command name alone, or a command with a target id.
		ac.attach("/command/{command}", MobileDeviceCommandResource.class);
		ac.attach("/command/{command}/id/{id}",
				MobileDeviceCommandResource.class);
		// Templates with a literal command word take an extra value. For example,
		// /command/DeviceLock/Hello/id/4 binds lockMessage=Hello and id=4. The generic
		// /command/{command}/id/{id} template cannot match that path, because after
		// {command}=DeviceLock it expects /id and finds /Hello instead.
		ac.attach("/command/DeviceName/{deviceName}/id/{id}",
				MobileDeviceCommandResource.class);
		// The lock-message form binds lockMessage and id, in the same shape as the device-name
		// form above.
		ac.attach("/command/DeviceLock/{lockMessage}/id/{id}",
				MobileDeviceCommandResource.class);
		// The wallpaper form takes two values before the id, wallpaperSetting and wallpaperId, so
		// it has six segments up to the id value.
		ac.attach(
				"/command/Wallpaper/{wallpaperSetting}/{wallpaperId}/id/{id}",
				MobileDeviceCommandResource.class);
		// /command with no value is routed to the single-command resource, not the collection
		// resource, so no command attribute is bound.
		ac.attach("/command", MobileDeviceCommandResource.class);
		// Subset variants exist only for the id and uuid lookups.
		ac.attach("/id/{id}/subset/{subset}", MobileDeviceCommandResource.class);
		ac.attach("/uuid/{uuid}/subset/{subset}",
				MobileDeviceCommandResource.class);
		// The guard for /mobiledevicecommands, built the same way as the other hand-built guards.
		ChallengeAuthenticator ag = new ChallengeAuthenticator(getContext(),
				ChallengeScheme.HTTP_BASIC,
				RESTFUL_JSS_ACCESS_PLEASE_SUPPLY_YOUR_CREDENTIALS);
		// Same shared verifier as the other guards.
		ag.setVerifier(jssVerifier);
		// Links this guard to the mobile-device command router.
		ag.setNext(ac);
		// Only this one prefix is mounted for mobile-device commands; no alias is attached.
		router.attach("/mobiledevicecommands", ag);

		// Command Flush
		attach(
				router,
				createRouter(CommandFlushResource.class, "",
						"/status/{status}", "/{idtype}/id/{id}/status/{status}"),
				new String[] { "/commandflush" });

		// Mobile Device Apps
		attach(
				router,
				createRouter(MobileDeviceAppResource.class, "",
						ID_SQUIGGLY, "/id/{id}/subset/{subset}",
						NAME_SQUIGGLY, "/name/{name}/subset/{subset}",
						"/bundleid/{bundleid}", "/bundleid/{bundleid}/subset/{subset}",
						"/bundleid/{bundleid}/version/{version}",
						"/bundleid/{bundleid}/version/{version}/subset/{subset}"),
				"/mobiledeviceapplications", "/mobiledeviceapps");

		// Mobile Device Enrollment Profiles
		attach(
				router,
				createRouter(EnrollmentProfileResource.class, "",
						ID_SQUIGGLY, NAME_SQUIGGLY, "/invitation/{invitation}",
						"/id/{id}/subset/{subset}",
						"/name/{name}/subset/{subset}",
						"/invitation/{invitation}/subset/{subset}"),
				"/mobiledeviceenrollmentprofiles", "/enrollmentprofiles");

		// Mobile Device Groups
		attach(router, createRouter(MobileDeviceGroupResource.class, "",
				NAME_SQUIGGLY, ID_SQUIGGLY, UDID_SQUIGGLY),
				"/mobiledevicegroups");

		// Mobile Device Invitations
		attach(router,
				createRouter(MobileDeviceInvitationResource.class, "",
						ID_SQUIGGLY, "/invitation/{invitation}"),
				"/mobiledeviceinvitations");

		// Mobile Device Provisioning Profiles
		attach(
				router,
				createRouter(ProvisioningProfileResource.class, "",
						ID_SQUIGGLY, NAME_SQUIGGLY, "/uuid/{uuid}",
						"/id/{id}/subset/{subset}",
						"/name/{name}/subset/{subset}",
						"/uuid/{uuid}/subset/{subset}"),
				"/mobiledeviceprovisioningprofiles", "/provisioningprofiles");

		// Netboot Servers
		attach(router, createRouter(NetbootServerResource.class, "", NAME_SQUIGGLY, ID_SQUIGGLY), "/netbootservers");

		// Network Segments
		attach(router, createRouter(NetworkSegmentResource.class, "", NAME_SQUIGGLY, ID_SQUIGGLY), "/networksegments");

		// iBeacons
		attach(router, createRouter(IBeaconResource.class, "", NAME_SQUIGGLY, ID_SQUIGGLY), "/ibeacons");

		// Message Notifications
		attach(
				router,
				createRouter(NotificationResource.class, "",
						NAME_SQUIGGLY, ID_SQUIGGLY, UDID_SQUIGGLY, "/match/{match}"),
				"/messagenotifications");

		// OSX Configuration Profiles
		attach(
				router,
				createRouter(OSXConfigurationProfileResource.class,
						"", NAME_SQUIGGLY, "/name/{name}/subset/{subset}",
						ID_SQUIGGLY, "/id/{id}/subset/{subset}"),
				"/osxconfigurationprofiles");

		// Packages
		attach(router,
				createRouter(PackageResource.class, "", ID_SQUIGGLY,
						NAME_SQUIGGLY, "/filename/{name}"), "/packages");

		// Policies
		attach(router, createRouter(PolicyResource.class, "", NAME_SQUIGGLY,
				"/name/{name}/subset/{subset}", ID_SQUIGGLY,
				"/id/{id}/subset/{subset}", "/category/{category}"),
				"/policies");

		// Peripherals 
		attach(router, createRouter(PeripheralResource.class, "", ID_SQUIGGLY, "/id/{id}/subset/{subset}"), "/peripherals");
		// Mounted under a path that begins with the /computers prefix. With starts-with matching
		// and best-match routing, /computers/peripherals/peripheral/id/3 is expected to reach the
		// peripheral guard, not the computer one. Only the id template is registered here, so no
		// list or subset form exists at this path.
		attach(router, createRouter(PeripheralResource.class, ID_SQUIGGLY), "/computers/peripherals/peripheral");
		
		// Peripheral Types
		attach(router, createRouter(PeripheralTypeResource.class, "", ID_SQUIGGLY, NAME_SQUIGGLY), "/peripheraltypes");

		// Printers
		attach(router, createRouter(PrinterResource.class, "", NAME_SQUIGGLY,
				ID_SQUIGGLY), "/printers");

		// Removable Mac Addresses
		attach(router,
				createRouter(RemovableMACAddressResource.class, "",
						NAME_SQUIGGLY, ID_SQUIGGLY),
				"/removablemacaddresses");

		// Restricted Software
		attach(router,
				createRouter(RestrictedSoftwareResource.class, "",
						NAME_SQUIGGLY, ID_SQUIGGLY),
				"/restrictedsoftware");

		// Saved Searches
		attach(router,
				createRouter(SavedSearchResource.class, "",
						NAME_SQUIGGLY, ID_SQUIGGLY),
				"/savedsearches");

		// Scripts
		attach(router, createRouter(ScriptResource.class, "", NAME_SQUIGGLY,
				ID_SQUIGGLY), "/scripts");

		// Sites
		attach(router, createRouter(SiteResource.class, "", ID_SQUIGGLY, NAME_SQUIGGLY), "/sites");

		// Software Update Server
		attach(router,
				createRouter(SoftwareUpdateServerResource.class, "",
						ID_SQUIGGLY, NAME_SQUIGGLY),
				"/softwareupdateservers");

		// Users
		attach(
				router,
				createRouter(UserResource.class, "", ID_SQUIGGLY, NAME_SQUIGGLY,
						"/email/{email}"), "/users");

		// User Extension Attributes
		attach(
				router,
				createRouter(UserExtensionAttributeResource.class, "",
						ID_SQUIGGLY, NAME_SQUIGGLY),
				"/userextensionattributes");

		// File Uploads:
		attach(router,
				createRouter(FileUploadResource.class, "/{resource}/{idType}/{id}"),
				"/fileuploads");

		// Patches:
		attach(router, createRouter(PatchResource.class, "", ID_SQUIGGLY, NAME_SQUIGGLY, "/id/{id}/version/{version}"),
				"/patches");

		// The root router is returned as the application's inbound handler. Every request must
		// match one of the prefixes attached above and then pass its guard.
		return router;
	}

	/**
	 * Helper method to define a route for the specified calls. Basic
	 * authentication with the JSS verifier is used.
	 * 
	 * @param clazz
	 *            Class to attach defined routes to
	 * @param routes
	 *            Array of all the routes
	 * @return authenticator guarding the routes
	 */
	private final <T extends ServerResource> ChallengeAuthenticator createRouter(
			final Class<T> clazz, String... routes) {
		// Convenience overload that fills in the shared verifier; every call site except the one
		// for /jssuser goes through it.
		return createRouter(clazz, jssVerifier, routes);
	}

	/**
	 * Helper method to define a route for the specified calls. Basic
	 * authentication with the provided verifier is used.
	 * 
	 * @param clazz
	 *            Class to attach defined routes to
	 * @param v
	 *            verifier to use
	 * @param routes
	 *            Array of all the routes
	 * @return authenticator guarding the routes
	 */
	private final <T extends ServerResource> ChallengeAuthenticator createRouter(
			final Class<T> clazz, Verifier v, String... routes) {
		// A new child router for each call, so every resource gets its own template set. This
		// router does not copy the root router's matching or routing modes and keeps its own
		// defaults.
		Router router = new Router(getContext());

		// Each template string is attached to the same resource class, so the order of the strings
		// only gives the order in which the routes are registered. An empty array leaves a router
		// with no routes, and every request to its prefix would then find no match.
		for (String route : routes) {
			router.attach(route, clazz);
		}
		// Each call creates a new authenticator, so guards are never shared between resources
		// unless one guard is mounted under several prefixes by attach.
		ChallengeAuthenticator guard = new ChallengeAuthenticator(
				getContext(), ChallengeScheme.HTTP_BASIC,
				RESTFUL_JSS_ACCESS_PLEASE_SUPPLY_YOUR_CREDENTIALS);
		// The verifier decides whether the Basic credentials are accepted; this is where the
		// /jssuser route gets its own JSSUserVerifier instead of the shared one.
		guard.setVerifier(v);
		// Requests that pass authentication continue to the child router and are dispatched to
		// clazz.
		guard.setNext(router);
		// The guard, not the router, is returned, so callers can only mount the protected entry
		// point.
		return guard;
	}

	/**
	 * Attaches the guard to the router under each of the given routes.
	 * 
	 * @param router
	 *            parent router
	 * @param guard
	 *            authenticator to attach
	 * @param routes
	 *            routes to attach the guard under
	 */
	private final void attach(Router router, ChallengeAuthenticator guard,
			String... routes) {
		// The same guard instance is attached under every given prefix, for example
		// /computerinvitations and /computerenrollmentinvitations, so aliases share one
		// authenticator and one set of templates. With no prefixes passed, the guard is never
		// reachable.
		for (String route : routes) {
			router.attach(route, guard);
		}
	}
	
}
