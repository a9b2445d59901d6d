/*
 * Answers an imaging client's autorun request by identifying the calling computer and replying
 * with one XML document that describes everything the client may need to image it. The computer is
 * found by UDID, then by MAC and alternate MAC after removable addresses are discarded; an unknown
 * computer is matched against enabled prestages with runs left, and the first match creates and
 * saves a new computer record, links attachments, site, log and optional autorun data, and
 * notifies admins by email. If autorun data is found, process builds a DOM tree with the autorun
 * settings, the configurations, categories, packages, scripts, file servers, distribution servers,
 * directory bindings, printers, dock items, global and inventory preferences and this computer's
 * own record, then serializes it to the response. The element-building state lives in instance
 * fields shared by process and the getValue overloads, so xmldoc must exist before any getValue
 * call and calls on one instance must not overlap.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.autorun.AutoRunData;
import com.pelreren.jss.objects.autorun.AutoRunDataHelper;
import com.pelreren.jss.objects.autorun.NewUser;
import com.pelreren.jss.objects.autorun.PreStage;
import com.pelreren.jss.objects.autorun.PreStageHelper;
import com.pelreren.jss.objects.autorun.PreStageLog;
import com.pelreren.jss.objects.autorun.PreStageLogHelper;
import com.pelreren.jss.objects.autorun.ScriptRun;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.client.imaging.Configuration;
import com.pelreren.jss.objects.client.imaging.ConfigurationHelper;
import com.pelreren.jss.objects.client.imaging.PartitionForImaging;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHTMLResponse;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computermanagementframework.autorunpreferences.AutorunPreferences;
import com.pelreren.jss.objects.computermanagementframework.autorunpreferences.AutorunPreferencesHelper;
import com.pelreren.jss.objects.computermanagementframework.clientcheckin.ClientCheckIn;
import com.pelreren.jss.objects.computermanagementframework.clientcheckin.ClientCheckInHelper;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurityHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollection;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollectionHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.InventoryPath;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.computermanagementframework.removablemacaddress.RemovableMACAddressHelper;
import com.pelreren.jss.objects.directorybinding.ADmitMac;
import com.pelreren.jss.objects.directorybinding.ActiveDirectory;
import com.pelreren.jss.objects.directorybinding.Centrify;
import com.pelreren.jss.objects.directorybinding.DirectoryBinding;
import com.pelreren.jss.objects.directorybinding.DirectoryBindingHelper;
import com.pelreren.jss.objects.directorybinding.Likewise;
import com.pelreren.jss.objects.directorybinding.OpenDirectory;
import com.pelreren.jss.objects.distributionpoint.DistributionPoint;
import com.pelreren.jss.objects.distributionpoint.DistributionPointHelper;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologySettingsHelper;
import com.pelreren.jss.objects.dockitem.DockItem;
import com.pelreren.jss.objects.dockitem.DockItemHelper;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitation;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitationType;
import com.pelreren.jss.objects.packages.OSInstallerCategory;
import com.pelreren.jss.objects.packages.OSInstallerItem;
import com.pelreren.jss.objects.packages.Package;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.objects.packages.Payload;
import com.pelreren.jss.objects.printer.Printer;
import com.pelreren.jss.objects.printer.PrinterHelper;
import com.pelreren.jss.objects.script.Script;
import com.pelreren.jss.objects.script.ScriptHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.usernotification.UserNotificationService;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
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
 * Action whose process call writes the autorun XML or an error response; success and failWhale
 * both report that the action writes to the output stream, and sendEmailNotification is called
 * from process only after a prestage has created a new computer.
 */
public class AutorunXML extends Action {

    /**
     * Class-wide logger for the debug tracing of each section, the prestage matching and the
     * serialization error.
     */
    private static final Logger jamfLog = Logger.getLogger(AutorunXML.class);
    /**
     * Top-level element currently being filled; process reassigns it for each section and appends
     * it to the root element when that section is complete, so a section appended before it is
     * reassigned is never touched again.
     */
    Element section;
    /**
     * Child element for one entry of the current section, or for a whole wrapper list such as
     * by_host_macs; it is replaced before each new entry, so each entry must be appended to its
     * parent before the next assignment.
     */
    Element item;
    /**
     * Element most recently returned by getValue(String, String); every getValue call overwrites
     * it, so callers use the returned element rather than reading this field.
     */
    Element value;
    /**
     * Second-level element inside item, used for nested records such as new_user, script_value,
     * partition, payload and the per-path customPath entries.
     */
    Element innerSection;
    /**
     * Third-level element, used only for the osInstallItem entries nested under an
     * osInstallCategory.
     */
    Element innerInnerSection;
    /**
     * Document that owns every node created here; it stays null until process creates it, and any
     * getValue call before that point would throw NullPointerException, because getValue(String,
     * String) creates its element and text through this document.
     */
    Document xmldoc = null;
    /**
     * Text node most recently created by getValue(String, String); like value it is overwritten on
     * each call.
     */
    Node textNode = null;

