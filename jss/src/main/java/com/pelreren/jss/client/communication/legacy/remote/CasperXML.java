/*
 * Answers a legacy client request with one XML document that describes the server's settings, its
 * inventory lists and the calling computer, and streams that document into the HTTP response.
 * process authenticates the account, requires one of four privileges, resolves or fabricates the
 * calling computer, preloads several lists, then builds the tree one section at a time under a
 * single root element before serializing it. The Element fields are shared scratch cursors: each
 * section reassigns them and appends its result to the root before moving on. Every value passes
 * through the getValue overloads, which wrap it as a text-only element. Those overloads and the
 * private builders create nodes from the xmldoc field, so a document must be set by the first
 * constructor or by process before they run.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.client.communication.actions.policy.DeployableFile;
import com.pelreren.jss.exceptions.authentication.InvalidLoginParameters;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.computermanagementframework.autorunpreferences.AutorunPreferences;
import com.pelreren.jss.objects.computermanagementframework.autorunpreferences.AutorunPreferencesHelper;
import com.pelreren.jss.objects.client.imaging.Configuration;
import com.pelreren.jss.objects.client.imaging.ConfigurationHelper;
import com.pelreren.jss.objects.client.imaging.PartitionForImaging;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPoint;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.computer.ComputerExtensionAttributeHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.computermanagementframework.clientcheckin.ClientCheckIn;
import com.pelreren.jss.objects.computermanagementframework.clientcheckin.ClientCheckInHelper;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurityHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollection;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollectionHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.InventoryPath;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.computermanagementframework.peripheral.PeripheralType;
import com.pelreren.jss.objects.computermanagementframework.peripheral.PeripheralTypeField;
import com.pelreren.jss.objects.computermanagementframework.peripheral.PeripheralTypeHelper;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.directorybinding.ADmitMac;
import com.pelreren.jss.objects.directorybinding.ActiveDirectory;
import com.pelreren.jss.objects.directorybinding.Centrify;
import com.pelreren.jss.objects.directorybinding.DirectoryBinding;
import com.pelreren.jss.objects.directorybinding.DirectoryBindingHelper;
import com.pelreren.jss.objects.directorybinding.Likewise;
import com.pelreren.jss.objects.directorybinding.OpenDirectory;
import com.pelreren.jss.objects.diskencryption.DiskEncryption;
import com.pelreren.jss.objects.diskencryption.DiskEncryptionHelper;
import com.pelreren.jss.objects.distributionpoint.DistributionPoint;
import com.pelreren.jss.objects.distributionpoint.DistributionPointHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServer;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyInventoryFile;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologySettingsHelper;
import com.pelreren.jss.objects.dockitem.DockItem;
import com.pelreren.jss.objects.dockitem.DockItemHelper;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.netbootserver.NetbootServer;
import com.pelreren.jss.objects.netbootserver.NetbootServerHelper;
import com.pelreren.jss.objects.networksegment.NetworkSegment;
import com.pelreren.jss.objects.networksegment.NetworkSegmentHelper;
import com.pelreren.jss.objects.packages.OSInstallerCategory;
import com.pelreren.jss.objects.packages.OSInstallerItem;
import com.pelreren.jss.objects.packages.Package;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.objects.packages.Payload;
import com.pelreren.jss.objects.printer.Printer;
import com.pelreren.jss.objects.printer.PrinterHelper;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.script.Script;
import com.pelreren.jss.objects.script.ScriptHelper;
import com.pelreren.jss.objects.softwareupdateserver.SoftwareUpdateServer;
import com.pelreren.jss.objects.softwareupdateserver.SoftwareUpdateServerHelper;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.PasswordService;

import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Keeps the state of one document build in instance fields. process replaces xmldoc and walks the
 * section cursors in a fixed order, so the fields carry no meaning between calls, and two builds
 * running on one instance would share the same cursors.
 */
