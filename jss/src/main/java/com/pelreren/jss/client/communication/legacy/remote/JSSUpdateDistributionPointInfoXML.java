/*
 * Records or updates a distribution point from parameters posted by a client and replies with a
 * small XML document. process authenticates the caller unless no accounts exist yet, finds the
 * distribution point by the id parameter or creates a new one, overwrites its connection settings
 * from the request and saves it. It then serializes a jamfServlet root that holds the version,
 * institution, epoch and the point's ID. The getValue helpers build each child element from xmldoc
 * and overwrite the instance fields value and textNode, so the instance keeps per-request state in
 * its fields.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.exceptions.authentication.InvalidLoginParameters;
import com.pelreren.jss.objects.distributionpoint.DistributionPoint;
import com.pelreren.jss.objects.distributionpoint.DistributionPointHelper;
import com.pelreren.jss.objects.system.activationcode.ActivationCode;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.server.Versions;

import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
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

public class JSSUpdateDistributionPointInfoXML extends Action {
    private static final Logger jamfLog = Logger.getLogger(JSSUpdateDistributionPointInfoXML.class);

    Element section;
    Element item;
    Element value;

    Element innerSection;

    /**
     * process sets this before any getValue call, because getValue creates its elements in this
     * document.
     */
    Document xmldoc = null;
    Node textNode = null;

    @Override
    public boolean process(HttpServletRequest request, HttpServletResponse response) {
        // With no accounts at all, authentication is skipped, and the point is created and updated
        // with a null account. Otherwise a null login result or InvalidLoginParameters makes
        // process return false before anything is saved or written.
        boolean noUsers = AccountHelper.getUsers().isEmpty();
        Account user = null;
        if (!noUsers) {
            try {
                user = AccountHelper
                        .authenticate(request, AccountHelper.UserLoginType.LEGACYCLIENTCOMMUNICATION, false);
                if (user == null) {
                    return false;
                }
            } catch (InvalidLoginParameters e) {
                return false;
            }
        }

        ActivationCode activationCode = ActivationCodeHelper.getActivationCode();
        int fileServerId = -1;
        // A missing or non-numeric id leaves -1; whenever the lookup returns null, a new
        // distribution point is created.
        try {
            fileServerId = Integer.parseInt(request.getParameter("id"));
        } catch (Exception e) {
        }

        DistributionPoint distributionPoint = DistributionPointHelper.getDistributionPointByID(fileServerId);
        if (distributionPoint == null) {
            distributionPoint = new DistributionPoint();
            distributionPoint.create(noUsers ? null : user);
        }

        // The connection type is always set to afp, and every setting below is overwritten from
        // the request. Each parameter that is trimmed must therefore be present, or trim throws
        // NullPointerException: shareName, httpContext, the four file-sharing credentials,
        // sshUsername and sshPassword.
        distributionPoint.setFileSharingConnectionType("afp");
        distributionPoint.setName(request.getParameter("displayName"));
        distributionPoint.setServerName(request.getParameter("ip"));
        // An empty displayName falls back to the ip value as the name.
        if (distributionPoint.getName().equals("")) {
            distributionPoint.setName(distributionPoint.getServerName());
        }
        distributionPoint.setShare(request.getParameter("shareName").trim());
        distributionPoint.setHttpContext(request.getParameter("httpContext").trim());
        // httpRunning and isMaster are presence flags, so any value, even an empty one, turns them
        // on. Because of the if below, a request can set master but never clear it.
        distributionPoint.setHTTPEnabled(request.getParameter("httpRunning") != null);
        distributionPoint.setFileSharingReadOnlyUsername(request.getParameter("readOnlyUsername").trim());
        distributionPoint.setFileSharingReadOnlyPassword(request.getParameter("readOnlyPassword").trim());
        distributionPoint.setFileSharingReadWriteUsername(request.getParameter("readWriteUsername").trim());
        distributionPoint.setFileSharingReadWritePassword(request.getParameter("readWritePassword").trim());
        distributionPoint.setSSHUsername(request.getParameter("sshUsername").trim());
        distributionPoint.setSSHPassword(request.getParameter("sshPassword").trim());
        distributionPoint.setLocalPathToShare(request.getParameter("pathToResources"));
        if (request.getParameter("isMaster") != null) {
            distributionPoint.setMaster(true);
        }
        // The point is saved before the reply is built, so a failure while writing the XML does
        // not undo the update.
        distributionPoint.update(noUsers ? null : user);

        try {
            PrintWriter out = response.getWriter();

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder;

            builder = factory.newDocumentBuilder();

            DOMImplementation impl = builder.getDOMImplementation();
            xmldoc = impl.createDocument(null, "jamfServlet", null);
            Element root = xmldoc.getDocumentElement();

            root.setAttribute("version", Versions.getJssVersion());
            root.appendChild(getValue("institution", activationCode.getInstitutionName()));
            // epoch is the current time in whole seconds, for example 1700000000123 ms becomes
            // 1700000000.
            root.appendChild(getValue("epoch", "" + System.currentTimeMillis() / 1000));
            root.appendChild(getValue("dp_id", distributionPoint.getID()));

            // output XML
            DOMSource domSource = new DOMSource(xmldoc);
            StreamResult streamResult = new StreamResult(out);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer serializer = tf.newTransformer();
            // Use iso-8859-1 encoding
            serializer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
            if (request.getParameter("humanReadable") != null) {
                serializer.setOutputProperty(OutputKeys.INDENT, "yes");
                try {
                    // A factory that does not support the indent-number attribute throws here; the
                    // exception is ignored and INDENT stays yes.
                    tf.setAttribute("indent-number", 4);
                } catch (Exception ie) {
                }
            } else {
                serializer.setOutputProperty(OutputKeys.INDENT, "no");
            }
            serializer.transform(domSource, streamResult);
        } catch (Exception e) {
            // Any error while writing the XML is only logged, and process still returns true.
            jamfLog.error(e, e);
        }

        return true;
    }

    /**
     * Writes numbers in decimal through the String overload.
     */
    private Element getValue(String label, int number) {
        return getValue(label, Integer.toString(number));
    }

    private Element getValue(String label, String val) {
        StringBuffer buffer = new StringBuffer(latin2utf(val));

        // strip control characters other than line breaks
        for (int i = buffer.length() - 1; i >= 0; i--) {
            if (Character.isISOControl(buffer.charAt(i))) {
                if (!(buffer.charAt(i) == '\n' || buffer.charAt(i) == '\r')) {
                    buffer.deleteCharAt(i);
                }
            }
        }
        value = xmldoc.createElementNS(null, label);

        textNode = xmldoc.createTextNode(buffer.toString());
        value.appendChild(textNode);
        return value;
    }

    private static String latin2utf(String s) {
        String roundTrip = null;
        try {
            // Encodes each char as one ISO-8859-1 byte and decodes the bytes as UTF-8. UTF-8 text
            // that was read as Latin-1, such as the two chars "Ã©", comes back as "é". A char
            // above 0xFF becomes '?', and a null input is caught and logged, returning null.
            byte[] utf8Bytes = s.getBytes("latin1");
            // and create a string from it
            roundTrip = new String(utf8Bytes, "UTF8");
        } catch (Exception ex) {
            jamfLog.warn("Encoding exception:" + ex);
        }
        return roundTrip;
    }


    @Override
    public boolean success(HttpServletRequest request, OutputStream out) {
        // process writes the reply itself, so success and failWhale return true without writing
        // anything.
        return true;
    }

    @Override
    public boolean failWhale(HttpServletRequest request, OutputStream out) {
        return true;
    }

}