    /**
     * Identifies the computer, resolves its autorun data, then either writes the XML document and
     * returns true, or sends a 403 status or an XML error and returns false. A prestage match
     * saves a new computer before any output is written, so a later failure still leaves that
     * computer stored. An exception while building or writing the XML is logged and the method
     * still returns true.
     */
    @Override
    public boolean process(HttpServletRequest request, HttpServletResponse response) {
        // Decides the outcome: true only when a prestage produced a usable name or a known
        // computer has stored autorun data; false leads to the "No autorun data" error response.
        boolean found = false;
        Computer c = null;
        ComputerShell rc = null;
        // Starts as an empty record; the prestage branch replaces it with the prestage's own
        // autorun data and the known-computer branch with the stored lookup result, which may be
        // null, a case the found check covers.
        AutoRunData ad = new AutoRunData();
        boolean isPrestage = false;
        PreStage prestage = null;
        // Stays null for the whole request and is passed as the acting account to the save and
        // create calls below.
        Account acct = null;
        // lookup this computer

        String mac = "";
        // Both MAC values and the UDID default to empty strings rather than null, so the blank
        // checks and the helper calls below never receive a missing parameter as null.
        String altMac = "";
        String udid = "";

        //Get all the parameters
        if (request.getParameter("mac") != null) {
            // Taken verbatim; blank or whitespace-only values are later treated as absent by the
            // StringUtils checks.
            mac = request.getParameter("mac");
        }

        if (request.getParameter("altMac") != null) {
            altMac = request.getParameter("altMac");
        }

        if (request.getParameter("udid") != null) {
            udid = request.getParameter("udid");
        }

        //We check if the alternate mac is removable and disregard it if it is.
        if (RemovableMACAddressHelper.isARemovableMacAddress(altMac)) {
            // The alternate address is cleared first so that the primary check below, if it also
            // hits, falls back to an empty string instead of another removable address; with both
            // removable, altMac becomes "" and then mac becomes "" too.
            jamfLog.debug("Alt MAC address is removable, removing");
            altMac = "";
        }

        //Removable check and change primary mac to alt mac
        if (RemovableMACAddressHelper.isARemovableMacAddress(mac)) {
            jamfLog.debug("MAC address is removable, setting to value: " + altMac);
            // The primary address is replaced by the alternate, which is itself left in place, so
            // both end up equal; for example mac=A (removable) and altMac=B give mac=B and
            // altMac=B.
            mac = altMac;
        }

        //If all filters fail, exit out of autorun flow early
        if (StringUtils.isBlank(mac) && StringUtils.isBlank(altMac) && StringUtils.isBlank(udid)) {
            // Reached only when the removable filtering left no MAC address and no UDID was sent,
            // so the UDID in this message is always blank; the client gets a 403 with no body and
            // no lookup is attempted.
            jamfLog.error("Computer (UDID:" + udid + ") has no MAC Addresses");
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return false;
        }

        //UDID Lookup
        if (StringUtils.isNotBlank(udid)) {
            // UDID takes precedence; the MAC lookup below runs only when no UDID was sent or it
            // matched nothing.
            rc = ComputerHelper.getComputerByUDID(udid);
        }

        //MACAddress lookup, use the possibly updated mac and alt mac values
        if (rc == null) {
            // Uses the filtered values, so a removable address that was dropped above can never
            // select a computer record.
            rc = ComputerHelper.getComputerByMACAddress(mac, altMac);
        }

        //DetailedComputer lookup if we found the client to the ID
        if (rc != null) {
            // The shell found by either lookup only supplies the ID; the full record is loaded
            // here so its stored name, purchasing, location and peripheral data can be written
            // later.
            c = ComputerHelper.lookupDetailedComputer(rc.getID());
        }

        if (c == null) {
            // Fallback when no record matched or the detailed lookup returned nothing, so c is
            // non-null for every step below.
            c = new Computer();
        }

        if (request.getParameter("serialNumber") != null) {
            // A supplied serial number overwrites the stored one even for a known computer; it is
            // also available to the prestage membership check below.
            c.setSerialNumber(request.getParameter("serialNumber"));
        }

        //Only set the mac if you have one
        if (StringUtils.isNotBlank(mac)) {
            // Only non-blank values are copied, so an empty parameter never clears an address or
            // UDID already stored on a known computer.
            c.setMacAddress(mac);
        }

        if (StringUtils.isNotBlank(altMac)) {
            c.setAltMacAddress(altMac);
        }

        if (StringUtils.isNotBlank(udid)) {
            c.setUdid(udid);
        }

        // Always refreshed from the connection's remote address, whichever branch follows.
        c.setIpAddress(request.getRemoteAddr());

        //Unknown computers (id -1) are matched against the prestages
        if (c.getID() == -1) {
            // Candidate prestages for a computer with the unknown ID -1; every other ID takes the
            // stored-data branch at the else below.
            List<PreStage> prestages = PreStageHelper.getPreStages();
            for (PreStage p : prestages) {
                jamfLog.debug(p.getName() + " active: " + p.isEnabled());
                jamfLog.debug(p.getName() + " remaining: " + p.getRemainingRunCount());
                // Disabled prestages and those with no remaining runs are skipped before the
                // membership test is made.
                if (p.isEnabled() && (p.getRemainingRunCount() > 0)) {
                    jamfLog.debug("Checking membership for : " + p.getName());
                    // The first matching prestage wins: the break at the end of this block ends
                    // the loop whether or not a name was obtained, so a later prestage is never
                    // tried after a match.
                    if (p.hasComputer(c)) {
                        // Adds this computer's addresses to the prestage's autorun data, which
                        // later becomes the by_host_macs list; the alternate address is added only
                        // when it is not the empty string.
                        p.getAutorunData().getHostsByMac().add(c.getMacAddress());
                        if (!c.getAltMacAddress().equals("")) {
                            p.getAutorunData().getHostsByMac().add(c.getAltMacAddress());
                        }
                        // ad now refers to the prestage's own record, so the later setComputerID,
                        // setRunAutomatically and setInvitation calls are all visible in the XML
                        // written below.
                        ad = p.getAutorunData();
                        isPrestage = true;
                        prestage = p;
                        // Building, department and purchasing information are copied from the
                        // prestage, so they are stored with the new computer and written in its
                        // thisComputer section.
                        c.getLocationInformation().setBuilding(p.getBuilding());
                        c.getLocationInformation().setDepartment(p.getDepartment());
                        c.setPurchasingInformation(p.getPurchasingInformation());
                        // A name starting with the "Cannot Find New Name" prefix means no name is
                        // available; then found stays false, nothing is saved and the client gets
                        // the "No autorun data" error.
                        String name = PreStageHelper.getNextComputerName(p, c);
                        jamfLog.debug("new name:" + name);
                        if (!name.startsWith("Cannot Find New Name")) {
                            found = true;
                            c.setName(name);

                            // log all data used to create the new computer
                            if (jamfLog.isTraceEnabled()) {
                                try {
                                    jamfLog.trace("About to create shell computer. "
                                            + "id: " + c.getID()
                                            + ", udid=" + c.getUdid()
                                            + ", mac=" + c.getMacAddress()
                                            + ", altmac=" + c.getAltMacAddress()
                                            + ", looked up mac/alt=" + mac + "/" + altMac
                                            + ", looked up udid=" + udid);
                                } catch (Exception e) {
                                    jamfLog.debug("Debug log error", e);
                                }
                            }

                            //Save the computer
                            c.save(acct);

                            // Now we need to add all the file attachments for the prestage into this new computer
                            for (FileAttachment fileAttachment : p.getAttachments()) {
                                // Each of the prestage's attachments is assigned to the new
                                // computer, one call per attachment.
                                SpringBridge
                                        .beans()
                                        .getFileAttachmentHelper()
                                        .assignAttachmentToObject(fileAttachment, c);
                            }
                            //Match site from prestage
                            Site prestageSite = SiteHelper.getSiteForObject(p);
                            // A prestage without a site leaves the new computer's site as the save
                            // set it; otherwise the computer gets exactly that one site.
                            if (prestageSite != null) {
                                SiteHelper.updateSiteForObject(c, new Site[]{prestageSite});
                            }
                            // Records the enrollment against this prestage's ID and the new
                            // computer; the log entry is created for every successful prestage
                            // match.
                            new PreStageLogHelper().create(new PreStageLog(p.getID(), c, -1), acct);
                            // Autorun data is stored only when the prestage asks for it; the
                            // computer ID is set first so the stored record is linked to the new
                            // computer, and a later request from it can then find its data through
                            // the known-computer branch.
                            if (p.isStoreAutorunData()) {
                                p.getAutorunData().setComputerID(c.getID());
                                //save auto run data
                                new AutoRunDataHelper().create(p.getAutorunData(), acct);
                            }

                            // Copied after the optional store above, so this flag reaches the
                            // autorun element in the XML but is not part of the stored record
                            // created on the previous lines.
                            p.getAutorunData().setRunAutomatically(p.isRunAutomaticallyDurningInitialImaging());

                            // An invitation is produced only when the autorun data's configuration
                            // ID resolves to a configuration; otherwise invitation keeps whatever
                            // value the prestage data already had.
                            Configuration config = ConfigurationHelper.getConfigurationByID(p.getAutorunData().getConfigurationID());
                            if (config != null) {
                                Configuration rootConfig = config.getRootConfiguration();
                                // The SSH account settings come from the configuration's root
                                // configuration, not from the selected configuration itself, and
                                // the site ID and the keep-existing-site-membership flag come from
                                // the prestage.
                                ComputerInvitation ci = ComputerInvitation.createInvite(86400L,
                                        false,
                                        rootConfig.getSshUsername(),
                                        rootConfig.getSshPassword(),
                                        rootConfig.isCreateIfNeeded(),
                                        rootConfig.isHide(),
                                        rootConfig.isSecureSSH(),
                                        ComputerInvitationType.DEFAULT,
                                        "",
                                        p.getSite().getID(),
                                        p
                                                .isKeepExistingSiteMembership()
                                );
                                // The generated invitation string is what the invitation element
                                // of autorun_data carries.
                                p.getAutorunData().setInvitation(ci.getInvitation());
                            }
                            // Sent only on the successful naming path, after the computer is saved
                            // and named, so the message can include its name and ID.
                            sendEmailNotification(c, p);
                        }

                        // Ends the search at the first member prestage even when its name could
                        // not be obtained.
                        break;
                    }
                }
            }

        } else {
            // A known computer receives only its stored autorun data, looked up with -1 as the
            // prestage argument and its own ID; no prestage is consulted and no record is changed.
            ad = AutoRunDataHelper.getAutoRunDataFromPrestageAndComputer(-1, c.getID());
            // Both a null result and a record whose ID is -1 count as having no data and lead to
            // the error response.
            if ((ad != null) && (ad.getID() != -1)) {
                found = true;
            } else {
                found = false;
            }
        }

        if (found) {

            //generate the autorun data...

            DirectoryBindingHelper directoryBindingHelper = SpringBridge.beans().getDirectoryBindingHelper();
            // All directory bindings are loaded once and sorted into per-type lists, so the
            // directoryBindings section can be written type by type.
            List<DirectoryBinding> directoryBindings = directoryBindingHelper.getDirectoryBindings();

            List<ActiveDirectory> activeDirectoryBindings = new ArrayList<ActiveDirectory>();
            List<OpenDirectory> openDirectoryBindings = new ArrayList<OpenDirectory>();
            List<ADmitMac> ADmitMacDirectoryBindings = new ArrayList<ADmitMac>();
            List<Likewise> LikewiseDirectoryBindings = new ArrayList<Likewise>();
            List<Centrify> CentrifyDirectoryBindings = new ArrayList<Centrify>();

            for (DirectoryBinding db : directoryBindings) {
                // Bindings whose type matches none of the five cases are left out of the output;
                // each cast relies on the type code matching the binding's subclass.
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
                }
            }

            // Every building and writing step shares this try; any exception is logged at the
            // catch, and the method still returns true with whatever, if anything, was written to
            // the stream.
            try {
                // Create a factory
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                // Use the factory to create a builder
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                //document object for building our XML nodes
                DOMImplementation impl = docBuilder.getDOMImplementation();
                // From here on getValue can be used, since every element and text node is created
                // by this document; the name passed here becomes the root element.
                xmldoc = impl.createDocument(null, "jamfServlet", null);
                Element rootEle = xmldoc.getDocumentElement();
                //Setup the version as jss and jamf versions
                rootEle.setAttribute("version", Versions.getJAMFBinaryVersion());
                rootEle.setAttribute("server", Versions.getJssVersion());

                // add in the institution name from the activation code
                rootEle.appendChild(getValue("institution", ActivationCodeHelper.getActivationCode().getInstitutionName()));
                // Seconds since the epoch by integer division, so the milliseconds are dropped;
                // for example 12345678 ms becomes 12345.
                rootEle.appendChild(getValue("epoch", "" + System.currentTimeMillis() / 1000));
                rootEle.appendChild(getValue("jss_url", SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps()));
                // Boolean values go through getValue(String, boolean) and are written as "Yes" or
                // "No".
                rootEle.appendChild(getValue("valid_certificate", ClientSecurityHelper.getJSSClientSecurity().isCertificateValid()));
                rootEle.appendChild(getValue("allScriptsMigratedToJSS", DistributionTechnologySettingsHelper.getDistributionTechnologySettings().isScriptMigrationToJSSComplete()));

                // autorun_data holds the per-computer imaging settings from ad; it is appended to
                // the root only after all its lists are added.
                section = xmldoc.createElementNS(null, "autorun_data");

                // A null invitation is written as an empty element, because getValue(String,
                // String) replaces null with "".
                section.appendChild(getValue("invitation", ad.getInvitation()));
                section.appendChild(getValue("computer_id", c.getID()));
                section.appendChild(getValue("computer_name", c.getName()));
                section.appendChild(getValue("autorun_id", ad.getID()));
                section.appendChild(getValue("target_drive", ad.getTargetDrive()));
                section.appendChild(getValue("format_drive", ad.isFormatDrive()));
                section.appendChild(getValue("local_username", ad.getLocalUsername()));
                section.appendChild(getValue("local_password", ad.getLocalPassword()));
                section.appendChild(getValue("reboot", ad.isReboot()));
                section.appendChild(getValue("cache", ad.isCachePackages()));
                section.appendChild(getValue("autorun", ad.isRunAutomatically()));
                section.appendChild(getValue("ignore_delay", ad.isIgnoreDelay()));

                section.appendChild(getValue("configuration_id", ad.getConfigurationID()));
                section.appendChild(getValue("file_server_id", ad.getDistributionPointID()));
                section.appendChild(getValue("distribution_server_id", ad.getDistributionServerID()));

                // The AirPort and Ethernet groups write the same seven network fields, each name
                // prefixed with the interface.
                section.appendChild(getValue("airport_configure", ad.getAirport().getConfigure()));
                section.appendChild(getValue("airport_dns", ad.getAirport().getDns()));
                section.appendChild(getValue("airport_dhcp", ad.getAirport().getDhcpClientID()));
                section.appendChild(getValue("airport_ip", ad.getAirport().getIp()));
                section.appendChild(getValue("airport_router", ad.getAirport().getRouter()));
                section.appendChild(getValue("airport_subnet", ad.getAirport().getSubnet()));
                section.appendChild(getValue("airport_search", ad.getAirport().getSearchDomains()));

                section.appendChild(getValue("ethernet_configure", ad.getEthernet().getConfigure()));
                section.appendChild(getValue("ethernet_dns", ad.getEthernet().getDns()));
                section.appendChild(getValue("ethernet_dhcp", ad.getEthernet().getDhcpClientID()));
                section.appendChild(getValue("ethernet_ip", ad.getEthernet().getIp()));
                section.appendChild(getValue("ethernet_router", ad.getEthernet().getRouter()));
                section.appendChild(getValue("ethernet_subnet", ad.getEthernet().getSubnet()));
                section.appendChild(getValue("ethernet_search", ad.getEthernet().getSearchDomains()));

                // The four ard values are written as given, one element each.
                section.appendChild(getValue("ard1", ad.getArd1()));
                section.appendChild(getValue("ard2", ad.getArd2()));
                section.appendChild(getValue("ard3", ad.getArd3()));
                section.appendChild(getValue("ard4", ad.getArd4()));

                section.appendChild(getValue("fix_byhost", ad.isFixByHostFiles()));
                section.appendChild(getValue("update_prebindings", ad.isUpdatePrebindings()));
                section.appendChild(getValue("fix_permissions", ad.isFixPermissions()));
                section.appendChild(getValue("show_setup_assistant", ad.isShowSetupAssistant()));
                section.appendChild(getValue("set_of", ad.isSetOFPassword()));
                section.appendChild(getValue("of_mode", ad.getOfMode()));
                section.appendChild(getValue("of_password", ad.getOfPassword()));

                //by_host_macs
                item = xmldoc.createElementNS(null, "by_host_macs");
                // Includes the addresses that a prestage match added to its autorun data above; an
                // empty list still yields an empty by_host_macs element.
                for (String hostMac : ad.getHostsByMac()) {
                    item.appendChild(getValue("by_host_mac", hostMac));
                }
                section.appendChild(item);

                //package_additions
                item = xmldoc.createElementNS(null, "package_additions");
                // Each ID list from this one to printer_exceptions is written as a wrapper element
                // with one child per ID, converted with toString; the wrapper is written even when
                // the list is empty.
                for (Integer packageAdd : ad.getPackageAdditions()) {
                    item.appendChild(getValue("package_addition", packageAdd.toString()));
                }
                section.appendChild(item);

                //package_exceptions
                item = xmldoc.createElementNS(null, "package_exceptions");
                for (Integer packageException : ad.getPackageExceptions()) {
                    item.appendChild(getValue("package_exception", packageException.toString()));
                }
                section.appendChild(item);

                //script_additions
                item = xmldoc.createElementNS(null, "script_additions");
                for (Integer scriptAdd : ad.getScriptAdditions()) {
                    item.appendChild(getValue("script_addition", scriptAdd.toString()));
                }
                section.appendChild(item);

                //script_exceptions
                item = xmldoc.createElementNS(null, "script_exceptions");
                for (Integer scriptException : ad.getScriptExceptions()) {
                    item.appendChild(getValue("script_exception", scriptException.toString()));
                }
                section.appendChild(item);

                //printer_additions
                item = xmldoc.createElementNS(null, "printer_additions");
                for (Integer printerAdd : ad.getPrinterAdditions()) {
                    item.appendChild(getValue("printer_addition", printerAdd.toString()));
                }
                section.appendChild(item);

                //printer_exceptions
                item = xmldoc.createElementNS(null, "printer_exceptions");
                for (Integer printerException : ad.getPrinterExceptions()) {
                    item.appendChild(getValue("printer_exception", printerException.toString()));
                }
                section.appendChild(item);
                //binding_additions
                item = xmldoc.createElementNS(null, "binding_additions");
                for (Integer bindAdd : ad.getBindingAdditions()) {
                    // Uses the int overload, which gives the same decimal text as the toString
                    // calls used for the other lists.
                    item.appendChild(getValue("binding_addition", bindAdd.intValue()));
                }
                section.appendChild(item);
                //binding_exceptions
                item = xmldoc.createElementNS(null, "binding_exceptions");
                for (Integer bindException : ad.getBindingExceptions()) {
                    // Each entry here is emitted under the plural tag binding_exceptions, the same
                    // name as its wrapper, unlike the singular child tags of the other lists.
                    item.appendChild(getValue("binding_exceptions", bindException.intValue()));
                }
                section.appendChild(item);

                //new_users
                item = xmldoc.createElementNS(null, "new_users");
                // One new_user element per user; the admin flag becomes "Yes" or "No".
                for (NewUser nu : ad.getNewUsers()) {
                    innerSection = xmldoc.createElementNS(null, "new_user");
                    innerSection.appendChild(getValue("username", nu.getUsername()));
                    innerSection.appendChild(getValue("realname", nu.getRealname()));
                    innerSection.appendChild(getValue("password", nu.getPassword()));
                    innerSection.appendChild(getValue("picture", nu.getPicture()));
                    innerSection.appendChild(getValue("hint", nu.getHint()));
                    innerSection.appendChild(getValue("home", nu.getHome()));
                    innerSection.appendChild(getValue("admin", nu.isAdmin()));
                    item.appendChild(innerSection);
                }
                section.appendChild(item);

                //script_values
                item = xmldoc.createElementNS(null, "script_values");
                // One script_value per script run, with its ID, eight parameters and priority; the
                // script details themselves come later in the scripts section.
                for (ScriptRun sr : ad.getScriptRuns()) {
                    innerSection = xmldoc.createElementNS(null, "script_value");
                    innerSection.appendChild(getValue("script_id", sr.getId()));
                    innerSection.appendChild(getValue("parameter1", sr.getParameter1()));
                    innerSection.appendChild(getValue("parameter2", sr.getParameter2()));
                    innerSection.appendChild(getValue("parameter3", sr.getParameter3()));
                    innerSection.appendChild(getValue("parameter4", sr.getParameter4()));
                    innerSection.appendChild(getValue("parameter5", sr.getParameter5()));
                    innerSection.appendChild(getValue("parameter6", sr.getParameter6()));
                    innerSection.appendChild(getValue("parameter7", sr.getParameter7()));
                    innerSection.appendChild(getValue("parameter8", sr.getParameter8()));
                    innerSection.appendChild(getValue("priority", sr.getPriority()));
                    item.appendChild(innerSection);
                }
                section.appendChild(item);

                //close of auto run data
                rootEle.appendChild(section);

                //configurations
                jamfLog.debug("Adding configurations.");
                // Every configuration is written, not only the one named by configuration_id, so
                // the client can follow parentConfigID links itself.
                section = xmldoc.createElementNS(null, "configs");
                for (Configuration cfg : ConfigurationHelper.getConfigurations()) {
                    item = xmldoc.createElementNS(null, "config");

                    // Each config starts with its own fields, including the SSH account values,
                    // followed by its members and partitions.
                    item.appendChild(getValue("id", cfg.getID()));
                    item.appendChild(getValue("name", cfg.getName()));
                    item.appendChild(getValue("description", cfg.getDescription()));
                    item.appendChild(getValue("parentConfigID", cfg.getParentConfigID()));
                    item.appendChild(getValue("homepage", cfg.getHomepage()));
                    item.appendChild(getValue("sshUsername", cfg.getSshUsername()));
                    item.appendChild(getValue("sshPassword", cfg.getSshPassword()));
                    item.appendChild(getValue("createAccount", cfg.isCreateIfNeeded()));
                    item.appendChild(getValue("hideAccount", cfg.isHide()));
                    item.appendChild(getValue("secureSSH", cfg.isSecureSSH()));

                    // beginning of configPackages
                    for (Package p : cfg.getPackages()) {
                        // Package, script, printer and binding memberships are written as repeated
                        // flat children of config with no wrapper element, in that order.
                        item.appendChild(getValue("packageID", p.getID()));
                    }

                    // beginning of configScripts
                    for (Script s : cfg.getScripts()) {
                        item.appendChild(getValue("scriptID", s.getID()));
                    }
                    // beginning of configPrinters
                    for (Printer pr : cfg.getPrinters()) {
                        item.appendChild(getValue("printerID", pr.getID()));
                    }
                    // beginning of configDirectoryBindings
                    for (DirectoryBinding db : cfg.getDirectoryBindings()) {
                        item.appendChild(getValue("bindingID", db.getID()));
                    }
                    // beginning of configPartitions
                    for (PartitionForImaging pfi : cfg.getPartitions()) {
                        // Each partition becomes a nested element carrying its own configuration
                        // and package IDs and its size settings.
                        innerSection = xmldoc.createElementNS(null, "partition");

                        innerSection.appendChild(getValue("name", pfi.getName()));
                        innerSection.appendChild(getValue("appendToName", pfi.getAppendToComputerName()));
                        innerSection.appendChild(getValue("configID", pfi.getConfigurationID()));
                        innerSection.appendChild(getValue("packageID", pfi.getPackageID()));
                        innerSection.appendChild(getValue("format", pfi.getFormat()));
                        innerSection.appendChild(getValue("size", pfi.getSize()));
                        innerSection.appendChild(getValue("maxPercent", pfi.getMaxPercent()));
                        innerSection.appendChild(getValue("isRestore", pfi.isRestorePartition()));
                        innerSection.appendChild(getValue("reimage", pfi.isShouldReImage()));

                        item.appendChild(innerSection);
                    }

                    // close config
                    section.appendChild(item);
                }
                //close of configurations
                rootEle.appendChild(section);

                //add Categories
                jamfLog.debug("Adding categories.");
                // Categories are written under the groups and group tags; their IDs are what the
                // groupid elements of packages and scripts hold.
                section = xmldoc.createElementNS(null, "groups");
                for (Category cat : CategoryHelper.getCategories()) {
                    item = xmldoc.createElementNS(null, "group");
                    item.appendChild(getValue("id", cat.getID()));
                    item.appendChild(getValue("name", cat.getName()));
                    section.appendChild(item);
                }
                //close
                rootEle.appendChild(section);

                // Written only after a prestage match; isPrestage and prestage are set together in
                // that branch, so prestage is non-null here whenever isPrestage is true.
                if (isPrestage && (prestage != null)) {
                    jamfLog.debug("Adding Prestage Location Info.");
                    section = xmldoc.createElementNS(null, "prestageLocationInformation");
                    section.appendChild(getValue("prestageID", prestage.getID()));
                    section.appendChild(getValue("prestageName", prestage.getName()));
                    // Building and department names are written only when the object exists and
                    // its name is not empty, so either element may be absent.
                    if ((prestage.getBuilding() != null) && (!prestage.getBuilding().getName().isEmpty())) {
                        section.appendChild(getValue("prestageBuilding", prestage.getBuilding().getName()));
                    }
                    if ((prestage.getDepartment() != null) && (!prestage.getDepartment().getName().isEmpty())) {
                        section.appendChild(getValue("prestageDepartment", prestage.getDepartment().getName()));
                    }
                    //close
                    rootEle.appendChild(section);
                }

                //add packages
                jamfLog.debug("Adding packages.");
                section = xmldoc.createElementNS(null, "packages");
                // Every package is listed with its full settings, not only those named in this
                // computer's additions.
                for (Package p : PackageHelper.getPackages()) {
                    item = xmldoc.createElementNS(null, "package");
                    item.appendChild(getValue("id", p.getID()));
                    item.appendChild(getValue("name", p.getName()));
                    item.appendChild(getValue("filename", p.getFileName()));
                    item.appendChild(getValue("groupid", p.getCategoryID()));
                    item.appendChild(getValue("priority", p.getPriority()));
                    item.appendChild(getValue("info", p.getInfo()));
                    item.appendChild(getValue("notes", p.getNotes()));
                    item.appendChild(getValue("fut", p.isFillUserTemplate()));
                    item.appendChild(getValue("bootVolumeRequired", p.isBootVolumeRequired()));
                    item.appendChild(getValue("feu", p.isFillExistingUsers()));
                    item.appendChild(getValue("ifswu", p.isIfSWU()));
                    item.appendChild(getValue("reboot", p.isRebootRequired()));
                    item.appendChild(getValue("uninstall", p.isUninstall()));
                    item.appendChild(getValue("indexed", p.isIndexed()));
                    // stage is always written as an empty element, for packages, scripts and
                    // printers alike.
                    item.appendChild(getValue("stage", ""));
                    item.appendChild(getValue("requirements", p.getOsRequirements()));
                    item.appendChild(getValue("requiredProcessor", p.getRequiredProcessor()));
                    item.appendChild(getValue("switchWithPackageID", p.getSwitchWithPackageID()));
                    item.appendChild(getValue("adobeInstall", p.isAdobeInstall()));
                    item.appendChild(getValue("adobeInstallerImage", p.isAdobeInstallerImage()));
                    item.appendChild(getValue("adobeUpdater", p.isAdobeUpdater()));
                    // This element and parentPackageID on the next line both carry
                    // getParentPackageID, so they always hold the same value.
                    item.appendChild(getValue("adobeInstallerImageID", p.getParentPackageID()));
                    item.appendChild(getValue("parentPackageID", p.getParentPackageID()));
                    item.appendChild(getValue("packageSerialNumber", p.getSerialNumber()));
                    item.appendChild(getValue("basePath", p.getBasePath()));
                    item.appendChild(getValue("ignoreConflictingProcesses", p.isIgnoreConflicts()));
                    item.appendChild(getValue("suppressFromDock", p.isSuppressFromDock()));
                    item.appendChild(getValue("suppressEULA", p.isSuppressEULA()));
                    item.appendChild(getValue("suppressRegistration", p.isSuppressRegistration()));
                    item.appendChild(getValue("suppressUpdates", p.isSuppressUpdates()));
                    item.appendChild(getValue("installLanguage", p.getInstallLanguage()));
                    item.appendChild(getValue("selfHealingAction", p.getSelfHealingAction()));
                    item.appendChild(getValue("selfHealingNotify", p.isSelfHealNotify()));
                    item.appendChild(getValue("osInstall", p.isOSInstall()));

                    // Each payload becomes a nested element with its code, names and version.
                    for (Payload pl : p.getPayloads()) {
                        innerSection = xmldoc.createElementNS(null, "payload");
                        innerSection.appendChild(getValue("code", pl.getAdobeCode()));
                        innerSection.appendChild(getValue("shortname", pl.getShortName()));
                        innerSection.appendChild(getValue("longname", pl.getLongName()));
                        innerSection.appendChild(getValue("version", pl.getVersion()));
                        item.appendChild(innerSection);
                    }

                    // Each installer category becomes a nested element holding its own flags
                    // followed by one osInstallItem child per item.
                    for (OSInstallerCategory osic : p.getOsInstallerCategories()) {
                        innerSection = xmldoc.createElementNS(null, "osInstallCategory");
                        innerSection.appendChild(getValue("label", osic.getLabel()));
                        innerSection.appendChild(getValue("description", osic.getDescription()));
                        innerSection.appendChild(getValue("enabled", osic.isEnabled()));
                        innerSection.appendChild(getValue("visible", osic.isVisible()));
                        innerSection.appendChild(getValue("value", osic.isValue()));

                        for (OSInstallerItem osii : osic.getItems()) {
                            innerInnerSection = xmldoc.createElementNS(null, "osInstallItem");
                            innerInnerSection.appendChild(getValue("label", osii.getLabel()));
                            innerInnerSection.appendChild(getValue("description", osii.getDescription()));
                            innerInnerSection.appendChild(getValue("enabled", osii.isEnabled()));
                            innerInnerSection.appendChild(getValue("visible", osii.isVisible()));
                            innerInnerSection.appendChild(getValue("value", osii.isValue()));

                            innerSection.appendChild(innerInnerSection);
                        }
                        item.appendChild(innerSection);
                    }
                    //close package
                    section.appendChild(item);
                }
                //close packages
                rootEle.appendChild(section);

                // Every script is listed with its eight default parameters grouped under a
                // parameters child.
                section = xmldoc.createElementNS(null, "scripts");
                //add scripts
                for (Script s : ScriptHelper.getScripts()) {
                    item = xmldoc.createElementNS(null, "script");
                    item.appendChild(getValue("id", s.getID()));
                    item.appendChild(getValue("name", s.getName()));
                    item.appendChild(getValue("filename", s.getFileName()));
                    item.appendChild(getValue("info", s.getInfo()));
                    item.appendChild(getValue("notes", s.getNotes()));
                    item.appendChild(getValue("groupid", s.getCategoryID()));
                    item.appendChild(getValue("priority", s.getPriority()));
                    item.appendChild(getValue("stage", ""));
                    item.appendChild(getValue("requirements", s.getOsRequirements()));
                    innerSection = xmldoc.createElementNS(null, "parameters");
                    innerSection.appendChild(getValue("one", s.getParameter1()));
                    innerSection.appendChild(getValue("two", s.getParameter2()));
                    innerSection.appendChild(getValue("three", s.getParameter3()));
                    innerSection.appendChild(getValue("four", s.getParameter4()));
                    innerSection.appendChild(getValue("five", s.getParameter5()));
                    innerSection.appendChild(getValue("six", s.getParameter6()));
                    innerSection.appendChild(getValue("seven", s.getParameter7()));
                    innerSection.appendChild(getValue("eight", s.getParameter8()));
                    item.appendChild(innerSection);
                    //close script
                    section.appendChild(item);
                }
                //close scripts
                rootEle.appendChild(section);

                //add file servers
                section = xmldoc.createElementNS(null, "fileservers");
                // Every distribution point becomes a fileserver element; the connection type is
                // lower-cased and zone is always the constant 1.
                for (DistributionPoint dp : DistributionPointHelper.getDistributionPoints()) {
                    item = xmldoc.createElementNS(null, "fileserver");
                    item.appendChild(getValue("id", dp.getID()));
                    item.appendChild(getValue("displayname", dp.getName()));
                    item.appendChild(getValue("ip", dp.getServerName()));
                    item.appendChild(getValue("share", dp.getShare()));
                    item.appendChild(getValue("type", dp.getFileSharingConnectionType().toLowerCase()));
                    item.appendChild(getValue("zone", 1));
                    item.appendChild(getValue("domain", dp.getWorkgroup()));
                    // Both the read-only and the read-write account names and passwords are
                    // written, under username/password and adminUsername/adminPassword.
                    item.appendChild(getValue("username", dp.getFileSharingReadOnlyUsername()));
                    item.appendChild(getValue("password", dp.getFileSharingReadOnlyPassword()));
                    item.appendChild(getValue("adminUsername", dp.getFileSharingReadWriteUsername()));
                    item.appendChild(getValue("adminPassword", dp.getFileSharingReadWritePassword()));
                    // Load balancing is written as the strings "Yes" or "No", the same text the
                    // boolean overload would give.
                    if (dp.isLoadBalancingForAPI()) {
                        item.appendChild(getValue("enableLoadBalancing", "Yes"));
                    } else {
                        item.appendChild(getValue("enableLoadBalancing", "No"));
                    }
                    item.appendChild(getValue("port", dp.getPort()));
                    // The master element appears only on the master point; other points omit it
                    // rather than writing "false".
                    if (dp.isMaster()) {
                        item.appendChild(getValue("master", "true"));
                    }
                    item.appendChild(getValue("backupID", dp.getBackupDistributionPointID()));

                    //close fileserver
                    section.appendChild(item);
                }
                //close fileservers
                rootEle.appendChild(section);

                jamfLog.debug("Adding distribution servers");
                section = xmldoc.createElementNS(null, "distributionservers");
                // The helper is given this same document, so the elements it builds belong to
                // xmldoc; DOM refuses to append a node owned by another document.
                CasperXML casperXML = new CasperXML(xmldoc);

                //close distribution servers
                rootEle.appendChild(casperXML.buildDistributionServerList(section));

                //add activeDirectoryBindings
                jamfLog.debug("Adding activeDirectoryBindings.");
                // One directoryBindings section holds all five kinds, written in the order AD, OD,
                // ADmitMac, Likewise, Centrify and told apart by the type child.
                section = xmldoc.createElementNS(null, "directoryBindings");
                for (ActiveDirectory db : activeDirectoryBindings) {
                    item = xmldoc.createElementNS(null, "directoryBinding");

                    item.appendChild(getValue("id", db.getID()));
                    item.appendChild(getValue("type", "ad"));
                    item.appendChild(getValue("priority", db.getPriority()));
                    item.appendChild(getValue("name", db.getName()));
                    item.appendChild(getValue("domain", db.getDomain()));
                    item.appendChild(getValue("username", db.getUsername()));
                    item.appendChild(getValue("password", db.getPassword()));
                    item.appendChild(getValue("ou", db.getOu()));
                    // In the binding entries booleans are written as 1 or 0 through the int
                    // overload, not as the "Yes" or "No" used in other sections.
                    item.appendChild(getValue("cachelastuser", db.isCacheLastUser() ? 1 : 0));
                    item.appendChild(getValue("requireConfirmation", db.isRequireConfirmation() ? 1 : 0));
                    item.appendChild(getValue("localhome", db.isLocalHome() ? 1 : 0));
                    item.appendChild(getValue("useUNCPath", db.isUseUNCPath() ? 1 : 0));
                    item.appendChild(getValue("mountstyle", db.getMountStyle()));
                    item.appendChild(getValue("defaultShell", db.getDefaultShell()));

                    // The attribute mappings for UID, user GID and group GID are written under the
                    // short tags uid, userGID and gid.
                    item.appendChild(getValue("uid", db.getMapUIDtoAttribute()));
                    item.appendChild(getValue("userGID", db.getMapUserGIDtoAttribute()));
                    item.appendChild(getValue("gid", db.getMapGroupGIDtoAttribute()));
                    item.appendChild(getValue("multipledomains", db.isMultipleDomains() ? 1 : 0));
                    item.appendChild(getValue("preferreddomain", db.getPreferredDomainServer()));
                    item.appendChild(getValue("admingroups", db.getAdminGroups()));
                    //close directoryBinding
                    section.appendChild(item);
                }

                //add openDirectoryBindings
                jamfLog.debug("Adding openDirectoryBindings.");
                for (OpenDirectory db : openDirectoryBindings) {
                    item = xmldoc.createElementNS(null, "directoryBinding");

                    item.appendChild(getValue("id", db.getID()));
                    item.appendChild(getValue("type", "od"));
                    item.appendChild(getValue("priority", db.getPriority()));
                    item.appendChild(getValue("name", db.getName()));
                    item.appendChild(getValue("domain", db.getDomain()));
                    item.appendChild(getValue("username", db.getUsername()));
                    item.appendChild(getValue("password", db.getPassword()));
                    item.appendChild(getValue("encryptUsingSSL", db.isEncryptUsingSSL() ? 1 : 0));
                    item.appendChild(getValue("performSecureBind", db.isPerformSecureBind() ? 1 : 0));
                    item.appendChild(getValue("useForAuthentication", db.isUseForAuthentication() ? 1 : 0));
                    item.appendChild(getValue("useForContacts", db.isUseForContacts() ? 1 : 0));

                    //close directoryBinding
                    section.appendChild(item);
                }

                //add ADmitMacDirectoryBindings
                jamfLog.debug("Adding ADmitMacDirectoryBindings.");
                for (ADmitMac db : ADmitMacDirectoryBindings) {
                    item = xmldoc.createElementNS(null, "directoryBinding");
                    item.appendChild(getValue("id", db.getID()));
                    item.appendChild(getValue("type", "admitmac"));
                    item.appendChild(getValue("priority", db.getPriority()));
                    item.appendChild(getValue("name", db.getName()));
                    item.appendChild(getValue("domain", db.getDomain()));
                    item.appendChild(getValue("username", db.getUsername()));
                    item.appendChild(getValue("password", db.getPassword()));
                    item.appendChild(getValue("ou", db.getOu()));
                    item.appendChild(getValue("requireConfirmation", db.isRequireConfirmation() ? 1 : 0));
                    item.appendChild(getValue("localhome", db.isAddUserToLocal() ? 1 : 0)); // AddUserToLocal is also sent as localhome
                    item.appendChild(getValue("mountstyle", db.getMountStyle()));
                    item.appendChild(getValue("defaultShell", db.getDefaultShell()));

                    item.appendChild(getValue("mountNetworkHome", db.isMountNetworkHome() ? 1 : 0));
                    // homeDirectoryTypeDisplay is written twice per ADmitMac binding, here and as
                    // homeDirectoryMap further down.
                    item.appendChild(getValue("homeDirectoryType", db.getHomeDirectoryTypeDisplay()));
                    item.appendChild(getValue("placeHomeFolders", db.getPlaceHomeFolders()));
                    item.appendChild(getValue("cachedCredentials", db.getCachedCredentials()));
                    item.appendChild(getValue("addUserToLocal", db.isAddUserToLocal() ? 1 : 0));
                    item.appendChild(getValue("usersOU", db.getUsersOU()));
                    item.appendChild(getValue("groupsOU", db.getGroupsOU()));
                    item.appendChild(getValue("printersOU", db.getPrintersOU()));
                    item.appendChild(getValue("sharedFoldersOU", db.getSharedFoldersOU()));
                    item.appendChild(getValue("uid", db.getMapUIDtoAttribute()));
                    item.appendChild(getValue("userGID", db.getMapUserGIDtoAttribute()));
                    item.appendChild(getValue("gid", db.getMapGroupGIDtoAttribute()));
                    item.appendChild(getValue("homeDirectoryMap", db.getHomeDirectoryTypeDisplay()));
                    item.appendChild(getValue("admingroups", db.getAdminGroup()));

                    //close directoryBinding

                    section.appendChild(item);
                }
                //add LikewiseDirectoryBindings
                jamfLog.debug("Adding LikewiseDirectoryBindings.");
                // Likewise bindings carry only the eight common fields.
                for (Likewise db : LikewiseDirectoryBindings) {
                    item = xmldoc.createElementNS(null, "directoryBinding");
                    item.appendChild(getValue("id", db.getID()));
                    item.appendChild(getValue("type", "likewise"));
                    item.appendChild(getValue("priority", db.getPriority()));
                    item.appendChild(getValue("name", db.getName()));
                    item.appendChild(getValue("domain", db.getDomain()));
                    item.appendChild(getValue("username", db.getUsername()));
                    item.appendChild(getValue("password", db.getPassword()));
                    item.appendChild(getValue("ou", db.getOu()));

                    //close directoryBinding
                    section.appendChild(item);
                }

                //add CentrifyDirectoryBindings
                jamfLog.debug("Adding CentrifyDirectoryBindings.");
                for (Centrify db : CentrifyDirectoryBindings) {
                    item = xmldoc.createElementNS(null, "directoryBinding");
                    item.appendChild(getValue("id", db.getID()));
                    item.appendChild(getValue("type", "centrify"));
                    item.appendChild(getValue("priority", db.getPriority()));
                    item.appendChild(getValue("name", db.getName()));
                    item.appendChild(getValue("domain", db.getDomain()));
                    item.appendChild(getValue("username", db.getUsername()));
                    item.appendChild(getValue("password", db.getPassword()));
                    item.appendChild(getValue("ou", db.getOu()));

                    // Centrify-specific fields follow the common ones, with workstationMode,
                    // overwrite and updatePAM written as 1 or 0.
                    item.appendChild(getValue("workstationMode", db.isWorkstationMode() ? 1 : 0));
                    item.appendChild(getValue("zone", db.getZone()));
                    item.appendChild(getValue("preferredDomainServer", db.getPreferredDomainServer()));
                    item.appendChild(getValue("overwrite", db.isOverwrite() ? 1 : 0));
                    item.appendChild(getValue("updatePAM", db.isUpdatePAM() ? 1 : 0));
                    //close directoryBinding
                    section.appendChild(item);
                }
                //close directoryBindings
                rootEle.appendChild(section);

                //add printers
                jamfLog.debug("Adding printers.");
                // Every printer from the printer helper is written; the stored printer contents
                // are not sent, only a contents element with "stored" when contents exist.
                section = xmldoc.createElementNS(null, "printers");
                PrinterHelper printerHelper = SpringBridge.beans().getPrinterHelper();
                for (Printer pr : printerHelper.getPrinters()) {
                    item = xmldoc.createElementNS(null, "printer");
                    item.appendChild(getValue("id", pr.getID()));
                    item.appendChild(getValue("name", pr.getName()));
                    item.appendChild(getValue("cups", pr.getCupsName()));
                    item.appendChild(getValue("uri", pr.getDeviceURI()));
                    // contents
                    if (pr.getContents() != null) {
                        item.appendChild(getValue("contents", "stored"));
                    }
                    // The printer's category ID is written under the tag gid.
                    item.appendChild(getValue("gid", pr.getCategoryID()));
                    item.appendChild(getValue("model", pr.getModel()));
                    item.appendChild(getValue("location", pr.getLocation()));
                    item.appendChild(getValue("stage", ""));
                    item.appendChild(getValue("default", pr.isMakeDefault()));
                    item.appendChild(getValue("notes", pr.getNotes()));
                    item.appendChild(getValue("info", pr.getInfo()));
                    item.appendChild(getValue("requirements", pr.getOsRequirements()));
                    //close printer
                    section.appendChild(item);
                }
                //close printers
                rootEle.appendChild(section);

                //add docks
                jamfLog.debug("Adding dock_items.");
                // Every dock item is written with its path, type and contents.
                section = xmldoc.createElementNS(null, "dock_items");
                DockItemHelper dockItemHelper = SpringBridge.beans().getDockItemHelper();
                for (DockItem dck : dockItemHelper.getDockItems()) {
                    item = xmldoc.createElementNS(null, "dock_item");
                    item.appendChild(getValue("id", dck.getID()));
                    item.appendChild(getValue("name", dck.getName()));
                    item.appendChild(getValue("path", dck.getPath()));
                    item.appendChild(getValue("type", dck.getType()));
                    item.appendChild(getValue("contents", dck.getContents()));
                    //close dock_item
                    section.appendChild(item);
                }
                //close dock_items
                rootEle.appendChild(section);

                //add globals
                jamfLog.debug("Adding global prefs.");
                // Global preferences merge autorun preferences and client check-in settings into
                // one section; runRecon is always "Yes".
                section = xmldoc.createElementNS(null, "globalPrefs");
                AutorunPreferences ap = AutorunPreferencesHelper.getAutorunPreferences();
                section.appendChild(getValue("randomDelay", ap.getDelayRandom()));
                section.appendChild(getValue("delay", ap.getDelay()));
                section.appendChild(getValue("loadBalance", ap.isEnableLoadBalancing()));
                section.appendChild(getValue("freeSpace", ap.getFreeSpace()));
                ClientCheckIn cci = ClientCheckInHelper.getClientCheckIn();
                section.appendChild(getValue("createStartupScript", cci.isCreateStartupScript()));
                section.appendChild(getValue("startupLog", cci.isStartupLog()));
                section.appendChild(getValue("startupPolicies", cci.isStartupPolicies()));
                section.appendChild(getValue("startupSSH", cci.isStartupSSH()));
                section.appendChild(getValue("createHooks", cci.isCreateHooks()));
                section.appendChild(getValue("hookLog", cci.isHookLog()));
                section.appendChild(getValue("hookPolicies", cci.isHookPolicies()));
                section.appendChild(getValue("hookHideRestore", cci.isHookHideRestore()));
                section.appendChild(getValue("backgroundHooks", cci.isBackgroundHooks()));
                section.appendChild(getValue("runRecon", true));
                section.appendChild(getValue("compareCachedUsing", ap.getCompareCachedFiles()));

                //close global prefs
                rootEle.appendChild(section);

                //add recon settings
                jamfLog.debug("Adding recon prefs.");
                ComputerInventoryCollection cic = ComputerInventoryCollectionHelper.getComputerInventoryCollection();
                section = xmldoc.createElementNS(null, "reconPrefs");
                // ldap is always the literal string "false", while includeTasks and
                // includeUnixReports go through the boolean overload and are always "No".
                section.appendChild(getValue("ldap", "false"));
                // GSX is reported as "Yes" or "No" from the current connection settings.
                section.appendChild(getValue("gsx", SpringBridge.beans().getGSXConnectionHelper().getGSXConnection().isEnableGSX()));
                section.appendChild(getValue("includeFonts", cic.isIncludeFonts()));
                section.appendChild(getValue("includePlugins", cic.isIncludePlugins()));

                section.appendChild(getValue("includeSWU", cic.isIncludeSWU()));
                section.appendChild(getValue("includePackages", cic.isIncludePackages()));
                section.appendChild(getValue("includeTasks", false));

                section.appendChild(getValue("includeAccounts", cic.isIncludeAccounts()));
                section.appendChild(getValue("includeHiddenAccounts", cic.isIncludeHiddenAccounts()));
                section.appendChild(getValue("includePrinters", cic.isIncludePrinters()));
                section.appendChild(getValue("includeServices", cic.isIncludeServices()));
                section.appendChild(getValue("includeUnixReports", false));
                section.appendChild(getValue("calculateSizes", cic.isCalculateSizes()));
                innerSection = xmldoc.createElementNS(null, "fields");
                // The inventory fields used for computer searches are written under fields, with
                // their name, label and required setting.
                for (ReconField rf : ReconFieldHelper.getReconFieldsForComputerSearches()) {
                    item = xmldoc.createElementNS(null, "field");
                    item.appendChild(getValue("name", rf.getName()));
                    item.appendChild(getValue("label", rf.getLabel()));
                    item.appendChild(getValue("required", rf.getRequired()));
                    innerSection.appendChild(item);
                }
                section.appendChild(innerSection);
                // When a platform parameter is sent, only paths whose platform equals it exactly
                // (case-sensitive) are written; without the parameter every path is written. The
                // font and plugin loops below apply the same rule.
                for (InventoryPath path : cic.getCustomApplicationPaths()) {
                    if (request.getParameter("platform") != null) {
                        if (!request.getParameter("platform").equals(path.getPlatform())) {
                            continue;
                        }
                    }
                    innerSection = xmldoc.createElementNS(null, "customPath");
                    // The scope child, app, font or plugin, is the only thing that distinguishes
                    // the three kinds of customPath elements.
                    innerSection.appendChild(getValue("scope", "app"));
                    innerSection.appendChild(getValue("path", path.getPath()));
                    innerSection.appendChild(getValue("platform", path.getPlatform()));
                    section.appendChild(innerSection);
                }

                for (InventoryPath path : cic.getCustomFontPaths()) {
                    if (request.getParameter("platform") != null) {
                        if (!request.getParameter("platform").equals(path.getPlatform())) {
                            continue;
                        }
                    }
                    innerSection = xmldoc.createElementNS(null, "customPath");
                    innerSection.appendChild(getValue("scope", "font"));
                    innerSection.appendChild(getValue("path", path.getPath()));
                    innerSection.appendChild(getValue("platform", path.getPlatform()));
                    section.appendChild(innerSection);

                }

                for (InventoryPath path : cic.getCustomPluginPaths()) {
                    if (request.getParameter("platform") != null) {
                        if (!request.getParameter("platform").equals(path.getPlatform())) {
                            continue;
                        }
                    }
                    innerSection = xmldoc.createElementNS(null, "customPath");
                    innerSection.appendChild(getValue("scope", "plugin"));
                    innerSection.appendChild(getValue("path", path.getPath()));
                    innerSection.appendChild(getValue("platform", path.getPlatform()));
                    section.appendChild(innerSection);

                }

                //close reconPrefs
                rootEle.appendChild(section);

                //add thisComputer
                jamfLog.debug("Adding this computer info.");
                // thisComputer describes the computer from this request: the stored record, or the
                // new one a prestage just created.
                section = xmldoc.createElementNS(null, "thisComputer");
                item = xmldoc.createElementNS(null, "computer_info");
                item.appendChild(getValue("name", c.getName()));
                item.appendChild(getValue("computer_id", c.getID()));
                item.appendChild(getValue("asset_tag", c.getAssetTag()));
                // defFileServer and fileserver both carry the default distribution point ID.
                item.appendChild(getValue("defFileServer", c.getDefaultDistributionPointID()));
                item.appendChild(getValue("fileserver", c.getDefaultDistributionPointID()));
                item.appendChild(getValue("netbootserver", c.getDefaultNetBootServerID()));
                item.appendChild(getValue("softwareupdateserver", c.getDefaultSoftwareUpdateServerID()));
                // The management account name and password are written as ssh_account and
                // ssh_password.
                item.appendChild(getValue("ssh_account", c.getManagementUsername()));
                item.appendChild(getValue("ssh_password", c.getManagementPassword()));
                //close computer_info
                section.appendChild(item);

                jamfLog.debug("Adding purchasing info.");
                // For a prestage match this is the purchasing information copied from the
                // prestage; for a known computer it is the stored record.
                PurchasingInformation pi = c.getPurchasingInformation();
                item = xmldoc.createElementNS(null, "computer_purchasing_info");
                item.appendChild(getValue("po_number", pi.getPoNumber()));
                item.appendChild(getValue("po_date", pi.getPoDate()));
                item.appendChild(getValue("vendor", pi.getVendor()));
                item.appendChild(getValue("warranty_expires", pi.getWarrantyDate()));
                // applecare_id and os_applecare_id both carry getAppleCareID, and
                // os_applecare_expires is always empty.
                item.appendChild(getValue("applecare_id", pi.getAppleCareID()));
                item.appendChild(getValue("lease_expires", pi.getLeaseDate()));
                item.appendChild(getValue("os_applecare_id", pi.getAppleCareID()));
                item.appendChild(getValue("os_applecare_expires", ""));
                // purchased and leased are always opposite strings: a purchased record gives
                // purchased=true and leased=false, any other gives purchased=false and
                // leased=true.
                if (pi.isPurchased()) {
                    item.appendChild(getValue("purchased", "true"));
                    item.appendChild(getValue("leased", "false"));
                } else {
                    item.appendChild(getValue("purchased", "false"));
                    item.appendChild(getValue("leased", "true"));
                }
                item.appendChild(getValue("life_expectancy", pi.getLifeExpectancy()));
                item.appendChild(getValue("purchasing_account", pi.getPurchasingAccount()));
                item.appendChild(getValue("purchasing_contact", pi.getPurchasingContact()));
                item.appendChild(getValue("purchase_price", pi.getPurchasePrice()));
                //close computer_purchasing_info
                section.appendChild(item);

                //getLocationInformation()
                Account user = c.getLocationInformation().toAccount();
                item = xmldoc.createElementNS(null, "location_info");
                // Location data is read through the Account that toAccount returns for the
                // computer's location information.
                item.appendChild(getValue("username", user.getName()));
                item.appendChild(getValue("realname", user.getRealname()));
                item.appendChild(getValue("email", user.getEmail()));
                item.appendChild(getValue("position", user.getPosition()));
                item.appendChild(getValue("building", user.getBuildingID()));
                item.appendChild(getValue("department", user.getDepartmentID()));
                item.appendChild(getValue("room", user.getRoom()));
                item.appendChild(getValue("phone", user.getPhone()));
                // ldap_server_id carries getDepartmentID, the same value as the department element
                // above.
                item.appendChild(getValue("ldap_server_id", user.getDepartmentID()));
                item.appendChild(getValue("ldap_user_id", user.getUid()));
                //close location_info
                section.appendChild(item);

                jamfLog.debug("Adding peripherals.");
                innerSection = xmldoc.createElementNS(null, "peripherals");
                // pi is reassigned for each peripheral, so after this loop it no longer refers to
                // the computer's own purchasing record.
                for (Peripheral per : c.getPeripherals()) {
                    pi = per.getPurchasingInformation();
                    item = xmldoc.createElementNS(null, "peripheral");
                    item.appendChild(getValue("peripheral_id", per.getID()));
                    item.appendChild(getValue("type", per.getType()));
                    item.appendChild(getValue("field_0", per.getField_0()));
                    item.appendChild(getValue("field_1", per.getField_1()));
                    item.appendChild(getValue("field_2", per.getField_2()));
                    item.appendChild(getValue("field_3", per.getField_3()));
                    item.appendChild(getValue("field_4", per.getField_4()));
                    item.appendChild(getValue("field_5", per.getField_5()));
                    item.appendChild(getValue("field_6", per.getField_6()));
                    item.appendChild(getValue("po_number", pi.getPoNumber()));
                    // Peripheral dates are written as milliseconds since the epoch by calling
                    // getTimeInMillis directly.
                    item.appendChild(getValue("po_date", pi.getPoDate().getTimeInMillis()));
                    item.appendChild(getValue("vendor", pi.getVendor()));

                    item.appendChild(getValue("warranty_expires", pi.getWarrantyDate().getTimeInMillis()));
                    item.appendChild(getValue("applecare_id", pi.getAppleCareID()));
                    item.appendChild(getValue("lease_expires", pi.getLeaseDate().getTimeInMillis()));
                    item.appendChild(getValue("os_applecare_id", pi.getAppleCareID()));
                    item.appendChild(getValue("os_applecare_expires", ""));
                    if (pi.isPurchased()) {
                        item.appendChild(getValue("purchased", "true"));
                        item.appendChild(getValue("leased", "false"));
                    } else {
                        item.appendChild(getValue("purchased", "false"));
                        item.appendChild(getValue("leased", "true"));
                    }
                    item.appendChild(getValue("life_expectancy", pi.getLifeExpectancy()));
                    item.appendChild(getValue("purchasing_account", pi.getPurchasingAccount()));
                    item.appendChild(getValue("purchasing_contact", pi.getPurchasingContact()));
                    item.appendChild(getValue("purchase_price", pi.getPurchasePrice()));
                    innerSection.appendChild(item);
                }
                section.appendChild(innerSection);

                jamfLog.debug("Adding dock_items.");
                //close thisComputer
                rootEle.appendChild(section);

                // An empty errors element is always written as the last child of the root.
                section = xmldoc.createElementNS(null, "errors");
                //close
                rootEle.appendChild(section);

                // Use a Transformer for output
                DOMSource domSource = new DOMSource(xmldoc);
                // The document is written straight to the response stream; no content type or
                // length is set in this method.
                OutputStream os = response.getOutputStream();
                StreamResult streamResult = new StreamResult(os);
                TransformerFactory tf = TransformerFactory.newInstance();
                // A Transformer with no stylesheet copies the DOM tree to the stream, escaping
                // text as XML needs.
                Transformer serializer = tf.newTransformer();
                // encoding is utf-8
                serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

                // pretty printing
                if (request.getParameter("humanReadable") != null) {
                    // Any value of humanReadable, even an empty one, turns indentation on.
                    serializer.setOutputProperty(OutputKeys.INDENT, "yes");

                    try {
                        // The exception is swallowed so that a factory without this attribute
                        // still lets the document be written.
                        tf.setAttribute("indent-number", 4);
                    } catch (Exception e) {
                        // indent-number is not supported by every factory
                    }
                } else {
                    // Without humanReadable the document is written with no added whitespace.
                    serializer.setOutputProperty(OutputKeys.INDENT, "no");
                }

                // Writes the whole document; a failure here goes to the catch below, after part of
                // the output may already be sent.
                serializer.transform(domSource, streamResult);

            } catch (Exception e) {
                // Logged only; the client gets no error document and process still returns true.
                jamfLog.error("Error writing Autorun data.", e);
            }

        } else {
            //exit, not found
            XMLError te = new XMLError();
            // Written when no prestage named a new computer and no stored autorun data exists for
            // a known one; process then returns false.
            te.ShowError(request, response, "No autorun data");
            return false;
        }

