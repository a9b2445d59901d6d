package com.pelreren.jss.ajax;

import com.pelreren.jss.ajax.ajaxactions.mdm.CheckEnrollmentStatus;
import com.pelreren.jss.ajax.ajaxactions.mdm.VPPInvitationStatusAjaxUpdater;
import com.pelreren.jss.fileupload.MonitorUploadProgress;
import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.frontend.HTMLController;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.notification.UINotificationHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationLastAction;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitation;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsage;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsageHelper;
import com.pelreren.jss.utils.ControllerUtils;

import java.io.IOException;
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Controller for all 'ajax' style requests. Includes any request for *.ajax.
 * For creation of new URL's when requested refer to the 'processRequest' method.
 */
public class AJAXController extends HttpServlet
{

	private static final long	serialVersionUID					= 1L;
	private static final Logger	jamfLog								= Logger.getLogger(AJAXController.class);

	// Possible HTTP response statuses
	
	/**
	 * The request was processed successfully.
	 */
	public static final int		REQUEST_PROCESSED_SUCCESSFULLY		= 0;

	/**
	 * The response was already sent and no futher action is required.
	 */
	public static final int		RESPONSE_ALREADY_SENT				= 1;

	/**
	 * The request was invalid.
	 */
	public static final int		BAD_REQUEST							= 400;

	/**
	 * The user does not have access to the requested resource.
	 */
	public static final int		ACCESS_DENIED_OUT_OF_SCOPE			= 401;

	/**
	 * The user does not have access to the requested resource due to the
	 * product.
	 */
	public static final int		ACCESS_DENIED_PRODUCT				= 402;

	/**
	 * The user is authentication but is forbidden from accessing the resource.
	 */
	public static final int		FORBIDDEN							= 403;

	/**
	 * THe resource requested does not exist.
	 */
	public static final int		OBJECT_NOT_FOUND					= 404;

	/**
	 * There was an internal server error while attempting to service the
	 * request.
	 */
	public static final int		INTERNAL_SERVER_ERROR				= 500;

	/**
	 * The product does not implement the requested resource.
	 */
	public static final int		NOT_IMPLEMENTED						= 503;

	// Response keys
	
	/**
	 * The response key for sending a new note entry.
	 */
	public static final String	SUBMIT_NOTE_FOR_OBJECT				= "SUBMIT_NOTE_FOR_OBJECT";
	
	/**
	 * The response key for the error field for a note.
	 */
	public static final String ERROR_FIELD = "ERROR_FIELD";
	
	/**
	 * The response key for the error text for a note.
	 */
	public static final String ERROR_TEXT = "ERROR_TEXT";
	
	/**
	 * The response key for the warning field for a note.
	 */
	public static final String WARNING_FIELD = "WARNING_FIELD";
	
	/**
	 * The response key for the warning text for a note.
	 */
	public static final String WARNING_TEXT = "WARNING_TEXT";

