package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurityHelper;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Servlet that remote clients connect to and authenticate to
 */
public class RemoteController extends HttpServlet {
	
	private static final long serialVersionUID = 1556952106239286723L;

	private static final Logger jamfLog = Logger.getLogger(RemoteController.class);
	
	/**
	 * @param request  servlet request
	 * @param response servlet response
	 * @throws javax.servlet.ServletException if a servlet-specific error occurs
	 * @throws java.io.IOException            if an I/O error occurs
	 */
	public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
			IOException {
		this.processRequest(request, response);
	}
	
	/**
	 * @param request  servlet request
	 * @param response servlet response
	 * @throws javax.servlet.ServletException if a servlet-specific error occurs
	 * @throws java.io.IOException            if an I/O error occurs
	 */
	public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
			IOException {
		this.processRequest(request, response);
	}
	
	/**
	 * @param request  servlet request
	 * @param response servlet response
	 * @throws javax.servlet.ServletException if a servlet-specific error occurs
	 * @throws java.io.IOException            if an I/O error occurs
	 */
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
			IOException {
		// Encodings are set before any parameter or body is read, so the request is decoded as
		// UTF-8.
		response.setCharacterEncoding("utf-8");
		try {
			request.setCharacterEncoding("utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		HttpSession session = request.getSession();
		OutputStream out = response.getOutputStream();
		response.setContentType("text/plain");
		
		// Cleared on every request, so lastError only reflects the current call.
		session.setAttribute("lastError", "");
		
		// Current time in epoch seconds, stored on the request and written into the response body
		String epoch = "" + System.currentTimeMillis() / 1000;
		request.setAttribute("epoch", epoch);

		try {
            // The opening tag and the epoch are written before any action runs, so the action's
            // output lands inside this wrapper.
            out.write(("<jamfServlet version=" + Versions.getJssVersion() + ">").getBytes(EncodingUtils.DEFAULT_CHARSET));
			out.write(("<epoch>" + epoch + "</epoch>").getBytes(EncodingUtils.DEFAULT_CHARSET));
		} catch (Exception e) {
            out.write(("<servletError>"+e.toString()+"</servletError>").getBytes(EncodingUtils.DEFAULT_CHARSET));
		}

		try {
			// Find the handler for this page
			Page p = LegacyCommunicationHelper.getPageMap(LegacyCommunicationHelper.NavXMLType.CXML)
					.get((request.getRequestURI().substring(request.getRequestURI().lastIndexOf("/") + 1, request.getRequestURI().length()-4)) + "jsp");

			if (p == null) {
				// Unknown pages get an empty Page with no action, so only the envelope is
				// returned.
				p = new Page();
			}
			
			// If we have something to do, then do it
			if (p.getAction() != null && !p.getAction().equals("")) {
				try {					
					
					// The body is read fully into memory once, so the wrapper can serve it again,
					// base64-decoded when the page asks for that.
					byte[] inputStream = IOUtils.toByteArray(request.getInputStream( ));

                    JAMFHttpServletRequestWrapper requestWrapper = new JAMFHttpServletRequestWrapper(request, inputStream, p.isBase64DecodingNeeded());

					// Get the object for the action
                    Class<?> c = Class.forName(p.getAction());
					// A new action is created by reflection for each request, so every action
					// class needs a public no-argument constructor.
					Action action = (Action) c.newInstance();
					
					jamfLog.debug("RemoteController Action: " + action);

					if (p.getPriority()) {
						// TODO priority
						jamfLog.debug("This page will request a priority connection");
					} else {
						jamfLog.debug("This page will request a normal connection");
					}

					// Signatures are checked only when both the global setting and the page's own
					// flag are on. A rejection returns before the closing tag is written.
					if ( ClientSecurityHelper.getJSSClientSecurity().isVerifyMessageSignatures( ) && p.isVerifyMessageSignature( ) && ( ! RemoteControllerSignatureVerifier.verifyRequest( requestWrapper, response ) ) ) {
						response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
						return;
					}

					// Do the work
					if (action.process(requestWrapper, response)) {
						// Do the success tasks
						action.success(requestWrapper, out);
					} else {
						// Do the failure tasks
						action.failWhale(requestWrapper, out);
					}
				} catch (Exception e) {
					jamfLog.error(e, e);
					// Action errors go into the body as servletError1, and the closing tag below
					// is still written.
					out.write(("<servletError1>"+e.toString()+"</servletError1>").getBytes(EncodingUtils.DEFAULT_CHARSET));
				}
			}
			
			request.setAttribute("thisPage", p);
			
		} catch (Exception e) {
			session.setAttribute("lastError", "Page cast: " + e.toString());
		}

		try {
            // The wrapper is closed on every path except the signature rejection above.
            out.write("</jamfServlet>".getBytes(EncodingUtils.DEFAULT_CHARSET));
		} catch (Exception e) {
            out.write(("<servletError>"+e.toString()+"</servletError>").getBytes(EncodingUtils.DEFAULT_CHARSET));
		}
		// OK, we've written the contents to the response

	}
	
	/**
	 * @throws javax.servlet.ServletException {@inheritDoc}
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
}