        // Also reached after a caught exception while building or writing the XML.
        return true;
    }

    /**
     * Calendars are written as milliseconds since the epoch through the long overload; val must
     * not be null.
     */
    private Element getValue(String lab, GregorianCalendar val) {
        return this.getValue(lab, val.getTimeInMillis());

    }

    /**
     * Written in decimal, so an unknown ID of -1 becomes the text "-1".
     */
    private Element getValue(String lab, int i) {
        return this.getValue(lab, Integer.toString(i));

    }

    /**
     * Booleans always become "Yes" or "No", never "true" or "false"; sections that need other
     * forms pass strings or 1/0 ints instead.
     */
    private Element getValue(String lab, boolean val) {
        return getValue(lab, val ? "Yes" : "No");
    }

    /**
     * Written with String.valueOf, so 12345 becomes "12345".
     */
    private Element getValue(String lab, long val) {
        return this.getValue(lab, String.valueOf(val));
    }

    /**
     * Every other overload ends here: it builds an element with no namespace, named by lab,
     * holding one text node, and stores both in the shared fields; for example ("reboot", null)
     * gives an empty reboot element.
     */
    private Element getValue(String lab, String val) {
        if (val == null) {
            // Null becomes the empty string, so a missing value yields an empty element rather
            // than a failure in createTextNode or the serializer.
            val = "";
        }
        value = xmldoc.createElementNS(null, lab);
        textNode = xmldoc.createTextNode(val);
        value.appendChild(textNode);
        return value;
    }

    /**
     * Whether or not the Action will output to the response's stream
     *
     * @param req The HTTPServletRequest
     * @param out The OutputStream
     * @return true if this Action will write to the response output stream
     */
    @Override
    public boolean success(HttpServletRequest req, OutputStream out) {
        // Always true, whatever the request or stream.
        return true;
    }

    /**
     * Whether or not the Action will output to the response's stream
     *
     * @param req The HTTPServletRequest
     * @param out The OutputStream
     * @return true if this Action will write to the response output stream
     */
    @Override
    public boolean failWhale(HttpServletRequest req, OutputStream out) {
        // Always true as well.
        return true;
    }

    /**
     * Emails the admins that are set to be notified about prestage enrollments
     */
    public void sendEmailNotification(ComputerShell computerShell, PreStage prestage) {
        // The recipients come from a new, empty AutoRunData's getNotifiableAdmins, not from the
        // prestage's own data.
        List<Account> users = new AutoRunData().getNotifiableAdmins();
        // The callback reads the computer's name and ID and the prestage's name when the service
        // calls it, rather than copying them now.
        UserNotificationService.UserNotificationCallback callback = new UserNotificationService.UserNotificationCallback() {

            @Override
            public String getSubject() {
                // For example a computer named lab-01 gives the subject: Computer "lab-01" Was
                // Enrolled Using a PreStage.
                return "Computer \"" + computerShell.getName() + "\" Was Enrolled Using a PreStage";
            }

            @Override
            public String getMessage() {
                StringBuilder message = new StringBuilder();
                // Lines are separated by CRLF, with a blank line between paragraphs, and the
                // message ends with the computer's ID.
                message.append("The computer \"").append(computerShell.getName()).append("\" was enrolled with the JSS using the PreStage \"").append(prestage.getName()).append("\". Inventory information for the computer is available at:\r\n");
                message.append(getComputerURI(computerShell)).append("\r\n\r\n");
                message.append("Inventory information for the computer will not be complete until the imaging process is complete.\r\n\r\n");
                message.append("Computer ID: ").append(computerShell.getID());
                return message.toString();
            }
        };
        UserNotificationService.notify(users, computerShell, callback);
    }

    /**
     * Builds the link in the notification from the HTTPS server URL, the inventory page URI and
     * the computer ID; for example a base X becomes X/, then the page URI, then ?id=5 for computer
     * 5.
     */
    private String getComputerURI(ComputerShell c) {
        String jssUrl = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps();
        // Adds the separator only when it is missing, so a base that already ends in a slash does
        // not get a second one.
        if (!jssUrl.endsWith("/")) {
            jssUrl += "/";
        }
        return jssUrl + new ComputerHTMLResponse().getRespondToURI() + "?id=" + c.getID();
    }
}
