/*
 * Answers a legacy client warranty lookup for one computer with an XML document written to the
 * response. process requires an authenticated account that holds both the "Add Hardware" and "Edit
 * Inventory Items" legacy privileges. It takes the serial number from the computer_id parameter,
 * or else from serial_number, asks the GSX service for warranty details, and formats the purchase
 * date, warranty end and reference number. These go into a "jamfServlet" document with an errors
 * element; they are empty strings when no lookup ran or it failed. A failure travels from the
 * lookup to the document through the session's "lastError" attribute.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.exceptions.authentication.InvalidLoginParameters;
import com.pelreren.jss.gsxws.GSXService;
import com.pelreren.jss.gsxws.GSXSession;
import com.pelreren.jss.gsxws.GSXUtils;
import com.pelreren.jss.gsxws.WarrantyResponse;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.server.Versions;

import java.io.OutputStream;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LookupWarrantyXML extends Action {

    private static final Logger jamfLog = Logger.getLogger(LookupWarrantyXML.class);

    private Element section;
    private Element value;
    private Document xmldoc = null;
    private Node n = null;

    public boolean process(HttpServletRequest request, HttpServletResponse response) {
        Account user = null;
        try {
            user = AccountHelper.authenticate(request, AccountHelper.UserLoginType.LEGACYCLIENTCOMMUNICATION, false);
        } catch (InvalidLoginParameters e1) {
            jamfLog.error("Error authenticating", e1);
        }

        // Both privileges are needed; lacking either one refuses the request like a failed login.
        if (user == null || !(user.isLegacyPrivileged("Add Hardware") && user.isLegacyPrivileged("Edit Inventory Items"))) {
            new XMLError().ShowError(request, response, "Bad username or password");
            return false;
        }

        HttpSession httpSession = request.getSession();

        // Goes false only when a serial was looked up and the lookup failed; with no serial at
        // all, the empty document is still reported as successful.
        boolean successful = true;

        String warrantyDate = "";
        String poDate = "";
        String warrantyRefNum = "";

        String serialNumber = request.getParameter("serial_number");
        String cId = request.getParameter("computer_id");

        // A computer_id overrides any serial_number parameter; an unparsable ID is looked up as
        // -1.
        if (StringUtils.isNotBlank(cId)) {
            int computerId = -1;
            try {
                computerId = Integer.parseInt(cId);
            } catch (Exception e) {
            }

            ComputerShell c = ComputerHelper.getComputerByID(computerId);
            serialNumber = c.getSerialNumber();
        }

        if (StringUtils.isNotBlank(serialNumber)) {
            GSXService gsxService = GSXService.getInstance();
            GSXSession gsxSession = null;
            try {
                gsxSession = gsxService.openSession();
                WarrantyResponse detail = gsxService.getWarranty(gsxSession, serialNumber);
                // An empty serial in the reply counts as no warranty found.
                if (StringUtils.isNotEmpty(detail.getSerialNumber())) {
                    // Warranty expiry is the later of coverage and contract coverage end dates
                    String ced = detail.getCoverageEndDate();
                    String cced = detail.getContractCoverageEndDate();
                    Date d1 = GSXUtils.appleGSXDateFormat(ced);
                    Date d2 = GSXUtils.appleGSXDateFormat(cced);
                    Date latestDate = GSXUtils.getLatestDate(d1, d2);
                    // When no latest date results, warranty_expires stays empty.
                    if (latestDate != null) {
                        warrantyDate = GSXUtils.appleGSXDisplayDateString(latestDate);
                    }
                    // The estimated purchase date is reported as po_date.
                    String epd = detail.getEstimatedPurchaseDate();
                    Date epdDate = GSXUtils.appleGSXDateFormat(epd);
                    if (epdDate != null) {
                        poDate = GSXUtils.appleGSXDisplayDateString(epdDate);
                    }
                    String ewarrantyRefNum = detail.getWarrantyReferenceNo();
                    // A null reference number leaves the field as an empty string instead of
                    // writing null.
                    if (ewarrantyRefNum != null) {
                        warrantyRefNum = ewarrantyRefNum;
                    }
                } else {
                    httpSession.setAttribute("lastError", "Unable to find warranty information for serial number " + serialNumber);
                    successful = false;
                }
            } catch (Exception e) {
                // The exception object itself is stored and later written through String.valueOf,
                // which gives its toString text.
                httpSession.setAttribute("lastError", e);
                successful = false;
            } finally {
                // Runs on every path, including when openSession threw and gsxSession is still
                // null.
                gsxService.closeSession(gsxSession);
            }
        }

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            DOMImplementation impl = builder.getDOMImplementation();
            xmldoc = impl.createDocument(null, "jamfServlet", null);
            Element root = xmldoc.getDocumentElement();

            // version and server are attributes on the root, not child elements.
            root.setAttribute("version", Versions.getJAMFBinaryVersion());
            root.setAttribute("server", Versions.getJssVersion());
            root.appendChild(getValue("epoch", "" + (System.currentTimeMillis() / 1000)));

            section = xmldoc.createElementNS(null, "computer_purchasing_info");
            section.appendChild(getValue("po_date", poDate));
            section.appendChild(getValue("warranty_expires", warrantyDate));
            section.appendChild(getValue("applecare_id", warrantyRefNum));
            root.appendChild(section);

            section = xmldoc.createElementNS(null, "errors");
            // Reports the "lastError" session attribute only when this lookup failed; otherwise
            // the error is empty.
            section.appendChild(getValue("lastError", successful ? "" : String.valueOf(httpSession.getAttribute("lastError"))));
            root.appendChild(section);

            DOMSource domSource = new DOMSource(xmldoc);
            StreamResult streamResult = new StreamResult(response.getOutputStream());

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer serializer = tf.newTransformer();
            serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            // Any value of humanReadable, even an empty one, enables indentation.
            if (request.getParameter("humanReadable") != null) {

                serializer.setOutputProperty(OutputKeys.INDENT, "yes");
                try {
                    tf.setAttribute("indent-number", new Integer(4));
                } catch (Exception e) {
                    /* silently fall through */
                }
            } else {
                serializer.setOutputProperty(OutputKeys.INDENT, "no");
            }

            // The document is sent here; errors while building or writing are only logged and do
            // not change the returned flag.
            serializer.transform(domSource, streamResult);
        } catch (Exception e) {
            jamfLog.debug("Error creating warranty lookup response", e);
        }

        return successful;
    }

    // Common convience methods
    private Element getValue(String lab, int i) {
        return getValue(lab, Integer.toString(i));
    }

    private Element getValue(String lab, String val) {
        // latin2utf runs first, so the control-character scan sees the converted text.
        StringBuffer buffer = new StringBuffer(latin2utf(val));

        //Ward off XML problems
        for (int i = buffer.length() - 1; i >= 0; i--) {
            if (Character.isISOControl(buffer.charAt(i))) {
                if (buffer.charAt(i) != '\n' && buffer.charAt(i) != '\r') {
                    buffer.deleteCharAt(i);
                }
            }
        }

        value = xmldoc.createElementNS(null, lab);

        n = xmldoc.createTextNode(buffer.toString());

        value.appendChild(n);

        return value;
    }

    private static String latin2utf(String s) {
        // "latin1" and "UTF8" are Java aliases for ISO-8859-1 and UTF-8. The bytes of each
        // character are reread as UTF-8, so "Ã©" becomes "é", and null is returned if the
        // conversion throws.
        String roundTrip = null;
        try {
            byte[] utf8Bytes = s.getBytes("latin1");
            roundTrip = new String(utf8Bytes, "UTF8");
        } catch (Exception ex) {
            jamfLog.warn("Encoding exception:" + ex);
        }
        return roundTrip;
    }

    public boolean success(HttpServletRequest request, OutputStream out) {

        return true;
    }

    public boolean failWhale(HttpServletRequest request, OutputStream out) {

        return true;
    }
}
