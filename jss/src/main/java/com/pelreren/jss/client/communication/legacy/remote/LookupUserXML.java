/*
 * Answers a legacy client lookup of directory users with an XML document written straight to the
 * response. process authenticates the caller and queries the directory by email and username. It
 * then builds a "users" document holding an epoch, one "user" element per match and an "errors"
 * element with the session's last error. The getValue helpers build each leaf element and share
 * the instance fields with process, so they work only after process has created the document.
 * success and failWhale write nothing and return true.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.exceptions.authentication.InvalidLoginParameters;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.spring.SpringBridge;

import java.io.OutputStream;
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

import org.apache.log4j.Logger;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LookupUserXML extends com.pelreren.jss.client.communication.legacy.remote.Action {

	private static final Logger jamfLog = Logger.getLogger(LookupUserXML.class);

    /**
     * Working nodes kept on the instance and overwritten by each getValue call and each loop pass.
     */
    private Element section;
	private Element value;
	private Document xmldoc = null;
	private Node n = null;

	public boolean process(HttpServletRequest request, HttpServletResponse response) {
        Account user = null;
        try {
            // An authentication exception is only logged; user stays null and the request is
            // refused with false.
            user = AccountHelper.authenticate(request, AccountHelper.UserLoginType.LEGACYCLIENTCOMMUNICATION, false);
        } catch (InvalidLoginParameters e1) {
            jamfLog.error("Error authenticating", e1);
        }
		HttpSession httpSession = request.getSession();
        boolean b = true;
		if (user == null) {
			b = false;
		} else {
			// Both values come straight from request parameters and are null when absent.
			List<LDAPObject> matches = LDAPLookupHelper.lookupUserByEmailAndUsername(request.getParameter("email"), request.getParameter("endUsername"));
            if (matches == null || matches.isEmpty()) {
                // No matches returns false without writing anything to the response.
                return false;
            } else {
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					DOMImplementation impl = builder.getDOMImplementation();
					xmldoc = impl.createDocument(null, "users", null);
					Element root = xmldoc.getDocumentElement();

					// Seconds since the epoch, truncated: 12,345 ms gives 12.
					root.appendChild(getValue("epoch", "" + (System.currentTimeMillis() / 1000)));
					BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
					DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();

					for (LDAPObject match : matches) {
						// Building and department are resolved from IDs in the entry's attributes;
						// when no match comes back, the element is written with an empty name.
						Building building = buildingHelper.getBuildingByID(match.getAttributes().get("USER_ATTRIBUTE_BUILDING_ID"));
						Department department = departmentHelper.getDepartmentByID(match.getAttributes().get("USER_ATTRIBUTE_DEPARTMENT_ID"));
						Account ldapUser = match.toAccount();
						section = xmldoc.createElementNS(null, "user");
						root.appendChild(section);
						section.appendChild(getValue("ldapServerID", ldapUser.getLdapServerID()));
						section.appendChild(getValue("uid", ldapUser.getUid()));
						section.appendChild(getValue("username", ldapUser.getName()));
						section.appendChild(getValue("realname", ldapUser.getRealname()));
						section.appendChild(getValue("email", ldapUser.getEmail()));
						section.appendChild(getValue("phone", ldapUser.getPhone()));
						section.appendChild(getValue("position", ldapUser.getPosition()));
						section.appendChild(getValue("room", ldapUser.getRoom()));
						section.appendChild(getValue("building", building == null ? "" : building.getName()));
						section.appendChild(getValue("department", department == null ? "" : department.getName()));
					}

					root.appendChild(section);

					section = xmldoc.createElementNS(null, "errors");
					// When the session has no "lastError", an empty string is written.
					section.appendChild(getValue("lastError", httpSession.getAttribute("lastError") == null ? "" : httpSession.getAttribute("lastError").toString()));
					root.appendChild(section);

					DOMSource domSource = new DOMSource(xmldoc);
					StreamResult streamResult = new StreamResult(response.getOutputStream());

					TransformerFactory tf = TransformerFactory.newInstance();
					Transformer serializer = tf.newTransformer();
					serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

					// Only the parameter's presence matters; any value, even an empty one, turns
					// on indentation.
					if (request.getParameter("humanReadable") != null) {

						serializer.setOutputProperty(OutputKeys.INDENT, "yes");
						try {
							tf.setAttribute("indent-number", new Integer(4));
						} catch (Exception e) {
							/* silently fall through */}
					} else {
						serializer.setOutputProperty(OutputKeys.INDENT, "no");
					}

					// The reply is sent here, inside process.
					serializer.transform(domSource, streamResult);
				} catch (Exception e) {
					// A failure while building or writing is only logged at debug level and b
					// stays true, so the caller still sees success.
					jamfLog.debug("Error building LDAP user resposne", e);
				}
			}
		}

		return b;
	}

	// Common convience methods
	private Element getValue(String lab, int i) {
		// Decimal form, e.g. 42 becomes "42".
		return getValue(lab, Integer.toString(i));
	}

	private Element getValue(String lab, String val) {
		// Needs xmldoc to exist already; each call makes a fresh element with a single text child.
		value = xmldoc.createElementNS(null, lab);

		n = xmldoc.createTextNode(val);

		value.appendChild(n);
		return value;
	}

	// Reinterprets ISO-8859-1 bytes as UTF-8
	public static String utf2Unicode(String s) {
		// Returns null if the conversion throws. Characters above U+00FF cannot be encoded in
		// ISO-8859-1 and are replaced before decoding; e.g. "Ã©" becomes "é".
		String roundTrip = null;
		try {
			byte[] utf8Bytes = s.getBytes("ISO-8859-1");
			roundTrip = new String(utf8Bytes, "UTF-8");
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
