/*
 * Routes legacy client XML requests, GET and POST alike, to Action classes named in the JXML page
 * map. The last URI segment, with its four-character extension replaced by "jsp", is the map key.
 * The matching page names the action class and says whether the body needs base64 decoding and
 * whether its signature must be checked. The body is read once into a request wrapper, and both
 * the signature check and the action are given that wrapper.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurityHelper;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class RemoteControllerXML extends HttpServlet 
{

	private static final long serialVersionUID = 3470779400625389069L;
	private static Logger jamfLog = Logger.getLogger(RemoteControllerXML.class);
	
	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException 
	{
		processRequest(request, response);
	}

	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException 
	{
		processRequest(request, response);
	}

	public void processRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException 
			{

		HttpSession session = request.getSession();
		Page page = null;
		OutputStream out = response.getOutputStream();
		// This is reset for every request, so the session's lastError, which XMLError reports,
		// reflects only a failure of this request.
		session.setAttribute("lastError", "");
		try {
			// Example: "/x/computer.jxml" trims to "computer." and becomes the key "computer.jsp".
			// A URI with too short a last segment throws here and is caught by the outer handler.
			page = LegacyCommunicationHelper.getPageMap(LegacyCommunicationHelper.NavXMLType.JXML).get(request.getRequestURI().substring(request.getRequestURI().lastIndexOf("/") + 1, request.getRequestURI().length() - 4) + "jsp");
			if (page == null)
				page = new Page();

			// A null or empty action ends the request with nothing written to the response.
			if(page.getAction() == null || page.getAction().equals(""))
				return;


			try {
				byte [] inputStream = IOUtils.toByteArray(request.getInputStream());
				JAMFHttpServletRequestWrapper requestWrapper = new JAMFHttpServletRequestWrapper(request, inputStream, page.isBase64DecodingNeeded());

				// The action is loaded by class name and built through its no-arg constructor; a
				// load or construction failure is written back as a servletError1 element.
				Class<?> actionClass = Class.forName(page.getAction());

				Action action = (Action) actionClass.newInstance();

				jamfLog.debug("RemoteControllerXML Action: " + action);
				
				// Signatures are checked only when the global setting and the page flag are both
				// on; a failed check answers 401 and skips the action.
				if (ClientSecurityHelper.getJSSClientSecurity().isVerifyMessageSignatures() && page.isVerifyMessageSignature() && !RemoteControllerSignatureVerifier.verifyRequest(requestWrapper, response))
					response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				else
					action.process(requestWrapper, response);

			} catch (Exception e) {
				jamfLog.error("Servlet error1", e);
				out.write(("<servletError1>" + e.toString() + "</servletError1>").getBytes(EncodingUtils.DEFAULT_CHARSET));
			}

		}catch (Exception e)
		{
			// Failures outside the inner try, such as the page lookup, are recorded only in the
			// session and nothing is written to the response.
			session.setAttribute("lastError", "Page cast: "+e.toString());
		}
			}


	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

}
