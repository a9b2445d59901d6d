package com.pelreren.jss.api;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Simple servlet that redirects incoming GET requests to the "api" index page.
 */
public class LegacyRestRedirectServlet extends HttpServlet {

    /**
     * GET requests are answered with a redirect relative to the current path, so the target
     * depends on where this servlet is mapped.
     */
    private static final long serialVersionUID = -7217203911711927148L;

    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws ServletException, IOException {
        try {
            // Failures such as an already committed response are ignored, and the client may get
            // an empty response.
            response.sendRedirect("api/index.htm");
        } catch (Exception e) {
            // redirect errors should be squelched
        }
    }
}
