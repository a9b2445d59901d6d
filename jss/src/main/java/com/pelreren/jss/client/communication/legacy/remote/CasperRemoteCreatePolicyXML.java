/*
 * Builds a policy from the parameters of one authenticated request, saves it, and answers with a
 * small XML document. process checks the account and its launch privilege, fills a new Policy one
 * section at a time (computers, distribution, packages, scripts, printers, dock items, local
 * accounts, management password, bindings, EFI, reboot, maintenance and search tasks, disk
 * encryption), then creates or updates it. Failures while parsing a single item are kept in the
 * session attribute "lastError", and the response reads that attribute back. getValue builds
 * elements through the shared fields xmldoc, value and n, so it works only after process has
 * created xmldoc.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.exceptions.authentication.InvalidLoginParameters;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyType;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.policy.PolicyHelper;
import com.pelreren.jss.objects.policy.option.LocalAccount;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.server.Versions;

import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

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

import org.apache.log4j.Logger;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Creates or updates a Policy from the request parameters and returns an XML
 * response with the policy id and the last error
 */

public class CasperRemoteCreatePolicyXML extends Action {
    
    /**
     * Records login failures, save results and failures while writing the response.
     */
    private static final Logger jamfLog = Logger.getLogger(CasperRemoteCreatePolicyXML.class);
    /**
     * Holds the errors element while the response is built; process assigns it before use.
     */
    private org.w3c.dom.Element section;
    /**
     * Overwritten on each getValue call, so it only ever refers to the element built most
     * recently.
     */
    private org.w3c.dom.Element value;
    /**
     * Stays null until process builds the response; getValue dereferences it, so getValue cannot
     * run before that point.
     */
    private Document xmldoc = null;
    /**
     * Text node from the latest getValue call; like value, it is replaced on every call.
     */
    private Node n = null;
    