public class CasperXML
    extends Action {

    /**
     * Logs a debug line as each section starts, which narrows down where a failed build stopped.
     * It also logs errors for authentication exceptions and for any exception thrown while
     * building or writing the document.
     */
    private static final Logger jamfLog = Logger.getLogger(CasperXML.class);
    /**
     * Current top-level child of the root. Each section assigns a fresh element here, fills it,
     * and appends it to the root before the next assignment overwrites it.
     */
    Element section;
    /**
     * Current record inside a section, such as one package or one printer. It is appended to the
     * section at the end of its loop pass.
     */
    Element item;
    Element value;
    /**
     * Second nesting level. It holds partitions, payloads and parameters under an item, or in
     * reconPrefs a list placed directly under the section.
     */
    Element innerSection;
    /**
     * Third nesting level. It is used for installer items inside installer categories and for
     * extension attributes inside their list.
     */
    Element innerInnerSection;
    /**
     * Owner document for every node created here. It is null until a constructor or process sets
     * it, and the getValue overloads dereference it, so they cannot run before then.
     */
    Document xmldoc = null;
    Node n = null;
    /**
     * Pattern used by the GregorianCalendar overload of getValue: a four-digit year, then month
     * and day, joined by hyphens, with no time part.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Supplies a document up front so the builders and getValue can create nodes before process
     * runs. process still replaces it with a newly created document.
     */
    public CasperXML(Document xmlDoc) {
        xmldoc = xmlDoc;
    }

    /**
     * Leaves xmldoc null; process creates the document itself.
     */
    public CasperXML() {
    }

    /**
     * Returns false only when authentication or the privilege check fails, after an error reply
     * has been written. Otherwise it returns true, including when building or writing the document
     * throws.
     */
    @Override
    public boolean process(HttpServletRequest request, HttpServletResponse response) {

        // user stays null if authenticate throws. That sends the request to the bad-credentials
        // reply below instead of ending it with the exception.
        Account user = null;
        try {
            // Uses the legacy client communication login type. An InvalidLoginParameters failure
            // is logged and then treated exactly like a wrong password.
            user = AccountHelper.authenticate(request, AccountHelper.UserLoginType.LEGACYCLIENTCOMMUNICATION, false);
        } catch (InvalidLoginParameters e) {
            jamfLog.error("Error authenticating", e);
        }

        // Taken before the build so the errors section at the end can read the lastError attribute
        // from it.
        HttpSession session = request.getSession();
        // With no account, the request gets a generic credentials error at the default status and
        // no further work is done.
        if (user == null) {
            new XMLError().ShowError(request, response, "Bad username or password");
            return false;
        } else {
            // Any one of these four flags grants entry. For example, an account holding only the
            // imaging launch privilege passes even though it lacks the other three. The
            // add-hardware check goes through a legacy name lookup, and the admin check tests a
            // list of privileges.
            boolean canAddHardware = user.isLegacyPrivileged("Add Hardware");
            boolean canUseCasperAdmin = user.isPrivilegedStringList(PrivilegeHelper.getCasperAdminPrivileges());
            boolean canUseCasperImaging = user.isPrivileged(PrivilegeHelper.PRIVILEGE_CASPER_IMAGING_LAUNCH);
            boolean canUserCasperRemote = user.isPrivileged(PrivilegeHelper.PRIVILEGE_CASPER_REMOTE_LAUNCH);
            // The empty branch is the allowed case. Only the else branch, reached when all four
            // flags are false, stops the request.
            if (canAddHardware
                || canUseCasperAdmin
                || canUseCasperImaging
                || canUserCasperRemote) {
                //do nothing
            } else {
                // The status is set before the body, so the client receives 403 together with the
                // XML error text.
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                new XMLError().ShowError(request, response, "User does not have privileges to access the specified resource");
                return false;
            }
        }

        //look up the computer that sent this request
        ComputerShell computerShell = ComputerHelper.lookupComputerForLegacyRequest(request);
        // Falls back to an empty Computer when the request matches no known computer. Later steps
        // that read this object still have one to work with: the extension attribute values, the
        // segment matching and the thisComputer section.
        Computer computer = null;
        
        // A shell carries only summary data, so its ID is used to load the full record.
        if (computerShell != null) {
            computer = ComputerHelper.lookupDetailedComputer(computerShell.getID());
        } else {
            computer = new Computer();
        }

        // The address the client claims in the reportedIP parameter and the address the servlet
        // sees are both stored here. This happens before the network segment match near the end,
        // which is given this object.
        computer.setReportedIpAddress(request.getParameter("reportedIP"));
        computer.setIpAddress(request.getRemoteAddr());
        // The lists start empty so the computers and computer_groups sections are still written,
        // as empty elements, when loading is skipped.
        List<ComputerShell> computers = new ArrayList<>();
        List<ComputerGroup> computerGroups = new ArrayList<>();

        // Skipping requires the parameter to equal exactly true. An absent value, an empty value
        // or a differently cased one such as TRUE loads both lists, because equals is case
        // sensitive.
        if (request.getParameter("skipComputers") == null || !request.getParameter("skipComputers").equals("true")) {
            computers = ComputerHelper.getComputers();
            computerGroups = ComputerGroupHelper.getComputerGroups();
        }
        // Bindings come from the Spring-backed helper and are fetched once. They are then split by
        // kind so each kind can be written with its own fields.
        DirectoryBindingHelper directoryBindingHelper = SpringBridge.beans().getDirectoryBindingHelper();

        List<DirectoryBinding> directoryBindings = directoryBindingHelper.getDirectoryBindings();
        List<ActiveDirectory> activeDirectoryBindings = new ArrayList<>();
        List<OpenDirectory> openDirectoryBindings = new ArrayList<>();
        List<ADmitMac> ADmitMacDirectoryBindings = new ArrayList<>();
        List<Likewise> LikewiseDirectoryBindings = new ArrayList<>();
        List<Centrify> CentrifyDirectoryBindings = new ArrayList<>();

        // Each binding is sorted by its type code and cast to the matching subclass. The cast
        // relies on the type code agreeing with the object's real class.
        for (DirectoryBinding db : directoryBindings) {
            switch (db.getType()) {
                case DirectoryBinding.TYPE_BUILT_IN_AD:
                    activeDirectoryBindings.add((ActiveDirectory) db);
                    break;
                case DirectoryBinding.TYPE_BUILT_IN_OD:
                    openDirectoryBindings.add((OpenDirectory) db);
                    break;
                case DirectoryBinding.TYPE_ADMIT_MAC:
                    ADmitMacDirectoryBindings.add((ADmitMac) db);
                    break;
                case DirectoryBinding.TYPE_CENTRIFY:
                    CentrifyDirectoryBindings.add((Centrify) db);
                    break;
                case DirectoryBinding.TYPE_LIKEWISE:
                    LikewiseDirectoryBindings.add((Likewise) db);
                    break;
                // Bindings with any other type code fall through here and appear nowhere in the
                // output.
                default:
            }
        }
        // These lookups run before the try below. An exception here therefore leaves process
        // directly instead of reaching the catch block that logs build failures.
        List<NetworkSegment> networkSegments = NetworkSegmentHelper.getNetworkSegments();
        BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
        List<Building> buildings = buildingHelper.getBuildings();
        DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
        List<Department> departments = departmentHelper.getDepartments();
        List<NetbootServer> netbootServers = NetbootServerHelper.getNetbootServers();

        // Everything from document creation to serialization sits in one try. Any exception there
        // is logged, and process still returns true.
        try {
            jamfLog.debug("Initializing XML Output.");

            DockItemHelper dockItemHelper = SpringBridge.beans().getDockItemHelper();
            // Builds an empty DOM through the default JAXP factory. Only its DOMImplementation is
            // needed, to create the document.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            DOMImplementation impl = builder.getDOMImplementation();
            // A null namespace and doctype give a plain root element with a fixed name. The new
            // document replaces whatever xmldoc held before, including one passed to the
            // constructor.
            xmldoc = impl.createDocument(null, "jamfServlet", null);
            Element root = xmldoc.getDocumentElement();
            // Both attributes carry the same server version string.
            root.setAttribute("version", Versions.getJssVersion());
            root.setAttribute("server", Versions.getJssVersion());
            // The root-level scalar settings follow. Each is a single element directly under the
            // root, written before any list section.
            root.appendChild(this.getValue("institution", ActivationCodeHelper.getActivationCode().getInstitutionName()));
            root.appendChild(this.getValue("product", "Casper Suite"));
            root.appendChild(this.getValue("self_service_path", SelfServiceHelper.getSelfService().getInstallLocation()));
            // Seconds since the epoch, by integer division of milliseconds; for example, 1,700 ms
            // gives 1. The empty-string prefix turns the long into text.
            root.appendChild(this.getValue("epoch", "" + System.currentTimeMillis() / 1000));
            root.appendChild(this.getValue("jss_url", SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps()));
            // Written as the literal Yes or the lowercase no, not through the boolean overload.
            root.appendChild(this.getValue("valid_certificate", ClientSecurityHelper.getJSSClientSecurity().isCertificateValid() ? "Yes" : "no"));
            // Goes through the boolean overload, so it reads Yes or No.
            root.appendChild(this.getValue("allScriptsMigratedToJSS", DistributionTechnologySettingsHelper.getDistributionTechnologySettings().isScriptMigrationToJSSComplete()));
            List<Configuration> configs = ConfigurationHelper.getConfigurations();
            jamfLog.debug("Adding configurations.");

            // One config element per imaging configuration. Its scalar settings come first, then
            // the repeated link elements, then the nested partitions.
            section = xmldoc.createElementNS(null, "configs");
            for (Configuration cfg : configs) {
                item = xmldoc.createElementNS(null, "config");
                item.appendChild(this.getValue("id", cfg.getID()));
                item.appendChild(this.getValue("name", cfg.getName()));
                item.appendChild(this.getValue("description", cfg.getDescription()));
                item.appendChild(this.getValue("parentConfigID", cfg.getParentConfigID()));
                item.appendChild(this.getValue("homepage", cfg.getHomepage()));
                item.appendChild(this.getValue("sshUsername", cfg.getSshUsername()));
                item.appendChild(this.getValue("sshPassword", cfg.getSshPassword()));
                item.appendChild(this.getValue("createAccount", cfg.isCreateIfNeeded()));
                item.appendChild(this.getValue("hideAccount", cfg.isHide()));
                item.appendChild(this.getValue("secureSSH", cfg.isSecureSSH()));
                // Both flags cost one helper query per configuration, keyed by its ID.
                item.appendChild(this.getValue("usedByAutoRun", ConfigurationHelper.isUsedByAutorun(cfg.getID())));
                item.appendChild(this.getValue("usedByPreStage", ConfigurationHelper.isUsedByPreStage(cfg.getID())));
                // Linked packages, scripts, printers and bindings are written as repeated sibling
                // elements that carry only IDs, with no wrapper. A reader collects every packageID
                // child, for example, to rebuild the list; the full objects appear in their own
                // sections.
                for (Package p : cfg.getPackages()) {
                    item.appendChild(this.getValue("packageID", p.getID()));
                }
                for (Script s : cfg.getScripts()) {
                    item.appendChild(this.getValue("scriptID", s.getID()));
                }
                for (Printer pr : cfg.getPrinters()) {
                    item.appendChild(this.getValue("printerID", pr.getID()));
                }
                for (DirectoryBinding db : cfg.getDirectoryBindings()) {
                    item.appendChild(this.getValue("bindingID", db.getID()));
                }
                // Each partition becomes a nested partition element under its config, using
                // innerSection as the cursor.
                for (PartitionForImaging pfi : cfg.getPartitions()) {
                    innerSection = xmldoc.createElementNS(null, "partition");
                    innerSection.appendChild(this.getValue("name", pfi.getName()));
                    innerSection.appendChild(this.getValue("appendToName", pfi.getAppendToComputerName()));
                    innerSection.appendChild(this.getValue("configID", pfi.getConfigurationID()));
                    innerSection.appendChild(this.getValue("packageID", pfi.getPackageID()));
                    innerSection.appendChild(this.getValue("format", pfi.getFormat()));
                    innerSection.appendChild(this.getValue("size", pfi.getSize()));
                    innerSection.appendChild(this.getValue("maxPercent", pfi.getMaxPercent()));
                    innerSection.appendChild(this.getValue("isRestore", pfi.isRestorePartition()));
                    innerSection.appendChild(this.getValue("reimage", pfi.isShouldReImage()));
                    item.appendChild(innerSection);
                }
                section.appendChild(item);
            }
            // This is the same element as section; the configs section is attached to the root
            // here.
            root.appendChild(this.section);

            jamfLog.debug("Adding categories.");
            // Categories are written under the tags groups and group. Package, script and printer
            // records refer back to them by ID, through their groupid and gid fields.
            section = xmldoc.createElementNS(null, "groups");
            for (Category cat : CategoryHelper.getCategories()) {
                item = xmldoc.createElementNS(null, "group");
                item.appendChild(this.getValue("id", cat.getID()));
                item.appendChild(this.getValue("name", cat.getName()));
                item.appendChild(this.getValue("priority", cat.getPriority()));
                section.appendChild(item);
            }
            root.appendChild(section);

            jamfLog.debug("Adding packages.");
            section = xmldoc.createElementNS(null, "packages");
            // The listing supplies IDs that are used to reload each package in detail, at one
            // extra lookup per package. The loop variable is replaced by the detailed copy before
            // any field is read.
            for (Package p : PackageHelper.getPackages()) {
                p = PackageHelper.getDetailedPackageByID(p.getID());
                item = xmldoc.createElementNS(null, "package");
                item.appendChild(this.getValue("id", p.getID()));
                item.appendChild(this.getValue("name", p.getName()));
                item.appendChild(this.getValue("filename", p.getFileName()));
                item.appendChild(this.getValue("groupid", p.getCategoryID()));
                item.appendChild(this.getValue("priority", p.getPriority()));
                item.appendChild(this.getValue("info", p.getInfo()));
                item.appendChild(this.getValue("notes", p.getNotes()));
                // Boolean package flags go through the boolean overload and read Yes or No.
                item.appendChild(this.getValue("fut", p.isFillUserTemplate()));
                item.appendChild(this.getValue("bootVolumeRequired", p.isBootVolumeRequired()));
                item.appendChild(this.getValue("feu", p.isFillExistingUsers()));
                item.appendChild(this.getValue("ifswu", p.isIfSWU()));
                item.appendChild(this.getValue("reboot", p.isRebootRequired()));
                item.appendChild(this.getValue("uninstall", p.isUninstall()));
                item.appendChild(this.getValue("indexed", p.isIndexed()));
                item.appendChild(this.getValue("requirements", p.getOsRequirements()));
                item.appendChild(this.getValue("requiredProcessor", p.getRequiredProcessor()));
                item.appendChild(this.getValue("switchWithPackageID", p.getSwitchWithPackageID()));
                item.appendChild(this.getValue("adobeInstall", p.isAdobeInstall()));
                item.appendChild(this.getValue("adobeInstallerImage", p.isAdobeInstallerImage()));
                item.appendChild(this.getValue("adobeUpdater", p.isAdobeUpdater()));
                item.appendChild(this.getValue("adobeInstallerImageID", p.getParentPackageID()));
                item.appendChild(this.getValue("parentPackageID", p.getParentPackageID()));
                item.appendChild(this.getValue("packageSerialNumber", p.getSerialNumber()));
                item.appendChild(this.getValue("basePath", p.getBasePath()));
                item.appendChild(this.getValue("ignoreConflictingProcesses", p.isIgnoreConflicts()));
                item.appendChild(this.getValue("suppressFromDock", p.isSuppressFromDock()));
                item.appendChild(this.getValue("suppressEULA", p.isSuppressEULA()));
                item.appendChild(this.getValue("suppressRegistration", p.isSuppressRegistration()));
                item.appendChild(this.getValue("suppressUpdates", p.isSuppressUpdates()));
                item.appendChild(this.getValue("installLanguage", p.getInstallLanguage()));
                item.appendChild(this.getValue("selfHealingAction", p.getSelfHealingAction()));
                item.appendChild(this.getValue("selfHealingNotify", p.isSelfHealNotify()));
                item.appendChild(this.getValue("osInstall", p.isOSInstall()));
                item.appendChild(this.getValue("osInstallerVersion", p.getOSInstallerVersion()));
                // The checksum element carries the package's MD5 value.
                item.appendChild(this.getValue("checksum", p.getMD5()));
                item.appendChild(this.getValue("size", p.getSize()));

                // Payload records nest under their package, one payload element each.
                for (Payload pl : p.getPayloads()) {
                    innerSection = xmldoc.createElementNS(null, "payload");
                    innerSection.appendChild(this.getValue("code", pl.getAdobeCode()));
                    innerSection.appendChild(this.getValue("shortname", pl.getShortName()));
                    innerSection.appendChild(this.getValue("longname", pl.getLongName()));
                    innerSection.appendChild(this.getValue("version", pl.getVersion()));
                    item.appendChild(innerSection);
                }

                // Installer categories nest two levels deep. Each osInstallCategory holds its own
                // flags, followed by osInstallItem children built with innerInnerSection.
                for (OSInstallerCategory osic : p.getOsInstallerCategories()) {
                    innerSection = xmldoc.createElementNS(null, "osInstallCategory");
                    innerSection.appendChild(this.getValue("label", osic.getLabel()));
                    innerSection.appendChild(this.getValue("description", osic.getDescription()));
                    innerSection.appendChild(this.getValue("enabled", osic.isEnabled()));
                    innerSection.appendChild(this.getValue("visible", osic.isVisible()));
                    innerSection.appendChild(this.getValue("value", osic.isValue()));
                    for (OSInstallerItem osii : osic.getItems()) {
                        innerInnerSection = xmldoc.createElementNS(null, "osInstallItem");
                        innerInnerSection.appendChild(this.getValue("label", osii.getLabel()));
                        innerInnerSection.appendChild(this.getValue("description", osii.getDescription()));
                        innerInnerSection.appendChild(this.getValue("enabled", osii.isEnabled()));
                        innerInnerSection.appendChild(this.getValue("visible", osii.isVisible()));
                        innerInnerSection.appendChild(this.getValue("value", osii.isValue()));
                        innerSection.appendChild(innerInnerSection);
                    }
                    item.appendChild(innerSection);
                }
                section.appendChild(item);
            }
            root.appendChild(section);
            jamfLog.debug("Adding scripts.");
            section = xmldoc.createElementNS(null, "scripts");
            // Script records carry metadata and parameter values. Script bodies are not written,
            // only whether one is stored.
            for (Script s : ScriptHelper.getScripts()) {
                item = xmldoc.createElementNS(null, "script");
                item.appendChild(this.getValue("id", s.getID()));
                item.appendChild(this.getValue("name", s.getName()));
                item.appendChild(this.getValue("filename", s.getFileName()));
                item.appendChild(this.getValue("info", s.getInfo() == null ? "" : s.getInfo()));
                item.appendChild(this.getValue("notes", s.getNotes() == null ? "" : s.getNotes()));
                item.appendChild(this.getValue("groupid", s.getCategoryID()));
                item.appendChild(this.getValue("priority", s.getPriority()));
                item.appendChild(this.getValue("requirements", s.getOsRequirements()));
                // Yes when the stored contents contain any non-whitespace character. Null, empty
                // or all-whitespace contents give No.
                item.appendChild(this.getValue("storedInJss", StringUtils.isNotBlank(s.getScriptContents())));
                // Eight parameter elements named one to eight are written for every script,
                // whether or not a parameter is set.
                innerSection = xmldoc.createElementNS(null, "parameters");
                innerSection.appendChild(this.getValue("one", s.getParameter1()));
                innerSection.appendChild(this.getValue("two", s.getParameter2()));
                innerSection.appendChild(this.getValue("three", s.getParameter3()));
                innerSection.appendChild(this.getValue("four", s.getParameter4()));
                innerSection.appendChild(this.getValue("five", s.getParameter5()));
                innerSection.appendChild(this.getValue("six", s.getParameter6()));
                innerSection.appendChild(this.getValue("seven", s.getParameter7()));
                innerSection.appendChild(this.getValue("eight", s.getParameter8()));
                item.appendChild(innerSection);
                section.appendChild(item);
            }
            root.appendChild(section);
            jamfLog.debug("Adding dist points.");
            section = xmldoc.createElementNS(null, "fileservers");
            // Distribution points are written under the fileservers and fileserver tags.
            for (DistributionPoint dp : DistributionPointHelper.getDistributionPoints()) {
                item = xmldoc.createElementNS(null, "fileserver");
                item.appendChild(this.getValue("id", dp.getID()));
                item.appendChild(this.getValue("displayname", dp.getName()));
                item.appendChild(this.getValue("ip", dp.getServerName()));
                item.appendChild(this.getValue("share", dp.getShare()));
                // The connection type is lowercased before it is written.
                item.appendChild(this.getValue("type", dp.getFileSharingConnectionType().toLowerCase()));
                // The zone is the constant 1 for every entry.
                item.appendChild(this.getValue("zone", 1));
                item.appendChild(this.getValue("domain", dp.getWorkgroup()));
                item.appendChild(this.getValue("username", dp.getFileSharingReadOnlyUsername()));
                item.appendChild(this.getValue("password", dp.getFileSharingReadOnlyPassword()));
                item.appendChild(this.getValue("adminUsername", dp.getFileSharingReadWriteUsername()));
                item.appendChild(this.getValue("adminPassword", dp.getFileSharingReadWritePassword()));
                item.appendChild(this.getValue("port", dp.getPort()));
                item.appendChild(this.getValue("backupID", dp.getBackupDistributionPointID()));
                // Passed as a string, so this flag reads true or false rather than the Yes or No
                // the boolean overload gives.
                item.appendChild(this.getValue("master", dp.isMaster() ? "true" : "false"));
                section.appendChild(item);
            }
            root.appendChild(section);

            jamfLog.debug("Adding distribution servers.");
            // The helper receives a new empty element, fills it with one entry per distribution
            // server and returns it, so it can be appended in one step.
            root.appendChild(buildDistributionServerList(xmldoc.createElementNS(null, "distributionservers")));

            // When the cloud point is disabled, the whole cloudDistributionPoints element is left
            // out rather than written empty.
            if (CloudDistributionPointHelper.isCloudDistributionPointEnabled()) {
                jamfLog.debug("Adding cloud distribution points.");
                section = xmldoc.createElementNS(null, "cloudDistributionPoints");
                // A single cloud point object is written as the only child of its section.
                CloudDistributionPoint cdp = CloudDistributionPointHelper.getCloudDistributionPointObject();
                item = xmldoc.createElementNS(null, "cloudDistributionPoint");
                item.appendChild(this.getValue("id", cdp.getID()));
                // The name comes from the point's type object, and the type code further down
                // comes from the same object.
                item.appendChild(this.getValue("name", cdp.getType().getName()));
                item.appendChild(this.getValue("username", cdp.getUsername()));
                item.appendChild(this.getValue("password", cdp.getPassword()));
                item.appendChild(this.getValue("cdnURL", cdp.getCdnURL()));
                item.appendChild(this.getValue("directory", cdp.getDirectory()));
                item.appendChild(this.getValue("downloadURL", cdp.getDownloadUrl()));
                item.appendChild(this.getValue("humanReadableName", cdp.getHumanReadableName()));
                item.appendChild(this.getValue("humanReadableNamePlural", cdp.getHumanReadableNamePlural()));
                item.appendChild(this.getValue("type", cdp.getType().getCode()));
                item.appendChild(this.getValue("uploadURL", cdp.getUploadUrl()));
                item.appendChild(this.getValue("siteID", cdp.getSite().getID()));
                item.appendChild(this.getValue("master", cdp.isMaster()));
                item.appendChild(this.getValue("replicationType", cdp.getReplicationType().getValue()));

                // Six file lists follow: what the cloud point reports it holds and what it should
                // hold, for packages, ebooks and mobile device apps in turn. Each list sits under
                // its own wrapper element.
                innerSection = xmldoc.createElementNS(null, "packages");
                buildFileObjectList(innerSection, DistributionServerFileType.PACKAGE, "package");
                item.appendChild(innerSection);

                // The should-have lists carry IDs only. The on-server lists also carry checksum,
                // size, last-modified value and download URL.
                innerSection = xmldoc.createElementNS(null, "packagesShouldHave");
                buildFileObjectListShouldHave(innerSection, DistributionServerFileType.PACKAGE, "package");
                item.appendChild(innerSection);

                innerSection = xmldoc.createElementNS(null, "ebooks");
                buildFileObjectList(innerSection, DistributionServerFileType.EBOOK, "ebook");
                item.appendChild(innerSection);

                innerSection = xmldoc.createElementNS(null, "ebooksShouldHave");
                buildFileObjectListShouldHave(innerSection, DistributionServerFileType.EBOOK, "ebook");
                item.appendChild(innerSection);

                innerSection = xmldoc.createElementNS(null, "mobileDeviceApplications");
                buildFileObjectList(innerSection, DistributionServerFileType.MOBILE_DEVICE_APP, "mobileDeviceApplication");
                item.appendChild(innerSection);

                innerSection = xmldoc.createElementNS(null, "mobileDeviceApplicationsShouldHave");
                buildFileObjectListShouldHave(innerSection, DistributionServerFileType.MOBILE_DEVICE_APP, "mobileDeviceApplication");
                item.appendChild(innerSection);
                section.appendChild(item);
                root.appendChild(section);
            }
            jamfLog.debug("Adding suses.");
            // Software update servers are written under the suses and sus tags.
            section = xmldoc.createElementNS(null, "suses");
            for (SoftwareUpdateServer sus : SoftwareUpdateServerHelper.getSoftwareUpdateServers()) {
                item = xmldoc.createElementNS(null, "sus");
                item.appendChild(this.getValue("id", sus.getID()));
                item.appendChild(this.getValue("displayname", sus.getName()));
                item.appendChild(this.getValue("ip", sus.getAddress()));
                item.appendChild(this.getValue("port", sus.getPort()));
                item.appendChild(this.getValue("systemwide", sus.isSystemWide()));
                section.appendChild(item);
            }
            root.appendChild(section);

            jamfLog.debug("Adding buildings.");
            // Buildings and departments come from the lists loaded before the try.
            section = xmldoc.createElementNS(null, "buildings");
            for (Building b : buildings) {
                item = xmldoc.createElementNS(null, "building");
                item.appendChild(this.getValue("id", b.getID()));
                item.appendChild(this.getValue("name", b.getName()));
                section.appendChild(item);
            }
            root.appendChild(section);

            jamfLog.debug("Adding departments.");
            section = xmldoc.createElementNS(null, "departments");
            for (Department d : departments) {
                item = xmldoc.createElementNS(null, "department");
                item.appendChild(this.getValue("id", d.getID()));
                item.appendChild(this.getValue("name", d.getName()));
                section.appendChild(item);
            }
            root.appendChild(section);

            jamfLog.debug("Adding activeDirectoryBindings.");
            // One directoryBindings element collects all five kinds. Each entry carries a type
            // tag, and entries are ordered by kind, then by list order within each kind. The
            // section is appended to the root only after the last kind's loop.
            section = xmldoc.createElementNS(null, "directoryBindings");
            for (ActiveDirectory db : activeDirectoryBindings) {
                item = xmldoc.createElementNS(null, "directoryBinding");
                item.appendChild(this.getValue("id", db.getID()));
                item.appendChild(this.getValue("type", "ad"));
                item.appendChild(this.getValue("priority", db.getPriority()));
                item.appendChild(this.getValue("name", db.getName()));
                item.appendChild(this.getValue("domain", db.getDomain()));
                item.appendChild(this.getValue("username", db.getUsername()));
                item.appendChild(this.getValue("password", db.getPassword()));
                item.appendChild(this.getValue("ou", db.getOu()));
                // Binding flags are written as 1 or 0 through the int overload, unlike the Yes or
                // No used in most other sections.
                item.appendChild(this.getValue("cachelastuser", (db.isCacheLastUser() ? 1 : 0)));
                item.appendChild(this.getValue("requireConfirmation", (db.isRequireConfirmation() ? 1 : 0)));
                item.appendChild(this.getValue("localhome", (db.isLocalHome() ? 1 : 0)));
                item.appendChild(this.getValue("useUNCPath", (db.isUseUNCPath() ? 1 : 0)));
                item.appendChild(this.getValue("mountstyle", db.getMountStyle()));
                item.appendChild(this.getValue("defaultShell", db.getDefaultShell()));
                item.appendChild(this.getValue("uid", db.getMapUIDtoAttribute()));
                item.appendChild(this.getValue("userGID", db.getMapUserGIDtoAttribute()));
                item.appendChild(this.getValue("gid", db.getMapGroupGIDtoAttribute()));
                item.appendChild(this.getValue("multipledomains", (db.isMultipleDomains() ? 1 : 0)));
                item.appendChild(this.getValue("preferreddomain", db.getPreferredDomainServer()));
                item.appendChild(this.getValue("admingroups", db.getAdminGroups()));
                section.appendChild(item);
            }

            // No new section is created here; these entries join the same directoryBindings
            // element.
            jamfLog.debug("Adding openDirectoryBindings.");
            for (OpenDirectory db : openDirectoryBindings) {
                item = xmldoc.createElementNS(null, "directoryBinding");
                item.appendChild(this.getValue("id", db.getID()));
                item.appendChild(this.getValue("type", "od"));
                item.appendChild(this.getValue("priority", db.getPriority()));
                item.appendChild(this.getValue("name", db.getName()));
                item.appendChild(this.getValue("domain", db.getDomain()));
                item.appendChild(this.getValue("username", db.getUsername()));
                item.appendChild(this.getValue("password", db.getPassword()));
                item.appendChild(this.getValue("encryptUsingSSL", (db.isEncryptUsingSSL() ? 1 : 0)));
                item.appendChild(this.getValue("performSecureBind", (db.isPerformSecureBind() ? 1 : 0)));
                item.appendChild(this.getValue("useForAuthentication", (db.isUseForAuthentication() ? 1 : 0)));
                item.appendChild(this.getValue("useForContacts", (db.isUseForContacts() ? 1 : 0)));
                section.appendChild(item);
            }

            jamfLog.debug("Adding ADmitMacDirectoryBindings.");
            for (ADmitMac db : ADmitMacDirectoryBindings) {
                item = xmldoc.createElementNS(null, "directoryBinding");
                item.appendChild(this.getValue("id", db.getID()));
                item.appendChild(this.getValue("type", "admitmac"));
                item.appendChild(this.getValue("priority", db.getPriority()));
                item.appendChild(this.getValue("name", db.getName()));
                item.appendChild(this.getValue("domain", db.getDomain()));
                item.appendChild(this.getValue("username", db.getUsername()));
                item.appendChild(this.getValue("password", db.getPassword()));
                item.appendChild(this.getValue("ou", db.getOu()));
                item.appendChild(this.getValue("requireConfirmation", (db.isRequireConfirmation() ? 1 : 0)));
                item.appendChild(this.getValue("localhome", (db.isAddUserToLocal() ? 1 : 0)));
                item.appendChild(this.getValue("mountstyle", db.getMountStyle()));
                item.appendChild(this.getValue("defaultShell", db.getDefaultShell()));
                item.appendChild(this.getValue("mountNetworkHome", (db.isMountNetworkHome() ? 1 : 0)));
                // homeDirectoryType holds the lowercased display text, while homeDirectoryMap
                // below carries the same text unchanged.
                item.appendChild(this.getValue("homeDirectoryType", db.getHomeDirectoryTypeDisplay().toLowerCase()));
                item.appendChild(this.getValue("placeHomeFolders", db.getPlaceHomeFolders()));
                item.appendChild(this.getValue("cachedCredentials", db.getCachedCredentials()));
                item.appendChild(this.getValue("addUserToLocal", (db.isAddUserToLocal() ? 1 : 0)));
                item.appendChild(this.getValue("usersOU", db.getUsersOU()));
                item.appendChild(this.getValue("groupsOU", db.getGroupsOU()));
                item.appendChild(this.getValue("printersOU", db.getPrintersOU()));
                item.appendChild(this.getValue("sharedFoldersOU", db.getSharedFoldersOU()));
                item.appendChild(this.getValue("uid", db.getMapUIDtoAttribute()));
                item.appendChild(this.getValue("userGID", db.getMapUserGIDtoAttribute()));
                item.appendChild(this.getValue("gid", db.getMapGroupGIDtoAttribute()));
                item.appendChild(this.getValue("homeDirectoryMap", db.getHomeDirectoryTypeDisplay()));
                item.appendChild(this.getValue("admingroups", db.getAdminGroup()));
                section.appendChild(item);
            }

            jamfLog.debug("Adding LikewiseDirectoryBindings.");
            for (Likewise db : LikewiseDirectoryBindings) {
                item = xmldoc.createElementNS(null, "directoryBinding");
                item.appendChild(this.getValue("id", db.getID()));
                item.appendChild(this.getValue("type", "likewise"));
                item.appendChild(this.getValue("priority", db.getPriority()));
                item.appendChild(this.getValue("name", db.getName()));
                item.appendChild(this.getValue("domain", db.getDomain()));
                item.appendChild(this.getValue("username", db.getUsername()));
                item.appendChild(this.getValue("password", db.getPassword()));
                item.appendChild(this.getValue("ou", db.getOu()));
                section.appendChild(item);
            }

            jamfLog.debug("Adding CentrifyDirectoryBindings.");
            for (Centrify db : CentrifyDirectoryBindings) {
                item = xmldoc.createElementNS(null, "directoryBinding");
                item.appendChild(this.getValue("id", db.getID()));
                item.appendChild(this.getValue("type", "centrify"));
                item.appendChild(this.getValue("priority", db.getPriority()));
                item.appendChild(this.getValue("name", db.getName()));
                item.appendChild(this.getValue("domain", db.getDomain()));
                item.appendChild(this.getValue("username", db.getUsername()));
                item.appendChild(this.getValue("password", db.getPassword()));
                item.appendChild(this.getValue("ou", db.getOu()));
                item.appendChild(this.getValue("workstationMode", (db.isWorkstationMode() ? 1 : 0)));
                item.appendChild(this.getValue("zone", db.getZone()));
                item.appendChild(this.getValue("preferredDomainServer", db.getPreferredDomainServer()));
                item.appendChild(this.getValue("overwrite", db.isOverwrite() ? 1 : 0));
                item.appendChild(this.getValue("updatePAM", db.isUpdatePAM() ? 1 : 0));

                section.appendChild(item);
            }
            // Appends the single section that now holds every binding kind.
            root.appendChild(section);
            List<DiskEncryption> diskEncryptions = DiskEncryptionHelper.getDiskEncryptions();

            // Written only when at least one disk encryption exists. With none, the
            // diskEncryptions element is absent rather than empty.
            if (diskEncryptions.size() > 0) {
                section = xmldoc.createElementNS(null, "diskEncryptions");
                for (DiskEncryption de : diskEncryptions) {
                    item = xmldoc.createElementNS(null, "diskEncryption");
                    item.appendChild(this.getValue("diskEncryptionId", de.getID()));
                    item.appendChild(this.getValue("displayName", de.getName()));
                    // The encryption type is the same fixed text for every entry.
                    item.appendChild(this.getValue("encryptionType", "File Vault 2"));
                    item.appendChild(this.getValue("keyType", de.getKeyType().toString()));
                    section.appendChild(item);
                }
                root.appendChild(section);
            }
            // Netboot servers come from the list loaded before the try.
            section = xmldoc.createElementNS(null, "netBootServers");
            for (NetbootServer nbs : netbootServers) {
                item = xmldoc.createElementNS(null, "netBootServer");
                item.appendChild(this.getValue("id", nbs.getID()));
                item.appendChild(this.getValue("name", nbs.getName()));
                item.appendChild(this.getValue("server", nbs.getAddress()));
                item.appendChild(this.getValue("args", nbs.getBootArgs()));
                item.appendChild(this.getValue("file", nbs.getBootFile()));
                item.appendChild(this.getValue("device", nbs.getBootDevice()));
                section.appendChild(item);
            }
            root.appendChild(section);

            jamfLog.debug("Adding printers.");
            section = xmldoc.createElementNS(null, "printers");
            // Printers are read through the Spring-backed helper rather than a static helper.
            PrinterHelper printerHelper = SpringBridge.beans().getPrinterHelper();
            for (Printer pr : printerHelper.getPrinters()) {
                item = xmldoc.createElementNS(null, "printer");
                item.appendChild(this.getValue("id", pr.getID()));
                item.appendChild(this.getValue("name", pr.getName()));
                item.appendChild(this.getValue("cups", pr.getCupsName()));
                item.appendChild(this.getValue("uri", pr.getDeviceURI()));
                // The contents element is present only when the printer has stored contents. It
                // then holds the marker word stored, not the data itself.
                if (pr.getContents() != null) {
                    item.appendChild(this.getValue("contents", "stored"));
                }
                // gid holds the printer's category ID, matching the group IDs in the groups
                // section.
                item.appendChild(this.getValue("gid", pr.getCategoryID()));
                item.appendChild(this.getValue("model", pr.getModel()));
                item.appendChild(this.getValue("location", pr.getLocation()));
                item.appendChild(this.getValue("default", pr.isMakeDefault()));
                item.appendChild(this.getValue("notes", pr.getNotes()));
                item.appendChild(this.getValue("info", pr.getInfo()));
                item.appendChild(this.getValue("requirements", pr.getOsRequirements()));
                section.appendChild(item);
            }
            root.appendChild(section);

            // Dock items come from the helper fetched at the start of the try.
            section = xmldoc.createElementNS(null, "dock_items");
            for (DockItem dck : dockItemHelper.getDockItems()) {
                item = xmldoc.createElementNS(null, "dock_item");
                item.appendChild(this.getValue("id", dck.getID()));
                item.appendChild(this.getValue("name", dck.getName()));
                item.appendChild(this.getValue("path", dck.getPath()));
                item.appendChild(this.getValue("type", dck.getType()));
                item.appendChild(this.getValue("contents", dck.getContents()));
                section.appendChild(item);
            }
            root.appendChild(section);

            jamfLog.debug("Adding computers.");
            section = xmldoc.createElementNS(null, "computers");

            // Access to management credentials depends only on the remote launch privilege. That
            // is narrower than the four-way check that admitted the request.
            boolean userCanManage = user.isPrivileged(PrivilegeHelper.PRIVILEGE_CASPER_REMOTE_LAUNCH);
            // These labels and the values array built for each computer are matched by index, 19
            // of each. A new field needs an entry at the same position in both arrays; a values
            // array shorter than the labels makes the loop below throw.
            String[] cLabels = {"id", "name", "udid", "mac", "altmac", "ip", "altip", "assetTag",
                "sshusername", "sshpasswordEncrypted", "username", "realname", "department", "building",
                "fileserver", "netbootserver", "softwareupdateserver", "siteID", "siteName"};
            for (ComputerShell c : computers) {

                //strip out sensitive data if user can't manage
                if (!userCanManage) {
                    // The blanking is done on the shell objects from the list itself, before their
                    // values are read. The password element below is then computed from the empty
                    // string.
                    c.setManagementUsername("");
                    c.setManagementPassword("");
                    c.setManaged(false);
                }

                LocationInformation li = c.getLocationInformation();
                // Values follow label order. The ip element gets the reported address and altip
                // gets the address the server sees. Department and building are written as IDs,
                // and the management password passes through encryptBlowfish.
                String[] cValues = {Integer.toString(c.getID()), c.getName(), c.getUdid(), c.getMacAddress(),
                    c.getAltMacAddress(), c.getReportedIpAddress(), c.getIpAddress(), c.getAssetTag(),
                    c.getManagementUsername(), PasswordService.encryptBlowfish(c.getManagementPassword()),
                    li.getUsername(), li.getRealname(), Integer.toString(li.getDepartment().getID()),
                    Integer.toString(li.getBuilding().getID()), Integer.toString(c.getDefaultDistributionPointID()),
                    Integer.toString(c.getDefaultNetBootServerID()), Integer.toString(c.getDefaultSoftwareUpdateServerID()),
                    Integer.toString(c.getSite().getID()), c.getSite().getName()
                };
                item = xmldoc.createElementNS(null, "computer");
                // Iterates by the label count and pairs each label with the value at the same
                // index.
                for (int cnt = 0; cnt < cLabels.length; cnt++) {
                    item.appendChild(this.getValue(cLabels[cnt], cValues[cnt]));
                }
                section.appendChild(item);
            }
            root.appendChild(section);
            
            // Each computer_group lists its members as repeated member elements holding computer
            // IDs, followed by its site ID and name.
            section = xmldoc.createElementNS(null, "computer_groups");
            for (ComputerGroup cg : computerGroups) {
                item = xmldoc.createElementNS(null, "computer_group");
                item.appendChild(this.getValue("id", cg.getID()));
                item.appendChild(this.getValue("name", cg.getName()));
                for(Integer computerID :cg.getObjectIDs()){
                    item.appendChild(this.getValue("member", computerID));
                }
                item.appendChild(this.getValue("siteID", cg.getSite().getID()));
                item.appendChild(this.getValue("siteName", cg.getSite().getName()));
                section.appendChild(item);
            }
            root.appendChild(section);
            // Each network segment carries the bounds of its address range and the IDs of its
            // building, department, distribution point, distribution server, update server and
            // netboot server. The file element holds the distribution point ID.
            section = xmldoc.createElementNS(null, "network_segments");
            for (NetworkSegment ns : networkSegments) {
                item = xmldoc.createElementNS(null, "network_segment");
                item.appendChild(this.getValue("id", ns.getID()));
                item.appendChild(this.getValue("name", ns.getName()));
                item.appendChild(this.getValue("start", ns.getStartingAddress()));
                item.appendChild(this.getValue("end", ns.getEndingAddress()));
                item.appendChild(this.getValue("building", ns.getBuildingID()));
                item.appendChild(this.getValue("department", ns.getDepartmentID()));
                item.appendChild(this.getValue("file", ns.getDistributionPointID()));
                item.appendChild(this.getValue("distributionServerId", ns.getDistributionServerID()));
                item.appendChild(this.getValue("sus", ns.getSoftwareUpdateServerID()));
                item.appendChild(this.getValue("netboot", ns.getNetbootServerID()));
                section.appendChild(item);
            }
            root.appendChild(section);

            // globalPrefs draws on two sources: autorun preferences come first, then client
            // check-in settings, then a fixed flag and the cached-file comparison setting.
            section = xmldoc.createElementNS(null, "globalPrefs");
            AutorunPreferences cip = AutorunPreferencesHelper.getAutorunPreferences();
            section.appendChild(this.getValue("randomDelay", cip.getDelayRandom()));
            section.appendChild(this.getValue("delay", cip.getDelay()));
            section.appendChild(this.getValue("loadBalance", cip.isEnableLoadBalancing()));
            section.appendChild(this.getValue("freeSpace", cip.getFreeSpace()));

            ClientCheckIn cci = ClientCheckInHelper.getClientCheckIn();
            section.appendChild(this.getValue("createStartupScript", cci.isCreateStartupScript()));
            section.appendChild(this.getValue("startupLog", cci.isStartupLog()));
            section.appendChild(this.getValue("startupPolicies", cci.isStartupPolicies()));
            section.appendChild(this.getValue("startupSSH", cci.isStartupSSH()));
            section.appendChild(this.getValue("createHooks", cci.isCreateHooks()));
            section.appendChild(this.getValue("hookLog", cci.isHookLog()));
            section.appendChild(this.getValue("hookPolicies", cci.isHookPolicies()));
            section.appendChild(this.getValue("hookHideRestore", cci.isHookHideRestore()));
            section.appendChild(this.getValue("backgroundHooks", cci.isBackgroundHooks()));

            // runRecon is always Yes.
            section.appendChild(this.getValue("runRecon", true));
            section.appendChild(this.getValue("compareCachedUsing", cip.getCompareCachedFiles()));
            root.appendChild(section);

            // ldap is written as the text true or false, not Yes or No, depending on whether any
            // LDAP server is configured.
            section = xmldoc.createElementNS(null, "reconPrefs");
            if (LDAPServerHelper.haveLDAPServersConfigured()) {
                section.appendChild(this.getValue("ldap", "true"));
            } else {
                section.appendChild(this.getValue("ldap", "false"));
            }
            ComputerInventoryCollection cic = ComputerInventoryCollectionHelper.getComputerInventoryCollection();
            // String concatenation turns this boolean into true or false. The inventory flags
            // below go through the boolean overload and read Yes or No.
            section.appendChild(this.getValue("gsx", "" + SpringBridge.beans().getGSXConnectionHelper().getGSXConnection().isEnableGSX()));
            section.appendChild(this.getValue("includeFonts", cic.isIncludeFonts()));
            section.appendChild(this.getValue("includePlugins", cic.isIncludePlugins()));
            section.appendChild(this.getValue("includeSWU", cic.isIncludeSWU()));
            section.appendChild(this.getValue("calculateSizes", cic.isCalculateSizes()));
            section.appendChild(this.getValue("includePackages", cic.isIncludePackages()));
            // includeTasks and includeUnixReports are fixed to false whatever the settings say.
            section.appendChild(this.getValue("includeTasks", "false"));
            section.appendChild(this.getValue("includeAccounts", cic.isIncludeAccounts()));
            section.appendChild(this.getValue("includeHiddenAccounts", cic.isIncludeHiddenAccounts()));
            section.appendChild(this.getValue("includePrinters", cic.isIncludePrinters()));
            section.appendChild(this.getValue("includeServices", cic.isIncludeServices()));
            section.appendChild(this.getValue("includeUnixReports", "false"));

            innerSection = xmldoc.createElementNS(null, "fields");
            // Fields come from the recon fields used for computer searches, one field element each
            // with name, label and required.
            for (ReconField rf : ReconFieldHelper.getReconFieldsForComputerSearches()) {
                item = xmldoc.createElementNS(null, "field");
                item.appendChild(this.getValue("name", rf.getName()));
                item.appendChild(this.getValue("label", rf.getLabel()));
                item.appendChild(this.getValue("required", rf.getRequired()));
                innerSection.appendChild(item);
            }
            section.appendChild(innerSection);

            // Custom inventory paths from three lists share one customPaths element, and the scope
            // child tells font, application and plugin paths apart. Each loop fetches the
            // inventory collection from the helper again.
            innerSection = xmldoc.createElementNS(null, "customPaths");

            for (InventoryPath fontPath : ComputerInventoryCollectionHelper.getComputerInventoryCollection().getCustomFontPaths()) {
                item = xmldoc.createElementNS(null, "customPath");
                item.appendChild(this.getValue("scope", InventoryPath.PathScope.FONT.toString()));
                item.appendChild(this.getValue("path", fontPath.getPath()));
                item.appendChild(this.getValue("platform", fontPath.getPlatform()));
                innerSection.appendChild(item);
            }
            for (InventoryPath appPath : ComputerInventoryCollectionHelper.getComputerInventoryCollection().getCustomApplicationPaths()) {
                item = xmldoc.createElementNS(null, "customPath");
                item.appendChild(this.getValue("scope", InventoryPath.PathScope.APP.toString()));
                item.appendChild(this.getValue("path", appPath.getPath()));
                item.appendChild(this.getValue("platform", appPath.getPlatform()));
                innerSection.appendChild(item);
            }
            for (InventoryPath pluginPath : ComputerInventoryCollectionHelper.getComputerInventoryCollection().getCustomPluginPaths()) {
                item = xmldoc.createElementNS(null, "customPath");
                item.appendChild(this.getValue("scope", InventoryPath.PathScope.PLUGIN.toString()));
                item.appendChild(this.getValue("path", pluginPath.getPath()));
                item.appendChild(this.getValue("platform", pluginPath.getPlatform()));
                innerSection.appendChild(item);
            }

            section.appendChild(innerSection);

            innerSection = xmldoc.createElementNS(null, "extensionAttributes");
            // A missing platform parameter defaults to osx; any given value is lowercased before
            // the checks below.
            String platform = request.getParameter("platform") == null ? "osx" : request.getParameter("platform").toLowerCase();

            for (ComputerExtensionAttribute cea : ComputerExtensionAttributeHelper.getComputerExtensionAttributes()) {
                // Null entries in the attribute list are skipped.
                if (cea != null) {
                    innerInnerSection = xmldoc.createElementNS(null, "extensionAttribute");
                    innerInnerSection.appendChild(this.getValue("id", cea.getID()));
                    innerInnerSection.appendChild(this.getValue("name", cea.getName()));
                    innerInnerSection.appendChild(this.getValue("type", cea.getType()));
                    innerInnerSection.appendChild(this.getValue("dataType", cea.getDataType()));
                    innerInnerSection.appendChild(this.getValue("promptInSection", cea.getPromptInSection()));
                    // osx or mac selects the Mac script and windows selects the Windows script.
                    // Any other value, such as linux, writes no script element at all.
                    if (platform.equalsIgnoreCase("osx") || platform.equalsIgnoreCase("mac")) {
                        innerInnerSection.appendChild(this.getValue("script", cea.getScriptContentsMac()));
                    } else {
                        if (platform.equalsIgnoreCase("windows")) {
                            innerInnerSection.appendChild(this.getValue("script", cea.getScriptContentsWindows()));
                        }
                    }

                    // Looks up this attribute's value on the requesting computer, by attribute
                    // name.
                    String valueOnClient = computer.getExtensionAttributeLookup(cea.getName());

                    // Written only when the value contains a non-whitespace character, and then
                    // trimmed. Blank or null values leave valueOnThisComputer out.
                    if (StringUtils.isNotBlank(valueOnClient)) {
                        innerInnerSection.appendChild(this.getValue("valueOnThisComputer", valueOnClient.trim()));
                    }

                    //Build XML node for each of the possible values for the Extension Attribute
                    for (String popupMenuValue : cea.getPopupMenuValues()) {
                        innerInnerSection.appendChild(this.getValue("choice", popupMenuValue));
                    }
                    innerSection.appendChild(innerInnerSection);
                }
            }

            section.appendChild(innerSection);
            root.appendChild(section);

            section = xmldoc.createElementNS(null, "privileges");

            // Fixed list of legacy privilege names checked against the account. These exact
            // strings are what the client receives, so renaming an entry changes the output.
            String[] legacyPrivs = {
                "Customize a Configuration",
                "Store Autorun Data",
                "Create Local Accounts",
                "Bind to Active Directory Locally",
                "Modify Network Settings Locally",
                "Set ARD Fields Locally",
                "Use Advanced Options Locally",
                "Set Open Firmware Password Locally",
                "Save With Casper Admin",
                "Add Computers Remotely",
                "Create QuickAdd Packages",
                "Add Hardware",
                "Screen Share with Remote Computers",
                "Screen Share with Remote Computers Without Asking",
                "Install/Uninstall Software Remotely",
                "Install/Uninstall Software Remotely",
                "Run Scripts Remotely",
                "Manage Local User Accounts Remotely",
                "Bind to Active Directory Remotely",
                "Set Open Firmware/EFI Passwords Remotely",
                "Change Casper's SSH Accounts Remotely",
                "Map Printers Remotely",
                "Add Dock Items Remotely",
                "Reboot Computers Remotely",
                "Perform Maintenance Tasks Remotely",
                "Search for Files/Processes Remotely",
                "Enable Disk Encryption Configurations Remotely"
            };

            // Only the names the account holds appear, each as a privilege element. Site
            // restrictions are ignored for this check.
            for (String legacyPrivilege : legacyPrivs) {
                if (user.isLegacyPrivilegedIgnoreSites(legacyPrivilege)) {
                    section.appendChild(this.getValue("privilege", legacyPrivilege));
                }
            }

            // The three launch privileges are reported under fixed display names. The admin check
            // passes the member list of the admin privilege set.
            if (user.isPrivilegedIgnoreSites(PrivilegeHelper.PRIVILEGE_CASPER_IMAGING_LAUNCH.getPrivilege())) {
                section.appendChild(this.getValue("privilege", "Use Casper Imaging"));
            }
            if (user.isPrivilegedIgnoreSites(PrivilegeHelper.PRIVILEGE_SET_ADMIN_USE.getMembersList())) {
                section.appendChild(this.getValue("privilege", "Use Casper Admin"));
            }
            if (user.isPrivilegedIgnoreSites(PrivilegeHelper.PRIVILEGE_CASPER_REMOTE_LAUNCH.getPrivilege())) {
                section.appendChild(this.getValue("privilege", "Use Casper Remote"));
            }
            
            root.appendChild(section);
            
            // Each peripheral type lists its fields in order, each with a number, a label, a type
            // and any choices.
            section = xmldoc.createElementNS(null, "peripheralTypes");
            for(PeripheralType pt: PeripheralTypeHelper.getPeripheralTypes()){
                item = xmldoc.createElementNS(null, "peripheralType");
                item.appendChild(this.getValue("name", pt.getName()));
                // Field numbers restart at zero for each type, so a type with three fields numbers
                // them 0, 1 and 2.
                int fieldNumber = 0;
                for(PeripheralTypeField ptf: pt.getFields()){
                   innerSection = xmldoc.createElementNS(null, "field");
                   innerSection.appendChild(this.getValue("number", fieldNumber));
                   innerSection.appendChild(this.getValue("label", ptf.getName()));
                   innerSection.appendChild(this.getValue("type", ptf.getType()));
                   for(String choiceString: ptf.getChoices()){
                       innerSection.appendChild(this.getValue("choice", choiceString));
                   }
                   item.appendChild(innerSection);
                   fieldNumber++;
                }
                section.appendChild(item);
            }
            root.appendChild(section);
            
            //Figure out the "best" fileserver based on subnets
            for (NetworkSegment ns : NetworkSegmentHelper.getNetworkSegments()) {
                // The first segment that contains the computer ends the search, even when that
                // segment has no distribution point. With two matching segments, the first holding
                // ID 0 and the second ID 5, the computer keeps its previous default. The change
                // reaches only the thisComputer section, which is written after this loop.
                if (ns.contains(computer)) {
                    if (ns.getDistributionPointID() > 0) {
                        computer.setDefaultDistributionPointID(ns.getDistributionPointID());
                    }
                    break;
                }
            }
            // thisComputer describes the requesting computer, or the empty Computer created when
            // none matched.
            section = xmldoc.createElementNS(null, "thisComputer");
            item = xmldoc.createElementNS(null, "computer_info");
            item.appendChild(this.getValue("name", computer.getName()));
            item.appendChild(this.getValue("computer_id", computer.getID()));
            item.appendChild(this.getValue("asset_tag", computer.getAssetTag()));
            item.appendChild(this.getValue("bar_code_1", computer.getBarCode1()));
            item.appendChild(this.getValue("bar_code_2", computer.getBarCode2()));
            item.appendChild(this.getValue("defFileServer", computer.getDefaultDistributionPointID()));
            item.appendChild(this.getValue("defDistributionServer", computer.getDefaultDistributionServerID()));
            // fileserver repeats the same distribution point ID as defFileServer.
            item.appendChild(this.getValue("fileserver", computer.getDefaultDistributionPointID()));
            item.appendChild(this.getValue("netbootserver", computer.getDefaultNetBootServerID()));
            item.appendChild(this.getValue("softwareupdateserver", computer.getDefaultSoftwareUpdateServerID()));
            // The SSH account and password are filled only for accounts holding the remote launch
            // privilege; other accounts get empty elements.
            item.appendChild(this.getValue("ssh_account", userCanManage ? computer.getManagementUsername() : ""));
            item.appendChild(this.getValue("ssh_password", userCanManage ? computer.getManagementPassword() : ""));
            item.appendChild(this.getValue("site_id", computer.getSite().getID()));
            item.appendChild(this.getValue("site_name", computer.getSite().getName()));
            section.appendChild(item);

            // Purchasing details are read from the computer's purchasing information object.
            PurchasingInformation pi = computer.getPurchasingInformation();
            item = xmldoc.createElementNS(null, "computer_purchasing_info");
            item.appendChild(this.getValue("po_number", pi.getPoNumber()));
            item.appendChild(this.getValue("po_date", pi.getPoDate()));
            item.appendChild(this.getValue("vendor", pi.getVendor()));
            item.appendChild(this.getValue("warranty_expires", pi.getWarrantyDate()));
            item.appendChild(this.getValue("applecare_id", pi.getAppleCareID()));
            item.appendChild(this.getValue("lease_expires", pi.getLeaseDate()));
            item.appendChild(this.getValue("os_applecare_id", pi.getAppleCareID()));
            // os_applecare_expires is always empty.
            item.appendChild(this.getValue("os_applecare_expires", ""));
            item.appendChild(this.getValue("purchased", pi.isPurchased()));
            item.appendChild(this.getValue("leased", pi.isLeased()));
            item.appendChild(this.getValue("life_expectancy", pi.getLifeExpectancy()));
            item.appendChild(this.getValue("purchasing_account", pi.getPurchasingAccount()));
            item.appendChild(this.getValue("purchasing_contact", pi.getPurchasingContact()));
            item.appendChild(this.getValue("purchase_price", pi.getPurchasePrice()));
            section.appendChild(item);

            // Location is written with building and department names, whereas the computers list
            // above carries their IDs.
            LocationInformation li = computer.getLocationInformation();
            item = xmldoc.createElementNS(null, "location_info");
            item.appendChild(this.getValue("username", li.getUsername()));
            item.appendChild(this.getValue("realname", li.getRealname()));
            item.appendChild(this.getValue("email", li.getEmail()));
            item.appendChild(this.getValue("position", li.getPosition()));
            item.appendChild(this.getValue("building", li.getBuilding().getName()));
            item.appendChild(this.getValue("department", li.getDepartment().getName()));
            item.appendChild(this.getValue("room", li.getRoom()));
            item.appendChild(this.getValue("phone", li.getPhone()));
            item.appendChild(this.getValue("ldap_server_id", li.getLDAPServerID()));
            item.appendChild(this.getValue("ldap_user_id", li.getUid()));
            section.appendChild(item);

            // Peripherals nest under thisComputer. pi is reused to hold each peripheral's own
            // purchasing information, replacing the computer's, which has already been written.
            innerSection = xmldoc.createElementNS(null, "peripherals");
            for (Peripheral per : computer.getPeripherals()) {
                pi = per.getPurchasingInformation();
                item = xmldoc.createElementNS(null, "peripheral");
                item.appendChild(this.getValue("peripheral_id", per.getID()));
                item.appendChild(this.getValue("type", per.getType()));
                item.appendChild(this.getValue("barcode1", per.getBarCode1()));
                item.appendChild(this.getValue("barcode2", per.getBarCode2()));
                item.appendChild(this.getValue("field_0", per.getField_0()));
                item.appendChild(this.getValue("field_0", per.getField_0()));
                item.appendChild(this.getValue("field_1", per.getField_1()));
                item.appendChild(this.getValue("field_2", per.getField_2()));
                item.appendChild(this.getValue("field_3", per.getField_3()));
                item.appendChild(this.getValue("field_4", per.getField_4()));
                item.appendChild(this.getValue("field_5", per.getField_5()));
                item.appendChild(this.getValue("field_6", per.getField_6()));
                item.appendChild(this.getValue("po_number", pi.getPoNumber()));
                item.appendChild(this.getValue("po_date", pi.getPoDate()));
                item.appendChild(this.getValue("vendor", pi.getVendor()));
                item.appendChild(this.getValue("warranty_expires", pi.getWarrantyDate()));
                item.appendChild(this.getValue("applecare_id", pi.getAppleCareID()));
                item.appendChild(this.getValue("lease_expires", pi.getLeaseDate()));
                item.appendChild(this.getValue("os_applecare_id", pi.getAppleCareID()));
                item.appendChild(this.getValue("os_applecare_expires", ""));
                item.appendChild(this.getValue("purchased", pi.isPurchased()));
                item.appendChild(this.getValue("leased", pi.isLeased()));
                item.appendChild(this.getValue("life_expectancy", pi.getLifeExpectancy()));
                item.appendChild(this.getValue("purchasing_account", pi.getPurchasingAccount()));
                item.appendChild(this.getValue("purchasing_contact", pi.getPurchasingContact()));
                item.appendChild(this.getValue("purchase_price", pi.getPurchasePrice()));
                innerSection.appendChild(item);
            }
            section.appendChild(innerSection);
            root.appendChild(section);

            // lastError is written from the session attribute's toString, so this step needs that
            // attribute to be present.
            section = xmldoc.createElementNS(null, "errors");
            section.appendChild(this.getValue("lastError", session.getAttribute("lastError").toString()));
            root.appendChild(section);
            // Normalizes the DOM, merging adjacent text nodes, before it is written.
            xmldoc.normalizeDocument();
            jamfLog.debug("Writing out XML.");
            DOMSource domSource = new DOMSource(xmldoc);
            // The output goes straight to the servlet response stream; no content type is set
            // here.
            StreamResult streamResult = new StreamResult(response.getOutputStream());
            TransformerFactory tf = TransformerFactory.newInstance();
            // An identity transformer copies the DOM unchanged into XML text.
            Transformer serializer = tf.newTransformer();
            serializer.setOutputProperty(OutputKeys.METHOD, "xml");
            serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Any humanReadable value, even an empty one, turns indentation on; only the absence
            // of the parameter keeps the compact form.
            if (request.getParameter("humanReadable") != null) {
                serializer.setOutputProperty(OutputKeys.INDENT, "yes");
                try {
                    // Factories that do not accept this attribute throw, and the empty catch lets
                    // serialization continue with their default indent.
                    tf.setAttribute("indent-number", 4);
                } catch (Exception e) {
                }
            } else {
                // Compact output without added line breaks.
                serializer.setOutputProperty(OutputKeys.INDENT, "no");
            }
            serializer.transform(domSource, streamResult);
            return true;
        } catch (Exception e) {
            // Logs the document's text content together with the exception.
            jamfLog.error("XML exception: \n" + xmldoc.getTextContent(), e);
        }
        // Reached only after an exception; process still reports success.
        return true;

    }

    /**
     * Writes one element per file the cloud distribution point reports holding for the given type,
     * into the wrapper passed in. Each element carries ID, checksum, size, last-modified value and
     * download URL.
     */
    private void buildFileObjectList(Element innerSection, DistributionServerFileType type, String tagName) {
        Element innerPackageSection;
        // Fetched once per call. The caller runs this only when cloud distribution is enabled.
        CloudDistributionPoint cdp = CloudDistributionPointHelper.getCloudDistributionPointObject();
        for (DistributionTechnologyInventoryFile dstif : cdp.getFileInfoOnServer(type)) {
            innerPackageSection = xmldoc.createElementNS(null, tagName);
            innerPackageSection.appendChild(this.getValue("id", dstif.getFileObjectId()));
            innerPackageSection.appendChild(this.getValue("checksum", dstif.getMd5()));
            innerPackageSection.appendChild(this.getValue("size", dstif.getSize()));
            innerPackageSection.appendChild(this.getValue("lastModified", dstif.getLastModified()));
            // A null URL from the lookup becomes an empty fileURL element through getValue.
            innerPackageSection.appendChild(this.getValue("fileURL", getFileDownloadURL(cdp, dstif)));
            innerSection.appendChild(innerPackageSection);
        }
    }

    /**
     * Resolves the file's object from its type and ID, asks the helper's cloud distribution point
     * for that object's source, and returns its full URL. Returns null when no object is found.
     */
    private String getFileDownloadURL(CloudDistributionPoint cdp, DistributionTechnologyInventoryFile dstif) {
        String downloadUrl = null;
        DeployableFile deployableFile = null;
        
        // Packages, ebooks, mobile device apps and scripts are looked up; any other type leaves
        // the object null.
        switch (dstif.getType()) {
            case PACKAGE:
                deployableFile = PackageHelper.getPackageByID(dstif.getFileObjectId());
                break;
            case EBOOK:
                deployableFile = EBookHelper.getEBookByID(dstif.getFileObjectId());
                break;
            case MOBILE_DEVICE_APP:
                deployableFile = MobileDeviceAppHelper.getMobileDeviceAppByID(dstif.getFileObjectId());
                break;
            case SCRIPT:
                deployableFile = ScriptHelper.getScriptByID(dstif.getFileObjectId());
                break;
        }

        // Only a found object yields a URL.
        if (deployableFile != null) {
            downloadUrl = CloudDistributionPointHelper.getCloudDistributionPoint().getFileSource(deployableFile).fullUrl;
        }
        
        return downloadUrl;
    }
    
    /**
     * Writes only the IDs of the files the cloud point should hold for the given type, one element
     * per file, under the wrapper passed in.
     */
    private void buildFileObjectListShouldHave(Element innerSection, DistributionServerFileType type, String tagName) {
        Element innerPackageSection;
        for (DistributionTechnologyInventoryFile dstif : CloudDistributionPointHelper.getCloudDistributionPointObject().getFileInfoServerShouldHave(type)) {
            innerPackageSection = xmldoc.createElementNS(null, tagName);
            innerPackageSection.appendChild(this.getValue("id", dstif.getFileObjectId()));
            innerSection.appendChild(innerPackageSection);
        }
    }

    /**
     * Fills the given element with one distributionserver entry per server and returns that same
     * element. Each entry carries connection settings, credentials, nested lists of installed
     * ebooks, apps and packages, and the server's subnets.
     */
    protected Element buildDistributionServerList(Element section) {
        Element innerSection;
        for (DistributionServer ds : DistributionServerHelper.getDistributionServers()) {
            Element item = xmldoc.createElementNS(null, "distributionserver");
            item.appendChild(this.getValue("id", ds.getID()));
            item.appendChild(this.getValue("name", ds.getName()));
            item.appendChild(this.getValue("afpConnections", ds.getAfpConns()));
            // Joins the base URL and share name with one slash when the base lacks a trailing
            // slash. Base srv/a with share s gives srv/a/s, and base srv/a/ also gives srv/a/s.
            item.appendChild(this.getValue("baseURL", ds.getBaseURL().endsWith("/") ? ds.getBaseURL() + ds.getWebDavShareName() : ds.getBaseURL() + "/" + ds.getWebDavShareName()));
            item.appendChild(this.getValue("binaryVersion", ds.getBinaryVersion()));
            item.appendChild(this.getValue("defaultNetBootImage", ds.getDefaultNetBootImage()));
            item.appendChild(this.getValue("parentDistributionServerID", ds.getParentDistributionServerID()));
            item.appendChild(this.getValue("replicationType", ds.getReplicatePackagesScripts()));
            item.appendChild(this.getValue("rwUser", ds.getWebDavReadWriteUsername()));
            item.appendChild(this.getValue("rwPassword", ds.getWebDavReadWritePassword()));
            item.appendChild(this.getValue("rUser", ds.getWebDavReadOnlyUsername()));
            item.appendChild(this.getValue("rPassword", ds.getWebDavReadOnlyPassword()));
            // master uses the boolean overload and reads Yes or No.
            item.appendChild(this.getValue("master", ds.isMaster()));
            innerSection = xmldoc.createElementNS(null, "ebooks");
            for (EBook book : ds.getInstalledEBooks()) {
                Element innerInnerSection = xmldoc.createElementNS(null, "ebook");

                innerInnerSection.appendChild(this.getValue("id", book.getID()));
                innerInnerSection.appendChild(this.getValue("fileURL", ds.getFullURLForFile(book)));
                innerInnerSection.appendChild(this.getValue("checksum", book.getMD5()));
                innerInnerSection.appendChild(this.getValue("size", book.getSize()));
                // lastModified is always empty for files on distribution servers, unlike the cloud
                // lists, which fill it.
                innerInnerSection.appendChild(this.getValue("lastModified", ""));

                innerSection.appendChild(innerInnerSection);
            }
            item.appendChild(innerSection);

            innerSection = xmldoc.createElementNS(null, "mobileDeviceApplications");
            for (MobileDeviceApp app : ds.getInstalledMobileDeviceApps()) {
                Element innerInnerSection = xmldoc.createElementNS(null, "mobileDeviceApplication");

                innerInnerSection.appendChild(this.getValue("id", app.getID()));
                innerInnerSection.appendChild(this.getValue("fileURL", ds.getFullURLForFile(app)));
                innerInnerSection.appendChild(this.getValue("checksum", app.getMD5()));
                innerInnerSection.appendChild(this.getValue("size", app.getSize()));
                innerInnerSection.appendChild(this.getValue("lastModified", ""));

                innerSection.appendChild(innerInnerSection);
            }
            item.appendChild(innerSection);

            innerSection = xmldoc.createElementNS(null, "packages");
            for (Package pakage : ds.getInstalledPackages()) {
                Element innerInnerSection = xmldoc.createElementNS(null, "package");

                innerInnerSection.appendChild(this.getValue("id", pakage.getID()));
                innerInnerSection.appendChild(this.getValue("fileURL", ds.getFullURLForFile(pakage)));
                innerInnerSection.appendChild(this.getValue("checksum", pakage.getMD5()));
                innerInnerSection.appendChild(this.getValue("size", pakage.getSize()));
                innerInnerSection.appendChild(this.getValue("lastModified", ""));

                innerSection.appendChild(innerInnerSection);
            }
            item.appendChild(innerSection);

            innerSection = xmldoc.createElementNS(null, "subnets");
            // Subnets are written as flat pairs of subnet and netmask elements with no wrapper per
            // pair, so readers pair them by order.
            for (DistributionServer.Subnet subnet : ds.getSubnets()) {
                innerSection.appendChild(this.getValue("subnet", subnet.getSubnet()));
                innerSection.appendChild(this.getValue("netmask", subnet.getNetmask()));
            }
            item.appendChild(innerSection);
            section.appendChild(item);
        }
        // Returns the same element that was passed in, now holding the server entries.
        return section;
    }

    /**
     * String.valueOf on a Long object writes the text null for a null value, rather than the empty
     * string the String overload uses.
     */
    private Element getValue(String lab, Long val) {
        return getValue(lab, String.valueOf(val));
    }

    /**
     * Formats with dateFormat; a null calendar throws at getTime.
     */
    private Element getValue(String lab, GregorianCalendar cal) {
        return getValue(lab, dateFormat.format(cal.getTime()));
    }

    /**
     * Writes the decimal form; Integer arguments elsewhere unbox into this overload.
     */
    private Element getValue(String lab, int i) {
        return getValue(lab, Integer.toString(i));
    }

    /**
     * The only overload that turns booleans into Yes or No. Callers that pass strings such as true
     * bypass it.
     */
    private Element getValue(String label, boolean bool) {
        return getValue(label, bool ? "Yes" : "No");
    }

    /**
     * Base overload that all the others end in. Null becomes the empty string, so a null value
     * still produces an empty element rather than a missing one.
     */
    private Element getValue(String lab, String val) {
        if (val == null) {
            val = "";
        }
        // Created in xmldoc with no namespace and left unattached; the caller appends it.
        Element tag = xmldoc.createElementNS(null, lab);
        Node tagValue = xmldoc.createTextNode(val);
        tag.appendChild(tagValue);
        return tag;
    }

    /**
     * Writes nothing and reports success.
     */
    @Override
    public boolean success(HttpServletRequest request, OutputStream out) {
        return true;
    }

    /**
     * Writes nothing and reports success, just as success does.
     */
    @Override
    public boolean failWhale(HttpServletRequest request, OutputStream out) {
        return true;
    }
}
