/*
 * Answers enrollment-page polls with a small XML document under a jss root. It picks one action by
 * which parameter is present, checked in the order payload, username, monitor, invalidate. Payload
 * and monitor read an EnrollmentProcessHelper from the session and answer with a status element.
 * Username looks the name up on every LDAP server and lists the matching usernames. Invalidate
 * ends the enrollment. With no matching parameter, the empty root is still written.
 */
package com.pelreren.jss.frontend.enrollment;

import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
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
 * Answers AJAX polling during enrollment with an XML document describing
 * the current enrollment state.
 * 
 */
public class EnrollmentAJAXMonitor extends HttpServlet
{
	private static final long serialVersionUID = -2300892805568673847L;
	
	private static final Logger jamfLog = Logger.getLogger(EnrollmentAJAXMonitor.class);

	/**
	 * Hand to processRequest.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		processRequest(req, res);
	}

	/**
	 * Hand to processRequest.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		processRequest(req, res);
	}

	/**
	 * 
	 * <b>Operation:</b> <br>
	 * In case payload parameter is not null, reports whether that payload has been delivered
	 * 
	 * In case username parameter is not null, it searches in LDAP for the requested username
	 * If found then, adds username to the XML document
	 * 
	 * In case of monitor, check enrollment phase to verify if the device is enrolled
	 * 
	 * In case of invalidate, invalidate the enrollment in the session.
	 */
	private void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		HttpServletRequest request = req;
		HttpServletResponse response = res;
		HttpSession session = request.getSession();
		String payload = request.getParameter("payload");
		String username = request.getParameter("username");
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			DOMImplementation impl = builder.getDOMImplementation();
			Document xmldoc = impl.createDocument(null, "jss", null);
			Element root = xmldoc.getDocumentElement();
			if (payload != null)
			{
				// Without a helper in the session the method returns before serializing, so the
				// response has no body.
				if (session.getAttribute("enrollmentProcessHelper") == null)
					return;
				EnrollmentProcessHelper enrollmentProcessHelper = (EnrollmentProcessHelper) session.getAttribute("enrollmentProcessHelper");
				// An empty or unrecognized payload name leaves the answer at pending.
				String status = "pending";
				if (payload != null && !payload.equals(""))
				{

					if (payload.equals("ca"))
					{
						if (enrollmentProcessHelper.isCaCertificateInstalled())
						{

							status = "delivered";
						}
					}
					else if (payload.equals("byo"))
					{
						// byo, enterprise and quickadd all test the same management payload flag.
						if (enrollmentProcessHelper.isManagementPayloadDelivered())
						{
							status = "delivered";
						}
					}
					else if (payload.equals("enterprise"))
					{
						if (enrollmentProcessHelper.isManagementPayloadDelivered())
						{

							status = "delivered";
						}
					}
					else if (payload.equals("quickadd"))
					{
						if (enrollmentProcessHelper.isManagementPayloadDelivered())
						{

							status = "delivered";
						}
					}
					else if (payload.equals("androidapp"))
					{
						if (enrollmentProcessHelper.isAndroidAppDelivered())
						{
							status = "delivered";
						}
					}
				}
				addElement(xmldoc, root, "status", status);

			}
			else if (username != null)
			{
				// The same username can come back from several servers; this list keeps the first
				// occurrence, so each name appears once, in lookup order.
				List<String> uniqueUsers = new ArrayList<String>();
				for (LocationInformation user : LDAPLookupHelper.searchForUserLocationInAllServers(username, true, false))
				{
					if(!uniqueUsers.contains(user.getUsername()))
					{
						addElement(xmldoc, root, "user", user.getUsername());
						uniqueUsers.add(user.getUsername());
					}
					
				}
			}
			else if (request.getParameter("monitor") != null)
			{
				if (session.getAttribute("enrollmentProcessHelper") == null)
					return;
				EnrollmentProcessHelper enrollmentProcessHelper = (EnrollmentProcessHelper) session.getAttribute("enrollmentProcessHelper");

				// checkEnrollmentState runs before the two flags are read. When the device is
				// neither managed nor failed, no status element is added and the root stays empty.
				enrollmentProcessHelper.checkEnrollmentState();

				if (enrollmentProcessHelper.isDeviceManaged())
				{
					addElement(xmldoc, root, "status", "managed");
				}
				else if (enrollmentProcessHelper.isFailed())
				{
					addElement(xmldoc, root, "status", "failed");
				}
			}
			else if (request.getParameter("invalidate") != null)
			{
				// Invalidation adds no elements, so the caller receives an empty jss root.
				EnrollmentController.invalidateEnrollment(session);

			}
			// Dump the DOM tree out.
			DOMSource domSource = new DOMSource(xmldoc);
			StreamResult streamResult = new StreamResult(response.getOutputStream());
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer serializer = tf.newTransformer();
			serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			serializer.transform(domSource, streamResult);
		}
		catch (Exception e)
		{
			// Exceptions are logged rather than rethrown, so the client gets whatever was already
			// written, possibly nothing.
			jamfLog.error("Processing AJAX responder: ", e);
		}

	}

	private void addElement(Document xmldoc, Element root, String name, String value)
	{
		// A null namespace URI gives an element with no namespace, matching the root, which was
		// also created with a null namespace.
		Element e = xmldoc.createElementNS(null, name);
		Node n = xmldoc.createTextNode(value);
		e.appendChild(n);
		root.appendChild(e);
	}
}
