package com.pelreren.jss.frontend.enrollment;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Handles the unknown device enrollment page.
 *
 * If there is a forwardTo request parameter naming a platform (Android, iOS or OSX), the user is
 * redirected to that platform's enrollment page; otherwise a page requesting a device type is shown.
 */

public class UnknownDevicePlatformController extends HttpServlet {

    private static final long serialVersionUID = 1L;
    /**
     * The JSP is included rather than forwarded, so output already written to the response is
     * kept.
     */
    public static final String CHOOSE_DEVICE_TYPE = "/WEB-INF/frontend/enrollment/unknownenroll/chooseDevicePlatform.jsp";

    //enrollment paths
    public static final String IOS_ENROLL = "/iosenroll/";
    public static final String OSX_ENROLL = "/osxenroll/";
    public static final String ANDROID_ENROLL = "/androidenroll/";

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        processRequest(req, res);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        processRequest(req, resp);
    }

    private void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Values are case-sensitive; any other value sends no redirect and writes nothing.
        if (request.getParameter("forwardTo") != null) {
            String forwardTo = request.getParameter("forwardTo");

            if (forwardTo.equals("Android")) {

                response.sendRedirect(ANDROID_ENROLL);

            } else if (forwardTo.equals("iOS")) {

                response.sendRedirect(IOS_ENROLL);

            } else if (forwardTo.equals("OSX")) {

                response.sendRedirect(OSX_ENROLL);
            }
        } else {

            // Reached only when forwardTo is absent entirely.
            request.getRequestDispatcher(CHOOSE_DEVICE_TYPE).include(request, response);

        }
    }
}