    @Override
    public boolean process(HttpServletRequest request, HttpServletResponse response) {
        // Stays null when authenticate throws, which sends the request to the error reply below.
        Account user = null;
        
        try {
            // InvalidLoginParameters is logged and swallowed here; the null user then leads to the
            // "Bad username or password" reply.
            user = AccountHelper.authenticate(request, AccountHelper.UserLoginType.LEGACYCLIENTCOMMUNICATION, false);
        } catch (InvalidLoginParameters e1) {
            jamfLog.error("Error authenticating", e1);
        }
        
        // Both checks must pass; an account that authenticates but lacks the launch privilege gets
        // the same error reply as a failed login.
        if (user != null && user.isPrivileged(PrivilegeHelper.PRIVILEGE_CASPER_REMOTE_LAUNCH)) {
            // The session carries lastError from the parsing steps through to the XML response.
            HttpSession session = request.getSession();
            
            Policy p = new Policy();
            
            // Set some defaults
            Date creationDate = new Date();
            // The quoted parts are literals, so the result reads as year-month-day, then the word
            // "at", then the hour, minutes and AM or PM.
            DateFormat readDate = new SimpleDateFormat("yyyy'-'MM'-'dd 'at' h:mm aa");
            p.setCreatedBy(Policy.PolicyCreatedByType.ClientApp);
            p.setExecutionFrequency("Once per computer");
            
            // A non-null getParameter means there is at least one value, and getParameterValues
            // returns all of them in request order; a non-numeric ID throws out of process because
            // this loop has no try.
            if (request.getParameter("computerID") != null) {
                String[] cids = request.getParameterValues("computerID");
                for (int cnt = 0; cnt < cids.length; cnt++) {
                    Computer c = new Computer();
                    c.setID(Integer.parseInt(cids[cnt]));
                    p.addObject(c);
                }
            }
            // The name is date, username and computer count, joined by " | "; one computer gives
            // "1 Computer" and two give "2 Computers".
            if (p.getComputers().size() == 1) {
                p.setName(readDate.format(creationDate) + " | " + request.getParameter("username") + " | "
                        + Integer.toString(p.getComputers().size()) + " Computer");
            } else {
                p.setName(readDate.format(creationDate) + " | " + request.getParameter("username") + " | "
                        + Integer.toString(p.getComputers().size()) + " Computers");
            }
            
            // Distribution
            p.setTargetDrive(request.getParameter("targetDrive"));
            // fileServerType and fileServer are required; a missing or non-numeric value makes
            // parseInt throw, and nothing here catches it.
            DistributionTechnologyType fileServerType = DistributionTechnologyType.fromValue(Integer.parseInt(request.getParameter("fileServerType")));
            int fileServer = Integer.parseInt(request.getParameter("fileServer"));
            // The type decides which ID field receives fileServer; any other type leaves both
            // distribution IDs as they were.
            if (fileServerType == DistributionTechnologyType.DistributionPoint) {
                p.setDistributionPointID(fileServer);
            } else if (fileServerType == DistributionTechnologyType.CloudDistributionPoint) {
                // The cloud type ignores fileServer and stores fixed values in both ID fields.
                p.setDistributionPointID(-2);
                p.setDistributionServerDistributionPointID(-1);
            } else if (fileServerType == DistributionTechnologyType.JamfDistributionServer) {
                p.setDistributionServerDistributionPointID(fileServer);
            }
            // Checkbox-style parameters: only presence counts, so any value, even "false", turns
            // the option on.
            p.setForceAfpSmb(request.getParameter("forceAFPSMB") != null);
            // netbootServer is required; parseInt on a missing value throws.
            p.setRebootToNetBootServerID(Integer.parseInt(request.getParameter("netbootServer")));
            p.setSoftwareUpdateServerID(Integer.parseInt(request.getParameter("susServer")));
            
            // Packages
            if (request.getParameter("packageID") != null) {
                // The package arrays are parallel and indexed by cnt, so position k of every array
                // describes the same package.
                String[] pids = request.getParameterValues("packageID");
                String[] pActions = request.getParameterValues("packageAction");
                String[] pFUTs = request.getParameterValues("packageFillUserTempate");
                String[] pFEUs = request.getParameterValues("packageFillExistingUser");
                String[] pUpdates = request.getParameterValues("packageUpdateAutorunData");
                for (int cnt = 0; cnt < pids.length; cnt++) {
                    // A shorter or missing parallel array gives an index or null-pointer exception
                    // that is caught here, so that package is skipped and the loop goes on.
                    try {
                        Policy.PackageDeployment pkg = p.new PackageDeployment();
                        pkg.setPackageID(Integer.parseInt(pids[cnt]));
                        // Only the exact string "true" turns a flag on; "TRUE", "1" or an empty
                        // value count as false.
                        pkg.setFut(pFUTs[cnt].equals("true"));
                        pkg.setFeu(pFEUs[cnt].equals("true"));
                        pkg.setUpdateAutorunData(pUpdates[cnt].equals("true"));
                        pkg.setAction(pActions[cnt]);
                        p.addPackage(pkg);
                    } catch (Exception e) {
                        // Each failure replaces the previous lastError, so the response reports
                        // only the last one.
                        session.setAttribute("lastError", "Parsing Packages: " + e.toString());
                    }
                }
            }
            
            p.setInstallAllCached(request.getParameter("installAllCached") != null);
            p.setRunSWU(request.getParameter("installAllSUSes") != null);
            
            // Scripts
            if (request.getParameter("scriptID") != null) {
                // Scripts use the same parallel-array scheme, with a priority and eight parameter
                // arrays matched by index.
                String[] sids = request.getParameterValues("scriptID");
                String[] sps = request.getParameterValues("scriptPriority");
                String[] sp1s = request.getParameterValues("scriptParameter1");
                String[] sp2s = request.getParameterValues("scriptParameter2");
                String[] sp3s = request.getParameterValues("scriptParameter3");
                String[] sp4s = request.getParameterValues("scriptParameter4");
                String[] sp5s = request.getParameterValues("scriptParameter5");
                String[] sp6s = request.getParameterValues("scriptParameter6");
                String[] sp7s = request.getParameterValues("scriptParameter7");
                String[] sp8s = request.getParameterValues("scriptParameter8");
                for (int cnt = 0; cnt < sids.length; cnt++) {
                    try {
                        Policy.ScriptDeployment s = p.new ScriptDeployment();
                        s.setScriptID(Integer.parseInt(sids[cnt]));
                        s.setPriority(sps[cnt]);
                        s.setParameter1(sp1s[cnt]);
                        s.setParameter2(sp2s[cnt]);
                        s.setParameter3(sp3s[cnt]);
                        s.setParameter4(sp4s[cnt]);
                        s.setParameter5(sp5s[cnt]);
                        s.setParameter6(sp6s[cnt]);
                        s.setParameter7(sp7s[cnt]);
                        s.setParameter8(sp8s[cnt]);
                        // Scripts go straight into the list that getScripts returns, while
                        // packages above go through addPackage.
                        p.getScripts().add(s);
                    } catch (Exception e) {
                        session.setAttribute("lastError", "Parsing Scripts: " + e.toString());
                    }
                }
            }
            
            // Printers
            if (request.getParameter("printerID") != null) {
                // Printer ID, action and default flag are matched by index, as with packages.
                String[] prids = request.getParameterValues("printerID");
                String[] prActions = request.getParameterValues("printerAction");
                String[] prDefaults = request.getParameterValues("printerDefault");
                for (int cnt = 0; cnt < prids.length; cnt++) {
                    try {
                        Policy.PrinterDeployment pr = p.new PrinterDeployment();
                        pr.setPrinterID(Integer.parseInt(prids[cnt]));
                        pr.setAction(prActions[cnt]);
                        pr.setMakeDefault(prDefaults[cnt].equals("true"));
                        p.getPrinters().add(pr);
                    } catch (Exception e) {
                        session.setAttribute("lastError", "Parsing printers: " + e.toString());
                    }
                }
            }
            
            // Dock Items
            if (request.getParameter("dockItemID") != null) {
                // Dock item IDs and actions are matched by index.
                String[] dids = request.getParameterValues("dockItemID");
                String[] dActions = request.getParameterValues("dockItemAction");
                for (int cnt = 0; cnt < dids.length; cnt++) {
                    try {
                        Policy.DockItemDeployment d = p.new DockItemDeployment();
                        d.setDockItemID(Integer.parseInt(dids[cnt]));
                        d.setAction(dActions[cnt]);
                        p.getDockItems().add(d);
                    } catch (Exception e) {
                        session.setAttribute("lastError", "Parsing Scripts: " + e.toString());
                    }
                }
            }
            
            // Local Accounts
            if (request.getParameter("editUserUsername") != null) {
                // Ten parallel arrays describe each local account; a missing one skips every
                // account through the catch below.
                String[] usernames = request.getParameterValues("editUserUsername");
                String[] userActions = request.getParameterValues("editUserAction");
                String[] userRealNames = request.getParameterValues("editUserRealname");
                String[] userAdmins = request.getParameterValues("editUserAdmin");
                String[] userBackups = request.getParameterValues("editUserBackupTo");
                String[] userDeleteHomes = request.getParameterValues("editUserDeleteHome");
                String[] userHints = request.getParameterValues("editUserHint");
                String[] userHomes = request.getParameterValues("editUserHome");
                String[] userPasswords = request.getParameterValues("editUserPassword");
                String[] userPictures = request.getParameterValues("editUserPicture");
                for (int cnt = 0; cnt < usernames.length; cnt++) {
                    try {
                        LocalAccount nu = new LocalAccount();
                        nu.setUsername(usernames[cnt]);
                        // The action string is converted by LocalAccountAction.getFromDbName, and
                        // any exception it throws skips only this account.
                        nu.setAction(LocalAccount.LocalAccountAction.getFromDbName(userActions[cnt]));
                        nu.setFullname(userRealNames[cnt]);
                        nu.setAdmin(userAdmins[cnt].equals("true"));
                        nu.setBackupHomeDirectoryTo(userBackups[cnt]);
                        nu.setDeleteHomeDirectory(userDeleteHomes[cnt].equals("true"));
                        nu.setHint(userHints[cnt]);
                        nu.setHomeDirectory(userHomes[cnt]);
                        nu.setPassword(userPasswords[cnt]);
                        nu.setPicture(userPictures[cnt]);
                        p.getLocalAccounts().add(nu);
                    } catch (Exception e) {
                        session.setAttribute("lastError", "Parsing Scripts: " + e.toString());
                    }
                }
                
            }
            
            // The raw managedAction value goes to ManagementAccountAction.getFromDbName without a
            // null check here.
            p.setManagedPasswordAction(Policy.ManagementAccountAction.getFromDbName(request.getParameter("managedAction")));
            // A missing or non-numeric length falls back to 8; for example "abc" gives 8 and "12"
            // gives 12.
            try {
                p.setManagedPasswordRandomLength(Integer.parseInt(request.getParameter("randomPasswordLength")));
            } catch (Exception e) {
                p.setManagedPasswordRandomLength(8);
            }
            // managedPassword is required, because trim on a missing parameter throws a
            // NullPointerException that is not caught.
            p.setManagedPassword(request.getParameter("managedPassword").trim());
            
            // Directory Bindings
            if (request.getParameter("binding") != null) {
                // Bindings have no per-item try, so a non-numeric ID leaves process.
                String[] binding = request.getParameterValues("binding");
                for (int cnt = 0; cnt < binding.length; cnt++) {
                    Policy.DirectoryBindingDeployment adb = p.new DirectoryBindingDeployment();
                    adb.setDirectoryBindingID(Integer.parseInt(binding[cnt]));
                    p.getDirectoryBindings().add(adb);
                }
            }
            
            p.setSetEFIPassword(request.getParameter("setOFP") != null);
            // The EFI mode and password are read only when setOFP is present; ofPassword must then
            // be sent, or trim throws.
            if (p.isSetEFIPassword()) {
                p.setEfiMode(request.getParameter("ofMode"));
                p.setEfiPassword(request.getParameter("ofPassword").trim());
            }
            
            // The flag tells converterDingus that no user is logged in, so "rebootImmediately"
            // maps to 1 here and to 3 on the next line.
            p.setRebootNoUserLoggedIn(converterDingus(request.getParameter("nobodyLoggedIn"), true));
            p.setRebootUserLoggedIn(converterDingus(request.getParameter("sombodyLoggedIn"), false));
            p.setFileVault2Reboot(request.getParameter("fileVault2Reboot") != null);
            p.setRebootIn(request.getParameter("rebootIn"));
            p.setMessageReboot(request.getParameter("message"));
            // With alwaysDisplay present, the reboot message is also used as the start message.
            if (request.getParameter("alwaysDisplay") != null) {
                p.setMessageStart(p.getMessageReboot());
            }
            p.setRebootToNetBootServerID(request.getParameter("rebootTo"));
            p.setRebootToSpecified(request.getParameter("rebootToSpecified"));
            p.setUpdateInventory(request.getParameter("recon") != null);
            
            p.setUpdatePrebindings(request.getParameter("prebindings") != null);
            p.setFixPermissions(request.getParameter("permissions") != null);
            p.setFixByHostFiles(request.getParameter("byhost") != null);
            p.setResetComputerName(request.getParameter("updatenames") != null);
            p.setResetComputerName(request.getParameter("knownnames") != null);
            p.setFlushSystemCaches(request.getParameter("flushSystemCaches") != null);
            p.setFlushUserCaches(request.getParameter("flushUserCaches") != null);
            
            p.setFixPermissions(request.getParameter("repairDisk") != null);
            p.setVerifyDisk(request.getParameter("verifyDisk") != null);
            
            p.setSelfHealPackages(request.getParameter("heal") != null);
            
            // Each search or command field is set only when sent, so an absent parameter leaves
            // the Policy's own value in place.
            if (request.getParameter("searchForFile") != null) {
                p.setSearchForFile(request.getParameter("searchForFile"));
            }
            if (request.getParameter("searchForFileByName") != null) {
                p.setLocateFile(request.getParameter("searchForFileByName"));
            }
            if (request.getParameter("spotlightSearch") != null) {
                p.setSpotlightSearch(request.getParameter("spotlightSearch"));
            }
            if (request.getParameter("searchForProcess") != null) {
                p.setSearchForProcess(request.getParameter("searchForProcess"));
            }
            if (request.getParameter("runCommand") != null) {
                p.setRunCommand(request.getParameter("runCommand"));
            }
            
            p.setDeleteFile(request.getParameter("deleteFile") != null);
            p.setUpdateLocateDatabase(request.getParameter("updateDB") != null);
            p.setKillProcess(request.getParameter("killProcess") != null);
            
            // Only a positive ID applies encryption; zero or a negative ID changes nothing, and a
            // non-numeric value is swallowed by the empty catch.
            try {
                if (request.getParameter("diskEncryption") != null) {
                    int diskEncryptionId = Integer.parseInt(request.getParameter("diskEncryption"));
                    if (diskEncryptionId > 0) {
                        p.setDiskEncryptionAction(PolicyHelper.DiskEncryptionAction.ApplyDiskEncryption);
                        p.setDiskEncryptionID(diskEncryptionId);
                    }
                }
            } catch (Exception e) {
                
            }
            
            // create a new policy or update the existing policy
            if (p.getID() == -1 && p.create(user)) {
                // Reached only when the ID is still -1 and create succeeds.
                jamfLog.debug("Policy " + p.getID() + " created");
            } else if (p.update(user)) {
                // Also reached when create returns false, because the else branch then tries
                // update; a false from update logs nothing.
                jamfLog.debug("Policy " + p.getID() + " updated");
            }
            
            /**
             * Create XML response file to send back to the client describing
             * any errors
             * 
             * <jamfServlet> <epoch></epoch> <policy_id></policy_id>
             * <errors><lastError></lastError></errors></jamfServlet>
             */
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                DOMImplementation impl = builder.getDOMImplementation();
                // The root element has no namespace, and the document is kept in a field so
                // getValue can create child elements.
                xmldoc = impl.createDocument(null, "jamfServlet", null);
                Element root = xmldoc.getDocumentElement();
                root.setAttribute("version", Versions.getJAMFBinaryVersion());
                root.setAttribute("server", Versions.getJssVersion());
                // Integer division by 1000 turns milliseconds into whole seconds since the epoch.
                root.appendChild(getValue("epoch", "" + (System.currentTimeMillis() / 1000)));
                // The ID is read after the save, so it reflects whatever create or update
                // assigned.
                root.appendChild(getValue("policy_id", p.getID()));
                // error tags
                section = xmldoc.createElementNS(null, "errors");
                // With no attribute, lastError is written as an empty element.
                Object lastError = session.getAttribute("lastError");
                section.appendChild(getValue("lastError", lastError != null ? lastError.toString() : ""));
                root.appendChild(section);
                // Convert DOM to XML and send back out
                DOMSource domSource = new DOMSource(xmldoc);
                // The XML is written straight to the response's output stream.
                StreamResult streamResult = new StreamResult(response.getOutputStream());
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer serializer = tf.newTransformer();
                serializer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
                // Only the presence of humanReadable matters; it switches on indented output.
                if (request.getParameter("humanReadable") != null) {
                    serializer.setOutputProperty(OutputKeys.INDENT, "yes");
                    try {
                        // indent-number is not supported by every factory, so a failure here is
                        // ignored and output is simply not indented by four spaces.
                        tf.setAttribute("indent-number", Integer.valueOf(4));
                    } catch (Exception e) {
                        
                    }
                } else {
                    serializer.setOutputProperty(OutputKeys.INDENT, "no");
                }
                
                // Any failure while building or writing is logged at debug level only, and process
                // still returns true.
                serializer.transform(domSource, streamResult);
            } catch (Exception e) {
                jamfLog.debug("Error writing create policy resonse", e);
            }
            // Returns true once a privileged user is found, whatever the save or the write
            // produced.
            return true;
        } else {
            // Failed logins and missing privileges share this message.
            new XMLError().ShowError(request, response, "Bad username or password");
        }
        return false;
    }
    
    /**
     * Converts the number to decimal text and uses the String version.
     */
    private Element getValue(String lab, int i) {
        return getValue(lab, Integer.toString(i));
    }
    
    /**
     * Removes ISO control characters except newline and carriage return; for example "a\tb\n"
     * becomes "ab\n".
     */
    private Element getValue(String lab, String val) {
        StringBuffer buffer = new StringBuffer(val);
        // The loop runs backwards so that deleting a character never shifts positions it has yet
        // to visit.
        for (int i = buffer.length() - 1; i >= 0; i--) {
            if (Character.isISOControl(buffer.charAt(i))) {
                if (buffer.charAt(i) != '\n' && buffer.charAt(i) != '\r') {
                    buffer.deleteCharAt(i);
                }
            }
        }
        // Needs xmldoc to be set already, so it only works while process is building the response.
        value = xmldoc.createElementNS(null, lab);
        n = xmldoc.createTextNode(buffer.toString());
        value.appendChild(n);
        return value;
    }
    
    /**
     * Always reports success and writes nothing to out.
     */
    @Override
    public boolean success(HttpServletRequest request, OutputStream out) {
        return true;
    }
    
    /**
     * Also returns true and writes nothing to out.
     */
    @Override
    public boolean failWhale(HttpServletRequest request, OutputStream out) {
        return true;
    }
    
    // Maps the legacy client's reboot option names to the policy reboot codes
    private int converterDingus(String oldString, boolean isNobody) {
        // A missing parameter gives a null string and a NullPointerException here. Mapping:
        // "doNotReboot" gives 0, "reboot" 1, "ifPackageRequires" 2, "rebootImmediately" 1 when
        // isNobody is set or 3 otherwise, and any other value -1.
        if (oldString.equals("doNotReboot")) {
            return 0;
        } else if (oldString.equals("reboot") || (isNobody && oldString.equals("rebootImmediately"))) {
            return 1;
        } else if (oldString.equals("ifPackageRequires")) {
            return 2;
        } else if (oldString.equals("rebootImmediately") && !isNobody) {
            return 3;
        } else {
            return -1;
        }
    }
}
