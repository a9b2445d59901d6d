/*
 * Answers a request for an Adobe install package by writing a jamfServlet XML document to the
 * response. process loads the package named by package_id and builds a DOM holding version
 * attributes, the epoch, the institution, the package's install settings and its payload list,
 * plus any session lastError. It then serializes the DOM as UTF-8, indented when humanReadable is
 * present. getValue builds each text element, re-decoding the value through latin2utf and
 * stripping control characters other than line breaks. Packages that are not Adobe installs get an
 * XMLError reply instead.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.objects.packages.Payload;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.server.Versions;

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

public class AdobePackageXML
        extends Action {

    private static final Logger jamfLog = Logger.getLogger(AdobePackageXML.class);
    /**
     * Per-instance DOM state shared with getValue: process must create xmldoc before getValue is
     * called, and value and textNode hold the most recently built element.
     */
    Element section, item, value, innerSection;
    Document xmldoc = null;
    Node textNode = null;

    @Override
    public boolean process(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession();
        com.pelreren.jss.objects.packages.Package pkg = new com.pelreren.jss.objects.packages.Package();

        // If package id
        if (request.getParameter("package_id") != null) {
            // A non-numeric package_id throws NumberFormatException here, outside the try, so it
            // leaves process instead of producing an XML reply; without the parameter the
            // default-constructed package is tested below.
            pkg = PackageHelper.getDetailedPackageByID(Integer.parseInt(request.getParameter("package_id")));
        }
        //check and see if the package is an adobe install
        if (pkg.isAdobeInstall()) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                DOMImplementation impl = builder.getDOMImplementation();
                xmldoc = impl.createDocument(null, "jamfServlet", null);
                Element root = xmldoc.getDocumentElement();
                root.setAttribute("version", Versions.getJAMFBinaryVersion());
                root.setAttribute("server", Versions.getJssVersion());

                // Integer division gives whole seconds; for example 1234567 ms becomes 1234.
                root.appendChild(getValue("epoch", "" + System.currentTimeMillis() / 1000));
                root.appendChild(getValue("institution", ActivationCodeHelper.getActivationCode().getInstitutionName()));

                section = xmldoc.createElementNS(null, "package");
                section.appendChild(getValue("basePath", pkg.getBasePath()));
                section.appendChild(getValue("serialNumber", pkg.getSerialNumber()));
                section.appendChild(getValue("installLanguage", pkg.getInstallLanguage()));
                // Each suppression flag is written as the literal text true or false, never
                // omitted.
                if (pkg.isSuppressRegistration()) {
                    section.appendChild(getValue("suppressRegistration", "true"));
                } else {
                    section.appendChild(getValue("suppressRegistration", "false"));
                }
                if (pkg.isSuppressEULA()) {
                    section.appendChild(getValue("suppressEULA", "true"));
                } else {
                    section.appendChild(getValue("suppressEULA", "false"));
                }
                if (pkg.isSuppressUpdates()) {
                    section.appendChild(getValue("suppressUpdates", "true"));
                } else {
                    section.appendChild(getValue("suppressUpdates", "false"));
                }
                if (pkg.isSuppressFromDock()) {
                    section.appendChild(getValue("suppressFromDock", "true"));
                } else {
                    section.appendChild(getValue("suppressFromDock", "false"));
                }
                if (pkg.isIgnoreConflicts()) {
                    section.appendChild(getValue("ignoreConflictingProcesses", "true"));
                }
                else {
                    section.appendChild(getValue("ignoreConflictingProcesses", "false"));
                }
                innerSection = xmldoc.createElementNS(null, "payloads");
                // Each payload adds four sibling elements directly under payloads, with no wrapper
                // per payload, so a reader must group them four at a time in this order.
                for (Payload payload : pkg.getPayloads()){
                    innerSection.appendChild(getValue("payload",payload.getAdobeCode()));
                    innerSection.appendChild(getValue("shortname",payload.getShortName()));
                    innerSection.appendChild(getValue("longname",payload.getLongName()));
                    innerSection.appendChild(getValue("version",payload.getVersion()));
                }
                section.appendChild(innerSection);


                root.appendChild(section);
                // The errors section appears only when lastError is non-empty; if the session has
                // no lastError attribute, toString throws, the outer catch logs it and no document
                // is written.
                if (!session.getAttribute("lastError").toString().equals("")) {
                    section = xmldoc.createElementNS(null, "errors");
                    section.appendChild(getValue("lastError", session.getAttribute("lastError").toString()));
                    root.appendChild(section);
                }

                // Use a Transformer for output
                DOMSource domSource = new DOMSource(xmldoc);
                StreamResult streamResult = new StreamResult(response.getOutputStream());

                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer serializer = tf.newTransformer();
                serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                if (request.getParameter("humanReadable") != null) {
                    serializer.setOutputProperty(OutputKeys.INDENT, "yes");
                    try {
                        // The indent width is a factory attribute that some XML implementations
                        // reject, so a failure here is ignored and indenting falls back to the
                        // implementation's default width.
                        tf.setAttribute("indent-number", Integer.valueOf(4));
                    } //different versions of the xml library might not understand.
                    catch (Exception e) {
                    }
                } else {
                    serializer.setOutputProperty(OutputKeys.INDENT, "no");
                }

                serializer.transform(domSource, streamResult);
            } catch (Exception e) {
                jamfLog.error("Error writing adobe package response", e);
            }

            // true is returned for any Adobe install, including when building or writing the
            // document failed and only a log entry was made.
            return true;

        } else {
            XMLError error = new XMLError();
            // Non-Adobe packages get an error reply and a false result.
            error.ShowError(request, response, "No data found");
            return false;
        }
    }

    private Element getValue(String lab, int i) {
        return getValue(lab, Integer.toString(i));
    }

    private Element getValue(String lab, String val) {
        StringBuffer buffer = new StringBuffer(latin2utf(val));
        // Walking from the end lets deleteCharAt remove characters without shifting the indexes
        // still to be visited; for example a, tab, b, newline becomes a, b, newline, since only
        // carriage returns and line feeds survive.
        for (int i = buffer.length() - 1; i >= 0; i--) {
            if (Character.isISOControl(buffer.charAt(i))) {
                // Strip control characters other than line breaks
                if (buffer.charAt(i) != '\n' && buffer.charAt(i) != '\r') {
                    buffer.deleteCharAt(i);
                }
            }
        }

        value = xmldoc.createElementNS(null, lab);
        textNode = xmldoc.createTextNode(buffer.toString());
        value.appendChild(textNode);
        return value;
    }

    /**
     * Reinterprets text whose UTF-8 bytes were read as Latin-1: Ã© gives bytes C3 A9, which decode
     * as UTF-8 to é. Characters outside Latin-1 become question marks first, and a lone byte such
     * as E9, which is not valid UTF-8, comes back as the replacement character. On an encoding
     * exception a warning is logged and null is returned.
     */
    private static String latin2utf(String s) {
        String roundTrip = null;
        try {
            byte[] utf8Bytes = s.getBytes("latin1");
            roundTrip = new String(utf8Bytes, "UTF8");
        } catch (Exception ex) {
            jamfLog.warn("Encoding exception:" + ex);
        }
        return roundTrip;
    }

    @Override
    public boolean success(HttpServletRequest request, OutputStream out) {
        // Nothing is written here because process already streams the full response.
        return true;
    }

    @Override
    public boolean failWhale(HttpServletRequest request, OutputStream out) {
        // This also writes nothing and reports true.
        return true;
    }
}
