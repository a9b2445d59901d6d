/*
 * Builds the XML reply to a legacy client's check-in. It looks up the requesting computer and,
 * when one is found, derives the MDM enrollment, certificate enrollment and MDM removal flags from
 * the client security settings and the computer's stored record, then adds the check-in, startup
 * and hook preferences. The instance fields hold the document being built, so process must create
 * the document before any getValue call, and each getValue call overwrites value and textNode. The
 * finished DOM is serialized straight to the servlet response as UTF-8, and is indented only when
 * the request asks for it.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computermanagementframework.ManagementFrameworkID;
import com.pelreren.jss.objects.computermanagementframework.clientcheckin.ClientCheckIn;
import com.pelreren.jss.objects.computermanagementframework.clientcheckin.ClientCheckInHelper;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurity;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurityHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollectionHelper;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.spring.SpringBridge;

import java.io.OutputStream;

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

public class CheckForTasksXML extends Action {

    private static final Logger jamfLog = Logger.getLogger(CheckForTasksXML.class);
    /**
     * Set once per request in process and read by every getValue overload, so it must be non-null
     * before any of them runs.
     */
    private Document document = null;
    private Element section;
    private Element value;
    private Node textNode = null;

    @Override
    public boolean process(HttpServletRequest request, HttpServletResponse response) {

        HttpSession session = request.getSession();
        Computer computer = new Computer();
        // The parameter is copied into the session before it is read back below, so the value read
        // there is this request's mdmDetected parameter; a missing parameter stores null, which
        // counts as false.
        request.getSession().setAttribute("mdmDetected", request.getParameter("mdmDetected"));

        // A null shell means no match; the reply then carries only epoch, response "Computer not
        // Found" and sessionLastError.
        ComputerShell computerShell = ComputerHelper.lookupComputerForLegacyRequest(request);

        boolean foundComputer;
        if (computerShell == null) {
            foundComputer = false;
        } else {
            foundComputer = true;
        }

        try {
            // Initialize XML document
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            DOMImplementation impl = builder.getDOMImplementation();

            // The root element has no namespace, and every child element is also created with a
            // null namespace to match it.
            document = impl.createDocument(null, "jamfServlet", null);

            Element root = document.getDocumentElement();
            root.setAttribute("version", Versions.getJAMFBinaryVersion());

            root.setAttribute("server", Versions.getJssVersion());

            // Seconds are truncated by integer division, e.g. 5,250 ms gives "5".
            root.appendChild(getValue("epoch", "" + (System.currentTimeMillis() / 1000)));

            if (!foundComputer) {
                root.appendChild(getValue("response", "Computer not Found"));
            } else {
                String mdmDetectedString = (String) session.getAttribute("mdmDetected");
                boolean previousMDMDetected = false;
                if (mdmDetectedString != null && mdmDetectedString.equals("true")) {
                    previousMDMDetected = true;
                }

                boolean pushNotificationsEnabled = ClientSecurityHelper.getJSSClientSecurity().isEnablePushNotifications();
                boolean certificateAuthEnabled = ClientSecurityHelper.getJSSClientSecurity().isEnableCertificateCommunication();
                Computer mdmComputer = ComputerHelper.lookupDetailedComputer(computerShell.getID());
                // Certificate presence comes from the detailed record fetched by the shell's ID,
                // not from the shell itself.
                boolean computerHasCertificate = mdmComputer.getDeviceCertificate() != null;

                // The ID test reads the locally constructed computer, not mdmComputer. Example:
                // with certificate communication and push both on, mdmComputer MDM-capable and the
                // mdmDetected flag not "true", the last clause is true, so the flag depends only
                // on the ID test. With push off and the flag "true", shouldRemoveMDM is true
                // instead.
                boolean shouldEnrollInMDM = (computer.getID() != -1 && (certificateAuthEnabled && pushNotificationsEnabled) && (!mdmComputer.isMDMCapable() || !previousMDMDetected));
                boolean shouldEnroll = (computer.getID() != -1 && certificateAuthEnabled && !computerHasCertificate);
                boolean shouldRemoveMDM = (!pushNotificationsEnabled && previousMDMDetected);

                root.appendChild(getValue("lastManagementFrameworkChangeID", ManagementFrameworkID.getCurrentID()));

                // Tasks
                section = document.createElementNS(null, "tasks");
                root.appendChild(section);

                ClientCheckIn cci = ClientCheckInHelper.getClientCheckIn();
                ClientSecurity cs = ClientSecurityHelper.getJSSClientSecurity();

                // Global Prefs
                section = document.createElementNS(null, "globalPrefs");
                // These three flags use Boolean.toString and so read "true"/"false", while the
                // boolean getValue overload writes "Yes"/"No"; clients receive both forms in the
                // same section.
                section.appendChild(getValue("enrollInMDM", Boolean.toString(shouldEnrollInMDM)));
                section.appendChild(getValue("enrollDeviceCertificate", Boolean.toString(shouldEnroll)));
                section.appendChild(getValue("removeMDM", Boolean.toString(shouldRemoveMDM)));
                section.appendChild(getValue("createStartupScript", cci.isCreateStartupScript()));
                section.appendChild(getValue("startupLog", cci.isStartupLog()));
                section.appendChild(getValue("startupPolicies", cci.isStartupPolicies()));
                section.appendChild(getValue("startupSSH", cci.isStartupSSH()));
                section.appendChild(getValue("startupMCX", cci.isStartupMCX()));
                section.appendChild(getValue("createHooks", cci.isCreateHooks()));
                section.appendChild(getValue("hookDisplay", cci.isHookDisplayStatus()));
                section.appendChild(getValue("hookLog", cci.isHookLog()));
                section.appendChild(getValue("hookMCX", cci.isHookMCX()));
                section.appendChild(getValue("hookPolicies", cci.isHookPolicies()));
                section.appendChild(getValue("hookHideRestore", cci.isHookHideRestore()));
                section.appendChild(getValue("monitorUsage", ComputerInventoryCollectionHelper.getComputerInventoryCollection().isMonitorApplicationUsage()));
                section.appendChild(getValue("backgroundHooks", cci.isBackgroundHooks()));
                section.appendChild(getValue("jss_url", SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps()));
                section.appendChild(getValue("valid_certificate", cs.isCertificateValid()));
                section.appendChild(getValue("max_clock_skew", cs.getMaxClockSkew()));
                // Children appear in append order: epoch, lastManagementFrameworkChangeID, tasks,
                // globalPrefs, blacklist, ssPlugins, then sessionLastError.
                root.appendChild(section);

                // Blacklisted
                section = document.createElementNS(null, "blacklist");
                root.appendChild(section);

                // Self-Service Plugins
                section = document.createElementNS(null, "ssPlugins");
                root.appendChild(section);
            }

            // Misc
            root.appendChild(getValue("sessionLastError", ""));

            DOMSource domSource = new DOMSource(document);
            StreamResult streamResult = new StreamResult(response.getOutputStream());

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer serializer = tf.newTransformer();
            serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            // Any value, even an empty one, turns indentation on; only an absent parameter gives
            // compact output.
            if (request.getParameter("humanReadable") != null) {
                serializer.setOutputProperty(OutputKeys.INDENT, "yes");
                try {
                    tf.setAttribute("indent-number", 4);
                } catch (Exception e) {
                    // Not every transformer supports this attribute
                }
            } else {
                serializer.setOutputProperty(OutputKeys.INDENT, "no");
            }

            serializer.transform(domSource, streamResult);
        } catch (Exception e) {
            // Lookup, building and serialization failures all end here as false; transform writes
            // directly to the response stream, so part of the XML may already have been sent.
            jamfLog.error("Failed to build or send check for tasks response", e);
            return false;
        }

        return true;
    }

    private Element getValue(String lab, int val) {
        return getValue(lab, Integer.toString(val));
    }

    /**
     * Booleans become "Yes" or "No", not "true"/"false".
     */
    private Element getValue(String lab, boolean val) {
        return getValue(lab, val ? "Yes" : "No");
    }

    /**
     * val must be non-null, since toString is called on it directly.
     */
    private Element getValue(String lab, Long val) {
        return getValue(lab, val.toString());
    }

    private Element getValue(String lab, String val) {
        // Each call creates one element holding a single text node, reusing the shared fields, so
        // the returned element must be appended before the next call if it is needed.
        value = document.createElementNS(null, lab);
        textNode = document.createTextNode(val);
        value.appendChild(textNode);
        return value;
    }

    @Override
    public boolean success(HttpServletRequest request, OutputStream output) {
        return true;
    }

    @Override
    public boolean failWhale(HttpServletRequest request, OutputStream output) {
        return true;
    }

}