	/**
	 * Process GET requests for the servlet.
	 * 
	 * @param request http servlet request
	 * @param response http servlet response
	 */
	@Override	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// GET and POST go through the same processing.
		processRequest(request, response);
	}

	/**
	 * Process POST requests for the servlet.
	 * 
	 * @param request http servlet request
	 * @param response http servlet response
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		processRequest(request, response);
	}

	/**
	 * Processes a request. This gets executed for every request for ajax pages.
	 * Unless a handler sends the response itself, the result is output to the
	 * client as an xml document.
	 *  
	 * @param request http servlet request
	 * @param response http servlet response
	 * @throws ServletException thrown when a servlet encounters difficulty
	 * @throws IOException thrown in response the an IO exception occurs.
	 */
	public void processRequest(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException
	{
		// getSession creates a session when none exists, so a new client reaches the checks below
		// with an empty session.
		HttpSession session = request.getSession();
		// These headers keep browsers and proxies from caching AJAX results.
		response.addHeader("Expires", "0");
		response.addHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		response.addHeader("Cache-Control", "post-check=0, pre-check=0");
		response.addHeader("Pragma", "no-cache");

		// Only the last path segment selects the handler; for example, /x/y/foo.ajax gives
		// foo.ajax.
		String requestedPageName = request.getRequestURI().substring(request.getRequestURI().lastIndexOf("/") + 1);

		response.setCharacterEncoding("utf-8");
		// Must run before any parameter is read to take effect, and the debug line below reads
		// them.
		request.setCharacterEncoding("utf-8");

		jamfLog.debug("Full Request: " + requestedPageName + "/" + ControllerUtils.getRequestParameters(request));

		// Responders are registered under .html names, so foo.ajax is looked up as foo.html.
		String requestedPageNameAsHTML = requestedPageName.replace(".ajax", ".html");
		
		// Sends the session timeout in seconds. The same value is also added to the XML body.
		response.setHeader("sessionExpiresEpoch", Long.toString(session.getMaxInactiveInterval()));

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			DocumentBuilder builder = factory.newDocumentBuilder();
			DOMImplementation impl = builder.getDOMImplementation();

			// Every XML response has the root element jss, and handlers append their output to it.
			Document xmldoc = impl.createDocument(null, "jss", null);

			Element root = xmldoc.getDocumentElement();

			Account user = null;
			// Uses the account stored under the first login type, in enum order, that has one.
			// Later types are not consulted.
			for (AccountHelper.UserLoginType type : AccountHelper.UserLoginType.values())
			{
				user = (Account) session.getAttribute(type.toString());
				if (user != null)
				{
					break;
				}
			}

			String invitation = (String) session.getAttribute("invitation");
			boolean invitationIsValid = false;
			// From here on, access may rest on an invitation alone, and then user is null.
			boolean userIsValid = (user != null);
			if (StringUtils.isNotBlank(invitation))
			{
				MobileDeviceInvitation mdi = MobileDeviceInvitationHelper.getMobileDeviceInvitationByInvitationString(invitation);
				
				// if no mdi found or it is one time use and already used, invitation is invalid
				invitationIsValid = mdi != null 
						&& (mdi.isMultipleUseAllowed() || mdi.getLastAction() != MobileDeviceInvitationLastAction.EnrollmentComplete);
				
				// the user is valid if they have a user session or the mdi doesn't need login
				userIsValid = userIsValid || (mdi != null && !mdi.isLoginRequired());
			}

			boolean vppInvitationIsValid = false;
			boolean vppUserIsValid = (user != null);				
			// This invitation comes from the request rather than the session. It counts whenever
			// it resolves, with no check on past use.
			String vppInvitation = request.getParameter("invitation");
			if (StringUtils.isNotBlank(vppInvitation))
			{
				// Get the invitation usage for the given string
				VPPInvitationUsage usage = VPPInvitationUsageHelper.getInvitationByInvitationString(vppInvitation);
				
				// Get the VPP invitation
				VPPInvitation vpp = (usage == null) ? null : usage.getInvitation();
				
				// the user is valid if they have a user session or the invitation doesn't need login
				vppUserIsValid = vppUserIsValid || (vpp != null && !vpp.isLoginRequired());
				
				vppInvitationIsValid = (vpp != null);
			}

			// Any one of the four checks grants access. Only when all four fail is the request
			// refused.
			if (!userIsValid && !invitationIsValid && !vppUserIsValid && !vppInvitationIsValid)
			{
				addErrorToResponse(xmldoc, root, requestedPageName, "Session Expired");
			}
			else if (request.getRequestURI().endsWith("monitorUploadProgress.ajax"))
			{
				// Writes into the shared document, which is serialized at the end.
				MonitorUploadProgress.process(request, response, xmldoc, root);
			}
			else if (request.getRequestURI().endsWith("checkEnrollmentStatus.ajax"))
			{
				// These handlers write their own response, and the return skips the XML output.
				CheckEnrollmentStatus.process(request, response);
				return;
			}
			else if (request.getRequestURI().endsWith("vppInvitationStatus.ajax"))
			{
				VPPInvitationStatusAjaxUpdater.process(request, response);
				return;
			}
			else if (request.getRequestURI().endsWith("subscriptions.ajax"))
			{
				// Any value other than "true" deletes the subscription. Both paths return without
				// writing an XML body.
				if (request.getParameter("value").equals("true"))
				{
					DefaultsCommand.defaultsAdd(user, request.getParameter("subscriptionType"), request.getParameter("objectUID"));
				}
				else
				{
					DefaultsCommand.defaultsDelete(user, request.getParameter("subscriptionType"), request.getParameter("objectUID"));
				}
				return;
			}
			else if (request.getRequestURI().endsWith("defaultsWrite.ajax"))
			{
				DefaultsCommand.defaultsWrite(user, request.getParameter("key"), request.getParameter("value"));
			}
			else if (request.getRequestURI().endsWith("deleteNotification.ajax"))
			{
				String idParam = request.getParameter("notificationId");
				try
				{
					int notificationId = Integer.parseInt(idParam);
					// Deletion needs update privilege on every object the notification is assigned
					// to. The first denial stops before anything is deleted.
					List<CRUDObject> assignments = UINotificationHelper.getAssignments(notificationId, user);
					for (CRUDObject assignment : assignments)
					{
						if (!(user.isPrivileged(assignment.getPrivilegeUpdate())))
						{
							addErrorToResponse(xmldoc, root, requestedPageName, "Access Denied");
							return;
						}
					}
					
					UINotificationHelper.deleteNotification(notificationId);
				}
				catch (NumberFormatException e)
				{
					// A missing or non-numeric notificationId is reported as Bad Request.
					addErrorToResponse(xmldoc, root, requestedPageName, "Bad Request");
				}
				catch (Exception e)
				{
					addErrorToResponse(xmldoc, root, requestedPageName, "Internal Server Error");
				}
			}
			else if (HTMLController.htmlResponders.containsKey(requestedPageNameAsHTML))
			{
				@SuppressWarnings("unchecked")
				HTMLResponse<? extends CRUDObject> responder = (HTMLResponse<? extends CRUDObject> ) HTMLController.htmlResponders.get(requestedPageNameAsHTML).getClass().newInstance();
				jamfLog.debug("Processing AJAX responder for:" + requestedPageNameAsHTML);
				int resultCode = responder.processAJAXRequest(request, response, user, xmldoc, root);
				// Each error code adds its text to the document. Codes not listed add nothing, and
				// the document is serialized unless the responder already sent the response.
				switch(resultCode)
				{
				case RESPONSE_ALREADY_SENT:
					return;
				case REQUEST_PROCESSED_SUCCESSFULLY:
					break;
				case BAD_REQUEST:
					addErrorToResponse(xmldoc, root, requestedPageName, "Bad Request");
					break;	
				case ACCESS_DENIED_OUT_OF_SCOPE:
					addErrorToResponse(xmldoc, root, requestedPageName, "Access Denied");
					break;	
				case ACCESS_DENIED_PRODUCT:
					addErrorToResponse(xmldoc, root, requestedPageName, "Access Denied (Product)");
					break;					
				case FORBIDDEN:
					addErrorToResponse(xmldoc, root, requestedPageName, "Forbidden");
					break;					
				case OBJECT_NOT_FOUND:
					addErrorToResponse(xmldoc, root, requestedPageName, "Object Not Found");
					break;	
				case INTERNAL_SERVER_ERROR:
					addErrorToResponse(xmldoc, root, requestedPageName, "Internal Server Error");
					break;
				case NOT_IMPLEMENTED:
					addErrorToResponse(xmldoc, root, requestedPageName, "Not Implemented");
					break;
				}
			}
			else if (HTMLController.htmlAssistants.containsKey(requestedPageNameAsHTML))
			{
				// Assistants are registered as classes and instantiated for each request.
				Assistant<?> responder = HTMLController.htmlAssistants.get(requestedPageNameAsHTML).newInstance();
				jamfLog.debug("Processing AJAX responder for:" + requestedPageNameAsHTML);
				int resultCode = responder.processAJAXRequest(request, response, user, xmldoc, root);
				// Only the listed codes add an error element. Every other result goes on to
				// serialization.
				switch(resultCode)
				{
				case BAD_REQUEST:
					addErrorToResponse(xmldoc, root, requestedPageName, "Bad Request");
					break;	
				case ACCESS_DENIED_OUT_OF_SCOPE:
					addErrorToResponse(xmldoc, root, requestedPageName, "Access Denied");
					break;	
				case ACCESS_DENIED_PRODUCT:
					addErrorToResponse(xmldoc, root, requestedPageName, "Access Denied (Product)");
					break;					
				case OBJECT_NOT_FOUND:
					addErrorToResponse(xmldoc, root, requestedPageName, "Object Not Found");
					break;	
				case NOT_IMPLEMENTED:
					addErrorToResponse(xmldoc, root, requestedPageName, "Not Implemented");
					break;
				}
			}
			else
			{
				addErrorToResponse(xmldoc, root, requestedPageName, "No Responder Found");
			}

			// Every serialized response carries the session timeout, in seconds, as
			// sessionExpiresEpoch.
			Element e = xmldoc.createElementNS(null, "sessionExpiresEpoch");
			Node n = xmldoc.createTextNode(Long.toString(session.getMaxInactiveInterval()));
			e.appendChild(n);
			root.appendChild(e);

			DOMSource domSource = new DOMSource(xmldoc);
			// The XML goes straight to the servlet output stream as UTF-8, matching the character
			// encoding set above.
			StreamResult streamResult = new StreamResult(response.getOutputStream());

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer serializer = tf.newTransformer();
			serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			serializer.transform(domSource, streamResult);
		}
		catch (Exception e)
		{
			// Failures are only logged. The client receives whatever was written to the response
			// before the failure.
			jamfLog.error("Processing AJAX responder: ", e);
		}
	}

	/**
	 * Adds an error to the HTTP response. This is most commonly used to indicate
	 * an error occurred while attempting to process the request. 
	 *  
	 * @param xmldoc
	 * @param root
	 * @param requestedPageName
	 * @param error
	 */
	private void addErrorToResponse(Document xmldoc, Element root, String requestedPageName, String error)
	{
		// Each call appends one requestedURI element and one error element, so calling it twice
		// yields two pairs.
		jamfLog.debug("Adding error: " + error);

		Element e = xmldoc.createElementNS(null, "requestedURI");
		Node n = xmldoc.createTextNode(requestedPageName);
		e.appendChild(n);
		root.appendChild(e);

		e = xmldoc.createElementNS(null, "error");
		n = xmldoc.createTextNode(error);
		e.appendChild(n);
		root.appendChild(e);
	}
}
